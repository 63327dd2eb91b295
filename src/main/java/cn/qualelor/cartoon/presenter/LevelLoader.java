/*
 * Fetches a user's level and stores it in the level field. The response is unwrapped twice. The
 * outer data is a string that is parsed again as JSON, and its own data is parsed as a list of
 * MIneLevel. The first entry's exp_lv_id becomes the level and onSuccess is called. Errors and
 * unexpected shapes are swallowed without a callback.
 */
package cn.qualelor.cartoon.presenter;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.listener.LoadCallback;
import cn.qualelor.cartoon.qcbean.MIneLevel;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 加载等级信息
 */
public class LevelLoader {

    /**
     * Stays 0 until a reply with at least one level entry arrives.
     */
    private int level = 0;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void loadLevel(int userId, final LoadCallback listener) {
        HashMap<String, String> params = new HashMap<String, String>();
        // ui_id and ui are always sent as "0".
        params.put("ui_id", "0");
        params.put("ui", "0");
        params.put("userid", "" + userId);
        HttpClient.get().url(ApiUrls.USER_LEVEL)
                .params(params)
                .sign(true, null)
                .build().execute(new ResultCallback2() {
            @Override
            public void onResponse(Object result, int statusCode) {
                handleLevel((String) result, statusCode);
            }

            // A request error leaves the level unchanged and does not notify the listener.
            @Override
            public void onError(Call call, Exception e, int statusCode) {

            }

            public void handleLevel(String result, int statusCode) {
                String data = null;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A missing data field becomes an empty string, which the JSONObject
                    // constructor below rejects. The catch then ends the method with no callback.
                    if (jsonObject.has("data")) {
                        data = jsonObject.getString("data");
                    } else {
                        data = "";
                    }

                    jsonObject = new JSONObject(data);
                    if (jsonObject.has("data")) {
                        data = jsonObject.getString("data");
                    } else {
                        data = "";
                    }
                    Gson gson = new Gson();
                    // Gson returns null for an empty string, so the size check below also covers a
                    // missing inner data field.
                    List<MIneLevel> infoLevel = gson.fromJson(data, new TypeToken<List<MIneLevel>>() {
                    }.getType());
                    // Only the first entry is used. A list whose first element has exp_lv_id 5
                    // sets the level to 5, and an empty list leaves it unchanged.
                    if (infoLevel != null && infoLevel.size() != 0) {
                        MIneLevel levelInfo = infoLevel.get(0);
                        setLevel(levelInfo.getExp_lv_id());

                        if (listener != null) {
                            listener.onSuccess("");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
