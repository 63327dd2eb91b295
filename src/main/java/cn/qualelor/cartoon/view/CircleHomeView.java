/*
 * Callbacks from the circle home presenter to its page: a load state, each page of posts with
 * load-more and has-more flags, a new work count, more or no-more, and a message.
 */
package cn.qualelor.cartoon.view;

import cn.qualelor.cartoon.bean.CircleDetailPostInfo;

import java.util.List;

/**
 * 社区关注页: CircleHomePresenter 的状态与帖子列表。
 */
public interface CircleHomeView {
	void showState(int state);

	void onPostsLoaded(boolean loadMore, boolean hasMore, List<CircleDetailPostInfo> posts, boolean concern);

	void onNewWorkCount(int count);

	void onHasMore();

	void onNoMore();

	void showMessage(String message);
}
