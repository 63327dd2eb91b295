/*
 * Wraps a browsing-history response whose data list holds one reading-progress entry per item;
 * getData may return null.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 漫画浏览历史 {data:[阅读进度]}
 */
public class CartoonBookHistoryBean implements Serializable {

    private List<CartoonBookReadStateInfo> data;

    public List<CartoonBookReadStateInfo> getData() {
        return data;
    }
}
