/*
 * A confirmation dialog that shows a phone number passed in by intent and, once the user confirms,
 * sends a phone-code request for it. Confirming starts a loading animation, flips the switcher to
 * its loading view and runs PhoneCodeTask. RequestTask drives that task's buildRequest,
 * parseResponse and result callbacks. On success it opens RegistDialog with the area, number, type
 * and any returned key; a failed response or an error closes this dialog.
 */
package cn.qualelor.cartoon.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.common.BackgroundTask;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ConfirmPhoneDialog extends BaseActivity {
	private String phoneNum;
	private String phoneArea;
	private int type;
	private TextView otherText;

	private View loadingView;

	private AnimationDrawable loadingAnimation;
	private ViewSwitcher switcher;
	/**
	 * Extra keys shared with RegistDialog, which receives the number, area and key under the same
	 * names.
	 */
	public static final String KEY_PHONE_KEY = "phone_key";
	public static final String KEY_PHONE_MSG = "phone_msg";
	public static final String KEY_PHONE_NUM = "phone_num";
	public static final String KEY_PHONE_AREA = "phone_area";

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_dialog);
		switcher = (ViewSwitcher) findViewById(R.id.confirm_switcher);
		Intent intent = getIntent();
		// The area is only read when a number is present; otherwise both stay null and the number
		// label keeps its layout text.
		if (intent.hasExtra(KEY_PHONE_NUM)) {
			phoneNum = intent.getStringExtra(KEY_PHONE_NUM);
			phoneArea = intent.getStringExtra(KEY_PHONE_AREA);
		}
		// Not used here, only passed through unchanged to RegistDialog.
		type = intent.getIntExtra("type", 0);
		otherText = (TextView) findViewById(R.id.confirm_other);
		if (phoneNum != null) {
			otherText.setText(CartoonHelper.formatPhoneNumber(phoneArea, phoneNum));
		}
		Button cancelBtn = (Button) findViewById(R.id.confirm_cancel);
		cancelBtn.setOnClickListener(AppUtils.getCloseListener(this));
		loadingView = findViewById(R.id.confirm_loading);
		Button confirmBtn = (Button) findViewById(R.id.confirm_ok);
		confirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checked before starting the animation so a missing number never leaves the
				// loading view showing.
				if (phoneNum == null || phoneNum.isEmpty()) {
					AppUtils.showToast(ConfirmPhoneDialog.this, R.string.not_get_phone_num);
					return;
				}
				loadingAnimation = (AnimationDrawable) loadingView
						.getBackground();
				loadingAnimation.start();
				switcher.showNext();
				Log.d("phone", "strArea:" + phoneArea + ", num:" +phoneNum);
				sendVerifyCode(phoneArea, phoneNum);
			}
		});
	}

	protected void sendVerifyCode(String large, String number) {
		if (number == null || number.isEmpty()) {
			AppUtils.showToast(ConfirmPhoneDialog.this, R.string.not_get_phone_num);
			return;
		}
		new PhoneCodeTask(this, large, number).start();
	}

	/**
	 * On success stores the extracted data on msg as the success payload and returns it; otherwise
	 * stores the server's response bean and returns null. The holder is reset after either path.
	 */
	protected String handleResponse(String response, Message msg)
			throws ApiException {
		ApiResponse2.ResponseHolder jsonMsg = ApiResponse2.parse(response);
		ApiResponse2 info = jsonMsg.getResponse();
		String ret = null;
		if (info.isSuccess()) {
			ret = extractData(jsonMsg);
			BackgroundTask.setSuccess(msg, ret);
		} else {
			BackgroundTask.setResponse(msg, info.toResponseBean());
		}
		jsonMsg.reset();
		return ret;
	}

	protected String extractData(ApiResponse2.ResponseHolder jsonMsg) throws ApiException {
		String data = null;
		try {
			JSONObject jso = jsonMsg.getJson();
			// A reply without "data" yields null, so no key extra is passed on.
			if (jso.has("data")) {
				data = jso.getString("data");
			}
		} catch (JSONException e) {
			// JSON read failures surface as an ApiException parse error rather than JSONException.
			throw ApiException.parseError(e);
		}
		return data;
	}

	public class PhoneCodeTask extends RequestTask {

		public PhoneCodeTask(Activity activity, String large, String number) {
			super(activity);
			// Kept in the task's extras so buildRequest and onSuccess read the values captured
			// when the task was made.
			getExtras().putString(KEY_PHONE_AREA, large);
			getExtras().putString(KEY_PHONE_NUM, number);
		}

		@Override
		protected void onSuccess(Message msg) {
			String result = (String) msg.obj;
			String larget = getExtras().getString(KEY_PHONE_AREA);
			String num = getExtras().getString(KEY_PHONE_NUM);
			Intent intent = new Intent(ConfirmPhoneDialog.this,
					RegistDialog.class);
			intent.putExtra(KEY_PHONE_NUM, new String(num));
			intent.putExtra(KEY_PHONE_AREA, new String(larget));
			intent.putExtra("type", ConfirmPhoneDialog.this.type);
			// The key extra is added only when the server returned data.
			if (result != null) {
				intent.putExtra(KEY_PHONE_KEY, result);
			}
			AppUtils.startActivity(ConfirmPhoneDialog.this,
					RegistDialog.class, intent, true);
		}

		@Override
		protected void onResponse(Message msg) {
			super.onResponse(msg);
			// Runs after the base handling of the failed response, then closes the dialog instead
			// of leaving the loading view up.
			getActivity().finish();
			Log.d("confirm", "fail");
		}

		@Override
		protected void onError(Message msg) {
			super.onError(msg);
			getActivity().finish();
		}

		@Override
		protected String buildRequest() throws ApiException {
			return CartoonHelper.requestPhoneCode((AppContext) ConfirmPhoneDialog.this.getApplication(), getExtras()
					.getString(KEY_PHONE_AREA), getExtras().getString(KEY_PHONE_NUM));
		}

		@Override
		protected String parseResponse(String response, Message msg)
				throws ApiException {
			return ConfirmPhoneDialog.this.handleResponse(response, msg);
		}
	}
}
