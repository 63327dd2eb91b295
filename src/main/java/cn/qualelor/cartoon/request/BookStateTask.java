/*
 * Submits one user and book pair to the book state endpoint as a multipart request. The
 * constructor stores both ids, buildRequest puts them in a map under the keys userid and bid, and
 * handleResponse passes the body to the base parser. onSuccess only checks the response for a data
 * object and then resets the holder. No result goes back to a caller, and a failure goes only to
 * the base onError.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2.ResponseHolder;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.RequestTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按用户和书籍提交的请求
 * 
 * @package cn.qualelor.cartoon.request
 */
public class BookStateTask extends RequestTask {
    private int bookId;
    private int userId;

    public BookStateTask(Context context, int userId, int bookId) {
        super(context);
        this.bookId = bookId;
        this.userId = userId;

    }

    @Override
    protected void onResponse(Message msg) {

    }

    @Override
    protected void onError(Message msg) {
        super.onError(msg);
    }

    @Override
    protected void onSuccess(Message msg) {
        super.onSuccess(msg);
        ResponseHolder holder = (ResponseHolder) msg.obj;
        try {
            JSONObject json = holder.getJson();
            if (json.has("data")) {
                JSONObject data = json.getJSONObject("data");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reset comes after the JSONException handler, so it also runs when the body has a
        // malformed data value.
        holder.reset();

    }

    @Override
    protected String buildRequest() throws ApiException {
        String url = ApiUrls.bookStateUrl;
        Map<String, Object> reqs = new HashMap<String, Object>();
        reqs.put("userid", userId);
        reqs.put("bid", bookId);
        return sendMultipart(url, reqs, null);
    }

    @Override
    protected String handleResponse(String body, Message msg) throws ApiException {
        return parseResponse(body, msg);
    }

}
