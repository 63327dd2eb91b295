/*
 * Fetches one page of comments or replies with an HttpClient GET, parses them into CommentItem
 * objects and hands them to the listener together with paging ids derived from the page. setStart
 * must be called before start to ask for a later page, since start otherwise stays 0. A server
 * error code shows its message as a toast. Network errors and malformed JSON are dropped silently,
 * and in those cases the listener is not called.
 */
package cn.qualelor.cartoon.task;

import android.content.Context;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CommentItem;
import cn.qualelor.cartoon.common.AppUtils;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a page of the comments of the work id (ofWork), or of the replies to the comment id.
 */
public class CommentLoadTask {

	private final Context context;
	private final boolean ofWork;
	private final int userId;
	private final long id;
	private final CommentLoader.CommentLoadListener listener;
	private int start;

	public CommentLoadTask(Context context, boolean ofWork, int userId, long id,
			CommentLoader.CommentLoadListener listener) {
		this.context = context;
		this.ofWork = ofWork;
		this.userId = userId;
		this.id = id;
		this.listener = listener;
	}

	/** The page from start (the number of comments already shown); 0 = the first. */
	public CommentLoadTask setStart(int start) {
		this.start = start;
		return this;
	}

	public void start() {
		HttpClient.get().url(ofWork ? ApiUrls.COMMENT_LIST : ApiUrls.COMMENT_REPLY_LIST)
				.addParam(ofWork ? "bid" : "id", String.valueOf(id)).addParam("userid", String.valueOf(userId))
				.addParam("start", String.valueOf(start)).build().execute(new ResultCallback2<String>() {
					@Override
					public void onResponse(String response, int callId) {
						try {
							JSONObject json = new JSONObject(response);
							// A missing code reads as -1, so a reply without one is treated as a
							// failure.
							if (json.optInt("code", -1) != 0) {
								AppUtils.showToast(context, json.optString("msg"));
								return;
							}
							JSONObject data = json.getJSONObject("data");
							JSONArray array = data.optJSONArray("data");
							List<CommentItem> comments = new ArrayList<CommentItem>();
							// last ends as the largest id in the page, or -1 when the page is
							// empty.
							long last = -1;
							for (int i = 0; array != null && i < array.length(); i++) {
								CommentItem item = CommentItem.fromJson(array.getJSONObject(i));
								comments.add(item);
								last = Math.max(last, item.getId());
							}
							// For replies the source id comes from the first item. It is 0 when no
							// replies came back.
							long sourceId = ofWork ? id : comments.isEmpty() ? 0 : comments.get(0).getSourceId();
							// start 0 gives 0. start 20 with a first item of id 512 gives 512.
							// start 20 with an empty page gives 20, the start value itself.
							long first = start > 0 ? comments.isEmpty() ? start : comments.get(0).getId() : 0;
							// The fourth argument is true only when data.end is above 0; a missing
							// end reads as 0 and gives false.
							listener.onCommentsLoaded(sourceId, first, last, data.optInt("end") > 0, comments);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(Call call, Exception e, int callId) {
					}
				});
	}
}
