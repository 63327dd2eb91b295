/*
 * Sends each received broadcast to every listener in one shared static list. Callers add and
 * remove listeners through either accessor; both return the same live list.
 */
package cn.qualelor.cartoon.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络连接变化的广播: 通知所有登记的界面。
 */
public class NetBroadcastReceiver extends BroadcastReceiver {

	public interface NetworkListener {
		void onNetworkChanged();
	}

	/** 网络状态变化(带事件码)的监听 */
	public interface NetStateListener {
		void onNetStateChanged(int event);
	}

	private static final List<NetworkListener> listeners = new ArrayList<NetworkListener>();

	/** 登记/注销监听的界面 */
	public static List<NetworkListener> getListeners() {
		return listeners;
	}

	public static List<NetworkListener> getHandlers() {
		return listeners;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Iterating over a copy lets a listener register or unregister inside its own callback
		// without a ConcurrentModificationException.
		for (NetworkListener l : new ArrayList<NetworkListener>(listeners)) {
			l.onNetworkChanged();
		}
	}
}
