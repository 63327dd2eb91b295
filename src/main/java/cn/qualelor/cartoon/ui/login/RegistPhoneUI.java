/*
 * Runs a phone-number form in three modes, picked by an int intent extra: creating an account,
 * attaching a phone to an account, and attaching a new phone after a password check. onCreate
 * reads the mode, and initViews shows the matching layout, restores the code-button countdown
 * saved in the app context, and registers an SMS content observer that fills the code field. The
 * code button calls requestVerifyCode, which starts the countdown once the server accepts. Submit
 * checks the input in submitForm and then calls registAccount or bindPhone. pendingPassword is
 * shared state: the rebind password step or submitForm sets it, and bindPhone and its success
 * handler read it.
 */
package cn.qualelor.cartoon.ui.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.SmsCodeObserver;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.CooldownTimer;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.api2.UserInfo2;
import cn.qualelor.cartoon.api2.UserTaskState;
import cn.qualelor.cartoon.bean.GetScoreInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.CryptoUtils2;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.request.ThirdPartyLoginRequest;
import cn.qualelor.cartoon.request.SmsTypes;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.util2.ResponseParser;
import cn.qualelor.cartoon.sortlist.ClearAutoCompleteTextView;
import cn.qualelor.cartoon.ui.AdvertiseWebActivity;
import cn.qualelor.cartoon.ui.mine.AgreementWebActivity;
import cn.qualelor.cartoon.ui.mine.ZpPhoneAreaActivity;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.TimeButton;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ClassName RegistPhoneUI Description 注册
 */
public class RegistPhoneUI extends BaseActivity {
    /**
     * Key of the int extra that selects the mode. A missing extra gives MODE_REGIST.
     */
    public static final String REGIST_FROM_EXTRA = "regist_from";
    /**
     * Mode values held in registFrom. The layout and submit branches pick registration for any
     * value other than MODE_BIND or MODE_REBIND, while the SMS type and the saved cooldown treat
     * any value other than MODE_REGIST as binding.
     */
    public static final int MODE_REGIST = 0;
    public static final int MODE_BIND = 1;
    public static final int MODE_REBIND = 2;

    /**
     * Holds the phone number. submitForm trims it and sends it as the account on registration or
     * as the mobile on binding.
     */
    private ClearAutoCompleteTextView accountInput;
    private EditText pwdEdit;
    private EditText confirmEdit;
    /**
     * Each check icon is selected only while its matching input has focus, toggled by the focus
     * listeners in initViews.
     */
    private TextView accountCheckIcon;
    private TextView pwdCheckIcon;
    private TextView confirmCheckIcon;
    private TimeButton verifyCodeButton;
    private Button submitButton;
    private View backLayout;
    private TextView agreementLink;

    private View registLayout;
    private View agreeLayout;

    /**
     * Mode read once in onCreate. Later branches in initViews, submitForm, bindPhone,
     * requestVerifyCode and the countdown listener all compare against it.
     */
    private int registFrom;
    private TextView hintText;
    private TextView forgetLink;
    private RelativeLayout phoneLayout;

    /**
     * Password step shown first in MODE_REBIND. showPhoneForm replaces it with registLayout once
     * the password is accepted.
     */
    private View rebindLayout;
    private EditText rebindPwdEdit;
    private Button rebindNextButton;
    private TextView rebindCheckIcon;

