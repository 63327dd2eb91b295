/*
 * Reports a Huawei sign-out result code to the callback given at construction: service unavailable
 * when the client is null or disconnected, not logged in otherwise, with null data either way.
 */
package cn.qualelor.cartoon.ui.login.huawei;

import com.huawei.hms.api.HuaweiApiClient;

/**
 * 华为账号登出：需要已连接的华为移动服务，登出结果交给 SignOutCallback
 */
public class HuaweiSignOutHelper {

    private final SignOutCallback callback;

    public HuaweiSignOutHelper(SignOutCallback callback) {
        this.callback = callback;
    }

    /**
     * 华为移动服务未连接时回调服务不可用；已连接时没有登录的华为账号，回调未登录
     */
    public void signOut(int requestCode, HuaweiApiClient client) {
        // A null callback makes signOut return silently.
        if (callback == null) {
            return;
        }
        if (client == null || !client.isConnected()) {
            callback.onSignOutResult(HuaweiResultCode.ERROR_SERVICE_UNAVAILABLE, null);
        } else {
            callback.onSignOutResult(HuaweiResultCode.ERROR_NOT_LOGGED_IN, null);
        }
    }
}
