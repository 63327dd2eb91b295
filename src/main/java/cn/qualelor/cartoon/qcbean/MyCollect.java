/*
 * Collected work with book id, title, thumbnail and an integer view_type, exposed through getters
 * only.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 收藏的作品
 */
public class MyCollect implements Serializable {

    private int bookid;
    private String title;
    private String thumb;
    private int view_type;

    public int getBookid() {
        return bookid;
    }

    public String getTitle() {
        return title;
    }

    public String getThumb() {
        return thumb;
    }

    public int getView_type() {
        return view_type;
    }
}
