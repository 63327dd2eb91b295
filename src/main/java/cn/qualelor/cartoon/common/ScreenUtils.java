/*
 * Reads the width in pixels and the density from the context's current display metrics.
 */
package cn.qualelor.cartoon.common;

import android.content.Context;

/**
 * 屏幕尺寸。
 */
public class ScreenUtils {

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}
}
