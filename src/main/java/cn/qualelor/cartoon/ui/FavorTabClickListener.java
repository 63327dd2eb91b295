/*
 * The favor tab selects pager page 0; the history tab uses 2 and the download tab 3.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

/**
 * 书架「收藏」标签：翻到第 0 页。
 */
public class FavorTabClickListener implements View.OnClickListener {

	private final FragmentNewBookShelf shelf;

	public FavorTabClickListener(FragmentNewBookShelf shelf) {
		this.shelf = shelf;
	}

	@Override
	public void onClick(View v) {
		shelf.pager.setCurrentItem(0);
	}
}
