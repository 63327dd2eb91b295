package cn.qualelor.cartoon.common;

import android.content.Context;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具: 判空、校验、\\uXXXX 编解码(表情等 BMP 外字符)、时间格式化。
 */
public class StringUtils {

	/**
	 * A local part of word characters, dots, plus and minus signs, then a domain with at least one
	 * dot-separated label.
	 */
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	/**
	 * Five to twelve digits with no leading zero: "10001" passes, while "01234" and "1234" fail.
	 */
	private static final Pattern QQ = Pattern.compile("^[1-9][0-9]{4,11}$");
	/**
	 * Eleven digits beginning with 1.
	 */
	private static final Pattern MOBILE = Pattern.compile("^1[0-9]{10}$");
	/**
	 * A backslash, a u and exactly four hex digits; group 1 holds the hex code.
	 */
	private static final Pattern UNICODE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");
	/**
	 * Characters that make isInvalid true: space, tab, CR, LF, both quote marks, backslash, angle
	 * brackets, percent, ampersand and semicolon.
	 */
	private static final String ILLEGAL = " \t\r\n'\"\\<>%&;";
	private static final String DATE_TIME = "yyyy-MM-dd HH:mm";

	public interface OnEllipsizeListener {
		void onEllipsize(boolean isEllipsized);
	}

	public interface EllipsizeCallback {
		void onResult(boolean isEllipsized);
	}

	public interface RichTextCallback {
		void onResult(boolean hasFace);
	}

