/*
 * Carries one post for the post detail view: author and avatar, content, time, circle, pictures
 * and tags, counters, and int flags. No method writes a field, so every value is whatever
 * deserialization put into the private fields, and reads go through plain getters. Only is_concern
 * and is_active are turned into booleans; the other flags are handed out as raw ints.
 */
package cn.qualelor.cartoon.bean;

import cn.qualelor.cartoon.qcbean.MIneLevel;
import cn.qualelor.cartoon.util2.LevelUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 帖子详情里的帖子
 */
public class CardInfo implements Serializable {

    private int id;
    private int userid;
    private String author;
    private String head;
    private String user_auth_url;
    private String content;
    private long time;
    private int thid;
    private String circle_name;
    private String circle_head;
    private String works_pic_head;
    /**
     * The getter returns this same list, so a caller that changes it changes this post.
     */
    private ArrayList<WorkPic> works_pic;
    private List<TagInfo> works_tag;
    private int praise;
    private int is_praised;
    private int comment_num;
    private int look_count;
    private int is_concern;
    private int is_notice;
    private int is_circle_hot;
    private int is_administer;
    private int is_active;
    private ZpFansMedalBead cur_medal_data;
    private MIneLevel user_lv_title;

    public int getId() {
        return id;
    }

    public int getUserid() {
        return userid;
    }

    public String getAuthor() {
        return author;
    }

    public String getHead() {
        return head;
    }

    public String getUser_auth_url() {
        return user_auth_url;
    }

    public String getContent() {
        return content;
    }

    public long getTime() {
        return time;
    }

    public int getThid() {
        return thid;
    }

    public String getCircle_name() {
        return circle_name;
    }

    public String getCircle_head() {
        return circle_head;
    }

    public String getWorks_pic_head() {
        return works_pic_head;
    }

    public ArrayList<WorkPic> getWorks_pic() {
        return works_pic;
    }

    public List<TagInfo> getWorks_tag() {
        return works_tag;
    }

    public int getPraise() {
        return praise;
    }

    public int getIs_praised() {
        return is_praised;
    }

    public int getComment_num() {
        return comment_num;
    }

    public int getLook_count() {
        return look_count;
    }

    public int getIs_notice() {
        return is_notice;
    }

    public int getIs_circle_hot() {
        return is_circle_hot;
    }

    public int getIs_administer() {
        return is_administer;
    }

    public ZpFansMedalBead getCur_medal_data() {
        return cur_medal_data;
    }

    public MIneLevel getUser_lv_title() {
        return user_lv_title;
    }

    /**
     * Only exactly 1 is true; 0, the default for a field that was never filled, and any other
     * value read as false.
     */
    public boolean isConcern() {
        return is_concern == 1;
    }

    public boolean isActive() {
        return is_active == 1;
    }

    /**
     * Uses no field of this post: the caller passes the level and the icon comes straight from
     * LevelUtils, so every CardInfo gives the same result for the same level.
     */
    public int getVIP(int level) {
        return LevelUtils.getLevelIcon(level);
    }
}
