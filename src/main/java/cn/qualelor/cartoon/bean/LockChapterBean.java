/*
 * Holds a chapter's content response: its page images in data, an is_reduce value and the pay
 * popup data in pop_data.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 章节内容 {data:[页], is_reduce, pop_data}
 */
public class LockChapterBean implements Serializable {

    private ArrayList<BookImageInfo> data;
    private int is_reduce;
    private PayDialogBean pop_data;

    public ArrayList<BookImageInfo> getData() {
        return data;
    }

    public int getIs_reduce() {
        return is_reduce;
    }

    public PayDialogBean getPop_data() {
        return pop_data;
    }
}
