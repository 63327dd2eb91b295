/*
 * Opens the full list of the author's books, passing the current book's id to openMoreBooks.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

/**
 * 旧漫画详情页"作者的其他作品"的更多: 打开这位作者的全部作品
 */
class OtherMoreClickListener implements View.OnClickListener {

	private final BookDetailsActivity activity;

	OtherMoreClickListener(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.openMoreBooks(activity.bookId);
	}
}
