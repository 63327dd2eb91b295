/*
 * Shows one dot per page, centred in a row. setCount stores the page count, and
 * generatePageControl rebuilds all the dots from it, so it must run after setCount and again each
 * time the page changes.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.qualelor.cartoon.R;

/**
 * 轮播图下方的页标：每页一个圆点，当前页的点高亮
 */
public class PageControlView extends LinearLayout {

	private int count;

	public PageControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void generatePageControl(int currentIndex) {
		// Clears the previous dots so that repeated calls do not add more.
		removeAllViews();
		// 3 dp in pixels: at density 2 this gives 6 px on each side, or 12 px between neighbouring
		// dots.
		int margin = (int) (getResources().getDisplayMetrics().density * 3);
		for (int i = 0; i < count; i++) {
			ImageView dot = new ImageView(getContext());
			// A currentIndex outside 0..count-1 leaves every dot unselected.
			dot.setImageResource(i == currentIndex ? R.drawable.dot_selected : R.drawable.dot_unselected);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.leftMargin = margin;
			lp.rightMargin = margin;
			addView(dot, lp);
		}
	}
}
