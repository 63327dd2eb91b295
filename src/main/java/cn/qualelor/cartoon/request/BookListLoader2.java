/*
 * Builds a GET request with the user, position, page and limit as string parameters and runs it
 * through HttpClient. The reply is used only when code is 0 and data.data is an array; then Gson
 * turns that array into beans for onLoaded. A parse exception is only logged, and control still
 * reaches onComplete.
 */
package cn.qualelor.cartoon.request;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.RecommendMoreDetialBean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import java.util.List;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 推荐栏目"更多"(listType 为推荐位)的一页 {data:{end, total, data:[书]}}; 成功回调 onLoaded, 之后总是回调 onComplete。
 */
public class BookListLoader2 {

	public interface LoadListener {
		/** page 为下一页(0 为没有更多), cursor 为本次请求的页, size 为本页条数, total 为总数 */
		void onLoaded(List<RecommendMoreDetialBean> beans, int page, int cursor, int size, int total);

		void onComplete();
	}

	private final AppContext appContext;
	private final int userId;
	private final int page;
	private final int listType;
	private final int limit;
	private final LoadListener listener;

	public BookListLoader2(AppContext appContext, int userId, int page, int listType, int limit, LoadListener listener) {
		this.appContext = appContext;
		this.userId = userId;
		this.page = page;
		this.listType = listType;
		this.limit = limit;
		this.listener = listener;
	}

	public void load() {
		HttpClient.get().url(ApiUrls.TYPE_BOOK_LIST).tag(appContext).addParam("userid", String.valueOf(userId))
				.addParam("type", String.valueOf(listType)).addParam("start", String.valueOf(page))
				.addParam("limit", String.valueOf(limit)).build().execute(new ResultCallback2() {
					@Override
					public void onResponse(String response, int id) {
						try {
							JSONObject json = new JSONObject(response);
							JSONObject data = json.optJSONObject("data");
							// code defaults to -1, so a reply without code is treated as failure;
							// then onLoaded is skipped but onComplete still runs.
							if (json.optInt("code", -1) == 0 && data != null && data.optJSONArray("data") != null) {
								List<RecommendMoreDetialBean> beans = new Gson().fromJson(data.optJSONArray("data").toString(),
										new TypeToken<List<RecommendMoreDetialBean>>() {
										}.getType());
								// Example: asking for page 40 with end 60 calls onLoaded(beans,
								// 60, 40, beans.size(), total).
								listener.onLoaded(beans, data.optInt("end"), page, beans.size(), data.optInt("total"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						listener.onComplete();
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						// Errors give the listener no detail, only onComplete.
						listener.onComplete();
					}
				});
	}
}
