package cn.qualelor.cartoon.ui.login.huawei;

import com.huawei.hms.support.api.hwid.SignOutResult;

/**
 * 华为登出回调接口
 */
public interface SignOutCallback {
    /**
     * 登出结果回调
     *
     * @param resultCode 结果代码
     * @param signOutResult 登出结果
     */
    void onSignOutResult(int resultCode, SignOutResult signOutResult);
}
