/*
 * Only a change to empty acts: the shelf leaves edit through exitEditIfActive, and its listener is
 * told edit is off even if no edit was on.
 */
package cn.qualelor.cartoon.ui;

import cn.qualelor.cartoon.ui.collect.HistoryFragment;

/**
 * 历史页变空时没有可编辑的内容：书架退出编辑并告知页面。
 */
public class HistoryPageListener implements HistoryFragment.EmptyStateListener {

	private final FragmentNewBookShelf shelf;

	public HistoryPageListener(FragmentNewBookShelf shelf) {
		this.shelf = shelf;
	}

	@Override
	public void onEmptyStateChanged(boolean empty) {
		if (empty) {
			shelf.exitEditIfActive();
			if (shelf.listener != null) {
				shelf.listener.onEditModeChanged(false);
			}
		}
	}
}
