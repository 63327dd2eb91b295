/*
 * User level data: level id and title, experience figures, and the next level's title and reward.
 * The getVIP helpers turn a level id into an icon through LevelUtils.
 */
package cn.qualelor.cartoon.qcbean;

import cn.qualelor.cartoon.util2.LevelUtils;
import java.io.Serializable;

/**
 * 用户等级与经验
 */
public class MIneLevel implements Serializable {

    private int exp_lv_id;
    private String exp_lv_title;
    private int cur_exp;
    private int exp_next;
    private int next_exp;
    private String next_title;
    private String next_reward;

    public int getExp_lv_id() {
        return exp_lv_id;
    }

    public String getExp_lv_title() {
        return exp_lv_title;
    }

    public int getCur_exp() {
        return cur_exp;
    }

    public int getExp_next() {
        return exp_next;
    }

    public int getNext_exp() {
        return next_exp;
    }

    public String getNext_title() {
        return next_title;
    }

    public String getNext_reward() {
        return next_reward;
    }

    /** 等级图标 */
    public int getVIP(int level) {
        // Passes any level value straight to LevelUtils.getLevelIcon without checking it.
        return LevelUtils.getLevelIcon(level);
    }

    public int getVIP() {
        // Uses this object's own exp_lv_id as the level.
        return getVIP(exp_lv_id);
    }
}
