/*
 * Book id and relative image url, exposed through getters only.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 小说插图；url 接在接口给的 src_host 后面
 */
public class BookImageBean implements Serializable {

    private int bookid;
    private String url;

    public int getBookid() {
        return bookid;
    }

    public String getUrl() {
        return url;
    }
}
