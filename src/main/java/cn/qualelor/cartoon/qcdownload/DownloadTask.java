/*
 * Mutable chapter download description filled through setters before it is queued. The downloader
 * reads bookId, chapterId, zipUrl and local; the remaining fields describe the book, volume and
 * chapter.
 */
package cn.qualelor.cartoon.qcdownload;

/**
 * 下载一章小说：章节包（zipUrl）下载后解压到 local 时的缓存目录或书籍目录下的 bookId/chapterId
 */
public class DownloadTask {

	private int bookId;
	private String bookName;
	private String bookThumb;
	private int sectionId;
	private String sectionName;
	private int sectionPage;
	private long size;
	/**
	 * Chapter identity: DownloadQueue de-duplicates on it and the target directory is named after
	 * it.
	 */
	private int chapterId;
	private String chapterName;
	private int pageCount;
	private long submitTime;
	private long updateTime;
	/**
	 * May be absolute or relative; a relative value is prefixed with the CDN root, and null or
	 * empty makes the download fail.
	 */
	private String zipUrl;
	/**
	 * True stores the chapter under the cache root, false under the download root that the
	 * download screen checks.
	 */
	private boolean local;

	public int getBookId() {
		return bookId;
	}

	public void setBookId(int bookId) {
		this.bookId = bookId;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public void setBookThumb(String bookThumb) {
		this.bookThumb = bookThumb;
	}

	public int getSectionId() {
		return sectionId;
	}

	public void setSectionId(int sectionId) {
		this.sectionId = sectionId;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	public void setSectionPage(int sectionPage) {
		this.sectionPage = sectionPage;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getChapterId() {
		return chapterId;
	}

	public void setChapterId(int chapterId) {
		this.chapterId = chapterId;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public void setSubmitTime(long submitTime) {
		this.submitTime = submitTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public String getZipUrl() {
		return zipUrl;
	}

	public void setZipUrl(String zipUrl) {
		this.zipUrl = zipUrl;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}
}
