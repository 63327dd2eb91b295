/*
 * Immutable message in a feedback thread, built only through its constructor with content, sender
 * type and time; no setter exists.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 反馈详情中的一条消息，type 0 为用户发出，1 为客服回复
 */
public class ReportDetailInfo implements Serializable {

    private String content;
    private int type;
    /**
     * Stored as a long in whatever unit the caller passes; the class does no conversion.
     */
    private long time;

    public ReportDetailInfo(String content, int type, long time) {
        this.content = content;
        this.type = type;
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public int getType() {
        return type;
    }

    public long getTime() {
        return time;
    }
}
