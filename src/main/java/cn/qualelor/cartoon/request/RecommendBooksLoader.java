/*
 * Loads recommended books for the given areas through HttpRequest2 and hands them to
 * RecommendCallback.onLoaded, with the next page, the requested count as page size, and the title.
 * Each delivered body is also written to ApiCache under CACHE_ID + type. When the request fails
 * and setUseCache(true) was called, that stored body is parsed instead. onFailure covers unusable
 * bodies and failed requests without a usable cache, and onFinish follows the request's finish
 * listener.
 */
package cn.qualelor.cartoon.request;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api.ApiCache;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.BookPrivateInfo;
import cn.qualelor.cartoon.http.HttpRequest2;

/**
 * 推荐书: 按推荐位(areas, 如 "[6,7]")取 count 本, 可按当前书推荐; 可用上次的结果兜底。
 */
public class RecommendBooksLoader {

	/**
	 * Base of the cache key, e.g. type 3 reads and writes key 63.
	 */
	private static final int CACHE_ID = 60;

	public static abstract class RecommendCallback {
		/** 书、下一页、每页数、推荐位名称 */
		public abstract void onLoaded(List<BookPrivateInfo> books, int nextPage, int pageSize, String title);

		public void onFailure() {
		}

		public void onFinish() {
		}
	}

	private final AppContext app;
	private final int userId;
	private final int type;
	private final String areas;
	private final int count;
	private final int bookId;
	private final RecommendCallback callback;
	private boolean useCache;

	public RecommendBooksLoader(AppContext app, int userId, int type, String areas, int count, int bookId,
			RecommendCallback callback) {
		this.app = app;
		this.userId = userId;
		this.type = type;
		this.areas = areas;
		this.count = count;
		this.bookId = bookId;
		this.callback = callback;
	}

	public RecommendBooksLoader(AppContext app, int userId, int type, String areas, int count,
			RecommendCallback callback) {
		// Sends bookId 0 when no current book is given.
		this(app, userId, type, areas, count, 0, callback);
	}

	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	/**
	 * Returns true only once onLoaded has been called; false leaves the caller to report failure.
	 */
	private boolean deliver(String body) {
		try {
			JSONObject json = new JSONObject(body);
			Object d = json.opt("data");
			// Only an absent "data" key stops here. A JSON null becomes the text "null", which
			// Gson reads as null, and that is turned into an empty list below.
			if (d == null) {
				return false;
			}
			List<BookPrivateInfo> books = new Gson().fromJson(d.toString(), new TypeToken<List<BookPrivateInfo>>() {
			}.getType());
			callback.onLoaded(books == null ? new ArrayList<BookPrivateInfo>() : books, json.optInt("end"), count,
					json.optString("title"));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void start() {
		HttpRequest2 request = new HttpRequest2(app, null, new HttpRequest2.SuccessCallback() {
			@Override
			public void onSuccess(Object data) {
				String body = String.valueOf(data);
				if (deliver(body)) {
					// Only bodies that were parsed and delivered are cached, so the cache never
					// holds a reply that deliver rejected.
					ApiCache.writeCache(app.getApiClient(), CACHE_ID + type, body);
				} else {
					callback.onFailure();
				}
			}
		});
		request.setUrl(ApiUrls.BOOK_RECOMMEND_URL);
		request.addParam("userid", userId);
		request.addParam("type", type);
		request.addParam("type_var", areas);
		request.addParam("num", count);
		request.addParam("bookid", bookId);
		request.setErrorCallback(new HttpRequest2.ErrorCallback() {
			@Override
			public void onError(com.netlib.http.core.HttpResponse response) {
				// Without setUseCache(true) the cache is not read and the failure is reported
				// directly.
				String cached = useCache ? ApiCache.readCache(app.getApiClient(), CACHE_ID + type) : null;
				if (cached == null || !deliver(cached)) {
					callback.onFailure();
				}
			}
		});
		request.setOnFinishListener(new HttpRequest2.OnFinishListener() {
			@Override
			public void onFinish() {
				callback.onFinish();
			}
		});
		request.execute();
	}

	/**
	 * Same as start.
	 */
	public void execute() {
		start();
	}
}
