package cn.qualelor.cartoon.model;

import cn.qualelor.cartoon.api2.ApiUrls;

/**
 * 旧版页面使用的接口地址，与 ApiUrls 同一张地址表
 */
public class ApiUrls2 extends ApiUrls {
}
