/*
 * Loads the list of content servers, keyed by their src_id, and both returns them through the
 * callback and registers them in the shared ApiUrls.SERVER_MAP. The constructor sets the user, the
 * isAll flag and the ui name, with src_server_id and ui_id at 0, and buildRequest posts to
 * SERVER_LIST_URL. Each data entry becomes a ServerItem holding its out address, cdn and id.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.ServerItem;
import cn.qualelor.cartoon.common.RequestTask;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerListRequest extends RequestTask {
	
	public ServerListRequest(Context context,int userId,int isAll,String ui){
		super(context);
		setUserId(userId);
		putParam("src_server_id", 0);
		putParam("is_all", isAll);
		putParam("ui", ui);
		putParam("ui_id", 0);
	}
	
	
	@Override
	protected void onSuccess(Message msg) {
		super.onSuccess(msg);
		ApiResponse2.ResponseHolder responseHolder=(ApiResponse2.ResponseHolder) msg.obj;
		try {
			JSONObject json=responseHolder.getJson();
			HashMap<String,Object> map=new HashMap<String,Object>();
			if(json.has("data")){
				// Here data is an array of server objects, not an object wrapping an inner array.
				JSONArray dataJsonArray=json.getJSONArray("data");
				for(int i=0,il=dataJsonArray.length();i<il;i++){
					ServerItem serverItem=new ServerItem();
					JSONObject dataJsonObject=dataJsonArray.getJSONObject(i);
					serverItem.setOut(dataJsonObject.isNull("out")?"":dataJsonObject.getString("out"));
					// hasOut records whether an out address was given, since a missing one and an
					// empty one both store "" in out.
					serverItem.setHasOut(!dataJsonObject.isNull("out"));
					serverItem.setCdn(dataJsonObject.isNull("cdn")?"":dataJsonObject.getString("cdn"));
					int topId=dataJsonObject.isNull("src_id")?0:dataJsonObject.getInt("src_id");
					serverItem.setSrc_id(topId);
					// Entries share keys by id, so a later entry with the same src_id, or several
					// without one (key "0"), replaces earlier ones.
					map.put(String.valueOf(topId), serverItem);
					// servers with a real id are also kept in the global table
					if(topId!=0){
						ApiUrls.SERVER_MAP.put(String.valueOf(topId), serverItem);
					}
				}
			}
			// Runs even when the response has no data, handing over an empty map.
			if(callback!=null){
				callback.onResult(map,params,files);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected String buildRequest() throws ApiException {
		setUrl(ApiUrls.SERVER_LIST_URL);
		return super.execute();
	}	
	
}
