/*
 * Read-only holder that pairs a CDN address with a list of ranked circles. With no setters, its
 * fields are filled only by reflection or deserialization.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 活跃圈子排行 {cdn, data}
 */
public class ActiveCircleInfo implements Serializable {

    private String cdn;
    private ArrayList<CircleRankBean> data;

    public String getCdn() {
        return cdn;
    }

    public ArrayList<CircleRankBean> getData() {
        return data;
    }

}
