package cn.qualelor.cartoon.api2;

/**
 * 素材搜索搜到的一本漫画
 */
public class SearchMaterialItem extends MaterialItem2 {
}
