/*
 * Holds the coin balance the server returns after a payment result is submitted.
 */
package cn.qualelor.cartoon.bean;

/**
 * 充值结果提交成功后服务器回传的书币余额
 */
public class PayComplete {
    private String cur_coin;

    public String getCur_coin() {
        return cur_coin;
    }
}
