/*
 * Serializable data holder for one feedback conversation, filled through setters. Only id,
 * content, time and unread can be read back; the other fields have setters alone.
 */
package cn.qualelor.cartoon.api2;

import java.io.Serializable;

/**
 * 意见反馈会话
 */
public class AdviceBean implements Serializable {

    /**
     * With no explicit serialVersionUID, Java derives one from the shape of the class, so adding
     * or changing members can make copies serialized earlier unreadable.
     */
    private int id;
    private int userId;
    private String username;
    private String content;
    private int opId;
    private String opName;
    private long time;
    private int targetId;
    private int status;
    private int unread;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setOpId(int opId) {
        this.opId = opId;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }
}
