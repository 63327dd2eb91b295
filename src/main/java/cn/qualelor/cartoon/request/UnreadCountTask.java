/*
 * Fetches a user's unread count from one fixed endpoint and reports it through UnreadCallback.
 * buildRequest appends the fixed ui fields and the user id to the base URL, and handleResponse
 * passes the body to the base parser. onSuccess reads data.new_num and passes it to onCountLoaded,
 * and finishLoading then tells the listener it has finished.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2.ResponseHolder;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.RequestTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 未读数量查询的请求
 * 
 * @package cn.qualelor.cartoon.request
 */
public class UnreadCountTask extends RequestTask {

    private int userId;
    private UnreadCallback listener;

    public UnreadCountTask(Context context, int userId, UnreadCallback listener) {
        super(context);
        this.userId = userId;
        this.listener = listener;
    }

    @Override
    protected void onSuccess(Message msg) {
        super.onSuccess(msg);
        ResponseHolder holder = (ResponseHolder) msg.obj;
        try {
            JSONObject json = holder.getJson();
            if (json.has("data")) {
                JSONObject data = json.getJSONObject("data");
                // A missing or null new_num counts as 0; a non-numeric value throws JSONException
                // and no count is delivered.
                int comNum = data.isNull("new_num") ? 0 : data.getInt("new_num");
                if (listener != null) {
                    listener.onCountLoaded(comNum);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reset comes after the JSONException handler, so it runs even when the count could
        // not be read.
        holder.reset();
    }

    @Override
    protected String buildRequest() throws ApiException {
        String url = ApiUrls.unreadNumUrl + "&ui=0&ui_id=0&userid=" + userId;
        return sendRequest(url);
    }

    @Override
    protected String handleResponse(String body, Message msg) throws ApiException {
        return parseResponse(body, msg);
    }

    @Override
    protected void finishLoading() {
        // The base class finishes first and the listener second; onFinished does not depend on
        // whether a count was delivered.
        super.finishLoading();
        if (listener != null) {
            listener.onFinished();
        }
    }

    public interface UnreadCallback {
        void onCountLoaded(int comNum);

        void onFinished();
    }
}
