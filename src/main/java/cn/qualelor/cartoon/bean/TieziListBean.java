/*
 * Read-only page of posts bounded by start and end markers. getData returns the stored list, which
 * is null if none was set.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 帖子列表 {start, end, data:[帖子]}
 */
public class TieziListBean implements Serializable {

    private int start;
    private int end;
    private ArrayList<CircleDetailPostInfo> data;

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public ArrayList<CircleDetailPostInfo> getData() {
        return data;
    }
}
