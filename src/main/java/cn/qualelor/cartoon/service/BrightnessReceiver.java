/*
 * Forwards the "brightness" int extra of each broadcast it receives to the listener, using -1 when
 * the extra is absent. With no listener set, the broadcast is ignored.
 */
package cn.qualelor.cartoon.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 收到 "changeBrightness" 广播(阅读器里调了亮度/夜间模式)时通知界面重新应用亮度。
 */
public class BrightnessReceiver extends BroadcastReceiver {

	public interface BrightnessListener {
		void onBrightnessChanged(int brightness);
	}

	private BrightnessListener listener;

	public void setBrightnessListener(BrightnessListener l) {
		listener = l;
	}

	/**
	 * Sets the same field as setBrightnessListener; the later call replaces the earlier listener.
	 */
	public void setListener(BrightnessListener l) {
		listener = l;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener != null) {
			listener.onBrightnessChanged(intent.getIntExtra("brightness", -1));
		}
	}
}
