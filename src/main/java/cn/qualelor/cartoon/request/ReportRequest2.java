/*
 * Reports a square work by POSTing userid, works_id and the reason to REPORT_URL through
 * HttpRequest2. Only a toast follows: a fixed success text, or on error the server's message with
 * a fixed fallback. No callback reaches the caller.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.widget.Toast;

import com.netlib.http.core.HttpResponse;

import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.http.HttpRequest2;

/**
 * 举报广场作品: 用户、作品、举报原因(序号)。
 */
public class ReportRequest2 {

	private final Context context;
	private final int userId;
	private final Object workId;
	private final int reason;

	public ReportRequest2(Context context, int userId, Object workId, int reason) {
		this.context = context;
		this.userId = userId;
		this.workId = workId;
		this.reason = reason;
	}

	public void execute() {
		HttpRequest2 request = new HttpRequest2(context, null, new HttpRequest2.SuccessCallback() {
			@Override
			public void onSuccess(Object data) {
				Toast.makeText(context, "举报成功", Toast.LENGTH_SHORT).show();
			}
		});
		request.setUrl(ApiUrls.REPORT_URL);
		request.addParam("userid", userId);
		request.addParam("works_id", workId);
		// The reason index is sent under the "type" key.
		request.addParam("type", reason);
		request.setPost(true);
		request.setErrorCallback(new HttpRequest2.ErrorCallback() {
			@Override
			public void onError(HttpResponse response) {
				Toast.makeText(context, response != null && response.getMessage() != null ? response.getMessage()
						: "举报失败", Toast.LENGTH_SHORT).show();
			}
		});
		request.execute();
	}

	/**
	 * Same as execute.
	 */
	public void start() {
		execute();
	}
}
