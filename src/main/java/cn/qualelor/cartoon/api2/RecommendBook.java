package cn.qualelor.cartoon.api2;

import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;

/**
 * 漫画首页"主编推荐"位上的一本书。
 */
public class RecommendBook extends CartoonBookDetailInfo {
}
