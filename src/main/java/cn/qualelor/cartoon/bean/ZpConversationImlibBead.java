/*
 * Mutable chat message record with a setter for every field. Unlike most beans in this package it
 * does not implement Serializable, so it cannot be passed where a Serializable is required.
 */
package cn.qualelor.cartoon.bean;

/**
 * 私信聊天界面中的一条消息
 */
public class ZpConversationImlibBead {

    private int messageId;
    private String content;
    /** 会话对方的用户ID */
    private String userid;
    /**
     * senderUserId is a String like userid, so the two must be compared with equals, not ==.
     */
    private String senderUserId;
    /**
     * time and dateTime are two separate long values, and setting one does not update the other.
     */
    private long time;
    private long dateTime;

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public void setSenderUserId(String senderUserId) {
        this.senderUserId = senderUserId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }
}
