/*
 * Shelf entry for a novel with id, title, author, thumbnail, push flag and dates. Most fields have
 * setters so an entry can be built locally. Two derived checks read the push flag and compare the
 * update and last-read times.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 书架上的小说
 */
public class NovelBookCollect implements Serializable {

    private int bid;
    private String title;
    private String author;
    private String thumb;
    private int coid;
    private int bpush;
    private long adddate;
    private long updatetime;
    private long hit_time;

    public int getBid() {
        return bid;
    }

    public void setBid(int bid) {
        this.bid = bid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public void setCoid(int coid) {
        this.coid = coid;
    }

    public void setBpush(int bpush) {
        this.bpush = bpush;
    }

    public void setAdddate(long adddate) {
        this.adddate = adddate;
    }

    public void setUpdatetime(long updatetime) {
        this.updatetime = updatetime;
    }

    public void setHit_time(long hit_time) {
        this.hit_time = hit_time;
    }

    /**
     * Returns the same bid as getBid under a second name.
     */
    public int getBookid() {
        return bid;
    }

    /**
     * True only when bpush equals 1; 0, 2 or any other value counts as off.
     */
    public boolean isBpush() {
        return bpush == 1;
    }

    /** 上次阅读之后有更新 */
    public boolean isNewUpdate() {
        // Uses a strict comparison, so equal times mean no update: updatetime 100 with hit_time
        // 100 gives false, and updatetime 101 gives true.
        return updatetime > hit_time;
    }
}
