/*
 * Holds one shared HuaweiApiClient with the pay and sign-in APIs and starts connecting it as soon
 * as the first instance is made. getInstance keeps the first Context it receives and ignores later
 * ones, and a null context throws IllegalArgumentException. The manager is its own connection
 * listener. A suspended connection reconnects at once. A failure the user can resolve opens the
 * resolution screen on the current Activity from ActivityStack, using request code 1000.
 */
package cn.qualelor.cartoon.ui.pay;

import android.app.Activity;
import android.content.Context;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.common.Logger;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.hwid.HuaweiId;
import com.huawei.hms.support.api.hwid.HuaweiIdSignInOptions;
import com.huawei.hms.support.api.pay.HuaweiPay;

/**
 * HwID接入实例
 */
public class HuaweiPayManager implements HuaweiApiClient.ConnectionCallbacks, HuaweiApiClient.OnConnectionFailedListener {
    // ConnectionCallbacks：当应用程序连接到HUAWEI ID时接收回调
    // OnConnectionFailedListener：当应用程序无法连接到HUAWEI ID时接收回调

    // 连接失败可由用户解决时，resolveError使用的请求码
    private static final int REQUEST_CODE_RESOLVE = 1000;
    /**
     * The context from the first getInstance call, kept for as long as the instance lives.
     */
    private Context context;
    private HuaweiApiClient apiClient;

    private HuaweiPayManager() {
    }

    /**
     * Public and not final; getInstance creates it lazily with no locking.
     */
    public static HuaweiPayManager instance = null;

    /**
     * 实例
     */
    public static HuaweiPayManager getInstance(Context context) {

        if (context != null) {
            if (instance == null) {
                instance = new HuaweiPayManager();
                instance.context = context;
                instance.initClient(instance.context);
            }
        } else {
            throw new IllegalArgumentException("argument is can not null!");
        }

        return instance;
    }

    private void initClient(Context context) {
        HuaweiIdSignInOptions options = new HuaweiIdSignInOptions
                .Builder(HuaweiIdSignInOptions.DEFAULT_SIGN_IN).build();

        // A new client is built only when none is connected. On first use apiClient is null, so a
        // client is built here.
        if (!isClientConnected()) {
            apiClient = new HuaweiApiClient.Builder(context)
                    .addApi(HuaweiPay.PAY_API)
                    .addApi(HuaweiId.SIGN_IN_API, options)
                    .addOnConnectionFailedListener(this)
                    .addConnectionCallbacks(this)
                    .build();
            // The connect call returns at once, and the outcome arrives later through onConnected,
            // onConnectionSuspended or onConnectionFailed.
            apiClient.connect();
        }
    }

    /**
     * 判断是否连接成功
     */
    public boolean isClientConnected() {
        if (apiClient != null && apiClient.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 建立连接
     */
    public void connect() {
        if (apiClient != null) {
            // Skips the call while a connection is in progress or already made, so repeated calls
            // don't restart it.
            if (!apiClient.isConnecting() && !apiClient.isConnected())
                apiClient.connect();
        }
    }

    /**
     * 关闭连接
     */
    public void disconnect() {
        if (apiClient != null && apiClient.isConnected()) {
                apiClient.disconnect();
        }
    }

    public HuaweiApiClient getClient() {
        return apiClient;
    }

    @Override
    public void onConnected() {
        Logger.log(HuaweiPayManager.class.getSimpleName(), "HuaweiApiClient连接失败，错误码：成功");
    }

    /**
     * 连接中断时调用
     */
    @Override
    public void onConnectionSuspended(int cause) {
        if (apiClient != null) {
            // Reconnects whatever the cause value is.
            apiClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Logger.log(HuaweiPayManager.class.getSimpleName(),
                "HuaweiApiClient连接失败，错误码：" + result.getErrorCode());

        // Errors the user can't resolve are only logged.
        if (HuaweiApiAvailability.getInstance().isUserResolvableError(result.getErrorCode())) {
            // onConnectionFailed可以给用户解决改错误
            // 提供错误代码，此代码可供开发人员识别错误。
            Activity activity = ActivityStack.getInstance().getCurrentActivity();
            // With no current Activity the resolution screen can't be shown, so the failure is
            // only logged.
            if (activity != null) {
                HuaweiApiAvailability.getInstance().resolveError(activity,
                        result.getErrorCode(), REQUEST_CODE_RESOLVE);
            }
        }
    }

}
