package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 设置圈子热门结果
 */
public class SetCircleHotInfo implements Serializable {


}
