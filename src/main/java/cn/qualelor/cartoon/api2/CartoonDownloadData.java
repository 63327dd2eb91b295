/*
 * Keeps the download records for one book in two task groups: pending chapters ("normal", index 0)
 * and finished chapters ("download", index 1). A group never goes empty: when its last real task
 * leaves, a placeholder task with id 0 is put back, so the entry at index 0 shows whether the
 * group has real work. Tasks enter the normal group through addDownloadTask, gain bytes through
 * updateProgress and move to the download group in completeTask. Each change is reported to an
 * optional DownloadTaskListener, and several methods also refresh the system notification through
 * NotificationHelper.
 */
package cn.qualelor.cartoon.api2;

import android.content.Context;
import android.util.Log;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api.NotificationHelper;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.imagepages.ImagePageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理元数据管理.
 */
public class CartoonDownloadData {

	/**
	 * Static and not final, so this value is shared by every instance and is used for every
	 * normal-group lookup.
	 */
	public static int NORMAL_INDEX=0;
	public static int DOWNLOAD_INDEX=1;
	/**
	 * Holds the two groups in index order. initGroups fills it, and only setNormalGroup and
	 * setDownloadGroup replace its entries.
	 */
	protected List<DownloadGroup> groups;

	// 正常下载菜单
	protected DownloadGroup normalGroup;
	// 已下载菜单
	protected DownloadGroup downloadGroup;

	// 默认正常下载的项目
	protected DownloadTask defaultNormalItem;
	// 默认已下载菜单项目
	protected DownloadTask defaultDownloadItem;

	/**
	 * Only stored and returned here; each task keeps its own book id, taken from the page loader.
	 */
	protected int bookId;

	protected DownloadTaskListener taskListener;
	protected ProgressListener progressListener;

	/**
	 * Once cancel() sets this flag, nothing resets it. updateProgress then ignores updates, and
	 * removal and completion stop posting in-progress notifications.
	 */
	protected boolean cancelled;

	public CartoonDownloadData(int bookId) {
		this.bookId = bookId;
		initGroups();
	}

	/**
	 * Adds the normal group first so it lands at NORMAL_INDEX. The placeholder tasks are kept in
	 * fields so that the same instances go back in whenever a group empties.
	 */
	protected void initGroups() {
		groups = new ArrayList<DownloadGroup>();
		normalGroup = new DownloadGroup();
		groups.add(normalGroup);
		defaultNormalItem = new DownloadTask();
		defaultNormalItem.setId(0);
		normalGroup.addItem(defaultNormalItem);

		downloadGroup = new DownloadGroup();
		groups.add(downloadGroup);
		defaultDownloadItem = new DownloadTask();
		defaultDownloadItem.setId(0);
		downloadGroup.addItem(defaultDownloadItem);
	}

	public int getBookId() {
		return bookId;
	}

	public void setProgressListener(ProgressListener listener) {
		progressListener = listener;
	}

	public void setTaskListener(DownloadTaskListener listener) {
		taskListener = listener;
	}

	/**
	 * Adds the full size of the download group to the count of normal tasks whose downloaded bytes
	 * exceed their total. For example, three finished tasks plus one pending task at 120 of 100
	 * bytes gives 4.
	 */
	public long getCompletedCount() {
		long nCount = 0;
		DownloadGroup pGroup = getDownloadGroup();
		// Without this check, a download group holding only the id-0 placeholder would count as
		// one finished chapter.
		if (pGroup != null && !pGroup.getItemAt(0).isDefaultItem()) {
		   nCount=pGroup.getCount();
		}
		pGroup = getNormalGroup();
		if (pGroup != null) {
			int nCnt = pGroup.getCount();
			for (int i =0;i< nCnt; ++i) {
				DownloadTask pItem = pGroup.getItemAt(i);
				if ( pItem.getDownloadedSize() > pItem.getTotalSize())
				{
					nCount+=1;
				}
			}
		}

		return nCount;
	}

	/**
	 * Placeholders add their page count, which stays 0 because setPageCount only raises the stored
	 * value.
	 */
	public long getDownloadPageTotal() {
		long nCount = 0;
		DownloadGroup pGroup = getDownloadGroup();
		if (pGroup != null) {
			nCount = pGroup.getTotalPageCount();
		}
		return nCount;
	}

