/*
 * Loads one page of the coin-spending rank for rankId. The constructor sets the user id, start
 * page and rank_id, and buildRequest sends them to userCoinRankUrl. onSuccess parses data.data
 * into RedNecksRankInfo objects with Gson. The next-page value is written into params as "end", so
 * the callback reads it beside "start".
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.bean.RedNecksRankInfo;
import cn.qualelor.cartoon.common.RequestTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 土豪榜(读者累计花费金币)的一页 {data:{end, data:[读者]}}。回调 onResult 给 List&lt;RedNecksRankInfo&gt;,
 * 请求参数里的 "start" 为本页页码, "end" 为接口返回的下一页(0 为没有更多)。
 */
public class RedneckLoader extends RequestTask {

	public RedneckLoader(Context context, int page, int userId, int rankId) {
		super(context);
		setUserId(userId);
		putParam("start", page);
		putParam("rank_id", rankId);
	}

	@Override
	protected String buildRequest() throws ApiException {
		setUrl(ApiEndpoints.userCoinRankUrl);
		return execute();
	}

	@Override
	protected void onSuccess(Message msg) {
		ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
		JSONObject data = holder.getJson().optJSONObject("data");
		holder.reset();
		List<RedNecksRankInfo> list = new ArrayList<RedNecksRankInfo>();
		// Without data or its inner array the list stays empty rather than null.
		if (data != null && data.optJSONArray("data") != null) {
			list = new Gson().fromJson(data.optJSONArray("data").toString(), new TypeToken<List<RedNecksRankInfo>>() {
			}.getType());
		}
		// end becomes 0 when data is missing, which callers read as no further page.
		params.put("end", data == null ? 0 : data.optInt("end"));
		if (callback != null) {
			callback.onResult(list, params, files);
		}
	}
}
