/*
 * Holds one page of novel recommendations for an empty collection, with end and the novel entries.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 收藏为空时的小说推荐 {end, data:[小说]}，end 为下一页的起始位置
 */
public class NovCollRecomInfo implements Serializable {

    private int end;
    private List<NovRecomBook> data;

    public int getEnd() {
        return end;
    }

    public List<NovRecomBook> getData() {
        return data;
    }
}
