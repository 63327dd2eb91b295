/*
 * On any progress report, whatever the book or byte counts, re-syncs the download state and
 * redraws the chapter list.
 */
package cn.qualelor.cartoon.ui;

import cn.qualelor.cartoon.api2.CartoonDownloadData;

/**
 * 旧漫画详情页: 这本书的下载有进展时, 在界面线程里刷新章节的下载标记
 */
class DownloadListener implements CartoonDownloadData.ProgressListener {

	private final BookDetailsActivity activity;

	DownloadListener(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(int bookID, long currentCount, long currentBytes, long totalBytes) {
		// runOnUiThread runs the update at once when already on the UI thread and queues it there
		// otherwise.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.syncDownloadState();
				activity.notifyChapterAdapter();
			}
		});
	}
}
