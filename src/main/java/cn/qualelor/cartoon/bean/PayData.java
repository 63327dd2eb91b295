/*
 * Holds a top-up order: order number, pre-order id, pay type and the extra parameters used to
 * start payment, plus a result string.
 */
package cn.qualelor.cartoon.bean;

import java.util.Map;

/**
 * 充值下单返回的订单: 订单号、预下单号、支付方式与调起支付要用的参数(extra);
 * result 为支付宝支付后回传的结果串
 */
public class PayData {
    private String order;
    private String preid;
    private int pay_type;
    private Map<String, String> extra;
    private String result;

    public String getOrder() {
        return order;
    }

    public String getPreid() {
        return preid;
    }

    public int getPay_type() {
        return pay_type;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    public String getResult() {
        return result;
    }

    /**
     * result is the only settable field; it is filled after payment and read back through
     * getResult.
     */
    public void setResult(String result) {
        this.result = result;
    }
}
