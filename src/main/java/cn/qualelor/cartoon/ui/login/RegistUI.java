/*
 * Screen that either registers a new account by email or, when started with REGIST_FROM set to
 * FROM_SET_ACCOUNT, sets an account for the signed-in user. onCreate reads the mode from the
 * intent, wires the views, and changes labels and visibility to suit the mode. The submit handler
 * checks input in a fixed order, shows the loading dialog, disables the button, then calls
 * registAccount or setAccountPassword. After registration the new user is recorded and LoginHelper
 * logs in with the same credentials; with loginFrom 0, a successful login finishes this screen.
 */
package cn.qualelor.cartoon.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.UserInfo2;
import cn.qualelor.cartoon.bean.GetScoreInfo;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.CryptoUtils2;
import cn.qualelor.cartoon.request.ThirdPartyLoginRequest;
import cn.qualelor.cartoon.request.SignupRequest;
import cn.qualelor.cartoon.util2.ResponseParser;
import cn.qualelor.cartoon.sortlist.ClearAutoCompleteTextView;
import cn.qualelor.cartoon.ui.AdvertiseWebActivity;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.mine.AgreementWebActivity;
import cn.qualelor.cartoon.widget.LoadingDialog;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面
 * <p/>
 * <ul>
 * <li>密码 不能为空</li>
 * <li>重复密码 不能为空</li>
 * <li>邀请码 可选</li>
 * </ul>
 */

public class RegistUI extends BaseActivity {

    /**
     * Intent extra key; its value is FROM_REGIST, the default, or FROM_SET_ACCOUNT.
     */
    public static final String REGIST_FROM = "regist_from";
    /**
     * When this extra is true, an account set in set-account mode is also stored as the user's
     * email.
     */
    public static final String IS_FROM_EMAIL = "is_from_email";
    public static final int FROM_REGIST = 0;
    public static final int FROM_SET_ACCOUNT = 1;

    private EditText passwordEdit;
    private EditText repeatPasswordEdit;
    private EditText inviteEdit;
    private Button submitButton;
    private LoadingDialog loadingDialog;
    /**
     * Trimmed password from the last submit, or an empty string when the user has a mobile number.
     */
    private String password;
    private View backLayout;
    private ClearAutoCompleteTextView accountEdit;
    private CheckedTextView agreeCheckBox;
    private TextView agreeLinkText;
    private View protocolLayout;

    private int registFrom;
    private AppContext appContext;
    private boolean isFromEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("RegistUI");
        setContentView(R.layout.regist);
        appContext = AppUtils.getAppContext(this);
        Intent intent = getIntent();
        registFrom = intent.getIntExtra(REGIST_FROM, FROM_REGIST);
        isFromEmail = intent.getBooleanExtra(IS_FROM_EMAIL, false);

        TextView titleView = (TextView) findViewById(R.id.title_txt);

        loadingDialog = new LoadingDialog(this, true);

