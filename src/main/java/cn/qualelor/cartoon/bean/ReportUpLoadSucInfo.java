/*
 * Result of a feedback submission: its id and text, a default reply with an operator avatar, plus
 * endpoint, bucket and object values that together name where attached images go.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 反馈提交结果及图片上传信息
 */
public class ReportUpLoadSucInfo implements Serializable {

    private int id;
    private String content;
    private String default_reply;
    private String op_head;
    /**
     * These three strings are only useful together; none is checked or combined inside this class.
     */
    private String endpoint;
    private String bucket;
    private String object;

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getDefault_reply() {
        return default_reply;
    }

    public String getOp_head() {
        return op_head;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getBucket() {
        return bucket;
    }

    public String getObject() {
        return object;
    }
}
