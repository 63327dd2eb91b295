/*
 * Index 1 is fixed, so this tab lands on the colleague page only while that page sits second in
 * the shelf's pager.
 */
package cn.qualelor.cartoon.ui;

import android.view.View;

/**
 * 书架「同人收藏」标签：翻到第 1 页。
 */
public class ColleaguesTabClickListener implements View.OnClickListener {

	private final FragmentNewBookShelf shelf;

	public ColleaguesTabClickListener(FragmentNewBookShelf shelf) {
		this.shelf = shelf;
	}

	@Override
	public void onClick(View v) {
		shelf.pager.setCurrentItem(1);
	}
}
