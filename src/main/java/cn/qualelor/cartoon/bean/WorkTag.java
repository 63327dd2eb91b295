/*
 * Read-only tag attached to a work together with its usage count. count is an int and defaults to
 * 0.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 作品上的标签及其被贴的次数
 */
public class WorkTag implements Serializable {

    private int id;
    private String tag_name;
    private int count;

    public int getId() {
        return id;
    }

    public String getTag_name() {
        return tag_name;
    }

    public int getCount() {
        return count;
    }
}
