package cn.qualelor.cartoon.common;

import android.content.Context;
import android.content.Intent;

/**
 * 书架变化的通知: 以应用内广播发出(动作 ACTION, "result" 为 1 加入 / 2 移除)。
 */
public class CallbackHolder {

	public static final String ACTION = "cn.qualelor.cartoon.COLLECT_CHANGED";

	public void dispatch(Context context, int result) {
		Intent intent = new Intent(ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("result", result);
		context.sendBroadcast(intent);
	}

	public void notifyChanged(Context context, int result) {
		dispatch(context, result);
	}

	public void notifyCollectChanged(Context context, Integer result) {
		dispatch(context, result);
	}

	public void update(Context context, int result) {
		dispatch(context, result);
	}
}
