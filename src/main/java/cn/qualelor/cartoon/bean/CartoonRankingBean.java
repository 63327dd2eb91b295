/*
 * Holds one page of the ranking list: end is kept as the raw string from the response, and data
 * holds the works, each a full CartoonBookDetailInfo.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 排行榜一页 {end, data:[作品]}
 */
public class CartoonRankingBean implements Serializable {

    private String end;
    private List<CartoonBookDetailInfo> data;

    public String getEnd() {
        return end;
    }

    public List<CartoonBookDetailInfo> getData() {
        return data;
    }
}
