/*
 * Posts a new tag name for a work and turns the reply's data into the new tag's id.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;

import cn.qualelor.cartoon.api2.ApiUrls;

import org.json.JSONObject;

/**
 * 给作品贴一个新标签; 回调结果为新标签的编号, 参数里带 tag_name
 */
public class AddTagRequest extends SquareWorkCall {

    public AddTagRequest(Context context, int userId, int workId, String tagName) {
        super(context, ApiUrls.WORK_TAG_CREATE, userId);
        params.put("works_id", workId);
        params.put("tag_name", tagName);
    }

    @Override
    protected Object result(String body, JSONObject data) {
        // Replaces tag_name in params with the name the server returned, keeping the sent name
        // when the reply has none.
        params.put("tag_name", data.optString("tag_name", String.valueOf(params.get("tag_name"))));
        // A reply without id yields 0.
        return data.optInt("id");
    }
}
