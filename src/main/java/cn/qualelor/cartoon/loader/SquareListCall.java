/*
 * Base class for square paging requests. The constructor adds start to the params set up by
 * SquareWorkCall. result turns the data object into a map holding start, end, each extra key as a
 * string, and the data array parsed by Gson into listType.
 */
package cn.qualelor.cartoon.loader;

import android.content.Context;

import cn.qualelor.cartoon.request.SquareWorkCall;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 广场的分页列表: 回调结果为 {start, end, list, 以及 data 里的 extraKeys}
 */
abstract class SquareListCall extends SquareWorkCall {

    private final Type listType;
    private final String[] extraKeys;

    SquareListCall(Context context, String url, int userId, int start, Type listType, String... extraKeys) {
        super(context, url, userId);
        this.listType = listType;
        this.extraKeys = extraKeys;
        params.put("start", start);
    }

    @Override
    protected Object result(String body, JSONObject data) {
        Map<String, Object> map = new HashMap<String, Object>();
        // optInt gives 0 when start or end is absent.
        map.put("start", data.optInt("start"));
        map.put("end", data.optInt("end"));
        for (String key : extraKeys) {
            // Extra values are always read as strings, whatever their JSON type.
            map.put(key, data.optString(key));
        }
        JSONArray array = data.optJSONArray("data");
        // A missing data array gives an empty ArrayList rather than null, so callers can use the
        // list directly.
        map.put("list", array == null ? new ArrayList<Object>() : new Gson().fromJson(array.toString(), listType));
        return map;
    }
}
