/*
 * Read-only response envelope with an int code, msg text and a nested Birthday. getData returns
 * null when no data object was filled.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 获取/设置生日接口返回
 */
public class BirthdayBean implements Serializable {

    private int code;
    private String msg;
    private Birthday data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Birthday getData() {
        return data;
    }
}
