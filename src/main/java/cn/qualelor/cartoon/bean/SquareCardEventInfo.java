/*
 * Immutable snapshot of a post card's like count and state, comment count, list position, work id
 * and two flags, built in one constructor call so a list can update the matching row.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 帖子详情返回列表时带回的点赞/评论/关注状态
 */
public class SquareCardEventInfo implements Serializable {

    private int support;
    private boolean praise;
    private int comment_num;
    private int position;
    private int work_id;
    private boolean fromNotice;
    private boolean userConcern;

    public int getSupport() {
        return support;
    }

    public int getComment_num() {
        return comment_num;
    }

    public int getPosition() {
        return position;
    }

    public int getWork_id() {
        return work_id;
    }

    /**
     * Parameter order matters: support, praise, commentNum, position, workId, fromNotice,
     * userConcern; the ints commentNum, position and workId are easy to swap without a compile
     * error.
     */
    public SquareCardEventInfo(int support, boolean praise, int commentNum, int position,
            int workId, boolean fromNotice, boolean userConcern) {
        this.support = support;
        this.praise = praise;
        this.comment_num = commentNum;
        this.position = position;
        this.work_id = workId;
        this.fromNotice = fromNotice;
        this.userConcern = userConcern;
    }

    /**
     * Accessors for the three booleans use is_ names, while the int fields use get names.
     */
    public boolean is_praise() {
        return praise;
    }

    public boolean is_from_notice() {
        return fromNotice;
    }

    public boolean is_user_concern() {
        return userConcern;
    }
}
