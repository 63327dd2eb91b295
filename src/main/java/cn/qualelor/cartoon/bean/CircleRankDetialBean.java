/*
 * Carries a circle's standing for the ranking screen: a cdn string, image and name, a hint text
 * and seven int counters, among them rank, tickets, the user's tickets, sign count, works and
 * comments. No field has a setter, so every value is what deserialization put there, with 0 or
 * null left by default for anything not filled.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 圈子打榜详情
 */
public class CircleRankDetialBean implements Serializable {

    private String cdn;
    private String head_url;
    private String circle_name;
    private String hint;
    private int rank_num;
    private int ticket_num;
    private int count;
    private int user_ticket;
    private int sign_num;
    private int works_num;
    private int comment_num;

    public String getCdn() {
        return cdn;
    }

    public String getHead_url() {
        return head_url;
    }

    public String getCircle_name() {
        return circle_name;
    }

    public String getHint() {
        return hint;
    }

    public int getRank_num() {
        return rank_num;
    }

    public int getTicket_num() {
        return ticket_num;
    }

    public int getCount() {
        return count;
    }

    public int getUser_ticket() {
        return user_ticket;
    }

    public int getSign_num() {
        return sign_num;
    }

    public int getWorks_num() {
        return works_num;
    }

    public int getComment_num() {
        return comment_num;
    }

}
