/*
 * Process-wide singleton that keeps one ChapterDownloader per book id in a SparseArray and shares
 * one callback among them. enqueue reorders the chosen chapters to the front of that book's queue
 * and starts the worker, passing autoResume as its continuous flag. The shared callback forwards
 * each finished chapter to the current listener whatever the outcome.
 */
package cn.qualelor.cartoon.qcdownload;

import android.content.Context;

import android.util.SparseArray;

/**
 * 阅读器的章节下载：每本书一个 ChapterDownloader；enqueue 把请求的章节排到队首并开始下载，
 * 每章下载完后（成功与否）告诉 DownloadListener。autoResume 时一章完成后接着下载队列里的下一章。
 */
public class DownloadManager2 {

	public interface DownloadListener {
		void onChapterReady(DownloadTask task);
	}

	private static DownloadManager2 instance;

	private final SparseArray<ChapterDownloader> downloaders = new SparseArray<ChapterDownloader>();
	private DownloadListener listener;
	/**
	 * Read at each enqueue, so a change affects only workers started afterwards; a thread already
	 * running keeps the value it started with.
	 */
	private boolean autoResume;

	private final ChapterDownloader.Callback callback = new ChapterDownloader.Callback() {
		@Override
		public void onChapterDone(DownloadTask task, boolean ok) {
			if (listener != null) {
				listener.onChapterReady(task);
			}
		}
	};

	public static synchronized DownloadManager2 getInstance() {
		if (instance == null) {
			instance = new DownloadManager2();
		}
		return instance;
	}

	/**
	 * Synchronized so two callers cannot create separate downloaders for the same book.
	 */
	public synchronized ChapterDownloader createDownloader(int bookId, Context context) {
		ChapterDownloader downloader = downloaders.get(bookId);
		if (downloader == null) {
			downloader = new ChapterDownloader(bookId);
			downloaders.put(bookId, downloader);
		}
		return downloader;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	/**
	 * 下载这本书队列中的这些章节（先于队列中的其他章节）
	 */
	public void enqueue(Context context, DownloadTask task, Integer[] chapterIds) {
		ChapterDownloader downloader = createDownloader(task.getBookId(), context);
		// moveToFront only reorders chapters already queued and skips the others, so tasks must be
		// added before enqueue is called.
		downloader.getQueue().moveToFront(chapterIds);
		downloader.start(callback, autoResume);
	}
}
