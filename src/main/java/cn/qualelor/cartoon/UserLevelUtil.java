/*
 * Records per user ID whether the merge prompt is still pending, in a static map guarded by the
 * class lock. A user with no entry counts as pending, and reset makes every user pending again.
 */
package cn.qualelor.cartoon;

import java.util.HashMap;
import java.util.Map;

/**
 * 阅读历史"合并到云端"提示: 按用户记下是否还需要提示(默认需要, 合并或关闭后不再提示, 退出登录时清空)。
 */
public class UserLevelUtil {

	private static final Map<Integer, Boolean> mergePending = new HashMap<Integer, Boolean>();

	public static synchronized void setMergePending(int userId, boolean pending) {
		mergePending.put(userId, pending);
	}

	/** 已登录且还没合并/关闭提示 */
	public static synchronized boolean isValidUser(int userId) {
		// IDs of zero or below never qualify, whatever the map holds for them.
		if (userId <= 0) {
			return false;
		}
		Boolean pending = mergePending.get(userId);
		return pending == null || pending;
	}

	public static synchronized void reset() {
		mergePending.clear();
	}
}
