/*
 * Holds a novel's illustration list together with the host string for their sources.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;
import java.util.List;

/**
 * 小说的插图 {src_host, data}
 */
public class NovelDetailPic implements Serializable {

    public String src_host;
    public List<BookImageBean> data;
}
