/*
 * Comic chapter list response holding a cdn string, an integer lock_type and the chapters as
 * CartoonBookChapterInfo objects, all read through getters.
 */
package cn.qualelor.cartoon.qcbean;

import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * 漫画章节列表 {cdn, lock_type, data:[章节]}
 */
public class CartoonChapterObj implements Serializable {

    private String cdn;
    private int lock_type;
    private ArrayList<CartoonBookChapterInfo> data;

    public String getCdn() {
        return cdn;
    }

    public int getLock_type() {
        return lock_type;
    }

    public ArrayList<CartoonBookChapterInfo> getData() {
        return data;
    }
}
