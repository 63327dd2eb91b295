/*
 * Lets the user pay a fixed amount through Alipay or WeChat and then confirms the payment with the
 * server. A click picks a pay type; startPay creates a server order or reuses the cached payData
 * for the same type, and dispatchPay hands it to the matching SDK. The Alipay call runs on a
 * worker thread and reports back through resultHandler on the main thread, while the WeChat
 * outcome arrives as a broadcast caught by WxPayReceiver. Both success paths end in
 * confirmPayOrder, which returns the new coin balance to the caller and finishes, or stores the
 * order for a later retry.
 */
package cn.qualelor.cartoon.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.PayComplete;
import cn.qualelor.cartoon.bean.PayData;
import cn.qualelor.cartoon.bean.PayResult;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.http.JsonRequest;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.model.OrderApiPaths;
import cn.qualelor.cartoon.widget.LoadingDialog2;

import com.netlib.http.core.HttpResponse;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayPlatformActivity extends BaseActivity {

	@Bind(R.id.title_txt)
	TextView titleTxt;

	@Bind(R.id.tv_pay_num)
	TextView tvPayNum;

	@Bind(R.id.tv_connect)
	TextView tv_connect;

	private int amount = 0;
	private LoadingDialog2 loadingDialog;
	/**
	 * Last order the server created; startPay reuses it when the same pay type is chosen again,
	 * and WxPayReceiver reads it when WeChat reports success.
	 */
	private PayData payData;
	private WxPayReceiver payResultReceiver;
	private boolean wxPaySent;


	private IWXAPI wxApi;


	/**
	 * Created with the activity on the main thread, so messages posted from the Alipay worker
	 * thread are handled on the main thread.
	 */
	private Handler resultHandler = new PayResultHandler();

	private static final int PAY_TYPE_ALIPAY_ALT = 1;
	/**
	 * Also serves as the Message.what code that PayResultHandler switches on for Alipay results.
	 */
	private static final int PAY_TYPE_ALIPAY = 1;
	private static final int PAY_TYPE_WEIXIN = 2;

	/**
	 * 支付宝异步通知地址
	 */
	public static final String NOTIFY_URL = "http://paytest.example/app/ali_notify_url";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_platform);
		ButterKnife.bind(this);
		// initPayComponents must run before initViews because initViews shows the amount it
		// parses.
		initPayComponents();
		initViews();
	}

	private void initPayComponents() {
		// The intent must carry "money" as a decimal integer string; a missing or non-numeric
		// value throws here and the activity fails to start.
		amount = Integer.parseInt(getIntent().getStringExtra("money"));
		wxApi = WXAPIFactory.createWXAPI(this, null);
		wxApi.registerApp("YOUR_WX_APP_ID");
		payResultReceiver = new WxPayReceiver();
		IntentFilter filter = new IntentFilter();
		// The constant is used as the broadcast action, so WxPayReceiver only receives intents
		// sent with exactly this action string.
		filter.addAction(NOTIFY_URL);
		registerReceiver(payResultReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initPayComponents; without it the receiver would stay
		// registered after the activity is gone.
		unregisterReceiver(payResultReceiver);
	}

	private void initViews() {
		titleTxt.setText(getResources().getString(
				R.string.pay_platform_title));
		tvPayNum.setText("￥" + amount);

		String connectString = getSharedPreferences("connectString", 0).getString("connectString", "");
		if (connectString != null) {
			tv_connect.setText(connectString);
		}
	}

	@OnClick(R.id.back_layout)
	void onBack() {
		finish();
	}

	@OnClick(R.id.rl_alipay)
	void onAlipay() {
		startPay(PAY_TYPE_ALIPAY);
	}

	@OnClick(R.id.rl_weixin)
	void onWeixin() {
		// Both checks must pass: WeChat must be installed and support the API. Otherwise only a
		// hint toast is shown and no order is created.
		boolean support = wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI();
		if (support) {
			startPay(PAY_TYPE_WEIXIN);
		} else {
			Toast.makeText(activity, "请确认安装微信客户端", Toast.LENGTH_SHORT).show();
		}
	}

	private void startPay(final int payType) {
		if (!AppUtils.getAppContext(activity).isNetworkConnected()) {
			Toast.makeText(
					activity,
					"网络连接失败，请检查网络设置",
					Toast.LENGTH_SHORT).show();
		} else {
			// A cached order is reused only when its pay type matches, so switching from Alipay to
			// WeChat requests a new order instead of sending an Alipay order to WeChat.
			if (payData != null && payData.getPay_type() == payType) {
				dispatchPay(payType, payData);
			} else {
				if (loadingDialog == null) {
					loadingDialog = new LoadingDialog2(this, true);
				}
				// The dialog stays up for the whole request; the complete and fail callbacks
				// dismiss it.
				loadingDialog.show();
				final int userId = AppUtils.getAppContext(activity).getUserId();
				JsonRequest request = new JsonRequest(activity, PayData.class,
						new JsonRequest.AdLoadCallback() {
							@Override
							public void onSuccess(Object data) {
								// A null parsed result leaves payData unchanged and starts no
								// payment.
								if (data != null) {
									payData = (PayData) data;
									dispatchPay(payType, payData);
								}
							}
						});
				request.setCompleteCallback(new JsonRequest.CompleteCallback() {
					@Override
					public void onComplete(String tag) {
						loadingDialog.dismiss();
					}
				});
				request.setFailCallback(new JsonRequest.AdFailCallback() {
					@Override
					public void onFail(HttpResponse result) {
						loadingDialog.dismiss();
						String errline = "";
						// An optional data.error_line string from the failure body is appended in
						// brackets to the server message. For example, message "fail" with
						// error_line "12" shows "fail(12)", and with no error_line it shows
						// "fail()".
						JSONObject data = (JSONObject) result.getData();
						if (data != null && data.has("data")) {
							try {
								JSONObject json = data.getJSONObject("data");
								if (json != null && json.has("error_line")) {
									errline = json.getString("error_line");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						Toast.makeText(
								activity,
								result.getMessage() + "(" + errline
										+ ")", Toast.LENGTH_SHORT).show();
					}
				});
				request.setUrl(ApiUrls2.CREATE_PAY_ORDER);
				request.setPost(true);
				request.setEncrypt(true);
				request.addParam("userid", userId);
				// buy_count is the shown amount times 100: a "money" of "6" shows ￥6 and sends
				// 600.
				request.addParam("buy_count", amount * 100);
				request.addParam("pay_type", payType);
				request.execute();
			}
		}
	}

	private void dispatchPay(int payType, PayData data) {
		// Pay types other than the two known ones are ignored without any message.
		if (payType == PAY_TYPE_ALIPAY) {
			payWithAlipay(data);
		} else if (payType == PAY_TYPE_WEIXIN) {
			payWithWeixin(data);
		}
	}

	/**
	 * Tells the server a payment finished, using the preid and order from the same PayData the
	 * payment used. On success it returns cur_coin to the caller with RESULT_OK and closes the
	 * activity.
	 */
	private void confirmPayOrder(final int payType, final PayData data) {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog2(activity, true);
		}
		loadingDialog.show();

		final int userId = AppUtils.getAppContext(activity).getUserId();
		JsonRequest request = new JsonRequest(activity, PayComplete.class,
				new JsonRequest.AdLoadCallback() {
					@Override
					public void onSuccess(Object data) {
						if (data != null) {
							PayComplete result = (PayComplete) data;

							Intent i = new Intent();
							i.putExtra("cur_coin", result.getCur_coin());

							setResult(RESULT_OK, i);
							finish();
						}
					}
				});
		request.setCompleteCallback(new JsonRequest.CompleteCallback() {
			@Override
			public void onComplete(String tag) {
				loadingDialog.dismiss();
			}
		});
		request.setFailCallback(new JsonRequest.AdFailCallback() {
			@Override
			public void onFail(HttpResponse result) {
				loadingDialog.dismiss();
				Toast.makeText(activity, "充值失败", Toast.LENGTH_SHORT).show();
				// Codes 5, 13 and 53 are treated as final, so the order is not stored; any other
				// failure code keeps it.
				boolean needRetry = true;
				switch (result.getCode()) {
				case 5:
				case 13:
				case 53:
					needRetry = false;
					break;
				}

				if (needRetry) {
					// keep the unconfirmed order so it can be confirmed later
					AppContext appctx = (AppContext) getApplicationContext();
					// preid must be an integer string, or parseInt throws inside this callback.
					// The order id fills both order arguments, the same way the receipt param
					// below repeats it.
					appctx.getDbManager().saveFailedOrder(userId,
							Integer.parseInt(data.getPreid()), data
									.getOrder(), data.getOrder(),
							payType);
				}
			}
		});
		request.setUrl(OrderApiPaths.PAY_COMPLETE);
		request.setPost(true);
		request.setEncrypt(true);
		request.addParam("userid", userId);
		request.addParam("preid", data.getPreid());
		request.addParam("order", data.getOrder());
		// receipt carries the order id as well.
		request.addParam("receipt", data.getOrder());
		request.addParam("pay_type", payType);
		request.addParam("support_order", "");
		request.execute();
	}

	private void reportPayOrder(final int payType, final PayData data) {
		final int userId = AppUtils.getAppContext(activity).getUserId();
		JsonRequest request = new JsonRequest(activity, PayComplete.class,
				new JsonRequest.AdLoadCallback() {
					@Override
					public void onSuccess(Object data) {
					}
				});
		request.setUrl(ApiUrls2.REPORT_PAY_ORDER);
		request.setPost(true);
		request.setEncrypt(true);
		request.addParam("userid", userId);
		request.addParam("preid", data.getPreid());
		request.addParam("order", data.getOrder());
		request.addParam("pay_type", payType);
		request.execute();
	}

	private void payWithWeixin(PayData data) {
		Map<String, String> map = data.getExtra();
		// With a null or empty extra map, only an error toast is shown and nothing is sent to
		// WeChat.
		if (map == null || map.size() == 0) {
			Toast.makeText(activity, "服务器请求错误", Toast.LENGTH_SHORT).show();
		} else {
			try {
				PayReq req = new PayReq();
				req.appId = map.get("appid");
				req.partnerId = map.get("partnerid");
				req.prepayId = map.get("prepayid");
				req.nonceStr = map.get("noncestr");
				req.timeStamp = map.get("timestamp");
				req.packageValue = map.get("package");
				req.sign = map.get("sign");
				req.extData = "app data";
				// sendReq hands off to the WeChat app and returns no payment result; WxPayReceiver
				// acts on the outcome when an intent with the "wx" flag arrives.
				wxApi.sendReq(req);
				wxPaySent = true;
			} catch (Exception e) {
				Toast.makeText(activity, "异常：" + e.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
			loadingDialog.dismiss();
		}
	}

	private void payWithAlipay(final PayData data) {
		// The Alipay order string is the "extra" entry of the same map that the WeChat path reads
		// its fields from.
		final String orderInfo = (String) data.getExtra()
				.get("extra");
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// PayTask.pay blocks until the Alipay flow ends, which is why it runs on this new
				// thread rather than the main thread.
				PayTask alipay = new PayTask(activity);
				String result = alipay.pay(orderInfo, true);
				// The raw result is stored on the PayData and the whole object is posted, so the
				// handler has both the result and the order fields that confirmPayOrder needs.
				data.setResult(result);
				Message msg = new Message();
				msg.what = PAY_TYPE_ALIPAY;
				msg.obj = data;
				resultHandler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	private String formatYuan(String fen) {
		String y = "0";
		try {
			y = String.valueOf(Double.parseDouble(fen) / 100);
		} catch (Exception e) {
		}
		return y;
	}

	class WxPayReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents without the "wx" flag set to true are ignored.
			boolean isWxPay = intent.getBooleanExtra("wx", false);
			if (!isWxPay) {
				return;
			}

			// A missing errCode falls to the -10086 default, which matches no case and is ignored.
			// A code of 0 confirms the payment using the cached payData.
			int result = intent.getIntExtra("errCode", -10086);
			switch (result) {
			case 0:
				confirmPayOrder(PAY_TYPE_WEIXIN, payData);
				break;
			case -1:
				Toast.makeText(activity, "支付出现异常", Toast.LENGTH_SHORT).show();
				break;
			case -2:
				Toast.makeText(activity, "取消支付", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	class PayResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case PAY_TYPE_ALIPAY: {
				// This local shadows the field; it holds the object posted by the worker thread.
				PayData payData = (PayData) msg.obj;
				PayResult payResult = new PayResult(payData.getResult());
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					confirmPayOrder(PAY_TYPE_ALIPAY, payData);
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(activity, "支付结果确认中", Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show();
					}
				}
			}
				break;
			default:
				break;
			}
		}
	}
}
