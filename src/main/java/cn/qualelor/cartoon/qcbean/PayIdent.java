/*
 * Holds one payment credential string, set once in the constructor, with no getter.
 */
package cn.qualelor.cartoon.qcbean;

/**
 * 解密后的支付凭证，转成 json 后加密发送
 */
public class PayIdent {

    private String pay_ident;

    public PayIdent(String payIdent) {
        this.pay_ident = payIdent;
    }
}
