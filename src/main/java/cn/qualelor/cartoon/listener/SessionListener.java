/*
 * Four callbacks for the session list. onRemoved takes a row position, onUpdated a changed flag,
 * and onFailure a message.
 */
package cn.qualelor.cartoon.listener;

import java.util.List;

import cn.qualelor.cartoon.bean.ZpSessionListBean;

/**
 * 私信会话列表的回调: 加载完成、失败、某行被移除、列表有更新。
 */
public interface SessionListener {
	void onLoaded(List<ZpSessionListBean> list);

	void onFailure(String msg);

	void onRemoved(int position);

	void onUpdated(boolean changed);
}
