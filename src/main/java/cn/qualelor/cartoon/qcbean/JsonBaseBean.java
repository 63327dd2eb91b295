/*
 * Generic paged envelope holding an integer end and a payload of type T, read through getters
 * only.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 分页列表 {end, data}
 */
public class JsonBaseBean<T> implements Serializable {

    private int end;
    private T data;

    public int getEnd() {
        return end;
    }

    public T getData() {
        return data;
    }
}
