package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 收到的赞
 */
public class ZpThumbUpBean implements Serializable {
}
