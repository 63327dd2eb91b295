/*
 * Describes one comment or reply the user received in the community: the author's profile, text,
 * time, floor, its circle and post, and what it answers. The answered post or comment is another
 * instance of this same class in reply_data, so a view goes one level down to quote the original.
 * Only getters exist, so every value is filled from outside this class.
 */
package cn.qualelor.cartoon.bean;

import cn.qualelor.cartoon.qcbean.MIneLevel;

import java.io.Serializable;

/**
 * 社区里我收到的一条评论或回复, 以及被回复的原帖/原评论(reply_data)
 */
public class MyCommentItemBean implements Serializable {

    /** 评论ID */
    private int id;
    private int userid;
    private String username;
    private String head;
    /** 认证图标 */
    private String user_auth_url;
    /**
     * Level title object from the qcbean package; like the other object fields it is null when not
     * filled.
     */
    private MIneLevel user_lv_title;
    /** 佩戴的粉丝勋章 */
    private ZpFansMedalBead cur_medal_data;
    /** 活跃用户 */
    private boolean activte;
    private String content;
    /** 附图数量 */
    private int page_count;
    /** 秒 */
    private long creat_at;
    private int floor_id;
    /** 来源(圈子名) */
    private String from;
    /** 所在圈子, 0 为不在圈子 */
    private int thid;
    /** 所在帖子 */
    private int work_id;
    /** 被回复人 */
    private String target_username;
    /** 1 评论帖子, 2 回复评论 */
    private int reply_from_type;
    /** 被回复的主评论 */
    private int reply_main_id;
    /** 原内容已删除为 1 */
    private int is_reply_del;
    /** 被回复的帖子或评论 */
    private MyCommentItemBean reply_data;

    public int getId() {
        return id;
    }

    public int getUserid() {
        return userid;
    }

    public String getUsername() {
        return username;
    }

    public String getHead() {
        return head;
    }

    public String getUser_auth_url() {
        return user_auth_url;
    }

    public MIneLevel getUser_lv_title() {
        return user_lv_title;
    }

    public ZpFansMedalBead getCur_medal_data() {
        return cur_medal_data;
    }

    public boolean isActivte() {
        return activte;
    }

    public String getContent() {
        return content;
    }

    public int getPage_count() {
        return page_count;
    }

    public long getCreat_at() {
        return creat_at;
    }

    public int getFloor_id() {
        return floor_id;
    }

    public String getFrom() {
        return from;
    }

    /**
     * Test for 0 before using this id to open a circle, since 0 means the comment is in no circle.
     */
    public int getThid() {
        return thid;
    }

    public int getWork_id() {
        return work_id;
    }

    public String getTarget_username() {
        return target_username;
    }

    public int getReply_from_type() {
        return reply_from_type;
    }

    public int getReply_main_id() {
        return reply_main_id;
    }

    /**
     * Check this before showing reply_data, because a value of 1 means the quoted original has
     * been removed.
     */
    public int getIs_reply_del() {
        return is_reply_del;
    }

    /**
     * Has the same type as the outer item, so nesting can repeat; it is null when the item quotes
     * nothing.
     */
    public MyCommentItemBean getReply_data() {
        return reply_data;
    }
}
