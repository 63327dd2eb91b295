/*
 * Read-only topic page: cover thumb, description and a list of NovelDetailInfo entries, with start
 * and end bounding this page so the next request can continue from end.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;
import java.util.List;

/**
 * 专题：题图、说明和专题下的小说，分页 {start, end}
 */
public class TopicInfo implements Serializable {

    private String thumb;
    private String description;
    private int start;
    private int end;
    private List<NovelDetailInfo> data;

    public String getThumb() {
        return thumb;
    }

    public String getDescription() {
        return description;
    }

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
