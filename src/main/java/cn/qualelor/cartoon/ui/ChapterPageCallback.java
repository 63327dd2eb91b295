/*
 * Keeps one list object alive: each load copies the parsed chapters into the list captured at
 * construction and points the new info back at it. Success and failure both bump loadingTicks and
 * call dismissLoadingIfReady, so this step is counted either way.
 */
package cn.qualelor.cartoon.ui;

import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.request.ChapterListLoader;
import java.util.ArrayList;

/**
 * 旧漫画详情页: 章节目录到了就放回章节格子绑着的那个列表, 标上已下载的章。结束时记一步加载
 */
class ChapterPageCallback implements ChapterListLoader.ChapterListListener {

	private final BookDetailsActivity activity;
	private final ArrayList<CartoonBookChapterInfo> chapters;

	ChapterPageCallback(BookDetailsActivity activity) {
		this.activity = activity;
		this.chapters = activity.bookInfo.getChapterList();
	}

	@Override
	public void onChapterListLoaded(CartoonBookDetailInfo info) {
		ArrayList<CartoonBookChapterInfo> parsed = info.getChapterList();
		// When parsing already filled this same list object, clearing it first would wipe the
		// data, so the copy is skipped.
		if (parsed != chapters) {
			chapters.clear();
			chapters.addAll(parsed);
			info.setChapterList(chapters);
		}
		activity.syncDownloadState();
		activity.notifyChapterAdapter();
		activity.loadingTicks++;
		activity.dismissLoadingIfReady();
	}

	@Override
	public void onChapterListFailed() {
		activity.loadingTicks++;
		activity.dismissLoadingIfReady();
	}

	@Override
	public void onChapterLoaded(int index, int count, CartoonBookChapterInfo chapter) {
	}
}
