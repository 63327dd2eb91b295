/*
 * Models one comment, reply or message entry built from a server JSON object by the static
 * parsers, which append results to a caller-supplied list. fromJson reads only part of the fields;
 * reply_userid, reply_username, reply_head, reply_create_at, reply_user_type, reply_vip,
 * reply_bookid and media_id change only through setters. Most state is exposed through many alias
 * getters and setters over the same field, so writing through one alias changes what all the
 * others return. The cooldown helper is created on first request and is not serialized.
 */
package cn.qualelor.cartoon.api2;

import cn.qualelor.cartoon.bean.CommentPic;
import cn.qualelor.cartoon.bean.ZpFansMedalBead;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util2.LevelUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

/**
 * 作品/章节评论。json 字段：{id, userid, username, head, content, creat_at, support, is_praise,
 * reply_count, top_index, user_type(2 为作者), user_auth_url, user_lv_title{exp_lv_id},
 * user_title{cur_title}, cur_medal_data, from, mes_id, bookid, chapterid, chapter_name,
 * author_userid, floor_id, parent_id, type, is_reply_del, reply(回复为 1), read_state, title, pics[{thumb, w, h}]}，被回复的评论放在 reply_* 和 target_* 字段。
 */
public class Comment implements Serializable {

    /**
     * Fields mirror the server's JSON keys; after fromJson, numeric ones absent from the JSON are
     * 0, and strings read with optString are empty rather than null.
     */
    private int id;
    private int userid;
    private String username;
    private String head;
    private String content;
    private long creat_at;
    private int support;
    private int is_praise;
    private int reply_count;
    private int top_index;
    private int user_type;
    private String user_auth_url;
    private int exp_lv_id;
    private String cur_title;
    private ZpFansMedalBead cur_medal_data;
    private String from;
    private int mes_id;
    private int bookid;
    private int chapterid;
    private String chapter_name;
    private String chapter_thumb;
    private String book_name;
    private int author_userid;
    private int floor_id;
    private int parent_id;
    private int type;
    private int reply;
    private int read_state;
    private long media_id;
    private String title;
    /**
     * target_* describe the user being answered and are read from JSON; the reply_* group
     * describes the answered comment.
     */
    private int target_userid;
    private String target_username;
    private int reply_id;
    private int reply_userid;
    private String reply_username;
    private String reply_head;
    private String reply_content;
    private long reply_create_at;
    private int reply_floor_id;
    private int reply_reply_count;
    private int reply_user_type;
    private int reply_vip;
    private int reply_bookid;
    private int is_reply_del;
    private List<CommentPic> pics;
    /** 每条评论自己的操作间隔 */
    private transient PublishCooldown cooldown;

    /** 取 json 中 "data" 数组的评论 */
    public static void parseList(List<Comment> list, JSONObject json) {
        // Appends to the caller's list without clearing it, so a reused list must be emptied first
        // to avoid duplicates.
        parseList(list, json, "data");
    }

