/*
 * Sends the tag id through a SquareWorkCall to the tag-delete URL for the given user.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;

import cn.qualelor.cartoon.api2.ApiUrls;

/**
 * 撤回自己贴的(或赞同的)标签
 */
public class DeleteTag extends SquareWorkCall {

    public DeleteTag(Context context, int userId, int tagId) {
        super(context, ApiUrls.WORK_TAG_DELETE, userId);
        params.put("tag_id", tagId);
    }
}
