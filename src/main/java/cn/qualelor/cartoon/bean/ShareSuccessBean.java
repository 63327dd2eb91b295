/*
 * Reward after a share: get_coins is the coin count and get_score nests a level id.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 分享成功奖励：金币数和获得的积分/等级
 */
public class ShareSuccessBean implements Serializable {

    private int get_coins;
    private ShareSuccess get_score;

    public int getGet_coins() {
        return get_coins;
    }

    public ShareSuccess getGet_score() {
        return get_score;
    }

    public static class ShareSuccess implements Serializable {

        /**
         * The level id is a string, so parse it before comparing it numerically.
         */
        private String exp_lv_id;

        public String getExp_lv_id() {
            return exp_lv_id;
        }
    }
}
