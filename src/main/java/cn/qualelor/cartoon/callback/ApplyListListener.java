/*
 * Paged loaders report each untyped page, any errors, the end of a load, and whether more pages
 * remain.
 */
package cn.qualelor.cartoon.callback;

import java.util.List;

/**
 * 分页列表(申请、禁言、举报、标签帖子)的加载回调。
 */
public interface ApplyListListener {
	void onDataLoaded(List<?> list);

	void onLoadError(String message);

	void onLoadFinish(boolean showTip);

	void onHasMore();

	void onNoMore();
}
