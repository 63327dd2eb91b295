/*
 * Mutable description of one reader page, filled through setters while chapter text is split into
 * pages. A page records which book, volume and chapter it belongs to (bid, sid, cid) and its
 * position, and holds either text lines or an image path depending on its type. The two lists are
 * created up front and handed out directly, so callers add to them in place instead of replacing
 * them.
 */
package cn.qualelor.cartoon.qcbean;

import java.util.ArrayList;

/**
 * 阅读器的一页：type 0 为文字页，1 为插图页，2 为没有内容的占位页（章节未能下载）。
 * index 为本页在本章中的序号，chapterNumber 为本章在目录中的位置，paragraphlist 为本页包含的段落序号，
 * startLineParagraphNum 为本页第一行所在的段落。
 */
public class PageBean {

    private int bid;
    private int cid;
    private int sid;
    private String chapterName;
    private int chapterNumber;
    private int index;
    private int pagecount;
    private int type;
    private boolean flag;
    /**
     * Initialised here and given no setter, so getParagraphlist never returns null and callers
     * append paragraph numbers to it directly.
     */
    private ArrayList<Integer> paragraphlist = new ArrayList<Integer>();
    /**
     * Lets a page start partway through a paragraph: this is the paragraph its first line comes
     * from, which may already have begun on the previous page.
     */
    private int startLineParagraphNum;
    /** 本章第一页要显示的章节标题，其他页为 null */
    private String title;
    /** 文字页的各行 */
    private ArrayList<String> lines = new ArrayList<String>();
    /** 插图页的图片路径 */
    private String image;

    public int getBid() {
        return bid;
    }

    public void setBid(int bid) {
        this.bid = bid;
    }

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public int getSid() {
        return sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public int getChapterNumber() {
        return chapterNumber;
    }

    public void setChapterNumber(int chapterNumber) {
        this.chapterNumber = chapterNumber;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getPagecount() {
        return pagecount;
    }

    public void setPagecount(int pagecount) {
        this.pagecount = pagecount;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public ArrayList<Integer> getParagraphlist() {
        return paragraphlist;
    }

    public int getStartLineParagraphNum() {
        return startLineParagraphNum;
    }

    public void setStartLineParagraphNum(int startLineParagraphNum) {
        this.startLineParagraphNum = startLineParagraphNum;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returned directly like paragraphlist; adding lines to this list is how a text page gets
     * filled.
     */
    public ArrayList<String> getLines() {
        return lines;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
