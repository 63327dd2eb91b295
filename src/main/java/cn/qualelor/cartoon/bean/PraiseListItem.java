/*
 * Read-only record of one praise received, filled from outside since only getters exist. It pairs
 * the liker's profile, including a level object and a medal object, with the praised item, its
 * author and the work it belongs to.
 */
package cn.qualelor.cartoon.bean;

import cn.qualelor.cartoon.qcbean.MIneLevel;

import java.io.Serializable;

/**
 * 评论收到的一个赞: 点赞人(userid, nickname, head, 等级, 称号)、被赞的评论(id, content, type 0 评论 / 1 评分)
 * 与其作者(target_*)、所属作品(book_id, title)、点赞时间(event_time, 秒)
 */
public class PraiseListItem implements Serializable {

    private int id;
    private int type;
    private String content;
    private int book_id;
    private String title;
    private int userid;
    private String nickname;
    private String head;
    private MIneLevel user_lv_title;
    /**
     * Despite its name, user_title is typed as a fan medal object, the same type MyCommentItemBean
     * uses for a worn medal.
     */
    private ZpFansMedalBead user_title;
    private int target_userid;
    private String target_nickname;
    /**
     * Seconds, not milliseconds, so multiply by 1000 before comparing with
     * System.currentTimeMillis; 60 seconds becomes 60000 ms.
     */
    private long event_time;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public int getBook_id() {
        return book_id;
    }

    public String getTitle() {
        return title;
    }

    public int getUserid() {
        return userid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHead() {
        return head;
    }

    public MIneLevel getUser_lv_title() {
        return user_lv_title;
    }

    public ZpFansMedalBead getUser_title() {
        return user_title;
    }

    public int getTarget_userid() {
        return target_userid;
    }

    public String getTarget_nickname() {
        return target_nickname;
    }

    public long getEvent_time() {
        return event_time;
    }
}
