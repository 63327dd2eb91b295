/*
 * Holds a comic's detail: title, covers, author, description, labels, counters kept as text,
 * state, weekly update day, lock type, update time and the chapter list. Besides getters and
 * setters it derives display values on each call: a parsed comment count, a one-decimal score,
 * formatted update dates, update-day text and badge drawables, all from state, gx_type or the raw
 * strings. getInstance hands out one shared object, and parseJson pours a JSON object into an
 * existing instance through Gson, so that object can be refilled in place. getBookLabel,
 * getBookLabelTwo and getChapterList create their list on first call and never return null.
 */
package cn.qualelor.cartoon.bean;

import cn.qualelor.cartoon.R;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;

/**
 * 漫画作品详情；state 1 为连载中，gx_type 为每周更新日（1-7，0 不定期）
 */
public class CartoonBookDetailInfo implements Serializable {

    /**
     * Indexed by gx_type - 1, so 1 picks the first char and 7 the last; getGx_TypeText checks the
     * range before indexing.
     */
    private static final String WEEK_DAYS = "一二三四五六日";

    private int id;
    private int bookid;
    private String title;
    private String thumb;
    private String thumb_2;
    private String thumb_large;
    private String author;
    private int author_userid;
    private String author_head;
    private String description;
    private List<BookLabel> label;
    private ArrayList<BookLabel> labeltwo;
    private String tag_name;
    private int view_type;
    private int catid;
    private int state;
    private String status_bz;
    private int gx_type;
    private String views;
    private String hit;
    private int hit_num;
    private String comment_num;
    private String total_give_num;
    private int contribute;
    private String average_score;
    private int get_coin;
    private int lock_type;
    private String sale_des;
    private int thid;
    private String cdn;
    private String update_chapter_name;
    private long updatetime;
    private ArrayList<CartoonBookChapterInfo> chapterList;

    /**
     * Static, so Gson and Java serialization both skip it; it lives for the whole process once the
     * first getInstance call creates it.
     */
    private static CartoonBookDetailInfo shared;

