package cn.qualelor.cartoon.ui.message;

/**
 * 消息页要刷新的内容
 */
public class MessageRefreshType {

    /** 私信会话列表 */
    public static final int SESSION = 1;
}
