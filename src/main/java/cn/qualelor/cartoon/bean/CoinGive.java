/*
 * One reward record: the giver's nickname and avatar, the item name and count, and a long
 * createtime, all read-only.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 一条打赏记录
 */
public class CoinGive implements Serializable {

    private String nickname;
    private String head;
    private String goods_name;
    private int goods_count;
    /**
     * Kept as a raw long; nothing in this class converts its unit.
     */
    private long createtime;

    public String getNickname() {
        return nickname;
    }

    public String getHead() {
        return head;
    }

    public String getGoods_name() {
        return goods_name;
    }

    public int getGoods_count() {
        return goods_count;
    }

    public long getCreatetime() {
        return createtime;
    }
}