    public static void parseList(List<Comment> list, JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        // A missing key, or a value that is not an array, leaves the list unchanged instead of
        // failing.
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Entries that are not JSON objects, including nulls, are skipped, so the list may
            // grow by fewer items than the array length.
            if (item != null) {
                list.add(fromJson(item));
            }
        }
    }

    public static void parseHotComments(List<Comment> list, JSONObject json) {
        // Uses the data array only when the object has no hot_comment key at all; a present but
        // empty hot_comment array yields nothing and does not fall back.
        parseList(list, json, json.has("hot_comment") ? "hot_comment" : "data");
    }

    public static void parseAuthorComments(List<Comment> list, JSONObject json) {
        // Same fallback rule as parseHotComments, keyed on author_data.
        parseList(list, json, json.has("author_data") ? "author_data" : "data");
    }

    /**
     * Builds a fresh Comment for each object, so list entries never share state; each opt call
     * tolerates a missing key and leaves that field at its default.
     */
    private static Comment fromJson(JSONObject item) {
        Comment c = new Comment();
        c.id = item.optInt("id");
        c.userid = item.optInt("userid");
        // Prefers username and uses nickname only when username is absent; with neither key the
        // name is an empty string.
        c.username = item.optString("username", item.optString("nickname"));
        c.head = item.optString("head");
        c.content = item.optString("content");
        // Reads creat_at when that key exists, else time; for example {"time": 1700} gives a
        // create time of 1700, and neither key gives 0.
        c.creat_at = item.has("creat_at") ? item.optLong("creat_at") : item.optLong("time");
        c.support = item.optInt("support");
        c.is_praise = item.optInt("is_praise");
        c.reply_count = item.optInt("reply_count");
        c.top_index = item.optInt("top_index");
        c.user_type = item.optInt("user_type");
        c.user_auth_url = item.optString("user_auth_url");
        // Without a user_lv_title object the level id stays 0, which is what getLevelIcon then
        // passes on.
        JSONObject level = item.optJSONObject("user_lv_title");
        if (level != null) {
            c.exp_lv_id = level.optInt("exp_lv_id");
        }
        JSONObject userTitle = item.optJSONObject("user_title");
        // The nested user_title object wins; the top-level cur_title is read only when that object
        // is missing.
        c.cur_title = userTitle != null ? userTitle.optString("cur_title") : item.optString("cur_title");
        JSONObject medal = item.optJSONObject("cur_medal_data");
        if (medal != null) {
            // Gson maps the medal object through its JSON text; without the object the medal stays
            // null, which getMedalImage checks for.
            c.cur_medal_data = new Gson().fromJson(medal.toString(), ZpFansMedalBead.class);
        }
        c.from = item.optString("from");
        c.mes_id = item.optInt("mes_id");
        c.bookid = item.optInt("bookid");
        c.chapterid = item.optInt("chapterid");
        c.chapter_name = item.optString("chapter_name");
        c.chapter_thumb = item.optString("chapter_thumb");
        c.book_name = item.optString("book_name");
        c.author_userid = item.optInt("author_userid");
        c.floor_id = item.optInt("floor_id");
        c.parent_id = item.optInt("parent_id");
        c.type = item.optInt("type");
        c.target_userid = item.optInt("target_userid");
        c.target_username = item.optString("target_username");
        c.reply_id = item.optInt("reply_id");
        c.reply_content = item.optString("reply_content");
        c.reply_floor_id = item.optInt("reply_floor_id");
        c.reply_reply_count = item.optInt("reply_reply_count");
        c.is_reply_del = item.optInt("is_reply_del");
        c.reply = item.optInt("reply");
        c.read_state = item.optInt("read_state");
        c.title = item.optString("title");
        JSONArray pics = item.optJSONArray("pics");
        if (pics != null) {
            // The anonymous TypeToken keeps the element type, so Gson builds CommentPic items
            // rather than generic maps; with no pics array the list stays null.
            c.pics = new Gson().fromJson(pics.toString(), new TypeToken<List<CommentPic>>() {
            }.getType());
        }
        return c;
    }

    public int getId() {
        return id;
    }

    /** 评论附带的图片(没有时为 null) */
    public List<CommentPic> getPics() {
        return pics;
    }

    /**
     * Same value as getId; getSerialId below returns mes_id instead, a separate number.
     */
    public int getCommentId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns mes_id, not id; setMesId writes it.
     */
    public int getSerialId() {
        return mes_id;
    }

    public void setMesId(int mesId) {
        this.mes_id = mesId;
    }

    public int getUserId() {
        return userid;
    }

    public int getOwnerId() {
        return userid;
    }

    public void setUserId(int userId) {
        this.userid = userId;
    }

    /**
     * getUserName, getNickName, getNickname and getName all return username, filled from username
     * or nickname.
     */
    public String getUserName() {
        return username;
    }

    public String getNickName() {
        return username;
    }

    public String getNickname() {
        return username;
    }

    public String getName() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Six avatar getters here all return head, the commenter's own picture, not the answered
     * user's reply_head.
     */
    public String getHeadUrl() {
        return head;
    }

    public String getAvatarUrl() {
        return head;
    }

    public String getAvatar() {
        return head;
    }

    public String getAuthorAvatarUrl() {
        return head;
    }

    public String getAuthorImg() {
        return head;
    }

    public String getAuthorImgUrl() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * getTime and getCreateTime share creat_at, and setTime and setCreateAt both overwrite it.
     */
    public long getTime() {
        return creat_at;
    }

    public long getCreateTime() {
        return creat_at;
    }

    public void setTime(long time) {
        this.creat_at = time;
    }

    public void setCreateAt(long createAt) {
        this.creat_at = createAt;
    }

    /**
     * getPraiseCount and getPraiseNum read support, and the four setters below all overwrite that
     * one field.
     */
    public int getPraiseCount() {
        return support;
    }

    public int getPraiseNum() {
        return support;
    }

    public void setPraiseCount(int count) {
        this.support = count;
    }

    public void setPraiseNum(int count) {
        this.support = count;
    }

    public void setSupport(int count) {
        this.support = count;
    }

    public void setSupportNum(int count) {
        this.support = count;
    }

    /**
     * Praise state is kept as the server's int, not a boolean; the three getters and three setters
     * here share is_praise.
     */
    public int getIsPraise() {
        return is_praise;
    }

    public int getPraiseState() {
        return is_praise;
    }

    public int getPraised() {
        return is_praise;
    }

    public void setIsPraise(int isPraise) {
        this.is_praise = isPraise;
    }

    public void setPraiseState(int state) {
        this.is_praise = state;
    }

    public void setPraised(int praised) {
        this.is_praise = praised;
    }

    /**
     * getCommentNum, getCommentCount and getChapterCommentNum return this same reply_count.
     */
    public int getReplyCount() {
        return reply_count;
    }

    public int getCommentNum() {
        return reply_count;
    }

    public int getCommentCount() {
        return reply_count;
    }

    public int getChapterCommentNum() {
        return reply_count;
    }

    public void setReplyCount(int count) {
        this.reply_count = count;
    }

    /** 置顶序号，大于 0 为置顶 */
    public int getTopIndex() {
        return top_index;
    }

    /**
     * getSticky, getStickyCount, getRedCount and getTopState all return top_index as well.
     */
    public int getSticky() {
        return top_index;
    }

    public int getStickyCount() {
        return top_index;
    }

    public int getRedCount() {
        return top_index;
    }

    public int getTopState() {
        return top_index;
    }

    public void setTopIndex(int topIndex) {
        this.top_index = topIndex;
    }

    /** 用户类型，2 为作品作者 */
    public int getUserType() {
        return user_type;
    }

    public int getAuthorType() {
        return user_type;
    }

    public int getAccountType() {
        return user_type;
    }

    public int getChiefFlag() {
        return user_type;
    }

    public void setUserType(int userType) {
        this.user_type = userType;
    }

    public boolean isAuthor() {
        // Both author checks use the same test, so a comment whose user_type is 2 counts as the
        // author's under either name.
        return user_type == 2;
    }

    public boolean isAuthorComment() {
        return user_type == 2;
    }

    /**
     * Seven certification getters all return user_auth_url unchanged.
     */
    public String getCertifyIcon() {
        return user_auth_url;
    }

    public String getCertifyIconUrl() {
        return user_auth_url;
    }

    public String getCertIcon() {
        return user_auth_url;
    }

    public String getCertIconUrl() {
        return user_auth_url;
    }

    public String getCertificationImg() {
        return user_auth_url;
    }

    public String getCertificationUrl() {
        return user_auth_url;
    }

    public String getCertification() {
        return user_auth_url;
    }

    public void setUserAuthUrl(String url) {
        this.user_auth_url = url;
    }

    public void setExpLevelId(int level) {
        this.exp_lv_id = level;
    }

    public void setExpLvId(int level) {
        this.exp_lv_id = level;
    }

    /** 用户等级图标 */
    public int getLevelIcon() {
        // Passes exp_lv_id, 0 when the level was absent, to LevelUtils; the five level-icon
        // aliases below all return this result.
        return LevelUtils.getLevelIcon(exp_lv_id);
    }

    public int getLevelIconRes() {
        return getLevelIcon();
    }

    public int getLevelResId() {
        return getLevelIcon();
    }

    public int getLevelImageRes() {
        return getLevelIcon();
    }

    public int getLevelRes() {
        return getLevelIcon();
    }

    public int getUserLevelIcon() {
        return getLevelIcon();
    }

    /** 用户头衔 */
    public String getChiefTitle() {
        return cur_title;
    }

    /**
     * getLabel, getNameSuffix, getUserLevelTag and getRemark also return cur_title, which may be
     * empty but not null after fromJson.
     */
    public String getLabel() {
        return cur_title;
    }

    public String getNameSuffix() {
        return cur_title;
    }

    public String getUserLevelTag() {
        return cur_title;
    }

    public String getRemark() {
        return cur_title;
    }

    public void setCurTitle(String curTitle) {
        this.cur_title = curTitle;
    }

    /**
     * Three medal getters return the same object, null when none was parsed.
     */
    public ZpFansMedalBead getFansMedal() {
        return cur_medal_data;
    }

    public ZpFansMedalBead getFansInfo() {
        return cur_medal_data;
    }

    public ZpFansMedalBead getMedal() {
        return cur_medal_data;
    }

    public String getMedalImage() {
        // Returns null when no medal was parsed or set, instead of failing on the missing object.
        return cur_medal_data == null ? null : cur_medal_data.getMedal_url();
    }

    public void setFansMedal(ZpFansMedalBead medal) {
        this.cur_medal_data = medal;
    }

    /**
     * getFromName and getSource also return from.
     */
    public String getFrom() {
        return from;
    }

    public String getFromName() {
        return from;
    }

    public String getSource() {
        return from;
    }

    public int getBookId() {
        return bookid;
    }

    public void setBookId(int bookId) {
        this.bookid = bookId;
    }

    public String getBookName() {
        return book_name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getChapterId() {
        return chapterid;
    }

    public String getChapterName() {
        return chapter_name;
    }

    public String getChapterThumb() {
        return chapter_thumb;
    }

    public int getAuthorId() {
        return author_userid;
    }

    public String getFloor() {
        // Formats the int floor number as text, so an unset floor shows as "0", never null.
        return String.valueOf(floor_id);
    }

    public void setFloorId(int floorId) {
        this.floor_id = floorId;
    }

    /** 所属主评论 id */
    public int getParentId() {
        return parent_id;
    }

    public int getRootId() {
        return parent_id;
    }

    public int getRootCommentId() {
        return parent_id;
    }

    /** 0 为普通评论，其他为系统消息 */
    public int getMessageType() {
        return type;
    }

    public int getCommentType() {
        return type;
    }

    public int getReplyFlag() {
        // reply is a separate flag from reply_id; getReplyType reads the same flag.
        return reply;
    }

    public int getReplyType() {
        return reply;
    }

    public void setReply(int reply) {
        this.reply = reply;
    }

    public int getReadState() {
        return read_state;
    }

    public void setReadState(int readState) {
        this.read_state = readState;
    }

    public void setMediaId(long mediaId) {
        this.media_id = mediaId;
    }

    public int getTargetId() {
        // Returns target_userid, the id of the user being answered.
        return target_userid;
    }

    public void setTargetUserId(int userId) {
        this.target_userid = userId;
    }

    public String getTargetNickname() {
        return target_username;
    }

    public void setTargetUsername(String name) {
        this.target_username = name;
    }

    /** 被回复的评论 */
    public int getReplyId() {
        return reply_id;
    }

    /**
     * getQuoteId, getRelayId and getOriginalCommentId, like getReplyId, return reply_id.
     */
    public int getQuoteId() {
        return reply_id;
    }

    public int getRelayId() {
        return reply_id;
    }

    public int getOriginalCommentId() {
        return reply_id;
    }

    public void setReplyId(int replyId) {
        this.reply_id = replyId;
    }

    public void setReplyUserId(int userId) {
        this.reply_userid = userId;
    }

    public String getReplyUserName() {
        // Uses reply_username when a setter filled it and otherwise target_username; after
        // fromJson only target_username is set, so a parsed reply to user "A" returns "A".
        return reply_username != null ? reply_username : target_username;
    }

    public String getReplyName() {
        return getReplyUserName();
    }

    public String getRelayName() {
        return getReplyUserName();
    }

    public String getQuoteUserName() {
        return getReplyUserName();
    }

    public void setReplyUsername(String name) {
        this.reply_username = name;
    }

    public void setReplyHead(String head) {
        this.reply_head = head;
    }

    public String getReplyContent() {
        // Six getters return reply_content, the answered comment's text as read from JSON.
        return reply_content;
    }

    public String getReplyText() {
        return reply_content;
    }

    public String getRelayContent() {
        return reply_content;
    }

    public String getRelayText() {
        return reply_content;
    }

    public String getQuoteContent() {
        return reply_content;
    }

    public String getOriginalContent() {
        return reply_content;
    }

    public void setReplyContent(String content) {
        this.reply_content = content;
    }

    public void setReplyCreateAt(long createAt) {
        this.reply_create_at = createAt;
    }

    public String getReplyFloor() {
        // Like getFloor, an unset reply floor becomes "0".
        return String.valueOf(reply_floor_id);
    }

    public String getQuoteFloor() {
        return String.valueOf(reply_floor_id);
    }

    public void setReplyFloorId(int floorId) {
        this.reply_floor_id = floorId;
    }

    public int getRedNum() {
        // Four getters return reply_reply_count, the answered comment's reply count.
        return reply_reply_count;
    }

    public int getRelayCount() {
        return reply_reply_count;
    }

    public int getQuoteCommentNum() {
        return reply_reply_count;
    }

    public int getOriginalCommentNum() {
        return reply_reply_count;
    }

    public void setReplyReplyCount(int count) {
        this.reply_reply_count = count;
    }

    public void setReplyUserType(int userType) {
        this.reply_user_type = userType;
    }

    public void setReplyVip(int vip) {
        this.reply_vip = vip;
    }

    public void setReplyBookId(int bookId) {
        this.reply_bookid = bookId;
    }

    /** 被回复的评论已删除时为 1 */
    public int getQuoteDeleted() {
        return is_reply_del;
    }

    /**
     * getDeleteState and getState return the same is_reply_del flag as getQuoteDeleted.
     */
    public int getDeleteState() {
        return is_reply_del;
    }

    public int getState() {
        return is_reply_del;
    }

    public void setIsReplyDel(int deleted) {
        this.is_reply_del = deleted;
    }

    public PublishCooldown getCooldown() {
        // Created lazily because the field is transient: after Java deserialization it is null, so
        // the next call builds a fresh helper and earlier cooldown state is not carried over.
        if (cooldown == null) {
            cooldown = new PublishCooldown();
        }
        return cooldown;
    }

    public PublishCooldown getPublishCooldown() {
        // Both aliases return the same lazily created instance.
        return getCooldown();
    }

    public PublishCooldown getPermission() {
        return getCooldown();
    }
}
