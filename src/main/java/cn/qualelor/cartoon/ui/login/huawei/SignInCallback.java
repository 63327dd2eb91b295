package cn.qualelor.cartoon.ui.login.huawei;

import com.huawei.hms.support.api.hwid.SignInHuaweiId;

/**
 * 华为登录回调接口
 */
public interface SignInCallback {
    /**
     * 登录结果回调
     *
     * @param resultCode 结果代码
     * @param huaweiId 华为账号信息
     */
    void onSignInResult(int resultCode, SignInHuaweiId huaweiId);
}
