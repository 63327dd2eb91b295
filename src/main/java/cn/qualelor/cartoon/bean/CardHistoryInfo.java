/*
 * One post-view record holding content, an insert time and a work id; top can be set but is not
 * read here. compareTo orders records by insert_time, largest first, so sorting a list puts the
 * newest record first.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 帖子浏览记录，新的在前
 */
public class CardHistoryInfo implements Serializable, Comparable<CardHistoryInfo> {

    private String content;
    private long insert_time;
    private int work_id;
    private int top;

    public String getContent() {
        return content;
    }

    public long getInsert_time() {
        return insert_time;
    }

    public void setInsert_time(long insert_time) {
        this.insert_time = insert_time;
    }

    public int getWork_id() {
        return work_id;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public CardHistoryInfo(String content, long insertTime, int workId) {
        this.content = content;
        this.insert_time = insertTime;
        this.work_id = workId;
    }

    @Override
    public int compareTo(CardHistoryInfo other) {
        // Comparing the times instead of subtracting them keeps the result at -1, 0 or 1 with no
        // long-to-int overflow. For example, times 200 and 100 give -1, placing 200 first, and
        // equal times give 0.
        return insert_time == other.insert_time ? 0 : (insert_time > other.insert_time ? -1 : 1);
    }
}
