/*
 * Sends a works_id for a user to the works-favor endpoint through the base class's parameter map
 * and execute path. On success it calls the base callback with a null first argument plus the base
 * params and files, but only when the parsed response reports success.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.RequestTask;

/**
 * 收藏作品
 */
public class WorksFavorTask extends RequestTask {

    public WorksFavorTask(Context context, int userId, int wid) {
        super(context);
        setUserId(userId);
        putParam("works_id", wid);
        setMode(true);
    }

    @Override
    protected void onSuccess(Message msg) {
        super.onSuccess(msg);
        ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
        // A failed response and a missing callback both skip onResult.
        if (holder.getResponse().isSuccess() && callback != null) {
            callback.onResult(null, params, files);
        }
    }

    @Override
    protected String buildRequest() throws ApiException {
        setUrl(ApiUrls.WORKS_FAVOR);
        return super.execute();
    }
}
