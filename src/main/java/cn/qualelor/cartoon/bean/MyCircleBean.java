/*
 * Holds one page of joined circles: a cdn string, an end value for paging and the circle entries.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 我加入的圈子分页 {cdn, end, data}
 */
public class MyCircleBean implements Serializable {

    private String cdn;
    private int end;
    private List<MyJoinCircleBean> data;

    public String getCdn() {
        return cdn;
    }

    public int getEnd() {
        return end;
    }

    public List<MyJoinCircleBean> getData() {
        return data;
    }

}
