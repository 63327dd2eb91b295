/*
 * Runs one Huawei in-app payment for the amount in the "money" intent extra. onCreate takes the
 * shared HuaweiPayManager and its HuaweiApiClient from the app context, shows a toast and finishes
 * if either is null, and otherwise asks PayHelper to purchase on channel 3. PayHelper then calls
 * onPayDataReady, which stores the order data and sends a pay request; a status of 0 opens the
 * payment screen under request code 4001. onActivityResult rebuilds the returned fields, checks
 * their signature, and then submits the stored order through PayHelper. Most failure paths call
 * finish. Results under REQUEST_CODE_RESOLVE reconnect the client once the user has resolved the
 * error.
 */
package cn.qualelor.cartoon.ui.pay;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.bean.PayData;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.callback.PayCallback;
import cn.qualelor.cartoon.presenter.PayHelper;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.pay.HuaweiPay;
import com.huawei.hms.support.api.pay.PayResult;
import com.huawei.hms.support.api.pay.PayResultInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs one Huawei payment. PayHelper calls back into onPayDataReady, and the outcome arrives in
 * onActivityResult.
 */
public class HuaweiPayActivity extends BaseActivity implements PayCallback {
	public static final String TAG = "HuaweiPayActivity";

	private PayHelper payHelper;
	private AppContext appContext;
	private HuaweiApiClient apiClient;
	/**
	 * Lets onActivityResult tell payment results apart from error-resolution results, which use
	 * 1000.
	 */
	private final int requestCode = 4001;
	private static final int REQUEST_CODE_RESOLVE = 1000;
	/**
	 * Holds the outcome code of a resolution result; when the extra is absent getIntExtra returns
	 * 0, which is handled as resolved.
	 */
	public static final String EXTRA_RESULT = "intent.extra.RESULT";

	/**
	 * The "money" extra must be a decimal string, because Integer.parseInt throws on null or
	 * non-numeric text and onCreate would then fail.
	 */
	private int money = 0;
	/**
	 * Filled in onPayDataReady; submitPayResult is skipped while this is still null.
	 */
	private PayData payData = null;
	private HuaweiPayManager payClientHolder;
	private static final int MAX_RETRY = 3;
	/**
	 * Passed unchanged to both purchase and submitPayResult.
	 */
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Any exception here is only printed, so a failure to remove the title bar does not
			// stop the payment.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		money = Integer.parseInt(getIntent().getStringExtra("money"));
		position = getIntent().getIntExtra("position", 0);
		appContext = AppUtils.getAppContext(this);
		payClientHolder = appContext.getPayHelper();
		if (payClientHolder == null) {
			AppUtils.showToast(this, "充值异常请重新充值");
			finish();
			// Returning here keeps the code below from dereferencing the null holder.
			return;
		}
		// The activity is both the context and the PayCallback, so PayHelper's result comes back
		// to onPayDataReady.
		payHelper = new PayHelper(this, this);
		apiClient = payClientHolder.getClient();
		if (apiClient == null) {
			AppUtils.showToast(this, "充值异常请重新充值");
			finish();
		} else
			startPayment();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void startPayment() {
		// payData is still null at this point; it is filled in by onPayDataReady. Channel 3 is also
		// passed to submitPayResult.
		payHelper.purchase(3, payData, money, position);
	}

	@Override
	public void onPayDataReady(int amount, PayData data) {
		// With a disconnected client the method logs and returns without sending a request or
		// finishing the activity.
		if (!apiClient.isConnected()) {
			Logger.log(TAG, "支付失败，原因：HuaweiApiClient未连接");
			return;
		}
		payData = data;
		// The request is built from the money field read in onCreate, not from the amount
		// argument.
		HuaweiPay.HuaweiPayApi.pay(apiClient,
				new HwPayHelper().buildPayReq(money, data)).setResultCallback(new PayResultCallback());
	}

	private class PayResultCallback implements ResultCallback<PayResult> {
		@Override
		public void onResult(PayResult result) {
			handlePayResult(result);
		}

