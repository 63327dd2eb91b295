/*
 * Turns the system broadcast sent when system dialogs close into Home-key callbacks. startWatch
 * registers one receiver on the context passed to the constructor, and its onReceive reads the
 * reason extra and calls the current listener. stopWatch unregisters the receiver. The receiver
 * field doubles as the "watching" flag, so start and stop must be paired on the same instance.
 */
package cn.qualelor.cartoon.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 监听Home键：系统关闭对话框广播的 reason 为 homekey 时是按下Home键，recentapps 时是长按Home键。
 */
public class ApiClient2 {

	public interface HomeKeyListener {
		void onHomePressed();

		void onHomeLongPressed();
	}

	private static final String KEY_REASON = "reason";
	private static final String REASON_HOME_KEY = "homekey";
	private static final String REASON_RECENT_APPS = "recentapps";

	private Context context;
	private HomeKeyListener listener;
	private BroadcastReceiver receiver;

	public ApiClient2(Context context) {
		this.context = context;
	}

	public void setHomeKeyListener(HomeKeyListener listener) {
		this.listener = listener;
	}

	public void startWatch() {
		// A second start while already watching returns here, so the receiver is never registered
		// twice.
		if (receiver != null) {
			return;
		}
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				String reason = intent.getStringExtra(KEY_REASON);
				// The listener field is read on every broadcast, so it may be set or replaced
				// after startWatch. A broadcast with any other reason is ignored.
				if (listener == null || reason == null) {
					return;
				}
				if (REASON_HOME_KEY.equals(reason)) {
					listener.onHomePressed();
				} else if (REASON_RECENT_APPS.equals(reason)) {
					listener.onHomeLongPressed();
				}
			}
		};
		context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}

	public void stopWatch() {
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			// Clearing the field lets a later startWatch register a fresh receiver.
			receiver = null;
		}
	}
}
