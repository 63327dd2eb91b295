/*
 * Describes one bullet comment placed on a given image of a given chapter of a comic, with its
 * sender, text, an rgb value and a time. content is the only field with a getter; every other
 * field is only set.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 一条弹幕: 发在某本漫画某话的某张图上
 */
public class DanmuBean implements Serializable {

    private int user_id;
    private int cid;
    private int comic_id;
    private int imgid;
    private String content;
    /**
     * The rgb value is kept as a single int.
     */
    private int rgb;
    private long time;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public void setComic_id(int comic_id) {
        this.comic_id = comic_id;
    }

    public void setImgid(int imgid) {
        this.imgid = imgid;
    }

    public void setRgb(int rgb) {
        this.rgb = rgb;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
