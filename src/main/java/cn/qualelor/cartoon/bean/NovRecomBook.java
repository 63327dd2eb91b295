/*
 * Describes one recommended novel: id, title, author, two cover addresses, a views string, an
 * update time and its labels. isCollect and isCollecting are separate public flags for the local
 * collection state.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 推荐小说；isCollect、isCollecting 为本地的收藏状态
 */
public class NovRecomBook implements Serializable {

    private int bookid;
    private String title;
    private String author;
    private String thumb;
    private String thumb_big;
    /**
     * views is kept as a string, so it is shown as received and needs parsing before any numeric
     * comparison.
     */
    private String views;
    private long updatetime;
    private List<CollBookLabInfo> label;

    /**
     * Both flags are not part of the server data; they start false and change only when the client
     * sets them directly.
     */
    public boolean isCollect;
    public boolean isCollecting;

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

    public String getThumb_big() {
        return thumb_big;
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
