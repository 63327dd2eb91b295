/*
 * Read-only view of one rating: comment id (cid), user, nickname, avatar, score, text, time,
 * support value and a praise flag, the flag being the only field that can be changed in place.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 一位用户对作品的评分详情
 */
public class ScoreDetailBean implements Serializable {

    private int cid;
    private int userid;
    private String nickname;
    private String head;
    private int score;
    private String content;
    private long add_time;
    /**
     * support is a String here, unlike the int support in ScoreListBean.ScoreItemDetailBean, so
     * the two rating types are not interchangeable.
     */
    private String support;
    private int is_parise;

    public int getCid() {
        return cid;
    }

    public int getUserid() {
        return userid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHead() {
        return head;
    }

    public int getScore() {
        return score;
    }

    public String getContent() {
        return content;
    }

    public long getAdd_time() {
        return add_time;
    }

    public String getSupport() {
        return support;
    }

    public int getIs_parise() {
        return is_parise;
    }

    /**
     * Lets a caller flip the praise flag locally after a like action without refetching the
     * rating.
     */
    public void setIs_parise(int is_parise) {
        this.is_parise = is_parise;
    }
}
