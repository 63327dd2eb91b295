/*
 * Mutable record pairing a device number and user id with an index and a lasttime value; callers
 * fill it through setters and read back only the index and the time.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 收藏推送记录（collect_push_record 表一行）
 */
public class PushRecordBean implements Serializable {

    private String deviceNumber;
    private int userid;
    private int index;
    private long lasttime;

    public void setDeviceNumber(String deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public long getLasttime() {
        return lasttime;
    }

    public void setLasttime(long lasttime) {
        this.lasttime = lasttime;
    }
}
