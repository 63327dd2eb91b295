/*
 * Checks a verification code for a user by posting the user id, the code and the device id to the
 * verify-code endpoint, and passes the code to Callback on success. The code is trimmed and the
 * device id read once in the constructor, so both stay fixed for the task.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask;

import java.util.HashMap;
import java.util.Map;

/**
 * 验证码校验
 */
public class VerifyCodeTask extends RequestTask {

    int userId;
    String code;
    String device;

    Callback listener;

    public VerifyCodeTask(Context context, int userId, String code, Callback callback) {
        super(context, true);
        this.userId = userId;
        // code must be non-null. Surrounding whitespace is dropped, so " 1234 " is both sent and
        // reported as "1234".
        this.code = code.trim();
        device = AppUtils.getDeviceId(context);
        this.listener = callback;
    }

    @Override
    protected void onSuccess(Message msg) {
        super.onSuccess(msg);
        ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
        // No part of the response body is checked before onVerified fires.
        if (listener != null) {
            listener.onVerified(code);
        }
        holder.reset();
    }

    @Override
    protected String buildRequest() throws ApiException {
        String url = ApiUrls.VERIFY_CODE;
        Map<String, Object> params = new HashMap<>();
        params.put("userid", userId);
        params.put("code", code);
        params.put("device", device);

        return sendMultipart(url, params, null);
    }

    @Override
    protected String handleResponse(String response, Message msg) throws ApiException {
        return super.parseResponse(response, msg);
    }

    public interface Callback {
        public void onVerified(String code);
    }
}
