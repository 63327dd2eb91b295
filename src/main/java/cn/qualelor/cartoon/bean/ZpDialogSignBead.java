/*
 * Read-only check-in result. It holds a sign count, a supplement value, a nested score and
 * experience gain, coin and item gains, and a list of reward configs, each with a number and two
 * image strings.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 签到结果
 */
public class ZpDialogSignBead implements Serializable {

    private int sign_nums;
    private int supplement;
    private GetScore get_score;
    private int get_coins;
    private int get_item;
    private List<Get_config> get_config;

    public int getSign_nums() {
        return sign_nums;
    }

    public int getSupplement() {
        return supplement;
    }

    /**
     * Returns null when no score object was set, so callers must check it before reading add_score
     * or add_exp.
     */
    public GetScore getGet_score() {
        return get_score;
    }

    public int getGet_coins() {
        return get_coins;
    }

    public int getGet_item() {
        return get_item;
    }

    public List<Get_config> getGet_config() {
        return get_config;
    }

    /**
     * 签到获得的积分和经验
     */
    public static class GetScore implements Serializable {

        private int add_score;
        private int add_exp;

        public int getAdd_score() {
            return add_score;
        }

        public int getAdd_exp() {
            return add_exp;
        }
    }

    public static class Get_config implements Serializable {

        /**
         * number is a String, not an int, so it is shown as is or parsed as the caller needs.
         */
        private String number;
        private String img_url;
        private String img_url2;

        public String getNumber() {
            return number;
        }

        public String getImg_url() {
            return img_url;
        }

        public String getImg_url2() {
            return img_url2;
        }
    }
}
