/*
 * Generic response envelope holding a status code, a message and a payload of type T, exposed
 * through getters only.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 接口返回的外层 {code, msg, data}
 */
public class BaseBean<T> implements Serializable {

    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
