/*
 * Holds one promotional slot read from a server JSON object by parse, which its two alias methods
 * call unchanged. Two separate codes steer behaviour: kind decides whether the entry is a topic or
 * opens inside the app, while link_type alone decides whether it points at a work. Several getters
 * exist in two spellings that return the same field.
 */
package cn.qualelor.cartoon.api2;

import java.io.Serializable;
import org.json.JSONObject;

/**
 * 轮播图/首页专题位。kind：0 小说 1 网页 2 专题 3 帖子；link_type：1 网页 2 作品 3 帖子
 */
public class BannerItem implements Serializable {

    private int bookid;
    private int book_type;
    private int novel_id;
    private int channel_id;
    private int chapter_id;
    private int new_id;
    private int tie_id;
    private String title;
    private String subtitle;
    private String thumb;
    private int kind;
    private int slot;
    private int link_type;
    private String link_url;
    private String target;
    private String target_id;
    private String url;

    public int getBook_type() {
        return book_type;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getKind() {
        return kind;
    }

    public int getSlot() {
        return slot;
    }

    public String getLink_url() {
        return link_url;
    }

    public String getTarget() {
        return target;
    }

    public String getTarget_id() {
        return target_id;
    }

    public String getUrl() {
        return url;
    }

    public int getBookId() {
        return bookid;
    }

    public int getBookType() {
        return book_type;
    }

    public int getNovelId() {
        return novel_id;
    }

    public int getChannelId() {
        return channel_id;
    }

    public int getChapterId() {
        return chapter_id;
    }

    public int getNewId() {
        return new_id;
    }

    public int getTieId() {
        return tie_id;
    }

    public String getImageUrl() {
        return thumb;
    }

    public int getLinkType() {
        return link_type;
    }

    public String getLinkUrl() {
        return link_url;
    }

    public String getTargetId() {
        return target_id;
    }

    /**
     * Tests link_type, not kind, so an entry can count as a book here while kind says something
     * else.
     */
    public boolean isBook() {
        return link_type == 2;
    }

    public boolean isTopic() {
        return kind == 2;
    }

    /** 非网页的条目在应用内打开 */
    public boolean isInApp() {
        // Only kind 1 opens outside; a missing kind parses as 0 and so counts as in-app.
        return kind != 1;
    }

    /**
     * Overwrites every field from the given object, so reusing an instance keeps nothing from an
     * earlier parse. org.json's optInt yields 0 and optString an empty string for absent keys, so
     * after parsing no string field is null; for example, a JSON object without thumb gives
     * getImageUrl() an empty string.
     */
    public void parse(JSONObject json) {
        bookid = json.optInt("bookid");
        book_type = json.optInt("book_type");
        novel_id = json.optInt("novel_id");
        channel_id = json.optInt("channel_id");
        chapter_id = json.optInt("chapter_id");
        new_id = json.optInt("new_id");
        tie_id = json.optInt("tie_id");
        title = json.optString("title");
        subtitle = json.optString("subtitle");
        thumb = json.optString("thumb");
        kind = json.optInt("kind");
        slot = json.optInt("slot");
        link_type = json.optInt("link_type");
        link_url = json.optString("link_url");
        target = json.optString("target");
        target_id = json.optString("target_id");
        url = json.optString("url");
    }

    public void parseFrom(JSONObject json) {
        parse(json);
    }

    public void parseFromJson(JSONObject json) {
        parse(json);
    }
}
