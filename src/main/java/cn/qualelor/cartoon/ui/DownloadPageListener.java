/*
 * Tells the shelf whether any book has downloads (count above 0), along with the total size.
 */
package cn.qualelor.cartoon.ui;

/**
 * 下载页算出已下载内容的总大小：书架在标签下显示它（没有下载时隐藏）。
 */
public class DownloadPageListener implements DownloadFragment.TotalListener {

	private final FragmentNewBookShelf shelf;

	public DownloadPageListener(FragmentNewBookShelf shelf) {
		this.shelf = shelf;
	}

	@Override
	public void onTotalChanged(int count, long totalSize) {
		shelf.setDownloadTotal(count > 0, totalSize);
	}
}