	public long getOverallPageTotal() {
		long nCount = getDownloadPageTotal();
		DownloadGroup pGroup = getNormalGroup();
		if (pGroup != null) {
			nCount += pGroup.getTotalPageCount();
		}
		return nCount;
	}

	/**
	 * Sums over both groups, placeholders included. Placeholders start at 0 bytes, so they add
	 * nothing unless changed.
	 */
	public long getDownloadedBytes() {
		long nCount = 0;
		DownloadGroup pGroup = getDownloadGroup();
		if (pGroup != null) {
			int nCnt = pGroup.getCount();
			for (int i = 0; i < nCnt; ++i) {
				DownloadTask pItem = pGroup.getItemAt(i);
				nCount += pItem.getDownloadedSize();
			}
		}
		pGroup = getNormalGroup();
		if (pGroup != null) {
			int nCnt = pGroup.getCount();
			for (int i = 0; i < nCnt; ++i) {
				DownloadTask pItem = pGroup.getItemAt(i);
				nCount += pItem.getDownloadedSize();
			}
		}
		return nCount;
	}

	/**
	 * Together with getDownloadedBytes, gives the whole-book progress used in notifications and in
	 * ProgressListener.
	 */
	public long getTotalBytes() {
		long nCount = 0;
		DownloadGroup pGroup = getDownloadGroup();
		if (pGroup != null) {
			int nCnt = pGroup.getCount();
			for (int i = 0; i < nCnt; ++i) {
				DownloadTask pItem = pGroup.getItemAt(i);
				nCount += pItem.getTotalSize();
			}
		}
		pGroup = getNormalGroup();
		if (pGroup != null) {
			int nCnt = pGroup.getCount();
			for (int i = 0; i < nCnt; ++i) {
				DownloadTask pItem = pGroup.getItemAt(i);
				nCount += pItem.getTotalSize();
			}
		}
		return nCount;
	}

	/**
	 * A real normal-group task wins because the second loop returns at once. Otherwise the first
	 * real finished task's title is used, and "" if both groups hold only placeholders.
	 */
	public String getActiveItemName() {
		String strTitle ="";
		DownloadGroup pGroup = getDownloadGroup();
		if (pGroup != null) {
			int nCnt = pGroup.getCount();
			for (int i = 0; i < nCnt; ++i) {
				DownloadTask pItem = pGroup.getItemAt(i);
				if (!pItem.isDefaultItem()) {
					strTitle=pItem.getTitle();
					break;
				}
			}
		}
		pGroup = getNormalGroup();
		if (pGroup != null) {
			int nCnt = pGroup.getCount();
			for (int i = 0; i < nCnt; ++i) {
				DownloadTask pItem = pGroup.getItemAt(i);
				if (!pItem.isDefaultItem()) {

					return pItem.getTitle();
				}
			}
		}

		return strTitle;
	}

	public List<DownloadGroup> getGroups() {
		return groups;
	}

	/**
	 * Depends on the placeholder rule: a group with no real tasks still holds the id-0 entry at
	 * index 0.
	 */
	public boolean isNormalEnabled() {
		boolean nResult = false;
		if (!groups.isEmpty()) {
			DownloadGroup pGroup = getNormalGroup();
			DownloadTask pTask = pGroup.getItemAt(0);
			if ( !pTask.isDefaultItem()) {
				nResult = true;
			}
		}

		return nResult;
	}

	/**
	 * The enabled check runs first, so a group that holds only the placeholder never reports a
	 * match.
	 */
	public boolean containsNormalItem(int id) {
		boolean nResult = false;
		if (!isNormalEnabled())
		{
			return nResult;
		}
		DownloadGroup pGroup = getNormalGroup();

		return pGroup.containsId(id);
	}

	/**
	 * Gives the same result as isNormalEnabled.
	 */
	public boolean isNormalAvailable() {
		if (!isNormalEnabled())
		{
			return false;
		}

		return true;
	}

	/**
	 * Gives the same result as containsNormalItem.
	 */
	public boolean isNormalItemAvailable(int id) {
		boolean nResult = false;
		if (!isNormalAvailable())
		{
			return nResult;
		}

		DownloadGroup pGroup = getNormalGroup();

		return pGroup.containsId(id);
	}

	public boolean isDownloadEnabled() {
		boolean nResult = false;
		if (!groups.isEmpty()) {
			DownloadGroup pGroup = getDownloadGroup();
			DownloadTask pTask = pGroup.getItemAt(0);
			if (!pTask.isDefaultItem()) {
				nResult = true;
			}
		}

		return nResult;
	}

