/*
 * Parses a raw reply body once, in the constructor, into a message and up to three GetScoreInfo
 * objects taken from named members of data. Any runtime parse failure is caught and printed, so
 * callers get an object whose getters return null for anything that was not read.
 */
package cn.qualelor.cartoon.api2;

import cn.qualelor.cartoon.bean.GetScoreInfo;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * 广场操作(点赞等)的应答: 提示语, 以及 data 里的积分奖励(get_score)、升级(level_info)、任务提示(task_tip)
 */
public class ApiResponse {

    private String message;
    private GetScoreInfo data;
    private GetScoreInfo levelInfo;
    private GetScoreInfo taskTip;

    /** body 为接口应答原文 {code, msg, data} */
    public ApiResponse(String body) {
        try {
            JsonObject json = new JsonParser().parse(body).getAsJsonObject();
            // A msg that is a JSON object throws here, which also skips the data step and leaves
            // every field null.
            if (json.has("msg") && !json.get("msg").isJsonNull()) {
                message = json.get("msg").getAsString();
            }
            JsonElement d = json.get("data");
            if (d != null && d.isJsonObject()) {
                Gson gson = new Gson();
                JsonObject o = d.getAsJsonObject();
                data = bean(gson, o, "get_score");
                levelInfo = bean(gson, o, "level_info");
                taskTip = bean(gson, o, "task_tip");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static GetScoreInfo bean(Gson gson, JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Returns null when the key is absent, is JSON null, or holds something other than an
        // object, such as a number or an array.
        return e != null && e.isJsonObject() ? gson.fromJson(e, GetScoreInfo.class) : null;
    }

    public String getMessage() {
        return message;
    }

    public GetScoreInfo getData() {
        return data;
    }

    public GetScoreInfo getLevelInfo() {
        return levelInfo;
    }

    public GetScoreInfo getTaskTip() {
        return taskTip;
    }
}
