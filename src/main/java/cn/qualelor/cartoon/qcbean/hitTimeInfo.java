/*
 * Read-only pairing of a book id with a reading time stored as a long.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 书架作品的阅读时间
 */
public class hitTimeInfo implements Serializable {

    private int bid;
    private long time;

    public int getBid() {
        return bid;
    }

    public long getTime() {
        return time;
    }
}
