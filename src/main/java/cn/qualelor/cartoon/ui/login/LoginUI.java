/*
 * Runs the login screen, which signs a user in either with an account and password or through QQ,
 * Sina Weibo, WeChat or Huawei ID. The password path encrypts the password and posts it with the
 * selected phone area code. Each third-party path first gets an id, avatar and nickname from its
 * platform SDK, then posts them to the server through thirdPartyLogin. Both paths parse the reply
 * into a UserInfo2 and call onLoginSuccess, which resets collection and read-state flags, records
 * the session and retries stored failed payments. The activity fields loadingDialog, phoneCode and
 * lastOpenId are shared across these callbacks: the dialog is shown before a request and dismissed
 * in whichever callback ends it.
 */
package cn.qualelor.cartoon.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.UrlConfig;
import cn.qualelor.cartoon.api2.UserInfo2;
import cn.qualelor.cartoon.bean.EventBusMessage;
import cn.qualelor.cartoon.bean.FailPayBean;
import cn.qualelor.cartoon.bean.GetScoreInfo;
import cn.qualelor.cartoon.bean.QQPlatformBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.CryptoUtils2;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.event.LoginEvent;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.listener.LoadCallback;
import cn.qualelor.cartoon.presenter.FansMedalRepository;
import cn.qualelor.cartoon.presenter.LevelLoader;
import cn.qualelor.cartoon.request.SessionRecorder;
import cn.qualelor.cartoon.request.ThirdPartyLoginRequest;
import cn.qualelor.cartoon.service.ShowDialogService;
import cn.qualelor.cartoon.sortlist.ClearAutoCompleteTextView;
import cn.qualelor.cartoon.ui.MainActivity;
import cn.qualelor.cartoon.ui.ReadStateHelper;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.collect.CollectFragment;
import cn.qualelor.cartoon.ui.collect.CollectManager;
import cn.qualelor.cartoon.ui.collect.CollectManager2;
import cn.qualelor.cartoon.ui.helper.BaseUiListener;
import cn.qualelor.cartoon.ui.helper.TencentManager;
import cn.qualelor.cartoon.ui.login.huawei.HuaweiLoginHelper;
import cn.qualelor.cartoon.ui.login.huawei.HuaweiResultCode;
import cn.qualelor.cartoon.ui.login.huawei.SignInCallback;
import cn.qualelor.cartoon.ui.message.MessageType;
import cn.qualelor.cartoon.ui.message.NewSquareMessageFragment;
import cn.qualelor.cartoon.ui.mine.ZpPhoneAreaActivity;
import cn.qualelor.cartoon.ui.pay.HuaweiPayManager;
import cn.qualelor.cartoon.umeng.ShareContentFactory;
import cn.qualelor.cartoon.umeng.UmengAccountHelper;
import cn.qualelor.cartoon.umeng.UmengPageStats;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.util2.WaterMarkUtils;
import cn.qualelor.cartoon.widget.LoadingDialog;

import com.netlib.http.core.HttpResponse;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.hwid.SignInHuaweiId;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;
import com.http.callback.JsonResponseCallback;

public class LoginUI extends BaseActivity {
    /**
     * Values for the "type" extra read in onCreate. The code compares only against TYPE_MAIN, and
     * TYPE_DEFAULT is the fallback when the extra is absent.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_MAIN = 1;
    public static final int TYPE_DEFAULT = 2;

    public static final String EXTRA_TYPE = "type";
    /**
     * Built in initQqListener and handed to TencentManager.login by the QQ button. Its onLogin
     * callback starts loginWithQq.
     */
    private BaseUiListener qqListener;
    /**
     * Open id kept from the last auth-success message, set by setOpenId. loginWithThirdParty uses
     * it only when the result map lacks its uid key, so it stays "" if neither source supplies a
     * value.
     */
    private String lastOpenId = "";

    private InputMethodManager inputMethodManager;

    private Button mobileLoginButton;
    private Button loginButton;

    private CheckedTextView rememberMeCheckBox;
    private ClearAutoCompleteTextView accountInput;
    private EditText passwordInput;

    private TextView areaCodeView;

    /**
     * Tracks the area-code click (event 580). The click handler checks it for null before use.
     */
    private EventTracker2 toaster;

    private View backLayout;

    private TextView accountLabel;

    private TextView passwordLabel;

    private TextView forgetPasswordView;

    private View qqLayout;

    private View weiboLayout;

    private View weixinLayout;

    /**
     * Set from EXTRA_TYPE in onCreate. Within this class only goBack reads it; the login requests
     * take their own type argument instead.
     */
    private int loginType = TYPE_DEFAULT;
    /**
     * 华为登录布局
     */
    private View huaweiLayout, huaweiContainer;

    /**
     * Application singleton used for session, channel, member type, score binding and user id
     * throughout the login flow.
     */
    private AppContext appContext;

    private HuaweiLoginHelper huaweiHelper;

    /**
     * LoginTask variant fixed to login type 0. On success it shows any score info, closes the
     * dialog, runs the activity's shared success path and loads the level before calling the base
     * class. On response or error it closes the dialog and re-enables the buttons first, then
     * defers to the base class.
     */
    public class LoginCallback extends LoginTask {
        public LoginCallback(Activity context, String userName, String pwd, boolean rememberMe) {
            super(context, userName, pwd, rememberMe, 0);
        }

