/*
 * Holds a work_num string and the list of CircleDetailPostInfo posts in data, with getters only.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 作品所在圈子的帖子 {work_num, data:[帖子]}
 */
public class CircleDetailsPostBean implements Serializable {

    private String work_num;
    private ArrayList<CircleDetailPostInfo> data;

    public String getWork_num() {
        return work_num;
    }

    public ArrayList<CircleDetailPostInfo> getData() {
        return data;
    }
}
