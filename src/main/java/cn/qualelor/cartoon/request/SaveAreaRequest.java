/*
 * Saves the user's province, city and optional district through ProfileRequest, sending each
 * level's id and name. parseData returns a GetScoreInfo only when data holds get_score.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.CityInfo;
import cn.qualelor.cartoon.bean.GetScoreInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存所在地区（省、市）；首次设置时返回获得的积分
 */
public class SaveAreaRequest extends ProfileRequest {

	/**
	 * province and city are dereferenced directly and must not be null; a null area leaves out
	 * area_id2 and area_id2_name.
	 */
	public SaveAreaRequest(Context context, int userId, CityInfo province, CityInfo city, CityInfo area) {
		super(context, userId);
		params.put("area_id", province.getId());
		params.put("area_id_name", province.getName());
		params.put("area_id1", city.getId());
		params.put("area_id1_name", city.getName());
		if (area != null) {
			params.put("area_id2", area.getId());
			params.put("area_id2_name", area.getName());
		}
	}

	@Override
	protected String getUrl() {
		return ApiUrls.SAVE_AREA_URL;
	}

	@Override
	protected Object parseData(JSONObject json) throws JSONException {
		JSONObject data = json.optJSONObject("data");
		if (data == null || !data.has("get_score")) {
			// With no score, the callback's onResult receives null.
			return null;
		}
		GetScoreInfo info = new GetScoreInfo();
		info.parseJson(data.getJSONObject("get_score"));
		return info;
	}
}
