package cn.qualelor.cartoon.task;

import android.content.Context;

import cn.qualelor.cartoon.api2.ApiUrls;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the praises a user gave or took back on comments (comment id -> 1 praised / 0 not) in one
 * go when the comment screen closes. Comments cannot be collected on the works square, so the
 * collect marks have nowhere to go and are dropped.
 */
public class CommentFlushTask {

	private final int userId;
	private final Map<Long, Integer> praises;

	public CommentFlushTask(Context context, int userId, Map<Long, Integer> praises, Map<Long, Integer> collects) {
		this.userId = userId;
		this.praises = new HashMap<Long, Integer>(praises);
	}

	public void start() {
		for (Map.Entry<Long, Integer> praise : praises.entrySet()) {
			HttpClient.get().url(ApiUrls.COMMENT_PRAISE).addParam("userid", String.valueOf(userId))
					.addParam("comment_id", String.valueOf(praise.getKey()))
					.addParam("type", String.valueOf(praise.getValue())).build().execute(new ResultCallback2() {
					});
		}
	}
}
