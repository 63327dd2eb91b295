/*
 * Runs at most one background thread per downloader to drain its DownloadQueue. start creates the
 * thread only if none is running; the thread polls tasks under the downloader's lock and clears
 * worker once the queue is empty, so a later start can launch a new one. Each task goes through
 * download: an existing chapter directory counts as success, otherwise the zip is fetched to the
 * temp directory, unpacked into a sibling .part directory and renamed into place. Results are
 * posted to the main thread through a Handler.
 */
package cn.qualelor.cartoon.qcdownload;

import android.os.Handler;
import android.os.Looper;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.common.FileDownloader;
import cn.qualelor.cartoon.common.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 下载一本书的章节：在后台线程里依次取出队列中的章节，下载章节包（目录接口给的 cdn 加 urlzip）
 * 并解压到章节目录，每完成一章（成功与否）在主线程上告诉回调。
 */
public class ChapterDownloader {

	/** 一章下载完后的回调，在主线程上调用；ok 为章节目录是否已就绪 */
	interface Callback {
		void onChapterDone(DownloadTask task, boolean ok);
	}

	private final int bookId;
	private final DownloadQueue queue = new DownloadQueue();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Non-null while a thread is draining the queue; read and written only under this object's
	 * monitor.
	 */
	private Thread worker;

	ChapterDownloader(int bookId) {
		this.bookId = bookId;
	}

	public DownloadQueue getQueue() {
		return queue;
	}

	/**
	 * 开始处理队列（已在处理时不重复开始）；continuous 为 false 时只下载一章
	 */
	synchronized void start(final Callback callback, final boolean continuous) {
		if (worker != null) {
			return;
		}
		worker = new Thread("ChapterDownloader-" + bookId) {
			@Override
			public void run() {
				// With continuous false the loop ends after one task, and any remaining tasks stay
				// queued until start is called again.
				boolean more = true;
				while (more) {
					final DownloadTask task;
					// Polling and clearing worker share one lock with start, so a task queued
					// before a start that returns early is still picked up by the running thread.
					synchronized (ChapterDownloader.this) {
						task = queue.poll();
						if (task == null) {
							worker = null;
							return;
						}
					}
					// Runs outside the lock, so the queue can be changed and start called while a
					// chapter is being fetched.
					final boolean ok = download(task);
					// The callback runs on the main looper, so it may update views.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onChapterDone(task, ok);
						}
					});
					more = continuous;
				}
				// Reached only when continuous is false; clearing worker lets the next start spawn
				// a new thread.
				synchronized (ChapterDownloader.this) {
					worker = null;
				}
			}
		};
		worker.start();
	}

	/**
	 * 章节目录：缓存目录或书籍目录下的 bookId/chapterId
	 */
	static File chapterDir(DownloadTask task) {
		// For example, a local task for book 12, chapter 345 maps to BOOK_CACHE_DIR + "12/345";
		// the root is concatenated directly, so it must end with a separator.
		String root = task.isLocal() ? AppConstants.BOOK_CACHE_DIR : AppConstants.BOOK_DOWNLOAD_DIR;
		return new File(root + task.getBookId() + "/" + task.getChapterId());
	}

	private static boolean download(DownloadTask task) {
		File dir = chapterDir(task);
		// An existing directory is treated as already downloaded, so a re-queued chapter needs no
		// network.
		if (dir.exists()) {
			return true;
		}
		String url = task.getZipUrl();
		if (url == null || url.length() == 0) {
			return false;
		}
		// Relative urlzip values are resolved against ApiEndpoints.cdnRootUrl, which loadChapters
		// in QcDownloadActivity assigns from the cdn field.
		if (!url.startsWith("http")) {
			url = ApiEndpoints.cdnRootUrl + url;
		}
		File tmpDir = new File(AppConstants.TEMP_DIR);
		// The name includes book and chapter ids, so downloaders for different books do not share
		// a temp file.
		String zipName = task.getBookId() + "_" + task.getChapterId() + ".zip";
		File zip = new File(tmpDir, zipName);
		// On failure any partial zip is deleted before false is reported.
		if (!new FileDownloader().download(url, tmpDir.getAbsolutePath(), zipName, 0, null)) {
			zip.delete();
			return false;
		}
		// Unpacking into dir.part and renaming afterwards means the final directory only appears
		// after extraction finished, and an existing directory is what download and showChapters
		// treat as done.
		File unpacked = new File(dir.getPath() + ".part");
		try {
			unzip(zip, unpacked);
			return unpacked.renameTo(dir);
		} catch (IOException e) {
			e.printStackTrace();
			FileUtils.deleteDir(unpacked);
			return false;
		} finally {
			// The zip is removed whether extraction succeeded or not.
			zip.delete();
		}
	}

	private static void unzip(File zip, File dir) throws IOException {
		dir.mkdirs();
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			byte[] buf = new byte[8192];
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File out = new File(dir, entry.getName());
				// Rejects entries whose canonical path leaves dir, such as names containing ../;
				// the IOException makes download delete the .part directory.
				if (!out.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
					throw new IOException("bad entry " + entry.getName());
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Creates parent folders because an entry may arrive before, or without, its
				// directory entry.
				out.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(out);
				try {
					int n;
					while ((n = in.read(buf)) > 0) {
						os.write(buf, 0, n);
					}
				} finally {
					os.close();
				}
			}
		} finally {
			in.close();
		}
	}
}
