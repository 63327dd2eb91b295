/*
 * The history tab selects pager page 2, which sits between favor at 0 and downloads at 3.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

/**
 * 书架「历史」标签：翻到第 2 页。
 */
public class HistoryTabClickListener implements View.OnClickListener {

	private final FragmentNewBookShelf shelf;

	public HistoryTabClickListener(FragmentNewBookShelf shelf) {
		this.shelf = shelf;
	}

	@Override
	public void onClick(View v) {
		shelf.pager.setCurrentItem(2);
	}
}
