/*
 * Models a circle's detail and parses the detail response into it. prase turns the raw response
 * text into a map with an optional "cdn" string and an optional "detail" object built by Gson, so
 * callers must check both for a null map and for missing keys. Only sign has a setter; notice_info
 * holds the nested NoticeInfo entries.
 */
package cn.qualelor.cartoon.bean;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 圈子详情
 */
public class CircleDetailInfo implements Serializable {

    private int id;
    private String name;
    private String head;
    private String introduction;
    private int member_num;
    private int article_num;
    private int circle_is_join;
    private int master_info;
    private int sign;
    private int rank_id;
    private int reddot;
    private int relation_id;
    private int relation_type;
    private ArrayList<NoticeInfo> notice_info;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHead() {
        return head;
    }

    public String getIntroduction() {
        return introduction;
    }

    public int getMember_num() {
        return member_num;
    }

    public int getArticle_num() {
        return article_num;
    }

    public int getCircle_is_join() {
        return circle_is_join;
    }

    public int getMaster_info() {
        return master_info;
    }

    public int getSign() {
        return sign;
    }

    public void setSign(int sign) {
        this.sign = sign;
    }

    public int getRank_id() {
        return rank_id;
    }

    public int getReddot() {
        return reddot;
    }

    public int getRelation_id() {
        return relation_id;
    }

    public int getRelation_type() {
        return relation_type;
    }

    public ArrayList<NoticeInfo> getNotice_info() {
        return notice_info;
    }

    /**
     * 解析圈子详情响应 {code, msg, data:{cdn, detail}}，返回 "cdn"(String) 和 "detail"(CircleDetailInfo)；
     * code 不为 0 或无法解析时返回 null。
     */
    public static Map<String, Object> prase(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // A missing code reads as -1, so both a nonzero and an absent code end in null.
            if (json.optInt("code", -1) != 0) {
                return null;
            }
            Map<String, Object> result = new HashMap<String, Object>();
            JSONObject data = json.optJSONObject("data");
            // Code 0 without a data object gives an empty map rather than null, so null signals
            // only failure.
            if (data == null) {
                return result;
            }
            if (data.has("cdn")) {
                result.put("cdn", data.optString("cdn"));
            }
            JSONObject detail = data.optJSONObject("detail");
            if (detail != null) {
                // Gson maps the detail keys to fields of the same name, including the nested
                // notice_info array.
                result.put("detail", new Gson().fromJson(detail.toString(), CircleDetailInfo.class));
            }
            return result;
        } catch (JSONException e) {
            return null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * 圈子公告
     */
    public static class NoticeInfo implements Serializable {

        /**
         * One notice entry, filled by Gson from inside detail: notice_tid and its introduction
         * text.
         */
        private int notice_tid;
        private String notice_introduction;

        public int getNotice_tid() {
            return notice_tid;
        }

        public String getNotice_introduction() {
            return notice_introduction;
        }
    }
}
