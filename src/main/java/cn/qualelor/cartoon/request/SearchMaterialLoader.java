/*
 * Searches comics by title for material, one page at a time. The constructor URL-encodes the
 * search text and stores it with the user id and start as parameters, and buildRequest sends them
 * to the material search URL. onSuccess builds a map of start, end and a SearchMaterialItem list
 * for onResult.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.SearchMaterialItem;
import cn.qualelor.cartoon.common.RequestTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 按书名搜可取素材的漫画, 从 end 起一页; 回调结果为 {start, end, list}
 */
public class SearchMaterialLoader extends RequestTask {

    private final int start;

    public SearchMaterialLoader(Context context, int userId, String content, int start) {
        super(context);
        this.start = start;
        setUserId(userId);
        try {
            // Encoded before putParam, e.g. "a b" becomes "a+b"; if encoding throws, no content
            // parameter is set.
            putParam("content", URLEncoder.encode(content, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        putParam("start", start);
    }

    @Override
    protected void onSuccess(Message m) {
        ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) m.obj;
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject data = holder.getJson().getJSONObject("data");
            // Falls back to the requested start when the reply omits it, while end defaults to 0.
            map.put("start", data.optInt("start", start));
            map.put("end", data.optInt("end"));
            JSONArray array = data.optJSONArray("data");
            // A missing array gives an empty list.
            map.put("list", array == null ? new ArrayList<SearchMaterialItem>()
                    : new Gson().<ArrayList<SearchMaterialItem>>fromJson(array.toString(),
                    new TypeToken<ArrayList<SearchMaterialItem>>() {
                    }.getType()));
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing data object returns here, so the callback is never called.
            return;
        }
        if (callback != null) {
            callback.onResult(map, params, files);
        }
    }

    @Override
    protected String buildRequest() throws ApiException {
        setUrl(ApiUrls.MATERIAL_SEARCH_URL);
        return execute();
    }
}
