package cn.qualelor.cartoon.view;

import cn.qualelor.cartoon.bean.SquareMsgNum;

/**
 * 广场消息数目的回执
 */
public interface MessageCountListener {
	/** 是否有新消息 */
	void onNewMessageState(boolean hasNew);

	/** 各类消息数目与总数 */
	void onMessageCount(SquareMsgNum msgNum, int total);
}
