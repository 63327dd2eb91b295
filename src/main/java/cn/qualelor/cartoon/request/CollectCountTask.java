/*
 * Sends one of two favourite-related requests, chosen by type. With MODE_BOOK it requests a count
 * by id, signing the id, model id and app code with QuickAsy.getSign. Any other type sends the
 * user and book ids to the collect endpoint and flags the collect screen for refresh. For that
 * path, onSuccess copies the returned time onto the local CollectBook and may call the tab updater
 * through CollectManager.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2.ResponseHolder;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.CollectBook;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.ui.collect.CollectFragment;
import cn.qualelor.cartoon.ui.collect.CollectManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏相关的请求
 * 
 * @package cn.qualelor.cartoon.request
 */
public class CollectCountTask extends RequestTask {

    /**
     * Only MODE_BOOK is compared against, so every other type value, MODE_USER included, takes the
     * collect path.
     */
    public static final int MODE_BOOK = 0;
    public static final int MODE_USER = 1;
    /**
     * In MODE_BOOK this is the id being counted; otherwise it is sent as bid and used to look up
     * the local CollectBook.
     */
    protected int id;
    protected int userId;
    protected int type;
    private String code;

    public CollectCountTask(Context context, int id, int userId, int type) {
        super(context);
        this.id = id;
        this.userId = userId;
        this.type = type;
        // Read once at construction, so the signed map and the query string below always carry the
        // same code value.
        code = new String(getAppContext().getCode());
    }

    @Override
    protected void onError(Message msg) {
    }

    @Override
    protected void onResponse(Message msg) {
    }

    @Override
    protected void onSuccess(Message msg) {
        super.onSuccess(msg);
        ResponseHolder holder = (ResponseHolder) msg.obj;
        try {
            JSONObject json = holder.getJson();
            if (json.has("data")) {
                JSONObject data = json.getJSONObject("data");
                // Only the collect path stores anything; in MODE_BOOK the response is parsed but
                // nothing is kept.
                if (type != MODE_BOOK && data.has("time")) {
                    // If the book is not in the local collect list, the time is skipped but the
                    // unread check below still runs.
                    CollectBook book = CollectManager.findCollectById(id);
                    if (book != null) {
                        book.setTime(data.getLong("time"));
                    }
                    // The tab updater is called only when CollectManager reports no unread update.
                    if (!CollectManager.hasUnreadUpdate()) {
                        CollectManager.tabUpdater.update(getContext(), 2);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        holder.reset();

    }

    @Override
    protected String buildRequest() throws ApiException {
        String rs;
        if (type == MODE_BOOK) {
            String root = ApiUrls.collectCountUrl;
            HashMap<String, Object> reqs = new HashMap<>();
            reqs.put("id", id);
            reqs.put("modelid", 12);
            reqs.put("code", code);
            // The sign covers the same three values, id, modelid 12 and code, that are written
            // into the query string, so the map and the URL must be changed together.
            String sign = QuickAsy.getSign(reqs);
            String url = root + "?op=rgcount&id=" + id + "&modelid=12&code=" + code + "&sign=" + sign;
            rs = sendRequest(url);
        } else {
            // This is set before the request is sent, so the flag is raised even if the request
            // later fails.
            CollectFragment.needRefresh = true;
            String url = ApiUrls.collectBookUrl + "?userid=" + userId + "&bid=" + id;
            rs = sendRequest(url);
        }

        return rs;

    }

    @Override
    protected String handleResponse(String body, Message msg) throws ApiException {
        return parseResponse(body, msg);
    }

}
