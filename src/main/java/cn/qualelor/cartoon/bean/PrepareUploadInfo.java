/*
 * Holds what the server returns before a work upload: the user id, a work id, a page count, upload
 * server values, a test string and an upload status flag.
 */
package cn.qualelor.cartoon.bean;

/**
 * 上传作品前服务器分配的作品编号、页数和上传地址
 */
public class PrepareUploadInfo {

    private int userid;
    private String works_id;
    private int page_count;
    private String up_server;
    private String src_server_id;
    private String test;
    private int up_success;

    public int getUserid() {
        return userid;
    }

    public String getWorks_id() {
        return works_id;
    }

    public int getPage_count() {
        return page_count;
    }

    public String getUp_server() {
        return up_server;
    }

    public String getSrc_server_id() {
        return src_server_id;
    }

    public String getTest() {
        return test;
    }

    /** 服务器上已经有全部页时为 true */
    public boolean isUpSuccess() {
        // Only the value 1 counts as complete; 0 or any other value gives false.
        return up_success == 1;
    }
}
