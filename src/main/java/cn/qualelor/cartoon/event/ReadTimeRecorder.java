/*
 * Keeps per-book and per-day reading seconds in the private read_time SharedPreferences. start
 * stamps today's date and zeroes the day total when the stored date differs. saveReadTime calls
 * start itself when no date is cached or the date has changed, then adds the seconds to both
 * totals.
 */
package cn.qualelor.cartoon.event;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 阅读时长记录: 每本书累计读了多少秒, 以及当天一共读了多少秒(存在本地)。
 */
public class ReadTimeRecorder {

	private final SharedPreferences prefs;
	private String day;

	public ReadTimeRecorder(Context context) {
		prefs = context.getSharedPreferences("read_time", Context.MODE_PRIVATE);
	}

	/** 开始(或回到)阅读: 跨天后当天的累计从0算起 */
	public void start() {
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		if (!today.equals(prefs.getString("day", null))) {
			prefs.edit().putString("day", today).putLong("day_seconds", 0).apply();
		}
		day = today;
	}

	/** 记下这本书又读了 seconds 秒 */
	public void saveReadTime(int bookId, long seconds) {
		// Catches a session that crosses midnight: the cached day no longer matches, so the day
		// total restarts before these seconds are added.
		if (day == null || !day.equals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()))) {
			start();
		}
		// Both counters grow by the same amount in one edit. For example, book_7 at 120 plus 30
		// becomes 150, and day_seconds also grows by 30.
		prefs.edit()
				.putLong("book_" + bookId, prefs.getLong("book_" + bookId, 0) + seconds)
				.putLong("day_seconds", prefs.getLong("day_seconds", 0) + seconds)
				.apply();
	}
}
