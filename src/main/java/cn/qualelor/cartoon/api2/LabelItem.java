/*
 * Carries one label search hit as plain fields filled through setters. Getters exist only for the
 * id, title, thumb, introduction and work count. Because the class is Serializable, the remaining
 * fields are still kept when the object is serialized: the label id and name, creation time, book
 * id and book type.
 */
package cn.qualelor.cartoon.api2;

import java.io.Serializable;

/**
 * 标签搜索结果
 */
public class LabelItem implements Serializable {

    private int id;
    private String title;
    /**
     * label_id is text while id and bookid are ints, so compare it as a string, not as a number.
     */
    private String label_id;
    private String labelname;
    private String thumb;
    private String introduction;
    private String create_time;
    private int work_num;
    private int bookid;
    private int book_type;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getThumb() {
        return thumb;
    }

    public String getIntroduction() {
        return introduction;
    }

    public int getWork_num() {
        return work_num;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLabel_id(String label_id) {
        this.label_id = label_id;
    }

    public void setLabelname(String labelname) {
        this.labelname = labelname;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setWork_num(int work_num) {
        this.work_num = work_num;
    }

    public void setBookid(int bookid) {
        this.bookid = bookid;
    }

    public void setBook_type(int book_type) {
        this.book_type = book_type;
    }
}
