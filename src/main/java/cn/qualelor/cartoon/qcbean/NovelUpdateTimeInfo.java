/*
 * Pairs a bookshelf book id with its latest update time, kept as a long.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 书架小说的最新更新时间
 */
public class NovelUpdateTimeInfo implements Serializable {

    private int bookid;
    private long updatetime;

    public int getBookid() {
        return bookid;
    }

    public long getUpdatetime() {
        return updatetime;
    }
}
