/*
 * Read-only strip comic list item combining work details, author, latest chapter and a nested
 * category label.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 条漫列表的一项: 作品与其最新一话
 */
public class StripManInfo implements Serializable {

    private int bookid;
    private String title;
    private String author;
    /**
     * Identifies the author's account separately from the display name held in author.
     */
    private int author_userid;
    private int thid;
    /** 最新一话的章节 id */
    private int car_number;
    private String update_chapter_name;
    private String thumb_rank;
    private int comment_num;
    /**
     * Nested StripManLable object holding the category id and name.
     */
    private StripManLable class_label;

    public int getBookid() {
        return bookid;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public int getAuthor_userid() {
        return author_userid;
    }

    public int getThid() {
        return thid;
    }

    public int getCar_number() {
        return car_number;
    }

    public String getUpdate_chapter_name() {
        return update_chapter_name;
    }

    public String getThumb_rank() {
        return thumb_rank;
    }

    public int getComment_num() {
        return comment_num;
    }

    public StripManLable getClass_label() {
        return class_label;
    }
}
