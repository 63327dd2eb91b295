/*
 * Passes the history page's edit change to the shelf's setEditMode, then, when one is set, to its
 * listener, as the favor and download pages do.
 */
package cn.qualelor.cartoon.ui;

import cn.qualelor.cartoon.ui.collect.HistoryFragment;

/**
 * 历史页自己进入或退出编辑（如长按）：书架记下状态并告知页面切换编辑图标与「完成」。
 */
public class HistoryPageCallback implements HistoryFragment.EditModeListener {

	private final FragmentNewBookShelf shelf;

	public HistoryPageCallback(FragmentNewBookShelf shelf) {
		this.shelf = shelf;
	}

	@Override
	public void onEditModeChanged(boolean editing) {
		shelf.setEditMode(editing);
		if (shelf.listener != null) {
			shelf.listener.onEditModeChanged(editing);
		}
	}
}
