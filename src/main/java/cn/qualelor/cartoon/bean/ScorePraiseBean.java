/*
 * Read-only reply to a like toggle on a rating, carrying the new state and the count.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 评分点赞结果：type 1 已赞，0 未赞；support 为点赞数
 */
public class ScorePraiseBean implements Serializable {

    private int type;
    private int support;

    public int getType() {
        return type;
    }

    public int getSupport() {
        return support;
    }
}
