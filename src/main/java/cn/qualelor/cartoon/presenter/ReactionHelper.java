/*
 * Adds or removes a user's reaction on an item by posting type, id and userid, plus fixed ui_id 0
 * and ui default, to one of two endpoints. Both methods read the JSON reply the same way: code 0
 * passes data.id to callback.onSuccess, and any other code or a network error calls onFailure with
 * an empty string. Only submitReaction then runs awardScore, which shows a score message through
 * AppUtils.showScore when the reply carries get_score; with the no-argument constructor the
 * context stays null and that step does nothing.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;
import android.text.TextUtils;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.listener.LoadCallback;

import java.util.HashMap;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

public class ReactionHelper {

	private Context context;

	public ReactionHelper() {
	}

	public ReactionHelper(Context context) {
		this.context = context;
	}

	public void submitReaction(int userId, int id, int type, final LoadCallback callback) {
		HashMap<String,String> params=new HashMap<String,String>();
		params.put("type", "" + type);
		params.put("id", "" + id);
		params.put("userid", "" + userId);
		params.put("ui_id", "0");
		params.put("ui", "default");
		HttpClient.post().url(ApiUrls.addReactionUrl).params(params).build().execute(new ResultCallback2() {
			// Not an override; onResponse casts the body to String and delegates here.
			public void handleResponse(String response, int id) {
				JsonUtils jsonUtils = new JsonUtils();
				if (jsonUtils.getJsonIntValue(response, "code") == 0) {
					String rs = jsonUtils.getJsonStringValue(jsonUtils.getJsonStringValue(
							response, "data"), "id");
					if (callback != null) {
						callback.onSuccess(rs);
					}
					// Runs after the caller's onSuccess and only on code 0, so on this path
					// awardScore always takes its data.get_score branch.
					awardScore(response,context);
				} else {
					if (callback != null) {
						callback.onFailure("");
					}
				}
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				if (callback != null) {
					callback.onFailure("");
				}
			}

			@Override
			public void onResponse(Object response, int id) {
				handleResponse((String) response, id);
			}
		});
	}

	public void cancelReaction(int userId, int id, int type, final LoadCallback callback) {
		HashMap<String,String> params=new HashMap<String,String>();
		params.put("type", "" + type);
		params.put("id", "" + id);
		params.put("userid", "" + userId);
		params.put("ui_id", "0");
		params.put("ui", "default");
		HttpClient.post().url(ApiUrls.cancelReactionUrl).params(params).build().execute(new ResultCallback2() {
			public void handleResponse(String response, int id) {
				JsonUtils jsonUtils = new JsonUtils();
				if (jsonUtils.getJsonIntValue(response, "code") == 0) {
					String rs = jsonUtils.getJsonStringValue(jsonUtils.getJsonStringValue(
							response, "data"), "id");
					if (callback != null) {
						callback.onSuccess(rs);
					}
				} else {
					if (callback != null) {
						callback.onFailure("");
					}
				}
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				if (callback != null) {
					callback.onFailure("");
				}
			}

			@Override
			public void onResponse(Object response, int id) {
				handleResponse((String) response, id);
			}
		});
	}

	/**
	 * Looks for get_score inside data when code is 0 and at the top level otherwise; a null
	 * context, an empty result or an empty get_score shows nothing.
	 */
	public void awardScore(String result,Context context){
		if(context == null || TextUtils.isEmpty(result)){
			return;
		}
		JsonUtils jsonUtils = new JsonUtils();
		int code=jsonUtils.getJsonIntValue(result, "code");
		if(code == 0){
			String dataString = jsonUtils.getJsonStringValue(result, "data");
			String rs=jsonUtils.getJsonStringValue(dataString, "get_score");
			if(!TextUtils.isEmpty(rs)){
				showMessage(rs,context);
			}
		} else {
			String rs=jsonUtils.getJsonStringValue(result, "get_score");
			if(!TextUtils.isEmpty(rs)){
				showMessage(rs,context);
			}
		}
		
	}

	public void showMessage(String result,Context context){
		if(context == null || TextUtils.isEmpty(result)){
			return;
		}
		// The get_score JSON text is turned into a bean by JsonUtils before AppUtils.showScore
		// displays it with the context.
		AppUtils.showScore(new JsonUtils().parseGetScoreBean(result), context);	
	}
}
