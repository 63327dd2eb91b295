/*
 * Read-only reply to a post upload. It carries the work id, an endpoint, a bucket and an object
 * key, an image prefix, a watermark string and two int counts. All eight fields have getters only.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 发帖上传信息：作品 id 与 OSS 存放位置
 */
public class UpLoadContentInfo implements Serializable {

    /**
     * works_id is a String here, not an int as ids are in most other beans of this package.
     */
    private String works_id;
    private String endpoint;
    private String bucket;
    private String object;
    private String plaza_pic_head;
    private String water_mark;
    private int ticket_nums;
    private int page_count;

    public String getWorks_id() {
        return works_id;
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

    public int getTicket_nums() {
        return ticket_nums;
    }

    public int getPage_count() {
        return page_count;
    }
}
