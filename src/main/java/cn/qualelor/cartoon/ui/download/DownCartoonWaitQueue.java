/*
 * Keeps one shared queue of chapter downloads, each driven by an ImagePageLoader, and caches one
 * CartoonDownloadData per book id. fetchDownData fills that cache from the API client's
 * downloading and finished groups. enqueueTask attaches one ImageDownloadTask to each loader and
 * routes the task's progress, stop and finish callbacks to the book's data and to the base queue's
 * notify methods. The overridden hooks executeTask, onDownloadDone, onDownloadRetry and
 * onImagesUpdated update the cached data and store task state through the API client. Entries
 * leave the cache through removeIfIdle once no listener holds them and their normal group is not
 * enabled.
 */
package cn.qualelor.cartoon.ui.download;

import android.content.Context;
import android.util.Log;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.CartoonDownloadData;
import cn.qualelor.cartoon.api2.DownloadGroup;
import cn.qualelor.cartoon.api2.DownloadTask;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.common.BaseTaskQueue;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.TaskExecutor;
import cn.qualelor.cartoon.imagepages.ImagePageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 提供动漫下载队列管理
 */
public class DownCartoonWaitQueue extends BaseTaskQueue<ImagePageLoader, Integer, List<BookImageInfo>> {

	protected static final int TYPE = 1;
	/**
	 * Created lazily on the first getInstance call and shared by every caller after that.
	 */
	protected static DownCartoonWaitQueue instance = null;

	// 动漫下载数据映射 key:bookId
	protected HashMap<Integer, CartoonDownloadData> downDataMap = new HashMap<Integer, CartoonDownloadData>();

	// 任务执行器
	protected TaskExecutor taskExecutor = new TaskExecutor();

	public DownCartoonWaitQueue() {
		super(1);
	}

	public static DownCartoonWaitQueue getInstance() {
		if (instance == null) {
			instance = new DownCartoonWaitQueue();
		}
		return instance;
	}

	/**
	 * 获取指定id的下载数据，没有就创建
	 * @param bookId
	 * @param context
	 * @return
	 */
	public CartoonDownloadData getOrCreateDownData(int bookId, Context context) {
		// Creates and caches the entry on a miss, reading any stored downloading and finished
		// groups; fetchDownData decides when it stays uncached.
		return fetchDownData(bookId, context, true);
	}

	/**
	 * 获取指定id下载数据
	 * @param bookId
	 * @return
	 */
	public CartoonDownloadData findDownData(int bookId) {
		// Lookup only: returns null when the book has no cached entry, and never reaches the API
		// client.
		return fetchDownData(bookId, null, false);
	}

	/**
	 * 查询是否已经下载了
	 * 
	 * @param bookId
	 * @param pageId
	 * @return
	 */
	public boolean isPageDownloaded(int bookId, int pageId) {
		// False for a book with no cached entry; otherwise the book's data decides by page id.
		return !downDataMap.containsKey(bookId) ? false : downDataMap.get(bookId).containsDownloadItem(pageId);
	}

	/**
	 * 重置下载队列
	 */
	public void resetQueue() {
		// Waiting loaders are dropped. Running ones are only asked to pause, which sets their
		// task's stop flag so the download loop ends before the next image rather than mid-image.
		waitingTasks.clear();
		for (ImagePageLoader loader : runningTasks) {
			if (loader != null) {
				ImageDownloadTask task = loader.getDownloadManager();
				if (task != null) {
					task.pause();
				}
			}
		}
	}

	/**
	 * 获取整个下载信息列表
	 * @return
	 */
	public HashMap<Integer, CartoonDownloadData> getDownDataMap() {
		return downDataMap;
	}

