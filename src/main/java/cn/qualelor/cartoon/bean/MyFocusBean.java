/*
 * Holds one page of followed users: start and end values and the user entries.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 我的关注列表
 */
public class MyFocusBean implements Serializable {

    private int start;
    private int end;
    private ArrayList<NewSquareFocusBean> data;

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public ArrayList<NewSquareFocusBean> getData() {
        return data;
    }
}
