/*
 * Fetches pages of thumb-up messages for the current user and keeps the paging offset in start.
 * loadThumbUps(0) resets the offset. Any other page value continues from the offset the previous
 * response returned. parseThumbUps replaces start with the response's end value and signals
 * onNoMoreData when it is 0. It then delivers the parsed list, or calls onError if the list cannot
 * be parsed.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.bean.ZpThumbUpBean;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.listener.ThumbUpListener;
import cn.qualelor.cartoon.ui.message.ThumbUpMessageFragment;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

public class ThumbUpLoader {
	
	private Context context;
	/**
	 * Sent as the "start" parameter and replaced by each successful response's "end".
	 */
	private int start = 0;
	private ThumbUpListener listener;
	
	public ThumbUpLoader(Context context,ThumbUpListener listener){
		this.context = context;
		this.listener = listener;
	}
	
	
	
	public void loadThumbUps(int page){
		
		// The page number is never sent; it only decides whether the stored offset is reset.
		if(page==0){
			
			start = 0;
			
		}
		
		// With a null listener no request is made.
		if(listener != null){
		
			Map<String, String> params = new HashMap<String, String>();
	
			// The cast requires the application context to be an AppContext; otherwise it throws
			// ClassCastException.
			params.put("userid", ((AppContext)context.getApplicationContext())
					.getUserId() + "");
			params.put("start", start + "");
			HttpClient.get().params(params).url(ApiUrls.THUMB_UP_URL).build()
					.execute(new ResultCallback2() {
	
	
						@Override
						public void onResponse(Object response, int id) {
							
							handleResponse((String) response, id);
							
						}
	
						@Override
						public void onError(Call call, Exception e, int id) {
							
							NetworkUtils.notifyNetworkError(context);

							listener.onError("获取数据失败");
						}
						
						public void handleResponse(String response, int id) {
							
							Logger.log(
									ThumbUpMessageFragment.class
											.getSimpleName(), response);

							
							parseThumbUps(response);

						}
					});
		}
	}
	
	private void parseThumbUps(String json){
		
		int code = JsonUtils.getJsonInt(json, "code");

		// A response with a nonzero code causes no listener call and leaves start unchanged.
		if (code == 0) {

			JsonUtils j = new JsonUtils();

			String data = JsonUtils.getJsonString(json, "data");

			start = JsonUtils.getJsonInt(data, "end");
			
			// onNoMoreData comes before the list is delivered, so the items of the last page still
			// reach onDataLoaded.
			if(start==0){				
				listener.onNoMoreData();
			}

			String str = JsonUtils.getJsonString(data, "data");
			
			ArrayList<ZpThumbUpBean> beans = j.parseThumbUpList(str);

			if (beans != null) {

				listener.onDataLoaded(beans);

			} else {

				listener.onError("");

			}

		}
	}

	
	
}
