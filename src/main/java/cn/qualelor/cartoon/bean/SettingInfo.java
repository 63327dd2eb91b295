/*
 * Read-only user settings: an int notice switch and a do-not-disturb window.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 用户设置：作品更新提醒及免打扰时段（当天的秒数）
 */
public class SettingInfo implements Serializable {

    private int book_notice;
    /**
     * Seconds from midnight, so 22:00 is 22 × 3600 = 79200 and the value stays below 86400.
     */
    private long dndst_start;
    private long dndst_end;

    public int getBook_notice() {
        return book_notice;
    }

    public long getDndst_start() {
        return dndst_start;
    }

    public long getDndst_end() {
        return dndst_end;
    }
}
