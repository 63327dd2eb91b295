/*
 * Asks one of five endpoints, chosen by type, for a user's new-message count and reports it
 * through CountCallback. buildRequest picks the base URL, appends the fixed ui fields and the user
 * id, and sends it; handleResponse passes the body to the base parser. onSuccess reads
 * data.new_num and passes it to onCountLoaded. finishLoading tells the listener it has finished
 * after the base class's own handling, whether or not a count was delivered.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.ApiResponse2.ResponseHolder;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.RequestTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息数量查询的请求
 * 
 * @package cn.qualelor.cartoon.request
 */
public class MessageCountTask extends RequestTask {

    private int userId;
    private CountCallback listener;
    /**
     * Defaults to 0, the newNumUrl endpoint; setType must be called before the request is built,
     * because buildRequest reads it only then.
     */
    private int type = 0;

    public MessageCountTask(Context context, int userId, CountCallback listener) {
        super(context);
        this.userId = userId;
        this.listener = listener;

    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    protected void onSuccess(Message msg) {
        super.onSuccess(msg);
        ResponseHolder holder = (ResponseHolder) msg.obj;
        try {
            JSONObject json = holder.getJson();
            if (json.has("data")) {
                JSONObject data = json.getJSONObject("data");
                // A missing or null new_num is reported as 0; a non-numeric value throws
                // JSONException and no count is delivered.
                int comNum = data.isNull("new_num") ? 0 : data.getInt("new_num");
                if (listener != null) {
                    listener.onCountLoaded(comNum);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        holder.reset();
    }

    @Override
    protected String buildRequest() throws ApiException {
        // A type outside 0 to 4 leaves this empty, so the request URL would consist only of the
        // appended parameters.
        String url = "";
        if (type == 0) {
            url = ApiUrls.newNumUrl;
        } else if (type == 1) {
            url = ApiEndpoints.commentNewStateUrl;
        } else if (type == 2) {
            url = ApiUrls.newNumType2Url;
        } else if (type == 3) {
            url = ApiUrls.newNumType3Url;
        } else if (type == 4) {
            url = ApiEndpoints.commentPraiseNewStateUrl;
        }
        url = url + "&ui=0&ui_id=0&userid=" + userId;
        String rs = sendRequest(url);
        System.out.println("---str:" + url + "---:" + rs);
        return rs;

    }

    @Override
    protected String handleResponse(String body, Message msg) throws ApiException {
        return parseResponse(body, msg);
    }

    @Override
    protected void finishLoading() {
        super.finishLoading();
        if (listener != null) {
            listener.onFinished();
        }
    }

    public interface CountCallback {
        void onCountLoaded(int comNum);

        void onFinished();
    }
}
