/*
 * Holds one image attached to a comment: its thumbnail address and its width and height in pixels,
 * read only through getters.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 评论里的一张图: 地址与宽高(像素)
 */
public class CommentPic implements Serializable {
    private String thumb;
    private int w;
    private int h;

    public String getThumb() {
        return thumb;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }
}
