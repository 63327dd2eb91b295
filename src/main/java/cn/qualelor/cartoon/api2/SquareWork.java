/*
 * Holds one square work found by search. Its setters are named after the response keys, while its
 * getters use other names: getWorksId reads id, getIsPraise reads praised, getServerId reads
 * src_server_id and getPics reads work_pic. The page count is not exposed directly; getType turns
 * it into a one-page or multi-page value. Time and praise arrive as text and are returned
 * unchanged, so callers do any number parsing.
 */
package cn.qualelor.cartoon.api2;

import cn.qualelor.cartoon.bean.WorkPic;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 搜索到的广场作品; time 为秒, praise 为数字文本
 */
public class SquareWork implements Serializable {

    private int id;
    private int userid;
    private String author;
    private String head;
    private String content;
    private String thumb;
    private String time;
    /**
     * The praise count is kept as text, while praised is an int. getPraise returns it unparsed, so
     * a null or non-numeric value reaches callers as it is.
     */
    private String praise;
    private int praised;
    private String status;
    private String w;
    private String h;
    private String size;
    private int page_count;
    private int share_count;
    private int comment_num;
    private int danmu_count;
    private int src_server_id;
    /**
     * setWork_pic stores the given list and getPics returns that same reference, so a change made
     * through either side shows on both. The list stays null until setWork_pic is called.
     */
    private ArrayList<WorkPic> work_pic;

    public int getWorksId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getPraise() {
        return praise;
    }

    public void setPraise(String praise) {
        this.praise = praise;
    }

    public int getIsPraise() {
        return praised;
    }

    public void setPraised(int praised) {
        this.praised = praised;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setW(String w) {
        this.w = w;
    }

    public void setH(String h) {
        this.h = h;
    }

    public void setSize(String size) {
        this.size = size;
    }

    /** 单页作品为 1, 多页为 2 */
    public int getType() {
        // Any count other than exactly 1 counts as multi-page. A page_count of 1 gives 1, while 5,
        // 0 or an unset count gives 2.
        return page_count == 1 ? 1 : 2;
    }

    public void setPage_count(int page_count) {
        this.page_count = page_count;
    }

    public int getShareCount() {
        return share_count;
    }

    public void setShare_count(int share_count) {
        this.share_count = share_count;
    }

    public int getCommentCount() {
        return comment_num;
    }

    public void setComment_num(int comment_num) {
        this.comment_num = comment_num;
    }

    public void setDanmu_count(int danmu_count) {
        this.danmu_count = danmu_count;
    }

    public int getServerId() {
        return src_server_id;
    }

    public void setSrc_server_id(int src_server_id) {
        this.src_server_id = src_server_id;
    }

    public ArrayList<WorkPic> getPics() {
        return work_pic;
    }

    public void setWork_pic(ArrayList<WorkPic> work_pic) {
        this.work_pic = work_pic;
    }
}
