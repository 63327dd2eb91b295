/*
 * Two callbacks: a result string on success, or a message on failure.
 */
package cn.qualelor.cartoon.listener;

/**
 * 加载结果回调。
 */
public interface LoadCallback {
	void onSuccess(String result);

	void onFailure(String message);
}
