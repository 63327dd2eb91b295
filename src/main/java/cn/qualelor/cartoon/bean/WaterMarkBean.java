/*
 * Read-only wrapper around a single int watermark setting, which is 0 when not set.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 水印设置
 */
public class WaterMarkBean implements Serializable {

    private int mark_set;

    public int getMark_set() {
        return mark_set;
    }
}
