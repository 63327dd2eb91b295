/*
 * Lets a user reset a forgotten password either by email or by phone, switching between two
 * layouts on one screen. On the phone path, a countdown button first sends an SMS code; when the
 * countdown stops, its remaining time is stored in AppContext so the next onCreate can restore it.
 * A content observer copies each code it detects into the code field. Submitting either path hides
 * the input layout and shows an info text while the task runs, and a failure shows the inputs
 * again; the observer registered in onCreate is unregistered in onDestroy, where the timer is also
 * released.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.SmsObserver;
import cn.qualelor.cartoon.loader.CommonUtil;
import cn.qualelor.cartoon.loader.ResetEmailPasswordTask;
import cn.qualelor.cartoon.loader.ResetPhonePasswordTask;
import cn.qualelor.cartoon.loader.SendPhoneCodeTask;
import cn.qualelor.cartoon.model.CountdownState;
import cn.qualelor.cartoon.model.UserInfo;
import cn.qualelor.cartoon.sortlist.ClearAutoCompleteTextView;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.widget.TimeButton;

public class ForgetPasswordActivity extends BaseActivity {
	private View backLayout;
	private View inputLayout;
	private TextView infoText;

	private View emailLayout;
	private ClearAutoCompleteTextView emailAccountInput;
	private Button emailSubmitButton;
	private TextView byPhoneSwitch;

	private View phoneLayout;
	private ClearAutoCompleteTextView phoneAccountInput;
	private TimeButton codeButton;
	private EditText confirmEdit;
	private EditText passwordEdit;
	private Button phoneSubmitButton;
	private TextView byEmailSwitch;

	private TextView titleText;

	private SmsObserver smsObserver;

	@Override
	protected void onDestroy() {
		// Releases the countdown timer and unregisters the SMS observer added in onCreate, before
		// the base class finishes tearing down the activity.
		codeButton.releaseTimer();
		getContentResolver().unregisterContentObserver(smsObserver);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("ForgetPasswordActivity");
		setContentView(R.layout.forget_password);
		backLayout = findViewById(R.id.back_layout);
		backLayout.setOnClickListener(AppUtils.getBackListener(this));

		emailLayout = (View) findViewById(R.id.email_getpwd_layout);
		emailAccountInput = (ClearAutoCompleteTextView) findViewById(R.id.email_getpwd_account);
		emailSubmitButton = (Button) findViewById(R.id.email_getpwd_submit_btn);
		emailSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String account = emailAccountInput.getText().toString();
				ForgetPasswordActivity activity = ForgetPasswordActivity.this;
				// The keyboard is hidden before any toast appears.
				AppUtils.hideSoftInput(activity);
				// The checks run in this order: empty, invalid characters, email format; only an
				// address that passes all three starts the reset.
				if (StringUtils.isEmpty(account)) {
					AppUtils.showToastText(
							activity,
							ForgetPasswordActivity.this
									.getString(R.string.sinalogin_check_email));
				} else if (StringUtils.hasInvalidChars(account)) {
					AppUtils.showToastText(v.getContext(), getString(R.string.account_invalid));
				} else if (!StringUtils.isEmail(account)) {
					AppUtils.showToastText(v.getContext(), getString(R.string.email_invalid));
				} else {
					resetEmailPassword(account);
				}

			}
		});
		byPhoneSwitch = (TextView) findViewById(R.id.getpwd_byphone_txt);
		byPhoneSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchMode(false);
			}
		});

		phoneLayout = (View) findViewById(R.id.phone_getpwd_layout);
		phoneAccountInput = (ClearAutoCompleteTextView) findViewById(R.id.phone_getpwd_account);

		confirmEdit = (EditText) findViewById(R.id.getpwd_confirm_edit);
		codeButton = (TimeButton) findViewById(R.id.getpwd_getconfirm_btn);

		AppContext appContext = AppUtils
				.getAppContext((Context) this);
		CountdownState countdownState = appContext.getCountdownState();
		// 60000 ms gives a 60-second countdown. restoreState receives the saved instance bundle
		// plus the start time and remaining time last stored by onStop below.
		codeButton.setTextAfter("秒后重新获取").setTextBefore("点击获取验证码")
				.setLength(60000L)
				.restoreState(savedInstanceState, countdownState.getStartTime(),
						countdownState.getLeftTime());

		codeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String account = phoneAccountInput.getText().toString();
				ForgetPasswordActivity context = ForgetPasswordActivity.this;
				// The same checks as the email button, except that the last one requires a phone
				// number; only a valid number sends a code.
				if (StringUtils.isEmpty(account)) {
					AppUtils.showToastText(
							context,
							ForgetPasswordActivity.this
									.getString(R.string.sinalogin_check_account));
				} else if (StringUtils.hasInvalidChars(account)) {
					AppUtils.showToastText(v.getContext(), getString(R.string.account_invalid));
				} else if (!StringUtils.isPhoneNumber(account)) {
					AppUtils.showToastText(context, "号码输入有误");
				} else {
					sendSmsCode(account);
				}
			}
		});

		codeButton.setOnTimeButtonListener(new TimeButton.OnTimeButtonListener() {
			@Override
			public void onStop(long time) {
				AppContext appContext = AppUtils
						.getAppContext((Context) activityContext);
				// Records when the countdown stopped and how much time it reported as left, for
				// restoreState in the next onCreate.
				CountdownState countdownState = new CountdownState();
				countdownState.setStartTime(System.currentTimeMillis());
				countdownState.setLeftTime(time);
				appContext.saveCountdownState(countdownState);
			}

			@Override
			public void onTick(long timeMillis) {
			}
		});
		passwordEdit = (EditText) findViewById(R.id.pwd_getpwd_edit);
		phoneSubmitButton = (Button) findViewById(R.id.phone_getpwd_submit_btn);
		phoneSubmitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				ForgetPasswordActivity activity = ForgetPasswordActivity.this;
				AppUtils.hideSoftInput(activity);
				String account = phoneAccountInput.getText().toString();
				String pwd = passwordEdit.getText().toString();
				String code = confirmEdit.getText().toString();

				// The order of the checks decides which toast appears first. For example, account
				// "12345", password "abc" and a filled code give the account-length toast, not the
				// password one. The length checks see untrimmed text, so an account of " abc12"
				// passes the 6-character check and is then sent as "abc12".
				if (StringUtils.isEmpty(account)) {
					AppUtils.showToastText(
							activity,
							ForgetPasswordActivity.this
									.getString(R.string.sinalogin_check_account));
				} else if (StringUtils.hasInvalidChars(account)) {
					AppUtils.showToastText(v.getContext(), getString(R.string.account_invalid));
				} else if (StringUtils.isEmpty(pwd)) {
					AppUtils.showToast(activity, R.string.input_password);
				} else if (StringUtils.isEmpty(code)) {
					AppUtils.showToast(activity, R.string.input_confirm_key);
				} else if (account.length() < 6) {
					AppUtils.showToast(activity, R.string.input_account_count);
				} else if (pwd.length() < 6) {
					AppUtils.showToast(activity, R.string.input_password_count);
				} else if (StringUtils.hasInvalidChars(pwd)) {
					AppUtils.showToastText(v.getContext(), getString(R.string.password_invalid));
				} else if (StringUtils.isInvalidPassword(pwd)) {
					AppUtils.showToastText(v.getContext(), getString(R.string.password_invalid));
				} else {
					// Only the password and account are trimmed; the code is sent exactly as
					// typed.
					String password = new String(pwd);
					password = password.trim();
					account = account.trim();
					resetPhonePassword(account, password, code);
				}
			}
		});
		byEmailSwitch = (TextView) findViewById(R.id.getpwd_byemail_txt);
		byEmailSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchMode(true);
			}
		});

		inputLayout = (View) findViewById(R.id.input_layout);
		infoText = (TextView) findViewById(R.id.info_txt);
		titleText = (TextView) findViewById(R.id.title_txt);
		titleText.setText(R.string.forget_password);

		smsObserver = new SmsObserver(this, new Handler(),
				new SmsObserver.SmsCodeListener() {

					@Override
					public void onCodeReceived(String smsCode) {
						confirmEdit.setText(smsCode);
					}
				});
		getContentResolver().registerContentObserver(
				Uri.parse("content://sms/"), true, smsObserver);
	}

	protected void switchMode(boolean isEmail) {
		// true shows the email layout and false the phone layout, so exactly one of the two is
		// visible after each call.
		if (isEmail) {
			emailLayout.setVisibility(View.VISIBLE);
			phoneLayout.setVisibility(View.GONE);
		} else {
			emailLayout.setVisibility(View.GONE);
			phoneLayout.setVisibility(View.VISIBLE);
		}
	}

	private void sendSmsCode(String account) {
		ForgetPasswordActivity aty = ForgetPasswordActivity.this;
		AppContext appContext = AppUtils
				.getAppContext((Context) aty);
		// Without a network only the tip is shown. The countdown starts only in onSuccess, so a
		// failed send does not start it.
		boolean isNetworkConnected = appContext.isNetworkConnected();
		if (isNetworkConnected) {
			SendPhoneCodeTask sendPhoneCodeTask = new SendPhoneCodeTask(aty,
					account, SendPhoneCodeTask.TYPE_FIND_PASSWORD,
					new SendPhoneCodeTask.PhoneKeyCallback() {
						@Override
						public void onFailure() {
						}

						@Override
						public void onSuccess(String phone, String exception,
								int errorCode) {
							AppUtils.showToast(ForgetPasswordActivity.this,
									R.string.get_phone_key_success);
							codeButton.startTimer();
						}

					});
			sendPhoneCodeTask.start();
		} else {
			appContext.showNoNetworkTip();
		}
	}

	private void resetPhonePassword(final String phone, final String password,
			String code) {
		final AppContext appContext = AppUtils
				.getAppContext((Context) this);
		// The current login uid goes to the task. Right after the task starts, the inputs are
		// hidden and the info text is shown.
		int uid = appContext.getLoginUid();
		boolean isNetworkConnected = appContext.isNetworkConnected();
		if (isNetworkConnected) {
			ResetPhonePasswordTask resetPhonePasswordTask = new ResetPhonePasswordTask(
					this, phone, password, uid, code,
					new ResetPhonePasswordTask.ResetPhonePasswordCallback() {
						@Override
						public void onSuccess(String phone, int uid,
								String password) {
							// On success, stores the new account and password in the saved user
							// info, refreshes the login, stops the countdown and closes the
							// screen.
							infoText.setText(R.string.forget_pwd_phone_ok);
							UserInfo userInfo = appContext.getUserInfo();
							userInfo.setAccount(phone);
							userInfo.setPassword(password);
							appContext.saveUserInfo(userInfo, false);
							CommonUtil.refreshLogin(activityContext, "1");
							AppUtils.showToast(activityContext, R.string.forget_pwd_phone_ok);
							codeButton.stopTimer();
							finish();
						}

						@Override
						public void onFailure(String exception) {
							// A failure brings back the inputs and hides the info text, so the
							// user can correct the entries and submit again.
							inputLayout.setVisibility(View.VISIBLE);
							infoText.setVisibility(View.GONE);
						}
					});
			resetPhonePasswordTask.start();
			inputLayout.setVisibility(View.GONE);
			infoText.setVisibility(View.VISIBLE);
		} else {
			appContext.showNoNetworkTip();
		}

	}

	protected void resetEmailPassword(String account) {
		// Unlike the phone path, this one starts without a network check. On success only the info
		// text changes, and the input layout stays hidden.
		ResetEmailPasswordTask resetEmailPasswordTask = new ResetEmailPasswordTask(
				this, account, new ResetEmailPasswordTask.ResetEmailPasswordCallback() {

					@Override
					public void onFailure(String exception) {
						inputLayout.setVisibility(View.VISIBLE);
						infoText.setVisibility(View.GONE);
					}

					@Override
					public void onSuccess(String status) {
						infoText.setText(R.string.forget_pwd_ok);
					}
				});
		resetEmailPasswordTask.start();
		inputLayout.setVisibility(View.GONE);
		infoText.setVisibility(View.VISIBLE);
	}
}
