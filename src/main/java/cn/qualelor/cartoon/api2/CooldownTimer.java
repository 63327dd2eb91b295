/*
 * Holds a countdown as two longs, a start moment and a remaining amount, each behind several
 * accessor names. getCurTime, getStartTime and getSavedAt all read curTime, and their setters all
 * write it; getTime, getRemainTime and getRemainingTime all read time, and their setters all write
 * it. Setting a value through one name therefore changes what every alias returns.
 */
package cn.qualelor.cartoon.api2;

import java.io.Serializable;

/**
 * 验证码倒计时：开始时刻与剩余毫秒
 */
public class CooldownTimer implements Serializable {

    private long curTime;
    private long time;

    public long getCurTime() {
        return curTime;
    }

    public void setCurTime(long curTime) {
        this.curTime = curTime;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getStartTime() {
        return curTime;
    }

    public void setStartTime(long startTime) {
        this.curTime = startTime;
    }

    public long getSavedAt() {
        return curTime;
    }

    public void setSavedAt(long savedAt) {
        this.curTime = savedAt;
    }

    public long getRemainTime() {
        return time;
    }

    public void setRemainTime(long remainTime) {
        this.time = remainTime;
    }

    public long getRemainingTime() {
        return time;
    }

    public void setRemainingTime(long remainingTime) {
        this.time = remainingTime;
    }
}
