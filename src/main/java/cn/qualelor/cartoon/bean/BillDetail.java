/*
 * Read-only detail of one bill with no setters. The order number and the coin change are kept as
 * text and returned unparsed, while committime is a long.
 */
package cn.qualelor.cartoon.bean;

/**
 * 一条账单的详情: 订单号、说明、书币变动与提交时间(秒)
 */
public class BillDetail {
    private String order_sn;
    private String description;
    private String coin;
    private long committime;

    public String getOrder_sn() {
        return order_sn;
    }

    public String getDescription() {
        return description;
    }

    public String getCoin() {
        return coin;
    }

    public long getCommittime() {
        return committime;
    }
}
