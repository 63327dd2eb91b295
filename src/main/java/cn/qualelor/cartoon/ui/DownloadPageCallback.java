/*
 * Passes the download page's own edit change to the shelf's setEditMode, then to the shelf's
 * listener when one is set.
 */
package cn.qualelor.cartoon.ui;

/**
 * 下载页自己进入编辑（长按）：书架记下状态并告知页面切换编辑图标与「完成」。
 */
public class DownloadPageCallback implements DownloadFragment.Callback {

	private final FragmentNewBookShelf shelf;

	public DownloadPageCallback(FragmentNewBookShelf shelf) {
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
