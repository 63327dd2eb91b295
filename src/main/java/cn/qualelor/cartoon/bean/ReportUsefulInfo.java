/*
 * One question-and-answer pair for the help list, exposed read-only as a title and content.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 常见问题
 */
public class ReportUsefulInfo implements Serializable {

    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
