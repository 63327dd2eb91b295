/*
 * Wraps the nickname responses: a status code, a message and the NickName data.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 修改昵称/昵称修改时间接口返回
 */
public class NickNameBean implements Serializable {

    private int code;
    private String msg;
    private NickName data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public NickName getData() {
        return data;
    }
}