    /** The one detail the other-version detail screen fills and reuses. */
    public static CartoonBookDetailInfo getInstance() {
        // Later calls return the same object, so a value one caller writes is seen by every other
        // caller.
        if (shared == null) {
            shared = new CartoonBookDetailInfo();
        }
        return shared;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBookid() {
        return bookid;
    }

    public void setBookid(int bookid) {
        this.bookid = bookid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getThumb_2() {
        return thumb_2;
    }

    public void setThumb_2(String thumb_2) {
        this.thumb_2 = thumb_2;
    }

    public String getThumb_large() {
        return thumb_large;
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

    public String getAuthor_head() {
        return author_head;
    }

    public String getTag_name() {
        return tag_name;
    }

    public int getView_type() {
        return view_type;
    }

    public void setView_type(int view_type) {
        this.view_type = view_type;
    }

    public int getCatid() {
        return catid;
    }

    public void setCatid(int catid) {
        this.catid = catid;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getStatus_bz() {
        return status_bz;
    }

    public String getViews() {
        return views;
    }

    public String getHit() {
        return hit;
    }

    public void setHit(String hit) {
        this.hit = hit;
    }

    public int getHit_num() {
        return hit_num;
    }

    /** comment_num as a number (0 when missing) */
    public int getComment() {
        // parseInt throws on null, empty or non-numeric text such as "12k", and each of these is
        // caught and turned into 0.
        try {
            return Integer.parseInt(comment_num);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Stores the count back as text so getComment_num and getComment both see it; 5 becomes "5".
     */
    public void setComment(int count) {
        comment_num = String.valueOf(count);
    }

    /** updatetime (seconds) as "yyyy-MM-dd", with " HH:mm" when withTime */
    public String getUpdateTimeStr(boolean withTime) {
        // Multiplies by 1000 because Date takes milliseconds; the formatter uses the default time
        // zone, so updatetime 0 prints the epoch day as seen in that zone. A new formatter is
        // built on each call.
        return new java.text.SimpleDateFormat(withTime ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd", Locale.CHINA)
                .format(new java.util.Date(updatetime * 1000));
    }

    public String getComment_num() {
        return comment_num;
    }

    public String getTotal_give_num() {
        return total_give_num;
    }

    public int getContribute() {
        return contribute;
    }

    public void setContribute(int contribute) {
        this.contribute = contribute;
    }

    public String getAverage_score() {
        return average_score;
    }

    public int getGet_coin() {
        return get_coin;
    }

    public int getLock_type() {
        return lock_type;
    }

    public void setLock_type(int lock_type) {
        this.lock_type = lock_type;
    }

    public String getSale_des() {
        return sale_des;
    }

    public int getThid() {
        return thid;
    }

    public String getCdn() {
        return cdn;
    }

    public void setCdn(String cdn) {
        this.cdn = cdn;
    }

    public long getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(long updatetime) {
        this.updatetime = updatetime;
    }

    public String getDescription() {
        return description;
    }

    public String getDecription() {
        return description;
    }

    public void setDecription(String description) {
        this.description = description;
    }

    public String getUpdate_chapter_name() {
        return update_chapter_name;
    }

    public String getUpdateChapterName() {
        return update_chapter_name;
    }

    public void setUpdateChapterName(String name) {
        this.update_chapter_name = name;
    }

    public List<BookLabel> getLabel() {
        return label;
    }

    public void setLabel(List<BookLabel> label) {
        this.label = label;
    }

    /**
     * Unlike getLabel, creates and stores an empty list when label is null, so items the caller
     * adds stay on this object.
     */
    public List<BookLabel> getBookLabel() {
        if (label == null) {
            label = new ArrayList<BookLabel>();
        }
        return label;
    }

    public List<BookLabel> getBookLabelTwo() {
        if (labeltwo == null) {
            labeltwo = new ArrayList<BookLabel>();
        }
        return labeltwo;
    }

    public ArrayList<CartoonBookChapterInfo> getChapterList() {
        if (chapterList == null) {
            chapterList = new ArrayList<CartoonBookChapterInfo>();
        }
        return chapterList;
    }

    public void setChapterList(ArrayList<CartoonBookChapterInfo> chapterList) {
        this.chapterList = chapterList;
    }

    public CartoonBookChapterInfo getChapterById(int cid) {
        // Going through getChapterList means a null list just gives no match; the scan is linear
        // and returns the first chapter with that cid, or null when none has it.
        for (CartoonBookChapterInfo chapter : getChapterList()) {
            if (chapter.getCid() == cid) {
                return chapter;
            }
        }
        return null;
    }

    public int getGxType() {
        return gx_type;
    }

    public void setGxType(int gxType) {
        this.gx_type = gxType;
    }

    /** 连载中 */
    public boolean isChapterContinue() {
        return state == 1;
    }

    /** 平均分保留一位小数，例如 "8.5" */
    public String getScoreStr() {
        // parseFloat throws NullPointerException on null and NumberFormatException on bad text;
        // both fall back to 0 and give "0.0". Locale.US keeps a dot as the decimal mark, so "8.46"
        // becomes "8.5".
        float score = 0f;
        try {
            score = Float.parseFloat(average_score);
        } catch (Exception e) {
            score = 0f;
        }
        return String.format(Locale.US, "%.1f", score);
    }

    /** 更新时间说明，例如 "每周五更新" */
    public String getGx_TypeText() {
        // Only 1 to 7 index WEEK_DAYS: gx_type 5 reads charAt(4) and gives "每周五更新"; 0, negatives
        // and values above 7 give "不定期更新".
        if (gx_type >= 1 && gx_type <= 7) {
            return "每周" + WEEK_DAYS.charAt(gx_type - 1) + "更新";
        }
        return "不定期更新";
    }

    /** 目录页的状态说明：完结作品显示“已完结” */
    public String getGx_TypeTextTow() {
        return isChapterContinue() ? getGx_TypeText() : "已完结";
    }

    /** 有固定更新日的连载作品显示更新角标，否则为 0 */
    public int getGxTypeResId() {
        // State must be exactly 1 and gx_type within 1 to 7; state 2 with gx_type 5, or state 1
        // with gx_type 0, both give 0.
        return isChapterContinue() && gx_type >= 1 && gx_type <= 7 ? R.drawable.bg_gengxin : 0;
    }

    public int getGxTypeResId2() {
        return getGxTypeResId();
    }

    public int getStateResId() {
        // Any state other than 1 counts as finished here.
        return isChapterContinue() ? R.drawable.bg_lianzai : R.drawable.bg_wanjie;
    }

    public void parseFromJson(JSONObject json) {
        parseJson(this, json);
    }

    /** 用 json 的字段填充 info（字段名即 json 的键） */
    public static void parseJson(final CartoonBookDetailInfo info, JSONObject json) {
        // The InstanceCreator makes Gson write into info instead of a new object, so the result of
        // fromJson can be dropped; Gson only sets fields whose keys appear in the JSON, so fields
        // missing from json keep their earlier values in info.
        new GsonBuilder().registerTypeAdapter(CartoonBookDetailInfo.class,
                new InstanceCreator<CartoonBookDetailInfo>() {
                    @Override
                    public CartoonBookDetailInfo createInstance(Type type) {
                        return info;
                    }
                }).create().fromJson(json.toString(), CartoonBookDetailInfo.class);
    }
}
