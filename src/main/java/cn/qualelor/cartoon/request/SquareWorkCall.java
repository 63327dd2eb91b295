/*
 * Base for POST actions on a work. The subclass supplies the URL and adds its keys to params, and
 * execute sends them. On success the body's "data" object passes through result() to
 * callback.onResult. On error, a RequestError carrying the response message goes to
 * callback.onResponse, and onFinished comes from the finish listener. Subclasses override result
 * to reshape what onResult receives.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;

import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.http.HttpRequest2;

import com.netlib.http.core.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 作品详情页的一次操作(点赞、收藏、标签、删除、举报): POST 到 url, 应答的 data 交给
 * result(); 失败时把提示交给回调的 onResponse。页面名随请求上报
 */
public abstract class SquareWorkCall {

    protected final Context context;
    /**
     * Subclass constructors add their own keys here; the same map is handed back in every
     * callback.
     */
    protected final Map<String, Object> params = new HashMap<String, Object>();
    protected RequestTask.ResultCallback2 callback;
    private final String url;

    protected SquareWorkCall(Context context, String url, int userId) {
        this.context = context;
        this.url = url;
        params.put("userid", userId);
    }

    public void setCallback(RequestTask.ResultCallback2 callback) {
        this.callback = callback;
    }

    public void setPageName(String pageName) {
        params.put("ui", pageName);
    }

    /** 成功应答交给回调的结果; body 为应答原文, data 为其中的 data(没有时为空对象) */
    protected Object result(String body, JSONObject data) {
        // By default the data object passes through unchanged; execute never passes null here.
        return data;
    }

    public void execute() {
        HttpRequest2 request = new HttpRequest2(context, null, new HttpRequest2.SuccessCallback() {
            @Override
            public void onSuccess(Object body) {
                JSONObject data;
                try {
                    // optJSONObject gives null when "data" is absent or not an object; a body that
                    // is not JSON also ends at null.
                    data = new JSONObject(String.valueOf(body)).optJSONObject("data");
                } catch (JSONException e) {
                    data = null;
                }
                // The empty-object substitute keeps null away from result(): a body of {"code":0}
                // yields {}.
                Object result = result(String.valueOf(body), data == null ? new JSONObject() : data);
                if (callback != null) {
                    callback.onResult(result, params, null);
                }
            }
        });
        request.setUrl(url);
        request.setParams(params);
        request.setPost(true);
        request.setErrorCallback(new HttpRequest2.ErrorCallback() {
            @Override
            public void onError(HttpResponse response) {
                if (callback != null) {
                    RequestError error = new RequestError();
                    // A null response gives the error a null message.
                    error.setMessage(response != null ? response.getMessage() : null);
                    callback.onResponse(error, params, null);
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
