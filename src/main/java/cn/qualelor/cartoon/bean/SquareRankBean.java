/*
 * Read-only holder for one circle's ranking entry. Every field has a getter and none has a setter
 * or constructor, so values arrive only through reflection or deserialization. rank_id, count and
 * ticket_num default to 0 when absent.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 某圈子在虫票榜的名次
 */
public class SquareRankBean implements Serializable {

    private String cdn;
    private String head_url;
    private String circle_name;
    private int rank_id;
    private int count;
    private int ticket_num;

    public String getCdn() {
        return cdn;
    }

    public String getHead_url() {
        return head_url;
    }

    public String getCircle_name() {
        return circle_name;
    }

    public int getRank_id() {
        return rank_id;
    }

    public int getCount() {
        return count;
    }

    public int getTicket_num() {
        return ticket_num;
    }

}
