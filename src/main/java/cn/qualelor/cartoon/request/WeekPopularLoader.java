/*
 * Loads one page of the weekly popular list by GET. load sends the page as "start", the limit, the
 * user id and fixed zero filters, signing when signed is true. On code 0 it parses the books with
 * BookListLoader.parseBooks and passes them to onSuccess tagged LIST_WEEK_POPULAR. onComplete
 * follows every response and every error.
 */
package cn.qualelor.cartoon.request;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import java.util.List;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 一周人气的一页(页码从 0 起) {data:{end, data:[作品]}}; 成功回调 onSuccess, 之后总是回调 onComplete。
 */
public class WeekPopularLoader {

	/** 回调里的列表类型: 一周人气 */
	public static final int LIST_WEEK_POPULAR = 1;

	public interface WeekPopularListener {
		void onSuccess(int listType, int currentPage, int nextPage, List<CartoonBookDetailInfo> books);

		void onComplete();
	}

	private final AppContext appContext;
	private final int userId;
	private final int page;
	private final int limit;
	private final boolean signed;
	private final WeekPopularListener listener;

	/**
	 * limit 为每页最多几本(Integer.MAX_VALUE 即由接口决定); signed 为 true 时请求带签名。
	 */
	public WeekPopularLoader(AppContext appContext, int userId, int page, int limit, boolean signed,
			WeekPopularListener listener) {
		this.appContext = appContext;
		this.userId = userId;
		this.page = page;
		this.limit = limit;
		this.signed = signed;
		this.listener = listener;
	}

	public void load() {
		HttpClient.get().url(ApiUrls.HOT_WEEKS_LIST).tag(appContext).addParam("userid", String.valueOf(userId))
				.addParam("label", "0").addParam("get_type", "0").addParam("ui", "0").addParam("ui_id", "0")
				.addParam("home", "0").addParam("start", String.valueOf(page)).addParam("limit", String.valueOf(limit))
				.sign(signed, null).build().execute(new ResultCallback2() {
					@Override
					public void onResponse(String response, int id) {
						try {
							JSONObject json = new JSONObject(response);
							JSONObject data = json.optJSONObject("data");
							// Needs both code 0 and a data object; otherwise onSuccess is skipped,
							// but onComplete still runs.
							if (json.optInt("code", -1) == 0 && data != null) {
								// currentPage echoes the requested page; nextPage is the reply's
								// "end", or 0 when missing.
								listener.onSuccess(LIST_WEEK_POPULAR, page, data.optInt("end"),
										BookListLoader.parseBooks(data.optJSONArray("data")));
							}
						} catch (Exception e) {
							// The catch also covers anything thrown by the listener's onSuccess,
							// so onComplete below still runs.
							e.printStackTrace();
						}
						listener.onComplete();
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						listener.onComplete();
					}
				});
	}
}