        backLayout = findViewById(R.id.back_layout);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In set-account mode Back only closes the screen; in register mode it starts
                // LoginUI instead.
                if (registFrom == FROM_SET_ACCOUNT) {
                    finish();
                } else {
                    AppUtils.startActivity(RegistUI.this, LoginUI.class, true);
                }
            }
        });

        accountEdit = (ClearAutoCompleteTextView) findViewById(R.id.login_account);
        passwordEdit = (EditText) findViewById(R.id.password_edit);
        repeatPasswordEdit = (EditText) findViewById(R.id.repeat_password_edit);
        agreeCheckBox = (CheckedTextView) findViewById(R.id.agree_checkbox);
        agreeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CheckedTextView does not change its checked state on click by itself, so the
                // listener toggles it.
                agreeCheckBox.toggle();
            }
        });

        agreeLinkText = (TextView) findViewById(R.id.agree_xieyi_linkText);
        String agreeText = getResources().getString(R.string.qualelor_compact_hint);
        int agreeTextLinkColor = getResources().getColor(R.color.autochange_txt_color_hover);
        agreeLinkText.setText(agreeText);
        agreeLinkText.setTextColor(agreeTextLinkColor);
        agreeLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegistUI.this, AgreementWebActivity.class);
                intent.putExtra("url", ApiUrls.agreementUrl);
                AppUtils.startActivityWithIntent(RegistUI.this, AdvertiseWebActivity.class, intent);
            }
        });

        inviteEdit = (EditText) findViewById(R.id.invite_edit);

        submitButton = (Button) findViewById(R.id.submit_password_btn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A true result from checkNetworkAndTip ends the submit before any check runs.
                if (appContext != null && appContext.checkNetworkAndTip()) {
                    return;
                }
                AppUtils.hideSoftInput(mThis);
                String account = accountEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                String repeatPassword = "";
                // Users with a mobile number skip the agreement check and all password checks, and
                // they submit an empty password.
                boolean hasMobile = AppUtils.getAppContext(mThis).hasMobile();
                if (!hasMobile && !agreeCheckBox.isChecked()) {
                    AppUtils.showToast(RegistUI.this, getString(R.string.check_agree));
                    return;
                }
                // The account is checked in this order: empty, invalid characters, then email
                // format. The first failure shows its toast and stops.
                if (StringUtils.isEmpty(account)) {
                    AppUtils.showToast(RegistUI.this, getString(R.string.sinalogin_check_email));
                    return;
                }
                if (StringUtils.hasInvalidChars(account)) {
                    AppUtils.showToast(view.getContext(), getString(R.string.account_invalid));
                    return;
                }
                if (!StringUtils.isValidEmail(account)) {
                    AppUtils.showToast(view.getContext(), getString(R.string.msg_login_email_error));
                    return;
                }
                if (!hasMobile) {
                    if (StringUtils.isEmpty(password)) {
                        AppUtils.showToastRes(RegistUI.this, R.string.input_password);
                        return;
                    }
                    repeatPassword = repeatPasswordEdit.getText().toString();
                    if (StringUtils.isEmpty(repeatPassword)) {
                        AppUtils.showToastRes(RegistUI.this, R.string.input_repeat_password);
                        return;
                    }
                    // The six-character minimum for the account applies only when the user has no
                    // mobile number.
                    if (account.length() < 6) {
                        AppUtils.showToastRes(RegistUI.this, R.string.input_account_count);
                        return;
                    }
                    if (password.length() < 6) {
                        AppUtils.showToastRes(RegistUI.this, R.string.input_password_count);
                        return;
                    }
                    // compareTo needs an exact match: "abc123" against "abc123 " is rejected even
                    // though the password is trimmed later. The same toast as for an empty repeat
                    // is shown.
                    if (password.compareTo(repeatPassword) != 0) {
                        AppUtils.showToastRes(RegistUI.this, R.string.input_repeat_password);
                        return;
                    }
                    if (StringUtils.hasInvalidChars(password)) {
                        AppUtils.showToast(view.getContext(), getString(R.string.password_invalid));
                        return;
                    }
                    if (StringUtils.isPasswordInvalid(password)) {
                        AppUtils.showToast(view.getContext(), getString(R.string.password_invalid));
                        return;
                    }
                    // The trim happens after validation, so the length check counts spaces: "
                    // abcd" passes as six characters and is sent as "abcd".
                    RegistUI.this.password = new String(password);
                    RegistUI.this.password = RegistUI.this.password.trim();
                } else {
                    RegistUI.this.password = "";
                }
                // The account is also trimmed only after the checks, which ran on the untrimmed
                // text.
                account = account.trim();
                // The dialog is shown and the button disabled before sending; the request
                // callbacks restore them.
                loadingDialog.show();
                submitButton.setEnabled(false);
                if (registFrom == FROM_SET_ACCOUNT) {
                    setAccountPassword(account, RegistUI.this.password);
                } else {
                    // The invite code is optional and sent as typed, possibly empty.
                    String invite = inviteEdit.getText().toString();
                    registAccount(account, RegistUI.this.password, invite);
                }
            }
        });

        protocolLayout = findViewById(R.id.protocal_layout);
        // Set-account mode hides the invite field. With a mobile number it also hides the password
        // fields and the agreement row, matching the checks the submit handler skips.
        if (registFrom == FROM_SET_ACCOUNT) {
            loadingDialog.setLoadText(R.string.setting);
            titleView.setText(R.string.set_account);
            inviteEdit.setVisibility(View.GONE);
            submitButton.setText(R.string.submit);
            if (AppUtils.getAppContext(this).hasMobile()) {
                passwordEdit.setVisibility(View.GONE);
                repeatPasswordEdit.setVisibility(View.GONE);
                protocolLayout.setVisibility(View.GONE);
            }
        } else {
            loadingDialog.setLoadText(R.string.registing);
            titleView.setText(R.string.regist);
        }
    }

    private void registAccount(String account, String password, String invite) {
        final AppContext appContext = AppUtils.getAppContext(this);
        // The caller has already trimmed the password, so it is encoded as received.
        String encodePwd = CryptoUtils2.encode(password);
        HttpClient.post().url(ApiUrls.registUrl).addParam("account", account).addParam(
                "password", encodePwd).addParam("code", invite).addParam("device", new String(
                appContext.getAppDeviceId())).sign(true, null).build().execute(
                new ResultCallback2() {

                    @Override
                    public void onResponse(Object response, int id) {
                        onResult((String) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // On a request error the button and dialog are restored and no login is
                        // tried.
                        submitButton.setEnabled(true);
                        loadingDialog.dismiss();
                        if (!NetworkUtils.isNetworkAvailable(RegistUI.this)) {
                        }
                    }

                    public void onResult(String response, int id) {
                        ApiResponse2.ResponseHolder holder = null;
                        try {
                            // ApiResponse2.parse and the JSON reads may throw; both exception
                            // types are caught, and the login below runs anyway.
                            holder = ApiResponse2.parse(response);
                            JSONObject json = holder.getJson();
                            // Each data field is optional and defaults to an empty string, so a
                            // partial reply still yields what it contains.
                            if (json.has("data")) {
                                JSONObject dataJson = json.getJSONObject("data");
                                String username = "";
                                if (dataJson.has("username")) {
                                    username = dataJson.getString("username");
                                }
                                String nickName = "";
                                if (dataJson.has("nickname")) {
                                    nickName = dataJson.getString("nickname");
                                }
                                String userid = "";
                                if (dataJson.has("userid")) {
                                    userid = dataJson.getString("userid");
                                }
                                if (dataJson.has("get_score")) {
                                    JSONObject getScoreObject = dataJson.getJSONObject("get_score");
                                    new GetScoreInfo().parseJson(getScoreObject);
                                }
                                // The user is recorded only when the reply carries a userid.
                                if (!TextUtils.isEmpty(userid)) {
                                    AppUtils.onUserRegistered(RegistUI.this, Integer.parseInt(userid), username, nickName);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (ApiException e) {
                            e.printStackTrace();
                        }
                        LoginHelper loginHelper = new LoginHelper();
                        // The login runs whether or not the registration reply parsed. loginFrom 0
                        // means a successful login finishes this screen, and the area is sent as
                        // an empty string.
                        loginHelper.loginWithFrom(RegistUI.this, account, password, "", true, 0);
                        if (holder != null) {
                            holder.reset();
                        }
                        // The button and dialog are restored right away, while the login request
                        // may still be pending.
                        submitButton.setEnabled(true);
                        loadingDialog.dismiss();
                    }
                });
    }

    private void submitRegist(String account, String password, String invite, String email) {
        SignupRequest.SignupListener listener = new SignupRequest.SignupListener() {
            @Override
            public void onResult(String account, String password) {
            }

            @Override
            public void onSuccess(String account, String password, boolean toMaindit, GetScoreInfo info) {
            }

            @Override
            public void onFinish() {
                submitButton.setEnabled(true);
                loadingDialog.dismiss();
            }
        };
        new SignupRequest(this, account, password, invite, email, listener).start();
    }

    private void setAccountPassword(final String account, final String password) {
        final AppContext appContext = AppUtils.getAppContext(this);
        String encodePwd = CryptoUtils2.encode(password);
        int userid = appContext.getUserId();
        // The request is sent only when a user is logged in.
        if (appContext.isUserLogged()) {
            HttpClient.post().url(ApiUrls.setAccountUrl).addParam("account", account).addParam(
                    "password", encodePwd).addParam("userid", String.valueOf(userid)).sign(true,
                    null).build().execute(new ResultCallback2() {

                @Override
                public void onResponse(Object response, int id) {
                    onResult((String) response, id);
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    submitButton.setEnabled(true);
                    loadingDialog.dismiss();
                    if (!NetworkUtils.isNetworkAvailable(RegistUI.this)) {
                    }
                }

                public void onResult(String response, int id) {
                    System.out.println("-------------------response:" + response);
                    // A result code of 0 counts as success; any other code leaves the screen open
                    // with the button enabled again.
                    int updateCode = ResponseParser.getResultCode(response, RegistUI.this);
                    if (updateCode == 0) {
                        // Starts from the current session's user, sets the new account, and also
                        // sets the email when IS_FROM_EMAIL was given.
                        UserInfo2 user = appContext.buildUserBean();
                        user.setAccount(account);
                        if (isFromEmail) {
                            user.setEmail(account);
                        }
                        // An empty password, as for users with a mobile number, leaves the stored
                        // password unchanged.
                        if (!password.isEmpty()) {
                            user.setPassword(password);
                        }
                        appContext.updateUser(user);
                        ThirdPartyLoginRequest.invalidate(mThis, "1");
                        AppUtils.showToastRes(mThis, R.string.set_ok);
                        finish();
                    }
                    submitButton.setEnabled(true);
                    loadingDialog.dismiss();
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // The hardware Back key always finishes, unlike the back button in register mode, which
        // opens LoginUI.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                ret = true;
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }
}
