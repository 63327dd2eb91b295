/*
 * Shows one dot per page and swaps a single dot's drawable when BackPackFragment reports a page
 * selected or unselected.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.pay.BackPackFragment;

public class MyPageIndicator extends LinearLayout implements BackPackFragment.IndicatorListener {

	public MyPageIndicator(Context context) {
		this(context, null);
	}

	public MyPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void InitIndicatorItems(int size) {
		// Rebuilding resets every dot to unselected, so the caller must then mark the current
		// page.
		this.removeAllViews();
		for (int i = 0; i < size; i++) {
			ImageView image = new ImageView(getContext());
			image.setImageResource(R.drawable.dot_unselected);
			image.setPadding(10, 0, 10, 0);
			addView(image);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// A position outside the children gives null from getChildAt and is ignored.
		ImageView image = (ImageView) getChildAt(position);
		if (image != null) {
			image.setImageResource(R.drawable.dot_selected);
		}
	}

	@Override
	public void onPageUnSelected(int position) {
		ImageView image = (ImageView) getChildAt(position);
		if (image != null) {
			image.setImageResource(R.drawable.dot_unselected);
		}
	}
}
