/*
 * Read-only comment record whose only mutable field is read_state, so a viewer can mark the
 * comment read locally with setRead_state.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 我的作品收到的一条评论: 评论人(username, head, 等级, user_type 2 为作者)、内容、楼层、时间(秒)、
 * 所在作品(bookid)、是否已读(read_state 1 已读)
 */
public class SquareCommentInfo implements Serializable {

    private int id;
    private int bookid;
    private String username;
    private String head;
    /**
     * Holds a nested MIneLevel object rather than text.
     */
    private MIneLevel user_lv_title;
    private int user_type;
    private String content;
    private int m_floor_id;
    /**
     * Seconds, so multiply by 1000 before handing it to APIs that take milliseconds; for example
     * 1000 seconds becomes 1000000 ms.
     */
    private long creat_at;
    private int read_state;

    public int getId() {
        return id;
    }

    public int getBookid() {
        return bookid;
    }

    public String getUsername() {
        return username;
    }

    public String getHead() {
        return head;
    }

    public MIneLevel getUser_lv_title() {
        return user_lv_title;
    }

    public int getUser_type() {
        return user_type;
    }

    public String getContent() {
        return content;
    }

    public int getM_floor_id() {
        return m_floor_id;
    }

    public long getCreat_at() {
        return creat_at;
    }

    public int getRead_state() {
        return read_state;
    }

    public void setRead_state(int read_state) {
        this.read_state = read_state;
    }
}
