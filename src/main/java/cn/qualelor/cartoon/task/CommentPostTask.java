/*
 * Posts the comment form to the work comment endpoint with an HttpClient POST and reports the
 * posted comment through CommentPostListener. A server error code or a network failure shows a
 * toast instead, and a reply whose body is not JSON or lacks data is only logged.
 */
package cn.qualelor.cartoon.task;

import android.content.Context;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.AppUtils;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a comment of userId on the work sourceId: a reply to the comment commentId, or a comment
 * on the work itself when commentId is 0.
 */
public class CommentPostTask {

	/** Told the comment that was posted: index = the replies the answered comment now has. */
	public interface CommentPostListener {
		void onCommentPosted(int sourceType, long sourceId, long userId, int index, String content, long commentId);
	}

	private final Context context;
	private final int userId;
	private final long sourceId;
	private final long commentId;
	private final boolean anonymous;
	private final String content;
	private final CommentPostListener listener;

	public CommentPostTask(Context context, int userId, long sourceId, long commentId, boolean anonymous,
			String content, CommentPostListener listener) {
		this.context = context;
		this.userId = userId;
		this.sourceId = sourceId;
		this.commentId = commentId;
		this.anonymous = anonymous;
		this.content = content;
		this.listener = listener;
	}

	public void start() {
		HttpClient.post().url(ApiUrls.COMMENT_WORK_URL).addParam("userid", String.valueOf(userId))
				.addParam("bid", String.valueOf(sourceId)).addParam("cid", String.valueOf(commentId))
				.addParam("anonymous", anonymous ? "1" : "0").addParam("content", content).build()
				.execute(new ResultCallback2<String>() {
					@Override
					public void onResponse(String response, int id) {
						try {
							JSONObject json = new JSONObject(response);
							// A missing code reads as -1, so the server message is toasted and the
							// listener is not called.
							if (json.optInt("code", -1) != 0) {
								AppUtils.showToast(context, json.optString("msg"));
								return;
							}
							JSONObject data = json.getJSONObject("data");
							// sourceType is always 0. index comes from reply_count and id from the
							// new comment's id, each 0 when absent. The content passed on is the
							// text that was sent, not text read back from the server.
							listener.onCommentPosted(0, sourceId, userId, data.optInt("reply_count"), content,
									data.optLong("id"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						// Network failures show this toast and never reach the listener.
						AppUtils.showToast(context, "评论失败");
					}
				});
	}
}
