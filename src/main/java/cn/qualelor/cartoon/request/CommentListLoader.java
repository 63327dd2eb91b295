/*
 * Loads one page of comment replies for a user with a single GET whose userid, start and type come
 * from the constructor and setType, then reports the outcome through the callback. The activity
 * serves both as the HTTP tag and as a liveness check: once it is finishing, any response or error
 * is turned into onCancelled. Subclasses change only the endpoint, through getUrl.
 */
package cn.qualelor.cartoon.request;

import android.support.v4.app.FragmentActivity;

import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.Comment;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * 分页加载别人对我的评论的回复
 */
public class CommentListLoader {

	/**
	 * 结果回调(主线程)
	 */
	public interface CommentListCallback {
		/**
		 * @param start 本次请求的页
		 * @param next 下一页的起点
		 * @param type 评论类型: 0 漫画, 1 小说
		 */
		void onLoaded(int start, int next, List<Comment> list, int type);

		/** 服务器拒绝 */
		void onFailed();

		/** 网络出错 */
		void onError();

		/** 页面已关闭 */
		void onCancelled();
	}

	private final FragmentActivity activity;
	private final int start;
	private final int userId;
	private final CommentListCallback callback;
	/** 0 漫画, 1 小说 */
	private int type = 0;

	public CommentListLoader(FragmentActivity activity, int start, int userId, CommentListCallback callback) {
		this.activity = activity;
		this.start = start;
		this.userId = userId;
		this.callback = callback;
	}

	/**
	 * This only has an effect if it is called before execute, because execute reads type when it
	 * builds the parameters.
	 */
	public void setType(int type) {
		this.type = type;
	}

	protected String getUrl() {
		return ApiEndpoints.commentReplyUserUrl;
	}

	public void execute() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", String.valueOf(userId));
		params.put("start", String.valueOf(start));
		params.put("type", String.valueOf(type));
		HttpClient.get().url(getUrl()).params(params).tag(activity).build().execute(new ResultCallback2() {
			@Override
			public void onError(Call call, Exception e, int id) {
				if (activity.isFinishing()) {
					callback.onCancelled();
				} else {
					callback.onError();
				}
			}

			@Override
			public void onResponse(String response, int id) {
				if (activity.isFinishing()) {
					callback.onCancelled();
					return;
				}
				try {
					JSONObject json = new JSONObject(response);
					// A missing code is read as -1, so a response without one is reported as a
					// refusal.
					if (json.optInt("code", -1) != 0) {
						callback.onFailed();
						return;
					}
					JSONObject data = json.getJSONObject("data");
					List<Comment> list = new ArrayList<Comment>();
					Comment.parseList(list, data);
					// next is the server's end field, or 0 when it is absent. start and type are
					// echoed back so the caller can match the page; for example, start 20 with end
					// 40 reports (20, 40, list, type).
					callback.onLoaded(start, data.optInt("end"), list, type);
				} catch (Exception e) {
					// Malformed JSON or a missing data object ends here in onFailed, not in
					// onError.
					callback.onFailed();
				}
			}
		});
	}
}
