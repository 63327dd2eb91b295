/*
 * Read-only entry of the rising list. It has the same shape as ZpHotWeeksBead but uses a thumb
 * field instead of thumb_3, and none of its fields can be set.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 上升最快作品
 */
public class ZpRisingBean implements Serializable {

    private int bookid;
    private String title;
    private String author;
    private String thumb;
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

    public String getThumb() {
        return thumb;
    }

    public int getView_type() {
        return view_type;
    }
}
