/*
 * Constant result codes for the Huawei sign-in callbacks: 0 is success, the named errors run from
 * -1000 to -1007, and ERROR_UNKNOWN is the positive 999, so a test for negative values alone
 * misses it.
 */
package cn.qualelor.cartoon.ui.login.huawei;

/**
 * 华为登录回调结果码
 */
public class HuaweiResultCode {

    public static final int SUCCESS = 0;

    public static final int ERROR_NOT_LOGGED_IN = -1000;

    public static final int ERROR_CANCELLED = -1001;

    public static final int ERROR_NETWORK = -1002;

    public static final int ERROR_TIMEOUT = -1003;

    public static final int ERROR_SIGN_IN_FAILED = -1004;

    public static final int ERROR_INVALID_PARAM = -1005;

    public static final int ERROR_SERVICE_UNAVAILABLE = -1006;

    public static final int ERROR_ACCOUNT_LOCKED = -1007;

    public static final int ERROR_UNKNOWN = 999;
}
