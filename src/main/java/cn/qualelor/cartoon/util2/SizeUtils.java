/*
 * Scales a height from a 750-wide design to the real width, and vibrates when the device has a
 * vibrator.
 */
package cn.qualelor.cartoon.util2;

import android.content.Context;
import android.os.Vibrator;

/**
 * 按设计稿比例算高度; 震动反馈。
 */
public class SizeUtils {

	/** 设计稿宽 750 时高 designHeight, 按实际宽度等比换算 */
	public static int scaleHeight(int width, double designHeight) {
		// Width 1080 with designHeight 300 gives 432; any fraction is cut off.
		return (int) (width * designHeight / 750.0);
	}

	public static void vibrate(Context context, long millis) {
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (v != null) {
			v.vibrate(millis);
		}
	}
}
