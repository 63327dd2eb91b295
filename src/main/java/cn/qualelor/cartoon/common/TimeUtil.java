/*
 * Formats epoch milliseconds to the minute, using the default locale and time zone.
 */
package cn.qualelor.cartoon.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间格式化: "yyyy-MM-dd HH:mm"。
 */
public class TimeUtil {

	public static String formatDateTime(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}
}
