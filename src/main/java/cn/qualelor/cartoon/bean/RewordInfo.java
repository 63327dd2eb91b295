/*
 * Holds one reward's description text, read-only through its getter.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 召回礼包中的奖励
 */
public class RewordInfo implements Serializable {

    private String description;

    public String getDescription() {
        return description;
    }
}
