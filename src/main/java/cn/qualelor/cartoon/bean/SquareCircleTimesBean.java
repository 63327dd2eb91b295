/*
 * Local per-device, per-circle counter with two prompt flags, shaped like ReadedChapterRecordBean
 * but keyed by circle id cid instead of book id.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 进入圈子的次数记录(本地)
 */
public class SquareCircleTimesBean implements Serializable {

    private int cid;
    private String devicenumber;
    /**
     * Mutable through setters; to count a visit, read getReadedbumber and write back one more,
     * e.g. read 4 then write 5.
     */
    private int readedbumber;
    private int isshown3;
    private int isshown10;

    public void setCid(int cid) {
        this.cid = cid;
    }

    public void setDevicenumber(String devicenumber) {
        this.devicenumber = devicenumber;
    }

    public int getReadedbumber() {
        return readedbumber;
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
