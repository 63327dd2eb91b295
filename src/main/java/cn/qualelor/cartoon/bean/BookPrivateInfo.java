package cn.qualelor.cartoon.bean;

/**
 * 推荐作品条目（作品详情的一部分字段）
 */
public class BookPrivateInfo extends CartoonBookDetailInfo {
}
