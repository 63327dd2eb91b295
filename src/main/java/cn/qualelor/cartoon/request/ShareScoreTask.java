/*
 * Claims the reward for a finished share. The constructor puts user, book, sign and platform into
 * params, setPageName adds "ui", and execute POSTs them. It parses the reply into a result map for
 * callback.onResult, then signals onFinished through the finish listener. Call setPageName before
 * execute so "ui" is already in params when they are handed to the request.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.GetScoreInfo;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.http.HttpRequest2;

/**
 * 分享成功后领分享奖励; 回调的结果为 Map: "info" 为奖励(GetScoreInfo), "coins" 为奖励书币。
 */
public class ShareScoreTask {

	private final Context context;
	private final Map<String, Object> params = new HashMap<String, Object>();
	private RequestTask.ResultCallback2 callback;

	public ShareScoreTask(Context context, int userId, int bookId, String sign, Object platform) {
		this.context = context;
		params.put("userid", userId);
		params.put("bookid", bookId);
		params.put("sign", sign);
		// Stored as its string form, so a null platform becomes "null".
		params.put("platform", String.valueOf(platform));
	}

	public void setPageName(String pageName) {
		params.put("ui", pageName);
	}

	public void setCallback(RequestTask.ResultCallback2 callback) {
		this.callback = callback;
	}

	public void execute() {
		HttpRequest2 request = new HttpRequest2(context, null, new HttpRequest2.SuccessCallback() {
			@Override
			public void onSuccess(Object data) {
				// Stays empty when "data" lacks both rewards or the body is not JSON; the callback
				// still receives it.
				HashMap<String, Object> result = new HashMap<String, Object>();
				try {
					JSONObject json = new JSONObject(String.valueOf(data));
					JSONObject d = json.optJSONObject("data");
					// Checking optJSONObject first means getJSONObject below cannot throw for a
					// missing key.
					if (d != null && d.optJSONObject("get_score") != null) {
						GetScoreInfo info = new GetScoreInfo();
						info.parseJson(d.getJSONObject("get_score"));
						result.put("info", info);
					}
					// has() only tests presence, so a non-numeric get_coins still puts 0 under
					// "coins".
					if (d != null && d.has("get_coins")) {
						result.put("coins", d.optInt("get_coins"));
					}
				} catch (JSONException e) {
					// 没有奖励信息
				}
				if (callback != null) {
					callback.onResult(result, params, null);
				}
			}
		});
		request.setUrl(ApiUrls.SHARE_SCORE);
		request.setParams(params);
		request.setPost(true);
		request.setOnFinishListener(new HttpRequest2.OnFinishListener() {
			@Override
			public void onFinish() {
				if (callback != null) {
					callback.onFinished();
				}
			}
		});
		request.execute();
	}
}
