/*
 * Loads one page of a master's works starting at start. The constructor puts target_id and start
 * into params, buildRequest sets the URL and runs the request, and onSuccess maps the reply into
 * start, end, head and a Gson-parsed SquareDSWork list for callback.onResult.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.SquareDSWork;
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
 * 一位大神的作品, 一页从 start 起; 回调结果为 {start, end, head(大神头像), list}
 */
public class SquareWorksRequest extends RequestTask {

    private final int start;

    public SquareWorksRequest(Context context, int userId, int godId, int start, String pageName) {
        super(context);
        // Kept as the fallback when the reply omits start.
        this.start = start;
        setUserId(userId);
        setUiType(pageName);
        putParam("target_id", godId);
        putParam("start", start);
    }

    @Override
    protected void onSuccess(Message m) {
        ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) m.obj;
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject data = holder.getJson().getJSONObject("data");
            // For a request with start 20 and a reply without "start", the map gets 20.
            map.put("start", data.optInt("start", start));
            map.put("end", data.optInt("end"));
            map.put("head", data.optString("head"));
            // The works sit in an inner "data" array; when absent the list is empty rather than
            // null.
            JSONArray array = data.optJSONArray("data");
            map.put("list", array == null ? new ArrayList<SquareDSWork>()
                    : new Gson().<ArrayList<SquareDSWork>>fromJson(array.toString(),
                    new TypeToken<ArrayList<SquareDSWork>>() {
                    }.getType()));
        } catch (JSONException e) {
            e.printStackTrace();
            // A reply without an outer "data" object ends here, with no callback at all.
            return;
        }
        if (callback != null) {
            callback.onResult(map, params, files);
        }
    }

    @Override
    protected String buildRequest() throws ApiException {
        setUrl(ApiUrls.GOD_WORKS_URL);
        return execute();
    }
}