		public void handlePayResult(PayResult result) {
			Status status = result.getStatus();
			// Status code 0 leads to the resolution intent, which shows the payment screen, and
			// its outcome comes back through onActivityResult with the code 4001.
			if (status.getStatusCode() == 0) {
				try {
					status.startResolutionForResult(HuaweiPayActivity.this,
							requestCode);
				} catch (IntentSender.SendIntentException exp) {
					Logger.logError(TAG, "启动支付失败" + exp.getMessage());
					finish();
				}

			} else {
				Logger.log(TAG, "支付失败，原因 :" + status.getStatusCode());
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == this.requestCode) {
			if (resultCode == RESULT_OK) {
				/**
				 * 调用支付成功,
				 * 获取支付结果信息:PayResultInfoFromIntent.getReturnCode() == 0 支付成功
				 */
				PayResultInfo payResultInfo = HuaweiPay.HuaweiPayApi
						.getPayResultInfoFromIntent(data);
				if (null != payResultInfo) {
					// buildQueryString turns these seven fields into the string whose signature is
					// compared with getSign.
					Map<String, Object> payResultMap = new HashMap<String, Object>();

					if (payResultInfo.getReturnCode() == 0) {
						payResultMap.put("returnCode",
								payResultInfo.getReturnCode());
						payResultMap.put("userName",
								payResultInfo.getUserName());
						payResultMap.put("orderID",
								payResultInfo.getOrderID());
						payResultMap.put("amount", payResultInfo.getAmount());
						payResultMap.put("errMsg", payResultInfo.getErrMsg());
						payResultMap.put("time", payResultInfo.getTime());
						payResultMap.put("requestId",
								payResultInfo.getRequestId());
						if (HwPayHelper.verifySign(new HwPayHelper()
								.buildQueryString(payResultMap),
								payResultInfo.getSign())) {
							Logger.log(TAG, "支付成功");
							if (payData != null) {
								// Uses the same channel 3 as the purchase call, with the order
								// data that PayHelper supplied.
								payHelper.submitPayResult(3, payData, position);
							}
						} else {
							Logger.log(TAG, "支付成功，但是签名验证失败");
							finish();
						}
						/**
						 * 打印商户的验签信息
						 */
						Logger.log(TAG, "商户名称: " + payResultInfo.getUserName()); // 商户名称
						Logger.log(TAG, "订单编号: " + payResultInfo.getOrderID()); // 订单编号
						Logger.log(TAG, "支付金额: " + payResultInfo.getAmount()); // 支付金额

						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy年MM月dd日 HH:mm:ss");
						// The time string is parsed as epoch milliseconds, and a non-numeric value
						// only logs the raw text.
						if (payResultInfo.getTime() != null) {
							try {
								Logger.log(TAG, "交易时间: "
										+ sdf.format(new Date(Long
												.valueOf(payResultInfo
														.getTime()))));
							} catch (NumberFormatException e) {
								Logger.log(TAG, "交易时间解析出错"
										+ " time: " + payResultInfo.getTime());
							}
						}
						Logger.log(TAG, "商户订单号: " + payResultInfo.getRequestId());
					} else if (30000 == payResultInfo
							.getReturnCode()) {
						// 支付取消
						finish();
						Logger.log(TAG, "支付失败：用户取消"
								+ payResultInfo.getErrMsg());
					} else {
						Logger.log(TAG, "支付失败：" + payResultInfo.getErrMsg());
						finish();
					}

				} else {
					// Both branches finish, so a missing result info ends the activity whatever
					// the result code.
					if (resultCode == 1) {
						finish();
					} else
						finish();
				}
			} else {
				// 存在于resultCode异常时的处理方法
				// 不一定代表用户未登录
				finish();
				Logger.log(TAG, "resultCode为0, 用户未登录 CP可以处理用户不登录事件");
				return;
			}

		} else if (requestCode == REQUEST_CODE_RESOLVE) {
			// 错误码处理Activity回调
			if (resultCode == RESULT_OK) {
				// 获取用户处理后返回的结果码来判断错误是否解决
				int retCode = data.getIntExtra(EXTRA_RESULT, 0);
				// 判断错误码
				if (retCode == 0) {
					// 成功解出错误
					Logger.log(TAG, "错误成功解决");
					// connect is called only when the client is neither connecting nor connected,
					// so no second connection attempt starts.
					if (!apiClient.isConnecting() && !apiClient.isConnected()) {
						apiClient.connect();
					}
				} else if (retCode == 13) {
					// 解出错误过程被用户取消
					Logger.log(TAG, "解决错误过程被用户取消");
				} else if (retCode == 8) {
					// 发生内部错误，重试可以解决
					Logger.log(TAG, "发生内部错误，重试可以解决");
				} else {
					// 未知返回码
					Logger.log(TAG, "未知返回码");
				}
			} else {
				// 调用解决方案发生错误
				Logger.log(TAG, "调用解决方案发生错误");
			}
			// 结束页面
			finish();
		}

	}
}
