/*
 * Mutable gender option with a label id and name; unlike SexInfoObj it has setters, so callers can
 * build or edit options directly.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 性别选项
 */
public class SexInfo implements Serializable {

    private int label_id;
    private String labelname;

    public int getLabel_id() {
        return label_id;
    }

    public void setLabel_id(int label_id) {
        this.label_id = label_id;
    }

    public String getLabelname() {
        return labelname;
    }

    public void setLabelname(String labelname) {
        this.labelname = labelname;
    }
}
