/*
 * Mutable paragraph record: type and value come from the parsed content, and type has only a
 * getter, while the book, volume, chapter and flag fields are set afterwards by the reader.
 */
package cn.qualelor.cartoon.qcbean;

import java.io.Serializable;

/**
 * 章节内容的一段（章节包中 content.json 的一项）：type 2 为章节标题，1 为插图（value 为章节目录下的
 * 文件名），其他为正文。读入后由阅读器补上所属的书、卷、章和书签标记。
 */
public class ParagraphBean implements Serializable {

    private int type;
    private String value;
    private int bid;
    private int cid;
    private int sid;
    private String chapterName;
    private boolean isFlag;
    /** 本章的第一段，分页时在它前面排上章节标题 */
    private boolean newChapter;
    /**
     * Only meaningful when newChapter is true; it is written only through setNewChapter.
     */
    private String title;

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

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

    public boolean isFlag() {
        return isFlag;
    }

    public void setIsFlag(boolean isFlag) {
        this.isFlag = isFlag;
    }

    public boolean isNewChapter() {
        return newChapter;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Sets the chapter-start marker and its title together, so a paragraph marked as a new chapter
     * carries the title to draw; passing false with null clears both.
     */
    public void setNewChapter(boolean newChapter, String title) {
        this.newChapter = newChapter;
        this.title = title;
    }
}
