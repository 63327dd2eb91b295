package cn.qualelor.cartoon.bean;

import java.util.List;

/**
 * 推荐主题列表, 封面地址以 cdn 为前缀
 */
public class SquareTheme {

    public List<ThemeData> data;
    public String cdn;
}
