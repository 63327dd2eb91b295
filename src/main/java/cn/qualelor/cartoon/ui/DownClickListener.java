/*
 * The download button opens BookDownSelectActivity with the whole book info under "bookinfo",
 * through AppUtils.launchActivity rather than a direct startActivity.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.view.View;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.cartoon.BookDownSelectActivity;

/**
 * 旧漫画详情页的下载键: 打开这本书的章节下载选择
 */
class DownClickListener implements View.OnClickListener {

	private final BookDetailsActivity activity;

	DownClickListener(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity, BookDownSelectActivity.class);
		intent.putExtra("bookinfo", activity.bookInfo);
		AppUtils.launchActivity(activity, BookDownSelectActivity.class, intent);
	}
}
