/*
 * Public-field record for one square theme entry, read and written directly with no accessors.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 广场的一个主题(或大神): 标题、封面、作者
 */
public class ThemeData implements Serializable {

    public int id;
    public int userid;
    public String title;
    public String thumb;
    public String nickname;
    public String head;
}
