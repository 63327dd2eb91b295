/*
 * Subclasses override onReceive; a call to super from them does nothing.
 */
package cn.qualelor.cartoon.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 界面内广播接收器的基类: 子类按需处理, 基类不做任何事。
 */
public class BroadCast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
