/*
 * Saves a list of attribute ids of one type through ProfileRequest. It returns a Map to onResult,
 * holding a GetScoreInfo under get_score when the reply includes one.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.text.TextUtils;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.GetScoreInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存兴趣爱好、属性或漫画偏好标签；结果是一个 Map，首次设置时含 "get_score"
 */
public class SaveAttributesRequest extends ProfileRequest {

	public SaveAttributesRequest(Context context, int userId, int type, List<Integer> ids) {
		super(context, userId);
		params.put("type", type);
		// The ids are joined with commas, e.g. [3, 5, 8] becomes "3,5,8" and an empty list becomes
		// "".
		params.put("ids", TextUtils.join(",", ids));
	}

	@Override
	protected String getUrl() {
		return ApiUrls.SAVE_ATTRIBUTES_URL;
	}

	@Override
	protected Object parseData(JSONObject json) throws JSONException {
		Map<String, Object> result = new HashMap<String, Object>();
		JSONObject data = json.optJSONObject("data");
		if (data != null && data.has("get_score")) {
			GetScoreInfo info = new GetScoreInfo();
			info.parseJson(data.getJSONObject("get_score"));
			result.put("get_score", info);
		}
		// Always a map, empty when no score came back, whereas SaveAreaRequest returns null in
		// that case.
		return result;
	}
}