	/**
	 * 获取指定id的下载数据
	 * 
	 * @param bookId
	 * @param context
	 * @param autoCreate
	 * @return
	 */
	public CartoonDownloadData fetchDownData(int bookId, Context context, boolean autoCreate) {
		// A null context is only logged and never read. New data is cached only when AppContext
		// and its API client exist; otherwise it is returned uncached and the next call builds it again.
		CartoonDownloadData data = downDataMap.get(bookId);
		if (data == null && autoCreate) {
			if (context == null) {
				Logger.log("DownCartoonWaitQueue", "getDownData context == null");
			}
			data = new CartoonDownloadData(bookId);
			Log.d("downdata", "new DownCartoonData");

			AppContext appContext = AppContext.getInstance();
			Log.d("downdata", "new DownCartoonData 111");
			if (appContext == null) {
				Log.d("downdata", "appcontext == null");
			} else {
				if (appContext.getApiClient() == null) {
					Log.d("downdata", "appcontext.getDBManager() == null");
					return data;
				}
				DownloadGroup group = appContext.getApiClient().fetchDownloadingGroup(bookId);
				// A group is attached only when it is non-null and non-empty, so a book with no
				// stored tasks gets data on which neither setNormalGroup nor setDownloadGroup was
				// called.
				if (group != null && !group.isEmpty()) {
					data.setNormalGroup(group);
					Log.d("downdata", "group_downing");
				} 

				group = appContext.getApiClient().fetchFinishGroup(bookId);
				if (group != null && !group.isEmpty() ) {
					data.setDownloadGroup(group);
					Log.d("downdata", "group_downed");
				} 

				downDataMap.put(bookId, data);
			}

		}
		return data;
	}

	/**
	 * 判断是否有下载数据
	 * @param bookId
	 * @return
	 */
	public boolean hasDownData(int bookId) {
		return downDataMap.containsKey(bookId);
	}

	/**
	 * 新建一个下载任务，并加入队列
	 * 
	 * @param loader
	 * @param context
	 * @param images
	 * @param totalSize
	 */
	public void enqueueTask(final ImagePageLoader loader, final Context context, List<BookImageInfo> images,
								long totalSize, final CartoonDownloadData data, 
								final DownCartoonWaitQueue queue) {
		// A loader keeps its task across calls: the task and its listener are built only the first
		// time, so later calls keep the earlier ids, total size and base path and only pass new
		// images.
		ImageDownloadTask currentTask = loader.getDownloadManager();

		if (currentTask == null) {
			System.out.println("----新建task----");
			
			currentTask = new ImageDownloadTask(context, taskExecutor);

			currentTask.setChapter(loader.getChapterId());
			currentTask.setBook(loader.getBookId());
			// setChapter stores the loader's chapter id in the task state, while setChapterId
			// stores its extra flag in a separate field; onProgress passes that extra flag on to
			// updateProgress.
			currentTask.setChapterId(loader.getExtraFlag());
			currentTask.setTotalSize(totalSize);
			currentTask.setBasePath(loader.getBaseUrl());

			final ImageDownloadTask task = currentTask;
			currentTask.setListener(new ImageDownloadTask.TaskListener() {

				@Override
				public void onProgress(ImageDownloadTask.TaskState state, Long... obj) {
					CartoonDownloadData info = queue.findDownData(state.bookId);
					if (info != null) {
						info.updateProgress(state.chapterId, obj[0], context, task.getChapterId());
					}
				}

				@Override
				public void onStopped(List<File> results, ImageDownloadTask.TaskState state) {
					notifyTaskRetry(loader.getBookId(), loader
							.getChapterId(), state.images, context);
				}

				@Override
				public void onFinished(List<File> results, ImageDownloadTask.TaskState state) {
					// state.images holds the task's remainingImages, which is null when the loop
					// never recorded remaining images, so null marks the chapter done and a list
					// means images are still left to fetch.
					if (state.images == null) {
						notifyTaskDone(loader.getBookId(), loader
								.getChapterId(), null, context);
					} else {
						notifyTaskUpdated(loader.getBookId(), loader.getChapterId(), state.images,
							context);
					}
				}
			});
			loader.setDownloadManager(currentTask);
		} 

		// Copied so the running task works on its own list, unaffected by later changes to the
		// caller's list.
		List<BookImageInfo> imgs = new ArrayList<BookImageInfo>(images);
		try {
			// Runs on the task's executor; the end is reported to the listener set above.
			currentTask.execute(new List[] { imgs });
		} catch (OutOfMemoryError e) {
			// Running out of memory while starting the task is handled as a retry: the chapter is
			// removed from the normal group and its stored task deleted.
			Logger.log("queue", "OutOfMemoryError");
			e.printStackTrace();
			onDownloadRetry(loader, null, context);
		}
		
	}

	/**
	 * 如果没有外部持有引用，且下载列表没有内容，则删除当前下载数据的记录
	 * @param data
	 */
	public void removeIfIdle(CartoonDownloadData data) {
		// Both conditions must hold; an entry that still has a listener, or whose normal group is
		// enabled, stays cached.
		if (!data.hasListener() && !data.isNormalEnabled()) {
			downDataMap.remove(data.getBookId());
		}
	}

