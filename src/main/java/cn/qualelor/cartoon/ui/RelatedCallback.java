/*
 * Feeds the author's other books into the old details page's other-works grid, passing along
 * whether more pages exist.
 */
package cn.qualelor.cartoon.ui;

import android.os.Message;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.request.BookListTask;
import java.util.List;

/**
 * 旧漫画详情页: 作者的其他作品到了就放进"其他作品"
 */
class RelatedCallback implements BookListTask.Listener {

	private final BookDetailsActivity activity;

	RelatedCallback(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(List<CartoonBookDetailInfo> bookList, int size, boolean hasMore, int pageCursor,
			int index, boolean unUsed, boolean isFirstPage) {
		activity.appendOtherBooks(bookList, hasMore);
	}

	@Override
	public void onError(Message msg, int code, boolean isFirstPage) {
		// On error, passes no books and no more pages, so the page can finish that section.
		activity.appendOtherBooks(null, false);
	}

	@Override
	public void onComplete() {
	}
}
