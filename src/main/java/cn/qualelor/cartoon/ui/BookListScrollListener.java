package cn.qualelor.cartoon.ui;

import android.widget.AbsListView;

/**
 * NovBaseClassyFragment's list: at the bottom, loads the next page (none while one is loading or
 * before the first page has come).
 */
class BookListScrollListener implements AbsListView.OnScrollListener {

	private final NovBaseClassyFragment fragment;

	BookListScrollListener(NovBaseClassyFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (firstVisibleItem + visibleItemCount >= totalItemCount && fragment.offset != 0 && !fragment.loading) {
			fragment.loadNovels(false);
		}
	}
}
