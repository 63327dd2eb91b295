/*
 * Holds one chapter download: identity, sizes, page range, status and its list-row views. An id of
 * 0 marks the placeholder that CartoonDownloadData keeps in empty groups. Status starts at waiting
 * and changes only through the mark methods, because setStatus is protected.
 */
package cn.qualelor.cartoon.api2;

import android.view.View;

import cn.qualelor.cartoon.bean.BookImageInfo;

import java.util.List;

public class DownloadTask {

	public static enum DownloadStatus {

		DownStatus_Wait,										//下载等待
		DownStatus_Downing,										//正在下载
		DownStatus_Pause,										//下载暂停
		DownStatus_Complete										//下载完成
	}

	protected int id;
	protected int bookId;
	protected String name;
	protected String title;
	protected String bookTitle;
	protected int sortIndex;
	protected long totalSize;

	protected int pageCount;

	protected long downloadedSize;
	protected DownloadStatus	status;
	protected DownloadItemHolder viewHolder;
	protected View rowView;
	protected String coverUrl;
	protected String savePath;
	protected List<BookImageInfo> images;
	protected int chapterIndex;
	private int sourceType;
	protected int viewType;
	protected int startPage;
	protected int endPage;


	protected	String     url;
	protected	int        retryCount;

	/**
	 * A new task waits, points at ApiUrls.DEFAULT_URL, has a retry count of 0 and has a holder
	 * with no view.
	 */
	public DownloadTask() {
		viewHolder = new DownloadItemHolder();
		status = DownloadStatus.DownStatus_Wait;
		url = ApiUrls.DEFAULT_URL;
		retryCount = 0;
	}

	/**
	 * Only the id decides this, so any task with id 0 is treated as a placeholder and real tasks
	 * need non-zero ids.
	 */
	public boolean isDefaultItem() {
		return (id == 0);
	}

	public int getId() {
		return id;
	}

	public void setId(int nValue) {
		id = nValue;
	}

	public int getBookId() {
		return bookId;
	}

	public void setBookId(int nValue) {
		bookId = nValue;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String strValue) {
		title = strValue;
	}

	public String getBookTitle() {
		return bookTitle;
	}

	public void setBookTitle(String strValue) {
		bookTitle = strValue;
	}

	public int getSortIndex() {
		return sortIndex;
	}

	public void setSortIndex(int nValue) {
		sortIndex = nValue;
	}

	public boolean isComplete() {
		return (status == DownloadStatus.DownStatus_Complete);
	}

	public boolean isWaiting() {
		return (status == DownloadStatus.DownStatus_Wait);
	}

	public boolean isPaused() {
		return (status == DownloadStatus.DownStatus_Pause);
	}

	public boolean isDownloading() {
		return (status == DownloadStatus.DownStatus_Downing);
	}

	public void markComplete() {
		setStatus(DownloadStatus.DownStatus_Complete);
	}

	public void markPaused() {
		setStatus(DownloadStatus.DownStatus_Pause);
	}

	public void markDownloading() {
		setStatus(DownloadStatus.DownStatus_Downing);
	}

	public void markWaiting() {
		setStatus(DownloadStatus.DownStatus_Wait);
	}

	protected void setStatus(DownloadStatus status) {
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public void setName(String strValue) {
		this.name = strValue;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long nValue) {
		totalSize = nValue;
	}

	public long getDownloadedSize() {
		return downloadedSize;
	}

	/**
	 * Nothing caps the sum at totalSize, so downloaded bytes can pass the total.
	 */
	public void addDownloadedSize(long nValue) {
		downloadedSize += nValue;
	}

	public void setDownloadedSize(long nValue) {
		downloadedSize = nValue;
	}

	/**
	 * Integer percent, using long arithmetic. For example, 250 of 1000 bytes gives 25. A total of
	 * 0 gives 0, and downloads past the total give more than 100.
	 */
	public long getProgressPercent() {
		long nResult = 0;
		if (getTotalSize() != 0) {
			nResult = (long) (downloadedSize * 100) / getTotalSize();
		}

		return nResult;
	}

	public int getPageCount() {

		return pageCount;
	}

	/**
	 * Only raises the count: setting 20 and then 15 leaves 20.
	 */
	public void setPageCount(int nValue) {

		if (nValue >=pageCount ) {
			pageCount = nValue;
		}
	}

	public int getChapterIndex() {
		return chapterIndex;
	}

	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String strUrl) {
		coverUrl = strUrl;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String strPath) {
		savePath = strPath;
	}

	public View getHolderView() {
		return viewHolder.getItemView();
	}

	/**
	 * A non-null holder view clears rowView, and setRowView with a non-null view clears the holder
	 * view, so at most one is set. Each side passes null to the other, which ends the mutual
	 * calls.
	 */
	public void setHolderView(View view) {
		viewHolder.setItemView(view);
		if (viewHolder.hasItemView()) {
			setRowView(null);

		}
	}

	public DownloadItemHolder getViewHolder() {
		return viewHolder;
	}

	public View getRowView() {
		return rowView;
	}

	public void setRowView(View view) {
		rowView = view;
		if (rowView != null) {
			setHolderView(null);
		}
	}

	public List<BookImageInfo>  getImages() {
		return images;
	}

	public void setImages( List<BookImageInfo>  images) {
		this.images = images;
	}

	/**
	 * Copies the string; a null url throws NullPointerException.
	 */
	public void setUrl(String url) {
		this.url = new String(url);
	}

	public String getUrl() {
		return url;
	}

	/**
	 * CartoonDownloadData stores the loader's quality value here.
	 */
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public int getStartPage() {
		return startPage;
	}

	public void setStartPage(int startPage) {
		this.startPage = startPage;
	}

	public int getSourceType() {
		return sourceType;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public int getViewType() {
		return viewType;
	}

	public void setViewType(int viewType) {
		this.viewType = viewType;
	}

	public int getEndPage() {
		return endPage;
	}

	public void setEndPage(int endPage) {
		this.endPage = endPage;
	}
}
