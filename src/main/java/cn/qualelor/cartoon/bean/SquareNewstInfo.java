/*
 * Plaza work record that serves both works from the server and local works not yet uploaded.
 * Server-style fields (ids, author, text, counts, status, pictures) sit beside local-only ones
 * (path, themeId, rowId, isLocal), and every field except rowId has a setter. getVIP forwards a
 * level to LevelUtils and does not read this object.
 */
package cn.qualelor.cartoon.bean;

import cn.qualelor.cartoon.util2.LevelUtils;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * 广场作品；isLocal 为尚未上传完成的本地作品
 */
public class SquareNewstInfo implements Serializable {

    /**
     * A fresh instance has id 0 until setId is called.
     */
    private int id;
    private int userid;
    private String author;
    private String head;
    private String content;
    private String thumb;
    /**
     * A long, unlike SquareDSWork where time is a string, so it can be compared directly.
     */
    private long time;
    /**
     * praise is the count and praised a separate int; both have setters so a like can update them
     * in place, e.g. praise 10 to 11 and praised 0 to 1.
     */
    private int praise;
    private int praised;
    private int comment_num;
    private int share_count;
    private int page_count;
    private int danmu_count;
    private int src_server_id;
    /**
     * An int code with no meaning fixed in this class.
     */
    private int status;
    private ArrayList<WorkPic> work_pic;
    /**
     * path, themeId, rowId and isLocal are plain fields with no link to the server fields; setting
     * isLocal changes none of the others.
     */
    private String path;
    private String themeId;
    /**
     * Read-only from outside this class: there is a getter but no setter.
     */
    private int rowId;
    private boolean isLocal;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserid() {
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

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getPraise() {
        return praise;
    }

    public void setPraise(int praise) {
        this.praise = praise;
    }

    public int getPraised() {
        return praised;
    }

    public void setPraised(int praised) {
        this.praised = praised;
    }

    public int getComment_num() {
        return comment_num;
    }

    public void setComment_num(int comment_num) {
        this.comment_num = comment_num;
    }

    public int getShare_count() {
        return share_count;
    }

    public void setShare_count(int share_count) {
        this.share_count = share_count;
    }

    public int getPage_count() {
        return page_count;
    }

    public void setPage_count(int page_count) {
        this.page_count = page_count;
    }

    public int getDanmu_count() {
        return danmu_count;
    }

    public void setDanmu_count(int danmu_count) {
        this.danmu_count = danmu_count;
    }

    public int getSrc_server_id() {
        return src_server_id;
    }

    public void setSrc_server_id(int src_server_id) {
        this.src_server_id = src_server_id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public ArrayList<WorkPic> getWork_pic() {
        return work_pic;
    }

    /**
     * Stores the given list reference, not a copy, so later edits to that list show through
     * getWork_pic.
     */
    public void setWork_pic(ArrayList<WorkPic> work_pic) {
        this.work_pic = work_pic;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThemeId() {
        return themeId;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }

    public int getRowId() {
        return rowId;
    }

    /**
     * False by default, so an instance counts as a server work until setIsLocal(true) is called.
     */
    public boolean isLocal() {
        return isLocal;
    }

    public void setIsLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public int getVIP(int level) {
        // Returns LevelUtils.getLevelIcon for the level passed in; userid and the other fields
        // play no part.
        return LevelUtils.getLevelIcon(level);
    }
}
