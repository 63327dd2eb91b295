/*
 * Posts a user's agreement with a tag already on a work, sending the work id and tag id through
 * the shared square-work call.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;

import cn.qualelor.cartoon.api2.ApiUrls;

/**
 * 赞同作品上已有的一个标签(标签次数加一)
 */
public class AddTag extends SquareWorkCall {

    public AddTag(Context context, int userId, int workId, int tagId) {
        super(context, ApiUrls.WORK_TAG_ADD, userId);
        params.put("works_id", workId);
        params.put("tag_id", tagId);
    }
}
