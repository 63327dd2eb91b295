package cn.qualelor.cartoon.common;

import android.content.Context;

/**
 * 屏幕密度。
 */
public class DisplayUtils {

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}
}
