/*
 * Read-only entry for one user who liked a work, with user id, nickname and avatar string, none of
 * them settable.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 给作品点过赞的用户
 */
public class WorkPraise implements Serializable {

    private int userid;
    private String nickname;
    private String head;

    public int getUserid() {
        return userid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHead() {
        return head;
    }
}
