/*
 * Stores the result of a feedback submission through setters only. Because there are no getters,
 * the id, user id and content are carried along only through serialization.
 */
package cn.qualelor.cartoon.api2;

import java.io.Serializable;

/**
 * 提交意见反馈的结果
 */
public class ReportSubmitInfo implements Serializable {

    private int id;
    private int userId;
    private String content;

    public void setId(int id) {
        this.id = id;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
