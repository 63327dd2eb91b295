/*
 * Receives QQ login results. A non-empty JSON response is split into openid, access_token and
 * expires_in strings and passed to an optional OnLoginListener. An error, a cancel, or an empty or
 * non-JSON response shows a short toast instead.
 */
package cn.qualelor.cartoon.ui.helper;

import android.content.Context;
import android.widget.Toast;

import com.umeng.qq.tencent.IUiListener;
import com.umeng.qq.tencent.Tencent;
import com.umeng.qq.tencent.UiError;

import org.json.JSONObject;

/**
 * QQ登录回调：授权成功后把 openid、access_token、expires_in 交给登录监听
 */
public class BaseUiListener implements IUiListener {

    public interface OnLoginListener {
        void onLogin(String openid, String access_token, String expires_in);
    }

    private Context context;
    private OnLoginListener onLoginListener;

    public BaseUiListener(Context context, Tencent tencent) {
        this.context = context;
    }

    public void setOnLoginListener(OnLoginListener onLoginListener) {
        this.onLoginListener = onLoginListener;
    }

    @Override
    public void onComplete(Object response) {
        // A non-JSONObject and an empty object both count as failure, and in either case nothing
        // reaches the login listener.
        if (!(response instanceof JSONObject) || ((JSONObject) response).length() == 0) {
            Toast.makeText(context, "QQ登录失败", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject json = (JSONObject) response;
        if (onLoginListener != null) {
            // optString turns a missing key into an empty string, so the listener can receive
            // empty values for absent fields.
            onLoginListener.onLogin(json.optString("openid"), json.optString("access_token"), json.optString("expires_in"));
        }
    }

    @Override
    public void onError(UiError error) {
        Toast.makeText(context, "QQ登录失败", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel() {
        Toast.makeText(context, "取消登录", Toast.LENGTH_SHORT).show();
    }
}
