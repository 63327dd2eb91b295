/*
 * Wraps one long birthday value with a getter only; it stays 0 unless filled from outside.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 生日（秒为单位的时间戳）
 */
public class Birthday implements Serializable {

    private long birthday;

    public long getBirthday() {
        return birthday;
    }
}
