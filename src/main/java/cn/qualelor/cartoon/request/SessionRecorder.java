/*
 * Saves the user, device, a page label and the current time into the private "session_record"
 * preferences. Everything but the page is fixed at construction, and nothing is stored until
 * submit or start runs.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;

/**
 * 记下本次登录会话: 用户、设备、发起页面与时间(存在 "session_record" 中, 供下次启动判断)。
 */
public class SessionRecorder {

	private final Context context;
	private final int userId;
	private final String device;
	private String page = "";

	public SessionRecorder(Context context, int userId, String device) {
		// Only the application context is kept, so the recorder holds no Activity.
		this.context = context.getApplicationContext();
		this.userId = userId;
		this.device = device;
	}

	public void setPageName(String pageName) {
		page = pageName;
	}

	/**
	 * Writes the same field as setPageName; whichever runs last before submit is stored.
	 */
	public void setTag(String tag) {
		page = tag;
	}

	public void submit() {
		// Each call overwrites the four keys of the previous record; apply() writes
		// asynchronously.
		context.getSharedPreferences("session_record", Context.MODE_PRIVATE).edit()
				.putInt("userid", userId)
				.putString("device", device)
				.putString("page", page)
				.putLong("time", System.currentTimeMillis())
				.apply();
	}

	public void start() {
		submit();
	}
}
