/*
 * Reply after sending a post or comment: its id, an int ticket, the endpoint, bucket and object
 * that locate image uploads, and the plaza_pic_head and water_mark strings.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 发帖/评论后返回的上传信息
 */
public class SendCommentInfo implements Serializable {

    private int id;
    private int ticket;
    /**
     * endpoint, bucket and object come back as separate strings and are not joined or validated
     * here.
     */
    private String endpoint;
    private String bucket;
    private String object;
    private String plaza_pic_head;
    private String water_mark;

    public int getId() {
        return id;
    }

    public int getTicket() {
        return ticket;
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

    public String getPlaza_pic_head() {
        return plaza_pic_head;
    }

    public String getWater_mark() {
        return water_mark;
    }

}
