/*
 * Loads a work's detail through SquareWorkCall, adding works_id, and hands the callback the data
 * object as JSON text.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;

import cn.qualelor.cartoon.api2.ApiUrls;

import org.json.JSONObject;

/**
 * 作品详情; 回调结果为 data 的 JSON 文本(SquareDetialInfo)
 */
public class WorkDetailLoader extends SquareWorkCall {

    public WorkDetailLoader(Context context, int userId, int workId) {
        super(context, ApiUrls.WORK_DETAIL_URL, userId);
        params.put("works_id", workId);
    }

    @Override
    protected Object result(String body, JSONObject data) {
        // data is {} when the reply lacks it, so the caller gets "{}" rather than null.
        return data.toString();
    }
}
