/*
 * Sends a report for a user to the report endpoint through the base execute path, with
 * setMode(true) set first. onResponse and onError are empty, so the caller hears nothing on
 * failure, and onSuccess only runs the base handling.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.RequestTask;

/**
 * 上报
 */
public class ReportRequest extends RequestTask {

    public ReportRequest(Context context, int userId) {
        super(context);
        setUserId(userId);
        setMode(true);
    }

    @Override
    protected void onResponse(Message msg) {
    }

    @Override
    protected void onError(Message msg) {
    }

    @Override
    protected void onSuccess(Message msg) {
        super.onSuccess(msg);
    }

    @Override
    protected String buildRequest() throws ApiException {
        setUrl(ApiUrls.REPORT_URL);

        return super.execute();
    }

}
