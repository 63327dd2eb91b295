/*
 * Shelf list response wrapping NovelBookCollect entries behind a single getter.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;
import java.util.List;

/**
 * 书架列表 {data:[小说]}
 */
public class NovelCollectInfo implements Serializable {

    private List<NovelBookCollect> data;

    public List<NovelBookCollect> getData() {
        return data;
    }
}
