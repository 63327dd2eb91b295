/*
 * Signs a user in by posting account, encoded password and area to the login endpoint, then
 * applies the reply to the app-wide session. Both public entry points lead to requestLogin, which
 * builds a signed request and handles the reply in an anonymous callback. After a successful
 * result the callback stores the login data, then either opens the main screen or finishes the
 * calling Activity. It then replays each failed payment stored for the user through
 * retryFailedPay. A parse failure, an unsuccessful result or a request error clears the session
 * instead.
 */
package cn.qualelor.cartoon.ui.login;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.StartApp;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.UrlConfig;
import cn.qualelor.cartoon.api2.UserInfo2;
import cn.qualelor.cartoon.bean.FailPayBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.CryptoUtils2;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.request.ThirdPartyLoginRequest;
import cn.qualelor.cartoon.presenter.ChatManager;
import cn.qualelor.cartoon.presenter.FansMedalRepository;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.ui.MainActivity;

import com.netlib.http.core.HttpResponse;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import java.util.ArrayList;

import okhttp3.Call;

public class LoginHelper {

    /**
     * Same as loginWithFrom with loginFrom 1, so a successful login opens MainActivity.
     */
    public void loginWithArea(Context context, String account, String password, String area, boolean toMaindit) {
        loginWithFrom(context, account, password, area, toMaindit, 1);
    }

    /**
     * @param loginFrom 1：登录成功后打开主界面，其他值：关闭当前界面
     */
    public void loginWithFrom(final Context context, final String account, final String password, String area, boolean toMaindit, int loginFrom) {
        // Only delegates; when loginFrom is not 1, context must be an Activity, because the
        // success path casts it in order to finish the screen.
        requestLogin(context, account, password, area, toMaindit, loginFrom);
    }

    private void requestLogin(final Context context, final String account, final String password, final String area, final boolean toMaindit, final int loginFrom) {
        // Captured once so the callbacks, which run after this method has returned, use the same
        // application context.
        final AppContext appContext = AppUtils.getAppContext(context);
        String url = ApiUrls.loginUrl;
        // The password is trimmed before encoding, so spaces typed around it never reach the
        // server; a null password throws here, before any request is sent.
        String encodePwd = CryptoUtils2.encode(password.trim());
        // execute returns at once; the outcome arrives later in one of the callback methods below.
        HttpClient.post().url(url).addParam("username", account).addParam("pwd", encodePwd).addParam("area", area).signExclude(true, "area").sign(
                true, null).build().execute(
                new ResultCallback2() {

                    @Override
                    public void onResponse(Object response, int id) {
                        onResult((String) response, id);
                    }

                    // Request errors clear the session, as a failed login does. No screen is
                    // closed.
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        appContext.clearSession(false);
                    }

                    public void onResult(String response, int id) {
                        // work_num is read from the data object before full parsing, so the member
                        // type is updated even when parseLogin then returns null or a failed
                        // result.
                        if (!TextUtils.isEmpty(response)) {
                            JsonUtils jsonUtils = new JsonUtils();
                            String res = jsonUtils.getJsonStringValue(response, "data");
                            if (!TextUtils.isEmpty(res)) {
                                int work_num = jsonUtils.getJsonIntValue(res, "work_num");
                                appContext.setMemberType(work_num);
                            }
                        }
                        UserInfo2 u = UserInfo2.parseLogin(context, response, account, password, area, toMaindit);
                        if (u != null) {
                            // Runs before the result is checked, so the account is saved, the
                            // device reported and fans medals requested even when the server
                            // reports a failed login.
                            AppUtils.saveLoginAccount(context, u.getUid(), account);
                            ApiResponse2 r = u.getResult();
                            appContext.reportDevice();
                            FansMedalRepository fm = new FansMedalRepository(context);
                            fm.requestFansMedal(appContext.getUserId());
                            if (r.isSuccess()) {
                                AppUtils.handleLoginResult(context, u.getLoginData());
                                // Value 1 opens MainActivity; any other value finishes the calling
                                // screen, which throws ClassCastException if context is not an
                                // Activity.
                                if (loginFrom == 1) {

                                    AppUtils.startActivity(context, MainActivity.class, true);
                                    // The instance is not stored.
                                    new ChatManager();
                                } else {
                                    ((Activity) context).finish();
                                }
                                ThirdPartyLoginRequest.logout(context);

                                // 重新请求的支付请求
                                ArrayList<FailPayBean> arrayList = ((AppContext) context.getApplicationContext()).getApiClient().getFailPayList(
                                        u.getUid());
                                // A null or empty list means there is nothing to replay; otherwise
                                // each stored entry gets its own retryFailedPay call in list
                                // order.
                                if (arrayList != null && arrayList.size() != 0) {
                                    for (int index = 0; index < arrayList.size(); index++) {
                                        FailPayBean bean = arrayList.get(index);
                                        retryFailedPay(bean, context);
                                    }
                                }

                            } else {
                                // The reply parsed but reported failure: the session is cleared,
                                // no screen changes, and the server message only goes to standard
                                // output.
                                appContext.clearSession(false);
                                System.out.println("-------------------------:" + u.getResult().getMessage());
                            }
                        } else {
                            // The body could not be parsed into a user.
                            appContext.clearSession(false);
                        }
                    }

                });
    }

    /* 重新请求的支付请求 */
    private void retryFailedPay(FailPayBean bean, Context context) {
        final FailPayBean failPayBean = bean;
        final Context myContext = context;
        // Integer.valueOf throws NumberFormatException on a non-numeric userid, preid or type,
        // which also ends the caller's loop over the remaining entries.
        final Integer userid = Integer.valueOf(bean.getUserid());
        final Integer preid = Integer.valueOf(bean.getPreid());
        final String order = bean.getOrder();
        final String receipt = bean.getOrder();
        final Integer pay_type = Integer.valueOf(bean.getType());
        final String support_order = "";
        // On success the stored record, keyed by order, is deleted, so this payment is not
        // replayed at the next login.
        HttpRequest2 request = new HttpRequest2(context, StartApp.class, 1, new HttpRequest2.SuccessCallback() {
            @Override
            public void onSuccess(Object result) {
                ((AppContext) myContext.getApplicationContext()).getApiClient().deleteFailPay(failPayBean.getOrder());
            }
        });
        request.setOnDataListener(new HttpRequest2.OnDataListener() {
            @Override
            public void onData(String data) {

            }
        });

        request.setErrorCallback(new HttpRequest2.ErrorCallback() {
            @Override
            public void onError(HttpResponse response) {
                // Code 53 also deletes the record; any other error code keeps it for a later
                // login.
                if (response.getCode() == 53) {
                    ((AppContext) myContext.getApplicationContext()).getApiClient().deleteFailPay(failPayBean.getOrder());
                }
            }
        });
        request.setUrl(UrlConfig.payBuyEndUrl);
        request.setPost(true);
        request.setSigned(true);
        request.addParam("userid", userid);
        request.addParam("preid", preid);
        request.addParam("order", order);
        request.addParam("receipt", receipt);
        request.addParam("pay_type", pay_type);
        request.addParam("support_order", support_order);
        request.execute();
    }

    /** Told of a sign-in started by a screen (the other-version screens implement it). */
    public interface CommentListener {
        void onLoginSuccess(UserInfo2 userInfo);

        void onLoginFail(Message msg);
    }
}
