/*
 * Describes one user the current user follows: the follow record id, the user's id, nickname,
 * avatar, number of works and auth icon address.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 我关注的用户
 */
public class NewSquareFocusBean implements Serializable {

    /**
     * concern_id is the id of the follow record, separate from userid, the followed user's own id.
     */
    private int concern_id;
    private int userid;
    private String nickname;
    private String head;
    private int work_num;
    private String user_auth_url;

    public int getConcern_id() {
        return concern_id;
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

    public int getWork_num() {
        return work_num;
    }

    public String getUser_auth_url() {
        return user_auth_url;
    }
}
