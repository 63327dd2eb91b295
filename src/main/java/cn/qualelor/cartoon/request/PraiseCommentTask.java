/*
 * Likes one comment: the constructor sets the user id plus commentid and bid parameters,
 * buildRequest sends them to the comment praise URL, and onSuccess passes the unparsed message
 * object straight to callback.onResult.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.RequestTask;

/**
 * 给一条评论点赞; 成功时把应答交给回调的 onResult
 */
public class PraiseCommentTask extends RequestTask {

	public PraiseCommentTask(Context context, int userId, int commentId, int bookId) {
		super(context);
		setUserId(userId);
		putParam("commentid", commentId);
		putParam("bid", bookId);
	}

	@Override
	protected void onSuccess(Message message) {
		super.onSuccess(message);
		if (callback != null) {
			callback.onResult(message.obj, params, files);
		}
	}

	@Override
	protected String buildRequest() throws ApiException {
		setUrl(ApiUrls.COMMENT_PRAISE);
		return execute();
	}
}
