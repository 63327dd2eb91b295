/*
 * Read-only entry for a circle the user has joined, with circle id, name, avatar and an is_master
 * int flag.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 已加入的圈子
 */
public class ZpJoinedCircleBean implements Serializable {

    private int cid;
    private String name;
    private String head;
    private int is_master;

    public int getCid() {
        return cid;
    }

    public String getName() {
        return name;
    }

    public String getHead() {
        return head;
    }

    public int getIs_master() {
        return is_master;
    }
}
