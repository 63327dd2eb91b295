/*
 * Sends one comment-list request through HttpRequest2 with the book, the app's current user,
 * start, comment id, sort and chapter id, and parses the reply's data with Comment.parseList. The
 * result goes to onLoaded, a JSON error or HTTP error goes to onError, and the request's finish
 * goes to onFinish. Only the eight-argument constructor sets sort and chapterId; the other two
 * leave both at 0, and both are still sent.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.http.HttpRequest2;

/**
 * 读一页书的评论(从 start 开始; commentId 不为 0 时读这一条评论)。
 */
public class CartoonCommentLoader {

	/** 结果: 应答码、下一页起点、本页条数、评论、类别、评论总数 */
	public static abstract class CommentListCallback {
		public abstract void onLoaded(int code, int nextStart, int pageSize, List<Comment> comments, int type,
				int total);

		public void onError(RequestError error) {
		}

		public void onFinish() {
		}
	}

	private final Context context;
	private final int start;
	private final int bookId;
	private final int commentId;
	private final CommentListCallback callback;
	private int sort;
	private int chapterId;

	public CartoonCommentLoader(Context context, int start, int bookId, int commentId, CommentListCallback callback) {
		this.context = context;
		this.start = start;
		this.bookId = bookId;
		this.commentId = commentId;
		this.callback = callback;
	}

	/** userId: 调用方的用户; chapterId 不为 0 时只读这一章的评论; sort: 排序方式, 原样交回回调 */
	public CartoonCommentLoader(Context context, int start, int bookId, int commentId, CommentListCallback callback,
			int userId, int chapterId, int sort) {
		this(context, start, bookId, commentId, callback);
		this.sort = sort;
		this.chapterId = chapterId;
	}

	public CartoonCommentLoader(Context context, int start, int bookId, int commentId, CommentListCallback callback,
			int userId) {
		this(context, start, bookId, commentId, callback);
	}

	public void execute() {
		HttpRequest2 request = new HttpRequest2(context, null, new HttpRequest2.SuccessCallback() {
			@Override
			public void onSuccess(Object data) {
				List<Comment> list = new ArrayList<Comment>();
				try {
					JSONObject json = new JSONObject(String.valueOf(data));
					JSONObject d = json.optJSONObject("data");
					int total = 0;
					// Without a data object, the page is empty, total is 0 and the next start
					// stays at start.
					int end = start;
					if (d != null) {
						Comment.parseList(list, d);
						total = d.optInt("comment_num");
						// When end is missing it is derived: start 40 with 15 comments gives 55.
						end = d.optInt("end", start + list.size());
					}
					// The reply's code is passed through as read, and a missing code reads as 0;
					// sort is passed as the type argument.
					callback.onLoaded(json.optInt("code"), end, list.size(), list, sort, total);
				} catch (JSONException e) {
					callback.onError(RequestError.jsonError(e));
				}
			}
		});
		request.setUrl(ApiUrls.COMMENT_LIST);
		request.addParam("bid", bookId);
		request.addParam("userid", ((AppContext) context.getApplicationContext()).getUserId());
		request.addParam("start", start);
		request.addParam("commentid", commentId);
		request.addParam("sort", sort);
		request.addParam("chapterid", chapterId);
		request.setErrorCallback(new HttpRequest2.ErrorCallback() {
			@Override
			public void onError(com.netlib.http.core.HttpResponse response) {
				RequestError error = new RequestError();
				// A null response is reported with code -1.
				error.setCode(response == null ? -1 : response.getCode());
				callback.onError(error);
			}
		});
		request.setOnFinishListener(new HttpRequest2.OnFinishListener() {
			@Override
			public void onFinish() {
				callback.onFinish();
			}
		});
		request.execute();
	}

	/**
	 * Same as execute.
	 */
	public void start() {
		execute();
	}
}
