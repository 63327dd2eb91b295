package cn.qualelor.cartoon.listener;

import cn.qualelor.cartoon.bean.ZpConversationImlibBead;

/**
 * 私信聊天界面的回调: 消息加载结果、屏蔽状态、新消息、聊天记录已清空。
 */
public interface ChatMessageListener {
	/** 0 初次加载完成, 1 加载失败, 2 加载更多完成 */
	void onLoadResult(int type);

	/** true 表示可以聊天(对方不在黑名单中) */
	void onBlacklistStatus(boolean status);

	/** sentByMe 为 true 表示自己发出的消息 */
	void onMessage(ZpConversationImlibBead bead, boolean sentByMe);

	void onHistoryCleared();
}
