/*
 * Checks a username against the server by posting it to the username-check endpoint and reports
 * the result through Callback. onSuccess reports onAvailable only when the response has a data
 * object, while onResponse and onError both report onUnavailable. The username is fixed at
 * construction.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.RequestTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户名检测
 */
public class UsernameTask extends RequestTask {

    private String username;
    private Callback listener;

    public UsernameTask(Context context, String username, Callback callback) {
        super(context, true);
        // username must be non-null, because new String throws on null.
        this.username = new String(username);
        this.listener = callback;
    }

    @Override
    protected void onSuccess(Message msg) {
        super.onSuccess(msg);

        ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
        try {
            JSONObject json = holder.getJson();
            // A success response without data fires neither callback method.
            if (json.has("data")) {
                JSONObject data = json.getJSONObject("data");
                if (listener != null) {
                    listener.onAvailable(username);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        holder.reset();
    }

    @Override
    protected String buildRequest() throws ApiException {
        String url = ApiUrls.CHECK_USERNAME;
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);

        return sendMultipart(url, params, null);
    }

    @Override
    protected String handleResponse(String response, Message msg) throws ApiException {
        return super.parseResponse(response, msg);
    }

    @Override
    protected void onResponse(Message msg) {
        // Both this path and onError report onUnavailable, so the callback cannot tell a rejected
        // name from a failed request.
        super.onResponse(msg);
        if (listener != null) {
            listener.onUnavailable(username);
        }
    }

    @Override
    protected void onError(Message msg) {
        super.onError(msg);
        if (listener != null) {
            listener.onUnavailable(username);
        }
    }

    /**
     * Each method receives the username that was checked, so one listener can tell apart the
     * results of several tasks.
     */
    public interface Callback {
        public void onAvailable(String username);

        public void onUnavailable(String username);
    }
}
