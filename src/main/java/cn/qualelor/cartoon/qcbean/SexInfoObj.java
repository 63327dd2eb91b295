/*
 * Read-only holder for a single label id.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 用户当前的性别标签
 */
public class SexInfoObj implements Serializable {

    private int label_id;

    public int getLabel_id() {
        return label_id;
    }
}
