/*
 * Read-only view of one work by a featured user: ids, author, text, cover, time and praise as
 * strings, a praised int, counts of shares, comments and pages, a server id and a picture list;
 * only the share count can be changed.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 大神的一个作品; time 为秒, praise 为数字文本
 */
public class SquareDSWork implements Serializable {

    private int id;
    private int userid;
    private String author;
    private String content;
    private String thumb;
    /**
     * time and praise are strings; parse them, e.g. with Long.parseLong on time, before doing
     * arithmetic or comparisons.
     */
    private String time;
    private String praise;
    private int praised;
    private int share_count;
    private int comment_num;
    private int page_count;
    private int src_server_id;
    private ArrayList<WorkPic> work_pic;

    public int getId() {
        return id;
    }

    public int getUserid() {
        return userid;
    }

    public String getAuthor() {
        return author;
    }

    public String getContent() {
        return content;
    }

    public String getThumb() {
        return thumb;
    }

    public String getTime() {
        return time;
    }

    public String getPraise() {
        return praise;
    }

    public int getPraised() {
        return praised;
    }

    public int getShare_count() {
        return share_count;
    }

    /**
     * The only setter, so a caller can bump share_count after a share without reloading, e.g. 8 to
     * 9.
     */
    public void setShare_count(int share_count) {
        this.share_count = share_count;
    }

    public int getComment_num() {
        return comment_num;
    }

    public int getPage_count() {
        return page_count;
    }

    public int getSrc_server_id() {
        return src_server_id;
    }

    public ArrayList<WorkPic> getWork_pic() {
        return work_pic;
    }
}
