/*
 * Posts one view record for a book to the view endpoint through HttpRequest2 and ignores the
 * reply. Each execute builds a fresh request, so calling it twice sends two records.
 */
package cn.qualelor.cartoon.task;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.http.HttpRequest2;

/**
 * 打开一本书阅读时上报一次阅读（书的浏览数加一）；type 1 为小说，chapterId 为 0 时不指定章节
 */
public class BookReadTask {

	private final AppContext appContext;
	private final int bookId;
	private final int chapterId;
	private final int type;

	public BookReadTask(AppContext appContext, int bookId, int chapterId, int type) {
		this.appContext = appContext;
		this.bookId = bookId;
		this.chapterId = chapterId;
		this.type = type;
	}

	public void execute() {
		// The success callback is empty: the response is discarded and nothing reports back to the
		// caller.
		HttpRequest2 request = new HttpRequest2(appContext, null, new HttpRequest2.SuccessCallback() {
			@Override
			public void onSuccess(Object data) {
			}
		});
		request.setUrl(ApiEndpoints.viewBookUrl);
		request.setPost(true);
		// A guest is sent as userid 0 instead of their id.
		request.addParam("userid", appContext.isUserLogged() ? appContext.getUserId() : 0);
		request.addParam("bid", bookId);
		request.addParam("cid", chapterId);
		request.addParam("type", type);
		request.execute();
	}
}
