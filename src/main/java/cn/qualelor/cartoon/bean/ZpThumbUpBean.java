/*
 * Holds one received like: who liked, which post and when. It has only getters and no setters or
 * constructor arguments, so its fields stay at their defaults unless something fills them by
 * reflection or by Java deserialization.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 收到的赞: 点赞人(userid, nickname, head)、被赞的帖子(work_id, content)、时间(秒)
 */
public class ZpThumbUpBean implements Serializable {

    private int userid;
    private String nickname;
    private String head;
    private int work_id;
    private String content;
    /**
     * Time of the like in seconds, so multiply by 1000 before passing it to millisecond-based date
     * APIs.
     */
    private long time;

    public int getUserid() {
        return userid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHead() {
        return head;
    }

    public int getWork_id() {
        return work_id;
    }

    public String getContent() {
        return content;
    }

    public long getTime() {
        return time;
    }
}
