/*
 * Sets the old details page's collect state from the check reply.
 */
package cn.qualelor.cartoon.ui;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.common.RequestTask;
import java.io.File;
import java.util.Map;

/**
 * 旧漫画详情页: 这本书是否已收藏, 显示在收藏键上
 */
class StatusCallback implements RequestTask.ResultCallback2 {

	private final BookDetailsActivity activity;

	StatusCallback(BookDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(Object data, Map<String, Object> params, Map<String, File> files) {
		// The reply data must be a Boolean: true marks the book as collected.
		activity.setCollected(((Boolean) data).booleanValue());
	}

	/**
	 * The error and finish callbacks do nothing, so on failure the collect state stays as it was.
	 */
	@Override
	public void onResponse(RequestError error, Map<String, Object> params, Map<String, File> files) {
	}

	@Override
	public void onError(ApiException error, Map<String, Object> params, Map<String, File> files) {
	}

	@Override
	public void onFinished() {
	}
}
