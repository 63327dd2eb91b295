/*
 * Author details with a getter for every field. Only is_concern also has a setter, so it is the
 * one value callers can change in place. author_id is text, while author_userid is an int.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 作者信息
 */
public class AuthorInfo implements Serializable {

    private String author_id;
    private int author_userid;
    private String author;
    private String head;
    private int is_concern;

    public String getAuthor_id() {
        return author_id;
    }

    public int getAuthor_userid() {
        return author_userid;
    }

    public String getAuthor() {
        return author;
    }

    public String getHead() {
        return head;
    }

    public int getIs_concern() {
        return is_concern;
    }

    public void setIs_concern(int is_concern) {
        this.is_concern = is_concern;
    }
}
