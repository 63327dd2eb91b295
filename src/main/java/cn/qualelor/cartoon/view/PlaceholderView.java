package cn.qualelor.cartoon.view;

/**
 * 占位界面的视图接口(没有要显示的数据)。
 */
public interface PlaceholderView {
}
