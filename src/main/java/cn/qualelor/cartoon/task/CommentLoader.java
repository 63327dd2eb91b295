package cn.qualelor.cartoon.task;

import cn.qualelor.cartoon.bean.CommentItem;

import java.util.List;

/**
 * The comments of a weiman work, or the replies to one of them, as CommentLoadTask hands them on.
 */
public final class CommentLoader {

	private CommentLoader() {
	}

	/**
	 * Told a page: firstCommentId is 0 for the first page (the list is replaced), else the first id
	 * of a further page (appended); lastCommentId the newest id in it, -1 when it is empty.
	 */
	public interface CommentLoadListener {
		void onCommentsLoaded(long sourceId, long firstCommentId, long lastCommentId, boolean hasMore,
				List<CommentItem> comments);
	}
}
