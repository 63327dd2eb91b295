/*
 * Recovers a forgotten password either by email or by phone, with two tabs toggling which layout
 * is visible. The email path validates the address, posts it to the email reset URL, then swaps
 * the input area for a success message. The phone path first requests an SMS code for the number
 * and area code, starting a TimeButton countdown whose remaining time is kept in AppContext across
 * visits. Meanwhile a content observer on the SMS provider can fill the code in. Submitting then
 * posts the number, encrypted new password, code and area; on success the account and password are
 * saved locally and the screen finishes.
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
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.SmsCodeObserver;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.CooldownTimer;
import cn.qualelor.cartoon.api2.UserInfo2;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.CryptoUtils2;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.request.SmsTypes;
import cn.qualelor.cartoon.request.ThirdPartyLoginRequest;
import cn.qualelor.cartoon.sortlist.ClearAutoCompleteTextView;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.mine.ZpPhoneAreaActivity;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.util2.ResponseParser;
import cn.qualelor.cartoon.widget.TimeButton;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import java.util.HashMap;

import okhttp3.Call;

public class ForgetPasswordActivity extends BaseActivity {

    private TextView emailTab;
    private View emailLayout;
    private ClearAutoCompleteTextView emailEdit;
    private Button emailSubmitButton;
    private TextView phoneTab;
    private View inputLayout;
    private View phoneLayout;

    /**
     * Registered against the SMS content provider in initViews and unregistered in onDestroy; it
     * fills confirmEdit whenever it reports a code.
     */
    private SmsCodeObserver smsObserver;
    private TimeButton confirmButton;
    private ClearAutoCompleteTextView phoneEdit;
    private Button phoneSubmitButton;
    private EditText confirmEdit;
    private EditText newPwdEdit;
    /**
     * infoText and inputLayout are shown one at a time: the email success path shows the text and
     * hides the inputs, and the error paths do the reverse.
     */
    private TextView infoText;
    private TextView titleText;
    private View backLayout;
    private TextView userLabel;
    private TextView pwdLabel;
    private TextView confirmLabel;
    private TextView areaText;
    /**
     * Created in onCreate before initViews, because the area-code click listener reads it.
     */
    private EventTracker2 areaHelper;

    /**
     * Sent as area when requesting a code and as p_area when submitting. onActivityResult replaces
     * it, and the label shows it with a leading plus sign, for example "852" becomes "+852".
     */
    private String areaCode = "86";

    @Override
    protected void onDestroy() {
        // confirmButton and smsObserver are both set in initViews, so this relies on onCreate
        // having run to its end; the observer registered there is removed here.
        confirmButton.onDestroy();
        getContentResolver().unregisterContentObserver(smsObserver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("ForgetPasswordActivity");
        setContentView(R.layout.forget_password);
        areaHelper = new EventTracker2(this);
        initViews(savedInstanceState);
    }

    private void initViews(Bundle savedInstanceState) {
        areaText = (TextView) findViewById(R.id.b_area);
        backLayout = findViewById(R.id.back_layout);
        backLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppUtils.goBack(ForgetPasswordActivity.this);
            }
        });

        areaText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (areaHelper != null) {
                    // The event is only recorded when areaHelper exists; the picker opens either
                    // way.
                    areaHelper.recordEvent("选择手机区号", 580);
                }
                Intent intent = new Intent();
                intent.setClass(ForgetPasswordActivity.this, ZpPhoneAreaActivity.class);
                // Request code 200 starts the area picker; onActivityResult reads its phoneCode
                // extra when the result code is 100.
                startActivityForResult(intent, 200);
            }
        });

        // These three labels mirror focus: each one is marked selected while its matching input
        // (account, new password, code) has focus.
        userLabel = (TextView) findViewById(R.id.t_user_chessase);
        pwdLabel = (TextView) findViewById(R.id.t_paswwrd_chessase);
        confirmLabel = (TextView) findViewById(R.id.t_ynmchessasr);

        // email
        emailLayout = findViewById(R.id.email_getpwd_layout);
        emailEdit = (ClearAutoCompleteTextView) findViewById(R.id.email_getpwd_account);
        emailSubmitButton = (Button) findViewById(R.id.email_getpwd_submit_btn);
        // Checks run in order (empty, illegal characters, not an email), and only an address that
        // passes all three is submitted.
        emailSubmitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String email = emailEdit.getText().toString();
                ForgetPasswordActivity context = ForgetPasswordActivity.this;
                AppUtils.hideKeyboard(context);

                if (StringUtils.isEmpty(email)) {
                    AppUtils.showMessage(context,
                            getString(R.string.sinalogin_check_email));
                } else if (StringUtils.hasIllegalChars(email)) {
                    AppUtils.showMessage(view.getContext(),
                            getString(R.string.account_invalid));
                } else if (!StringUtils.isEmail(email)) {
                    AppUtils.showMessage(view.getContext(),
                            getString(R.string.email_invalid));
                } else {
                    submitEmailReset(email);
                }
            }
        });

        // phone
        phoneTab = (TextView) findViewById(R.id.getpwd_byphone_txt);
        // The phone tab calls switchRecoveryMode(false), and the email tab below calls it with
        // true.
        phoneTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                switchRecoveryMode(false);
            }
        });

        phoneLayout = findViewById(R.id.phone_getpwd_layout);
        phoneEdit = (ClearAutoCompleteTextView) findViewById(R.id.phone_getpwd_account);
        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                    userLabel.setSelected(true);
                else
                    userLabel.setSelected(false);
            }
        });

        confirmEdit = (EditText) findViewById(R.id.getpwd_confirm_edit);
        confirmEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                    confirmLabel.setSelected(true);
                else
                    confirmLabel.setSelected(false);
            }
        });

        confirmButton = (TimeButton) findViewById(R.id.getpwd_getconfirm_btn);
        AppContext appContext = AppUtils.getAppContext(this);
        // The cooldown saved by the button's onDestroy listener below is read back here. Its save
        // time and remaining time are passed to onCreate together with savedInstanceState. The
        // button gets a countdown length of 60000 and separate labels for before and during the
        // countdown.
        CooldownTimer timerBean = appContext.getForgetCooldown();
        confirmButton.setTextAfter("s后重新获取").setTextBefore("获取验证码")
                .setLenght(60000L)
                .onCreate(savedInstanceState, timerBean.getSavedAt(), timerBean.getRemainingTime());
        // Requesting a code only checks that the account is non-empty and has no illegal
        // characters; the six-character minimum is enforced only on final submit.
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String account = phoneEdit.getText().toString();
                ForgetPasswordActivity context = ForgetPasswordActivity.this;
                if (StringUtils.isEmpty(account)) {
                    AppUtils.showMessage(context,
                            getString(R.string.sinalogin_check_account));
                } else if (StringUtils.hasIllegalChars(account)) {
                    AppUtils.showMessage(view.getContext(),
                            getString(R.string.account_invalid));
                } else {
                    requestSmsCode(account);
                }
            }
        });
        confirmButton.setOnTimeButtonListener(new TimeButton.OnTimeButtonListener() {

            @Override
            public void onStart(long time) {

            }

            // Each call writes a fresh CooldownTimer holding the current clock time and the
            // remaining time reported by the button, replacing the one stored in AppContext.
            @Override
            public void onDestroy(long time) {
                AppContext appContext = AppUtils.getAppContext(mThis);
                CooldownTimer timer = new CooldownTimer();
                timer.setSavedAt(System.currentTimeMillis());
                timer.setRemainingTime(time);
                appContext.saveForgetCooldown(timer);
            }
        });

        newPwdEdit = (EditText) findViewById(R.id.pwd_getpwd_edit);
        newPwdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                    pwdLabel.setSelected(true);
                else
                    pwdLabel.setSelected(false);
            }
        });
        phoneSubmitButton = (Button) findViewById(R.id.phone_getpwd_submit_btn);
        // Checks run in a fixed order and the first failure shows its message: account empty,
        // account characters, password empty, code empty, account length, password length,
        // password characters, password rules. For example, an account of "13800" with every other
        // field filled in stops at the account length check, since it has five characters.
        phoneSubmitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ForgetPasswordActivity context = ForgetPasswordActivity.this;
                AppUtils.hideKeyboard(context);

                String account = phoneEdit.getText().toString();
                String password = newPwdEdit.getText().toString();
                String key = confirmEdit.getText().toString();

                if (StringUtils.isEmpty(account)) {
                    AppUtils.showMessage(context,
                            getString(R.string.sinalogin_check_account));
                } else if (StringUtils.hasIllegalChars(account)) {
                    AppUtils.showMessage(view.getContext(),
                            getString(R.string.account_invalid));
                } else if (StringUtils.isEmpty(password)) {
                    AppUtils.showToast(context, R.string.input_password);
                } else if (StringUtils.isEmpty(key)) {
                    AppUtils.showToast(context, R.string.input_confirm_key);
                } else if (account.length() < 6) {
                    AppUtils.showToast(context, R.string.input_account_count);
                } else if (password.length() < 6) {
                    AppUtils.showToast(context, R.string.input_password_count);
                } else if (StringUtils.hasIllegalChars(password)) {
                    AppUtils.showMessage(view.getContext(),
                            getString(R.string.password_invalid));
                } else if (StringUtils.isInvalidPassword(password)) {
                    AppUtils.showMessage(view.getContext(),
                            getString(R.string.password_invalid));
                } else {
                    final String coPassword = new String(password);
                    coPassword.trim();
                    account.trim();
                    submitPhoneReset(account, coPassword, key);
                }
            }
        });

        emailTab = (TextView) findViewById(R.id.getpwd_byemail_txt);
        emailTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                switchRecoveryMode(true);
            }
        });

        inputLayout = findViewById(R.id.input_layout);// 两个输入框整体
        infoText = (TextView) findViewById(R.id.info_txt);// 成功时提示布局
        titleText = (TextView) findViewById(R.id.title_txt); // 找回密码提示
        titleText.setText(R.string.forget_password);

        smsObserver = new SmsCodeObserver(this, new Handler(),
                new SmsCodeObserver.SmsCodeCallback() {

                    @Override
                    public void onCodeReceived(String key) {
                        confirmEdit.setText(key);
                    }

                });
        getContentResolver().registerContentObserver(
                Uri.parse("content://sms/"), true, smsObserver);

    }

    /**
     * true shows the email layout and hides the phone layout; false does the reverse, so this
     * method never leaves both visible.
     */
    protected void switchRecoveryMode(boolean emailMode) {
        if (emailMode) {
            emailLayout.setVisibility(View.VISIBLE);
            phoneLayout.setVisibility(View.GONE);
        } else {
            emailLayout.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from the code button once the account passes its checks; the number is sent as typed
     * together with the current areaCode.
     */
    private void requestSmsCode(final String account) {

        final AppContext appContext = AppUtils.getAppContext(this);

        // Without a connection nothing is sent, and checkNetworkAndTip runs instead.
        if (appContext.isNetworkConnected()) {

            HttpClient.post()
                    .url(ApiUrls.SEND_SMS_CODE)
                    .addParam("mobile", account)
                    .addParam("area", "" + areaCode)
                    .addParam("type", String.valueOf(SmsTypes.FORGET_PWD)).sign(true, null)
                    .build().execute(new ResultCallback2() {
                        @Override
                        public void onResponse(Object response, int id) {
                            handleResult((String) response, id);
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // A failure while the network is down shows the network tip. Any other
                            // failure shows the exception message, where String.valueOf turns a
                            // null message into the text "null".
                            if (!NetworkUtils.isNetworkAvailable(
                                    ForgetPasswordActivity.this)) {
                                appContext.checkNetworkAndTip();
                            } else {
                                AppUtils.showMessage(ForgetPasswordActivity.this,
                                        String.valueOf(e.getMessage()));
                            }
                        }

                        public void handleResult(final String response_text,
                                                  int id) {
                            if (ResponseParser.parseErrorCode(response_text,
                                    ForgetPasswordActivity.this) == 0) {
                                AppUtils.showToast(ForgetPasswordActivity.this,
                                        R.string.get_phone_key_success);
                                // The countdown is started only after the server returns code
                                // zero; a failed or rejected request does not start it.
                                confirmButton.start();
                            }
                        }

                    });
        } else {
            appContext.checkNetworkAndTip();
        }

    }

    /**
     * Called only after the submit checks pass. The network check comes first; then the number,
     * encrypted password, code and area are posted.
     */
    private void submitPhoneReset(final String account, final String password,
                                  final String key) {

        final AppContext appContext = AppUtils.getAppContext(this);

        // userId is whatever AppContext currently holds and is sent along with the number, code
        // and area.
        final int userId = appContext.getUserId();

        if (appContext.isNetworkConnected()) {
            // Only the request carries the encrypted password; the plain password is what gets
            // saved locally on success.
            final String coPassword = CryptoUtils2.encrypt(password);

            HttpClient.post()
                    .url(ApiUrls.RESET_PWD_BY_PHONE)
                    .addParam("mobile", account)
                    .addParam("password", coPassword)
                    .addParam("userid", String.valueOf(userId))
                    .addParam("p_code", key)
                    .addParam("p_area", "" + areaCode).sign(true, null).build()
                    .execute(new ResultCallback2() {

                        @Override
                        public void onResponse(Object response, int id) {
                            handleResult((String) response, id);
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // On failure the input area is shown again and the info text hidden,
                            // restoring the form.
                            inputLayout.setVisibility(View.VISIBLE);
                            infoText.setVisibility(View.GONE);
                            if (!NetworkUtils.isNetworkAvailable(ForgetPasswordActivity.this)) {
                                appContext.checkNetworkAndTip();
                            } else {
                                AppUtils.showMessage(ForgetPasswordActivity.this,
                                        String.valueOf(e.getMessage()));
                            }
                        }

                        // Only a zero code triggers the local save, the third-party login
                        // invalidation and finish; other codes keep the form open.
                        public void handleResult(final String response_text, int id) {
                            if (ResponseParser.parseErrorCode(response_text,
                                    ForgetPasswordActivity.this) == 0) {
                                infoText.setText(R.string.forget_pwd_phone_ok);

                                // A user bean from AppContext gets the submitted account and plain
                                // password and is saved with false as its second argument.
                                UserInfo2 userInfo = appContext
                                        .buildUserBean();
                                userInfo.setAccount(account);
                                userInfo.setPassword(password);
                                appContext.saveUserInfo(userInfo, false);
                                ThirdPartyLoginRequest.invalidate(mThis, "1");
                                AppUtils.showToast(mThis,
                                        R.string.forget_pwd_phone_ok);

                                confirmButton.initializeTimer();
                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                hashMap.put("忘记密码_提交按钮", "忘记密码_提交按钮");
                                // The event is recorded with a one-entry map and separate pv and
                                // uv keys before the activity finishes.
                                EventTracker.trackEvent(ForgetPasswordActivity.this, hashMap, "event_forgotpwd_submit_but_pv", "event_forgotpwd_submit_but_uv", 330);
                                finish();
                            }
                        }

                    });

        } else {
            appContext.checkNetworkAndTip();
        }

    }

    /**
     * Unlike the phone path, no connection check runs before the request; a missing network is
     * only reported from onError.
     */
    protected void submitEmailReset(final String email) {

        HttpClient.post()
                .url(ApiUrls.RESET_PWD_BY_EMAIL)
                .addParam("username", email)
                .sign(true, null).build()
                .execute(new ResultCallback2() {

                    @Override
                    public void onResponse(Object response, int id) {
                        handleResult((String) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        inputLayout.setVisibility(View.VISIBLE);
                        infoText.setVisibility(View.GONE);
                        if (!NetworkUtils.isNetworkAvailable(ForgetPasswordActivity.this)) {
                            AppUtils.getAppContext(ForgetPasswordActivity.this).checkNetworkAndTip();
                        } else {
                            AppUtils.showMessage(ForgetPasswordActivity.this,
                                    String.valueOf(e.getMessage()));
                        }
                    }

                    public void handleResult(final String response_text, int id) {

                        int errno = ResponseParser.parseErrorCode(response_text,
                                ForgetPasswordActivity.this);
                        // Code zero swaps the input area for the success text. Any other code
                        // keeps or restores the input area so the user can retry.
                        if (errno == 0) {
                            infoText.setText(R.string.forget_pwd_ok);
                            inputLayout.setVisibility(View.GONE);
                            infoText.setVisibility(View.VISIBLE);

                        } else {
                            inputLayout.setVisibility(View.VISIBLE);
                            infoText.setVisibility(View.GONE);
                        }

                    }

                });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code is accepted as long as the result code is 100 and data is present.
        // areaCode takes the phoneCode extra as it is, while the label is only updated when that
        // value is non-empty.
        if (resultCode == 100 && data != null) {
            areaCode = data.getStringExtra("phoneCode");
            if (!TextUtils.isEmpty(areaCode)) {
                areaText.setText("+" + areaCode);
            }
        }
    }
}
