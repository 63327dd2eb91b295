/*
 * Passes resume and pause to MobclickAgent session timing; every variant that takes a page name
 * ignores it and forwards to the context-only form.
 */
package cn.qualelor.cartoon.umeng;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/**
 * 使用时长统计: 界面 resume/pause 时交给友盟统计。
 */
public class UmengEventStats {

	/**
	 * Each onResume should be matched by an onPause from the same screen for its time to be
	 * counted.
	 */
	public static void onResume(Context context) {
		MobclickAgent.onResume(context);
	}

	public static void onPause(Context context) {
		MobclickAgent.onPause(context);
	}

	public static void onResume(Context context, String page) {
		onResume(context);
	}

	public static void onPause(Context context, String page) {
		onPause(context);
	}

	public static void onPagePause(Context context, String page) {
		onPause(context);
	}

	public static void onActivityResume(Context context, String page) {
		onResume(context);
	}

	public static void onActivityPause(Context context, String page) {
		onPause(context);
	}
}
