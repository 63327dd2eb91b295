/*
 * Read-only entry of the weekly hot list with book id, title, author, a thumbnail string and an
 * int view type. None of these fields has a setter.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 本周热门作品
 */
public class ZpHotWeeksBead implements Serializable {

    private int bookid;
    private String title;
    private String author;
    /**
     * thumb_3 is the only thumbnail field held here.
     */
    private String thumb_3;
    private int view_type;

    public int getBookid() {
        return bookid;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getThumb_3() {
        return thumb_3;
    }

    public int getView_type() {
        return view_type;
    }
}
