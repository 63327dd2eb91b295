/*
 * Loads the messaging blacklist in two steps: it fetches the blocked user ids from the
 * RongIMClient, then passes them as JSON to SessionManager.fetchUserInfo, which returns the
 * profiles through the same SessionListener.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;

import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.listener.SessionListener;

import io.rong.imlib.RongIMClient;

/**
 * 加载私信屏蔽列表: 从融云取被屏蔽的用户ID, 再取这些用户的资料, 结果交给 SessionListener。
 */
public class BlockedListLoader {

	private final Context context;
	private final SessionListener listener;

	public BlockedListLoader(Context context, SessionListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void loadBlockedList() {
		RongIMClient.getInstance().getBlacklist(new RongIMClient.GetBlacklistCallback() {
			@Override
			public void onSuccess(Object o) {
				// The callback delivers the ids as an untyped Object, which is cast to a String
				// array here.
				String[] ids = (String[]) o;
				// An empty blacklist and a null list both go to onFailure with the same empty
				// message that onError sends.
				if (ids == null || ids.length == 0) {
					listener.onFailure("");
				} else {
					// 资料列表原样交给 onLoaded
					new SessionManager(listener, context).fetchUserInfo(JsonUtils.arrayToJson(ids), null);
				}
			}

			@Override
			public void onError(RongIMClient.ErrorCode e) {
				listener.onFailure("");
			}
		});
	}
}
