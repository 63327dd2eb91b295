/*
 * One read-only entry in the user's feedback list: id, type, text, time and a status code.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 我的反馈
 */
public class ReportListInfo implements Serializable {

    private int id;
    private int type;
    private String content;
    private long time;
    /**
     * A plain int code; this class attaches no meaning to particular values.
     */
    private int status;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public long getTime() {
        return time;
    }

    public int getStatus() {
        return status;
    }
}
