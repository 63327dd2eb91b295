/*
 * Read position record: book id, title, thumbnail, chapter id and mindex, all set once by the
 * constructor and read through getters.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 小说阅读位置（qc_read_position 表一行）
 */
public class BookHistoryBean implements Serializable {

    private int bid;
    private String bookname;
    private String thumb;
    private int cid;
    private int mindex;

    public int getBid() {
        return bid;
    }

    public String getBookname() {
        return bookname;
    }

    public String getThumb() {
        return thumb;
    }

    public int getCid() {
        return cid;
    }

    public int getMindex() {
        return mindex;
    }

    public BookHistoryBean(int bid, String bookname, String thumb, int cid, int mindex) {
        this.bid = bid;
        this.bookname = bookname;
        this.thumb = thumb;
        this.cid = cid;
        this.mindex = mindex;
    }
}
