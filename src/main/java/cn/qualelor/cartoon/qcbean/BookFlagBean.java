/*
 * Bookmark record with book and chapter ids, chapter name, paragraph index, preview text and time,
 * all read through getters. The select flag is the only field that has a setter.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 小说书签（表 qc_novel_bookflag）：index 为书签所在段落在本章中的序号，value 为该页开头的文字，
 * time 为添加时间（毫秒）
 */
public class BookFlagBean implements Serializable {

    private int bid;
    private int userid;
    private int cid;
    private String cname;
    private int index;
    private String value;
    private long time;
    /**
     * The select flag is not among the bookmark's stored values and is changed in memory through
     * setSelect.
     */
    private boolean select;

    public int getBid() {
        return bid;
    }

    public int getCid() {
        return cid;
    }

    public String getCname() {
        return cname;
    }

    public int getIndex() {
        return index;
    }

    public String getValue() {
        return value;
    }

    public long getTime() {
        return time;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
