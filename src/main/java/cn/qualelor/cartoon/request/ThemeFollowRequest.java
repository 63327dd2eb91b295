/*
 * Sends a follow request for a theme and reports the resulting follow state. The constructor
 * queues user, theme id, type and start, with the ui name fixed to SquareThemeActivity, and
 * buildRequest posts to THEME_FOLLOW_URL. onSuccess returns the response's start, id and
 * is_concern in the callback map, each 0 when missing.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.RequestTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关注主题
 */
public class ThemeFollowRequest extends RequestTask {
	
	
	public ThemeFollowRequest(Context context,int userId,int id,int type,int start){
		super(context);
		setUserId(userId);
		putParam("id", id);
		putParam("type", type);
		putParam("start", start);
		putParam("ui", "SquareThemeActivity");
		putParam("ui_id", 0);
	}
	
	@Override
	protected void onSuccess(Message msg) {
		super.onSuccess(msg);
		ApiResponse2.ResponseHolder responseHolder=(ApiResponse2.ResponseHolder) msg.obj;
		try {
			JSONObject json=responseHolder.getJson();
			Map<String,Object> map=new HashMap<String,Object>();
			if(json.has("data")){
				JSONObject dataJsonObject=json.getJSONObject("data");
				// read but not passed on; fails on a non-numeric value
				if(!dataJsonObject.isNull("userid")){
					dataJsonObject.getInt("userid");
				}
				map.put("start", dataJsonObject.isNull("start")?0:dataJsonObject.getInt("start"));
				map.put("id", dataJsonObject.isNull("id")?0:dataJsonObject.getInt("id"));
				// is_concern is passed through as the server sent it, so callers read the follow
				// state from this value.
				map.put("is_concern", dataJsonObject.isNull("is_concern")?0:dataJsonObject.getInt("is_concern"));
				// Only reached when the response carries a data object and every read field
				// parsed; a JSONException skips it.
				if(callback!=null){
					callback.onResult(map,params,files);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String buildRequest() throws ApiException {
		setUrl(ApiUrls.THEME_FOLLOW_URL);
		return execute();
	}

	

	
}
