/*
 * Holds the id of the collection record created when a work is collected.
 */
package cn.qualelor.cartoon.bean;

/**
 * 收藏作品的结果: 收藏记录的编号
 */
public class CollectResult {

    public int cid;
}