        @Override
        public void onLoginSuccess(UserInfo2 user) {
            GetScoreInfo scoreInfo = user.getScoreInfo();
            if (scoreInfo != null) {
                AppUtils.showScoreInfo(scoreInfo, mThis);
            }
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // Qualified with LoginUI.this because this inner class's own onLoginSuccess hides the
            // outer two-argument method by name, so an unqualified call would not compile.
            LoginUI.this.onLoginSuccess(user, "qualelor");
            loadUserInfo();
            // Base-class success handling runs last, after the activity has updated its own state.
            super.onLoginSuccess(user);
        }

        @Override
        public void onResponse(Message msg) {
            Log.d("LoginFail", "LoginFail");
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // Undoes setButtonsEnabled(false) from the login click so the user can try again.
            enableLoginButtons();
            super.onResponse(msg);
        }

        @Override
        public void onError(Message msg) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            enableLoginButtons();
            super.onError(msg);
        }
    }

    /**
     * Created in onCreate and set to null in onDestroy, which is why every use is null-checked.
     * show() is guarded by !isShowing() so repeated clicks do not stack it.
     */
    private LoadingDialog loadingDialog;
    /**
     * Area code sent as "area" with the account login and passed to UserInfo2.parse. It starts at
     * "86" and is replaced by the area picker result in onActivityResult.
     */
    private String phoneCode = "86";
    /**
     * Held in a field so the success callback in loadUserInfo can read getLevel from the same
     * loader that made the request.
     */
    private LevelLoader userInfoRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setPageName("LoginUI");
        // FLAG_TRANSLUCENT_STATUS exists only from API 19 on, so older releases skip it.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.login);
        appContext = AppContext.getInstance();

        // Must run before initQqListener, which builds the listener from
        // TencentManager.getTencent().
        TencentManager.init(AppContext.getInstance());
        initQqListener();

        // Defaults to TYPE_DEFAULT when the launching intent carries no type.
        loginType = getIntent().getIntExtra(EXTRA_TYPE, TYPE_DEFAULT);
        // Dialog and tracker are created before initViews so the listeners it installs find them
        // ready.
        loadingDialog = new LoadingDialog(this, true);
        toaster = new EventTracker2(this);
        initViews();

        // Switches the message fragment's static callback to the login message type, but only when
        // one is registered.
        if (NewSquareMessageFragment.callback != null)
            NewSquareMessageFragment.callback.switchType(MessageType.LOGIN);
    }

    /**
     * Finds every control and installs its listener. Third-party buttons route their results into
     * loginWithThirdParty, loginWithQq or thirdPartyLogin, and the Huawei button is hidden outside
     * the huawei channel.
     */
    private void initViews() {

        backLayout = findViewById(R.id.back_layout);
        backLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        accountLabel = (TextView) findViewById(R.id.t_user_chessase);
        passwordLabel = (TextView) findViewById(R.id.t_paswwrd_chessase);
        inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        accountInput = (ClearAutoCompleteTextView) findViewById(R.id.login_account);
        // Highlights the account label while its field has focus; the password field below does
        // the same for its own label.
        accountInput.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    accountLabel.setSelected(true);
                } else {
                    accountLabel.setSelected(false);
                }
            }
        });
        // Opens the area picker with request code 200. onActivityResult recognises the returned
        // code by resultCode 100, not by this request code.
        areaCodeView = (TextView) findViewById(R.id.b_area);
        areaCodeView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (toaster != null) {
                    toaster.trackEvent("选择手机区号", 580);
                }

                Intent intent = new Intent();
                intent.setClass(LoginUI.this, ZpPhoneAreaActivity.class);
                startActivityForResult(intent, 200);

            }
        });

        passwordInput = (EditText) findViewById(R.id.login_password);
        passwordInput.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    passwordLabel.setSelected(true);
                } else {
                    passwordLabel.setSelected(false);
                }
            }
        });

        // The row toggles its own checked state; the value is read only when the login button is
        // clicked.
        rememberMeCheckBox = (CheckedTextView) findViewById(R.id.login_checkbox_rememberMe);
        rememberMeCheckBox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                rememberMeCheckBox.toggle();

            }
        });

        loginButton = (Button) findViewById(R.id.login_btn_lg);
        // Checks run in this order: network, empty account, empty password, invalid account,
        // invalid password. Each failure shows a toast and returns before the dialog is shown or
        // buttons disabled, so nothing needs undoing. For example, an empty account with any
        // password stops at the first toast.
        loginButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!NetworkUtils.checkNetwork(mThis))
                    return;
                appContext.checkNetworkAndTip();
                // The keyboard is hidden before any toast or dialog appears.
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                String account = accountInput.getText().toString();
                String pwd = passwordInput.getText().toString();
                boolean rememberMe = rememberMeCheckBox.isChecked();
                if (StringUtils.isEmpty(account)) {
                    AppUtils.showToast(v.getContext(), getString(R.string.sinalogin_check_account));
                    return;
                }

                if (StringUtils.isEmpty(pwd)) {
                    AppUtils.showToast(v.getContext(), getString(R.string.msg_login_pwd_null));
                    return;
                }
                if (StringUtils.isInvalid(account)) {
                    AppUtils.showToast(v.getContext(), getString(R.string.account_invalid));
                    return;
                }
                if (StringUtils.isInvalid(pwd)) {
                    AppUtils.showToast(v.getContext(), getString(R.string.password_invalid));
                    return;
                }
                // From here the request owns the UI state: the dialog and disabled buttons are
                // restored by the request's error path, a failed or unsuccessful parse, or
                // onLoginSuccess.
                if (loadingDialog != null && !loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
                setButtonsEnabled(false);
                Log.d("Login", "onClick");
                loginWithAccountInput(account, pwd, rememberMe);
            }
        });
        mobileLoginButton = (Button) findViewById(R.id.login_btn_mobile);
        // Opens phone registration and then records the register-button event (332).
        mobileLoginButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                AppUtils.startActivity(LoginUI.this, RegistPhoneUI.class, true);

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("登录_注册按钮", "登录_注册按钮");
                EventTracker.track(LoginUI.this, map, "event_login_register_but_pv",
                        "event_login_register_but_uv", 332);
            }
        });

        forgetPasswordView = (TextView) findViewById(R.id.login_txt_forget);
        // Opens the forgot-password screen and records its event (329).
        forgetPasswordView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                AppUtils.openActivity(LoginUI.this, ForgetPasswordActivity.class);

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("登录_忘记密码按钮", "登录_忘记密码按钮");
                EventTracker.track(LoginUI.this, map, "event_login_forgotpwd_but_pv",
                        "event_login_forgotpwd_but_uv", 329);
            }
        });

        // Initialised before any social login button can call ShareContentFactory.login.
        // onActivityResult also forwards results to it.
        ShareContentFactory.init(this);

        qqLayout = findViewById(R.id.login_qq);
        // QQ login goes through TencentManager rather than ShareContentFactory, and its result
        // arrives in qqListener. No loading dialog is shown on this path.
        qqLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!NetworkUtils.checkNetwork(mThis))
                    return;

                if (UMShareAPI.get(LoginUI.this).isInstall(LoginUI.this, SHARE_MEDIA.QQ)) {
                    TencentManager.login(LoginUI.this, qqListener);
                } else {
                    AppUtils.toast(LoginUI.this, "请安装QQ客户端", Toast.LENGTH_SHORT);
                }

            }
        });

        weiboLayout = findViewById(R.id.login_webo);
        // Weibo path: shows the dialog, then hands control to ShareContentFactory. Every failure
        // callback toasts and dismisses. On success the dialog stays up until thirdPartyLogin's
        // response closes it.
        weiboLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!NetworkUtils.checkNetwork(mThis))
                    return;
                if (UMShareAPI.get(LoginUI.this).isInstall(LoginUI.this, SHARE_MEDIA.SINA)) {
                    if (loadingDialog != null && !loadingDialog.isShowing()) {
                        loadingDialog.show();
                    }

                    ShareContentFactory.login(LoginUI.this, SHARE_MEDIA.SINA, new ShareContentFactory.ShareListener() {

                        @Override
                        public void onLoginFailed() {
                            AppUtils.showToast(mThis, "新浪微博 登录失败");
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }

                        @Override
                        public void onFinish() {

                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }

                        @Override
                        public void onNotInstalled(SHARE_MEDIA platform) {
                            AppUtils.showToast(mThis, "未安装新浪微博,请先行安装");
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }

                        @Override
                        public void onCancel(SHARE_MEDIA platform) {
                            AppUtils.showToast(mThis, "取消登录");
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }

                        @Override
                        public void onAuthFailed(SHARE_MEDIA platform) {
                            AppUtils.showToast(mThis, "新浪微博 授权失败");
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }

                        @Override
                        public void onAuthError(SHARE_MEDIA platform) {
                            AppUtils.showToast(mThis, "授权失败，请重试");
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }

                        @Override
                        public void onAuthSuccess(String message, final SHARE_MEDIA platform) {

                            AppUtils.showToast(mThis, "新浪微博 授权成功");
                            // The auth message is stored as the fallback uid used when the login
                            // map carries no "uid".
                            setOpenId(message);
                        }

                        // Left empty here, whereas the WeChat listener dismisses the dialog at
                        // this point.
                        @Override
                        public void onUserInfo(String uid, String name, String head, String sex) {
                        }

                        @Override
                        public void onLoginSuccess(Map<String, String> map) {
                            AppUtils.showToast(mThis, "新浪微博 登录成功");
                            // "sina" becomes the platform parameter of the server login and uses
                            // the default "uid" key in loginWithThirdParty.
                            loginWithThirdParty(map, "sina");
                        }

                    });
                } else {
                    AppUtils.toast(LoginUI.this, "请安装新浪客户端", Toast.LENGTH_SHORT);
                }

            }
        });

        weixinLayout = findViewById(R.id.login_weixin);
        // WeChat path: mirrors the Weibo flow, but loginWithThirdParty reads its id from
        // "unionid".
        weixinLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!NetworkUtils.checkNetwork(mThis))
                    return;
                if (UMShareAPI.get(LoginUI.this).isInstall(LoginUI.this, SHARE_MEDIA.WEIXIN)) {
                    if (loadingDialog != null && !loadingDialog.isShowing()) {
                        loadingDialog.show();
                    }

                    ShareContentFactory.login(mThis, SHARE_MEDIA.WEIXIN, new ShareContentFactory.ShareListener() {

                        @Override
                        public void onLoginFailed() {
                            AppUtils.showToast(mThis, "微信 登录失败");

                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }

                        @Override
                        public void onFinish() {

                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }

                        @Override
                        public void onNotInstalled(SHARE_MEDIA platform) {
                            AppUtils.showToast(mThis, "未安装微信,请先行安装");

                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }

                        @Override
                        public void onCancel(SHARE_MEDIA platform) {
                            AppUtils.showToast(mThis, "取消登录");

                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }

                        @Override
                        public void onAuthFailed(SHARE_MEDIA platform) {
                            AppUtils.showToast(mThis, "微信 授权失败");

                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }

                        @Override
                        public void onAuthError(SHARE_MEDIA platform) {
                            AppUtils.showToast(mThis, "授权失败，请重试");

                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }

                        @Override
                        public void onAuthSuccess(String message, final SHARE_MEDIA platform) {
                            AppUtils.showToast(mThis, "微信 授权成功");
                            setOpenId(message);

                        }

                        @Override
                        public void onUserInfo(String uid, String name, String head, String sex) {
                            // For WeChat the dialog is dismissed once user info arrives, before
                            // the server login request.
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }

                        @Override
                        public void onLoginSuccess(Map<String, String> map) {
                            AppUtils.showToast(mThis, "微信 登录成功");
                            for (Map.Entry<String, String> entry : map.entrySet()) {
                                System.out.println(entry.getKey() + ":" + entry.getValue());
                            }

                            loginWithThirdParty(map, "weixin");
                        }
                    });

                } else {
                    AppUtils.toast(LoginUI.this, "请安装微信客户端", Toast.LENGTH_SHORT);
                }

            }
        });

        // 华为登录布局
        huaweiLayout = findViewById(R.id.login_huawei);
        // The container and button are hidden together, so no space is left when the option is
        // removed.
        huaweiContainer = findViewById(R.id.r_login_huawei);

        String channel = appContext.getChannel();
        // An empty or null channel also hides the option; only the exact value "huawei" keeps it
        // visible.
        if (TextUtils.isEmpty(channel) || !channel.equals("huawei"))
        {
            huaweiLayout.setVisibility(View.GONE);
            huaweiContainer.setVisibility(View.GONE);
        }

        huaweiLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The callback is registered before signIn so the sign-in result reaches this
                // activity.
                HuaweiLoginHelper.INSTANCE.setCallback(LoginUI.this, new SignInCallback() {

                    @Override
                    public void onSignInResult(int resultCode, SignInHuaweiId huaweiIdContent) {
                        // A failed code or a missing id ends the flow after logging. No dialog was
                        // shown on this path, so none needs dismissing.
                        if (resultCode != HuaweiResultCode.SUCCESS || null == huaweiIdContent) {
                            Logger.error("登录---error: " + resultCode);
                            return;
                        }

                        // Each field falls back to "" when the SDK returns an empty value, so the
                        // server request never receives null for them.
                        String openid = "";
                        if (!TextUtils.isEmpty(huaweiIdContent.getOpenId())) {
                            openid = huaweiIdContent.getOpenId();
                        }
                        String displayName = "";
                        if (!TextUtils.isEmpty(huaweiIdContent.getDisplayName())) {
                            displayName = huaweiIdContent.getDisplayName();
                        }
                        String uid = "";
                        if (!TextUtils.isEmpty(huaweiIdContent.getUid())) {
                            uid = huaweiIdContent.getUid();
                        }
                        String accessToken = "";
                        if (!TextUtils.isEmpty(huaweiIdContent.getAccessToken())) {
                            accessToken = huaweiIdContent.getAccessToken();
                        }
                        String imageUrl = "";
                        if (!TextUtils.isEmpty(huaweiIdContent.getPhotoUrl())) {
                            imageUrl = huaweiIdContent.getPhotoUrl();
                        }

                        Logger.log("华为登陆", "登录成功=========");
                        Logger.log("昵称:", huaweiIdContent.getDisplayName());
                        Logger.log("openid:", huaweiIdContent.getOpenId());
                        Logger.log("头像url:", huaweiIdContent.getPhotoUrl());

                        // The Huawei open id is sent as the uid parameter, with type 0 so the
                        // activity finishes after success.
                        thirdPartyLogin("huawei", openid, imageUrl, displayName, LoginUI.this, 0);
                    }
                });

                HuaweiPayManager payManager = appContext.getPayHelper();
                HuaweiApiClient mClientApi = payManager.getClient();
                // Connects the shared Huawei client only when it is neither connecting nor
                // connected, so a live connection is reused.
                if (!mClientApi.isConnecting() && !mClientApi.isConnected()) {
                    payManager.connect();
                }
                HuaweiLoginHelper.INSTANCE.signIn(-1, mClientApi);
            }
        });

    }

    /**
     * Wires QQ's login callback to loginWithQq once the listener exists.
     */
    private void initQqListener() {

        qqListener = new BaseUiListener(this, TencentManager.getTencent());
        qqListener.setOnLoginListener(new BaseUiListener.OnLoginListener() {
            @Override
            public void onLogin(String openid, String access_token, String expires_in) {
                System.out.println("返回用户信息===========");
                Log.e(LoginUI.class.getSimpleName(), "openID:" + openid);
                // Positions matter: access_token fills loginWithQq's qdate parameter, which is
                // sent as "openkey", and expires_in fills token, which is sent as "pf" and in the
                // header map.
                loginWithQq(openid, access_token, expires_in); // 登陆后调用获取用户信息
            }
        });

    }

    /**
     * Asks the server for the QQ profile of this open id, signed with the "get_platform_user_info"
     * key, and passes "pf" both as a parameter and a header. The parsed QQPlatformBean supplies
     * the avatar and nickname for thirdPartyLogin.
     */
    private void loginWithQq(final String openid, String qdate, String token) {
        Map<String, String> headMap = new HashMap<String, String>();
        headMap.put("pf", token);
        HttpClient.post().url(ApiUrls.PLATFORM_USER_INFO).addParam("openid", openid)
                .addParam("openkey", qdate).addParam("platform", "qq").addParam("pf", token).sign(true, "get_platform_user_info").headers(true, headMap)
                .build().execute(new JsonResponseCallback(this, QQPlatformBean.class) {
            @Override
            public void onResponse(Object bean, int id) {
                handleResponse((QQPlatformBean) bean, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                super.onError(call, e, id);
            }

            public void handleResponse(QQPlatformBean bean, int id) {
                // The base callback processes the bean first; the platform login then uses its
                // figureurl and nickname with type 0.
                super.onResponse(bean, id);
                QQPlatformBean qqBean = bean;
                thirdPartyLogin("qq", openid, qqBean.getFigureurl(), qqBean.getNickname(), LoginUI.this, 0);
            }
        });
    }

    /**
     * Empty messages are ignored so an earlier open id is not overwritten.
     */
    protected void setOpenId(String openId) {
        if (!TextUtils.isEmpty(openId)) {
            lastOpenId = openId;
        }
    }

    /**
     * 第三方登录
     *
     * @param res
     * @param type
     */
    protected void loginWithThirdParty(Map<String, String> res, String type) {
        // Builds uid, head and name from the SDK map, each with a fallback. For example, a weixin
        // map {unionid:"u1", iconurl:"", profile_image_url:"p", name:"n"} gives uid "u1", head "p"
        // (iconurl was empty) and name "n". A sina map without "uid" takes lastOpenId instead.
        String uidKey = "uid";

        if (type.equals("weixin")) {
            uidKey = "unionid";
        }
        String uid = "";

        if (res.get(uidKey) != null) {
            uid = res.get(uidKey).toString();
        } else {
            uid = lastOpenId;
        }

        String head = "";
        if (res.get("iconurl") != null) {
            head = res.get("iconurl").toString();
        }

        if (TextUtils.isEmpty(head)) {
            if (res.get("profile_image_url") != null) {
                head = res.get("profile_image_url").toString();
            }
        }

        String name = "";
        if (res.get("name") != null) {
            name = res.get("name").toString();
        }

        if (TextUtils.isEmpty(name)) {
            if (res.get("screen_name") != null) {
                name = res.get("screen_name").toString();
            }
        }
        thirdPartyLogin(type, uid, head, name, this, 0);

    }

    /**
     * 第三方平台登录
     *
     * @param platform
     * @param openId
     * @param headUrl
     * @param name
     * @param context
     * @param type
     */
    protected void thirdPartyLogin(final String platform, final String openId, final String headUrl, final String name, final Context context, final int type) {
        // Posts platform, uid, head and name as a signed request. tag(this) lets onDestroy cancel
        // it if the activity goes away first.
        String url = ApiUrls.PLATFORM_LOGIN;

        HttpClient.post().url(url).addParam("platform", platform).addParam("uid", openId)
                .addParam("head", headUrl).addParam("name", name)
                .sign(true, null)
                .tag(this)
                .build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((String) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A network failure re-enables the buttons and closes the dialog without a
                        // toast.
                        enableLoginButtons();
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }

                    public void handleResponse(String res, int id) {

                        // The member type is set from data.work_num before the full parse, so it
                        // is applied even if the later parse throws.
                        if (!TextUtils.isEmpty(res)) {

                            JsonUtils jsonUtils = new JsonUtils();
                            String data = jsonUtils.getJsonStringValue(res, "data");
                            if (!TextUtils.isEmpty(data)) {
                                int work_num = jsonUtils.getJsonIntValue(data, "work_num");
                                appContext.setMemberType(work_num);
                            }
                        }

                        System.out.println("QQ response=========" + res);
                        ApiResponse2.ResponseHolder holder = null;
                        UserInfo2 user = null;

                        // When the reply has "data", the user is built, stored and followed by the
                        // post-login steps. A JSONException or ApiException ends through
                        // onThirdPartyLoginFailed and returns before any navigation.
                        try {
                            holder = ApiResponse2.parse(res);
                            JSONObject resJson = holder.getJson();
                            if (resJson.has("data")) {
                                JSONObject dataJson = resJson.getJSONObject("data");
                                user = new UserInfo2();
                                UserInfo2.fromJson(user, dataJson);
                                // Third-party logins never keep the remember-me flag, and the
                                // current token is copied into the saved token.
                                user.setRememberMe(false);
                                user.setSavedToken(user.getToken());
                                AppUtils.getUserManager(LoginUI.this).updateUser(user);
                                appContext.reportDevice();
                                // Defaults to "0" when the reply has no "bind" field.
                                String bind = "0";
                                if (dataJson.has("bind")) {
                                    bind = dataJson.getString("bind");
                                }

                                if (!appContext.isBound()) {
                                    appContext.bindScore();
                                }
                                ThirdPartyLoginRequest.saveLogin(LoginUI.this, platform, openId, headUrl, name, bind);

                                // A LoginEvent and the code-7 EventBusMessage are both posted for
                                // subscribers.
                                EventBus.getDefault().post(new LoginEvent(true));
                                postLoginEvent();
                                startRewardService(user);
                                CollectFragment.needRefresh = true;
                                WaterMarkUtils.fetchWaterMarkSetting();
                                new FansMedalRepository(LoginUI.this).requestFansMedal(appContext.getUserId());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onThirdPartyLoginFailed();
                            return;
                        } catch (ApiException e1) {
                            e1.printStackTrace();
                            onThirdPartyLoginFailed();
                            return;
                        }
                        // Reached on a parsed reply even without "data"; then user stays null, so
                        // navigation happens but onLoginSuccess below is skipped.
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }

                        // Every shown caller passes 0, so the given context is finished. It must
                        // be an Activity, or the cast fails.
                        if (type == LoginUI.TYPE_MAIN) {
                            AppUtils.startActivity(LoginUI.this, MainActivity.class, true);
                        } else {
                            ((Activity) context).finish();
                        }

                        if (holder != null) {
                            // Releases the parsed holder once its JSON has been read.
                            holder.reset();
                        }

                        if (user != null) {

                            // Saved without an account name, unlike the password path, which
                            // passes the typed account.
                            AppUtils.saveLoginUser(LoginUI.this, user.getUserId(), null);
                            GetScoreInfo scoreInfo = user.getScoreInfo();
                            if (scoreInfo != null) {
                                AppUtils.showScoreInfo(scoreInfo, mThis);
                            }
                            // finish() does not stop this callback, so the shared success work
                            // still runs after the screen has been asked to close.
                            onLoginSuccess(user, platform);
                        }
                    }
                });

    }

    /**
     * 社交平台账号登录，第三方登录
     *
     * @param platform 登录平台
     * @param uid      用户id
     * @param head     头像url
     * @param name     昵称
     * @param type     登录类型
     */
    protected void loginWithSocialAccount(String platform, String uid, String head,
                                          String name, int type) {
        // Alternative social login that delegates the server call to ThirdPartyLoginRequest. Its
        // onStart dismisses the dialog and its onError re-enables the buttons.
        ThirdPartyLoginRequest request = new ThirdPartyLoginRequest(this, platform, uid, head,
                name, new ThirdPartyLoginRequest.LoginCallback() {

            @Override
            public void onSuccess(String platform, String openId, String headUrl,
                                  String name, UserInfo2 user, int loginType) {
                GetScoreInfo scoreInfo = user.getScoreInfo();
                if (scoreInfo != null) {
                    AppUtils.showScoreInfo(scoreInfo, mThis);
                }

                onLoginSuccess(user, platform);
            }

            @Override
            public void onError(String platform, String openId, String headUrl,
                                String name, int loginType) {
                enableLoginButtons();
            }

            @Override
            public void onStart() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        }, type);
        request.start();
    }

    /**
     * Prefills from the stored user only when it has an account, choosing the phone number over
     * the account name. selectAll lets typing replace the text, and the remember-me box is
     * restored.
     */
    protected void fillSavedAccount() {
        AppContext app = (AppContext) getApplicationContext();
        UserInfo2 user = app.buildUserBean();
        if (user != null) {
            if (!StringUtils.isEmpty(user.getAccount())) {
                // 如果设置了手机号，优先使用手机号
                if (!StringUtils.isEmpty(user.getPhone())) {
                    accountInput.setText(user.getPhone());
                } else {
                    accountInput.setText(user.getAccount());
                }

                accountInput.selectAll();
                rememberMeCheckBox.setChecked(user.isRememberMe());
            }

            if (!StringUtils.isEmpty(user.getToken())) {
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode 100 marks a return from the area picker. For example, phoneCode "852" shows
        // "+852" and is then sent as the area for the next account login.
        if (100 == resultCode) {
            if (data != null) {
                phoneCode = data.getStringExtra("phoneCode");
                if (!TextUtils.isEmpty(phoneCode)) {
                    areaCodeView.setText("+" + phoneCode);
                }
            }
        } else {
            // Request 999 is ignored; any other result goes to ShareContentFactory so the social
            // SDKs receive their activity results.
            if (999 == requestCode) {

            } else {
                ShareContentFactory.onActivityResult(this, requestCode, resultCode, data);
            }
        }
    }

    /**
     * Shared by every login path. It re-enables the buttons, sets static collection and read-state
     * flags, binds the analytics account and records sign-in with loginType and the user id as
     * text. It then syncs collections, submits a session record and retries this user's stored
     * failed payments.
     */
    private void onLoginSuccess(UserInfo2 user, String loginType) {
        setButtonsEnabled(true);
        CollectManager.collectDirty = true;
        CollectManager.localLoadAllowed = true;
        CollectManager2.firstLoad = true;
        ReadStateHelper.enabled = true;
        UmengAccountHelper.bindAccount(AppUtils.getUserManager(mThis), user.getUserId());
        UmengPageStats.signIn(loginType, "" + user.getUserId());
        CollectManager.syncCollects(mThis);
        SessionRecorder sessionRecorder = new SessionRecorder(
                getApplicationContext(), user.getUserId(), AppUtils.getDeviceId(this));
        sessionRecorder.setPageName(mPageName);
        sessionRecorder.submit();

        // 支付不成功需要重新支付
        ArrayList<FailPayBean> list = ((AppContext) getApplicationContext())
                .getApiClient().getFailPays(user.getUserId());
        // A null or empty list means nothing is retried; otherwise each payment is sent once, in
        // list order.
        if (list != null && list.size() != 0) {
            for (int i = 0; i < list.size(); i++) {
                FailPayBean bean = list.get(i);
                retryFailedPay(bean);
            }
        }
    }

    /**
     * 未完成的支付重新调用支付接口
     *
     * @param bean
     */
    private void retryFailedPay(final FailPayBean bean) {
        HttpRequest2 request = new HttpRequest2(mThis,
                LoginUI.class, 1,
                new HttpRequest2.SuccessCallback() {

                    @Override
                    public void onSuccess(Object result) {
                        ((AppContext) getApplicationContext()).getApiClient()
                                .deleteFailPay(bean.getOrder());
                    }
                });
        request.setDataListener(new HttpRequest2.OnDataListener() {

            // Raw response data is not used.
            @Override
            public void onData(String rawData) {
            }

        });

        request.setErrorListener(new HttpRequest2.ErrorCallback() {

            @Override
            public void onError(HttpResponse error) {
                if (error.getCode() == 53) {
                    ((AppContext) getApplicationContext()).getApiClient()
                            .deleteFailPay(bean.getOrder());
                }
            }
        });

        request.setUrl(UrlConfig.payBuyEndUrl);
        request.setNeedSign(true);
        request.setNeedToken(true);
        request.addParam("userid", bean.getUserid());
        request.addParam("preid", bean.getPreid());
        request.addParam("order", bean.getOrder());
        request.addParam("receipt", bean.getOrder());
        request.addParam("pay_type", bean.getType());
        request.addParam("support_order", "");
        request.execute();
    }

    private void enableLoginButtons() {
        setButtonsEnabled(true);
    }

    /**
     * Ends a third-party attempt whose reply could not be parsed: closes the dialog, re-enables
     * the buttons and shows the generic failure toast.
     */
    private void onThirdPartyLoginFailed() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        enableLoginButtons();
        AppUtils.showToast(LoginUI.this, getString(R.string.msg_login_fail));
    }

    /**
     * Only the login, mobile and forgot-password controls are toggled; the third-party buttons
     * stay clickable.
     */
    private void setButtonsEnabled(boolean enabled) {
        loginButton.setEnabled(enabled);
        mobileLoginButton.setEnabled(enabled);
        forgetPasswordView.setEnabled(enabled);
    }

    private void loginWithAccountInput(String account, String pwd, boolean rememberMe) {
        // Passes type 0, so a successful login finishes this screen rather than opening
        // MainActivity.
        requestAccountLogin(this, account, pwd, rememberMe, 0);
    }

    private void reportLoginClick() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("登录_登录按钮", "登录_登录按钮");
        EventTracker.track(this, map, "event_login_login_but_pv", "event_login_login_but_uv", 331);
    }

    /**
     * Trims and encrypts the password, then posts username, encrypted password and area.
     * signExclude keeps "area" out of the signature. UserInfo2.parse turns the reply into a user,
     * or null when it cannot.
     */
    private void requestAccountLogin(final Activity activity, final String account, String pwd,
                                     final boolean rememberMe, final int loginType) {

        String url = ApiUrls.ACCOUNT_LOGIN;
        String newPwd = CryptoUtils2.encrypt(pwd.trim());
        HttpClient.post().url(url).addParam("username", account)
                .addParam("pwd", newPwd)
                .addParam("area", phoneCode)
                .signExclude(true, "area")
                .sign(true, null).build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((String) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A network failure restores the dialog and buttons without a toast.
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        enableLoginButtons();
                    }

                    public void handleResponse(String response, int id) {
                        UserInfo2 user = UserInfo2.parse(LoginUI.this, response, account, pwd, phoneCode, rememberMe);

                        // An unparseable reply clears the session (with false) and shows the
                        // generic failure message.
                        if (user == null) {
                            appContext.clearSession(false);
                            AppUtils.showToast(LoginUI.this, getString(R.string.msg_login_fail));
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            enableLoginButtons();
                        } else {

                            // These steps run for any parsed user, before getResult().isSuccess()
                            // is checked below.
                            AppUtils.saveLoginUser(LoginUI.this, user.getUserId(), account);

                            if (!appContext.isBound()) {
                                appContext.bindScore();
                            }
                            // 统计点击登录
                            reportLoginClick();
                            GetScoreInfo scoreInfo = user.getScoreInfo();
                            if (scoreInfo != null) {
                                AppUtils.showScoreInfo(scoreInfo, mThis);
                            }
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            appContext.reportDevice();
                            new FansMedalRepository(LoginUI.this).requestFansMedal(appContext.getUserId());

                            // Success order: shared success work, level load, session save, login
                            // events, reward dialog, refresh flags, watermark fetch, then
                            // navigation chosen by loginType. ThirdPartyLoginRequest.logout runs
                            // last.
                            if (user.getResult().isSuccess()) {
                                onLoginSuccess(user, "qualelor");//正常的登陆方式
                                loadUserInfo();
                                AppUtils.saveSession(LoginUI.this, user.getSession());
                                EventBus.getDefault().post(new LoginEvent(true));
                                postLoginEvent();
                                startRewardService(user);
                                CollectFragment.needRefresh = true;
                                WaterMarkUtils.fetchWaterMarkSetting();
                                if (loginType == TYPE_MAIN) {
                                    AppUtils.startActivity(LoginUI.this, MainActivity.class, true);
                                } else {
                                    finish();
                                }
                                ThirdPartyLoginRequest.logout(LoginUI.this);
                            } else {
                                // A parsed but unsuccessful result shows the server's message
                                // after the generic failure text.
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                enableLoginButtons();
                                AppUtils.showToast(LoginUI.this, getString(R.string.msg_login_fail)
                                        + " " + user.getResult().getMessage());
                                System.out.println("-------------------------:" + user.getResult().getMessage());
                            }

                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then goBack closes the page through AppUtils.
        super.onBackPressed();
        goBack();
    }

    protected void goBack() {
        // Both types reach the same closePage call.
        if (loginType == TYPE_MAIN) {
        }
        AppUtils.closePage(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The saved account is filled only into an empty field, so text the user typed survives a
        // return from the area picker or other screens.
        if (accountInput.length() == 0) {
            fillSavedAccount();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests tagged with this activity, which thirdPartyLogin sets through
        // tag(this).
        HttpClient.getInstance().cancelTag(this);
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // Nulling the dialog makes every later callback's null check skip it.
            loadingDialog = null;
        }
    }

    /**
     * 查询个人等级信息
     */
    public void loadUserInfo() {
        // Reads the user id from appContext, so it must run after a login has stored the user, as
        // both success paths do. Failures are ignored and the VIP level stays as it was.
        int userId = appContext.getUserId();
        userInfoRequest = new LevelLoader();
        userInfoRequest.loadLevel(userId, new LoadCallback() {

            @Override
            public void onSuccess(String res) {
                appContext.updateVipLevel(userInfoRequest.getLevel());
            }

            @Override
            public void onFailure(String msg) {
            }

        });
    }

    /**
     * TextWatcher that strips characters in the range U+4E00–U+9FA5 and trims the result. For
     * example, "ab中c " becomes "abc" with the cursor at the end.
     */
    public class ChineseFilterWatcher implements TextWatcher {
        private EditText editText;
        private boolean updating = false;

        public ChineseFilterWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // setText below fires afterTextChanged again; the flag makes that nested call return
            // at once instead of recursing.
            if (updating)
                return;
            updating = true;
            String regEx = "[\\u4E00-\\u9FA5]"; // 中文字符范围
            Pattern p = Pattern.compile(regEx);
            String strResult = p.matcher(s).replaceAll("").trim(); // 将中文字符替换成空字符即为去除中文字符
            editText.setText(strResult);
            int len = strResult.length(); // 文本长度
            editText.setSelection(len); // 将光标移至最后
            updating = false;
        }
    }

    /**
     * Posts an EventBusMessage with code 7 right after each LoginEvent.
     */
    private void postLoginEvent() {
        EventBusMessage message = new EventBusMessage<>();
        message.setCode(7);
        EventBus.getDefault().post(message);
    }

    /**
     * 启动展示激励奖励dialog的服务
     *
     * @param user
     */
    private void startRewardService(UserInfo2 user) {
        // Starts the dialog service only for a non-empty reward list. The list must be
        // Serializable at runtime for the cast in putExtra to succeed.
        if (user.getRewards() != null && user.getRewards().size() > 0) {
            Intent i = new Intent(this, ShowDialogService.class);
            i.putExtra("reward", (Serializable) user.getRewards());
            startService(i);
        }
    }
}
