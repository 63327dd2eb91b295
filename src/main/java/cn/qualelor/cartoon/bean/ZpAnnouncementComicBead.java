/*
 * Read-only announcement entry with a pid, a title, an int type code and a String value. None of
 * these fields has a setter.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 公告
 */
public class ZpAnnouncementComicBead implements Serializable {

    private int pid;
    private String title;
    private int type;
    private String value;

    public int getPid() {
        return pid;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
