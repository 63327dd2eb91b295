/*
 * One read-only rank row with user id, nickname, avatar and a coin total.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 土豪榜的一位读者: 用户、昵称、头像和累计花费的金币
 */
public class RedNecksRankInfo implements Serializable {

    private int userid;
    private String nickname;
    private String head;
    /**
     * An int, so totals above about 2.1 billion cannot be represented.
     */
    private int coin;

    public int getUserid() {
        return userid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHead() {
        return head;
    }

    public int getCoin() {
        return coin;
    }
}
