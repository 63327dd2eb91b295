/*
 * Mutable payload for submitting feedback: user id, problem type, text, image list and a contact
 * string, each with a getter and setter so a form can fill it step by step.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 提交的反馈内容
 */
public class ReportUpInfo implements Serializable {

    private int userid;
    private int problem_type;
    private String content;
    private List<String> imgs;
    /**
     * No field has a default, so contact stays null until setContact is called.
     */
    private String contact;

    public int getUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public int getProblem_type() {
        return problem_type;
    }

    public void setProblem_type(int problem_type) {
        this.problem_type = problem_type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<String> getImgs() {
        return imgs;
    }

    public void setImgs(List<String> imgs) {
        // Stores the caller's list reference as is, so later changes to that list show up here
        // too.
        this.imgs = imgs;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }
}
