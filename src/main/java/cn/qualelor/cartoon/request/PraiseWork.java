/*
 * Likes a work through SquareWorkCall, adding works_id to its params. result ignores the parsed
 * data object and wraps the full response body in an ApiResponse.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;

import cn.qualelor.cartoon.api2.ApiResponse;
import cn.qualelor.cartoon.api2.ApiUrls;

import org.json.JSONObject;

/**
 * 给作品点赞; 回调结果为 ApiResponse(可能带积分/升级提示)
 */
public class PraiseWork extends SquareWorkCall {

    public PraiseWork(Context context, int userId, int workId) {
        super(context, ApiUrls.WORKS_PRAISE_URL, userId);
        params.put("works_id", workId);
    }

    @Override
    protected Object result(String body, JSONObject data) {
        return new ApiResponse(body);
    }
}
