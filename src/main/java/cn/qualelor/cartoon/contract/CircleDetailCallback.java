/*
 * Receives the outcomes of loading a circle's details, joining, quitting and signing, plus an
 * error message when a call fails.
 */
package cn.qualelor.cartoon.contract;

import cn.qualelor.cartoon.bean.CircleDetailInfo;

import java.util.Map;

/**
 * 圈子详情界面: CircleApi 的加载、加入、退出与签到结果。
 */
public interface CircleDetailCallback {
	void onCircleDetailLoaded(String baseUrl, CircleDetailInfo info, boolean needRefresh);

	void onJoinResult(String result, int tag);

	void onQuitResult();

	void onSignResult(String result, Map<String, Object> bundle);

	void onError(String errorMsg);
}
