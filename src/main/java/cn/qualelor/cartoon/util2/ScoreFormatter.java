/*
 * Builds all three candidate tags up front, then returns the first non-empty one in the order
 * style picks. A number that won't parse leaves its candidate empty instead of throwing.
 */
package cn.qualelor.cartoon.util2;

import android.text.TextUtils;

import java.math.BigDecimal;

/**
 * 书籍封面角标: "新作"、评分("9.2分") 或更新日("周五更新"), 取第一项有的。
 * style 1(高分栏目)先看评分再看新作, 其它先看新作再看评分, 最后都看更新日。
 */
public class ScoreFormatter {

	/**
	 * Indexed by gxType - 1, so gxType 5 gives "周五更新".
	 */
	private static final String WEEK_DAYS = "一二三四五六日";

	public static String getScoreTag(String averageScore, int gxType, int isNewWorks, int style, String gradeNum) {
		String score = scoreText(averageScore, gradeNum);
		String fresh = isNewWorks == 1 ? "新作" : "";
		// A gxType outside 1 to 7 gives no update tag.
		String update = gxType >= 1 && gxType <= 7 ? "周" + WEEK_DAYS.charAt(gxType - 1) + "更新" : "";
		if (style == 1) {
			return first(score, fresh, update);
		}
		return first(fresh, score, update);
	}

	/**
	 * Same as getScoreTag.
	 */
	public static String format(String averageScore, int gxType, int isNewWorks, int style, String gradeNum) {
		return getScoreTag(averageScore, gxType, isNewWorks, style, gradeNum);
	}

	/** 有人评过分(评分人数大于 0)才显示分数, 保留一位小数 */
	private static String scoreText(String averageScore, String gradeNum) {
		try {
			// A non-numeric gradeNum throws here and also yields "".
			if (TextUtils.isEmpty(averageScore) || TextUtils.isEmpty(gradeNum) || Integer.parseInt(gradeNum.trim()) <= 0) {
				return "";
			}
			// Rounds half up to one place: "9.25" gives "9.3分" and "9" gives "9.0分".
			return new BigDecimal(averageScore.trim()).setScale(1, BigDecimal.ROUND_HALF_UP) + "分";
		} catch (NumberFormatException e) {
			return "";
		}
	}

	private static String first(String... texts) {
		for (String text : texts) {
			if (!TextUtils.isEmpty(text)) {
				return text;
			}
		}
		// Returned when every candidate is empty.
		return "";
	}
}
