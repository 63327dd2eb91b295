/*
 * Serializable holder for one message in a feedback conversation. userId, content, time and type
 * can be read back; id and opId can only be set.
 */
package cn.qualelor.cartoon.api2;

import java.io.Serializable;

/**
 * 意见反馈会话中的一条消息
 */
public class AdviceItem implements Serializable {

    /**
     * Java computes the serialVersionUID from the class shape, so member changes can break reading
     * older serialized copies.
     */
    private int id;
    private int userId;
    private String content;
    private int opId;
    private long time;
    private int type;

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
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

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
