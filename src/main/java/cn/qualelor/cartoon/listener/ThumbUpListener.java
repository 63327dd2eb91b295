/*
 * Five paging callbacks. onDataLoaded takes an untyped list, so receivers must cast its elements;
 * the other callbacks signal errors or the end of the list.
 */
package cn.qualelor.cartoon.listener;

import java.util.List;

/**
 * 分页加载点赞消息的回调
 */
public interface ThumbUpListener {
	/** 一页点赞消息(ZpThumbUpBean) */
	void onDataLoaded(List<?> data);

	/** 加载失败, errorText 为空时不提示 */
	void onError(String errorText);

	/** 没有更多了 */
	void onNoMoreData();

	void onLoadError();

	void onRefreshFailed();
}
