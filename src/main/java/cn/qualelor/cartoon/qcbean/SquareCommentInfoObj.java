/*
 * Page of comments: getData holds this page's entries and getEnd the cursor for the following
 * request.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;
import java.util.List;

/**
 * 我的作品收到的评论, 一页 {end: 下一页起点, data:[评论]}
 */
public class SquareCommentInfoObj implements Serializable {

    private int end;
    private List<SquareCommentInfo> data;

    public int getEnd() {
        return end;
    }

    public List<SquareCommentInfo> getData() {
        return data;
    }
}
