/*
 * Updates the shelf's own edit state first, then forwards the same flag to the shelf's listener
 * when one is set; a missing listener only skips the forwarding.
 */
package cn.qualelor.cartoon.ui;

/**
 * 同人收藏页自己进入或退出编辑（如长按）：书架记下状态并告知页面切换编辑图标与「完成」。
 */
public class ColleaguesPageCallback implements ColleaguesFavorFragment.Callback {

	private final FragmentNewBookShelf shelf;

	public ColleaguesPageCallback(FragmentNewBookShelf shelf) {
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