	/**
	 * 获取数据，确定没有就统一删除。
	 * 
	 * @param bookId
	 */
	public CartoonDownloadData takeDownData(int bookId) {
		// Returns the data even when removeIfIdle has just dropped it from the cache, so the
		// caller still holds the last state.
		CartoonDownloadData data = findDownData(bookId);

		if (data != null) {
			removeIfIdle(data);
		}
		return data;
	}

	/**
	 * 删除下载数据
	 * 
	 * @param bookId
	 */
	public void removeDownData(int bookId) {
		CartoonDownloadData data = findDownData(bookId);

		if (data != null) {
			downDataMap.remove(data.getBookId());
		}
	}

	/**
	 * 加入等待队列
	 */
	@Override
	public void submitTask(Context context, ImagePageLoader loader,
			Integer... options) {
		// The wait task is stored after the base queue accepts the loader; the cast needs the
		// application context to be an AppContext, or a ClassCastException is thrown.
		super.submitTask(context, loader, options);
		((AppContext)context.getApplicationContext()).getApiClient().saveWaitTask(loader);
	}
	@Override
	public int getBookId(ImagePageLoader loader) {
		return loader.getBookId();
	}

	@Override
	protected void executeTask(Context context, ImagePageLoader task,
			Integer... options) {
		Log.d("queue", "execute task, bid:" + task.getBookId() + ",cid:" + task.getChapterId());
		task.startLoad(task.getBookId(), task.getChapterId(), 
					   task.getPageSize(), 1, true, false);
	}

	@Override
	protected void onDownloadDone(ImagePageLoader loader,
			List<BookImageInfo> images, Context context) {
		CartoonDownloadData info = findDownData(loader.getBookId());

		if (info != null) {
			// completeTask hands back the chapter's DownloadTask, which is stored as done before
			// the entry is offered for removal.
			DownloadTask task = info.completeTask(loader.getChapterId(), context, loader.getExtraFlag());
				
			((AppContext)context.getApplicationContext()).getApiClient().setDownloadTaskDone(task);

			removeIfIdle(info);
		}
	}

	@Override
	protected void onDownloadRetry(ImagePageLoader loader,
			List<BookImageInfo> images, Context context) {
		CartoonDownloadData info = findDownData(loader.getBookId());

		if (info != null) {
			DownloadGroup group = info.getNormalGroup();
			// A chapter missing from the normal group (index -1) is not removed from it, but its
			// stored task is still deleted below.
			int index = group.indexOfId(loader.getChapterId());
			if (index > -1) {
				/** 移除下载组中当前需重试的任务 */
				info.removeNormalTaskAt(index, context, loader.getExtraFlag());
			}
			AppContext.getInstance().getApiClient()
				.deleteDownloadTask(loader.getBookId(), loader.getChapterId());

		}
	}

	@Override
	protected void onImagesUpdated(ImagePageLoader loader,
			List<BookImageInfo> images, Context context) {
		CartoonDownloadData info = findDownData(loader.getBookId());

		if (info != null) {
			DownloadGroup group = info.getNormalGroup();
			// Only a chapter still in the normal group is updated: its task is marked paused and
			// given the images left to fetch, both in memory and in storage.
			int index = group.indexOfId(loader.getChapterId());
			if (index >= 0) {
				DownloadTask task = info.getNormalTaskAt(index);
				task.markPaused();
				task.setImages(images);
				info.updateDownloadingInfo(loader.getChapterId(), loader, context);
				AppContext.getInstance().getApiClient().updateDownTask(task, images);
			}

		}
	}

	@Override
	public int getChapterId(ImagePageLoader loader) {
		return loader.getChapterId();
	}

	@Override
	public boolean isChapterDone(ImagePageLoader loader) {
		CartoonDownloadData info = findDownData(loader.getBookId());

		if (info != null) {
			DownloadGroup group = info.getNormalGroup();
			int index = group.indexOfId(loader.getChapterId());
			if (index != -1) {
				DownloadTask task = info.getNormalTaskAt(index);
				// The result is the task's waiting state; false when the book has no data or the
				// chapter is not in the normal group.
				return task.isWaiting();
			}

		}
		return false;
	}

	@Override
	public void pauseChapter(ImagePageLoader loader) {
		CartoonDownloadData info = findDownData(loader.getBookId());

		if (info != null) {
			// No effect when the book has no cached data.
			info.queueTask(loader.getChapterId());
		}
	}

}
