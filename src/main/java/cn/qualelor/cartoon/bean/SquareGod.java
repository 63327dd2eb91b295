/*
 * One featured user in the plaza list: id, nickname, avatar, work count and a list of title
 * strings, all read-only.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 广场大神: 昵称、头像、作品数和头衔
 */
public class SquareGod implements Serializable {

    private int userid;
    private String nickname;
    private String head;
    private int work_num;
    /**
     * Null until assigned, since the field has no default list.
     */
    private ArrayList<String> attr;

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

    public ArrayList<String> getAttr() {
        return attr;
    }
}