	public boolean containsDownloadItem(int id) {
		boolean nResult = false;
		if (!isDownloadEnabled())
		{
			return nResult;
		}

		DownloadGroup pGroup = getDownloadGroup();

		return pGroup.containsId(id);
	}

	/**
	 * Returns null only when groups is empty. Callers such as addDownloadTask use the result
	 * without checking for null.
	 */
	public DownloadGroup getNormalGroup() {
		if (groups.isEmpty()) {
			return null;
		}
		return groups.get( NORMAL_INDEX );
	}

	public DownloadGroup getDownloadGroup() {
		if (groups.isEmpty()) {
			return null;
		}

		return groups.get( DOWNLOAD_INDEX );
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void cancel() {
		cancelled = true;
	}

	public void clearListener() {
		setTaskListener(null);
	}

	public boolean hasListener() {
		return (taskListener != null);
	}

	/**
	 * Ignores null. It updates both the field and the list slot so they stay in step. The new
	 * group must hold at least one entry, because many methods read getItemAt(0).
	 */
	public void setNormalGroup(DownloadGroup pGroup) {
		if(( pGroup != null)){
			normalGroup = pGroup;
			groups.set(NORMAL_INDEX,normalGroup);
		}
	}

	/**
	 * Same rules as setNormalGroup, applied to DOWNLOAD_INDEX.
	 */
	public void setDownloadGroup(DownloadGroup pGroup) {
		if( ( pGroup != null )){
			downloadGroup = pGroup;
			groups.set( DOWNLOAD_INDEX,downloadGroup);
		}
	}

	/**
	 * Removes the placeholder before nIndex is taken, so nIndex is the new task's position. On the
	 * first add the placeholder goes, the count is 0 and the task sits at index 0. The total size
	 * is chosen by quality: 1 uses getN_size, 2 uses getL_size, and any other value keeps getSize.
	 */
	public void addDownloadTask(CartoonBookChapterInfo chapterInfo,ImagePageLoader urlLoader,int nStartPage )
	{
		DownloadGroup pGroup = getNormalGroup();
		DownloadTask pTask = pGroup.getItemAt(0);

		if (pTask.isDefaultItem()) {
			Log.d("down", "remove normal 0");
			pGroup.removeItemAt(0);
		}
		Log.d("down", "addDownTask,id:"+chapterInfo.getCid());
		int nIndex = pGroup.getCount();
		DownloadTask pItem = new DownloadTask();
		pItem.setId(chapterInfo.getCid());
		pItem.setName(chapterInfo.getName());
		pItem.setPageCount(urlLoader.imageCount());
		pItem.setTotalSize(chapterInfo.getSize());
		if (urlLoader.getQuality() == 1){
			pItem.setTotalSize(chapterInfo.getN_size());
		}else if(urlLoader.getQuality() == 2){
			pItem.setTotalSize( chapterInfo.getL_size());
		}
		pItem.setBookId(urlLoader.getBookId());
		pItem.setTitle(urlLoader.getChapterTitle());
		pItem.setBookTitle( urlLoader.getComicTitle());
		pItem.setSortIndex(urlLoader.getPage());
		pItem.setUrl(urlLoader.getBaseUrl());
		// The loader's quality value is stored in the task's retry-count field.
		pItem.setRetryCount(urlLoader.getQuality());
		pItem.setChapterIndex(chapterInfo.getChapterIndex());
		pItem.setStartPage(nStartPage);
		pItem.setSourceType( urlLoader.getExtraFlag());
		pGroup.addItem(pItem);

		if (taskListener != null) {
			taskListener.onItemAdded(NORMAL_INDEX, nIndex, chapterInfo, urlLoader,pItem);
		}
	}

	/**
	 * Does nothing when only the placeholder is present or the id is not found. It does not change
	 * the task's status itself; it only hands the task to enqueueTask.
	 */
	public void restartTask(int id) {
		DownloadGroup pGroup = getNormalGroup();
		DownloadTask pTask = pGroup.getItemAt(0);
		if (pTask.isDefaultItem())
		{
			return;
		}

		int nIndex = pGroup.indexOfId(id);
		if (nIndex < 0)
		{
			Log.e("DownCartoonData", "pauseRestartTask not find id:" + id);
			return;
		}
		pTask = pGroup.getItemAt(nIndex);
		enqueueTask(pTask);


	}

	/**
	 * Counts downloading or waiting normal tasks, as DownloadGroup.getActiveCount does, and only
	 * reports that number. A placeholder starts in the waiting state and would count, but
	 * restartTask calls this only when no placeholder is present.
	 */
	public void enqueueTask(DownloadTask pTask) {
		DownloadGroup pGroup = getNormalGroup();

		int nCount = pGroup.getCount();

		int nWaiting = 0;
		for (int i = 0; i < nCount; ++i) {
			DownloadTask pItem = pGroup.getItemAt(i);
			if (pItem.isDownloading() || pItem.isWaiting()) {
				++nWaiting;
			}
		}
		if (taskListener != null) {

			taskListener.onWaitingChanged(pTask, nWaiting);
		}
	}

	public DownloadTask removeDownloadTaskAt(int nIndex) {
		return removeDownloadTaskAt(nIndex, true);
	}

	/**
	 * An index at or past the end returns null, while a negative index throws from the list. After
	 * removal an empty group gets its placeholder back, the listener is told, and the task's
	 * cached directory is deleted.
	 */
	public DownloadTask removeDownloadTaskAt(int nIndex, boolean bDelete) {
		DownloadTask task=null;
		DownloadGroup pGroup = getDownloadGroup();
		if (nIndex >= pGroup.getCount())
		{
			return task;
		}

		if (pGroup.getItemAt(nIndex).isDefaultItem()) {
			Log.e("down", "默认项,不能改变");
			return task;
		}

		task = pGroup.removeItemAt(nIndex);
		if (pGroup.isEmpty()) {
			pGroup.addItem(defaultDownloadItem);
			if (taskListener != null) {

				taskListener.onDefaultItemChanged(	NORMAL_INDEX, defaultDownloadItem);
			}
		}

		if (taskListener != null) {
			taskListener.onItemRemoved(NORMAL_INDEX, nIndex, pGroup, task, bDelete,nIndex);
		}

		// Builds a relative path of the form bookId/taskId/, for example "12" + separator + "345"
		// + separator.
		CartoonHelper.deleteUploadFile(task.getBookId()+ File.separator +task.getId()+File.separator);
		return task;

	}

	public DownloadTask removeNormalTaskAt(int nIndex,Context context,int startSource) {

		return  removeNormalTaskAt(nIndex, true,context,startSource);
	}

	/**
	 * Follows the same steps as the download-group version and also updates the notification. If
	 * the group became empty, the book's notification is cancelled and removed. Otherwise, unless
	 * cancelled, it shows overall bytes with the first remaining task's title, plus the "etc"
	 * string when more than one task remains.
	 */
	public DownloadTask removeNormalTaskAt(int nIndex, boolean bDelete,Context context,int startSource) {
		DownloadTask task=null;
		DownloadGroup pGroup = getNormalGroup();
		if (nIndex >= pGroup.getCount())
		{
			return task;
		}

		if (pGroup.getItemAt(nIndex).isDefaultItem()) {
			Log.e("down", "默认项,不能改变");
			return task;
		}

		task = pGroup.removeItemAt( nIndex);
		if (pGroup.isEmpty()) {
			pGroup.addItem(defaultNormalItem);
			if (taskListener != null) {

				taskListener.onDefaultItemChanged( NORMAL_INDEX, defaultNormalItem);
			}
			NotificationHelper.cancelNotification(task.getBookId());
			NotificationHelper.removeNotification(task.getBookId());
		}else if(!cancelled){
			// Totals are recomputed after removal, so the removed task's bytes are no longer
			// included.
			long curSize=getDownloadedBytes();
			long totalSize=getTotalBytes();
			DownloadTask firstTask = pGroup.getItemAt(0);
			String title = context.getResources().getString(R.string.down_loading)+" "+ firstTask.getTitle();
			if(pGroup.getCount()>1){
				title = title + " "+context.getResources().getString(R.string.etc);
			}
			NotificationHelper.updateProgress(task.getBookId(),title,totalSize,curSize,1);
		}


		if (taskListener != null) {
			taskListener.onItemRemoved(NORMAL_INDEX, nIndex, pGroup, task, bDelete,startSource);
		}
		CartoonHelper.deleteUploadFile(task.getBookId()+ File.separator +task.getId()+File.separator);

		return task;
	}

	/**
	 * Returns false when only the placeholder is present or the id is missing; otherwise it
	 * returns true after notifying. The notification is cancelled when no task is running. When
	 * exactly one task is not paused and at least one is paused, it shows the last paused task's
	 * name. For example, 3 tasks with 2 paused gives nDowning 1.
	 */
	public boolean updateDownloadingInfo(int nId, ImagePageLoader urlLoader,Context context) {
		boolean nResult = false;
		DownloadGroup pGroup = getNormalGroup();

		if (pGroup.getItemAt(0).isDefaultItem()) {
			return nResult;
		}

		int nIndex = pGroup.indexOfId(nId);
		if (nIndex < 0) {
			Log.e("DownCartoonData", "refreshDowningInfo not find id:" + nId);
			return nResult;
		}
		DownloadTask pTask = pGroup.getItemAt(nIndex);

		if (taskListener != null) {
			taskListener.onItemRefreshed( NORMAL_INDEX, nIndex, pGroup,pTask, urlLoader);
		}

		int nCnt = pGroup.getCount();
		// Starts at the task count and drops by one for each paused task, so it ends as the number
		// of tasks not paused.
		int nDowning=nCnt;
		// 最后一个暂停的项目
		DownloadTask pPausedItem=null;
		for (int i = 0; i < nCnt; ++i) {
			DownloadTask pItem = pGroup.getItemAt(i);
			if (!pItem.isPaused()) {
				continue;
			}

			--nDowning;
			pPausedItem=pItem;
		}

		// 更新下载通知信息.
		if(nDowning<=0){
			NotificationHelper.cancelNotification(pTask.getBookId());
		}else if(nDowning==1 && pPausedItem != null){
			String title = context.getResources().getString(R.string.down_loading)+" "+pPausedItem.getName();
			NotificationHelper.updateProgress(pTask.getBookId(),title,0,0,3);
		}

		nResult = true;
		return true;
	}

	/**
	 * nValue is a byte delta added to the task's total, not an absolute size. Cancelled state or
	 * an unknown id makes the call do nothing. Each call rescans both groups to get the book
	 * totals for the progress listener.
	 */
	public void updateProgress(int nId, long nValue,Context context,int startForm) {

		if (!cancelled) {
			DownloadGroup pGroup = getNormalGroup();
			int nIndex = pGroup.indexOfId(nId);
			if (nIndex != -1){
				DownloadTask pItem = pGroup.getItemAt(nIndex);
				pItem.markDownloading();
				long oriSize = pItem.getDownloadedSize();
				int bookId = pItem.getBookId();
				pItem.addDownloadedSize(nValue);
				Log.d("down", "updateProgress,nId:" + nId + ",value:" + nValue
						+",prevsize:" + oriSize+"cursize:" + pItem.getDownloadedSize() +"total:" + pItem.getTotalSize());

				if (taskListener != null) {
					taskListener.onItemProgress(
							NORMAL_INDEX, nIndex, nValue,pItem,startForm);
				}

				// 如果提供进度监听器，则触发进度监听
				long nDownloadCount = getCompletedCount();
				long nDownloadBytes = getDownloadedBytes();
				long nToalBytes = getTotalBytes();
				if (progressListener != null) {
					progressListener.onProgressChanged(bookId, nDownloadCount, nDownloadBytes, nToalBytes);
				}
			}
		}

	}

	/**
	 * An unknown id gives -1, which getNormalTaskAt turns into null, so nothing is marked or
	 * reported.
	 */
	public DownloadTask queueTask(int id) {
		DownloadGroup pGroup = getNormalGroup();
		DownloadTask pTask = null;
		int nIndex = pGroup.indexOfId(id);
		pTask = getNormalTaskAt(nIndex);
		if (pTask == null) {
			return pTask;
		}

		pTask.markWaiting();

		// 通知任务状态改变
		if (taskListener != null) {
			taskListener.onItemQueued(NORMAL_INDEX, nIndex, pGroup, pTask);
		}

		return pTask;
	}

	/**
	 * Moves a finished task from the normal group to the download group. It refills the normal
	 * placeholder if needed, drops the download placeholder, marks the task complete and appends
	 * it. Returns null when the id is not pending.
	 */
	public DownloadTask completeTask(int id,Context context,int startForm) {
		DownloadTask result = null;
		DownloadGroup pNormalGroup = getNormalGroup();
		int nIndex =pNormalGroup.indexOfId(id);
		if (nIndex == -1) {
			return result;
		}

		result = pNormalGroup.removeItemAt(nIndex);

		if (result == null) {
			Log.e("down", "完成下载失败,index:" + nIndex);
			return result;
		}
		if (pNormalGroup.isEmpty()) {
			pNormalGroup.addItem(defaultNormalItem);
			if (taskListener != null) {
				taskListener.onDefaultItemChanged(NORMAL_INDEX, defaultNormalItem);
			}
		}

		DownloadGroup pGroup = getDownloadGroup();
		DownloadTask pTask = pGroup.getItemAt(0);
		if ( pTask.isDefaultItem()) {
			pGroup.removeItemAt(0);
		}

		result.markComplete();
		// Setting downloaded bytes equal to the total makes getProgressPercent report 100 and
		// keeps the byte totals consistent.
		result.setDownloadedSize(result.getTotalSize());

		pGroup.addItem(result);
		// Checked after the refill: a placeholder at index 0 means no chapters are pending, so the
		// finished notification is shown with the same size passed as both current and total.
		if (pNormalGroup.getItemAt(0).isDefaultItem()) {
			String strTitle = context.getResources().getString(R.string.down_load_end);
			String title = result.getTitle()+" "+ strTitle;
			long size = getTotalBytes();
			NotificationHelper.updateProgress(result.getBookId(), title, size, size,2);
		}else if(!cancelled){
			long curSize=getDownloadedBytes();
			long totalSize=getTotalBytes();
			DownloadTask firstTask = pNormalGroup.getItemAt(0);
			String title = context.getResources().getString(R.string.down_loading)+" "+ firstTask.getTitle()+ firstTask.getName();
			if(pNormalGroup.getCount()>1){
				title = title +" "+ context.getResources().getString(R.string.etc);
			}
			NotificationHelper.updateProgress(result.getBookId(),title,totalSize,curSize,1);
		}

		if (taskListener != null) {
			taskListener.onItemCompleted(DOWNLOAD_INDEX, nIndex, pNormalGroup,
					result, startForm);
		}
		return result;
	}

	/**
	 * -1 and indexes at or past the end give null; any other negative index throws from the list.
	 */
	public DownloadTask getNormalTaskAt(int nIndex) {
		DownloadTask item=null;
		DownloadGroup pGroup = getNormalGroup();
		if (nIndex < pGroup.getCount() && nIndex != -1){
			item = pGroup.getItemAt(nIndex);
		}
		return item;
	}

	/**
	 * Only the upper bound is checked, so a negative index throws.
	 */
	public DownloadTask getDownloadTaskAt(int nIndex) {
		DownloadTask item=null;
		DownloadGroup pGroup = getDownloadGroup();
		if (!(nIndex >= pGroup.getCount())){
			item= pGroup.getItemAt(nIndex);
		}
		return item;
	}

	/**
	 * Callbacks receive the group index and the item index that CartoonDownloadData passes;
	 * startForm and startSource values are passed through unchanged.
	 */
	public static interface DownloadTaskListener {

		public abstract void onItemProgress(int nGroupIndex, int nItemIndex,
				long nValue, DownloadTask pTask,int startForm);

		public abstract void onItemQueued(int nGroupIndex, int nItemIndex,
				DownloadGroup pGroup, DownloadTask pTask);

		public abstract void onItemCompleted(int nGroupIndex, int nItemIndex,
				DownloadGroup pGroup, DownloadTask pTask, int startForm);

		public abstract void onItemRefreshed(int nGroupIndex, int nItemIndex,
				DownloadGroup pGroup, DownloadTask pTask,
				ImagePageLoader urlLoader);

		public abstract void onItemRemoved(int nGroupIndex, int nItemIndex,
				DownloadGroup pGroup, DownloadTask pTask, boolean bClear,int startForm);

		public abstract void onItemAdded(int nGroupIndex, int nItemIndex, CartoonBookChapterInfo chapterInfo,
				 ImagePageLoader urlLoader,DownloadTask pTask);

		public abstract void onDefaultItemChanged(int nGroupIndex,
				DownloadTask pItem);

		public abstract void onWaitingChanged(DownloadTask pTask, int nWaiting);
	}

	/**
	 * The count comes from getCompletedCount; both byte values cover both groups.
	 */
	public static interface ProgressListener {
		public abstract void onProgressChanged(int bookID, long currentCount,
				long currentBytes, long totalBytes);
	}
}
