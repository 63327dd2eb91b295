/*
 * Splash image record with public fields and no accessors, so callers read and write each column
 * directly.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 启动页图片（guide_splash 表一行）
 */
public class SplashImgInfo implements Serializable {

    public int id;
    public String thumb;
    public String local_url;
    /**
     * max_second, max_num and op_time are plain numbers; this class sets no limits on them.
     */
    public int max_second;
    public long op_time;
    public int max_num;
    public String value;
    public int type;
    public int pass;
    public int merchant_id;
    public int product_id;
    public int position_id;
}
