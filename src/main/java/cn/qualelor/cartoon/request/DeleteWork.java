/*
 * Sends the work id as works_id through a SquareWorkCall to the work-delete URL for the user.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;

import cn.qualelor.cartoon.api2.ApiUrls;

/**
 * 作者删除自己的作品
 */
public class DeleteWork extends SquareWorkCall {

    public DeleteWork(Context context, int userId, int workId) {
        super(context, ApiUrls.WORK_DELETE_URL, userId);
        params.put("works_id", workId);
    }
}
