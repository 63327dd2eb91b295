/*
 * One page image of a chapter. id, size, n_size and l_size have only getters, while carid, image,
 * page, total, index and quality also have setters, so these can be changed after the object is
 * built. danmaCount has a setter but no getter here.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 章节的一页图片
 */
public class BookImageInfo implements Serializable {

    private int id;
    private int carid;
    private String image;
    /**
     * The three size values are text returned unparsed, so callers convert them before doing any
     * arithmetic.
     */
    private String size;
    private String n_size;
    private String l_size;
    private int page;
    private int total;
    /**
     * index and page are separate ints, both settable, and neither is checked against total.
     */
    private int index;
    private int quality;
    private int danmaCount;

    public int getId() {
        return id;
    }

    public int getCarid() {
        return carid;
    }

    public void setCarid(int carid) {
        this.carid = carid;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getSize() {
        return size;
    }

    public String getN_size() {
        return n_size;
    }

    public String getL_size() {
        return l_size;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setDanmaCount(int danmaCount) {
        this.danmaCount = danmaCount;
    }
}
