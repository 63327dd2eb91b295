/*
 * The download tab selects pager page 3; the favor tab uses 0 and the history tab 2.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

/**
 * 书架「下载」标签：翻到第 3 页。
 */
public class DownloadTabClickListener implements View.OnClickListener {

	private final FragmentNewBookShelf shelf;

	public DownloadTabClickListener(FragmentNewBookShelf shelf) {
		this.shelf = shelf;
	}

	@Override
	public void onClick(View v) {
		shelf.pager.setCurrentItem(3);
	}
}
