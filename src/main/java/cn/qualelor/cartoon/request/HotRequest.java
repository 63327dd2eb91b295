/*
 * Fetches one page of hot square works and turns the reply into a map holding start, end and a
 * Gson-parsed SquareHotInfo list for the callback. For the first page it also saves the works
 * array to ApiCache before the callback runs.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api.ApiCache;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.SquareHotInfo;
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
 * 广场热门作品, 一页从 start 起; 回调结果为 {start, end, list}。
 * 第一页写入缓存 18({"data": [作品]}), 广场首页启动时先显示它
 */
public class HotRequest extends RequestTask {

    private static final int CACHE_ID = 18;
    private final int start;

    public HotRequest(Context context, int userId, int start) {
        super(context);
        this.start = start;
        setUserId(userId);
        putParam("start", start);
    }

    /**
     * Only forwards to setUiType, in the same way that setResultCallback only forwards to
     * setCallback.
     */
    public void setTag(String tag) {
        setUiType(tag);
    }

    public void setResultCallback(ResultCallback2 callback) {
        setCallback(callback);
    }

    @Override
    protected void onSuccess(Message m) {
        ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) m.obj;
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject data = holder.getJson().getJSONObject("data");
            // The server's start wins and the requested start is only the fallback; a missing end
            // becomes 0.
            map.put("start", data.optInt("start", start));
            map.put("end", data.optInt("end"));
            JSONArray array = data.optJSONArray("data");
            // Without a data array the map gets no list key and nothing is cached.
            if (array != null) {
                ArrayList<SquareHotInfo> list = new Gson().fromJson(array.toString(),
                        new TypeToken<ArrayList<SquareHotInfo>>() {
                        }.getType());
                map.put("list", list);
                // Only the first page is cached, and only its array, wrapped in a new object under
                // data rather than stored as the whole reply.
                if (start == 0) {
                    ApiCache.save(getAppContext().getApiClient(), CACHE_ID,
                            new JSONObject().put("data", array).toString());
                }
            }
        } catch (JSONException e) {
            // On a parse error the callback is never called, so the caller gets no result for this
            // page.
            e.printStackTrace();
            return;
        }
        if (callback != null) {
            callback.onResult(map, params, files);
        }
    }

    @Override
    protected String buildRequest() throws ApiException {
        setUrl(ApiUrls.SQUARE_HOT_WORKS);
        return execute();
    }
}
