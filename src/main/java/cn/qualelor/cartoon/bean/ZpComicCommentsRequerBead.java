/*
 * Holds one comic comment with its author, text, time, like and reply counts, pin position, author
 * badges, and the book and chapter it belongs to. Only support, is_praise and top_index have
 * setters, so those three are the only values that can change after the object is built.
 * Everything else is read-only.
 */
package cn.qualelor.cartoon.bean;

import cn.qualelor.cartoon.qcbean.MIneLevel;
import java.io.Serializable;

/**
 * 漫画评论
 */
public class ZpComicCommentsRequerBead implements Serializable {

    private int id;
    private int userid;
    private String username;
    private String head;
    private String content;
    private long creat_at;
    private int support;
    /**
     * is_praise and support are independent fields, and setIs_praise does not change support. A
     * caller toggling a like must therefore update each one itself.
     */
    private int is_praise;
    private int reply_count;
    private int top_index;
    private int user_type;
    private String user_auth_url;
    private MIneLevel user_lv_title;
    private ZpFansMedalBead cur_medal_data;
    private String from;
    private int mes_id;
    private int bookid;
    private int chapterid;
    /**
     * author_userid is a String while userid is an int, so comparing the two needs a conversion.
     */
    private String author_userid;

    public int getId() {
        return id;
    }

    public int getUserid() {
        return userid;
    }

    public String getUsername() {
        return username;
    }

    public String getHead() {
        return head;
    }

    public String getContent() {
        return content;
    }

    public long getCreat_at() {
        return creat_at;
    }

    public int getSupport() {
        return support;
    }

    public void setSupport(int support) {
        this.support = support;
    }

    public int getIs_praise() {
        return is_praise;
    }

    public void setIs_praise(int is_praise) {
        this.is_praise = is_praise;
    }

    public int getReply_count() {
        return reply_count;
    }

    public int getTop_index() {
        return top_index;
    }

    public void setTop_index(int top_index) {
        this.top_index = top_index;
    }

    public int getUser_type() {
        return user_type;
    }

    public String getUser_auth_url() {
        return user_auth_url;
    }

    public MIneLevel getUser_lv_title() {
        return user_lv_title;
    }

    public ZpFansMedalBead getCur_medal_data() {
        return cur_medal_data;
    }

    public String getFrom() {
        return from;
    }

    public int getMes_id() {
        return mes_id;
    }

    public int getBookid() {
        return bookid;
    }

    public int getChapterid() {
        return chapterid;
    }

    public String getAuthor_userid() {
        return author_userid;
    }
}
