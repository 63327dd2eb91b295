/*
 * Serves a user's read history from the API client's store and requests it from the server's
 * history endpoint. Results reach a ReadHistoryCallback, whose onFinished ends each local load and
 * each failed server request.
 */
package cn.qualelor.cartoon.ui.collect;

import android.content.Context;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.BookHistoryBean;
import cn.qualelor.cartoon.qcbean.NovelReadhistoryInfo;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadHistoryManager {

	public static boolean enabled = true;

	/**
	 * Returns 0 for any arguments.
	 */
	public static int getReadCount(AppContext context, int userId) {
		return 0;
	}

	public static void clearReadHistory(AppContext context, int userId) {
	}

	/**
	 * Deletes each bid from the store in array order. An empty array deletes nothing, and the
	 * result is true in every case.
	 */
	public static boolean removeHistoryItems(AppContext appContext, int[] bids,
			int userId, boolean removeCache) {
		for (int i = 0; i < bids.length; i++) {
			appContext.getApiClient().deleteReadHistory(bids[i], userId);
		}
		return true;
	}

	/**
	 * Sends userid with fixed ui and ui_id values of 0. Failure and error both end with
	 * callback.onFinished.
	 */
	public static void fetchReadHistory(Context context,
			RequestQueue requestQueue, int userId,
			final ReadHistoryCallback callback) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ui_id", 0);
		params.put("ui", 0);
		params.put("userid", userId);

		TypeToken<BaseBean<NovelReadhistoryInfo>> typeToken = new TypeToken<BaseBean<NovelReadhistoryInfo>>() {
		};
		HttpRequest3 request = new HttpRequest3(requestQueue, context,
				ApiEndpoints.viewHistoryUrl, 1,
				params, typeToken.getType(), false, new HttpRequest3.ApiCallback() {

					@Override
					public void onSuccess(Object object, String statusCode,
							int responseCount, int totalCount,
							int requestObjectId) {
					}

					@Override
					public void onFailure(HttpResponse response) {
						callback.onFinished();
					}

					@Override
					public void onError(RequestError error) {
						callback.onFinished();
					}

				});

		request.setPriority(1);
		request.execute();
	}

	/**
	 * Reads synchronously on the calling thread, then calls onHistoryLoaded and onFinished in that
	 * order.
	 */
	public static void loadReadHistory(AppContext context, int userId,
			ReadHistoryCallback callback) {
		final List<BookHistoryBean> bookHistory = queryHistory(context, userId);
		callback.onHistoryLoaded(bookHistory);
		callback.onFinished();
	}

	public static List<BookHistoryBean> queryHistory(AppContext context,
			int userId) {
		return context.getApiClient().getReadHistory(userId);
	}

	public static interface ReadHistoryCallback {
		public abstract void onFinished();

		public abstract void onHistoryLoaded(final List<BookHistoryBean> data);
	}

}
