/*
 * Mutable record of one work listed under a theme: author, text, thumbnail, image size, page count
 * and engagement counters. Every field has a setter. userid has no getter, so it can be written
 * here but not read back through this class.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 主题下的一个作品
 */
public class SquareThemeWork implements Serializable {

    private int id;
    private int userid;
    private String author;
    private String head;
    private String content;
    private String thumb;
    private int w;
    private int h;
    private int page_count;
    private int praise;
    private int share_count;
    private int comment_num;
    private int src_server_id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    /**
     * Width is stored as an int but returned as a float through implicit widening. For h=720 and
     * w=1280, getH() / getW() gives 0.5625f, where int division would give 0.
     */
    public float getW() {
        return w;
    }

    public void setW(int w) {
        this.w = w;
    }

    /**
     * Widens the same way as getW, while setH still takes an int.
     */
    public float getH() {
        return h;
    }

    public void setH(int h) {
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

    public int getSrc_server_id() {
        return src_server_id;
    }

    public void setSrc_server_id(int src_server_id) {
        this.src_server_id = src_server_id;
    }
}
