/*
 * The outer class has no fields of its own; it only holds ThemeData, a nested pair of public title
 * and thumb fields.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 作品详情页的专题
 */
public class BookDetailTheme implements Serializable {

    public static class ThemeData implements Serializable {

        public String title;
        public String thumb;
    }
}
