/*
 * Reports a comment by POSTing user, comment, reason and the optional mode, page type, source and
 * type to REPORT_COMMENT through HttpRequest2. Outcomes are shown only as toasts. Success shows a
 * fixed text; an error shows the server message when present and a fixed failure text otherwise.
 * Optional values left unset are sent as 0.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.widget.Toast;

import com.netlib.http.core.HttpResponse;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.http.HttpRequest2;

/**
 * 举报一条评论: 用户、评论、举报原因(序号), 可带页面类型与来源; 结果以提示显示。
 */
public class ReportCommentTask {

	private final Context context;
	private final int userId;
	private final Object commentId;
	private final int reason;
	private int mode;
	private int pageType;
	private int source;
	private int type;

	public ReportCommentTask(Context context, int userId, Object commentId, int reason) {
		this.context = context;
		this.userId = userId;
		this.commentId = commentId;
		this.reason = reason;
	}

	/** 评论所在的模块: 0 漫画, 1 条漫, 2 小说 … */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setPageType(int pageType) {
		this.pageType = pageType;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Fields are read when execute runs, so setters must be called before it to affect the
	 * request.
	 */
	public void execute() {
		HttpRequest2 request = new HttpRequest2(context, null, new HttpRequest2.SuccessCallback() {
			@Override
			public void onSuccess(Object data) {
				Toast.makeText(context, "举报成功", Toast.LENGTH_SHORT).show();
			}
		});
		request.setUrl(ApiUrls.REPORT_COMMENT);
		request.addParam("userid", userId);
		request.addParam("commentid", commentId);
		request.addParam("reason", reason);
		request.addParam("mode", mode);
		request.addParam("page_type", pageType);
		request.addParam("source", source);
		request.addParam("type", type);
		request.setPost(true);
		request.setErrorCallback(new HttpRequest2.ErrorCallback() {
			@Override
			public void onError(HttpResponse response) {
				// Falls back to the fixed text when either the response or its message is null.
				Toast.makeText(context, response != null && response.getMessage() != null ? response.getMessage()
						: "举报失败", Toast.LENGTH_SHORT).show();
			}
		});
		request.execute();
	}

	/**
	 * start and start2 both just call execute.
	 */
	public void start() {
		execute();
	}

	public void start2() {
		execute();
	}
}
