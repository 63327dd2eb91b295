/*
 * Label id and name pair for a hot category, read through getters only.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 热门分类标签
 */
public class CategroyHotInfo implements Serializable {

    private int label_id;
    private String labelname;

    public int getLabel_id() {
        return label_id;
    }

    public String getLabelname() {
        return labelname;
    }
}
