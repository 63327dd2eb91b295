/*
 * One book entry in a column's "more" list: id, title, cover, author, blurb, latest chapter name,
 * view text and several integer codes, all read-only through getters.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 推荐栏目"更多"列表的一本书
 */
public class RecommendMoreDetialBean implements Serializable {

    private int bookid;
    private String title;
    private String thumb;
    private String author;
    private String description;
    private String update_chapter_name;
    /**
     * status_bz, gx_type, catid and view_type are plain integer codes whose values this class does
     * not interpret.
     */
    private int status_bz;
    private String views;
    private int gx_type;
    private int catid;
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

    public String getAuthor() {
        return author;
    }

    public String getDescription() {
        return description;
    }

    public String getUpdate_chapter_name() {
        return update_chapter_name;
    }

    public int getStatus_bz() {
        return status_bz;
    }

    public String getViews() {
        return views;
    }

    public int getGx_type() {
        return gx_type;
    }

    public int getCatid() {
        return catid;
    }

    public int getView_type() {
        return view_type;
    }
}
