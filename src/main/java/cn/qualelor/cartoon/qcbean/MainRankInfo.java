/*
 * Ranking entry with an id, name, description and relative picture path, exposed through getters
 * only.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 小说排行榜单：id 为榜单类型（0 人气榜 1 轻小说榜 2 宅文榜 3 女频榜），pic_url 接在 src_host 后面
 */
public class MainRankInfo implements Serializable {

    private int id;
    private String name;
    private String description;
    private String pic_url;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPic_url() {
        return pic_url;
    }
}
