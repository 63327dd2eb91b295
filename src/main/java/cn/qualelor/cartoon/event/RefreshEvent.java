/*
 * Immutable event holding a message-list type and a flag for new messages, both final and set
 * once.
 */
package cn.qualelor.cartoon.event;

/**
 * 消息列表已看过: type 1 社区, 2 漫画, 3 小说; newMsg 为是否有新消息
 */
public class RefreshEvent {

    private final boolean newMsg;
    private final int type;

    public RefreshEvent(boolean newMsg, int type) {
        this.newMsg = newMsg;
        this.type = type;
    }

    public boolean isNewMsg() {
        return newMsg;
    }

    public int getType() {
        return type;
    }
}
