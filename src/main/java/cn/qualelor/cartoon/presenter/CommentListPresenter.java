/*
 * Fetches a work's comments from two endpoints and keeps the result in fields that the caller
 * reads after LoadCallback fires: the comment count and a list of comment beans. loadTopComments
 * builds the list from the pinned top comment followed by the hot comments; loadComments keeps at
 * most the first three entries of the regular list. onSuccess carries an empty string, so the data
 * can only be read through the getters. A transport error reports "无网" when the device has no
 * network and an empty message otherwise; a non-zero code or missing data reports an empty
 * message.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;
import android.text.TextUtils;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.ZpComicCommentsRequerBead;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.listener.LoadCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

/**
 * Description:评论列表
 */
public class CommentListPresenter {
    /**
     * Null until the first successful load; each success replaces it with a new list.
     */
    private List<ZpComicCommentsRequerBead> comments=null;

    public int getCommentNum() {
        return commentNum;
    }

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    private int commentNum = 0;
    private int replyCount = 0;
    private Context context;
    private LoadCallback callback;

    public CommentListPresenter(Context context, LoadCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Always asks for offset 0, so only the first batch is fetched. All ids are sent as decimal
     * strings.
     */
    public void loadTopComments(int bid, int userid, int type, int chapterid) {

        Map<String, String> parameter = new HashMap<>();
        parameter.put("bid", "" + bid);
        parameter.put("userid", "" + userid);
        parameter.put("start", "0");
        parameter.put("type", type + "");
        parameter.put("chapterid", "" + chapterid);

        HttpClient.get()
                .url(ApiUrls.TOP_COMMENTS)
                .params(parameter)
                .build()
                .execute(new ResultCallback2() {

                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((String) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        if (callback != null) {
                            // Separates having no connection from other request errors, so the
                            // caller can show a different message.
                            if (!NetworkUtils.isNetworkAvailable(context)) {
                                callback.onFailure("无网");
                            } else {
                                callback.onFailure("");
                            }
                        }
                    }

                    public void handleResponse(String response, int id) {

                        JsonUtils ju = new JsonUtils();
                        int code = ju.getJsonIntValue(response, "code");
                        // Only code 0 with a non-empty data object counts as success; everything
                        // else reaches the onFailure call below.
                        if (code == 0) {
                            String content = ju.getJsonStringValue(response, "data");
                            if (!TextUtils.isEmpty(content)) {
                                int comment_num = ju
                                        .getJsonIntValue(content, "comment_num");
                                setCommentNum(comment_num);

                                String topContent = ju.getJsonStringValue(content, "top_comment");

                                String hotContent = ju.getJsonStringValue(content, "hot_comment");

                                // When present, the top comment is placed at index 0, ahead of the
                                // hot comments.
                                List<ZpComicCommentsRequerBead> hot = new ArrayList<>();
                                if (!TextUtils.isEmpty(topContent)) {
                                    ZpComicCommentsRequerBead zc = ju.parseCommentsRequestBead(topContent);
                                    if (zc != null) {
                                        hot.add(zc);
                                    }
                                }

                                if (!TextUtils.isEmpty(hotContent)) {
                                    List<ZpComicCommentsRequerBead> zhpComicCommentsRequerBeads = ju.parseCommentsRequestList(hotContent);

                                    if (zhpComicCommentsRequerBeads != null && zhpComicCommentsRequerBeads.size() > 0) {
                                        hot.addAll(zhpComicCommentsRequerBeads);
                                    }
                                }
                                setComments(hot);
                                if (callback != null) {
                                    callback.onSuccess("");
                                    // The return prevents onFailure from also firing. When
                                    // callback is null, control falls through, but that call is
                                    // guarded as well, so nothing is reported.
                                    return;
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onFailure("");
                        }


                    }
                });
    }


    /**
     * Same parameters as loadTopComments, but against the comment list endpoint. The list sits in
     * a second "data" field nested inside the outer one.
     */
    public void loadComments(int bid, int userid, int type, int chapterid) {
        Map<String, String> parameter = new HashMap<>();
        parameter.put("bid", "" + bid);
        parameter.put("userid", "" + userid);
        parameter.put("start", "0");
        parameter.put("type", type + "");
        parameter.put("chapterid", "" + chapterid);

        HttpClient.get()
                .url(ApiUrls.COMMENT_LIST)
                .params(parameter)
                .build()
                .execute(new ResultCallback2() {

                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((String) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {

                        if (callback != null) {
                            if (!NetworkUtils.isNetworkAvailable(context)) {
                                callback.onFailure("无网");
                            } else {
                                callback.onFailure("");
                            }
                        }

                    }

                    public void handleResponse(String response, int id) {

                        if (!TextUtils.isEmpty(response)) {
                            JsonUtils ju = new JsonUtils();
                            int code = ju.getJsonIntValue(response, "code");
                            if (code == 0) {
                                String content = ju.getJsonStringValue(response, "data");
                                if (!TextUtils.isEmpty(content)) {
                                    int comment_num = ju
                                            .getJsonIntValue(content, "comment_num");
                                    setCommentNum(comment_num);
                                    String data = ju.getJsonStringValue(content, "data");
                                    List<ZpComicCommentsRequerBead> hot = new ArrayList<>();
                                    if (!TextUtils.isEmpty(data)) {

                                        List<ZpComicCommentsRequerBead> zhpComicCommentsRequerBeads = ju.parseCommentsRequestList(data);
                                        if (zhpComicCommentsRequerBeads != null && zhpComicCommentsRequerBeads.size() > 0) {
                                            // Example: five parsed comments give subList(0, 3),
                                            // the first three. addAll copies them into hot, so the
                                            // subList view is not kept.
                                            if (zhpComicCommentsRequerBeads.size() > 3) {
                                                hot.addAll(zhpComicCommentsRequerBeads.subList(0, 3));
                                            } else {
                                                hot.addAll(zhpComicCommentsRequerBeads);
                                            }
                                        }
                                    }

                                    // A data object with an empty or missing inner list still
                                    // counts as success, with an empty list.
                                    setComments(hot);
                                    if (callback != null) {
                                        callback.onSuccess("");
                                        return;
                                    }
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onFailure("");
                        }
                    }
                });

    }

    public List<ZpComicCommentsRequerBead> getComments() {
        return comments;
    }

    public void setComments(List<ZpComicCommentsRequerBead> comments) {
        this.comments = comments;
    }


}
