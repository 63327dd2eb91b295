/*
 * Result values of adding a book to the shelf, kept as public fields with no accessors.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 加入书架的结果
 */
public class NovelAddCollect implements Serializable {

    public long adddate;
    public int coid;
    public long hit_time;
    public int push;
}
