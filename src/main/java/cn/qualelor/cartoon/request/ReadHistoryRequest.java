/*
 * Loads a user's reading history and hands it to a ResultCallback2 stored in the base class. The
 * constructor sets the user id and callback through base setters, and buildRequest sets the URL
 * and runs the base execute path. onSuccess maps each entry of the top-level data array to a
 * CartoonBookReadStateInfo. A parse failure is turned into an ApiException and reported with
 * notifyError.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2.ResponseHolder;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CartoonBookReadStateInfo;
import cn.qualelor.cartoon.common.RequestTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取阅读记录
 */
public class ReadHistoryRequest extends RequestTask {

    public ReadHistoryRequest(Context context, int userID, ResultCallback2 callback) {
        super(context);
        setUserId(userID);
        setCallback(callback);
    }

    @Override
    protected void onSuccess(Message msg) {
        super.onSuccess(msg);
        ResponseHolder holder = (ResponseHolder) msg.obj;
        try {
            JSONObject json = holder.getJson();

            if (json.has("data")) {
                // The array is read straight from the top-level data key, unlike ReadStateRequest,
                // which reads a nested data.data array.
                JSONArray array = json.getJSONArray("data");

                List<CartoonBookReadStateInfo> history = null;
                CartoonBookReadStateInfo state = null;
                int length = 0;

                history = new ArrayList<CartoonBookReadStateInfo>();
                length = array.length();
                JSONObject object;
                for (int i = 0; i < length; i++) {

                    object = array.getJSONObject(i);
                    state = new CartoonBookReadStateInfo();

                    long id = 0;
                    if (!object.isNull("id")) {
                        id = object.getLong("id");
                    }

                    // Missing or null fields fall back to 0 or "", so a partial entry is still
                    // added to the history.
                    state.setUserId(object.isNull("userid") ? 0 : object.getInt("userid"));
                    state.setBid(object.isNull("bid") ? 0 : object.getInt("bid"));
                    long lastTime = object.isNull("time") ? 0 : object.getLong("time");
                    state.setBook_name(object.isNull("title") ? "" : object.getString("title"));
                    state.setThumb(object.isNull("url") ? "" : object.getString("url"));

                    history.add(state);
                }

                if (callback != null) {
                    // params and files are base-class fields, passed to the callback together with
                    // the parsed list.
                    callback.onResult(history, params, files);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // ApiException.parseError wraps the JSON error for notifyError; the holder is still
            // reset afterwards.
            notifyError(ApiException.parseError(e));
        }
        holder.reset();
    }

    @Override
    protected String buildRequest() throws ApiException {
        // The URL is set before execute so that the base request is sent to the read-history
        // endpoint.
        setUrl(ApiUrls.READ_HISTORY_URL);
        return super.execute();
    }

}
