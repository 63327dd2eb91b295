package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 点赞结果
 */
public class PraiseInfo implements Serializable {


}
