/*
 * Collects a new password twice, checks it, and sends it to the registration call along with the
 * phone area and number from the launching Intent. The submit listener validates the input, stores
 * the trimmed password in a field and calls register, which builds a RegisterTask. The task
 * carries its inputs in its params bundle and sends an MD5 hash of the password together with
 * registType. On success it passes the returned username and the plain password to StartApp.start.
 */
package cn.qualelor.cartoon.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.StartApp;
import cn.qualelor.cartoon.api.BookNavigator;
import cn.qualelor.cartoon.model.ApiResult;
import cn.qualelor.cartoon.util.ApiRequest;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.util.Md5Utils;
import cn.qualelor.cartoon.common.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置密码界面
 */
public class RegistPassword extends BaseActivity {

	// *******************************
	// ***********常量与静态变量定义**********
	// *******************************
	public static String PASSWORD_KEY = "phone_password";

	// *******************************
	// ***********变量定义*****************
	// *******************************
	private ImageView backImage;

	private EditText passwordEdit;
	private EditText repeatPasswordEdit;
	private Button submitButton;

	/**
	 * Trimmed password saved after validation; RegisterTask.onSuccess reads it again to start the
	 * app with the new account.
	 */
	private String password;
	private int registType;
	/**
	 * Both phone values stay null unless the Intent carries "phone_area", in which case register
	 * shows a toast and sends nothing.
	 */
	private String phoneNum;
	private String phoneArea;

	// *******************************
	// ***********业务方法实体******************
	// *******************************

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setPageName("RegistPassword");
		this.setContentView(R.layout.regist_password);
		backImage = (ImageView) this.findViewById(R.id.regist_pwd_dialog_back);
		backImage.setOnClickListener(AppUtils.getBackListener(this));
		Intent intent = this.getIntent();
		// Falls back to RegistPhoneUI.TYPE_REGIST when the extra is absent, and is forwarded
		// unchanged to BookNavigator.register.
		registType = intent.getIntExtra("type",
				RegistPhoneUI.TYPE_REGIST);
		if (intent.hasExtra("phone_area")) {
			phoneArea = intent.getStringExtra("phone_area");
			phoneNum = intent.getStringExtra("phone_num");
		}
		passwordEdit = (EditText) this.findViewById(R.id.password_edit);
		repeatPasswordEdit = (EditText) this
				.findViewById(R.id.repeat_password_edit);
		submitButton = (Button) this.findViewById(R.id.submit_password_btn);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(final View v) {
				Activity activity = RegistPassword.this;
				String pwd = passwordEdit.getText().toString();
				if (StringUtils.isEmpty(pwd)) {
					AppUtils.showToast(activity, R.string.input_password);
					return;
				}
				String repeatPwd = repeatPasswordEdit.getText().toString();
				if (StringUtils.isEmpty(repeatPwd)) {
					AppUtils.showToast(activity, R.string.input_repeat_password);
					return;
				}
				// The checks run in order, and each failure shows one toast and returns; for
				// example "abc12" (5 characters) stops here, before the two entries are compared.
				if (pwd.length() < 6) {
					AppUtils
							.showToast(activity, R.string.input_password_count);
					return;
				}
				// compareTo returns zero only for identical strings, so any difference, including
				// case or spacing, rejects the input.
				if (pwd.compareTo(repeatPwd) != 0) {
					AppUtils.showToast(activity, R.string.input_repeat_password);
					return;
				}
				if(StringUtils.isInvalid(pwd)){
					AppUtils.showToast(v.getContext(), getString(R.string.password_invalid));
					return ;
				}
				// The copy is trimmed, and this trimmed value is both what register sends (hashed)
				// and what onSuccess later reuses.
				password = new String(pwd);
				password = password.trim();
				register(phoneArea, phoneNum, password);

			}

		});
	}

	private void register(String phoneArea, String phoneNum,
			final String password) {
		// The phone values come only from the Intent, so a screen opened without them ends here.
		if (password == null || phoneArea == null || phoneNum == null) {
			AppUtils.showToast(this, R.string.input_repeat_password);
			return;
		}
		RegisterTask task = new RegisterTask(this, phoneArea, phoneNum,
				password);
		task.execute();
	}

	/**
	 * The constructor stores its inputs in the params bundle that request() reads back; the class
	 * overrides request, parseResponse and onSuccess of ApiRequest.
	 */
	public class RegisterTask extends ApiRequest {

		public RegisterTask(Activity activity, String phoneArea,
				String phoneNum, String password) {
			super(activity);
			this.getParams().putString("phone_area", phoneArea);
			this.getParams().putString("phone_num", phoneNum);
			this.getParams().putString(PASSWORD_KEY, password);
		}

		@Override
		protected String request() throws RequestError {
			AppContext appContext = (AppContext) RegistPassword.this
					.getApplication();
			// The password is sent as its MD5 hash, and registType chooses which server operation
			// BookNavigator.register performs.
			return BookNavigator.register(
					appContext,
					this.getParams().getString("phone_area"),
					this.getParams().getString("phone_num"),
					Md5Utils.md5(this.getParams().getString(PASSWORD_KEY)),
					registType);
		}

		@Override
		protected String parseResponse(String response, Message msg)
				throws RequestError {
			return parseJson(response, msg);
		}

		@Override
		protected void onSuccess(Message msg) {
			// msg.obj is cast to the ApiResponse that parseJson is expected to have placed there.
			ApiResult.ApiResponse apiResponse = (ApiResult.ApiResponse) msg.obj;
			String accountName = null;
			try {
				JSONObject json = apiResponse.getJson();
				// accountName stays null when there is no "data" object, becomes "" when "data"
				// has no "username", and a JSONException keeps whatever value was already set.
				if (json.has("data")) {
					json = json.getJSONObject("data");
					if (json.has("username")) {
						accountName = json.getString("username");
					} else {
						accountName = "";
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.d("regist", "2222 pwd set");
			StartApp.start(activity, accountName, password, true, 0);
			// The response is recycled only after the JSON has been read and the app has been
			// started.
			apiResponse.recycle();
		}

	}

}
