package cn.qualelor.cartoon.model;

/**
 * A downloaded chapter of a book, as DownloadTask reports it.
 */
public class DownloadChapter {

	private final int bookId;
	private final int chapterId;

	public DownloadChapter(int bookId, int chapterId) {
		this.bookId = bookId;
		this.chapterId = chapterId;
	}
}
