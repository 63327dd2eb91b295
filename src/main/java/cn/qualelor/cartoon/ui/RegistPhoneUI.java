/*
 * Runs the phone screen in one of three modes taken from the launching Intent: registering a new
 * account, binding a phone, or rebinding a phone after the current password is confirmed. The code
 * button validates the number, requests an SMS code and runs a 60-second countdown; that
 * countdown's state is kept in AppContext separately for registration and for binding, so it
 * survives leaving the screen. A content observer on the SMS store fills the code field. Submit
 * checks the input in a fixed order, settles the password field, disables the button and hands off
 * to RegistTask or AccountRegisterTask, whose failure callbacks enable the button again.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.SmsObserver;
import cn.qualelor.cartoon.loader.AccountRegisterTask;
import cn.qualelor.cartoon.loader.BindTask;
import cn.qualelor.cartoon.loader.CommonUtil;
import cn.qualelor.cartoon.loader.RegistTask;
import cn.qualelor.cartoon.loader.SendPhoneCodeTask;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.model.AttrKeys;
import cn.qualelor.cartoon.model.CountdownState;
import cn.qualelor.cartoon.model.ScoreInfo;
import cn.qualelor.cartoon.model.UserInfo;
import cn.qualelor.cartoon.sortlist.ClearAutoCompleteTextView;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.widget.LoadingDialog2;
import cn.qualelor.cartoon.widget.TimeButton;

/**
 * 手机注册/绑定手机界面.
 */
public class RegistPhoneUI extends BaseActivity {

	// *******************************
	// ***********常量与静态变量定义**********
	// *******************************
	/**
	 * 注册来源KEY.
	 */
	public static final String REGIST_FROM_KEY = "regist_from";

	/**
	 * 注册类型：注册.
	 */
	public static final int TYPE_REGIST = 0;
	
	/**
	 * 注册类型：绑定.
	 */
	public static final int TYPE_BIND = 1;

	/**
	 * 注册类型：换绑.
	 */
	public static final int TYPE_REBIND = 2;

	// *******************************
	// ***********变量定义*****************
	// *******************************
	/**
	 * 当前注册操作界面来源(绑定手机界面/注册手机界面).
	 */
	private int registFrom;
	/**
	 * 返回按钮布局.
	 */
	private View backLayout;
	/**
	 * 手机号输入框.
	 */
	private ClearAutoCompleteTextView accountEdit;
	/**
	 * New-password field; it is hidden in bind mode when the account already has a password, and
	 * in rebind mode after the current password has been confirmed.
	 */
	private EditText passwordEdit;
	/**
	 * 短信验证码输入框.
	 */
	private EditText confirmEdit;
	/**
	 * 免费获取验证码按钮.
	 */
	private TimeButton getConfirmButton;

	/**
	 * 提交按钮.
	 */
	private Button submitButton;

	/**
	 * Rebind mode first shows this layout to ask for the current password; showRegistPhoneLayout
	 * swaps it for the phone layout.
	 */
	private View rebindLayout;
	private EditText rebindPwdEdit;
	private Button rebindNextButton;
	private View registPhoneLayout;
	private View agreeLayout;
	private CheckBox agreeCheckBox;
	private TextView agreeLinkText;

	/**
	 * 注册页面loading dialog.
	 */
	private LoadingDialog2 loadingDialog;

	/**
	 * 短信监听器.
	 */
	private SmsObserver smsObserver;

	/**
	 * Plain password used by the pending request. It is set by submit, or by isSamePassword in
	 * rebind mode, and registerAccount reads it.
	 */
	private String password;

