/*
 * Adds the readers-also-read books to the old details page; the total count is not used.
 */
package cn.qualelor.cartoon.ui;

import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.loader.RelatedBooksLoader;
import java.util.List;

/**
 * 旧漫画详情页: 相似的书到了就放进"看了这本的人还看"
 */
class StatCallback implements RelatedBooksLoader.RelatedBooksCallback {

	private final BookDetailsActivity activity;

	StatCallback(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onLoaded(List<CartoonBookDetailInfo> books, int total) {
		activity.appendSameBooks(books);
	}
}
