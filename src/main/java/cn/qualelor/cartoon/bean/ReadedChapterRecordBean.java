/*
 * Per-device, per-book reading record that counts chapters read and keeps two prompt flags, all
 * filled through setters.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 一本漫画读过的话数, 以及"读满3话/10话提醒收藏"弹窗是否已弹过(1 已弹)
 */
public class ReadedChapterRecordBean implements Serializable {

    private String devicenumber;
    private int bookid;
    private int readedbumber;
    /**
     * The 3-chapter and 10-chapter flags are independent ints, so both can be 1 at once and
     * setting one never changes the other.
     */
    private int isshown3;
    private int isshown10;

    public void setDevicenumber(String devicenumber) {
        this.devicenumber = devicenumber;
    }

    public void setBookid(int bookid) {
        this.bookid = bookid;
    }

    public void setReadedbumber(int readedbumber) {
        this.readedbumber = readedbumber;
    }

    public int getIsshown3() {
        return isshown3;
    }

    public void setIsshown3(int isshown3) {
        this.isshown3 = isshown3;
    }

    public int getIsshown10() {
        return isshown10;
    }

    public void setIsshown10(int isshown10) {
        this.isshown10 = isshown10;
    }
}
