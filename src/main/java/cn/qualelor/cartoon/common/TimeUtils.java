/*
 * Formats message and history times: toFriendlyTime passes relative wording to
 * StringUtils.friendlyTime, and formatTime picks a pattern by how recent the time is.
 */
package cn.qualelor.cartoon.common;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 消息/历史记录的时间显示。
 */
public class TimeUtils {

	public static String formatMillis(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}

	/** "yyyy-MM-dd HH:mm" 转成 "刚刚/x分钟前/..." */
	public static String toFriendlyTime(String time) {
		return StringUtils.friendlyTime(time);
	}

	/** 今天显示 "HH:mm", 昨天显示 "昨天 HH:mm", 今年显示 "MM-dd HH:mm", 更早显示日期 */
	public static String formatTime(long millis, Context context) {
		Calendar now = Calendar.getInstance();
		Calendar t = Calendar.getInstance();
		t.setTimeInMillis(millis);
		Date d = new Date(millis);
		if (StringUtils.isSameDay(now.getTimeInMillis(), millis)) {
			return new SimpleDateFormat("HH:mm").format(d);
		}
		// Moving now back one day turns the next isSameDay test into a check for yesterday; at
		// 09:00, a time of 23:30 the previous day prints "昨天 23:30".
		now.add(Calendar.DAY_OF_YEAR, -1);
		if (StringUtils.isSameDay(now.getTimeInMillis(), millis)) {
			return "昨天 " + new SimpleDateFormat("HH:mm").format(d);
		}
		// Older times in the current year keep month, day and clock time; earlier years show only
		// the date.
		if (Calendar.getInstance().get(Calendar.YEAR) == t.get(Calendar.YEAR)) {
			return new SimpleDateFormat("MM-dd HH:mm").format(d);
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(d);
	}
}
