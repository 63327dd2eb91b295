/*
 * Plaza ad with id, title, cover and type, filled by calling parseFromJson on a JSON object.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;
import org.json.JSONObject;

/**
 * 广场广告 {man_id, title, thumb, type}
 */
public class SquareAdvertise implements Serializable {

    private String man_id;
    private String title;
    private String thumb;
    private int type;

    public String getMan_id() {
        return man_id;
    }

    public String getTitle() {
        return title;
    }

    public String getThumb() {
        return thumb;
    }

    public int getType() {
        return type;
    }

    /**
     * Overwrites all four fields; org.json's opt methods give "" for a missing string key and 0
     * for a missing type instead of throwing, while a null json throws NullPointerException.
     */
    public void parseFromJson(JSONObject json) {
        man_id = json.optString("man_id");
        title = json.optString("title");
        thumb = json.optString("thumb");
        type = json.optInt("type");
    }
}
