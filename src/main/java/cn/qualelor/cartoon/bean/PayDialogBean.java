/*
 * Holds the data for a chapter purchase popup: coin balance, a coin limit, price and discount
 * values, an auto flag, two timestamps and the locked pages in lock_data. coin and is_auto have
 * setters, so they can be changed on the client after loading; every other field is read-only.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 章节付费弹窗数据 pop_data
 */
public class PayDialogBean implements Serializable {

    private int coin;
    private int limit_coin;
    private int price;
    /**
     * discount is a double while price and discount_sale are ints, and no price is computed from
     * them here.
     */
    private double discount;
    private int discount_sale;
    private int is_auto;
    private long cur_tt;
    private long charge_end;
    private LockData lock_data;

    public int getCoin() {
        return coin;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public int getLimit_coin() {
        return limit_coin;
    }

    public int getPrice() {
        return price;
    }

    public double getDiscount() {
        return discount;
    }

    public int getDiscount_sale() {
        return discount_sale;
    }

    public int getIs_auto() {
        return is_auto;
    }

    public void setIs_auto(int is_auto) {
        this.is_auto = is_auto;
    }

    public long getCur_tt() {
        return cur_tt;
    }

    public long getCharge_end() {
        return charge_end;
    }

    public LockData getLock_data() {
        return lock_data;
    }

    /**
     * Pairs a page value with a list of page images, read through two getters.
     */
    public static class LockData implements Serializable {

        private int page;
        private ArrayList<BookImageInfo> data;

        public int getPage() {
            return page;
        }

        public ArrayList<BookImageInfo> getData() {
            return data;
        }
    }
}
