/*
 * Both outcomes carry the cursor, so a failure still reports where paging stands.
 */
package cn.qualelor.cartoon.listener;

import java.util.List;

/**
 * 分页列表(圈子、帖子、用户)的加载结果; cursor 为下一页的起点。
 */
public interface JoinedCircleListener {
	void onLoaded(List<?> list, int cursor);

	void onFailed(String message, int cursor);
}
