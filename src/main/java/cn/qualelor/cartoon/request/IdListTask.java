/*
 * Sends a user id and either a list of ids or an empty id value to the id-list endpoint through
 * the base class's parameter map. All parameters are put in the constructor, so buildRequest only
 * sets the url and calls execute. The response is read and the holder reset, and nothing is
 * reported to the caller.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.RequestTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdListTask extends RequestTask {

    public static final int TYPE_LIST = 0;
    public static final int TYPE_ONE = 1;

    public IdListTask(Context context, int userId, int[] ids, int type) {
        super(context);
        setUserId(userId);
        putParam("ui", 0);
        putParam("ui_id", 0);
        putParam("type", type);
        String id_s = "";
        // Only TYPE_LIST fills id. ids must then be non-null and is read up to the first 0, so {3,
        // 0, 8} gives [3]. Any other type sends id as an empty string.
        if (type == TYPE_LIST) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == 0) {
                    break;
                }
                array.put(ids[i]);
            }
            id_s = array.toString();
        }
        putParam("id", id_s);
        setMode(true);
    }

    @Override
    protected void onSuccess(Message msg) {
        super.onSuccess(msg);

        ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
        try {
            JSONObject json = holder.getJson();
            if (json.has("data")) {
                JSONObject data = json.getJSONObject("data");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reset even when the JSON could not be read.
        holder.reset();
    }

    @Override
    protected String buildRequest() throws ApiException {
        setUrl(ApiUrls.ID_LIST);
        return execute();
    }
}
