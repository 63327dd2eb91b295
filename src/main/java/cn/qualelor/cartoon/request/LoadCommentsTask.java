/*
 * Builds and sends one HttpRequest2 for a page of author comments on bookId and parses the reply
 * into Comment objects. It reports the server code, the next start, the page size, the comments,
 * the total and the type given at construction. Both parse failures and HTTP errors lead to
 * onFailed.
 */
package cn.qualelor.cartoon.request;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.http.HttpRequest2;

/**
 * 读一页作品的作者评论(从 start 开始); 结果: 应答码、下一页起点、本页条数、评论、评论总数
 */
public class LoadCommentsTask {

	public interface Callback {
		void onLoaded(int code, int nextStart, int pageSize, List<Comment> comments, int total, int type);

		void onFailed();
	}

	private final AppContext app;
	private final int start;
	private final int bookId;
	private final int type;
	private final int userId;
	private final Callback callback;
	private int ui;

	public LoadCommentsTask(AppContext app, int start, int bookId, int type, int userId, Callback callback) {
		this.app = app;
		this.start = start;
		this.bookId = bookId;
		this.type = type;
		this.userId = userId;
		this.callback = callback;
	}

	/** The "ui" value sent with the request. */
	public void setType(int ui) {
		this.ui = ui;
	}

	public void execute() {
		HttpRequest2 request = new HttpRequest2(app, null, new HttpRequest2.SuccessCallback() {
			@Override
			public void onSuccess(Object data) {
				List<Comment> list = new ArrayList<Comment>();
				try {
					JSONObject json = new JSONObject(String.valueOf(data));
					JSONObject d = json.getJSONObject("data");
					Comment.parseAuthorComments(list, d);
					// The code is passed on even when it is non-zero. The next start falls back to
					// start plus the page size, so start 20 with 10 comments and no end gives 30.
					// comment_num defaults to 0.
					callback.onLoaded(json.optInt("code"), d.optInt("end", start + list.size()), list.size(), list,
							d.optInt("comment_num"), type);
				} catch (JSONException e) {
					callback.onFailed();
				}
			}
		});
		request.setUrl(ApiEndpoints.authorCommentUrl);
		request.addParam("bid", bookId);
		request.addParam("userid", userId);
		request.addParam("start", start);
		request.addParam("ui", ui);
		request.setErrorCallback(new HttpRequest2.ErrorCallback() {
			@Override
			public void onError(com.netlib.http.core.HttpResponse response) {
				callback.onFailed();
			}
		});
		request.execute();
	}
}
