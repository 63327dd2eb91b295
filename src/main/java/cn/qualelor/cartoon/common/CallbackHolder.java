package cn.qualelor.cartoon.common;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * 书架变化的通知: 以应用内广播发出(动作 ACTION, "result" 为 1 加入 / 2 移除),
 * 并交给为该 result 登记的监听者(有 Handler 时经它投递)。
 */
public class CallbackHolder {

	public static final String ACTION = "cn.qualelor.cartoon.COLLECT_CHANGED";

	public interface Listener {
		void onResult(int result);
	}

	private final List<Object[]> listeners = new ArrayList<Object[]>();

	public void register(Integer result, Listener listener, Handler handler) {
		listeners.add(new Object[] { result, listener, handler });
	}

	public void dispatch(Context context, final int result) {
		for (Object[] entry : new ArrayList<Object[]>(listeners)) {
			if (((Integer) entry[0]).intValue() == result) {
				final Listener listener = (Listener) entry[1];
				if (entry[2] == null) {
					listener.onResult(result);
				} else {
					((Handler) entry[2]).post(new Runnable() {
						public void run() {
							listener.onResult(result);
						}
					});
				}
			}
		}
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
