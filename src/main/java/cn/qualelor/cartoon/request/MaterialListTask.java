/*
 * The constructor prepares one HttpRequest2 with the user and page, and start sends it. The
 * success handler reads data.end as the next start and converts the data array into MaterialItem2
 * objects with Gson. It then always calls the callback with the requested page.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.MaterialItem2;
import cn.qualelor.cartoon.http.HttpRequest2;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 可取素材的漫画, 一页从 page 起; 回调给出本页起点、下一页起点和书目
 */
public class MaterialListTask {

    public interface MaterialListCallback {
        void onLoaded(int curPageIndex, int pageCount, List<MaterialItem2> materialItems);
    }

    private final HttpRequest2 request;

    public MaterialListTask(Context context, int userId, final int page, final MaterialListCallback callback) {
        request = new HttpRequest2(context, null, new HttpRequest2.SuccessCallback() {
            @Override
            public void onSuccess(Object body) {
                List<MaterialItem2> list = new ArrayList<MaterialItem2>();
                // Stays 0 when data is missing, so the caller sees an empty list and next 0
                // instead of an error.
                int next = 0;
                try {
                    JSONObject data = new JSONObject(String.valueOf(body)).getJSONObject("data");
                    next = data.optInt("end");
                    JSONArray array = data.optJSONArray("data");
                    if (array != null) {
                        list = new Gson().fromJson(array.toString(), new TypeToken<ArrayList<MaterialItem2>>() {
                        }.getType());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onLoaded(page, next, list);
            }
        });
        request.setUrl(ApiUrls.MATERIAL_LIST_URL);
        request.addParam("userid", userId);
        // page is sent as start and echoed back unchanged as curPageIndex.
        request.addParam("start", page);
    }

    public void start() {
        request.execute();
    }
}
