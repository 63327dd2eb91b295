/*
 * Parses the area list into provinces, each holding its cities through addChild, and returns the
 * provinces in reply order.
 */
package cn.qualelor.cartoon.request;

import android.app.Activity;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.CityInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 省市列表：返回省份列表，城市挂在所属省份的 subAreas 下
 */
public class AreaListRequest extends ProfileRequest {

	public AreaListRequest(Activity activity, int userId) {
		super(activity, userId);
	}

	@Override
	protected String getUrl() {
		return ApiUrls.AREA_LIST_URL;
	}

	@Override
	protected Object parseData(JSONObject json) throws JSONException {
		JSONArray data = json.getJSONArray("data");
		// A LinkedHashMap keeps provinces in the order the server listed them and lets cities look
		// up their province by id.
		Map<Integer, CityInfo> provinces = new LinkedHashMap<Integer, CityInfo>();
		List<CityInfo> cities = new ArrayList<CityInfo>();
		for (int i = 0; i < data.length(); i++) {
			CityInfo info = new CityInfo();
			info.parse(data.getJSONObject(i));
			if (info.getParentId() == 0) {
				provinces.put(info.getId(), info);
			} else {
				cities.add(info);
			}
		}
		// Cities are attached in a second pass so that a city listed before its province is still
		// placed; a city whose parent id matches no province is dropped.
		for (CityInfo city : cities) {
			CityInfo province = provinces.get(city.getParentId());
			if (province != null) {
				province.addChild(city);
			}
		}
		return new ArrayList<CityInfo>(provinces.values());
	}
}
