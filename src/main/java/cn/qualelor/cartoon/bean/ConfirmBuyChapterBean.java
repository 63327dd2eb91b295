/*
 * Holds the ids of the chapters returned by a chapter purchase, as a list read through one getter.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 购买章节的结果：买到的章节 id
 */
public class ConfirmBuyChapterBean implements Serializable {

    private ArrayList<Integer> cid;

    public ArrayList<Integer> getCid() {
        return cid;
    }
}