	// *******************************
	// ***********业务方法实体******************
	// *******************************
	@Override
	protected void onDestroy() {
		// Stops the countdown and removes the SMS observer registered in onCreate, so neither
		// keeps calling back into a finished Activity.
		getConfirmButton.stop();
		getContentResolver().unregisterContentObserver(smsObserver);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("RegistUI");
		setContentView(R.layout.registphone);
		// 获取注册界面来源
		registFrom = getIntent().getIntExtra(RegistPhoneUI.REGIST_FROM_KEY,
				RegistPhoneUI.TYPE_REGIST);
		TextView titleTxt = (TextView) this.findViewById(R.id.title_txt);
		loadingDialog = new LoadingDialog2(this, true);
		// 初始化控件
		backLayout = this.findViewById(R.id.back_layout);
		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RegistPhoneUI.this.finish();

			}
		});
		accountEdit = (ClearAutoCompleteTextView) this
				.findViewById(R.id.registphone_account);
		passwordEdit = (EditText) this.findViewById(R.id.registphone_pwd_edit);
		agreeCheckBox = (CheckBox) this.findViewById(R.id.agree_checkbox);
		confirmEdit = (EditText) this
				.findViewById(R.id.registphone_confirm_edit);

		agreeLinkText = (TextView) this.findViewById(R.id.agree_xieyi_linkText);
		String linkStr = this.getResources().getString(
				R.string.qualelor_compact_hint);
		int colorValue = this.getResources().getColor(
				R.color.autochange_txt_color_hover);
		agreeLinkText.setText(linkStr);
		agreeLinkText.setTextColor(colorValue);
		agreeLinkText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegistPhoneUI.this,
						AgreementWebActivity.class);
				intent.putExtra("url", ApiUrls2.AGREEMENT_URL);
				AppUtils.startActivity(RegistPhoneUI.this,
						AdvertiseWebActivity.class, intent);
			}
		});

		AppContext context = AppUtils.getAppContext(this);
		CountdownState countdown;
		// Registration and bind or rebind use separate shared countdowns; any other mode value
		// gets a fresh CountdownState that nothing restores.
		if (registFrom == TYPE_REGIST) {
			countdown = context.getRegistCountdown();
		} else if (registFrom == TYPE_BIND || registFrom == TYPE_REBIND) {
			countdown = context.getBindCountdown();
		} else {
			countdown = new CountdownState();
		}

		getConfirmButton = (TimeButton) this
				.findViewById(R.id.registphone_getconfirm_btn);
		// The total time is 60000 ms, that is 60 s, and restore resumes from the saved instance
		// state or from the stored start time and duration.
		getConfirmButton
				.setCountingText("\u79d2\u540e\u91cd\u65b0\u83b7\u53d6")
				.setIdleText("\u70b9\u51fb\u83b7\u53d6\u9a8c\u8bc1\u7801")
				.setTotalTime(60000L)
				.restore(savedInstanceState, countdown.getStartTime(),
						countdown.getDuration());

		// 免费获取验证码按钮点击事件
		getConfirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String str = accountEdit.getText().toString();
				Context context = RegistPhoneUI.this;
				if (StringUtils.isEmpty(str)) {
					AppUtils.showToast(context,
							getString(R.string.sinalogin_check_account));
				} else if (StringUtils.isInvalid(str)) {
					AppUtils.showToast(context,
							getString(R.string.input_phone_num));
				} else if (!StringUtils.isPhoneNumber(str)) {
					// 提示输入的电话号码不正确
					AppUtils.showToast(context, R.string.phone_number_error);
				} else {
					AppContext appContext = AppUtils
							.getAppContext(RegistPhoneUI.this.activity);
					// A number equal to the phone already bound gets a toast instead of a new code
					// request.
					if (appContext.isBindPhone()
							&& appContext.getBindPhone().compareTo(str) == 0) {
						AppUtils.showToast(activity, R.string.bind_phone_have);
					} else {
						getPhoneKey(str);
					}
				}
			}
		});
		getConfirmButton.setOnTimeButtonListener(new TimeButton.OnTimeButtonListener() {
			@Override
			public void onTick(long startTime) {
			}

			@Override
			public void onSave(long startTime) {
				// Records when the countdown was saved and the value the button reports. Any mode
				// other than registration writes to the bind countdown, which matches the choice
				// made above for bind and rebind.
				AppContext context = AppUtils
						.getAppContext(RegistPhoneUI.this.activity);
				CountdownState countdown = new CountdownState();
				countdown.setStartTime(System.currentTimeMillis());
				countdown.setDuration(startTime);
				if (registFrom == TYPE_REGIST) {
					context.saveRegistCountdown(countdown);
				} else {
					context.saveBindCountdown(countdown);
				}
			}

		});

		// 提交按钮
		submitButton = (Button) this.findViewById(R.id.submit_registphone_btn);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.hideKeyboard(activity);
				// submit disables the button once a request starts; the failure callbacks are what
				// enable it again.
				submit();
			}
		});

		rebindLayout = this.findViewById(R.id.rebind_layout);
		rebindPwdEdit = (EditText) this.findViewById(R.id.rebind_pwd_edit);
		rebindNextButton = (Button) this.findViewById(R.id.rebind_next_btn);
		rebindNextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.hideKeyboard(activity);
				final Context context = RegistPhoneUI.this;
				String pwd = rebindPwdEdit.getText().toString();
				if (StringUtils.isEmpty(pwd)) {
					// 提示输入密码
					AppUtils.showToast(context, R.string.input_password);
					return;
				}

				// These checks apply to the current password here, and include the weak-password
				// test, before it is compared or verified.
				if (pwd.length() < 6) {
					// 提示输入的密码不能少于6位
					AppUtils.showToast(context, R.string.input_password_count);
					return;
				}
				if (StringUtils.isInvalid(pwd)) {
					AppUtils.showToast(v.getContext(),
							getString(R.string.password_invalid));
					return;
				}
				if(StringUtils.isWeakPassword(pwd)){
					AppUtils.showToast(v.getContext(),
							getString(R.string.password_invalid));
					return ;
				}
				pwd = pwd.trim();
				// A match with the stored password of the logged-in user skips the server call;
				// otherwise BindTask verifies the password remotely.
				if (isSamePassword(pwd)) {
					showRegistPhoneLayout();
				} else {
					verifyPassword(pwd);
				}

			}
		});

		registPhoneLayout = this.findViewById(R.id.registphone_layout);
		agreeLayout = this.findViewById(R.id.agree_layout);
		// Bind shows the phone layout at once; rebind starts on the password layout and hides the
		// agreement row; every other value is set up as registration.
		if (registFrom == TYPE_BIND) {
			rebindLayout.setVisibility(View.GONE);
			registPhoneLayout.setVisibility(View.VISIBLE);
			loadingDialog.setMessage(R.string.bind_registing);
			titleTxt.setText(R.string.bind_regist);
			submitButton.setText(R.string.bind_regist);
			// An account that already has a password does not ask for a new one.
			if (context.hasPassword()) {
				passwordEdit.setVisibility(View.GONE);
			}
		} else if (registFrom == TYPE_REBIND) {
			loadingDialog.setMessage(R.string.rebind_registing);
			titleTxt.setText(R.string.rebind_regist);
			submitButton.setText(R.string.bind_regist);
			rebindLayout.setVisibility(View.VISIBLE);
			registPhoneLayout.setVisibility(View.GONE);
			agreeLayout.setVisibility(View.GONE);
			View hintView = this.findViewById(R.id.bind_hint);
			hintView.setVisibility(View.VISIBLE);
		} else {
			loadingDialog.setMessage(R.string.registing);
			titleTxt.setText(R.string.regist);
			rebindLayout.setVisibility(View.GONE);
			registPhoneLayout.setVisibility(View.VISIBLE);
		}

		smsObserver = new SmsObserver(this, new Handler(), new SmsObserver.SmsCodeListener() {

			@Override
			public void onCodeReceived(String code) {
				confirmEdit.setText(code);
			}
		});
		// Watches the whole SMS content tree, including child URIs, so that an incoming code lands
		// in confirmEdit without typing.
		getContentResolver().registerContentObserver(
				Uri.parse("content://sms/"), true, smsObserver);
	}

	/**
	 * 提交.
	 */
	private void submit() {
		String phone = accountEdit.getText().toString();
		String pwd = passwordEdit.getText().toString();
		String key = confirmEdit.getText().toString();
		// The agreement must be ticked in registration and bind modes; rebind hides that row, so
		// the check is skipped there.
		if (registFrom != TYPE_REBIND && !agreeCheckBox.isChecked()) {
			AppUtils.showToast(this, getString(R.string.check_agree));
			return;
		}

		if (StringUtils.isEmpty(phone)) {
			AppUtils.showToast(this, getString(R.string.phone_number_error));
			return;
		}

		if (StringUtils.isInvalid(phone)) {
			AppUtils.showToast(this, getString(R.string.phone_number_error));
			return;
		}

		AppContext appContext = AppUtils.getAppContext(this);
		boolean hasPwd = appContext.hasPassword();

		if (StringUtils.isEmpty(key)) {
			AppUtils.showToast(this, getString(R.string.input_confirm_key));
			return;
		}
		// A password is required only when the user is not rebinding and the account has none yet;
		// the same condition controls the length and strength checks below.
		if (registFrom != TYPE_REBIND && !hasPwd && StringUtils.isEmpty(pwd)) {
			AppUtils.showToast(this, R.string.input_password);
			return;
		}
		if (!StringUtils.isPhoneNumber(phone)) {
			AppUtils.showToast(this, R.string.phone_number_error);
			return;
		}
		if (registFrom != TYPE_REBIND && !hasPwd) {
			if (pwd.length() < 6) {
				AppUtils.showToast(this, R.string.input_password_count);
				return;
			}
			if (StringUtils.isInvalid(pwd) || StringUtils.isWeakPassword(pwd)) {
				AppUtils.showToast(this, getString(R.string.password_invalid));
				return;
			}
		}

		phone = phone.trim();
		// Rebind reuses the stored account password, bind uses either the new or the stored one,
		// and registration uses the trimmed new password with a loading dialog; only registration
		// goes through registerWithKey.
		if(registFrom == TYPE_REBIND) {
			UserInfo userInfo = appContext.getUserInfo();
			password = new String(userInfo.getPassword());
			registerAccount(phone, key);
		} else if (registFrom == TYPE_BIND) {
			if (!hasPwd) {
				password = new String(pwd);
				password = password.trim();
			} else {
				UserInfo userInfo = appContext.getUserInfo();
				password = new String(userInfo.getPassword());
			}
			registerAccount(phone, key);
		} else {
			password = new String(pwd);
			password = password.trim();
			loadingDialog.show();
			registerWithKey(phone, password, key);
		}
		submitButton.setEnabled(false); 

	}

	private void registerAccount(String phone, String smsKey) {
		AppContext appContext = AppUtils.getAppContext(this);
		// Sends the phone, the password field, the current user id and the SMS code. On success it
		// records the account, sets the flag under AttrKeys.getKey(0), refreshes user data and
		// closes the screen.
		new AccountRegisterTask(this, phone, password,
				appContext.getUserId(), smsKey,
				new AccountRegisterTask.RegisterCallback() {

					@Override
					public void onSuccess(ScoreInfo scoreInfo, String userName,
							int userId, String phone) {
						if (scoreInfo != null) {
							AppUtils.showScoreDialog(scoreInfo,
									RegistPhoneUI.this.activity);
						}

						appContext.setAccount(userName);
						appContext.getPrefs().put(AttrKeys.getKey(0), true);
						appContext.refreshUserData();

						AppUtils.showToast(activity, R.string.bind_phone_ok);
						// Only bind mode saves the phone locally here; in rebind mode
						// verifyPassword has already stored it.
						if (registFrom == TYPE_BIND) {
							appContext.setBindPhone(phone);
						}
						finish();
					}

					@Override
					public void onFailure() {
						submitButton.setEnabled(true);
					}
				}).execute();
	}

	/**
	 * 验证是否与已登陆的账号相同的密码.
	 * 
	 * @param pwd
	 *            用户输入的密码
	 * @return 是否与当前登陆账号密码相同
	 */
	private boolean isSamePassword(String pwd) {
		// Returns false whenever no user is logged in. On a match it also stores pwd in the
		// password field, which the rebind submission relies on.
		boolean samePwd = false;
		AppContext context = AppUtils.getAppContext(this);
		if (context.isLoggedIn()) {
			String userPwd = context.getUserInfo().getPassword();
			if (pwd.compareTo(userPwd) == 0) {
				password = pwd;
				samePwd = true;
			}
		}
		return samePwd;
	}

	/**
	 * 后台验证密码是否有效.
	 * @param pwd 用户输入的密码
	 */
	private void verifyPassword(final String pwd) {
		final AppContext context = AppUtils.getAppContext(this);
		// A user id below 1 is treated as not logged in, so no verification request is sent.
		if (context.getUserId() < 1) {
			AppUtils.showToast(this, getString(R.string.msg_login_error));
			return;
		}
		BindTask task = new BindTask(this, context.getUserId(), pwd,
				0, new BindTask.BindCallback() {

					@Override
					public void onSuccess(int userId, String phone,
							int bindFlag) {
						AppContext appContext = AppUtils
								.getAppContext(RegistPhoneUI.this.activity);
						// The result is accepted only if it belongs to the user who is currently
						// logged in; otherwise a login error is shown and the layout stays
						// unchanged.
						if (appContext.getUserId() != userId) {
							AppUtils.showToast(RegistPhoneUI.this.activity,
									getString(R.string.msg_login_error));
						} else {
							appContext.setBindPhone(phone);
							showRegistPhoneLayout();
						}
					}

					@Override
					public void onFailure() {

					}
				});
		task.execute();
	}

	/**
	 * 显示注册手机Layout.
	 */
	private void showRegistPhoneLayout() {
		rebindLayout.setVisibility(View.GONE);
		// The new-password field stays hidden because the rebind flow reuses the existing
		// password.
		passwordEdit.setVisibility(View.GONE);
		registPhoneLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 获取短信验证码.
	 * 
	 * @param phone
	 *            手机号.
	 */
	private void getPhoneKey(String phone) {
		int type = SendPhoneCodeTask.TYPE_SMS_REGIST;
		// Every mode other than registration, including rebind, requests a bind-type SMS code.
		if (this.registFrom != RegistPhoneUI.TYPE_REGIST) {
			type = SendPhoneCodeTask.TYPE_SMS_BIND;
		}

		SendPhoneCodeTask task = new SendPhoneCodeTask(this, phone, type,
				new SendPhoneCodeTask.PhoneKeyCallback() {

					@Override
					public void onSuccess(String key, String phone, int type) {
						AppUtils.showToast(RegistPhoneUI.this,
								R.string.get_phone_key_success);
						// The countdown starts only after the server reports that the code was
						// sent, so a failed request leaves the button usable.
						getConfirmButton.start();
					}

					@Override
					public void onFailure() {

					}
				});
		task.execute();
	}

	/**
	 * 手机注册.
	 * 
	 * @param phone
	 *            手机号
	 * @param password
	 *            密码
	 * @param key
	 *            短信验证码
	 */
	private void registerWithKey(String phone, String password, String key) {
		final AppContext appContext = AppUtils.getAppContext(this);
		RegistTask task = new RegistTask(this, phone, password, key, "",
				new RegistTask.RegistCallback() {

					@Override
					public void onSuccess(String userName, String userId,
							boolean success, ScoreInfo scoreInfo) {
						// The returned userId value is stored through setToken, and the updated
						// user info is saved before the registration flag is written.
						UserInfo userInfo = appContext.getUserInfo();
						userInfo.setUserName(userName);
						userInfo.setToken(userId);
						appContext.saveUserInfo(userInfo);
						CommonUtil
								.saveRegistFlag(RegistPhoneUI.this.activity, "1");
						// The account name is recorded only when the success flag is true, and the
						// score dialog, preference flag and refresh happen only when scoreInfo is
						// present.
						if (success) {
							appContext.setAccount(userName);
						}
						if (scoreInfo != null) {
							AppUtils.showScoreDialog(scoreInfo,
									RegistPhoneUI.this.activity);
							appContext.getPrefs()
									.put(AttrKeys.getKey(0), true);
							appContext.refreshUserData();
						}
						loadingDialog.dismiss();
						finish();
					}

					@Override
					public void onError(String code, String msg) {

					}

					@Override
					public void onFailure() {
						// Enables submit again and hides the dialog so the user can retry.
						submitButton.setEnabled(true);
						loadingDialog.dismiss();
					}

				});
		task.execute();
	}

	@Override
	protected void onReload() {
		super.onReload();
	}

}
