/*
 * Adds a danmaku count and a list-length title to the detail bean.
 */
package cn.qualelor.cartoon.api2;

import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;

/**
 * 列表中的一部漫画：详情字段外加弹幕数和截短的标题
 */
public class CartoonBrief extends CartoonBookDetailInfo {

    /** 标题超过这个长度时截短并加省略号 */
    private static final int TITLE_MAX = 8;

    private int danmu_count;

    public int getDanmuCount() {
        return danmu_count;
    }

    public String getTitleOmit() {
        String title = getTitle();
        // A 10-character title becomes its first 7 characters plus the ellipsis, 8 in all; titles
        // of 8 or fewer characters, and null, pass unchanged.
        if (title != null && title.length() > TITLE_MAX) {
            return title.substring(0, TITLE_MAX - 1) + "…";
        }
        return title;
    }
}
