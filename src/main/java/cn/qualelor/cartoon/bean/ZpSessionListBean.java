/*
 * Mutable private-message session row. It combines user profile fields, the last message content,
 * the imported Conversation.ConversationType, three time values and an unread count.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

import io.rong.imlib.model.Conversation;

/**
 * 私信会话
 */
public class ZpSessionListBean implements Serializable {

    /**
     * userid is a String here, while ids are ints in most other beans of this package.
     */
    private String userid;
    private String username;
    private String nickname;
    private String head;
    /**
     * is_auth is a String flag, not an int or boolean, so comparisons must use its string form.
     */
    private String is_auth;
    private String user_auth_url;
    private String content;
    private Conversation.ConversationType conType;
    /**
     * sentTime and receivedTime have setters but no getters, so they can be stored but not read
     * back through this class. Only updaTiem is readable.
     */
    private long sentTime;
    private long receivedTime;
    private long updaTiem;
    /**
     * The unread count is an int set from outside, and nothing in this class increments or resets
     * it.
     */
    private int unreadMessageCount;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public String getIs_auth() {
        return is_auth;
    }

    public void setIs_auth(String is_auth) {
        this.is_auth = is_auth;
    }

    public String getUser_auth_url() {
        return user_auth_url;
    }

    public void setUser_auth_url(String user_auth_url) {
        this.user_auth_url = user_auth_url;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Conversation.ConversationType getConType() {
        return conType;
    }

    public void setConType(Conversation.ConversationType conType) {
        this.conType = conType;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    public long getUpdaTiem() {
        return updaTiem;
    }

    public void setUpdaTiem(long updaTiem) {
        this.updaTiem = updaTiem;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }
}
