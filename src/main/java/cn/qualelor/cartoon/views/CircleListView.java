/*
 * Receives pages of joined circles with an image base URL, then whether more remain, or a tip
 * layout to show.
 */
package cn.qualelor.cartoon.views;

import cn.qualelor.cartoon.bean.MyJoinCircleBean;

import java.util.List;

/**
 * 选择圈子界面: MyCirclePresenter 分页给出我加入的圈子。
 */
public interface CircleListView {
	void showCircles(String imageBaseUrl, List<MyJoinCircleBean> circles, boolean isLoadNext, int end);

	void onLoadComplete(boolean hasMore);

	void showTipLayout();
}
