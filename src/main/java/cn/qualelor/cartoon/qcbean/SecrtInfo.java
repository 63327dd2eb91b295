/*
 * Holds only a user id, fixed in the constructor, with no getter.
 */
package cn.qualelor.cartoon.qcbean;

/**
 * 获取支付凭证时加密发送的用户信息
 */
public class SecrtInfo {

    private int userid;

    public SecrtInfo(int userid) {
        this.userid = userid;
    }
}
