/*
 * Reads and writes a user's message options through two signed form POSTs and keeps three integer
 * option values in memory. loadCommentOption fills only optionComment from the reply.
 * updateMessageOption sends one option change and leaves the local fields alone, so the stored
 * values change only through a load or the setters. Both requests report back through LoadCallback
 * with an empty string in either outcome.
 */
package cn.qualelor.cartoon.presenter;

import android.text.TextUtils;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.listener.LoadCallback;
import cn.qualelor.cartoon.common.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.builder.PostFormBuilder;
import com.http.callback.ResultCallback2;

public class CommentOptionManager {
	/**
	 * All three start at 0 and keep that value until a load or a setter changes them.
	 */
	private int optionComment = 0;
	private int optionAt = 0;
	private int optionTalking = 0;

	public CommentOptionManager() {

	}

	public void loadCommentOption(int userId, final LoadCallback callback) {
		Map<String, String> params = new HashMap();
		params.put("userid", userId + "");

		PostFormBuilder builder = HttpClient.post().url(ApiUrls.MESSAGE_OPTION);
		builder.params(params).sign(true, null).build().execute(new ResultCallback2() {
			@Override
			public void onError(Call call, Exception e, int id) {
				callback.onFailure("");
			}

			@Override
			public void onResponse(Object response, int id) {
				handleResponse((String) response, id);
			}

			public void handleResponse(String response, int id) {
				JsonUtils jsonUtils = new JsonUtils();
				int code = jsonUtils.getJsonIntValue(response, "code");
				// Success needs code 0 and a non-empty data field; any other reply, including a
				// code-0 reply with empty data, falls through to onFailure.
				if (code == 0) {
					String dataStr = jsonUtils.getJsonStringValue(response, "data");
					if (!TextUtils.isEmpty(dataStr)) {
						// Only option_comment is read here; optionAt and optionTalking keep their
						// previous values.
						optionComment = jsonUtils.getJsonIntValue(dataStr, "option_comment");
						callback.onSuccess("");
						return;
					}
				}

				callback.onFailure("");
			}

		});
	}

	public void updateMessageOption(int userId, int type, int status, final LoadCallback callback) {
		Map<String, String> params = new HashMap();
		params.put("userid", userId + "");
		// type 1 sends option_comment, 2 sends option_at, and any other value, for example 0 or 3,
		// sends option_talking.
		params.put("option", "" + ((type == 1) ? "option_comment"
				: ((type == 2) ? "option_at" : "option_talking")));
		params.put("status", status + "");

		PostFormBuilder builder = HttpClient.post().url(ApiUrls.UPDATE_MESSAGE_OPTION);
		builder.params(params).sign(true, null).build().execute(new ResultCallback2() {
			@Override
			public void onError(Call call, Exception e, int id) {
				callback.onFailure("");
			}

			@Override
			public void onResponse(Object response, int id) {
				handleResponse((String) response, id);
			}

			public void handleResponse(String response, int id) {
				JsonUtils jsonUtils = new JsonUtils();
				int code = jsonUtils.getJsonIntValue(response, "code");
				if (code == 0) {
					callback.onSuccess("");
				} else {
					callback.onFailure("");
				}
			}

		});
	}

	public int getOptionComment() {
		return optionComment;
	}

	public void setOptionComment(int optionComment) {
		this.optionComment = optionComment;
	}

	public int getOptionAt() {
		return optionAt;
	}

	public void setOptionAt(int optionAt) {
		this.optionAt = optionAt;
	}

	public int getOptionTalking() {
		return optionTalking;
	}

	public void setOptionTalking(int optionTalking) {
		this.optionTalking = optionTalking;
	}
}
