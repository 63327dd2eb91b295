/*
 * Plain holder for one work's summary: id, score, paging position, title, update time, status,
 * cover, author and description. Each field has a getter and setter that store and return the
 * value as given, with no checks or defaults beyond Java's zero and null.
 */
package cn.qualelor.cartoon.api2;

/**
 * 作品简要信息对象
 * */
public class BookInfo {

    private int bookId;    // 作品id
    private int score;      // 评分
    private int pageCount;  // 分页数
    /**
     * This value is not checked against pageCount, so it can be stored beyond the page count or
     * below zero.
     */
    private int currentPage;// 当前分页
    private String title;    // 作品名称
    /**
     * The update time is held as a long, so values beyond the int range fit, and an unset time
     * reads as 0.
     */
    private long updateTime;// 更新时间
    /**
     * The status is an unchecked int and defaults to 0 when never set.
     */
    private int status;     // 状态
    private String cover;   // 封面
    private String author;  // 作者
    private String description; // 作品简介

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
