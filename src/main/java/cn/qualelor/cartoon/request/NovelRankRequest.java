/*
 * Sends one ranking page request through RequestTask. The public constructor that takes home asks
 * for the label ranking, and the other asks for the contribution ranking. Both send label,
 * get_type and start, and onSuccess builds the result map from the reply.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 小说排行的一页：标签排行（label 榜单，get_type 0 周 1 月 其他为总榜），或不带 home 的战力榜
 * （按读者贡献）。结果交给回调的 onResult：Map 中 "list" 为小说列表，"end" 为下一页的 start，0 为没有更多。
 */
public class NovelRankRequest extends RequestTask {

	private final boolean fight;

	public NovelRankRequest(Context context, int userId, int label, int type, int start, int home) {
		this(context, userId, label, type, start, false);
		// home is added after the shared params and only for the label ranking.
		putParam("home", home);
	}

	public NovelRankRequest(Context context, int userId, int label, int type, int start) {
		this(context, userId, label, type, start, true);
	}

	private NovelRankRequest(Context context, int userId, int label, int type, int start, boolean fight) {
		super(context);
		this.fight = fight;
		setUserId(userId);
		putParam("label", label);
		putParam("get_type", type);
		putParam("start", start);
	}

	@Override
	protected String buildRequest() throws ApiException {
		setUrl(fight ? ApiEndpoints.bookContributeRankUrl : ApiEndpoints.labelRankUrl);
		return execute();
	}

	@Override
	protected void onSuccess(Message msg) {
		ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
		JSONObject data = holder.getJson().optJSONObject("data");
		// data is taken out of the holder before the holder is reset.
		holder.reset();
		Map<String, Object> map = new HashMap<String, Object>();
		ArrayList<NovelDetailInfo> list = null;
		// A reply without data.data leaves list null, and that null is still put into the map.
		if (data != null && data.has("data")) {
			list = new Gson().fromJson(data.optJSONArray("data").toString(),
					new TypeToken<ArrayList<NovelDetailInfo>>() {
					}.getType());
		}
		map.put("list", list);
		// Without a data object, end defaults to 0.
		map.put("end", data == null ? 0 : data.optInt("end"));
		if (callback != null) {
			callback.onResult(map, params, files);
		}
	}
}
