/*
 * Maps a user level to its badge drawable, a sex string to a sex icon, and a numeric label id to a
 * sex code; the remaining methods are aliases that delegate to these three.
 */
package cn.qualelor.cartoon.util2;

import cn.qualelor.cartoon.R;

/**
 * 用户等级徽章、性别图标, 以及性别标签(label_id)到性别的换算。
 */
public class LevelUtils {

	/** 等级徽章; 0 级与未知等级用 1 级徽章 */
	public static int getLevelIcon(int level) {
		// Only 1 through 20 have their own badge; a negative level or one above 20 falls to the
		// default.
		switch (level) {
		case 1:
			return R.drawable.level_one;
		case 2:
			return R.drawable.level_two;
		case 3:
			return R.drawable.level_three;
		case 4:
			return R.drawable.level_four;
		case 5:
			return R.drawable.level_five;
		case 6:
			return R.drawable.level_six;
		case 7:
			return R.drawable.level_seven;
		case 8:
			return R.drawable.level_eight;
		case 9:
			return R.drawable.level_nine;
		case 10:
			return R.drawable.level_twn;
		case 11:
			return R.drawable.level_eleven;
		case 12:
			return R.drawable.level_twelve;
		case 13:
			return R.drawable.level_thirteen;
		case 14:
			return R.drawable.level_fourteen;
		case 15:
			return R.drawable.level_fifteen;
		case 16:
			return R.drawable.level_sixteen;
		case 17:
			return R.drawable.level_seventeen;
		case 18:
			return R.drawable.level_eighteen;
		case 19:
			return R.drawable.level_nineteen;
		case 20:
			return R.drawable.level_twenty;
		default:
			return R.drawable.level_one;
		}
	}

	/**
	 * Same result as getLevelIcon.
	 */
	public static int getLevelIconRes(int level) {
		return getLevelIcon(level);
	}

	/**
	 * Same result as getLevelIcon.
	 */
	public static int getLevelRes(int level) {
		return getLevelIcon(level);
	}

	/** 启动页的虫娘形象 */
	public static int getLevelImage() {
		// Takes no level and always returns the same drawable.
		return R.drawable.icon_chongniang_join_circle;
	}

	/** 性别图标: "1"/"男" 男, "2"/"女" 女, 其他为 0 */
	public static int getSexIcon(String sex) {
		// Calling equals on the literals lets a null sex fall through to 0 without an exception.
		if ("1".equals(sex) || "男".equals(sex)) {
			return R.mipmap.man_icon;
		}
		if ("2".equals(sex) || "女".equals(sex)) {
			return R.mipmap.women_icon;
		}
		// 0 is not a valid resource id, so callers can treat it as no icon.
		return 0;
	}

	/** 性别标签 1-8 换算成 1 男 / 2 女, 其他为 -1 */
	public static int getSexByLabel(int labelId) {
		// Label 6 returns 1, label 3 returns 2, and label 9 or 0 returns -1.
		switch (labelId) {
		case 1:
		case 4:
		case 6:
		case 8:
			return 1;
		case 2:
		case 3:
		case 5:
		case 7:
			return 2;
		default:
			return -1;
		}
	}

	/**
	 * Same mapping as getSexByLabel.
	 */
	public static int getGenderType(int labelId) {
		return getSexByLabel(labelId);
	}

	/**
	 * Same mapping as getSexByLabel.
	 */
	public static int getLevelType(int labelId) {
		return getSexByLabel(labelId);
	}
}
