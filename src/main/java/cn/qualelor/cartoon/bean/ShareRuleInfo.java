/*
 * Holds the prize amount from a share rule, read-only.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 分享奖励规则
 */
public class ShareRuleInfo implements Serializable {

    private int prize;

    public int getPrize() {
        return prize;
    }
}