	public static boolean isEmpty(String s) {
		// Strings of only whitespace count as empty, so "  " is empty.
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isBlank(String s) {
		return isEmpty(s);
	}

	/** 含空白或特殊字符 */
	public static boolean isInvalid(String s) {
		// null counts as invalid; the empty string has no characters and is valid.
		if (s == null) {
			return true;
		}
		for (int i = 0; i < s.length(); i++) {
			if (ILLEGAL.indexOf(s.charAt(i)) >= 0) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasIllegalChars(String s) {
		return isInvalid(s);
	}

	public static boolean hasIllegalChar(String s) {
		return isInvalid(s);
	}

	public static boolean hasInvalidChars(String s) {
		return isInvalid(s);
	}

	public static boolean hasUnsupportedChars(String s) {
		return isInvalid(s);
	}

	public static boolean isInvalidNickName(String s) {
		return isInvalid(s);
	}

	/** 账号/密码: 6-16 位, 无特殊字符 */
	public static boolean isInvalidAccount(String s) {
		// Length is checked before characters: "abc12" (5) and any 17-character string fail, and
		// "abc123" passes unless it holds an ILLEGAL character.
		return s == null || s.length() < 6 || s.length() > 16 || isInvalid(s);
	}

	public static boolean isInvalidPassword(String s) {
		return isInvalidAccount(s);
	}

	public static boolean isPasswordInvalid(String s) {
		return isInvalidAccount(s);
	}

	/** 纯数字或纯字母的密码 */
	public static boolean isWeakPassword(String s) {
		// Both patterns also match zero characters, so "" and null are weak; "123456" and "abcdef"
		// are weak, "abc123" is not.
		return s == null || s.matches("[0-9]*") || s.matches("[a-zA-Z]*");
	}

	public static boolean isEmail(String s) {
		return s != null && EMAIL.matcher(s).matches();
	}

	public static boolean isValidEmail(String s) {
		return isEmail(s);
	}

	public static boolean isQq(String s) {
		return s != null && QQ.matcher(s).matches();
	}

	public static boolean isQQ(String s) {
		return isQq(s);
	}

	public static boolean isMobile(String s) {
		return s != null && MOBILE.matcher(s).matches();
	}

	public static boolean isPhoneNumber(String s) {
		return isMobile(s);
	}

	public static boolean toBoolean(String s) {
		// parseBoolean ignores case after trimming, so " TRUE " is true and anything else is
		// false.
		return s != null && Boolean.parseBoolean(s.trim());
	}

	public static int toInt(String s, int def) {
		if (s == null) {
			return def;
		}
		try {
			// The value is trimmed before parsing; "12a", or a number beyond int range, returns
			// def.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static int toInt(Object o) {
		// Any object is parsed through its toString, with 0 as the default.
		return o == null ? 0 : toInt(o.toString(), 0);
	}

	public static long toLong(Object o) {
		if (o == null) {
			return 0;
		}
		try {
			// Non-numeric text, or a value beyond long range, also yields 0.
			return Long.parseLong(o.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String toText(Object o) {
		return o == null ? "" : o.toString();
	}

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	public static String safeString(String s) {
		return decode(nullToEmpty(s));
	}

	public static String trimText(String s) {
		return decode(s).trim();
	}

	public static String clean(String s) {
		return s == null ? "" : decode(s).trim();
	}

	/** 把 \\uXXXX 转回字符; 其他文本原样返回 */
	public static String decode(String s) {
		if (s == null) {
			return "";
		}
		// Text without a backslash-u is returned as is, without running the regex.
		if (s.indexOf("\\u") < 0) {
			return s;
		}
		Matcher m = UNICODE.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Every method from decodeText through formatUserName returns decode(s) and nothing more.
	 */
	public static String decodeText(String s) {
		return decode(s);
	}

	public static String toDisplayText(String s) {
		return decode(s);
	}

	public static String formatText(String s) {
		return decode(s);
	}

	public static String format(String s) {
		return decode(s);
	}

	public static String formatContent(String s) {
		return decode(s);
	}

	public static String formatDisplayText(String s) {
		return decode(s);
	}

	public static String normalizeText(String s) {
		return decode(s);
	}

	public static String normalizeContent(String s) {
		return decode(s);
	}

	public static String toDisplayString(String s) {
		return decode(s);
	}

	public static String replaceEmoji(String s) {
		return decode(s);
	}

	public static String toGifText(String s) {
		return decode(s);
	}

	public static String formatName(String s) {
		return decode(s);
	}

	public static String formatNickname(String s) {
		return decode(s);
	}

	public static String formatUserName(String s) {
		return decode(s);
	}

	/** BMP 外的字符(表情)写成 \\uXXXX, 以便服务端保存 */
	public static String encodeContent(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Each half of a surrogate pair is escaped on its own as four lowercase hex digits, so
			// one emoji becomes two escapes; decode reverses this.
			if (Character.isSurrogate(c)) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	public static String filterContent(String s) {
		return encodeContent(s);
	}

	public static String randomString(int length) {
		String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
		// A length of 0 or less returns an empty string.
		Random r = new Random();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < length; i++) {
			b.append(chars.charAt(r.nextInt(chars.length())));
		}
		return b.toString();
	}

	/** 过万显示为 "1.2万" */
	public static String formatCount(int count, DecimalFormat df) {
		if (count < 10000) {
			return String.valueOf(count);
		}
		// Division is in double: 12345 with a "0.0" format gives "1.2万"; the caller's format
		// decides rounding and digits.
		return df.format(count / 10000.0) + "万";
	}

	public static void setText(Context context, String text, TextView view) {
		view.setText(decode(text));
	}

	public static void showContent(Context context, String text, TextView view) {
		view.setText(decode(text));
	}

	public static void showRichText(Context context, String text, TextView view, boolean links) {
		view.setText(decode(text));
		if (links) {
			// Only web URLs are linked, and only after the decoded text is set.
			Linkify.addLinks(view, Linkify.WEB_URLS);
		}
	}

	public static String renderLinks(Context context, String text, TextView view) {
		String s = decode(text);
		view.setText(s);
		Linkify.addLinks(view, Linkify.WEB_URLS);
		return s;
	}

	private static boolean showLimited(String text, TextView view) {
		view.setText(decode(text));
		int max = view.getMaxLines();
		// A maxLines of 0 or less, or Integer.MAX_VALUE, means no limit and reports false.
		if (max <= 0 || max == Integer.MAX_VALUE) {
			return false;
		}
		int lines = 1;
		// Only explicit line breaks in the undecoded text are counted, not wrapped lines:
		// "a\nb\nc" counts as 3 lines, more than a maxLines of 2.
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				lines++;
			}
		}
		return lines > max;
	}

	public static void setEllipsizeText(Context context, String text, TextView view, OnEllipsizeListener l) {
		boolean e = showLimited(nullToEmpty(text), view);
		if (l != null) {
			l.onEllipsize(e);
		}
	}

	public static void showEllipsizedText(Context context, String text, TextView view, EllipsizeCallback l) {
		boolean e = showLimited(nullToEmpty(text), view);
		if (l != null) {
			l.onResult(e);
		}
	}

	public static void setRichText(Context context, String text, TextView view, RichTextCallback l) {
		String s = nullToEmpty(text);
		view.setText(decode(s));
		if (l != null) {
			// hasFace is judged only by whether the raw text contains a '['.
			l.onResult(s.contains("["));
		}
	}

	// ---- 时间 ----

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	private static Calendar cal(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c;
	}

	public static boolean isSameDay(long a, long b) {
		Calendar x = cal(a), y = cal(b);
		// Compares year and day of year in the default time zone.
		return x.get(Calendar.YEAR) == y.get(Calendar.YEAR)
				&& x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR);
	}

	public static boolean isSameTime(long a, long b) {
		return isSameDay(a, b);
	}

	public static boolean isSameYear(long a, long b) {
		return cal(a).get(Calendar.YEAR) == cal(b).get(Calendar.YEAR);
	}

	public static Date toDate(long millis) {
		return new Date(millis);
	}

	public static Date fromMillis(long millis) {
		return new Date(millis);
	}

	public static Date formatMillis(long millis) {
		return new Date(millis);
	}

	public static String formatTime(long millis) {
		return new SimpleDateFormat(DATE_TIME).format(new Date(millis));
	}

	public static String formatTime(Date date) {
		return new SimpleDateFormat(DATE_TIME).format(date);
	}

	public static String formatTimestamp(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
	}

	public static String toDateString(long millis) {
		return formatTime(millis);
	}

	public static String millisToDateString(long millis) {
		return formatTime(millis);
	}

	public static String formatDate(long millis) {
		return new SimpleDateFormat("MM-dd").format(new Date(millis));
	}

	public static String formatYear(long millis) {
		return new SimpleDateFormat("yyyy年").format(new Date(millis));
	}

	/** 刚刚 / x分钟前 / x小时前 / 昨天 / 前天 / x天前 / 日期 */
	public static String friendlyTime(Date date) {
		if (date == null) {
			return "";
		}
		long now = System.currentTimeMillis();
		long t = date.getTime();
		long diff = now - t;
		// Any future time gives a negative diff and also shows 刚刚.
		if (diff < 60 * 1000L) {
			return "刚刚";
		}
		if (diff < 60 * 60 * 1000L) {
			return diff / (60 * 1000L) + "分钟前";
		}
		// After the first hour, same-day times show whole hours, so 150 minutes ago gives 2小时前.
		if (isSameDay(now, t)) {
			return diff / (60 * 60 * 1000L) + "小时前";
		}
		Calendar today = cal(now);
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		// Days are counted from today's midnight: 23:00 yesterday is 1 hour before it, giving 0 +
		// 1 = 1 (昨天); 10:00 two days ago is 38 hours before it, giving 1 + 1 = 2 (前天).
		long days = (today.getTimeInMillis() - t) / (24 * 60 * 60 * 1000L) + 1;
		if (days == 1) {
			return "昨天";
		}
		if (days == 2) {
			return "前天";
		}
		// Three to ten days show a count; anything older shows the date.
		if (days <= 10) {
			return days + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	public static String friendlyTime(long millis) {
		return friendlyTime(new Date(millis));
	}

	/** 时间文本("yyyy-MM-dd HH:mm" 或 "MM-dd"), 解析不了就原样返回 */
	public static String friendlyTime(String time) {
		if (TextUtils.isEmpty(time)) {
			return "";
		}
		String[] patterns = {DATE_TIME, "MM-dd"};
		for (String p : patterns) {
			try {
				// The full pattern is tried first; text that does not match it throws and falls
				// through to MM-dd.
				Date d = new SimpleDateFormat(p).parse(time);
				if (p.equals("MM-dd")) {
					Calendar c = cal(d.getTime());
					// MM-dd parses into 1970, so the current year is set instead; if that lands
					// after now, the previous year is used, so "12-30" read on 5 January means
					// last December.
					c.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
					if (c.getTimeInMillis() > System.currentTimeMillis()) {
						c.add(Calendar.YEAR, -1);
					}
					d = c.getTime();
				}
				return friendlyTime(d);
			} catch (ParseException e) {
				// 下一个格式
			}
		}
		// Text that matches neither pattern is returned unchanged.
		return time;
	}

	public static String toFriendlyTime(String time) {
		return friendlyTime(time);
	}

	public static String formatDisplayTime(Date date) {
		return friendlyTime(date);
	}

	public static String formatDisplayTime(String time) {
		return friendlyTime(time);
	}
}
