/*
 * Holds a task reward: a level id, a time, the added score and experience and a record line.
 * parseJson fills every field from one JSON object, and getters read them back.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import org.json.JSONObject;

/**
 * 任务奖励 get_score
 */
public class GetScoreInfo implements Serializable {

    private int exp_lv_id;
    private long time;
    private String add_score;
    private String add_exp;
    private String record;

    public int getExp_lv_id() {
        return exp_lv_id;
    }

    public long getTime() {
        return time;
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

    public void parseJson(JSONObject json) {
        // Each opt call falls back to 0 or an empty string when its key is missing, so parseJson
        // does not throw on absent fields. It overwrites all five fields, so calling it again
        // fully replaces the earlier values.
        exp_lv_id = json.optInt("exp_lv_id");
        time = json.optLong("time");
        add_score = json.optString("add_score");
        add_exp = json.optString("add_exp");
        record = json.optString("record");
    }
}
