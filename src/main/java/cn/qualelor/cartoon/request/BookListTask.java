/*
 * buildRequest posts the book id, the except flag, type and start to the author-books URL, and
 * handleResponse passes the reply to parseResponse. onSuccess parses data.data into
 * CartoonBookDetailInfo objects with parseFromJson and reports them with data.end. A rejected
 * reply and a failed request both give onError with msg.what as the code. On each path the
 * listener, when set, gets onComplete right after.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.ApiResponse2.ResponseHolder;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.RequestTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作者的其他作品，分页；isExcept 为真时不含 id 这部作品
 */
public class BookListTask extends RequestTask {

	private int bookId;
	private boolean isExcept;
	private int type;
	private int start;
	private Listener listener;
	private boolean isFirstPage;

	public BookListTask(Context context, int userId, int bookId, boolean isExcept, int type, int start,
			Listener listener, boolean isFirstPage) {
		super(context);
		setUserId(userId);
		this.bookId = bookId;
		this.isExcept = isExcept;
		this.type = type;
		this.start = start;
		this.listener = listener;
		this.isFirstPage = isFirstPage;
	}

	@Override
	protected String buildRequest() throws ApiException {
		setUrl(ApiEndpoints.authorBooksUrl);
		putParam("bid", bookId);
		// The flag is sent as 1 or 0.
		putParam("except", isExcept ? 1 : 0);
		putParam("type", type);
		putParam("start", start);
		return execute();
	}

	@Override
	protected String handleResponse(String body, Message msg) throws ApiException {
		return parseResponse(body, msg);
	}

	@Override
	protected void onSuccess(Message msg) {
		super.onSuccess(msg);
		ResponseHolder holder = (ResponseHolder) msg.obj;
		List<CartoonBookDetailInfo> books = new ArrayList<CartoonBookDetailInfo>();
		int end = 0;
		try {
			JSONObject json = holder.getJson();
			// Without a data key the page is empty and end stays 0; a parse error keeps the books
			// read so far.
			if (json.has("data")) {
				JSONObject data = json.getJSONObject("data");
				end = data.optInt("end");
				JSONArray array = data.optJSONArray("data");
				for (int i = 0; array != null && i < array.length(); i++) {
					CartoonBookDetailInfo info = new CartoonBookDetailInfo();
					info.parseFromJson(array.getJSONObject(i));
					books.add(info);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		holder.reset();
		if (listener != null) {
			// hasMore is end != 0 and index is end. For example, start 20 with end 40 gives
			// hasMore true, pageCursor 20 and index 40, while end 0 gives hasMore false. unUsed is
			// always false.
			listener.onSuccess(books, books.size(), end != 0, start, end, false, isFirstPage);
			listener.onComplete();
		}
	}

	@Override
	protected void onResponse(Message msg) {
		super.onResponse(msg);
		if (listener != null) {
			// The code passed is msg.what.
			listener.onError(msg, msg.what, isFirstPage);
			listener.onComplete();
		}
	}

	@Override
	protected void onError(Message msg) {
		super.onError(msg);
		if (listener != null) {
			listener.onError(msg, msg.what, isFirstPage);
			listener.onComplete();
		}
	}

	public interface Listener {
		/**
		 * @param pageCursor 本页的起点
		 * @param index 下一页的起点
		 */
		void onSuccess(List<CartoonBookDetailInfo> bookList, int size, boolean hasMore, int pageCursor,
				int index, boolean unUsed, boolean isFirstPage);

		void onError(Message msg, int code, boolean isFirstPage);

		void onComplete();
	}
}
