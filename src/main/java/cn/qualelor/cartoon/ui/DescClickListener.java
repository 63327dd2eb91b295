/*
 * A tap on the description bar toggles the text between expanded and collapsed, just as the expand
 * icon does.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

/**
 * 旧漫画详情页的简介栏: 展开或收起简介
 */
class DescClickListener implements View.OnClickListener {

	private final BookDetailsActivity activity;

	DescClickListener(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.descText.toggle();
	}
}
