/*
 * Read-only page of reward records; unlike most of these holders it is not Serializable, so it
 * cannot be put into an Intent as a Serializable extra.
 */
package cn.qualelor.cartoon.qcbean;

import cn.qualelor.cartoon.bean.CoinGive;

import java.util.List;

/**
 * 一页打赏记录 {start: 本页起点, end: 下一页起点, data: [记录]}
 */
public class UserGiveInfoObj {
    private int start;
    private int end;
    private List<CoinGive> data;

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public List<CoinGive> getData() {
        return data;
    }
}
