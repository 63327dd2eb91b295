/*
 * Describes one ad on the community hot page: id, type, a man_id string, title and image address.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 社区热门页的广告
 */
public class PlazaAdBean implements Serializable {

    private int id;
    private int type;
    private String man_id;
    private String title;
    private String thumb;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getMan_id() {
        return man_id;
    }

    public String getTitle() {
        return title;
    }

    public String getThumb() {
        return thumb;
    }

}
