/*
 * Holds the name of one label attached to a collected work, read only through its getter.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 收藏作品的标签
 */
public class CollBookLabInfo implements Serializable {

    private String labelname;

    public String getLabelname() {
        return labelname;
    }
}
