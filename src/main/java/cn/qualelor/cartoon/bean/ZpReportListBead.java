/*
 * Read-only report item naming the reported target by type and id. It also holds a comment id, a
 * nickname, an avatar, content and a cause string.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 圈子举报的一项: 被举报的帖子或评论; 已删除列表里 id 为删除记录的 id
 */
public class ZpReportListBead implements Serializable {

    private int id;
    /**
     * target_type and target_id together identify what was reported, while comment_id is kept
     * separately.
     */
    private int target_type;
    private int target_id;
    private int comment_id;
    private String nickname;
    private String head;
    private String content;
    private String cause;

    public int getId() {
        return id;
    }

    public int getTarget_type() {
        return target_type;
    }

    public int getTarget_id() {
        return target_id;
    }

    public int getComment_id() {
        return comment_id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHead() {
        return head;
    }

    public String getContent() {
        return content;
    }

    public String getCause() {
        return cause;
    }

}
