/*
 * One page of auto-unlock items: end is an int returned alongside the list, and data is null until
 * something fills it.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 自动解锁列表
 */
public class AutoLockBean implements Serializable {

    private int end;
    private ArrayList<AutoLockItem> data;

    public int getEnd() {
        return end;
    }

    public ArrayList<AutoLockItem> getData() {
        return data;
    }
}
