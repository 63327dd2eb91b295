/*
 * Integer codes for notifications sent to the message page; DEFAULT is zero and the other codes
 * run from one to four.
 */
package cn.qualelor.cartoon.ui.message;

/**
 * 消息页收到的通知类型
 */
public class MessageType {

    public static final int DEFAULT = 0;
    /** 发出了一条私信 */
    public static final int CHAT = 1;
    /** 私信服务已连接 */
    public static final int CONNECTED = 2;
    /** 聊天记录已清空 */
    public static final int HISTORY_CLEARED = 3;
    /** 用户登录 */
    public static final int LOGIN = 4;
}
