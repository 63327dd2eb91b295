/*
 * Read-only level reward: an integer amount whose unit depends on type, plus a description to
 * show.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 等级奖励，type 0 为代币，其他为积分
 */
public class RewardInfo implements Serializable {

    private int type;
    private int value;
    private String description;

    public int getType() {
        return type;
    }

    public int getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }
}
