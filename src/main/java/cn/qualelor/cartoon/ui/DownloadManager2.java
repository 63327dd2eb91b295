package cn.qualelor.cartoon.ui;

import android.content.Context;

import cn.qualelor.cartoon.model.DownloadTask;
import cn.qualelor.cartoon.ui.download.DownCartoonWaitQueue;

/**
 * The other version's entry to the downloads: a DownloadTask per book over the app's download
 * queue.
 */
public class DownloadManager2 {

	private static final DownloadManager2 INSTANCE = new DownloadManager2();

	public static DownloadManager2 getInstance() {
		return INSTANCE;
	}

	public DownloadTask getTask(int bookId, Context context) {
		return new DownloadTask(DownCartoonWaitQueue.getInstance().getOrCreateDownData(bookId, context));
	}
}
