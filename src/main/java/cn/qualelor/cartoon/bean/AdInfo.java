/*
 * Plain record of one ad with public fields, including merchant, product and position ids as ints.
 * It has no accessors and no checks, so callers read and write the fields directly.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 广告位信息（ad_chart 表一行 / 广告接口）
 */
public class AdInfo implements Serializable {

    public int id;
    public String title;
    public int type;
    public String value;
    public String thumb;
    public String local_thumb;
    public int merchant_id;
    public int product_id;
    public int position_id;
}
