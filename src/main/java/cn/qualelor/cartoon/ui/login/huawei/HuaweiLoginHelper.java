/*
 * Holds one shared helper that reports a Huawei sign-in result code through the callback
 * registered with setCallback. signIn never passes account data. It gives a service-unavailable
 * code when the client is null or disconnected, and a not-logged-in code otherwise.
 */
package cn.qualelor.cartoon.ui.login.huawei;

import android.app.Activity;

import com.huawei.hms.api.HuaweiApiClient;

/**
 * 华为账号登录：需要已连接的华为移动服务，登录结果交给 SignInCallback
 */
public class HuaweiLoginHelper {

    public static final HuaweiLoginHelper INSTANCE = new HuaweiLoginHelper();

    private Activity activity;
    private SignInCallback callback;

    private HuaweiLoginHelper() {
    }

    public void setCallback(Activity activity, SignInCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * 华为移动服务未连接时无法登录，回调服务不可用；已连接时没有取得华为账号，回调未登录
     */
    public void signIn(int requestCode, HuaweiApiClient client) {
        // Without a callback and an activity that is still running, nothing is reported at all, so
        // setCallback must be called before signIn.
        if (callback == null || activity == null || activity.isFinishing()) {
            return;
        }
        if (client == null || !client.isConnected()) {
            callback.onSignInResult(HuaweiResultCode.ERROR_SERVICE_UNAVAILABLE, null);
        } else {
            callback.onSignInResult(HuaweiResultCode.ERROR_NOT_LOGGED_IN, null);
        }
    }
}
