/*
 * Holds top-up options: one int extra_ratio for the whole response and the PayBean entries in
 * data.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 充值档位 {extra_ratio, data:[档位]}
 */
public class ChangeGoodsBean implements Serializable {

    private int extra_ratio;
    private ArrayList<PayBean> data;

    public int getExtra_ratio() {
        return extra_ratio;
    }

    public ArrayList<PayBean> getData() {
        return data;
    }
}
