/*
 * Registers a mobile number with a password and a code by posting them, with the user id, to the
 * SMS registration endpoint as multipart form data. Success is reported to Callback without
 * reading any field of the response body.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.CryptoUtils2;
import cn.qualelor.cartoon.common.RequestTask;

import java.util.HashMap;
import java.util.Map;

/**
 * 手机号注册
 */
public class SmsRegisterTask extends RequestTask {

    protected String mobile;
    protected String password;
    protected int userId;
    protected String pCode;
    /**
     * Set to "86" by the constructor in every case; there is no setter for it.
     */
    protected String pArea;

    protected Callback listener;

    public SmsRegisterTask(Context context, String mobile, String password, int userId, String pCode, Callback callback) {
        super(context, true);
        this.mobile = mobile;
        this.password = password;
        this.userId = userId;
        this.pCode = pCode;
        this.pArea = "86";
        this.listener = callback;
    }

    @Override
    protected void finishLoading() {
        super.finishLoading();
    }

    @Override
    protected void onResponse(Message msg) {
        // Reports onError with the mobile number. onError(Message) is not overridden, so listener gets
        // nothing on that path.
        super.onResponse(msg);
        if (listener != null) {
            listener.onError(mobile);
        }
    }

    @Override
    protected void onSuccess(Message msg) {
        super.onSuccess(msg);

        ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
        if (listener != null) {
            // The listener receives the unencrypted password given to the constructor, not the
            // value that was sent.
            listener.onSuccess(mobile, userId, password);
        }
        holder.reset();
    }

    @Override
    protected String buildRequest() throws ApiException {
        String url = ApiUrls.SMS_REGISTER;
        // Only the encrypted form is posted; the password field itself is left unchanged.
        String p = CryptoUtils2.encrypt(password);
        Map<String, Object> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("password", p);
        params.put("userid", userId);
        params.put("p_code", pCode);
        params.put("p_area", pArea);
        return sendMultipart(url, params, null);
    }

    @Override
    protected String handleResponse(String response, Message msg) throws ApiException {
        return super.parseResponse(response, msg);
    }

    public interface Callback {
        public void onSuccess(String mobile, int userId, String password);

        public void onError(String mobile);
    }
}
