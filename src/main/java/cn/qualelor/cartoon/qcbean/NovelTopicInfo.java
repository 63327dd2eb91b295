/*
 * Read-only entry for an ad or topic slot: title and cover to display, man_id as the target, and
 * two integer codes exposed through getters.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 小说广告/专题位：type 0 打开小说或专题，其他打开网页（man_id 为小说id或网址）；
 * advertise_type 为广告位置
 */
public class NovelTopicInfo implements Serializable {

    private String title;
    private String cover;
    /**
     * Kept as a String because, depending on type, it carries either a novel id or a web address.
     */
    private String man_id;
    private int type;
    private String type_str;
    private int advertise_type;

    public String getTitle() {
        return title;
    }

    public String getCover() {
        return cover;
    }

    public String getMan_id() {
        return man_id;
    }

    public int getType() {
        return type;
    }

    public String getType_str() {
        return type_str;
    }

    public int getAdvertise_type() {
        return advertise_type;
    }
}
