/*
 * Search result page whose getters return start, end and the NovelDetailInfo list unchanged.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;
import java.util.List;

/**
 * 小说搜索结果，分页 {start, end, data}；end 为下一页的 start，0 表示没有更多
 */
public class NovelBookdetail implements Serializable {

    private int start;
    private int end;
    private List<NovelDetailInfo> data;

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public List<NovelDetailInfo> getData() {
        return data;
    }
}
