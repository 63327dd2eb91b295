/*
 * Passes the favor page's edit change to the shelf's setEditMode, then, when one is set, to the
 * shelf's listener, so the two stay in step.
 */
package cn.qualelor.cartoon.ui;

import cn.qualelor.cartoon.ui.collect.FavorFragment;

/**
 * 收藏页自己进入或退出编辑（如长按）：书架记下状态并告知页面切换编辑图标与「完成」。
 */
public class FavorPageCallback implements FavorFragment.SelectionListener {

	private final FragmentNewBookShelf shelf;

	public FavorPageCallback(FragmentNewBookShelf shelf) {
		this.shelf = shelf;
	}

	@Override
	public void onSelectionChanged(boolean editing) {
		shelf.setEditMode(editing);
		if (shelf.listener != null) {
			shelf.listener.onEditModeChanged(editing);
		}
	}
}
