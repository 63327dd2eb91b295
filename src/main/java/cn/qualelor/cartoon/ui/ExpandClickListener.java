/*
 * The expand icon toggles the description exactly as a tap on the description bar does.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

/**
 * 旧漫画详情页简介旁的展开图标: 展开或收起简介
 */
class ExpandClickListener implements View.OnClickListener {

	private final BookDetailsActivity activity;

	ExpandClickListener(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.descText.toggle();
	}
}
