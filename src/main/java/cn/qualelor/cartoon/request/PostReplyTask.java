/*
 * Posts a comment or a reply and turns the server's answer into a Comment for PostCallback.
 * buildRequest picks the endpoint from type and from whether cartoonId is positive, then fills a
 * parameter map. For every type except 2 it adds a timestamp in seconds and a QuickAsy signature,
 * and it sends the map as multipart. handleResponse reads the body's code with Gson and reports it
 * before the base parser runs. onSuccess builds the Comment from data, using the content, user id
 * and media id held locally.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.ApiResponse2.ResponseHolder;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.qcbean.BaseBean;

import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 评论与回复帖子的请求
 * 
 * @package cn.qualelor.cartoon.request
 */
public class PostReplyTask extends RequestTask {

    /**
     * Only TYPE_COMMENT is named; other type values are compared as plain numbers, and 2 has its
     * own handling in buildRequest.
     */
    public static final int TYPE_COMMENT = 0;
    public static final int MAX_LENGTH = 140;
    private int userId;
    private int bookId;
    private String content, city;
    private PostCallback listener;
    private int mediaId;
    private int cartoonId, chapterId;
    private boolean sending;
    private int type = TYPE_COMMENT;

    public PostReplyTask(Context context, int userId, int bookId, int chapterId, String content, String city, int cartoonId, int mediaId, PostCallback listener) {
        super(context);
        this.userId = userId;
        this.bookId = bookId;
        // Both content and city must be non-null, because new String(null) throws a
        // NullPointerException here in the constructor.
        this.content = new String(content);
        this.city = new String(city);
        this.listener = listener;
        this.mediaId = mediaId;
        this.cartoonId = cartoonId;
        this.chapterId = chapterId;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    protected void onSuccess(Message msg) {
        super.onSuccess(msg);
        ResponseHolder holder = (ResponseHolder) msg.obj;
        Comment info = null;
        // If the response has no data object, this stays 0 and info stays null, and onPosted is
        // still called with those values.
        int replyCount = 0;
        try {
            JSONObject json = holder.getJson();
            if (json.has("data")) {
                JSONObject data = json.getJSONObject("data");
                info = new Comment();
                info.setId(data.isNull("id") ? 0 : data.getInt("id"));
                info.setTopIndex(data.isNull("top_index") ? 0 : data.getInt("top_index"));
                if (data.has("user_lv_title")) {

                    JSONObject obj = data.getJSONObject("user_lv_title");
                    info.setExpLevelId(obj.isNull("exp_lv_id") ? 0 : obj.getInt("exp_lv_id"));
                }
                if (data.has("user_title")) {
                    JSONObject obj = data.getJSONObject("user_title");
                    info.setCurTitle(obj.isNull("cur_title") ? "" : obj.getString("cur_title"));
                }
                info.setHead(data.isNull("head") ? "" : data.getString("head"));
                // The comment text is the text this task sent, not anything echoed back by the
                // server.
                info.setContent(content);
                info.setUsername(data.isNull("username") ? "" : data.getString("username"));
                info.setUserId(userId);
                info.setTime(data.isNull("time") ? 0 : data.getLong("time"));
                replyCount = data.isNull("reply_count") ? 0 : data.getInt("reply_count");
                info.setTargetUserId(data.isNull("target_userid") ? 0 : data.getInt("target_userid"));
                info.setFloorId(data.isNull("floor_id") ? 0 : data.getInt("floor_id"));
                info.setTargetUsername(data.isNull("target_username") ? "" : data.getString("target_username"));
                info.setUserType(data.isNull("user_type") ? 0 : data.getInt("user_type"));

                info.setUserAuthUrl(data.isNull("user_auth_url") ? "" : data.getString("user_auth_url"));
                // The int mediaId is widened to long for the Comment.
                info.setMediaId((long) mediaId);
            }
        } catch (Exception e) {
            // Any failure while reading data leaves info partly filled, and it is still delivered
            // to the listener below.
            e.printStackTrace();

        }
        holder.reset();
        // The success toast is shown whether or not the data could be parsed.
        AppUtils.showToast(getContext(), "发布成功");

        if (listener != null) {
            listener.onPosted(info, city, replyCount);
        }
    }


    @Override
    protected String buildRequest() throws ApiException {
        HashMap<String, Object> reqs;
        // Starting endpoint: TYPE_COMMENT uses chapterCommentUrl and every other type uses
        // writeCommentUrl; it is replaced below when cartoonId is positive.
        String url = type == TYPE_COMMENT ? ApiUrls.chapterCommentUrl : ApiEndpoints.writeCommentUrl;

        try {
            reqs = new HashMap<>();
            // Only TYPE_COMMENT sends chapterid and device; both branches send ui and ui_id as 0.
            if (type == TYPE_COMMENT) {
                reqs.put("chapterid", chapterId);
                reqs.put("device", AppUtils.getDevice(context));
                reqs.put("ui", 0);
                reqs.put("ui_id", 0);

            } else {
                reqs.put("ui", 0);
                reqs.put("ui_id", 0);
            }
            reqs.put("userid", userId);
            reqs.put("content", content);

            reqs.put("city", city);
            // A positive cartoonId makes this a reply: cid and mid are sent, and the URL becomes
            // chapterReplyUrl for TYPE_COMMENT, unsignedReplyUrl for type 2 and writeReplyUrl
            // otherwise. With cartoonId 0 or less, bid is sent instead and the earlier URL stays.
            // For example, type 2 with cartoonId 0 posts to writeCommentUrl with no time or sign.
            if (cartoonId > 0) {
                reqs.put("cid", cartoonId);
                reqs.put("mid", mediaId);
                url = type == TYPE_COMMENT ? ApiUrls.chapterReplyUrl : type == 2 ? ApiUrls.unsignedReplyUrl : ApiEndpoints.writeReplyUrl;
            } else {
                reqs.put("bid", bookId);
            }
            if (type != 2) {
                // type 2 is sent without time and sign
                if (cartoonId > 0) {
                    // time is put before getSign is called, so the map it receives already holds
                    // time. The key given to getSign is write_reply for replies and write_comment
                    // for comments.
                    reqs.put("time", System.currentTimeMillis() / 1000);
                    reqs.put("sign", QuickAsy.getSign(reqs, "write_reply"));
                } else {
                    reqs.put("time", System.currentTimeMillis() / 1000);
                    reqs.put("sign", QuickAsy.getSign(reqs, "write_comment"));
                }
            }

            return sendMultipart(url, reqs, null);
        } catch (Exception e) {
            // An ApiException is rethrown as it is; any other failure, including one from the
            // device lookup or signing, is wrapped, so callers only see ApiException.
            throw e instanceof ApiException ? (ApiException) e : ApiException.wrap(e);
        }
    }

    @Override
    protected String handleResponse(String body, Message msg) throws ApiException {
        Gson gson = new Gson();
        BaseBean base = null;
        try {
            // A body that Gson cannot parse is ignored, so onCodeReceived is skipped but
            // parseResponse still runs.
            base = gson.fromJson(body, BaseBean.class);
        } catch (Exception e) {

        }
        // The code is reported before parseResponse, so the listener receives it even if the base
        // parser then throws.
        if (listener != null && base != null) {
            listener.onCodeReceived(base.getCode());
        }
        return parseResponse(body, msg);
    }

    /**
     * Both onResponse and onError end with onFinished, so the listener is told on either outcome.
     */
    @Override
    protected void onResponse(Message msg) {
        super.onResponse(msg);
        if (listener != null) {
            listener.onFinished();
        }
    }

    @Override
    protected void onError(Message msg) {
        super.onError(msg);
        if (listener != null) {
            listener.onFinished();
        }
    }

    public interface PostCallback {
        void onPosted(Comment info, String city, int replyCount);

        void onFinished();
        void onCodeReceived(int code);
    }
}
