/*
 * Read-only entry with an int id cid, its title ctitle and a float discount. None of these fields
 * has a setter.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 自动解锁的作品
 */
public class AutoLockItem implements Serializable {

    private int cid;
    private String ctitle;
    private float discount;

    public int getCid() {
        return cid;
    }

    public String getCtitle() {
        return ctitle;
    }

    public float getDiscount() {
        return discount;
    }
}
