/*
 * Mutable holder for a post being composed, with a setter for every field. checkData decides
 * whether there is anything to post.
 */
package cn.qualelor.cartoon.bean;

import android.text.TextUtils;
import java.io.Serializable;
import java.util.List;

/**
 * 要发布的帖子: 文字、图片、标签、圈子
 */
public class UpLoadInfo implements Serializable {

    private int userid;
    private int thid;
    private String content;
    private List<String> imgPath;
    private String arr_tag;

    public int getUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public int getThid() {
        return thid;
    }

    public void setThid(int thid) {
        this.thid = thid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<String> getImgPath() {
        return imgPath;
    }

    public void setImgPath(List<String> imgPath) {
        this.imgPath = imgPath;
    }

    public String getArr_tag() {
        return arr_tag;
    }

    public void setArr_tag(String arr_tag) {
        this.arr_tag = arr_tag;
    }

    /** 有文字或图片时为 true */
    public boolean checkData() {
        // TextUtils.isEmpty treats null and "" alike. So content null with imgPath ["a.jpg"] gives
        // true, while content "" with a null or empty list gives false. Tags and ids are not
        // checked.
        return !TextUtils.isEmpty(content) || (imgPath != null && imgPath.size() > 0);
    }
}
