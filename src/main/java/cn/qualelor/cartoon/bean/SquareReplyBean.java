/*
 * Plain container for the reply returned after replying to a comment. All fields are public and
 * there are no methods, so callers read and write each field directly.
 */
package cn.qualelor.cartoon.bean;

import cn.qualelor.cartoon.qcbean.MIneLevel;

import java.io.Serializable;

/**
 * 回复评论后返回的回复
 */
public class SquareReplyBean implements Serializable {

    public int id;
    public int cid;
    public int mid;
    public int userid;
    public String username;
    public String head;
    public long time;
    public int target_userid;
    public String target_username;
    public int work_id;
    public int thid;
    public int reply_count;
    public int ticket;
    public MIneLevel user_lv_title;
}
