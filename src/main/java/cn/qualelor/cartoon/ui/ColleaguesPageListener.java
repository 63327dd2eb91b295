/*
 * Acts only when the list turns empty, and a non-empty report does nothing. exitEditIfActive runs
 * first, then the listener is told false even if editing was not on.
 */
package cn.qualelor.cartoon.ui;

/**
 * 同人收藏页变空时没有可编辑的内容：书架退出编辑并告知页面。
 */
public class ColleaguesPageListener implements ColleaguesFavorFragment.EmptyListener {

	private final FragmentNewBookShelf shelf;

	public ColleaguesPageListener(FragmentNewBookShelf shelf) {
		this.shelf = shelf;
	}

	@Override
	public void onEmptyChanged(boolean empty) {
		if (empty) {
			shelf.exitEditIfActive();
			if (shelf.listener != null) {
				shelf.listener.onEditModeChanged(false);
			}
		}
	}
}
