/*
 * Holds one bookshelf entry, either set field by field or filled from a work's detail through
 * setBookInfo, and reports whether the work changed after the user last opened it by comparing two
 * timestamps. Several getter and setter pairs use different names for the same field, such as bid
 * and title, so writing through one spelling changes what the other returns.
 */
package cn.qualelor.cartoon.api2;

import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import java.io.Serializable;

/**
 * 书架上的漫画
 */
public class CollectBook implements Serializable {

    private int userId;
    private int bid;
    private String title;
    private String thumb;
    private String bookDesc;
    private long adddate;
    private long updatetime;
    private long hit_time;
    private long time;
    private int coid;
    private int bpush;
    private int pushMode;
    private int source;
    private int view_type;
    private int updateFlag;
    private CartoonBookDetailInfo bookInfo;

    public void setUserId(int userId) {
        this.userId = userId;
    }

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

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public void setBookDesc(String bookDesc) {
        this.bookDesc = bookDesc;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setCoid(int coid) {
        this.coid = coid;
    }

    public void setBpush(int bpush) {
        this.bpush = bpush;
    }

    public void setPushMode(int pushMode) {
        this.pushMode = pushMode;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public int getUpdateFlag() {
        return updateFlag;
    }

    public void setUpdateFlag(int updateFlag) {
        this.updateFlag = updateFlag;
    }

    /** 收藏一本书的详情: 书号、书名、封面、类型、更新时间取自详情 */
    public void setBookInfo(CartoonBookDetailInfo bookInfo) {
        // bookInfo must be non-null, since its getters are called at once. The values are copied
        // at this moment, so later changes to the detail object do not reach bid, title, thumb,
        // view_type or updatetime.
        this.bookInfo = bookInfo;
        bid = bookInfo.getBookid();
        title = bookInfo.getTitle();
        thumb = bookInfo.getThumb();
        view_type = bookInfo.getView_type();
        updatetime = bookInfo.getUpdatetime();
    }

    public int getBookId() {
        return bid;
    }

    public void setBookId(int bookId) {
        this.bid = bookId;
    }

    public String getName() {
        return title;
    }

    public void setBookName(String name) {
        this.title = name;
    }

    public String getCover() {
        return thumb;
    }

    public void setAddDate(long addDate) {
        this.adddate = addDate;
    }

    public long getUpdatetime() {
        return updatetime;
    }

    /**
     * Same value as getUpdatetime; both spellings read updatetime.
     */
    public long getUpdateTime() {
        return updatetime;
    }

    public void setUpdateTime(long updateTime) {
        this.updatetime = updateTime;
    }

    public void setHitTime(long hitTime) {
        this.hit_time = hitTime;
    }

    public int getViewType() {
        return view_type;
    }

    public void setViewType(int viewType) {
        this.view_type = viewType;
    }

    /** 上次阅读之后有更新 */
    public boolean hasUpdate() {
        // A hit_time never set stays 0, so any positive update time reports an update; equal times
        // report none, for example updatetime 500 and hit_time 500 give false.
        return updatetime > hit_time;
    }

    public boolean isUpdate() {
        return hasUpdate();
    }
}
