/*
 * Runs the login screen: account-and-password login, social login through QQ, Sina and WeChat, and
 * links to phone registration and password reset. Account login validates the two fields, shows
 * the loading dialog, disables the buttons and hands the credentials to AccountLoginCallback,
 * whose success also starts the user-level request. Social login goes through ShareHelper, whose
 * callbacks keep the platform uid in openId and pass the profile map to loginWithThirdParty, which
 * sends it to the server through CommonUtil. Both paths meet in onLoginSuccess, which sets shared
 * refresh flags, reloads collections and user data, and resends every stored failed payment for
 * the user. The single loadingDialog is shown when a login starts, dismissed by the finish,
 * failure and error callbacks, and nulled in onDestroy; saved credentials are refilled on every
 * resume.
 */
package cn.qualelor.cartoon.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.FailPayBean;
import cn.qualelor.cartoon.http.JsonRequest;
import cn.qualelor.cartoon.loader.CommonUtil;
import cn.qualelor.cartoon.loader.UserDataLoader;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.model.OrderApiPaths;
import cn.qualelor.cartoon.model.ScoreInfo;
import cn.qualelor.cartoon.model.UserInfo;
import cn.qualelor.cartoon.qcbean.MIneLevel;
import cn.qualelor.cartoon.sortlist.ClearAutoCompleteTextView;
import cn.qualelor.cartoon.text.LinkTextBuilder;
import cn.qualelor.cartoon.umeng.ShareHelper;
import cn.qualelor.cartoon.umeng.SocialEventTracker;
import cn.qualelor.cartoon.umeng.SocialStatistics;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.util.SignUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.widget.LoadingDialog2;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginUI extends BaseActivity {
	/**
	 * Intent extra key read in onCreate to set loginType; callers pass one of the TYPE_ constants,
	 * and a missing extra falls back to TYPE_HOME.
	 */
	public static final String EXTRA_TYPE = "type";
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_RETURN = 1;
	public static final int TYPE_HOME = 2;

	/**
	 * Set once from the launching intent and only compared in finishLogin.
	 */
	private int loginType = TYPE_HOME;
	private Button loginButton;
	private Button mobileLoginButton;
	private TextView hintText;
	private TextView forgetPasswordText;
	private ClearAutoCompleteTextView accountInput;
	private EditText passwordInput;
	private CheckedTextView rememberMeCheckBox;
	private RequestQueue networkClient;
	private InputMethodManager inputMethodManager;
	private LoadingDialog2 loadingDialog;
	private AppContext appContext;
	private View backLayout;
	private View qqView, weiboView, weixinView;
	/**
	 * Platform uid from the latest onAuthSuccess. loginWithThirdParty falls back to it when the
	 * profile map lacks the id key, so it stays empty if authorization never reported a uid.
	 */
	private String openId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("LoginUI");
		setContentView(R.layout.login);
		appContext = AppUtils.getAppContext((Context) this);
		
		// One queue per activity; fetchUserLevel adds its level request here.
		networkClient = new RequestQueue(this);
		loginType = getIntent().getIntExtra(EXTRA_TYPE, TYPE_HOME);
		loadingDialog = new LoadingDialog2(this, true);
		backLayout = findViewById(R.id.back_layout);
		// The back arrow and the system back key both end in finishLogin.
		backLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finishLogin();

			}
		});
		hintText = (TextView) findViewById(R.id.login_txt_hintText);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		accountInput = (ClearAutoCompleteTextView) findViewById(R.id.login_account);
		passwordInput = (EditText) findViewById(R.id.login_password);
		rememberMeCheckBox = (CheckedTextView) findViewById(R.id.login_checkbox_rememberMe);
		// CheckedTextView needs an explicit toggle on click; its checked state is read when login
		// starts and restored by fillSavedCredentials.
		rememberMeCheckBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				rememberMeCheckBox.toggle();
			}
		});

		loginButton = (Button) findViewById(R.id.login_btn_lg);
		loginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The keyboard is hidden whether or not the validation below passes.
				inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

				String account = accountInput.getText().toString();
				String password = passwordInput.getText().toString();
				boolean saveCredentials = rememberMeCheckBox.isChecked();
				// Checks run in order and stop at the first failure, so an empty account with an
				// empty password shows only the account message; StringUtils.isInvalid decides
				// which formats are rejected.
				if (StringUtils.isEmpty(account)) {
					AppUtils.showToast(view.getContext(), getString(R.string.sinalogin_check_account));
				} else if (StringUtils.isEmpty(password)) {
					AppUtils.showToast(view.getContext(), getString(R.string.msg_login_pwd_null));
				} else if (StringUtils.isInvalid(account)) {
					AppUtils.showToast(view.getContext(), getString(R.string.account_invalid));
				} else if (StringUtils.isInvalid(password)) {
					AppUtils.showToast(view.getContext(), getString(R.string.password_invalid));
				} else {

					// The dialog and disabled buttons stay until AccountLoginCallback reports
					// back: success re-enables through onLoginSuccess, failure and error through
					// showHintText.
					loadingDialog.show();
					setButtonsEnabled(false);
					Log.d("Login", "onClick");
					loginWithAccount(account, password, saveCredentials);
				}
			}
		});

		mobileLoginButton = (Button) findViewById(R.id.login_btn_mobile);
		mobileLoginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				AppUtils.startActivityWithFlag(LoginUI.this,RegistPhoneUI.class,true);
			}
		});

		forgetPasswordText = (TextView) findViewById(R.id.login_txt_forget);
		forgetPasswordText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				AppUtils.startActivity(LoginUI.this, ForgetPasswordActivity.class);

			}
		});
		// Renders the forget-password label underlined so it reads as a link.
		LinkTextBuilder ltb1 = new LinkTextBuilder(forgetPasswordText);
		ltb1.text(this.getResources().getString(R.string.forget_password)).underline().apply();

		// 友盟第三方登录
		ShareHelper.init(this);
		qqView = findViewById(R.id.login_qq);

		qqView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each social click shows the dialog; every listener callback except onAuthSuccess
				// and onInfoReceived dismisses it, and the CommonUtil onFinish in startSocialLogin
				// dismisses it after the server call.
				loadingDialog.show();
				ShareHelper.login(activity, SHARE_MEDIA.QQ, new ShareHelper.SocialAuthListener() {

					@Override
					public void onFinish() {
						if (loadingDialog!=null) {
							loadingDialog.dismiss();
						}
					}

					@Override
					public void onInfoReceived(Map<String, String> result) {
						AppUtils.showToast(activity, "QQ 登录成功");

						// The platform label picks the id key in loginWithThirdParty, where only
						// weixin changes it.
						loginWithThirdParty(result, "qq");

					}

					@Override
					public void onInfoFailed() {
						AppUtils.showToast(activity, "qq 登录失败");
						if (loadingDialog!=null) {
							loadingDialog.dismiss();
						}
					}

					@Override
					public void onAuthSuccess(String uid, SHARE_MEDIA platform) {
						AppUtils.showToast(activity, "qq 授权成功");

						// Keeps the uid as the fallback id for loginWithThirdParty.
						setOpenId(uid);
					}

					@Override
					public void onAuthFailed(SHARE_MEDIA platform) {
						AppUtils.showToast(activity, "qq 授权失败");
						if (loadingDialog!=null) {
							loadingDialog.dismiss();
						}
					}

					@Override
					public void onAuthError(SHARE_MEDIA platform) {
						AppUtils.showToast(activity, "授权失败，请重试");
						if (loadingDialog!=null) {
							loadingDialog.dismiss();
						}
					}

					@Override
					public void onAuthCancel(SHARE_MEDIA platform) {
						if (loadingDialog!=null) {
							loadingDialog.dismiss();
						}
					}

					@Override
					public void onNotInstalled(SHARE_MEDIA platform) {
						AppUtils.showToast(activity, "未安装qq,请先行安装");
						if (loadingDialog!=null) {
							loadingDialog.dismiss();
						}
					}

				});

			}
		});
		weiboView = findViewById(R.id.login_webo);

		weiboView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				loadingDialog.show();
				ShareHelper.login(activity, SHARE_MEDIA.SINA, new ShareHelper.SocialAuthListener() {

					@Override
					public void onFinish() {
						if (loadingDialog!=null) {
							loadingDialog.dismiss();
						}
					}

					@Override
					public void onInfoReceived(Map<String, String> result) {
						AppUtils.showToast(activity, "新浪微博 登录成功");

						loginWithThirdParty(result, "sina");

					}

					@Override
					public void onInfoFailed() {
						AppUtils.showToast(activity, "新浪微博 登录失败");
						if (loadingDialog!=null) {
							loadingDialog.dismiss();
						}
					}

					@Override
					public void onAuthSuccess(String uid, SHARE_MEDIA platform) {
						AppUtils.showToast(activity, "新浪微博 授权成功");

						setOpenId(uid);
					}

					@Override
					public void onAuthFailed(SHARE_MEDIA platform) {
						AppUtils.showToast(activity, "新浪微博 授权失败");
						if (loadingDialog!=null) {
							loadingDialog.dismiss();
						}
					}

					@Override
					public void onAuthError(SHARE_MEDIA platform) {
						AppUtils.showToast(activity, "授权失败，请重试");
						if (loadingDialog!=null) {
							loadingDialog.dismiss();
						}
					}

					@Override
					public void onAuthCancel(SHARE_MEDIA platform) {
						if (loadingDialog!=null) {
							loadingDialog.dismiss();
						}
					}

					@Override
					public void onNotInstalled(SHARE_MEDIA platform) {
						AppUtils.showToast(activity, "未安装新浪微博,请先行安装");
						if (loadingDialog!=null) {
							loadingDialog.dismiss();
						}
					}
				});

			}
		});
		weixinView = findViewById(R.id.login_weixin);
		weixinView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				loadingDialog.show();
				ShareHelper.login(activity, SHARE_MEDIA.WEIXIN, new ShareHelper.SocialAuthListener() {

					@Override
					public void onFinish() {
						if (loadingDialog!=null) {
							loadingDialog.dismiss();
						}
					}

					@Override
					public void onInfoReceived(Map<String, String> result) {
						AppUtils.showToast(activity, "微信 登录成功");

						// only the keys are printed; the values may contain access tokens
						for (Map.Entry<String, String> entry : result.entrySet()) {
							System.out.println(entry.getKey());
						}
						loginWithThirdParty(result, "weixin");

					}

					@Override
					public void onInfoFailed() {
						AppUtils.showToast(activity, "微信 登录失败");
						if (loadingDialog!=null&&loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}

					}

					@Override
					public void onAuthSuccess(String uid, SHARE_MEDIA platform) {
						AppUtils.showToast(activity, "微信 授权成功");
						setOpenId(uid);

					}

					@Override
					public void onAuthFailed(SHARE_MEDIA platform) {
						AppUtils.showToast(activity, "微信 授权失败");
						if (loadingDialog!=null) {
							loadingDialog.dismiss();
						}
					}

					@Override
					public void onAuthError(SHARE_MEDIA platform) {
						AppUtils.showToast(activity, "授权失败，请重试");
						if (loadingDialog!=null) {
							loadingDialog.dismiss();
						}
					}

					@Override
					public void onAuthCancel(SHARE_MEDIA platform) {
						if (loadingDialog!=null) {
							loadingDialog.dismiss();
						}
					}

					@Override
					public void onNotInstalled(SHARE_MEDIA platform) {
						AppUtils.showToast(activity, "未安装微信,请先行安装");
						if (loadingDialog!=null) {
							loadingDialog.dismiss();
						}
					}
				});

			}
		});
	}

	/**
	 * Called from each platform's onAuthSuccess; the value is read only by loginWithThirdParty.
	 */
	protected void setOpenId(String openId) {
		this.openId = new String(openId);
	}

	/**
	 * 
	 * 方法描述：
	 * 
	 * @param result
	 *            第三方参数
	 * @param platform
	 *            第三方平台类型 微信为weixin qq为qq 新浪为sina
	 */
	protected void loginWithThirdParty(Map<String, String> result, String platform) {
		// Sina and QQ maps are read by uid, WeChat maps by unionid; for example a weixin map
		// holding only uid misses the key, so the stored openId is sent instead. A missing avatar
		// or nickname becomes an empty string, and nfrom is always 0 on this path.
		String idKey = "uid";
		if (platform.equals("weixin")) {
			idKey = "unionid";
		}
		startSocialLogin(platform, result.get(idKey) != null ? result.get(idKey).toString() : openId,
				result.get("profile_image_url") != null ? result.get("profile_image_url").toString() : "", result.get("screen_name") != null ? result.get("screen_name").toString() : "", 0);

	}

	/**
	 * 第三方登录
	 * 
	 * @param nWeiboType
	 *            第三方平台 微信为weixin qq为qq 新浪为sina
	 * @param sinaId
	 *            第三方id
	 * @param headUrl
	 *            头像url
	 * @param sinaNikeName
	 *            第三方昵称
	 */
	protected void startSocialLogin(String nWeiboType, String sinaId, String headUrl, String sinaNikeName, int nfrom) {
		// The server call runs inside CommonUtil. On success the returned user's score info is
		// saved before onLoginSuccess, as on the account path; onFailure only logs and shows the
		// hint, and the dialog is closed by onFinish in either case.
		CommonUtil sl = new CommonUtil(this, nWeiboType, sinaId, headUrl, sinaNikeName, new CommonUtil.ThirdPartyLoginCallback() {

			@Override
			public void onSuccess(String wb, String su, String sh, String sn, UserInfo ui, int f) {
				ScoreInfo score = ui.getScoreInfo();
				if (score != null) {
					AppUtils.saveScoreInfo(score, (Context) activity);
				}
				onLoginSuccess(ui, wb);
			}

			@Override
			public void onFailure(String wb, String su, String sh, String sn, int f) {
				System.out.println("platform---" + wb + "uid---" + su + "head===" + sh + "name===" + sn + "nFrom==" + f);

				showHintText();

			}

			@Override
			public void onFinish() {
				if (loadingDialog!=null) {
					loadingDialog.dismiss();
				}
			}
		}, nfrom);
		sl.execute();
	}

	/**
	 * Runs from onResume, so the fields are refilled each time the screen comes back to the
	 * foreground, replacing anything typed. Nothing happens unless the stored user has remember-me
	 * set; the account field gets the phone when one is saved, otherwise the account, and only
	 * when an account is stored, while the password is filled regardless of that check.
	 */
	protected void fillSavedCredentials() {
		UserInfo userInfo = ((AppContext) getApplicationContext()).getLoginInfo();
		if (userInfo != null && userInfo.isRememberMe()) {
			if (!StringUtils.isEmpty(userInfo.getAccount())) {
				if (!StringUtils.isEmpty(userInfo.getPhone())) {
					accountInput.setText(userInfo.getPhone());
				} else {
					accountInput.setText(userInfo.getAccount());
				}
				// Selecting the filled text lets the next keystroke replace it.
				accountInput.selectAll();
				rememberMeCheckBox.setChecked(userInfo.isRememberMe());
			}

			if (!StringUtils.isEmpty(userInfo.getPassword())) {
				passwordInput.setText(userInfo.getPassword());
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every result to ShareHelper so the social authorization started from this
		// screen can complete; request codes are not filtered.
		ShareHelper.onActivityResult(this, requestCode, resultCode, data);
	}

	/**
	 * Shared by both login paths. The string argument goes straight to SocialEventTracker as the
	 * platform label, for example acmesoft from account login.
	 */
	private void onLoginSuccess(UserInfo ui, String wb) {
		// Re-enables the buttons disabled by the account-login click; social logins never disabled
		// them.
		setButtonsEnabled(true);
		// These are static fields, so the change is visible process-wide, not just to this
		// activity.
		CollectLoader.needRefresh = true;
		CollectLoader.needReload = true;
		AppGlobals.loginChanged = true;
		LoginRefreshState.needRefresh = true;
		SocialStatistics.onLogin(AppUtils.getAppContext((Context) activity), ui.getUserId());
		AppUtils.showToastRes(this, R.string.msg_login_success);
		SocialEventTracker.onLogin(wb, "" + ui.getUserId());

		CollectLoader.reload(activity);

		// 用户数据刷新
		UserDataLoader userDataLoader = new UserDataLoader(this, ui.getUserId(), AppUtils.getUserToken(this));
		userDataLoader.setHandler(handler);
		userDataLoader.execute();
		// Every failed payment stored for this user is resent once per successful login; a null or
		// empty list sends nothing.
		ArrayList<FailPayBean> arraylist = ((AppContext) getApplicationContext()).getDao().getFailPayList(ui.getUserId());
		if (arraylist != null && arraylist.size() != 0) {
			for (int i = 0; i < arraylist.size(); i++) {
				final FailPayBean failPayBean = arraylist.get(i);
				retryFailedPayment(failPayBean);
			}
		}
	}

	/**
	 * The local record is deleted when the signed POST succeeds, or when it fails with response
	 * code 53; any other failure keeps it, so the next successful login sends it again. Each
	 * request's callbacks capture their own failPayBean and delete only that order.
	 */
	private void retryFailedPayment(final FailPayBean failPayBean) {
		JsonRequest jsonRequest = new JsonRequest(activity, LoginUI.class, new JsonRequest.AdLoadCallback() {
			@Override
			public void onLoaded(Object obj) {
				((AppContext) getApplicationContext()).getDao().deleteFailPay(failPayBean.getOrder());

			}
		});
		jsonRequest.setCompleteCallback(new JsonRequest.CompleteCallback() {

			@Override
			public void onComplete(String s) {

			}
		});
		jsonRequest.setFailCallback(new JsonRequest.AdFailCallback() {

			@Override
			public void onFail(HttpResponse httpResponse) {
				if (httpResponse.getCode() == 53) {
					((AppContext) getApplicationContext()).getDao().deleteFailPay(failPayBean.getOrder());
				}
			}
		});
		// Signed POST to the receipt endpoint; support_order is always sent empty.
		jsonRequest.setUrl(OrderApiPaths.PAY_RECEIPT);
		jsonRequest.setSigned(true);
		jsonRequest.setPost(true);
		jsonRequest.addParam("userid", failPayBean.getUserid());
		jsonRequest.addParam("preid", failPayBean.getPreid());
		jsonRequest.addParam("order", failPayBean.getOrder());
		jsonRequest.addParam("receipt", failPayBean.getOrder());
		jsonRequest.addParam("pay_type", failPayBean.getType());
		jsonRequest.addParam("support_order", "");

		jsonRequest.execute();
	}

	/**
	 * Shows the failure hint and re-enables the buttons; nothing on this screen hides the hint
	 * again.
	 */
	private void showHintText() {
		hintText.setVisibility(View.VISIBLE);
		setButtonsEnabled(true);
	}

	/**
	 * Only these three controls are toggled; the social login views stay clickable.
	 */
	private void setButtonsEnabled(boolean enabled) {
		loginButton.setEnabled(enabled);
		mobileLoginButton.setEnabled(enabled);
		forgetPasswordText.setEnabled(enabled);
	}

	/**
	 * Each click builds a new AccountLoginCallback, so no state carries over between attempts.
	 */
	private void loginWithAccount(String account, String password, boolean saveCredentials) {
		new AccountLoginCallback(this, account, password, saveCredentials).execute();
	}

	/**
	 * Each override closes the dialog and updates this screen before delegating to
	 * BaseLoginCallback.
	 */
	public class AccountLoginCallback extends BaseLoginCallback {

		public AccountLoginCallback(Activity activity, String account, String password, boolean saveCredentials) {
			super(activity, account, password, saveCredentials, 0);
		}

		/**
		 * Score info is saved and the dialog closed before onLoginSuccess, the level request
		 * starts next, and the base class's success handling runs last.
		 */
		@Override
		public void onSuccess(UserInfo ui) {
			ScoreInfo score = ui.getScoreInfo();
			if (score != null) {
				AppUtils.saveScoreInfo(score, (Context) LoginUI.this.activity);
			}
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			onLoginSuccess(ui, "acmesoft");
			fetchUserLevel();

			super.onSuccess(ui);

		}

		@Override
		public void onFailure(Message msg) {
			Log.d("LoginFail", "LoginFail");
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			showHintText();
			super.onFailure(msg);
		}

		@Override
		public void onError(Message msg) {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			showHintText();
			super.onError(msg);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finishLogin();
	}

	/**
	 * Every login type ends by finishing the activity.
	 */
	protected void finishLogin() {
		if (loginType == TYPE_RETURN) {
		}
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one after onCreate.
		fillSavedCredentials();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing before destruction avoids a leaked dialog window; nulling the field makes the
		// null checks in late callbacks skip dismissal.
		if (loadingDialog != null) {
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			loadingDialog = null;
		}
	}

	/**
	 * 将输入框中的所有中文自动过滤掉
	 *
	 */
	public class ChineseFilterWatcher implements TextWatcher {

		private EditText editText;
		/**
		 * Guards re-entry: setText below fires afterTextChanged again, and the nested call returns
		 * without work.
		 */
		private boolean isUpdating = false;

		public ChineseFilterWatcher(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void afterTextChanged(Editable arg0) {
			if (!isUpdating) {
				isUpdating = true;

				Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
				Matcher chineseMatcher = p.matcher(arg0);
				// Removes every character in the pattern's range, then trims surrounding
				// whitespace; for example " ab中c " becomes "abc" and the cursor is placed at 3.
				String newEditText = chineseMatcher.replaceAll("").trim();
				// setText runs even when nothing was removed, so every edit moves the cursor to
				// the end.
				editText.setText(newEditText);
				editText.setSelection(newEditText.length()); // 保持光标在最后
				isUpdating = false;

			}

		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

		}
	}

	/**
	 * Called after account login. Sends a GET whose signature covers ui_id, ui and userid; sign is
	 * computed before it is put into the map, so it does not cover itself. The result is handled
	 * entirely in parseResponse, and the other callbacks do nothing.
	 */
	public void fetchUserLevel() {
		// The user id comes from appContext, not from the login result.
		int loginUserId = appContext.getLoginUserId();
		Map<String, Object> mapParam = new HashMap<String, Object>();
		mapParam.put("ui_id", 0);
		mapParam.put("ui", 0);
		mapParam.put("userid", loginUserId);
		// sign
		String sign = SignUtils.sign(mapParam);
		mapParam.put("sign", sign);
		RequestBuilder builderLevel = new RequestBuilder(LoginUI.this);
		builderLevel.setPost(false);
		builderLevel.setUrl(ApiUrls2.USER_LEVEL);
		builderLevel.setParams(mapParam);
		RequestCallback handlerLevel = new RequestCallback() {

			@Override
			public void onStart(RequestError requestInfo) {
			}

			@Override
			public void onSuccess(Object content, RequestError requestInfo) {

			}

			@Override
			public void onFailure(HttpResponse response, RequestError requestInfo) {

			}

			@Override
			public void onError(HttpResponse response, RequestError requestInfo) {

			}

			@Override
			public void onFinish(boolean noNetwork, RequestError requestInfo) {

			}

			@Override
			protected HttpResponse parseResponse(String responseString, HttpResponse response) throws Exception {
				// The outer data field is a string holding JSON, which is parsed again for its own
				// data field, the level list. If the outer key is missing, the empty string makes
				// the JSONObject constructor throw.
				JSONObject obj_first = new JSONObject(responseString);
				String str_data = "";
				if (obj_first.has("data"))
					str_data = obj_first.getString("data");
				JSONObject obj_second = new JSONObject(str_data);
				String strDataSecond = "";
				if (obj_second.has("data"))
					strDataSecond = obj_second.getString("data");
				Type listType = new TypeToken<List<MIneLevel>>() {
				}.getType();
				Gson gson = new Gson();
				// Only the first entry's level id is stored; a null or empty list leaves the
				// stored level unchanged.
				List<MIneLevel> list = gson.fromJson(strDataSecond, listType);
				if (list != null && list.size() != 0) {
					MIneLevel levelModel = list.get(0);
					appContext.setLevelId(levelModel.getExp_lv_id());
				}

				return response;
			}

		};

		// Queued on this activity's RequestQueue; the response goes through parseResponse above.
		networkClient.add(builderLevel, handlerLevel);

	}
}
