/*
 * Read-only category label: a numeric class id plus its display name.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 条漫的分类标签
 */
public class StripManLable implements Serializable {

    private int class_id;
    private String class_name;

    public int getClass_id() {
        return class_id;
    }

    public String getClass_name() {
        return class_name;
    }
}
