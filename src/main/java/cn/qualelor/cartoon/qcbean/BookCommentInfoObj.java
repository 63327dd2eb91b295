/*
 * Serializable holder for a list of Comment objects, so a batch of comments can travel between
 * screens as one value.
 */
package cn.qualelor.cartoon.qcbean;

import cn.qualelor.cartoon.api2.Comment;

import java.io.Serializable;
import java.util.List;

/**
 * 评论框发出的评论, 随返回结果("bookCommentinfo")交给评论列表页插到列表里
 */
public class BookCommentInfoObj implements Serializable {

    private List<Comment> bookCommentInfos;

    public List<Comment> getBookCommentInfos() {
        return bookCommentInfos;
    }

    public void setBookCommentInfos(List<Comment> bookCommentInfos) {
        this.bookCommentInfos = bookCommentInfos;
    }
}
