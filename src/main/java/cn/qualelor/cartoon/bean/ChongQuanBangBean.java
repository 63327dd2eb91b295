/*
 * Holds one page of a circle ranking: a cdn string, an int end and the CircleRankBean entries in
 * data, with getters only.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 圈子虫票榜 {cdn, end, data}
 */
public class ChongQuanBangBean implements Serializable {

    private String cdn;
    private int end;
    private List<CircleRankBean> data;

    public String getCdn() {
        return cdn;
    }

    public int getEnd() {
        return end;
    }

    public List<CircleRankBean> getData() {
        return data;
    }

}