    private LoadingDialog loadingDialog;
    private SmsCodeObserver smsObserver;
    private EventTracker2 tipHelper;
    private TextView areaText;
    /**
     * Dialling prefix sent as p_area or area on every request. It starts at "86" and is replaced
     * by the result of the area picker in onActivityResult.
     */
    private String areaCode = "86";
    /**
     * Plain-text password for the pending request, encrypted only when bindPhone sends it. It is
     * set by matchesCurrentPassword, by a zero code in verifyPassword, or by submitForm.
     */
    private String pendingPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("RegistUI");
        setContentView(R.layout.registphone);
        // Must be read before initViews, because every mode branch there depends on it.
        registFrom = this.getIntent().getIntExtra(REGIST_FROM_EXTRA, MODE_REGIST);
        // Created before initViews, whose area-label click listener uses it.
        tipHelper = new EventTracker2(this);
        initViews(savedInstanceState);
    }

    private void initViews(Bundle savedInstanceState) {
        this.areaText = (TextView) this.findViewById(R.id.b_area);
        TextView titleText = (TextView) this.findViewById(R.id.title_txt);
        this.forgetLink = (TextView) this.findViewById(R.id.login_txt_forget);
        this.hintText = (TextView) this.findViewById(R.id.textView11);
        this.phoneLayout = (RelativeLayout) this.findViewById(R.id.RelativeLayout11);

        this.accountCheckIcon = (TextView) this.findViewById(R.id.t_user_chessase);
        this.pwdCheckIcon = (TextView) this.findViewById(R.id.t_paswwrd_chessase);
        this.confirmCheckIcon = (TextView) this.findViewById(R.id.t_ynmchessasr);
        this.rebindCheckIcon = (TextView) this.findViewById(R.id.t_paswwrd_chessase2);

        // The dialog text is chosen per mode further down. Only the registration path shows the
        // dialog.
        loadingDialog = new LoadingDialog(this, true);
        forgetLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.startActivity(RegistPhoneUI.this, ForgetPasswordActivity.class);
            }
        });

        backLayout = findViewById(R.id.back_layout);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.finishActivity(RegistPhoneUI.this);
            }
        });

        accountInput = (ClearAutoCompleteTextView) this.findViewById(R.id.registphone_account);
        accountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    accountCheckIcon.setSelected(true);
                } else {
                    accountCheckIcon.setSelected(false);
                }
            }
        });

        pwdEdit = (EditText) this.findViewById(R.id.registphone_pwd_edit);
        pwdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    pwdCheckIcon.setSelected(true);
                } else {
                    pwdCheckIcon.setSelected(false);
                }
            }
        });
        // This field holds the SMS verification code: submitForm sends its text as p_code, and the
        // SMS observer writes received codes into it.
        confirmEdit = (EditText) this.findViewById(R.id.registphone_confirm_edit);
        confirmEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    confirmCheckIcon.setSelected(true);
                } else {
                    confirmCheckIcon.setSelected(false);
                }
            }
        });

        agreementLink = (TextView) this.findViewById(R.id.agree_xieyi_linkText);
        // The agreement label is set from a string resource and coloured with the hover colour. A
        // tap opens a web page whose address travels in the "url" extra.
        String linkText = this.getResources().getString(R.string.qualelor_compact_hint);
        int linkColor = this.getResources().getColor(R.color.autochange_txt_color_hover);
        agreementLink.setText(linkText);
        agreementLink.setTextColor(linkColor);
        agreementLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegistPhoneUI.this, AgreementWebActivity.class);
                intent.putExtra("url", ApiUrls.AGREEMENT_URL);
                AppUtils.startActivityWithIntent(RegistPhoneUI.this, AdvertiseWebActivity.class, intent);
            }
        });


        // Registration and the two binding modes keep separate countdowns in the app context. If
        // the mode matches neither branch, a fresh CooldownTimer is used.
        AppContext appContext = AppUtils.getAppContext(this);
        CooldownTimer timer = new CooldownTimer();
        if (registFrom == MODE_REGIST) {
            timer = appContext.getRegistCooldown();
        } else if (registFrom == MODE_BIND || registFrom == MODE_REBIND) {
            timer = appContext.getBindCooldown();
        }

        verifyCodeButton = (TimeButton) this.findViewById(R.id.registphone_getconfirm_btn);
        // The countdown lasts 60 * 1000 ms. The button receives the saved instance state plus the
        // stored start time and remaining time of the chosen timer.
        verifyCodeButton.setTextAfter("s后重新获取").setTextBefore("获取验证码").setLenght(60 * 1000L).onCreate(savedInstanceState, timer.getStartTime(), timer.getRemainTime());
        verifyCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(mThis, "event_get_verificationcode");
                // Checks run in order: empty number, invalid number, then a number equal to the
                // stored mobile. Each one shows a message and sends nothing.
                String phone = accountInput.getText().toString();
                if (StringUtils.isEmpty(phone)) {
                    AppUtils.showMessage(RegistPhoneUI.this, getString(R.string.sinalogin_check_account));
                    return;
                } else if (StringUtils.isInvalid(phone)) {
                    AppUtils.showMessage(RegistPhoneUI.this, getString(R.string.input_phone_num));
                    return;
                } else {
                    AppContext appContext = AppUtils.getAppContext(mThis);
                    // compareTo returning 0 means the typed number equals the stored mobile
                    // exactly, so no code is requested for a phone already on the account.
                    if (appContext.hasMobile() && appContext.getMobile().compareTo(phone) == 0) {
                        AppUtils.showToast(mThis, R.string.bind_phone_have);
                        return;
                    } else if (!appContext.checkNetworkAndTip()) {
                        // The code request is sent only when checkNetworkAndTip returns false.
                        requestVerifyCode(phone);
                    }
                }
            }
        });
        verifyCodeButton.setOnTimeButtonListener(new TimeButton.OnTimeButtonListener() {
            @Override
            public void onStart(long currentTick) {
            }

            // When the button is torn down, the remaining ticks are saved together with the
            // current time. Example: with 25000 remaining in registration mode, saveRegistCooldown
            // stores startTime = now and remainTime = 25000, and initViews reads this back through
            // getRegistCooldown. Every other mode writes to the bind slot.
            @Override
            public void onDestroy(long remainingTick) {
                AppContext appContext = AppUtils.getAppContext(mThis);
                CooldownTimer timer = new CooldownTimer();
                timer.setStartTime(System.currentTimeMillis());
                timer.setRemainTime(remainingTick);
                if (registFrom == MODE_REGIST) {
                    appContext.saveRegistCooldown(timer);
                } else {
                    appContext.saveBindCooldown(timer);
                }
            }
        });

        submitButton = (Button) this.findViewById(R.id.submit_registphone_btn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // appContext here is the instance captured in initViews. submitForm runs when it
                // is null or when checkNetworkAndTip returns false, and the soft keyboard is
                // hidden first.
                if (appContext == null || !appContext.checkNetworkAndTip()) {
                    AppUtils.hideSoftInput(mThis);
                    submitForm();
                }
            }
        });

        this.rebindLayout = findViewById(R.id.rebind_layout);
        this.rebindPwdEdit = (EditText) this.findViewById(R.id.rebind_pwd_edit);
        this.rebindPwdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    rebindCheckIcon.setSelected(true);
                } else {
                    rebindCheckIcon.setSelected(false);
                }
            }
        });
        this.rebindNextButton = (Button) this.findViewById(R.id.rebind_next_btn);
        this.rebindNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideSoftInput(mThis);
                // Rebind password checks run in order: empty, shorter than 6 characters, invalid,
                // then illegal character. Example: "abc12" has 5 characters and gets the length
                // message. Only input that passes every check reaches the comparison below.
                String pwd = rebindPwdEdit.getText().toString();
                if (StringUtils.isEmpty(pwd)) {
                    AppUtils.showToast(RegistPhoneUI.this, R.string.input_password);
                    return;
                } else if (pwd.length() < 6) {
                    AppUtils.showToast(RegistPhoneUI.this, R.string.input_password_count);
                } else if (StringUtils.isInvalid(pwd)) {
                    AppUtils.showMessage(v.getContext(), RegistPhoneUI.this.getString(R.string.password_invalid));
                } else if (StringUtils.hasIllegalChar(pwd)) {
                    AppUtils.showMessage(v.getContext(), RegistPhoneUI.this.getString(R.string.password_invalid));
                } else {
                    pwd.trim();
                    // A match with the stored password skips the server and shows the phone form
                    // at once. Any other input goes to verifyPassword, which shows the form only
                    // on a zero server code.
                    if (!matchesCurrentPassword(pwd)) {
                        verifyPassword(pwd);
                    } else {
                        showPhoneForm();
                    }
                }
            }
        });
        this.registLayout = findViewById(R.id.registphone_layout);
        this.agreeLayout = findViewById(R.id.agree_layout);

        // Binding goes straight to the phone form. The agreement row and hint are hidden, and the
        // title is set literally.
        if (registFrom == MODE_BIND) {
            this.rebindLayout.setVisibility(View.GONE);
            this.registLayout.setVisibility(View.VISIBLE);
            loadingDialog.setLoadText(R.string.bind_registing);
            titleText.setText("绑定手机");
            submitButton.setText(R.string.submit);
            agreeLayout.setVisibility(View.GONE);

            // With a logged-in account the password input and phoneLayout are hidden, and
            // submitForm then takes the password from the stored user bean.
            if (appContext.hasUserAccount()) {
                pwdEdit.setVisibility(View.GONE);
                phoneLayout.setVisibility(View.GONE);
            }
            if (null != hintText) {
                hintText.setVisibility(View.GONE);
            }
        } else if (registFrom == MODE_REBIND) {
            loadingDialog.setLoadText(R.string.rebind_registing);
            titleText.setText(R.string.rebind_regist);
            submitButton.setText(R.string.submit);

            rebindLayout.setVisibility(View.VISIBLE);
            if (null != hintText) {
                hintText.setVisibility(View.GONE);
            }
            registLayout.setVisibility(View.GONE);
            agreeLayout.setVisibility(View.GONE);
            View viewHint = findViewById(R.id.bind_hint);
            viewHint.setVisibility(View.VISIBLE);
        } else {
            loadingDialog.setLoadText(R.string.registing);
            titleText.setText(R.string.regist);
            rebindLayout.setVisibility(View.GONE);
            registLayout.setVisibility(View.VISIBLE);
        }

        // The Handler is created on the thread running initViews. The callback copies each
        // received code into the code field, replacing what was typed.
        smsObserver = new SmsCodeObserver(this, new Handler(), new SmsCodeObserver.SmsCodeCallback() {
            @Override
            public void onCodeReceived(String code) {
                confirmEdit.setText(code);
            }
        });
        // Opens the area picker with request code 200. onActivityResult does not check the request
        // code and reacts only to result code 100.
        areaText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tipHelper != null) {
                    tipHelper.trackClick("选择手机区号", 580);
                }
                Intent intent = new Intent();
                intent.setClass(RegistPhoneUI.this, ZpPhoneAreaActivity.class);
                RegistPhoneUI.this.startActivityForResult(intent, 200);
            }
        });

        // Watches the SMS provider URI including descendants. onDestroy unregisters the same
        // observer.
        this.getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsObserver);
    }

    /**
     * Sends one tracking event for the registration submit. It is called from registAccount's
     * response handler on every parsed response, successful or not.
     */
    private void reportRegistSubmit() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("注册_提交按钮", "注册_提交按钮");
        EventTracker.trackEvent(this, map, "event_register_submit_but_pv", "event_register_submit_but_uv", 333);
    }

    /**
     * Validates the form for the current mode, picks the password for the request, and dispatches
     * to registAccount or bindPhone.
     */
    private void submitForm() {
        String account = accountInput.getText().toString();
        String pwd = pwdEdit.getText().toString();

        String conirmKey = confirmEdit.getText().toString();

        if (registFrom == MODE_REBIND) {

        }

        // Empty and invalid numbers both get the same phone-number error and stop here.
        if (StringUtils.isEmpty(account)) {
            AppUtils.showMessage(RegistPhoneUI.this, getString(R.string.phone_number_error));
            return;
        } else if (StringUtils.isInvalid(account)) {
            AppUtils.showMessage(RegistPhoneUI.this, getString(R.string.phone_number_error));
            return;
        }

        AppContext appContext = AppUtils.getAppContext(this);
        boolean isLogged = appContext.hasUserAccount();
        // A verification code is required in every mode and is checked before any password rule.
        if (StringUtils.isEmpty(conirmKey)) {
            AppUtils.showMessage(RegistPhoneUI.this, getString(R.string.input_confirm_key));
            return;
        } else if (registFrom != MODE_REBIND && (registFrom != MODE_BIND || !isLogged) && StringUtils.isEmpty(pwd)) {
            AppUtils.showToast(RegistPhoneUI.this, R.string.input_password);
            return;
        } else if (registFrom != MODE_REBIND && (registFrom != MODE_BIND || !isLogged)) {
            // A password shorter than 6 characters is rejected before the content checks.
            if (pwd.length() < 6) {
                AppUtils.showToast(this, R.string.input_password_count);
                return;
            } else {
                if (StringUtils.isInvalid(pwd) || StringUtils.hasIllegalChar(pwd)) {
                    AppUtils.showMessage(RegistPhoneUI.this, getString(R.string.password_invalid));
                    return;
                }
            }
        }

        // Only the account is trimmed here. The code is passed on as typed.
        account = account.trim();

        // In rebind mode the password is never typed on this form. The password verified in the
        // rebind step is used, and the stored account password is only a fallback.
        if (registFrom == MODE_REBIND) {
            if (pendingPassword == null) {
                UserInfo2 userBean = appContext.buildUserBean();
                pendingPassword = new String(userBean.getPassword());
            }
            bindPhone(account, conirmKey);
        } else if (registFrom == MODE_BIND) {
            // Binding without an account uses the typed password. With an account it uses the
            // password stored in the user bean.
            if (!isLogged) {
                pendingPassword = new String(pwd);
                pendingPassword.trim();
            } else {
                UserInfo2 bean = appContext.buildUserBean();
                pendingPassword = new String(bean.getPassword());
            }
            bindPhone(account, conirmKey);
        } else {
            // Only registration shows the loading dialog. registAccount's handlers dismiss it on
            // both response and error.
            pendingPassword = new String(pwd);
            pendingPassword.trim();
            loadingDialog.show();
            registAccount(account, pendingPassword, conirmKey);
        }
    }

    /**
     * Encrypts the password and sends the account, encrypted password, area and code as a signed
     * request. The plain password stays in the callbacks for storing and logging in.
     */
    private void registAccount(final String account, final String pwd, String conirmKey) {
        final AppContext appContext = AppUtils.getAppContext(this);
        String password = CryptoUtils2.encrypt(pwd);
        HttpClient.get()
                .url(ApiUrls.REGIST_URL)
                .addParam("account", account)
                .addParam("password", password)
                .addParam("p_area", "" + areaCode)
                .addParam("p_code", conirmKey)
                .sign(true, null)
                .build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onResponse(Object response, int id) {
                        String json = (String) response;

                        handleResponse(json, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        submitButton.setEnabled(true);
                        loadingDialog.dismiss();
                        if (!NetworkUtils.isNetworkConnected(RegistPhoneUI.this)) {
                        }
                    }

                    // The button and dialog are reset and the submit event is reported before
                    // parsing, so this happens even when parsing throws or the server rejects the
                    // request.
                    public void handleResponse(String json, int id) {
                        GetScoreInfo getScoreInfo = null;
                        submitButton.setEnabled(true);
                        loadingDialog.dismiss();
                        reportRegistSubmit();
                        try {
                            ApiResponse2.ResponseHolder responseHolder = ApiResponse2.parse(json);
                            ApiResponse2 response = responseHolder.getResponse();
                            RequestError error = response.toResponseBean();
                            if (response.isSuccess()) {
                                JSONObject jsonObject = responseHolder.getJson();
                                // uid stays null when the response has no data object. The fields
                                // that are present but missing inside data default to "".
                                String uid = null;
                                String alias = "";
                                String userid = "";
                                if (jsonObject.has("data")) {
                                    JSONObject dataData = jsonObject.getJSONObject("data");
                                    if (dataData.has("username")) {
                                        uid = dataData.getString("username");
                                    } else {
                                        uid = "";
                                    }
                                    if (dataData.has("nickname")) {
                                        alias = dataData.getString("nickname");
                                    } else {
                                        alias = "";
                                    }
                                    if (dataData.has("userid")) {
                                        userid = dataData.getString("userid");
                                    } else {
                                        userid = "";
                                    }

                                    // A get_score object is parsed into getScoreInfo. Its presence
                                    // later decides whether the score tip is shown and task flag 0
                                    // is set.
                                    if (dataData.has("get_score")) {
                                        jsonObject = dataData.getJSONObject("get_score");
                                        getScoreInfo = new GetScoreInfo();
                                        getScoreInfo.parseJson(jsonObject);
                                    }

                                    // onRegistered runs only for a non-empty userid, which
                                    // Integer.parseInt turns into the numeric id.
                                    if (!TextUtils.isEmpty(userid)) {
                                        AppUtils.onRegistered(RegistPhoneUI.this, Integer.parseInt(userid), uid, alias);
                                    }
                                }


                                MobclickAgent.onEvent(RegistPhoneUI.this, "event_register_ok");

                                // The returned username becomes the account, user name and stored
                                // mobile. The plain password and current area code go into the
                                // stored user.
                                UserInfo2 bean = appContext.buildUserBean();
                                bean.setAccount(uid);
                                bean.setUserName(uid);
                                bean.setPassword(pwd);
                                bean.setPhoneArea(areaCode);
                                appContext.updateUser(bean);

                                ThirdPartyLoginRequest.invalidate(mThis, "1");
                                appContext.setMobile(uid);
                                if (getScoreInfo != null) {
                                    AppUtils.showScoreTip(getScoreInfo, mThis);
                                    appContext.getScoreTask().setFlag(UserTaskState.getKeyName(0),
                                            true);
                                    appContext.saveScoreTask();
                                }

                                // After the local state is saved, a login runs with the same
                                // username, plain password and area code.
                                LoginHelper helper = new LoginHelper();
                                helper.loginWithFrom(RegistPhoneUI.this, uid, pwd, areaCode, true, 0);
                                if (responseHolder != null) {
                                    responseHolder.reset();
                                }
                            } else {
                                // On server rejection only the error message is shown. The button
                                // and dialog were already reset above.
                                AppUtils.showMessage(RegistPhoneUI.this, error.getErrorMessage());
                                return;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (ApiException ae) {
                            ae.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Tears down the countdown button and unregisters the SMS observer that initViews registered,
     * then calls the superclass.
     */
    @Override
    protected void onDestroy() {
        this.verifyCodeButton.onDestroy();
        this.getContentResolver().unregisterContentObserver(smsObserver);
        super.onDestroy();
    }

    /**
     * Reads pendingPassword, which submitForm sets on both binding paths before this call,
     * encrypts it, and sends it with the phone, user id, code and area.
     */
    private void bindPhone(final String phone, String conirmKey) {
        final AppContext appContext = AppUtils.getAppContext(this);
        String password = CryptoUtils2.encrypt(pendingPassword);
        HttpClient.get()
                .url(ApiUrls.BIND_PHONE_URL)
                .addParam("mobile", phone)
                .addParam("password", password)
                .addParam("userid", String.valueOf(appContext.getUserId()))
                .addParam("p_code", conirmKey)
                .addParam("p_area", "" + areaCode)
                .sign(true, null)
                .build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onResponse(Object response, int id) {
                        String json = (String) response;

                        handleResponse(json, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        AppUtils.showMessage(mThis, "绑定失败");
                        submitButton.setEnabled(true);
                    }

                    // On success the app context stores the new mobile, sets score task flag 0
                    // whether or not get_score was present, saves the task state, and shows a
                    // toast.
                    public void handleResponse(String json, int id) {
                        try {
                            ApiResponse2.ResponseHolder responseHolder = ApiResponse2.parse(json);
                            ApiResponse2 response = responseHolder.getResponse();
                            JSONObject jsonObject = responseHolder.getJson();
                            if (response.isSuccess()) {
                                if (jsonObject.has("data")) {
                                    jsonObject = jsonObject.getJSONObject("data");
                                    if (jsonObject.has("get_score")) {
                                        jsonObject = jsonObject.getJSONObject("get_score");
                                        new GetScoreInfo().parseJson(jsonObject);
                                    }
                                }
                                appContext.setMobile(phone);
                                appContext.getScoreTask().setFlag(UserTaskState.getKeyName(0),
                                        true);
                                appContext.saveScoreTask();
                                AppUtils.showToast(mThis, R.string.bind_phone_ok);

                                // Only MODE_BIND writes pendingPassword back as the user's
                                // password. MODE_REBIND leaves the stored password unchanged.
                                if (registFrom == MODE_BIND) {
                                    appContext.updateUserPassword(pendingPassword);
                                }

                                // The screen closes only on success. A rejection shows the server
                                // message, or a fixed failure text when that message is empty.
                                RegistPhoneUI.this.finish();
                            } else {
                                if (!TextUtils.isEmpty(response.getMessage())) {
                                    AppUtils.showMessage(mThis, response.getMessage());
                                } else {
                                    AppUtils.showMessage(mThis, "绑定失败");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (ApiException ae) {
                            ae.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Returns true only for a logged-in user whose stored password equals the input. A match also
     * sets pendingPassword for the later bind.
     */
    private boolean matchesCurrentPassword(String password) {
        boolean flag = false;
        AppContext appContext = AppUtils.getAppContext(this);
        if (appContext.isUserLogged()) {

            UserInfo2 userInfo2 = appContext.buildUserBean();
            if (password.equals(userInfo2.getPassword())) {
                pendingPassword = password;
                flag = true;
            }
        }
        return flag;
    }

    /**
     * A user id below 1 shows the login error and sends nothing. Otherwise the encrypted password
     * is sent with type "0" for a server check.
     */
    private void verifyPassword(final String password) {
        final AppContext appContext = AppUtils.getAppContext(this);
        int userid = appContext.getUserId();
        if (userid < 1) {
            AppUtils.showMessage(this, getString(R.string.msg_login_error));
        } else {
            String pwd = CryptoUtils2.encrypt(password);
            HttpClient.get()
                    .url(ApiUrls.CHECK_PASSWORD_URL)
                    .addParam("userid", String.valueOf(userid))
                    .addParam("pwd", pwd)
                    .addParam("type", "0")
                    .sign(true, null)
                    .build()
                    .execute(new ResultCallback2() {
                        @Override
                        public void onResponse(Object response, int id) {
                            String json = (String) response;

                            handleResponse(json, id);
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            if (!NetworkUtils.isNetworkConnected(RegistPhoneUI.this)) {
                            }
                        }

                        // The "code" field is read as text and parsed, so {"code":0} and
                        // {"code":"0"} both give 0. Only 0 accepts the password, stores it in
                        // pendingPassword and reveals the phone form. Any other value shows a
                        // password error toast.
                        public void handleResponse(String json, int id) {
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                int code = Integer.parseInt(jsonObject.get("code").toString());
                                if (code == 0) {
                                    pendingPassword = password;
                                    showPhoneForm();
                                } else {
                                    AppUtils.showToastWithDuration(RegistPhoneUI.this, "密码错误", 0);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * Switches from the rebind password step to the phone form, with the password input and
     * phoneLayout hidden, as for a logged-in bind.
     */
    private void showPhoneForm() {
        rebindLayout.setVisibility(View.GONE);
        pwdEdit.setVisibility(View.GONE);
        phoneLayout.setVisibility(View.GONE);
        registLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The SMS type is the registration type only in MODE_REGIST. Every other mode asks for a
     * binding code.
     */
    private void requestVerifyCode(final String phone) {
        int type = SmsTypes.TYPE_REGIST;
        if (registFrom != MODE_REGIST) {
            type = SmsTypes.TYPE_BIND;
        }
        HttpClient.get()
                .url(ApiUrls.SEND_CODE_URL)
                .addParam("mobile", phone)
                .addParam("area", "" + areaCode)
                .addParam("type", String.valueOf(type))
                .sign(true, null)
                .build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onResponse(Object response, int id) {
                        String json = (String) response;

                        handleResponse(json, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // With no connection the app context's network tip is shown. Otherwise the
                        // exception message is shown, and String.valueOf turns a null message into
                        // "null".
                        if (!NetworkUtils.isNetworkConnected(RegistPhoneUI.this)) {
                            AppUtils.getAppContext(RegistPhoneUI.this).checkNetworkAndTip();
                        } else {
                            AppUtils.showMessage(RegistPhoneUI.this, String.valueOf(e.getMessage()));
                        }
                    }

                    // ResponseParser.parseCode returning 0 means the code was sent. Only then does
                    // the countdown start, and the success event is logged.
                    public void handleResponse(String json, int id) {
                        if (0 == ResponseParser.parseCode(json, RegistPhoneUI.this)) {
                            AppUtils.showToast(RegistPhoneUI.this, R.string.get_phone_key_success);
                            // 倒计时开始
                            verifyCodeButton.start();
                            MobclickAgent.onEvent(RegistPhoneUI.this, "event_get_verificationcode_ok");
                        }
                    }
                });
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    protected void onBackKeyDown() {
        super.onBackKeyDown();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 100 with data is used. The label shows the code with a plus sign, for
        // example "852" becomes "+852", and is left unchanged when the returned code is empty.
        if (resultCode == 100 && data != null) {
            areaCode = data.getStringExtra("phoneCode");
            //设置电话区号显示
            if (!TextUtils.isEmpty(areaCode)) {
                areaText.setText("+" + areaCode);
            }


        }
    }
}
