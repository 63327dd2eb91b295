/*
 * Two callbacks: a list on success, or a message on failure.
 */
package cn.qualelor.cartoon.listener;

import java.util.List;

/**
 * 列表数据加载回调。
 */
public interface DataCallback {
	void onSuccess(List<?> data);

	void onFailure(String message);
}
