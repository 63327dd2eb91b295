/*
 * Reuses CommentListLoader's request, parsing and callbacks unchanged, overriding only getUrl to
 * fetch the user's own comments; the constructor accepts only MyCommentsCallback.
 */
package cn.qualelor.cartoon.request;

import android.support.v4.app.FragmentActivity;

import cn.qualelor.cartoon.api2.ApiEndpoints;

/**
 * 分页加载我发表的评论
 */
public class CommentLoader extends CommentListLoader {

	public interface MyCommentsCallback extends CommentListCallback {
	}

	public CommentLoader(FragmentActivity activity, int start, int userId, MyCommentsCallback callback) {
		super(activity, start, userId, callback);
	}

	@Override
	protected String getUrl() {
		return ApiEndpoints.commentUserUrl;
	}
}
