/*
 * Asks the server for a share link of a given type and reports it to a UrlCallback. buildRequest
 * appends the type as a query parameter to SHARE_URL and sends it, and handleResponse delegates to
 * parseResponse. onSuccess passes data.url to onUrlReceived, while onError reports
 * ApiUrls.ERROR_MESSAGE through onUrlError.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.RequestTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取分享地址
 */
public class ShareUrlRequest extends RequestTask {


	protected UrlCallback listener;
	protected int type;
	
	public ShareUrlRequest(Context context, int type,UrlCallback listener) {
		super(context);
		this.type=type;
		this.listener=listener;
	}

	
	
	public interface UrlCallback{
		public void onUrlReceived(String url);
		public void onUrlError(String cause);
	}
	
	
	@Override
	protected void onResponse(Message msg) {
		if(listener!=null)
			listener.onUrlError(ApiUrls.ERROR_MESSAGE);
	}



	@Override
	protected void onError(Message msg) {
		if(listener!=null)
			listener.onUrlError(ApiUrls.ERROR_MESSAGE);
		
	}
	
	@Override
	protected void onSuccess(Message msg) {
		super.onSuccess(msg);
		ApiResponse2.ResponseHolder responseHolder=(ApiResponse2.ResponseHolder) msg.obj;
		try {
			JSONObject json=responseHolder.getJson();
			if(json.has("data")){
				JSONObject dataJsonObject=json.getJSONObject("data");
				// A data object without a url key yields an empty string, which is still delivered
				// as received; with no data object at all, the listener hears nothing.
				String url=dataJsonObject.has("url")?dataJsonObject.getString("url"):"";
				if(listener!=null)
					listener.onUrlReceived(url);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The holder is reset after the listener has run, also when parsing threw.
		responseHolder.reset();
	}

	@Override
	protected String buildRequest() throws ApiException {
		// type is the only parameter, so type 2 gives SHARE_URL followed by "?type=2".
		String url=ApiUrls.SHARE_URL+"?type="+type;
		return sendRequest(url);
	}

	@Override
	protected String handleResponse(String responseData, Message msg)throws ApiException {
		return super.parseResponse(responseData, msg);
	}

}
