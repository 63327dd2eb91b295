/*
 * Holds one page of the user's circles: a cdn string, an int end and the MyChongQuanBean entries
 * in data, with getters only.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 我加入的圈子列表 {cdn, end, data}
 */
public class CircleUserBean implements Serializable {

    private String cdn;
    private int end;
    private ArrayList<MyChongQuanBean> data;

    public String getCdn() {
        return cdn;
    }

    public int getEnd() {
        return end;
    }

    public ArrayList<MyChongQuanBean> getData() {
        return data;
    }

}
