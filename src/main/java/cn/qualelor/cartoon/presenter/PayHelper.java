/*
 * Drives the two network steps of a purchase: purchase obtains a PayData order for a pay type and
 * hands it to the PayCallback, and submitPayResult reports the finished payment and closes the
 * calling Activity. Both post signed requests through HttpRequest2 and share one lazily built
 * LoadingDialog, which the data listener dismisses once a response body arrives and the error
 * callback dismisses on failure. submitPayResult casts the context to Activity, so that path needs
 * an Activity context.
 */
package cn.qualelor.cartoon.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.UrlConfig;
import cn.qualelor.cartoon.bean.PayComplete;
import cn.qualelor.cartoon.bean.PayData;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.callback.PayCallback;
import cn.qualelor.cartoon.widget.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;
import com.netlib.http.core.HttpResponse;

public class PayHelper {

	private LoadingDialog loadingDialog;
	private Context context;
	private PayCallback callback;

	public PayHelper(Context context, PayCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	public void purchase(final int payType, PayData payData, int buy_count, int position) {
		if (!AppUtils.getAppContext(context).isNetworkConnected()) {
			Toast.makeText(context, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
			return;
		}

		// An existing PayData of the same pay type is handed back at once, with no request and no
		// dialog; a different type, or null, fetches a new order.
		if (payData != null && payData.getPay_type() == payType) {
			if (callback != null) {
				callback.onPayDataReady(payType, payData);
			}
			return;
		}

		if (loadingDialog == null) {
			// Built once and reused by both methods, so a later call shows the same dialog.
			loadingDialog = new LoadingDialog(context, true);
		}
		loadingDialog.show();

		final int userid = AppUtils.getAppContext(context).getUserId();
		HttpRequest2 request2 = new HttpRequest2(context, PayData.class,
				new HttpRequest2.SuccessCallback() {
					@Override
					public void onSuccess(Object obj) {
						if (obj == null) {
							if (loadingDialog != null) {
								loadingDialog.dismiss();
							}
							return;
						}

						PayData data = (PayData) obj;
						if (callback != null) {
							callback.onPayDataReady(payType, data);
						}
					}
				});
		request2.setOnDataListener(new HttpRequest2.OnDataListener() {
			@Override
			public void onData(String data) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
			}
		});
		request2.setErrorCallback(new HttpRequest2.ErrorCallback() {
			@Override
			public void onError(HttpResponse error) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				// errorLine stays empty when the error data is not a JSONObject (the cast throws
				// and is caught) or lacks data.error_line, giving a toast of the message followed
				// by empty parentheses.
				String errorLine = "";
				try {
					JSONObject object = (JSONObject) error.getData();
					if(object != null && object.has("data")){
						object=object.getJSONObject("data");
						if(object != null && object.has("error_line")){
							errorLine = object.getString("error_line");
						}
					}
				} catch (ClassCastException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Toast.makeText(context, error.getMessage() + "(" + errorLine + ")", Toast.LENGTH_SHORT).show();
			}
		});
		request2.setUrl(ApiUrls.payOrderUrl);
		request2.setPost(true);
		request2.setSign(true);
		request2.addParam("userid", userid);
		// The count is sent multiplied by 100, so a buy_count of 6 goes out as 600.
		request2.addParam("buy_count", buy_count*100);
		request2.addParam("pay_type", payType);
		request2.addParam("pos", position);
		request2.send();
	}

	public void submitPayResult(final int payType, final PayData payData, final int position) {
		// Without PayData there is nothing to confirm, so no dialog is shown and no request is
		// sent.
		if (payData == null) {
			return;
		}

		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(context, true);
		}
		loadingDialog.show();

		final int userid = AppUtils.getAppContext(context).getUserId();
		HttpRequest2 request2 = new HttpRequest2(context, PayComplete.class,
				new HttpRequest2.SuccessCallback() {
					@Override
					public void onSuccess(Object obj) {
						if(obj != null){
							PayComplete data = (PayComplete) obj;
							Intent intent = new Intent();
							// On success the new coin balance goes back to the caller as the
							// cur_coin extra with RESULT_OK, and the Activity closes.
							intent.putExtra("cur_coin", data.getCur_coin());
							((Activity)context).setResult(Activity.RESULT_OK, intent);
							((Activity)context).finish();
						}
					}
				});
		request2.setOnDataListener(new HttpRequest2.OnDataListener() {
			@Override
			public void onData(String data) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
			}
		});
		request2.setErrorCallback(new HttpRequest2.ErrorCallback() {
			@Override
			public void onError(HttpResponse error) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				Toast.makeText(context, "充值失败", Toast.LENGTH_SHORT).show();
				// The Activity finishes after a failure too, whether or not the failure is
				// reported.
				int code = error.getCode();
				// Report the failed payment unless the server rejected it with code 5, 13 or 53
				if(code != 5 && code != 13 && code != 53){
					AppContext appContext=(AppContext)context.getApplicationContext();
					int pay_type = payType;
					appContext.getApiClient().reportPayFailure(userid, 
							Integer.parseInt(payData.getPreid()), payData.getOrder(), payData.getOrder(), pay_type, position);
				}
				((Activity)context).finish();
			}
		});

		request2.setUrl(UrlConfig.payCompleteUrl);
		request2.setPost(true);
		request2.setSign(true);
		request2.addParam("userid", userid);
		// A preid that StringUtils.isEmpty rejects is sent as an empty string.
		String preid = StringUtils.isEmpty(payData.getPreid()) ? "" : payData.getPreid();
		request2.addParam("preid", preid);
		request2.addParam("order", payData.getOrder());
		// The order string is sent both as order and as receipt, and support_order always goes out
		// empty.
		String receipt = payData.getOrder();
		request2.addParam("receipt", receipt);
		request2.addParam("pay_type", payType);
		String jsonOrders = "";
		request2.addParam("support_order",jsonOrders);
		request2.send();
	}

	

}
