/*
 * Shows the battery level as a percentage on the reading page's bottom bar each time a
 * battery-changed broadcast arrives.
 */
package cn.qualelor.cartoon.qcRead;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.TextView;

/**
 * 阅读页底栏的电量：收到电量变化广播时显示百分比
 */
public class BatteryReceiver extends BroadcastReceiver {

	private final TextView batteryView;

	public BatteryReceiver(TextView batteryView) {
		this.batteryView = batteryView;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// If the level is missing it stays -1 and the text is left unchanged. Integer math gives
		// level 45 with scale 50 as 45 * 100 / 50 = "90%".
		if (level >= 0 && scale > 0) {
			batteryView.setText(level * 100 / scale + "%");
		}
	}
}
