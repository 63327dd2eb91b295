/*
 * Read-only user search hit with id, nickname, avatar, auth URL, level title, a concerned count
 * and a concern flag. user_concern alone has a setter, so it can be updated in place.
 * concerned_num is not changed by that setter.
 */
package cn.qualelor.cartoon.bean;

import cn.qualelor.cartoon.qcbean.MIneLevel;
import java.io.Serializable;

/**
 * 用户搜索结果
 */
public class ZpSearchUserBean implements Serializable {

    private int userid;
    private String nickname;
    private String head;
    private String user_auth_url;
    private MIneLevel user_lv_title;
    private int concerned_num;
    private int user_concern;

    public int getUserid() {
        return userid;
    }

    public String getNickname() {
        return nickname;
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

    public int getConcerned_num() {
        return concerned_num;
    }

    public int getUser_concern() {
        return user_concern;
    }

    public void setUser_concern(int user_concern) {
        this.user_concern = user_concern;
    }
}
