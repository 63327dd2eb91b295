package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 流量上报的一项
 */
public class ZpToReportBead implements Serializable {


}
