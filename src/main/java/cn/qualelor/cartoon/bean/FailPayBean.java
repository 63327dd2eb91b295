/*
 * Records a top-up whose result was not reported: user id, pre-order id, order number and type,
 * each fixed once by the constructor.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 未上报成功的充值（fail_paylist 表一行）
 */
public class FailPayBean implements Serializable {

    private int userid;
    private int preid;
    private String order;
    private int type;

    public int getUserid() {
        return userid;
    }

    public int getPreid() {
        return preid;
    }

    public String getOrder() {
        return order;
    }

    public int getType() {
        return type;
    }

    /**
     * There are no setters, so every field keeps the value passed here for the object's whole
     * life.
     */
    public FailPayBean(int userid, int preid, String order, int type) {
        this.userid = userid;
        this.preid = preid;
        this.order = order;
        this.type = type;
    }
}
