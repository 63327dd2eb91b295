/*
 * Read-only post tag with a numeric id and a display name. Both are set only through reflection or
 * deserialization.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 帖子标签
 */
public class TagInfo implements Serializable {

    private int tag_id;
    private String tag_name;

    public int getTag_id() {
        return tag_id;
    }

    public String getTag_name() {
        return tag_name;
    }
}
