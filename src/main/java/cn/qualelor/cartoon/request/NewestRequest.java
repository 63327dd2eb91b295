/*
 * Fetches one page of newest square works and maps the reply to start, end and a Gson-parsed
 * SquareNewstInfo list for the callback. When start is 0, the whole reply JSON is saved to
 * ApiCache before the callback runs.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api.ApiCache;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.SquareNewstInfo;
import cn.qualelor.cartoon.common.RequestTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 广场最新作品, 一页从 start 起; 回调结果为 {start, end, list}。第一页的应答写入缓存 17
 */
public class NewestRequest extends RequestTask {

    private static final int CACHE_ID = 17;
    private final int start;

    public NewestRequest(Context context, int userId, int start) {
        super(context);
        this.start = start;
        setUserId(userId);
        putParam("start", start);
    }

    @Override
    protected void onSuccess(Message m) {
        ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) m.obj;
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject json = holder.getJson();
            JSONObject data = json.getJSONObject("data");
            // The server's start wins and the requested start is only the fallback; a missing end
            // becomes 0.
            map.put("start", data.optInt("start", start));
            map.put("end", data.optInt("end"));
            JSONArray array = data.optJSONArray("data");
            // Without a data array no list key is put.
            if (array != null) {
                ArrayList<SquareNewstInfo> list = new Gson().fromJson(array.toString(),
                        new TypeToken<ArrayList<SquareNewstInfo>>() {
                        }.getType());
                map.put("list", list);
            }
            // The whole reply is cached for the first page, even when it has no data array, unlike
            // HotRequest, which stores only the array.
            if (start == 0) {
                ApiCache.save(getAppContext().getApiClient(), CACHE_ID, json.toString());
            }
        } catch (JSONException e) {
            // A parse error skips the callback entirely.
            e.printStackTrace();
            return;
        }
        if (callback != null) {
            callback.onResult(map, params, files);
        }
    }

    @Override
    protected String buildRequest() throws ApiException {
        setUrl(ApiUrls.SQUARE_NEWEST_WORKS);
        return execute();
    }
}
