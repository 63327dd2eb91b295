/*
 * Requests the first page of one home-page slot, limited to limit books, and parses data.data with
 * BookListLoader.parseBooks. Success goes to onLoaded. A reply without data, a rejected reply and
 * a failed request each go to onError; the last two arrive through the notifyResponse and
 * notifyError hooks after their base behaviour.
 */
package cn.qualelor.cartoon.request;

import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.RequestTask;

import java.util.List;

import org.json.JSONObject;

/**
 * 漫画首页一个推荐位(type)的前 limit 本书 {data:{end, total, data:[作品]}}。
 */
public class CartoonListLoader extends RequestTask {

	public static abstract class LoadCallback {
		/** total 为推荐位的书总数, page 为下一页(0 为没有更多) */
		public abstract void onLoaded(List<CartoonBookDetailInfo> items, int total, int page);

		public void onError() {
		}
	}

	private final int type;
	private final int limit;
	private final LoadCallback loadCallback;

	public CartoonListLoader(AppContext context, int userId, int type, int limit, LoadCallback loadCallback) {
		super(context);
		setUserId(userId);
		this.type = type;
		this.limit = limit;
		this.loadCallback = loadCallback;
	}

	@Override
	protected String buildRequest() throws ApiException {
		setUrl(ApiUrls.TYPE_BOOK_LIST);
		putParam("type", type);
		// start is always 0, so later pages are never requested here.
		putParam("start", 0);
		putParam("limit", limit);
		return execute();
	}

	@Override
	protected void onSuccess(Message msg) {
		ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
		JSONObject data = holder.getJson().optJSONObject("data");
		holder.reset();
		if (data != null) {
			List<CartoonBookDetailInfo> items = BookListLoader.parseBooks(data.optJSONArray("data"));
			// total falls back to the item count: 6 books and no total give 6. page is data.end,
			// or 0 when absent.
			loadCallback.onLoaded(items, data.optInt("total", items.size()), data.optInt("end"));
		} else {
			loadCallback.onError();
		}
	}

	@Override
	protected void notifyResponse(RequestError rsp) {
		super.notifyResponse(rsp);
		// loadCallback is not null-checked here or above, so it must be given.
		loadCallback.onError();
	}

	@Override
	protected void notifyError(ApiException e) {
		super.notifyError(e);
		loadCallback.onError();
	}
}
