/*
 * Holds the text of a reward notice: the added score, the added experience and a record line, all
 * set through setters and read through getters.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 获得积分/经验的提示
 */
public class GetScoreBean implements Serializable {

    /**
     * The amounts are strings, so they are shown exactly as the setter received them, with no
     * number formatting applied here.
     */
    private String add_score;
    private String add_exp;
    private String record;

    public void setAdd_score(String add_score) {
        this.add_score = add_score;
    }

    public void setAdd_exp(String add_exp) {
        this.add_exp = add_exp;
    }

    public void setRecord(String record) {
        this.record = record;
    }

    public String getAdd_score() {
        return add_score;
    }

    public String getAdd_exp() {
        return add_exp;
    }

    public String getRecord() {
        return record;
    }
}
