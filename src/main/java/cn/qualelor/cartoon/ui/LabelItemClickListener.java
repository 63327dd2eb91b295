/*
 * A tap on a label searches books by that label's category id, with the label name as the keyword,
 * through SearchResult.launch.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;
import android.widget.AdapterView;
import cn.qualelor.cartoon.bean.BookLabel;
import cn.qualelor.cartoon.ui.search.SearchResult;
import cn.qualelor.cartoon.util.SearchBar;

/**
 * 旧漫画详情页的分类标签: 搜这个分类的书
 */
class LabelItemClickListener implements AdapterView.OnItemClickListener {

	private final BookDetailsActivity activity;

	LabelItemClickListener(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes bookInfo's label list directly, so the grid must show that same list in
		// the same order.
		BookLabel item = activity.bookInfo.getBookLabel().get(position);
		SearchResult.SearchParams params = new SearchResult.SearchParams();
		params.category = item.mLabelId;
		params.keyword = item.mLabelName;
		params.type = SearchBar.MODE_BOOK;
		params.from = 1;
		SearchResult.launch(activity, params, false);
	}
}
