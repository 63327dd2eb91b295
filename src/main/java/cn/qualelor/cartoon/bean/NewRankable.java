/*
 * Describes one ranking entry in the comic home ranking tab: its rank id, display name and
 * relative image path.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 漫画首页排行 tab 的一个榜单入口: 榜单 id、名称和图片(相对图片地址, 前面接接口给的 pic_url)
 */
public class NewRankable implements Serializable {

    private int rank_id;
    private String rank_name;
    private String pic_url2;

    public int getRank_id() {
        return rank_id;
    }

    public String getRank_name() {
        return rank_name;
    }

    public String getPic_url2() {
        return pic_url2;
    }
}
