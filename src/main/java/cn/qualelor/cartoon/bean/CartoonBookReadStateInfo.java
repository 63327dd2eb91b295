/*
 * Records where a reader stopped in a comic: user, book and chapter ids, position and page, names,
 * cover, view type and insert time. Only the user id, book id, book name and thumb have setters;
 * the rest keep their deserialized values.
 */
package cn.qualelor.cartoon.bean;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/**
 * 漫画阅读进度
 */
public class CartoonBookReadStateInfo implements Serializable {

    /**
     * Gson reads the JSON key "userid" into this camel-case field; every other field uses its own
     * name as the key.
     */
    @SerializedName("userid")
    private int userId;
    private int bid;
    private int cid;
    private int cpos;
    private String book_name;
    private String chapter_name;
    private int chapterpage;
    private String thumb;
    private int view_type;
    private long insert_time;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getBid() {
        return bid;
    }

    public void setBid(int bid) {
        this.bid = bid;
    }

    public int getCid() {
        return cid;
    }

    public int getCpos() {
        return cpos;
    }

    public String getBook_name() {
        return book_name;
    }

    public void setBook_name(String book_name) {
        this.book_name = book_name;
    }

    public String getChapter_name() {
        return chapter_name;
    }

    public int getChapterpage() {
        return chapterpage;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public int getView_type() {
        return view_type;
    }

    public long getInsert_time() {
        return insert_time;
    }
}
