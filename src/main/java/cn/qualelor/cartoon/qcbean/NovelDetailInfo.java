/*
 * Novel detail record with ids, titles, thumbnails, counts, status fields and two label lists.
 * getStatusText turns status_bz into display text, and for books still being serialized it also
 * uses gx_type.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;
import java.util.List;

/**
 * 小说详情；status_bz 1 连载 2 停载 其他完结，gx_type 为每周更新日（1-7）
 */
public class NovelDetailInfo implements Serializable {

    /**
     * Weekday characters from Monday to Sunday; the index gx_type - 1 picks the day.
     */
    private static final String WEEK_DAYS = "一二三四五六日";

    private int bookid;
    private String title;
    private String author;
    private int author_userid;
    private String inset_author_name;
    private String thumb;
    private String thumb_big;
    private String thumb_large;
    private String description;
    private int views;
    private int status_bz;
    private int gx_type;
    private int get_coin;
    private String show_label;
    private String show_str;
    private long updatetime;
    private List<NovelDetailLabel> label;
    private List<NovelDetailLabel> labeltwo;

    public int getBookid() {
        return bookid;
    }

    public void setBookid(int bookid) {
        this.bookid = bookid;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public int getAuthor_userid() {
        return author_userid;
    }

    public String getInset_author_name() {
        return inset_author_name;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getThumb_big() {
        return thumb_big;
    }

    public void setThumb_big(String thumb_big) {
        this.thumb_big = thumb_big;
    }

    public String getThumb_large() {
        return thumb_large;
    }

    public String getDescription() {
        return description;
    }

    public int getViews() {
        return views;
    }

    public int getStatus_bz() {
        return status_bz;
    }

    public int getGx_type() {
        return gx_type;
    }

    public int getGet_coin() {
        return get_coin;
    }

    public String getShow_label() {
        return show_label;
    }

    public String getShow_str() {
        return show_str;
    }

    public long getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(long updatetime) {
        this.updatetime = updatetime;
    }

    public List<NovelDetailLabel> getLabel() {
        return label;
    }

    public List<NovelDetailLabel> getLabeltwo() {
        return labeltwo;
    }

    /**
     * This setter is spelled setTitile and writes title, the value that getTitle returns.
     */
    public void setTitile(String title) {
        this.title = title;
    }

    public String getGxTypeText() {
        // Only values 1 to 7 map to a weekday. gx_type 3 reads charAt(2), the third day, giving
        // 每周三更新; 0 or 8 fall back to 不定期更新.
        if (gx_type >= 1 && gx_type <= 7) {
            return "每周" + WEEK_DAYS.charAt(gx_type - 1) + "更新";
        }
        return "不定期更新";
    }

    public String getStatusText() {
        // status_bz 1 returns the update-day text, 2 gives 已停载, and every other value, 0 included,
        // gives 已完结.
        if (status_bz == 1) {
            return getGxTypeText();
        }
        return status_bz == 2 ? "已停载" : "已完结";
    }

    /**
     * Label id and name pair used by both the label and labeltwo lists.
     */
    public static class NovelDetailLabel implements Serializable {

        private int label_id;
        private String labelname;

        public int getLabel_id() {
            return label_id;
        }

        public String getLabelname() {
            return labelname;
        }
    }
}
