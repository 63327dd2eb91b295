/*
 * Square god list built on SquareListCall. The keyword constructor adds content to the params, and
 * result unwraps the base map so callers get only the parsed list.
 */
package cn.qualelor.cartoon.loader;

import android.content.Context;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.SquareGod;

import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * 广场大神(可按名字搜); 回调结果为 ArrayList&lt;SquareGod&gt;
 */
public class GodSearchRequest extends SquareListCall {

    public GodSearchRequest(Context context, int userId, int start) {
        super(context, ApiUrls.SQUARE_GOD_LIST, userId, start, new TypeToken<ArrayList<SquareGod>>() {
        }.getType());
    }

    public GodSearchRequest(Context context, int userId, int start, String keyword) {
        this(context, userId, start);
        params.put("content", keyword);
    }

    @Override
    protected Object result(String body, JSONObject data) {
        // The base map always has a list entry, so this returns the parsed ArrayList, empty when
        // the data array is missing. start and end are dropped.
        return ((Map<?, ?>) super.result(body, data)).get("list");
    }
}
