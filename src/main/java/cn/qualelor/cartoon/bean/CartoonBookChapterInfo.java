/*
 * Describes one chapter of a comic for listing, buying and downloading: ids, name and index, lock
 * type and price, sizes, page counts, state, position, progress, a selection code and a download
 * flag. Fields without setters keep what deserialization filled in, while setters let callers
 * change state, position, progress, select, the download flag and some listing values after
 * loading. getChaper_nameOmit derives a shortened name for display.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 漫画章节；select 0 未选 1 选中 2 已下载
 */
public class CartoonBookChapterInfo implements Serializable {

    private int cid;
    private int bid;
    private String name;
    private int chapterIndex;
    private int lock_type;
    private int price;
    private String thumb;
    private String time;
    private long size;
    private long n_size;
    private long l_size;
    private int page;
    private int total;
    private int comment_nums;
    private int unlock_schedule;
    private int state;
    private int position;
    private long progress;
    /**
     * Read only through the three checks below: 0 makes isCanSelect true, 1 isSelect and 2
     * isNotSelect; any other value makes all three false.
     */
    private int select;
    /** 读这章前先看的广告位 (type_map); 0 为没有 */
    private int adid;
    /**
     * Public and also reachable through isDownload() and setIsDownload, so writes can come from
     * either path; being neither static nor transient, it is also part of Java serialization.
     */
    public boolean isDownload;

    public int getAdId() {
        return adid;
    }

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public void setBid(int bid) {
        this.bid = bid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public int getLock_type() {
        return lock_type;
    }

    public void setLock_type(int lock_type) {
        this.lock_type = lock_type;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getTime() {
        return time;
    }

    public long getSize() {
        return size;
    }

    public long getN_size() {
        return n_size;
    }

    public long getL_size() {
        return l_size;
    }

    public int getPage() {
        return page;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getComment_nums() {
        return comment_nums;
    }

    public void setComment_nums(int comment_nums) {
        this.comment_nums = comment_nums;
    }

    public int getUnlock_schedule() {
        return unlock_schedule;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public void setSelect(int select) {
        this.select = select;
    }

    public boolean isSelect() {
        return select == 1;
    }

    public boolean isNotSelect() {
        return select == 2;
    }

    public boolean isCanSelect() {
        return select == 0;
    }

    public boolean isDownload() {
        return isDownload;
    }

    public void setIsDownload(boolean isDownload) {
        this.isDownload = isDownload;
    }

    /** 过长的章节名截短显示 */
    public String getChaper_nameOmit() {
        // Null and names of at most 8 chars come back unchanged; longer ones keep their first 8
        // chars plus "...", so "123456789" gives "12345678..." and the result is 11 chars long.
        if (name == null || name.length() <= 8) {
            return name;
        }
        return name.substring(0, 8) + "...";
    }
}
