/*
 * Describes one joined circle used when choosing a circle for a post or a ranking: its id, name,
 * avatar, rank and ticket numbers and a count. pos and is_select are the only fields with setters,
 * so they hold state changed on the client after loading.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 我加入的圈子(发帖选圈子、打榜)
 */
public class MyJoinCircleBean implements Serializable {

    private int circle_id;
    private String circle_name;
    private String head_url;
    private int rank_num;
    private int ticket_num;
    private int count;
    private int pos;
    private boolean is_select;

    public int getCircle_id() {
        return circle_id;
    }

    public String getCircle_name() {
        return circle_name;
    }

    public String getHead_url() {
        return head_url;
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

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    /**
     * The setter and the getter use different names, setIs_select and isSelect, for the same
     * is_select flag.
     */
    public void setIs_select(boolean is_select) {
        this.is_select = is_select;
    }

    public boolean isSelect() {
        return is_select;
    }
}
