/*
 * Wraps the single top_index int sent back by the server; with no setter, it stays 0 unless filled
 * from outside.
 */
package cn.qualelor.cartoon.bean;

/**
 * 作者置顶/取消置顶评论后服务器回传的置顶序号
 */
public class AuthorManagerCommentInfo {
    private int top_index;

    public int getTop_index() {
        return top_index;
    }
}
