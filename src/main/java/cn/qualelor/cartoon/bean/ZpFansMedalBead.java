/*
 * Fan medal record with medal names, book title, contribution, experience to next level, a long
 * end time and an image URL. All fields are read-only except is_wear. Its setter lets a caller
 * mark the medal as worn or not in place.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 粉丝勋章
 */
public class ZpFansMedalBead implements Serializable {

    private int id;
    private String fans_name;
    private String cur_title;
    private String book_title;
    private int contribute;
    private int next_exp;
    private long endtime;
    private int is_wear;
    private String medal_url;

    public int getId() {
        return id;
    }

    public String getFans_name() {
        return fans_name;
    }

    public String getCur_title() {
        return cur_title;
    }

    public String getBook_title() {
        return book_title;
    }

    public int getContribute() {
        return contribute;
    }

    public int getNext_exp() {
        return next_exp;
    }

    public long getEndtime() {
        return endtime;
    }

    public int getIs_wear() {
        return is_wear;
    }

    public void setIs_wear(int is_wear) {
        this.is_wear = is_wear;
    }

    public String getMedal_url() {
        return medal_url;
    }
}
