/*
 * Opens the payment screen after fetching the user's coin info. webPay returns silently if the
 * context is null, the network is down or no user is logged in. Otherwise it sends a GET to
 * COIN_INFO_URL with userid, type 2 and ui_id 0. The response's nested data object gives coin and
 * limit_coin, which are passed to PayActivity. Request errors and parse failures start nothing.
 */
package cn.qualelor.cartoon.interface_ext;

import android.content.Context;
import android.content.Intent;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.presenter.MainDataManager;
import cn.qualelor.cartoon.ui.pay.PayActivity;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 华为充值
 */
public class MyHuaweiHtmlPay {

	private Context context;

	public MyHuaweiHtmlPay(Context ctx) {
		context = ctx;
	}


	/**
	 * 调起充值页面
	 */
	public void webPay() {
		if (context == null ) {
			return;
		}
		
		if (!NetworkUtils.isNetworkAvailable(context)) {
			return;
		}

		AppContext appContext = (AppContext) context.getApplicationContext();
		if (!appContext.isUserLogged()) {
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		// Login was checked above, so this always puts the real user id.
		params.put("userid", appContext.isUserLogged()?(appContext.getUserId()+""):0+"");//用户id
		params.put("type", 2+"");
		params.put("ui_id", "0");

		HttpClient.get()
		.params(params)
		.url(ApiUrls.COIN_INFO_URL)
		.build().execute(new ResultCallback2() {
			// Stays 0 when the response has no limit_coin.
			private int limitCoin = 0;
			// Request failures are ignored, so the user sees nothing.
			@Override
			public void onError(Call call, Exception ex, int id) {
			}

			@Override
			public void onResponse(String response, int id) {
				String dataStr = "";
				try {
					Logger.log(MainDataManager.class.getSimpleName(), response);
					// getString also accepts a nested object, turning it into text that is then
					// parsed again.
					dataStr = new JSONObject(response).getString("data");
					JSONObject dataObject = new JSONObject(dataStr);
					// Sent as "0" when the response has no coin field.
					int mybalance = 0;
					if(dataObject.has("type")) {
						int type = dataObject.getInt("type");
					}
					if(dataObject.has("data")) {
						JSONObject jsonObject = dataObject.getJSONObject("data");
						if(jsonObject.has("total_score")) {
							jsonObject.getInt("total_score");
						}
						if(jsonObject.has("coin")) {
							mybalance = jsonObject.getInt("coin");
						}
						if(jsonObject.has("limit_coin")) {
							limitCoin = jsonObject.getInt("limit_coin");
						}
					}

					Intent intent = new Intent(context,PayActivity.class);
					intent.putExtra("mybalance", mybalance+"");
					intent.putExtra("limit_coin",limitCoin);
					context.startActivity(intent);

				} catch (Exception e) {
					// Any parse failure ends here without starting PayActivity.
					e.printStackTrace();
				}
			}});
	}
}
