/*
 * Runs a password login as a RequestTask. The constructor stores account, password, remember flag
 * and loginFrom in the task extras. doInBackground reads them, posts the login and fills the
 * message that onSuccess or onResponse later receives. The static loginCallback is shared by all
 * tasks; it is told of one outcome and then cleared. loginRequest is a static helper that parses a
 * reply body and either updates or clears the session.
 */
package cn.qualelor.cartoon.ui.login;

import android.app.Activity;
import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.api2.UserInfo2;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.CryptoUtils2;
import cn.qualelor.cartoon.request.HttpRequests;
import cn.qualelor.cartoon.request.ThirdPartyLoginRequest;
import cn.qualelor.cartoon.ui.MainActivity;

public class LoginTask extends RequestTask {

    /**
     * Static, so a single registration is shared across tasks; it is set to null after the first
     * success or failure it hears about, so later tasks do not notify anyone.
     */
    public static LoginCallback loginCallback;

    public static final String LOGIN_FROM_KEY = "login_from";
    public static String accountKey = "account";
    public static String pwdKey = "pwd";
    public static String rememberKey = "remember";
    protected boolean showErrorToast = true;

    public LoginTask(Context context, String account, String pwd,
                     boolean remember, int loginFrom) {
        super(context);
        this.getExtras().putString(accountKey, account);
        this.getExtras().putString(pwdKey, pwd);
        this.getExtras().putBoolean(rememberKey, remember);
        this.getExtras().putInt(LOGIN_FROM_KEY, loginFrom);
        // loginFrom 2 suppresses failure toasts; the caller then learns of a failure only through
        // loginCallback.
        if (loginFrom == 2) {
            showErrorToast = false;
        }
    }

    public void onLoginSuccess(UserInfo2 u) {
        if (u != null) {
            HttpRequests.reset();
            AppUtils.handleLoginResult(this.context, u.getLoginData());
            // A missing value reads as 0, which takes the finish branch rather than opening
            // MainActivity.
            int loginFrom = getExtras().getInt(LOGIN_FROM_KEY, 0);
            if (loginFrom == 1) {
                AppUtils.startActivity(this.context, MainActivity.class, true);
            } else {
                this.getActivity().finish();
            }
            if (loginCallback != null) {
                loginCallback.onSuccess(u);
                loginCallback = null;
            }
            ThirdPartyLoginRequest.logout(getContext());
        }
    }

    @Override
    protected void onSuccess(Message msg) {
        onLoginSuccess((UserInfo2) msg.obj);
    }

    @Override
    protected void onResponse(Message msg) {
        // The toast joins the fixed failure text and the error's description with a space.
        if (showErrorToast) {
            RequestError err = (RequestError) msg.obj;
            AppUtils.showToast(this.context, this.context.getString(R.string.msg_login_fail) + " " + err.getDescription());
        }
        if (loginCallback != null) {
            loginCallback.onFailure(msg);
            loginCallback = null;
        }
    }

    @Override
    protected void doInBackground(Message msg) throws ApiException {
        super.doInBackground(msg);
        String account = getExtras().getString(accountKey);
        String pwd = getExtras().getString(pwdKey);
        boolean remember = getExtras().getBoolean(rememberKey);
        // The context must be an Activity here; the cast throws otherwise.
        AppContext appContext = (AppContext) ((Activity) this.context).getApplication();
        // The password is trimmed once; the same trimmed value is encoded for the request and
        // stored on the user by loginRequest.
        String password = pwd.trim();
        String body = CartoonHelper.login(appContext, account,
                CryptoUtils2.encode(password));
        UserInfo2 u = loginRequest(this.context, body, account, password, remember);
        if (u != null) {
            ApiResponse2 r = u.getResult();
            if (r.isSuccess()) {
                setSuccess(msg, u);
            } else {
                setResponse(msg, r.toResponseBean());
            }
        } else {
            // An unparsable body clears the session and reports MSG_RESPONSE with obj "unknown".
            appContext.clearSession(false);
            msg.what = MSG_RESPONSE;
            msg.obj = "unknown";
        }
    }

    /**
     * Returns null when the body does not parse; any exception is printed and swallowed, so the
     * caller sees null either way. A successful result is copied into the app context, and a
     * failed one clears the session. The password set on the user is the plain value passed in.
     */
    public static UserInfo2 loginRequest(Context context, final String body, final String account, final String password, final boolean remember) {
        UserInfo2 u = null;
        try {
            u = UserInfo2.parse(body);
            if (u != null) {
                AppContext appContext = AppUtils.getAppContext(context);
                u.setPassword(password);
                u.setRemember(remember);
                if (u.getResult().isSuccess()) {
                    appContext.updateUserInfoFrom(u);
                } else {
                    appContext.clearSession(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return u;
    }

    public interface LoginCallback {
        public void onSuccess(UserInfo2 u);

        public void onFailure(Message msg);
    }
}
