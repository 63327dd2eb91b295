/*
 * Holds a title and subtitle pair; both are null until set.
 */
package cn.qualelor.cartoon.api2;

/**
 * 标题和子标题
 * */
public class TitleSubtitle {

    private String title;
    private String subtitle;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
