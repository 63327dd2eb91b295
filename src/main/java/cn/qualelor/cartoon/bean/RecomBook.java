/*
 * Read-only description of one recommended work: id, title, author, cover, view type, view text,
 * update time and labels, with no setters.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 相关推荐作品
 */
public class RecomBook implements Serializable {

    private int bookid;
    private String title;
    private String author;
    private String thumb;
    private int view_type;
    /**
     * Views is text, not a number, so it can be shown as given but needs parsing before any
     * arithmetic.
     */
    private String views;
    private long updatetime;
    /**
     * The field has no initializer, so the list is null until something assigns it; check before
     * iterating.
     */
    private List<CollBookLabInfo> label;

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

    public String getViews() {
        return views;
    }

    public long getUpdatetime() {
        return updatetime;
    }

    public List<CollBookLabInfo> getLabel() {
        return label;
    }
}
