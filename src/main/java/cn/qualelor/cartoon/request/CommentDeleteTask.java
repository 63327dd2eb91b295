/*
 * Deletes a comment by posting the user id and comment id to one of three endpoints chosen by the
 * delete mode, and reports success through Callback with a flag taken from the response. setMode
 * must be called before buildRequest to change the default mode 0. Modes 0 and 1 also send a
 * timestamp and a signature.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.common.RequestTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除评论
 */
public class CommentDeleteTask extends RequestTask {

    protected Callback listener;
    protected int userId;
    protected int commentId;
    /**
     * 0 and 1 select the two DELETE_COMMENT urls and are signed; any other value, negatives
     * included, selects DELETE_OTHER_COMMENT and is sent unsigned.
     */
    private int deleteMode = 0;

    public CommentDeleteTask(Context context, int userId, int commentId, Callback cb) {
        super(context, true);
        this.userId = userId;
        this.commentId = commentId;
        this.listener = cb;
    }

    public void setMode(int mode) {
        deleteMode = mode;
    }

    @Override
    protected void onSuccess(Message msg) {
        super.onSuccess(msg);

        ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
        try {
            JSONObject json = holder.getJson();
            // No callback fires when the response lacks a data object.
            if (json.has("data")) {
                JSONObject data = json.getJSONObject("data");
                // reply defaults to 0 when absent, and the callback's flag is true only for a
                // positive reply: 2 gives true, 0 gives false.
                int reply = 0;
                if (data.has("reply")) {
                    reply = data.getInt("reply");
                }
                if (listener != null) {
                    listener.success(userId, commentId, reply > 0);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        holder.reset();
    }

    @Override
    protected String buildRequest() throws ApiException {
        String url;
        Map<String, Object> params = new HashMap<>();
        if (deleteMode == 0) {
            url = ApiUrls.DELETE_COMMENT;
            params.put("ui", 0);
            params.put("ui_id", 0);
        } else if (deleteMode == 1) {
            url = ApiEndpoints.DELETE_COMMENT;
            params.put("ui", 0);
            params.put("ui_id", 0);
        } else {
            url = ApiUrls.DELETE_OTHER_COMMENT;
            params.put("ui", 0);
            params.put("ui_id", 0);
        }
        params.put("userid", userId);
        params.put("commentid", commentId);
        // The sign is computed after userid, commentid and time are in the map but before sign
        // itself is added, so it covers ui, ui_id, userid, commentid and time. Example: mode 2
        // posts just ui, ui_id, userid and commentid.
        if (deleteMode == 1 || deleteMode == 0) {
            long time = System.currentTimeMillis() / 1000;
            params.put("time", time);
            params.put("sign", QuickAsy.getSign(params, "del_comment"));
        }
        return sendMultipart(url, params, null);
    }

    @Override
    protected String handleResponse(String response, Message msg) throws ApiException {
        return super.parseResponse(response, msg);
    }

    public interface Callback {
        public void success(int uid, int commentId, boolean toast);
    }
}
