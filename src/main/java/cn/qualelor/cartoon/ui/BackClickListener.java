/*
 * Routes the tap through onBackPressed rather than finish, so any back handling the activity
 * overrides also runs.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

/**
 * 旧漫画详情页的返回键: 关闭本页
 */
class BackClickListener implements View.OnClickListener {

	private final BookDetailsActivity activity;

	BackClickListener(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.onBackPressed();
	}
}
