/*
 * Wraps the app's download store (CartoonDownloadData) for one book, so the older screens can ask
 * whether a chapter is downloaded and hear when one finishes. isDownloaded reads the store
 * directly. setListener installs one store listener that turns each completed item into an
 * onChapterDone call and drops every other store event.
 */
package cn.qualelor.cartoon.model;

import cn.qualelor.cartoon.api2.CartoonDownloadData;
import cn.qualelor.cartoon.api2.DownloadGroup;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.imagepages.ChapterPageCache;
import cn.qualelor.cartoon.imagepages.ImagePageLoader;

/**
 * One book's downloads as the other-version screens see them, kept by the app's download store
 * (CartoonDownloadData): which chapters are downloaded, and a listener told when one finishes.
 */
public class DownloadTask {

	/**
	 * Of these callbacks, setListener calls only the onChapterDone overload that takes an int
	 * action. The boolean overload and the start, progress, cache and status callbacks are never
	 * called from this class.
	 */
	public interface DownloadListener {
		void onChapterStart(int taskId, int cid, ChapterItem chapter, DownloadChapter dc);

		void onChapterProgress(int taskId, int cid, long totalSize, DownloadChapter dc, int current);

		void onChapterDone(int taskId, int cid, ChapterItem chapter, DownloadChapter dc, boolean canceled);

		void onChapterCache(int taskId, int cid, ChapterItem chapter, DownloadChapter dc, ChapterPageCache cache);

		void onChapterDone(int taskId, int cid, ChapterItem chapter, DownloadChapter dc, int action);

		void onChapterCacheInfo(int taskId, int cid, CartoonBookChapterInfo chapter, ChapterPageCache cache,
				DownloadChapter dc);

		void onDownloadUpdate(int taskId, DownloadChapter dc);

		void onDownloadStatus(DownloadChapter dc, int status);
	}

	/**
	 * The store holds both the downloaded items and the book id that every forwarded callback
	 * carries.
	 */
	private final CartoonDownloadData data;

	public DownloadTask(CartoonDownloadData data) {
		this.data = data;
	}

	/**
	 * A chapter counts as downloaded exactly when the store holds a download item under this cid.
	 */
	public boolean isDownloaded(int cid) {
		return data.containsDownloadItem(cid);
	}

	/** Finished chapters reach the listener as onChapterDone(book id, cid, null, chapter, source). */
	public void setListener(final DownloadListener listener) {
		data.setTaskListener(new CartoonDownloadData.DownloadTaskListener() {
			@Override
			public void onItemCompleted(int group, int item, DownloadGroup pGroup,
					cn.qualelor.cartoon.api2.DownloadTask task, int startForm) {
				// The DownloadChapter is built fresh for each completion from the store's book id
				// and the task id, so it holds only those two ids. Passing startForm, an int,
				// picks the int-action overload of onChapterDone.
				listener.onChapterDone(data.getBookId(), task.getId(), null,
						new DownloadChapter(data.getBookId(), task.getId()), startForm);
			}

			// Progress, queue, refresh, removal, addition, default-item and waiting events end
			// here with empty bodies, so a DownloadListener never hears about them.
			@Override
			public void onItemProgress(int group, int item, long value, cn.qualelor.cartoon.api2.DownloadTask task,
					int startForm) {
			}

			@Override
			public void onItemQueued(int group, int item, DownloadGroup pGroup,
					cn.qualelor.cartoon.api2.DownloadTask task) {
			}

			@Override
			public void onItemRefreshed(int group, int item, DownloadGroup pGroup,
					cn.qualelor.cartoon.api2.DownloadTask task, ImagePageLoader loader) {
			}

			@Override
			public void onItemRemoved(int group, int item, DownloadGroup pGroup,
					cn.qualelor.cartoon.api2.DownloadTask task, boolean clear, int startForm) {
			}

			@Override
			public void onItemAdded(int group, int item, CartoonBookChapterInfo chapter, ImagePageLoader loader,
					cn.qualelor.cartoon.api2.DownloadTask task) {
			}

			@Override
			public void onDefaultItemChanged(int group, cn.qualelor.cartoon.api2.DownloadTask task) {
			}

			@Override
			public void onWaitingChanged(cn.qualelor.cartoon.api2.DownloadTask task, int waiting) {
			}
		});
	}
}
