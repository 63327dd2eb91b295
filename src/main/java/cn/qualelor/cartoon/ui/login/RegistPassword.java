/*
 * Collects and confirms a new password for a phone registration, with the area code, number and a
 * "type" value supplied by the launching Intent. After local checks, a RequestTask sends the area,
 * number and encrypted password to the registration API. On success it reads a username from the
 * response data and logs in with that username and the same password.
 */
package cn.qualelor.cartoon.ui.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.CryptoUtils2;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistPassword extends BaseActivity {
	/**
	 * Bundle key under which the task stores the plain password in its extras.
	 */
	public static String KEY_PHONE_PASSWORD = "phone_password";
	private ImageView backButton;
	private int type;
	private EditText passwordEdit;
	private EditText repeatPasswordEdit;
	private Button submitButton;
	private String phoneNum;
	private String phoneArea;
	private String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("RegistPassword");
		setContentView(R.layout.regist_password);

		backButton = (ImageView) this.findViewById(R.id.regist_pwd_dialog_back);
		backButton.setOnClickListener(AppUtils.createCloseListener(this));

		Intent intent = getIntent();
		// Defaults to 0 when absent; it is passed unchanged to the registration request.
		type = intent.getIntExtra("type", 0);
		// The number is read only when an area is present; otherwise both stay null and
		// startRegister stops with a toast.
		if (intent.hasExtra("phone_area")) {
			phoneArea = intent.getStringExtra("phone_area");
			phoneNum = intent.getStringExtra("phone_num");
		}

		passwordEdit = (EditText) findViewById(R.id.password_edit);
		repeatPasswordEdit = (EditText) findViewById(R.id.repeat_password_edit);

		submitButton = (Button) findViewById(R.id.submit_password_btn);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				RegistPassword context = RegistPassword.this;
				String pwd = passwordEdit.getText().toString();
				// Checks run in order: empty, empty repeat, length under 6, mismatch, invalid. For
				// example, "abc" typed twice gets the length toast even though both entries match.
				if (StringUtils.isEmpty(pwd)) {
					AppUtils.showToast(context, R.string.input_password);
				} else {
					String repeat_pwd = repeatPasswordEdit.getText().toString();
					if (StringUtils.isEmpty(repeat_pwd)) {
						AppUtils.showToast(context, R.string.input_repeat_password);
					} else if (pwd.length() < 6) {
						AppUtils.showToast(context, R.string.input_password_count);
					} else if (pwd.compareTo(repeat_pwd) != 0) {
						AppUtils.showToast(context, R.string.input_repeat_password);
					} else if (StringUtils.isInvalidPassword(pwd)) {
						AppUtils.showMessage(v.getContext(),
								getString(R.string.password_invalid));

					} else {
						// Kept in a field because onSuccess logs in with this same password.
						password = new String(pwd);
						password.trim();
						startRegister(phoneArea, phoneNum, password);
					}
				}
			}
		});

	}

	private void startRegister(String area, String phone, String pwd) {
		// Guards against missing Intent extras before any request is built.
		if (pwd == null || area == null || phone == null) {
			AppUtils.showToast(this, R.string.input_repeat_password);
			return;
		}
		RegisterTask task = new RegisterTask(this, area, phone, pwd);
		task.start();
	}

	/**
	 * 注册任务
	 */
	public class RegisterTask extends RequestTask {

		public RegisterTask(Activity context, String area, String phone,
				String pwd) {
			super(context);
			// Values are stored in the task's extras and read back in buildRequest.
			getExtras().putString("phone_area", area);
			getExtras().putString("phone_num", phone);
			getExtras().putString(KEY_PHONE_PASSWORD, pwd);
		}

		@Override
		protected String buildRequest() throws ApiException {
			return CartoonHelper.requestPhoneRegister(
					(AppContext) getApplication(),
					getExtras().getString("phone_area"), getExtras().getString("phone_num"),
					CryptoUtils2.encrypt(getExtras().getString(KEY_PHONE_PASSWORD)), type);
		}

		@Override
		protected String handleResponse(String data, Message msg)
				throws ApiException {
			return parseResponse(data, msg);
		}

		@Override
		protected void onSuccess(Message msg) {
			// The cast expects parseResponse to have left a ResponseHolder in msg.obj.
			ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
			// Username stays null when there is no "data", becomes "" when data lacks "username",
			// and a JSONException is only printed, so login is attempted either way.
			String username = null;
			try {
				JSONObject json = holder.getJson();
				if (json.has("data")) {
					json = json.getJSONObject("data");
					username = json.has("username") ? json
							.getString("username") : "";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Logger.d("regist", "2222");
			new LoginHelper().loginWithFrom(context, username, password, "",
					true, 0);
			// The holder is reset after login has been started.
			holder.reset();
		}
	}
}
