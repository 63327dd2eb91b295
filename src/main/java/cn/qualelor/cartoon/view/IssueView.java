package cn.qualelor.cartoon.view;

import java.util.List;

import cn.qualelor.cartoon.bean.ReportListInfo;

/**
 * 我的反馈列表界面
 */
public interface IssueView {

	/**
	 * @param stopLoadMore 没有更多页
	 */
	void onIssuesLoaded(List<ReportListInfo> reportListInfos, boolean isRefresh, boolean stopLoadMore);
}
