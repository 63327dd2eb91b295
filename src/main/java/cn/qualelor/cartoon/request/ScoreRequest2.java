/*
 * Sends a sign request whose endpoint depends on the mode and reports any score awarded. The
 * constructor stores the mode and sets the user id and setMode(true). It puts the sign value into
 * the base params, plus the book id for the second and third modes. buildRequest picks the URL for
 * the mode and runs execute. onSuccess parses data.get_score into a GetScoreInfo when present and
 * hands it, possibly null, to the base callback.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.ApiResponse2.ResponseHolder;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.GetScoreInfo;
import cn.qualelor.cartoon.common.RequestTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资源签名请求
 */
public class ScoreRequest2 extends RequestTask {

	/**
	 * Holds one of the MODE_ constants, which buildRequest reads to choose the URL.
	 */
	public int signMode;
	public static final int MODE_FIRST = 0;
	public static final int MODE_SECOND = 1;
	public static final int MODE_THIRD = 2;
	
	
	public ScoreRequest2(Context context, int userId, int bookId, String sign,int mode) {
		
		super(context);
		setMode(true);
		setUserId(userId);
		signMode=mode;
		
		// Only MODE_SECOND and MODE_THIRD send "bid".
		if(mode ==MODE_SECOND || mode ==MODE_THIRD){
			putParam("bid", bookId);
		}
		putParam("sign", sign);
	}

	@Override
	protected void onSuccess(Message message) {
		super.onSuccess(message);
		ResponseHolder holder = (ResponseHolder) message.obj;
		JSONObject json;
		GetScoreInfo getScoreInfo = null;
		try {
			json = holder.getJson();
			// 数据结构
			if (json.has("data")) {
				JSONObject data = json.getJSONObject("data");
				if (data.has("get_score")) {
					JSONObject getScore = data.getJSONObject("get_score");
					getScoreInfo = new GetScoreInfo();
					getScoreInfo.parseJson(getScore);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Called even when parsing failed or get_score was absent, in which case getScoreInfo is
		// null.
		if (callback != null) {
			callback.onResult(getScoreInfo, this.params, this.files);
		}
		holder.reset();
	}

	@Override
	protected String buildRequest() throws ApiException {
		
		// A mode other than the three constants sets no URL here before execute runs.
		if(signMode==MODE_FIRST)setUrl(ApiUrls.signUrl);
		else if(signMode==MODE_SECOND)setUrl(ApiUrls.bookSignUrl);
		else if(signMode == MODE_THIRD) setUrl(ApiEndpoints.viewBookUrl);
		
		String s = super.execute();
		
		// Logs the raw result under the tag "tag" before returning it.
		Log.d("tag", s);
		
		 return s;
	}


}
