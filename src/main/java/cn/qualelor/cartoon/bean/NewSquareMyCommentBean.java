/*
 * Holds one page of community comment messages, with start and end values and the comment entries.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 社区评论消息, 一页 {start: 本页起点, end: 下一页起点(0 为没有更多), data:[评论]}
 */
public class NewSquareMyCommentBean implements Serializable {

    private int start;
    private int end;
    private ArrayList<MyCommentItemBean> data;

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public ArrayList<MyCommentItemBean> getData() {
        return data;
    }
}
