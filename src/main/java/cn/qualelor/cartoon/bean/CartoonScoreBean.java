/*
 * Carries a work's rating data: title and cover, the average score and grading count as text, an
 * int score and the is_grade flag.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 作品评分
 */
public class CartoonScoreBean implements Serializable {

    private String title;
    private String thumb;
    private String average_score;
    private String grade_num;
    private int score;
    private int is_grade;

    public String getTitle() {
        return title;
    }

    public String getThumb() {
        return thumb;
    }

    public String getAverage_score() {
        return average_score;
    }

    public String getGrade_num() {
        return grade_num;
    }

    public int getScore() {
        return score;
    }

    public int getIs_grade() {
        return is_grade;
    }

    /**
     * The only setter, so is_grade is the one value here that can be changed after loading.
     */
    public void setIs_grade(int is_grade) {
        this.is_grade = is_grade;
    }
}
