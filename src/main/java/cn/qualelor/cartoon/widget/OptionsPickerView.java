/*
 * Builds, in code, a dialog pinned to the screen's bottom: a bar of cancel, title and confirm
 * above a single WheelView. setPicker fills the wheel and setSelectOptions moves it. Confirming
 * reports the wheel's current index as the first of three numbers, with the other two passed as 0,
 * then dismisses. With no listener set, confirming only dismisses.
 */
package cn.qualelor.cartoon.widget;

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

import java.util.ArrayList;

/**
 * 底部弹出的单列选项滚轮: 标题栏有"取消"、标题、"确定", 点"确定"把选中的序号交给监听
 */
public class OptionsPickerView<T> extends Dialog {

	public interface OnOptionsSelectListener {
		/**
		 * Only options1 carries a value here; the picker has a single wheel.
		 */
		void onOptionsSelect(int options1, int option2, int option3);
	}

	private final WheelView wheel;
	private final TextView titleText;
	private OnOptionsSelectListener listener;

	public OptionsPickerView(Context context) {
		super(context);
		// Must run before setContentView, since a window feature cannot be requested once content
		// is set.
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
		// The title reuses button() with a null listener, so tapping it does nothing. Weights 1, 2
		// and 1 give the title half the bar's width.
		titleText = button(context, "", null);
		bar.addView(titleText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
		bar.addView(button(context, "确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// The listener reads the final wheel field only when tapped, by which point
					// the constructor has already assigned it.
					listener.onOptionsSelect(wheel.getCurrentItem(), 0, 0);
				}
				dismiss();
			}
		}), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		root.addView(bar);

		wheel = new WheelView(context);
		root.addView(wheel);
		setContentView(root);
		// Docks the dialog at the bottom and spans the full screen width.
		Window window = getWindow();
		if (window != null) {
			window.setGravity(Gravity.BOTTOM);
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	private static TextView button(Context context, String text, View.OnClickListener l) {
		TextView button = new TextView(context);
		button.setText(text);
		button.setGravity(Gravity.CENTER);
		// 30 is in raw pixels, not dp, so the bar's height varies with screen density.
		button.setPadding(0, 30, 0, 30);
		button.setOnClickListener(l);
		return button;
	}

	/** 选项列表; 滚轮直接显示这个列表, 之后对列表的增改也会显示出来 */
	public void setPicker(ArrayList<T> items) {
		wheel.setAdapter(new ArrayWheelAdapter<T>(items));
	}

	public void setTitle(String title) {
		titleText.setText(title);
	}

	public void setCyclic(boolean cyclic) {
		wheel.setCyclic(cyclic);
	}

	public void setSelectOptions(int option) {
		wheel.setCurrentItem(option);
	}

	public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
		this.listener = listener;
	}
}
