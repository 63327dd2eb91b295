/*
 * Shows the book details when they arrive on the old book details page, and counts one finished
 * load step toward dismissing the loading view.
 */
package cn.qualelor.cartoon.ui;

import cn.qualelor.cartoon.bean.BookLabel;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.request.BookDetailRequest2;
import java.util.List;

/**
 * 旧漫画详情页: 书的信息到了就显示; 分类放回标签格子绑着的那个列表。结束时记一步加载
 */
class CommentsLoadedCallback implements BookDetailRequest2.BookDetailCallback {

	private final BookDetailsActivity activity;
	private final List<BookLabel> labels;

	CommentsLoadedCallback(BookDetailsActivity activity) {
		this.activity = activity;
		// Taken once at construction; on success its contents are replaced in place and it is set
		// on the new book, so the same list object stays in use.
		this.labels = activity.bookInfo.getBookLabel();
	}

	@Override
	public void onSuccess(CartoonBookDetailInfo book) {
		List<BookLabel> parsed = book.getBookLabel();
		// If the parsed list is this very object, clearing it first would also empty the source,
		// so the copy is skipped.
		if (parsed != labels) {
			labels.clear();
			labels.addAll(parsed);
			book.setLabel(labels);
		}
		activity.updateBookViews();
	}

	@Override
	public void onFinish() {
		activity.loadingTicks++;
		activity.dismissLoadingIfReady();
	}
}
