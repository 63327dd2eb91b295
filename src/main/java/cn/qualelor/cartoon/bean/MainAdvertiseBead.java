/*
 * Describes one ad slot on the home page: id, title, two image addresses, a type and a value, all
 * read-only through getters.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 首页广告位
 */
public class MainAdvertiseBead implements Serializable {

    private int id;
    private String title;
    private String thumb;
    private String thumb_2;
    private int type;
    private String value;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getThumb() {
        return thumb;
    }

    public String getThumb_2() {
        return thumb_2;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
