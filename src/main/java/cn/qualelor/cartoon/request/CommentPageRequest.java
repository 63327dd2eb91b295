/*
 * Wraps one HttpListRequest that fetches a page of replies to comment id; the request is fully
 * built in the constructor and sent by execute. The paged-list listener is adapted to
 * OnCommentPageListener: success passes the server's start and end together with the comment id
 * and the caller's more flag, failure passes more back, and finish is forwarded.
 */
package cn.qualelor.cartoon.request;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.http.HttpListRequest;
import cn.qualelor.cartoon.http.HttpManager;

/**
 * 一条评论的一页回复(从 start 起, type 为加载方式); more 表示向下加载更多, 原样交回监听
 */
public class CommentPageRequest {

	public interface OnCommentPageListener {
		/** lastId、loadState 为这一页的起点和终点 */
		void onLoaded(int id, int lastId, int loadState, List<Comment> replies, boolean more);

		void onFinished();

		/** 服务器回了非 0 的 code 或没有应答 */
		void onFailed(boolean more);

		void onNoMore(boolean more);
	}

	private final HttpListRequest request;

	public CommentPageRequest(AppContext app, final int id, int start, int type, final boolean more,
			final OnCommentPageListener listener, int userId) {
		Map<String, Object> params = new HashMap<String, Object>();
		// ui and ui_id are always sent as 0 from this class.
		params.put("ui", 0);
		params.put("ui_id", 0);
		params.put("start", start);
		params.put("userid", userId);
		params.put("type", type);
		params.put("id", id);
		request = new HttpListRequest(HttpManager.getInstance(app).getClient(), app, ApiEndpoints.commentReplyUrl,
				params, null, false, new HttpListRequest.OnPagedListListener() {
					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(Object data, int start, int end, int total) {
						// data is cast to List<Comment> without a check, so a payload of another
						// element type would only fail when its elements are read.
						listener.onLoaded(id, start, end, (List<Comment>) data, more);
					}

					@Override
					public void onFailure(HttpResponse response) {
						listener.onFailed(more);
					}

					@Override
					public void onFinish(RequestError info) {
						listener.onFinished();
					}
				});
	}

	public void execute() {
		request.execute();
	}
}
