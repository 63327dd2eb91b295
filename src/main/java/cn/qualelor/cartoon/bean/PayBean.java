/*
 * Describes one top-up option: the coins granted, the price, a description and a reward amount
 * with its description.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 充值档位
 */
public class PayBean implements Serializable {

    private int coin;
    private int price;
    private String new_description;
    private int recharge_reward;
    private String recharge_reward_dec;

    public int getCoin() {
        return coin;
    }

    public int getPrice() {
        return price;
    }

    public String getNew_description() {
        return new_description;
    }

    public int getRecharge_reward() {
        return recharge_reward;
    }

    public String getRecharge_reward_dec() {
        return recharge_reward_dec;
    }
}
