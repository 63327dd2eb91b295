/*
 * Hot work entry for the plaza with getters and setters for ids, author, text, cover, size, counts
 * and server id. Several accessors are named differently from their fields: getThubm and setThubm
 * use thumb, while getWidth, getHeight, setWidth and setHeight use w and h. Width and height are
 * stored as int and returned as float.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 广场热门作品, 字段名与接口一致(缓存用 Gson 直接解析)
 */
public class SquareHotInfo implements Serializable {

    private int id;
    private int rank_id;
    private int userid;
    private String author;
    private String head;
    private String content;
    private String title;
    private String thumb;
    /**
     * Kept as w and h so the parsed keys match; renaming these fields would change what parsing
     * fills.
     */
    private int w;
    private int h;
    private int page_count;
    /**
     * praise here is an int count, while SquareDSWork keeps praise as text.
     */
    private int praise;
    private int share_count;
    private int comment_num;
    private int danmu_count;
    private int src_server_id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRank_id() {
        return rank_id;
    }

    public void setRank_id(int rank_id) {
        this.rank_id = rank_id;
    }

    public int getUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /** 所属主题的标题 */
    public String getTitle() {
        return title;
    }

    /**
     * Reads and writes the thumb field despite the accessor spelling.
     */
    public String getThubm() {
        return thumb;
    }

    public void setThubm(String thumb) {
        this.thumb = thumb;
    }

    public float getWidth() {
        // Widens the int to float, e.g. w 720 returns 720.0f, so a caller can divide by the height
        // for a ratio without casting, such as 720 / 1280 = 0.5625.
        return w;
    }

    public void setWidth(int w) {
        this.w = w;
    }

    public float getHeight() {
        return h;
    }

    public void setHeight(int h) {
        this.h = h;
    }

    public int getPage_count() {
        return page_count;
    }

    public void setPage_count(int page_count) {
        this.page_count = page_count;
    }

    public int getPraise() {
        return praise;
    }

    public void setPraise(int praise) {
        this.praise = praise;
    }

    public int getShare_count() {
        return share_count;
    }

    public void setShare_count(int share_count) {
        this.share_count = share_count;
    }

    public int getComment_num() {
        return comment_num;
    }

    public void setComment_num(int comment_num) {
        this.comment_num = comment_num;
    }

    public void setDanmu_count(int danmu_count) {
        this.danmu_count = danmu_count;
    }

    public int getSrc_server_id() {
        return src_server_id;
    }

    public void setSrc_server_id(int src_server_id) {
        this.src_server_id = src_server_id;
    }
}
