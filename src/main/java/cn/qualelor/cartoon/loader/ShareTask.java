package cn.qualelor.cartoon.loader;

import android.content.Context;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.GetScoreInfo;
import cn.qualelor.cartoon.util.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports a shared book (BookDetail/share_score); onSuccess gets the reward (GetScoreInfo), or
 * null when the share earned none.
 */
public class ShareTask extends ApiRequest {

	public ShareTask(Context context, int userId, int bookId, String sign, String platform) {
		super(context, ApiUrls.SHARE_SCORE);
		params.put("userid", userId);
		params.put("bid", bookId);
		params.put("ui_id", 0);
		params.put("platform", platform);
		params.put("sign", sign);
	}

	/** The "ui" value, part of what the sign covers. */
	public void setType(int ui) {
		params.put("ui", ui);
	}

	@Override
	protected Object parse(JSONObject data) throws JSONException {
		if (data == null || data.optJSONObject("get_score") == null) {
			return null;
		}
		GetScoreInfo info = new GetScoreInfo();
		info.parseJson(data.getJSONObject("get_score"));
		return info;
	}
}
