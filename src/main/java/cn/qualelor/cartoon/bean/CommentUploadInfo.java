/*
 * Carries a comment about to be posted on a work: the author id, work id, text, device id, a page
 * count and the local paths of attached images.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 要发表的帖子评论: 文字和图片
 */
public class CommentUploadInfo implements Serializable {

    private int userid;
    private int work_id;
    private String content;
    private String deviceid;
    /**
     * page_count is a separate field and is not derived from imgPath here, so callers must set
     * both and keep them consistent; for three images, set page_count to 3 as well.
     */
    private int page_count;
    private List<String> imgPath;

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public int getWork_id() {
        return work_id;
    }

    public void setWork_id(int work_id) {
        this.work_id = work_id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public int getPage_count() {
        return page_count;
    }

    public void setPage_count(int page_count) {
        this.page_count = page_count;
    }

    public List<String> getImgPath() {
        return imgPath;
    }

    /**
     * The setter stores the list reference itself, so later changes to that list by the caller
     * also show through getImgPath.
     */
    public void setImgPath(List<String> imgPath) {
        this.imgPath = imgPath;
    }

}
