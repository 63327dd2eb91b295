/*
 * Calls the transmit endpoint for a user with one caller-supplied value. It uses the base class's
 * URL and parameter handling rather than building a query string itself. The callback overrides
 * only delegate to the base class.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.RequestTask;

/**
 * 最基础的请求，用在只需要调用接口的场景
 * 
 * @package cn.qualelor.cartoon.request
 */
public class PlainRequestTask extends RequestTask {

    /**
     * The user id goes to the base class through setUserId, and the transmit value is stored under
     * the aaa parameter key.
     */
    public PlainRequestTask(Context context, int userId, String transmit) {
        super(context);
        setUserId(userId);

        putParam("aaa", transmit);
    }

    @Override
    protected void onSuccess(Message msg) {
        super.onSuccess(msg);
    }

    @Override
    protected void onError(Message msg) {
        super.onError(msg);
    }

    @Override
    protected void onResponse(Message msg) {
        super.onResponse(msg);
    }

    @Override
    protected String buildRequest() throws ApiException {
        String url = ApiUrls.transmitUrl;
        setUrl(url);
        execute();
        return super.buildRequest();
    }
}
