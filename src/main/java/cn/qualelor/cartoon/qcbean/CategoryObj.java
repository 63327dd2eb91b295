/*
 * Category list response holding src_host and a list of Categroyinfo entries, read through
 * getters.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;
import java.util.List;

/**
 * 分类标签列表 {src_host, data}
 */
public class CategoryObj implements Serializable {

    private String src_host;
    private List<Categroyinfo> data;

    public String getSrc_host() {
        return src_host;
    }

    public List<Categroyinfo> getData() {
        return data;
    }
}
