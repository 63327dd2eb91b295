/*
 * Forwards page timing and profile sign-in to MobclickAgent. Methods that take a page name map to
 * onPageStart or onPageEnd and ignore the context. The context-only pair drives session timing
 * instead. The start and end for one page must use the same name.
 */
package cn.qualelor.cartoon.umeng;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/**
 * 页面统计: 按页面名开始/结束计时, 交给友盟统计; 登录账号登记。
 */
public class UmengPageStats {

	/** 统计不需要另外初始化: 页面由各界面手动开始/结束 */
	public static void init(Context context) {
	}

	/**
	 * The name is the key Umeng uses to pair this start with onPageEnd.
	 */
	public static void onPageStart(String page) {
		MobclickAgent.onPageStart(page);
	}

	public static void onPageEnd(String page) {
		MobclickAgent.onPageEnd(page);
	}

	public static void onResume(Context context) {
		MobclickAgent.onResume(context);
	}

	public static void onPause(Context context) {
		MobclickAgent.onPause(context);
	}

	public static void onResume(Context context, String page) {
		onPageStart(page);
	}

	public static void onPause(Context context, String page) {
		onPageEnd(page);
	}

	public static void onPageResume(Context context, String page) {
		onPageStart(page);
	}

	public static void onPagePause(Context context, String page) {
		onPageEnd(page);
	}

	public static void onActivityResume(Context context, String page) {
		onPageStart(page);
	}

	public static void onActivityPause(Context context, String page) {
		onPageEnd(page);
	}

	/** 账号登录: provider 为登录方式 */
	public static void signIn(String provider, String userId) {
		// provider labels the login source, and userId is the account that later events are tied
		// to.
		MobclickAgent.onProfileSignIn(provider, userId);
	}

	/** 退出登录 */
	public static void reset() {
		MobclickAgent.onProfileSignOff();
	}
}
