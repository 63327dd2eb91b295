/*
 * Starts reading from the old details page, resuming the saved chapter and page when there is one.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import java.util.List;

/**
 * 旧漫画详情页的阅读键: 有阅读记录时续看那一章那一页, 否则从第一章开始
 */
class ReadClickListener implements View.OnClickListener {

	private final BookDetailsActivity activity;

	ReadClickListener(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Unchecks the read button first so it does not stay checked after the tap.
		activity.readButton.setChecked(false);
		// -1 means no reading record; otherwise the saved chapter and page are reopened.
		if (activity.lastReadChapter != -1) {
			activity.openChapter(activity.bookId, activity.lastReadChapter, activity.lastReadPage);
			return;
		}
		List<CartoonBookChapterInfo> chapters = activity.bookInfo.getChapterList();
		// With no record, starts at page 0 of the first chapter; an empty chapter list does
		// nothing.
		if (!chapters.isEmpty()) {
			activity.openChapter(activity.bookId, chapters.get(0).getCid(), 0);
		}
	}
}
