/*
 * Maps account events to Umeng profile statistics: bindAccount signs the user in under a fixed
 * provider name, and both onLogout and signOff sign the user out. The init, create and resume
 * hooks do nothing.
 */
package cn.qualelor.cartoon.umeng;

import android.content.Context;

import cn.qualelor.cartoon.AppContext;

/**
 * 友盟账号: 登录后登记账号, 退出登录时注销。
 * 推送服务在本机不可用, 启动与界面 resume 时没有要做的事。
 */
public class UmengAccountHelper {

	public static void init(Context context) {
	}

	public static void init(Context context, boolean restart) {
	}

	public static void onCreate(Context context) {
	}

	public static void onActivityCreate(Context context) {
	}

	public static void onResume(Context context, String page) {
	}

	public static void onActivityResume(Context context, String page) {
	}

	/** 登录后登记账号 */
	public static void bindAccount(AppContext context, Object userId) {
		// Any id object is turned into text, so a null id is sent as "null".
		UmengPageStats.signIn("qualelor", String.valueOf(userId));
	}

	public static void onLogout(Context context, int userId) {
		UmengPageStats.reset();
	}

	public static void signOff(Context context, int userId) {
		UmengPageStats.reset();
	}
}
