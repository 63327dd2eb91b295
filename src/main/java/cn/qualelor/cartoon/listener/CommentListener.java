package cn.qualelor.cartoon.listener;

import java.util.List;

import cn.qualelor.cartoon.api2.Comment;

/**
 * 分页加载评论消息的回调
 */
public interface CommentListener {
	/** loadMore 为 true 时是追加的下一页 */
	void onDataLoaded(List<Comment> data, boolean loadMore);

	void onLoadFailed();

	/** 没有更多了 */
	void onLoadMoreDone();

	void onRefreshStart();

	/** 本页加载完, 还有下一页 */
	void onLoadFinished();

	void showToast(String text);
}
