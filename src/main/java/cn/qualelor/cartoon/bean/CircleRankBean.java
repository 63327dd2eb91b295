/*
 * One entry of a circle ranking: the entry id, the circle's id, name and image, and its ticket
 * count, all read-only after deserialization.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 圈子排行的一项
 */
public class CircleRankBean implements Serializable {

    private int id;
    private int circle_id;
    private String circle_name;
    private String head_url;
    private int ticket_num;

    public int getId() {
        return id;
    }

    public int getCircle_id() {
        return circle_id;
    }

    public String getCircle_name() {
        return circle_name;
    }

    public String getHead_url() {
        return head_url;
    }

    public int getTicket_num() {
        return ticket_num;
    }
}
