/*
 * Ignores position and view. The book id comes from the activity and the chapter id from the
 * tapped item, with 0 always passed as openChapter's last argument.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;
import cn.qualelor.cartoon.adapter.ChapterAdapter;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;

/**
 * 旧漫画详情页的章节格子: 点一章从头读这一章
 */
class ChapterClickCallback implements ChapterAdapter.OnChapterClickListener {

	private final BookDetailsActivity activity;

	ChapterClickCallback(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onChapterClick(int position, View view, CartoonBookChapterInfo chapter) {
		activity.openChapter(activity.bookId, chapter.getCid(), 0);
	}
}
