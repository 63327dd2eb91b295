/*
 * Novel chapter record with ids, name, page figures, size, timestamps and a zip url, all
 * read-only. The state field is the one value that code can change after creation.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 小说章节
 */
public class ChapterInfo implements Serializable {

    private int cid;
    private int bookid;
    private int sid;
    private String sname;
    private int spage;
    private String name;
    private int page;
    private long size;
    /**
     * Changed only through setState; until then it keeps whatever value the object was created
     * with.
     */
    private int state;
    private long submit_time;
    private long updatetime;
    private String urlzip;

    public int getCid() {
        return cid;
    }

    public int getBookid() {
        return bookid;
    }

    public int getSid() {
        return sid;
    }

    public String getSname() {
        return sname;
    }

    public int getSpage() {
        return spage;
    }

    public String getName() {
        return name;
    }

    public int getPage() {
        return page;
    }

    public long getSize() {
        return size;
    }

    public int getState() {
        return state;
    }

    /** 下载状态：0 未选，1 已选，2 下载中，3 已下载 */
    public void setState(int state) {
        this.state = state;
    }

    public long getSubmit_time() {
        return submit_time;
    }

    public long getUpdatetime() {
        return updatetime;
    }

    public String getUrlzip() {
        return urlzip;
    }
}
