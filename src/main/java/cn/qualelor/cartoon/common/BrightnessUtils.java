package cn.qualelor.cartoon.common;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * 屏幕亮度（0-255）：读取系统设置的亮度，设置只作用于当前窗口
 */
public class BrightnessUtils {

	private static final int MAX = 255;

	public static int getScreenBrightness(Activity activity) {
		return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, MAX / 2);
	}

	public static void setScreenBrightness(Activity activity, int brightness) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.screenBrightness = Math.max(0, Math.min(brightness, MAX)) / (float) MAX;
		activity.getWindow().setAttributes(lp);
	}
}
