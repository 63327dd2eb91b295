package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 接口返回的导航(启动)图, 字段与 SplashImgInfo 同名; img_type 1 为 image, 2 为 images
 */
public class GuideImage implements Serializable {
    public int id;
    public String thumb;
    public int max_second;
    public long op_time;
    public int max_num;
    public String value;
    public int type;
    public int pass;
    public int merchant_id;
    public int product_id;
    public int position_id;
    public int img_type;
}
