/*
 * Turns any click on its view into a submitComment call on the activity passed at construction.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

/**
 * 旧漫画详情页的发表键: 发表评论
 */
class WriteClickListener implements View.OnClickListener {

	private final BookDetailsActivity activity;

	WriteClickListener(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.submitComment();
	}
}
