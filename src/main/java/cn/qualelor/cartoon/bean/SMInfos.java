/*
 * Exposure record for one list section: a book id, the section tag and the ids that were on
 * screen, set by the caller through setters.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 一个栏目的曝光记录: 栏目标签和屏幕上看到的书号
 */
public class SMInfos implements Serializable {

    private int bookid;
    private String listTag;
    /**
     * Typed as Object, so ids of mixed types can be stored side by side.
     */
    private ArrayList<Object> displayedIds;

    public void setBookid(int bookid) {
        this.bookid = bookid;
    }

    public void setListTag(String listTag) {
        this.listTag = listTag;
    }

    public void setDisplayedIds(ArrayList<Object> displayedIds) {
        this.displayedIds = displayedIds;
    }
}
