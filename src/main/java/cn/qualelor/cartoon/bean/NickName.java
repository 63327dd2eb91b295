/*
 * Holds a nickname together with a start time and the interval in seconds that must pass before it
 * can be changed again.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 昵称及修改间隔（秒）
 */
public class NickName implements Serializable {

    private String nickname;
    private int start_time;
    private int space;

    public String getNickname() {
        return nickname;
    }

    public int getStart_time() {
        return start_time;
    }

    public int getSpace() {
        return space;
    }
}
