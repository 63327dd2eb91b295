/*
 * Queries the status of one item for a user, using the base class's parameter map and generic
 * callback instead of a dedicated listener. The constructor sets the user id, calls setMode(true)
 * and stores id and type as params. buildRequest sets the item status URL and runs execute.
 * onSuccess marks LockType.updated and passes a map holding the returned id, together with the
 * request params and files, to callback.onResult.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2.ResponseHolder;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.util2.LockType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemStatusRequest extends RequestTask {

	public ItemStatusRequest(Context context,int user_id, int itemid,int type) {
		super(context);
		setUserId(user_id);
		setMode(true);
		putParam("id", itemid);
		putParam("type", type);
	}

	@Override
	protected void onSuccess(Message message) {
		super.onSuccess(message);
		try {

			// Set before parsing, so it becomes true even if the JSON turns out malformed.
			LockType.updated=true;
			JSONObject json = ((ResponseHolder) message.obj).getJson();
			Map<String, Object> returnHashMap = new HashMap<String, Object>();
			// 数据结构
			if (json.has("data")) {
				JSONObject data = json.getJSONObject("data");
				
				if (!data.isNull("userid")) {
					data.getInt("userid");
				}
				// A null or missing id is reported as 0.
				returnHashMap.put("id", data.isNull("id") ? 0 : data.getInt("id"));
				if (!data.isNull("type")) {
					data.getInt("type");
				}
				
				// Nothing is reported when the response lacks data.
				if (callback != null) {
					callback.onResult(returnHashMap, this.params, this.files);
				}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	
	@Override
	protected String buildRequest() throws ApiException {
		setUrl(ApiUrls.itemStatusUrl);
		return execute();
	}
}
