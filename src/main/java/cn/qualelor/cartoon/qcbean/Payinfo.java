/*
 * Read-only holder of one payment credential string, exposed through its getter.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 获取支付凭证的结果
 */
public class Payinfo implements Serializable {

    private String pay_ident;

    public String getPay_ident() {
        return pay_ident;
    }
}
