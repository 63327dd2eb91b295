/*
 * Models the result of a circle sign-in and parses that response. parse builds a CircleSignBean
 * from the data object with Gson and returns it under the key "CircleSignBean".
 */
package cn.qualelor.cartoon.bean;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 圈子签到结果
 */
public class CircleSignBean implements Serializable {

    private int ticket_nums;

    public int getTicket_nums() {
        return ticket_nums;
    }

    /**
     * 解析签到响应 {code, msg, data:{ticket_nums}}，返回 "CircleSignBean"(有 data 时)；无法解析时返回 null。
     */
    public static Map<String, Object> parse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // Unlike the other parsers, no code is checked: any parseable response, even an error
            // one, gives a map, which is empty when data is missing.
            Map<String, Object> result = new HashMap<String, Object>();
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                result.put("CircleSignBean", new Gson().fromJson(data.toString(), CircleSignBean.class));
            }
            return result;
        } catch (JSONException e) {
            return null;
        } catch (JsonParseException e) {
            return null;
        }
    }
}
