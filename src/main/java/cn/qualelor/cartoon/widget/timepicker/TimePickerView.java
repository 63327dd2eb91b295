/*
 * A bottom dialog with year, month and day wheels and cancel and confirm buttons; confirm passes
 * the selected date to the listener and then dismisses the dialog. The year wheel lists startYear
 * through endYear, so the selected year is always startYear plus the current item index. Changing
 * the year or month rebuilds the day wheel with that month's length and keeps the chosen day where
 * it fits. The constructor starts with 1900 to 2100 and today's date, and setRange and setTime may
 * change both afterwards.
 */
package cn.qualelor.cartoon.widget.timepicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.bigkoo.pickerview.lib.WheelView;
import com.bigkoo.pickerview.listener.OnItemSelectedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 底部弹出的日期选择：年、月、日三个滚轮，点"确定"把选中的日期交给监听
 */
public class TimePickerView extends Dialog {

	public enum Type {
		YEAR_MONTH_DAY
	}

	public interface OnTimeSelectListener {
		void onTimeSelect(Date date);
	}

	private final WheelView yearWheel;
	private final WheelView monthWheel;
	private final WheelView dayWheel;
	/**
	 * The default range, also used by the constructor's setRange call.
	 */
	private int startYear = 1900;
	private int endYear = 2100;
	private OnTimeSelectListener listener;

	public TimePickerView(Context context, Type type) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		LinearLayout bar = new LinearLayout(context);
		bar.addView(button(context, "取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		}), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		bar.addView(button(context, "确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onTimeSelect(getSelectedDate());
				}
				dismiss();
			}
		}), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		root.addView(bar);

		LinearLayout wheels = new LinearLayout(context);
		yearWheel = new WheelView(context);
		monthWheel = new WheelView(context);
		dayWheel = new WheelView(context);
		// Keeps the current day and clamps it to the new month: going from January 31 to February
		// in a non-leap year lands on the 28th.
		OnItemSelectedListener refreshDays = new OnItemSelectedListener() {
			@Override
			public void onItemSelected(int index) {
				updateDays(dayWheel.getCurrentItem() + 1);
			}
		};
		yearWheel.setOnItemSelectedListener(refreshDays);
		monthWheel.setOnItemSelectedListener(refreshDays);
		// Equal weights give each wheel a third of the width.
		for (WheelView wheel : new WheelView[] { yearWheel, monthWheel, dayWheel }) {
			wheels.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		root.addView(wheels);
		setContentView(root);
		Window window = getWindow();
		if (window != null) {
			window.setGravity(Gravity.BOTTOM);
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// The month index (0 to 11) matches Calendar.MONTH, while the labels read 1 to 12.
		monthWheel.setAdapter(new ArrayWheelAdapter<String>(numbers(1, 12, "月")));
		setRange(startYear, endYear);
		setTime(new Date());
	}

	private static TextView button(Context context, String text, View.OnClickListener l) {
		TextView button = new TextView(context);
		button.setText(text);
		button.setGravity(Gravity.CENTER);
		// The padding is in raw pixels, not dp.
		button.setPadding(0, 30, 0, 30);
		button.setOnClickListener(l);
		return button;
	}

	private static List<String> numbers(int from, int to, String unit) {
		List<String> list = new ArrayList<String>();
		for (int i = from; i <= to; i++) {
			// For example, numbers(1, 3, "月") gives "1月", "2月", "3月".
			list.add(i + unit);
		}
		return list;
	}

	public void setRange(int startYear, int endYear) {
		// Reads the year through the old start before the fields change, so the same year stays
		// selected when the new range holds it: 2024 is index 124 under 1900, and becomes index 24
		// under a start of 2000. A year outside the range clamps to the nearest end.
		int year = this.startYear + yearWheel.getCurrentItem();
		this.startYear = startYear;
		this.endYear = endYear;
		yearWheel.setAdapter(new ArrayWheelAdapter<String>(numbers(startYear, endYear, "年")));
		yearWheel.setCurrentItem(Math.max(startYear, Math.min(endYear, year)) - startYear);
		// The year may have changed, and with it the length of February.
		updateDays(dayWheel.getCurrentItem() + 1);
	}

	public void setCyclic(boolean cyclic) {
		yearWheel.setCyclic(cyclic);
		monthWheel.setCyclic(cyclic);
		dayWheel.setCyclic(cyclic);
	}

	public void setOnTimeSelectListener(OnTimeSelectListener listener) {
		this.listener = listener;
	}

	/** 滚轮定位到给定日期；超出年份范围时停在最近的一端 */
	public void setTime(Date date) {
		Calendar calendar = Calendar.getInstance();
		// A null date means now.
		if (date != null) {
			calendar.setTime(date);
		}
		int year = Math.max(startYear, Math.min(endYear, calendar.get(Calendar.YEAR)));
		yearWheel.setCurrentItem(year - startYear);
		monthWheel.setCurrentItem(calendar.get(Calendar.MONTH));
		updateDays(calendar.get(Calendar.DAY_OF_MONTH));
	}

	private void updateDays(int day) {
		Calendar calendar = Calendar.getInstance();
		// Clearing removes leftover time fields; day 1 is valid in every month, so
		// getActualMaximum measures the month that was chosen.
		calendar.clear();
		calendar.set(startYear + yearWheel.getCurrentItem(), monthWheel.getCurrentItem(), 1);
		int max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		dayWheel.setAdapter(new ArrayWheelAdapter<String>(numbers(1, max, "日")));
		// For example, day 31 in a 30-day month selects item 29, which is the 30th.
		dayWheel.setCurrentItem(Math.min(day, max) - 1);
	}

	private Date getSelectedDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		// Because the calendar was cleared, the result is midnight, local time, on the chosen day.
		calendar.set(startYear + yearWheel.getCurrentItem(), monthWheel.getCurrentItem(), dayWheel.getCurrentItem() + 1);
		return calendar.getTime();
	}
}
