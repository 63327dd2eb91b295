/*
 * Read-only bill row with no setters. coin is kept as text and returned unparsed, and times is
 * held as a long.
 */
package cn.qualelor.cartoon.bean;

/**
 * 账单列表的一条记录: 编号、标题、书币变动与时间(秒)
 */
public class Bill {
    private int id;
    private String title;
    private String coin;
    private long times;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCoin() {
        return coin;
    }

    public long getTimes() {
        return times;
    }
}
