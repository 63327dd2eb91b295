/*
 * Describes one entry of a circle contribution ranking: user id, nickname, avatar, auth icon
 * address, rank id, a count and a ticket value, all read-only through getters.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 圈子贡献榜的一项
 */
public class ContributeItemBean implements Serializable {

    private int userid;
    private String nickname;
    private String head;
    private String user_auth_url;
    private int rank_id;
    /**
     * count and use_ticket are separate server values; neither is computed from the other here.
     */
    private int count;
    private int use_ticket;

    public int getUserid() {
        return userid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHead() {
        return head;
    }

    public String getUser_auth_url() {
        return user_auth_url;
    }

    public int getRank_id() {
        return rank_id;
    }

    public int getCount() {
        return count;
    }

    public int getUse_ticket() {
        return use_ticket;
    }

}
