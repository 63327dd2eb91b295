/*
 * Purchase result holding an integer is_activation plus the strings fans_name and cur_title,
 * exposed through getters only.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 道具购买结果
 */
public class ConfirmPayInfo implements Serializable {

    private int is_activation;
    private String fans_name;
    private String cur_title;

    public int getIs_activation() {
        return is_activation;
    }

    public String getFans_name() {
        return fans_name;
    }

    public String getCur_title() {
        return cur_title;
    }
}
