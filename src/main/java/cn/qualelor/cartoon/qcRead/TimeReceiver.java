/*
 * Sets the given text view to the current hour and minute each time a broadcast arrives.
 */
package cn.qualelor.cartoon.qcRead;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.util.Calendar;

/**
 * 阅读页底栏的时间：每分钟的时间广播到来时刷新，格式同 ReadActivity（9:05）
 */
public class TimeReceiver extends BroadcastReceiver {

	private final TextView timeView;

	public TimeReceiver(TextView timeView) {
		this.timeView = timeView;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Calendar now = Calendar.getInstance();
		int minute = now.get(Calendar.MINUTE);
		// Minutes are padded to two digits but hours are not, giving 9:05 or 21:30.
		timeView.setText(now.get(Calendar.HOUR_OF_DAY) + ":" + (minute < 10 ? "0" + minute : "" + minute));
	}
}
