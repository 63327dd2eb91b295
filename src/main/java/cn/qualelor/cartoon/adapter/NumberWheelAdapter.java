/*
 * Feeds a picker wheel with consecutive integers from min to max inclusive (0 to 9 by default),
 * showing values below 10 with a leading zero; indexOf maps a shown value back to its index.
 */
package cn.qualelor.cartoon.adapter;

import android.util.Log;

/**
 * 数字Wheel adapter
 */
public class NumberWheelAdapter implements com.bigkoo.pickerview.adapter.WheelAdapter {

	/** The default maximum value */
	public static final int DEFAULT_MAX = 9;
	/** 默认最小数字 */
	private static final int DEFAULT_MIN = 0;

	private int minValue;

	private int maxValue;

	public NumberWheelAdapter() {
		this(DEFAULT_MIN, DEFAULT_MAX);
	}

	/**
	 * Constructor 构造器
	 * 
	 * @param min
	 *            最小数字
	 * @param max
	 *            最大数字
	 */
	public NumberWheelAdapter(int min, int max) {
		this.minValue = min;
		this.maxValue = max;
	}

	public Object getItem(int index) {
		// With min 0, index 5 gives "05", and with max 23, index 12 gives the Integer 12. An index
		// outside the range gives "00".
		if (index >= 0 && index < getItemsCount()) {
			int value = minValue + index;
			return value < 10 ? "0" + value : value;
		}
		return "00";
	}

	public int getItemsCount() {
		// The count is inclusive: the defaults give 9 - 0 + 1 = 10 items.
		return maxValue - minValue + 1;
	}

	public int indexOf(Object item) {
		String str = item.toString();
		int value = 0;
		// 有的数字带0前缀
		try {
			// Strips one leading zero, so "07" becomes 7. If parsing fails, value stays 0 and the
			// result is -minValue.
			value = str.startsWith("0") ? Integer.parseInt(str.substring(1))
					: Integer.parseInt(str);
		} catch (Exception e) {
			Log.i("----------->", "-------------->    e=" + e.toString());
		}
		return value - minValue;
	}

}
