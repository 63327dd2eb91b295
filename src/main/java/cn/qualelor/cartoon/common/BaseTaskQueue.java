package cn.qualelor.cartoon.common;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 下载任务队列: 同时最多运行 maxRunning 个任务, 其余排队; 任务按 书号 + 章节号 查找。
 * T 为任务, O 为提交时的选项, R 为任务的结果(如图片列表)。
 */
public abstract class BaseTaskQueue<T, O, R> {

	private final int maxRunning;
	public final List<T> runningTasks = new ArrayList<T>();
	protected final List<T> waitingTasks = new ArrayList<T>();
	private final Map<T, O[]> taskOptions = new HashMap<T, O[]>();
	private Context context;

	public BaseTaskQueue(int maxRunning) {
		this.maxRunning = Math.max(1, maxRunning);
	}

	public abstract int getBookId(T task);

	public abstract int getChapterId(T task);

	public abstract boolean isChapterDone(T task);

	public abstract void pauseChapter(T task);

	protected abstract void executeTask(Context context, T task, O... options);

	protected abstract void onDownloadDone(T task, R result, Context context);

	protected abstract void onDownloadRetry(T task, R result, Context context);

	protected abstract void onImagesUpdated(T task, R result, Context context);

	/** 排队, 有空位时开始 */
	public synchronized void submitTask(Context context, T task, O... options) {
		this.context = context.getApplicationContext();
		waitingTasks.add(task);
		taskOptions.put(task, options);
		schedule();
	}

	private synchronized void schedule() {
		while (runningTasks.size() < maxRunning && !waitingTasks.isEmpty()) {
			T task = waitingTasks.remove(0);
			runningTasks.add(task);
			executeTask(context, task, taskOptions.remove(task));
		}
	}

	private T find(List<T> list, int bookId, int chapterId, boolean remove) {
		for (Iterator<T> it = list.iterator(); it.hasNext();) {
			T t = it.next();
			if (getBookId(t) == bookId && getChapterId(t) == chapterId) {
				if (remove) {
					it.remove();
					taskOptions.remove(t);
				}
				return t;
			}
		}
		return null;
	}

	/** 正在下载或排队中的这一章 */
	public synchronized T getChapterTask(int bookId, int chapterId) {
		T t = find(runningTasks, bookId, chapterId, false);
		return t != null ? t : find(waitingTasks, bookId, chapterId, false);
	}

	public synchronized T getDownloadingLoader(int bookId, int chapterId) {
		return find(runningTasks, bookId, chapterId, false);
	}

	public synchronized T getWaitingLoader(int bookId, int chapterId) {
		return find(waitingTasks, bookId, chapterId, false);
	}

	/** 从队列中取出这一章(正在下载的先暂停) */
	public synchronized T takeChapterTask(int bookId, int chapterId) {
		T t = find(runningTasks, bookId, chapterId, true);
		if (t != null) {
			pauseChapter(t);
			schedule();
			return t;
		}
		return find(waitingTasks, bookId, chapterId, true);
	}

	public void removeChapterTask(int bookId, int chapterId) {
		takeChapterTask(bookId, chapterId);
	}

	public void removeChapter(int bookId, int chapterId) {
		takeChapterTask(bookId, chapterId);
	}

	public synchronized void removeWaitingLoader(int bookId, int chapterId) {
		find(waitingTasks, bookId, chapterId, true);
	}

	/** 移除一本书的全部任务 */
	public synchronized void removeCartoon(int bookId) {
		for (List<T> list : new List[] {runningTasks, waitingTasks}) {
			for (Iterator<T> it = list.iterator(); it.hasNext();) {
				T t = it.next();
				if (getBookId(t) == bookId) {
					if (list == runningTasks) {
						pauseChapter(t);
					}
					it.remove();
					taskOptions.remove(t);
				}
			}
		}
		schedule();
	}

	/** 任务下载完: 移出队列, 开始下一个 */
	public void notifyTaskDone(int bookId, int chapterId, R result, Context context) {
		T t;
		synchronized (this) {
			t = find(runningTasks, bookId, chapterId, true);
		}
		if (t != null) {
			onDownloadDone(t, result, context);
		}
		schedule();
	}

	/** 任务需要重下: 移出队列, 开始下一个 */
	public void notifyTaskRetry(int bookId, int chapterId, R result, Context context) {
		T t;
		synchronized (this) {
			t = find(runningTasks, bookId, chapterId, true);
		}
		if (t != null) {
			onDownloadRetry(t, result, context);
		}
		schedule();
	}

	/** 任务的图片列表有更新 */
	public void notifyTaskUpdated(int bookId, int chapterId, R result, Context context) {
		T t = getChapterTask(bookId, chapterId);
		if (t != null) {
			onImagesUpdated(t, result, context);
		}
	}

	public void onDownloadRetry(int bookId, int chapterId, R result, Context context) {
		notifyTaskRetry(bookId, chapterId, result, context);
	}

	public void onImagesUpdated(int bookId, int chapterId, R result, Context context) {
		notifyTaskUpdated(bookId, chapterId, result, context);
	}
}
