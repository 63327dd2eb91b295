/*
 * Read-only value for one novel hot search term: a numeric id and the name to display.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 小说热门搜索词
 */
public class NovelHotSearch implements Serializable {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
