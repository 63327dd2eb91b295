/*
 * Collects userid, the decoded keyword and an optional ui tag in one params map; start then builds
 * and sends an HttpRequest2 whose three handlers report through a RequestTask.ResultCallback2.
 * Success turns the data array into TitleSubtitle hints passed to onResult, an HTTP error sends a
 * new RequestError to onResponse, and finish calls onFinished. The same params map goes to the
 * request and back to every callback call.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.api2.TitleSubtitle;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.http.HttpRequest2;

import com.netlib.http.core.HttpResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 输入素材关键字时的提示; 回调结果为 ArrayList&lt;TitleSubtitle&gt;(title 为书名, subtitle 为搜索用的词)。
 * keyword 已经 URL 编码; HttpRequest2 会再编码参数, 所以先解码
 */
public class MaterialSearchTask {

    private final Context context;
    private final Map<String, Object> params = new HashMap<String, Object>();
    private RequestTask.ResultCallback2 callback;

    public MaterialSearchTask(Context context, int userId, String keyword) {
        this.context = context;
        params.put("userid", userId);
        try {
            // Decoding first keeps the keyword from being encoded twice; for example, a%20b is
            // sent as a b and encoded once by the request. If decoding fails, str is never put.
            params.put("str", URLDecoder.decode(keyword, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void setTag(String tag) {
        // Call this before start, because start hands this map to the request.
        params.put("ui", tag);
    }

    public void setCallback(RequestTask.ResultCallback2 callback) {
        this.callback = callback;
    }

    public void start() {
        HttpRequest2 request = new HttpRequest2(context, null, new HttpRequest2.SuccessCallback() {
            @Override
            public void onSuccess(Object body) {
                ArrayList<TitleSubtitle> hints = new ArrayList<TitleSubtitle>();
                try {
                    JSONArray array = new JSONObject(String.valueOf(body)).optJSONArray("data");
                    // A missing data array gives an empty hint list. A bad entry stops the loop,
                    // but the hints parsed before it are kept.
                    for (int i = 0; array != null && i < array.length(); i++) {
                        TitleSubtitle t = new TitleSubtitle();
                        t.setTitle(array.getJSONObject(i).optString("title"));
                        t.setSubtitle(array.getJSONObject(i).optString("title"));
                        hints.add(t);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Each handler checks for a null callback, so the request can run without one.
                if (callback != null) {
                    callback.onResult(hints, params, null);
                }
            }
        });
        request.setUrl(ApiUrls.MATERIAL_HINT_URL);
        request.setParams(params);
        request.setErrorCallback(new HttpRequest2.ErrorCallback() {
            @Override
            public void onError(HttpResponse response) {
                if (callback != null) {
                    callback.onResponse(new RequestError(), params, null);
                }
            }
        });
        request.setOnFinishListener(new HttpRequest2.OnFinishListener() {
            @Override
            public void onFinish() {
                if (callback != null) {
                    callback.onFinished();
                }
            }
        });
        request.execute();
    }
}
