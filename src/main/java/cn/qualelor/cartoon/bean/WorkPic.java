/*
 * Holds one picture of a work: ids, page number, thumbnail and full URLs, pixel size and a server
 * id. work_id and page can be set but have no getters. w and h can be read but have no setters, so
 * the size is fixed once loaded.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 作品的一张图片
 */
public class WorkPic implements Serializable {

    private int id;
    private int work_id;
    private int page;
    private String thumb;
    private String url;
    private int w;
    private int h;
    private int src_server_id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setWork_id(int work_id) {
        this.work_id = work_id;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returned as an int, unlike SquareThemeWork.getW, which widens to float.
     */
    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }

    public int getSrc_server_id() {
        return src_server_id;
    }

    public void setSrc_server_id(int src_server_id) {
        this.src_server_id = src_server_id;
    }
}
