/*
 * Fetches a book's details by id and fills the caller's CartoonBookDetailInfo from the reply. The
 * constructor puts the book id into the extras, and buildRequest reads it back to form a GET URL
 * with the user id. handleResponse extracts the data field through parseDataField. onSuccess
 * parses that string as JSON, caches it and fills the book. listener.onSuccess fires only when
 * both caching and parsing succeed, while onFinish is tied to finishLoading.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书籍详细信息请求
 */
public class BookDetailRequest2 extends RequestTask {
	/**
	 * Supplied by the caller and filled in place by parseFromJson. The same instance is passed to
	 * onSuccess.
	 */
	protected CartoonBookDetailInfo book;
	protected BookDetailCallback listener;
	protected boolean fromCache;
	private int userId;
	private int bookId;

	/**
	 * bookId is kept twice: the "id" extra feeds the URL in buildRequest, and the field is the
	 * cache key in onSuccess.
	 */
	public BookDetailRequest2(Context context, int bookId, CartoonBookDetailInfo book, BookDetailCallback callback, boolean fromCache,  int userId) {
		super(context);
		getExtras().putInt("id", bookId);
		this.listener = callback;
		this.book = book;
		this.fromCache = fromCache;
		this.userId=userId;
		this.bookId=bookId;
	}

	@Override
	protected void onSuccess(Message message) {
		super.onSuccess(message);
		boolean success = false;
		// message.obj is cast to a String here. A non-JSON string throws JSONException, leaving
		// success false so onSuccess is not called.
		String encryptedString = (String) message.obj;
		try {
			JSONObject json = new JSONObject(encryptedString);
			try {
				// 缓存,时间长一点
				AppUtils.getAppContext(context).getImageManager().saveCache(bookId, 1, json.toString(), 120L);
				
				// The cache write keyed by bookId runs first, so a failure there, like one in
				// parseFromJson, lands in the inner catch and suppresses onSuccess.
				book.parseFromJson(json);
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}
		} catch (JSONException e) {
			success = false;
			e.printStackTrace();
		}
		if (success && listener != null) {
			listener.onSuccess(book);
		}
	}

	@Override
	protected void finishLoading() {
		// onFinish runs after the base class's finishLoading work.
		super.finishLoading();
		if (listener != null) {
			listener.onFinish();
		}
	}

	@Override
	protected String buildRequest() throws ApiException {
		// 强加参数
		int cid = getExtras().getInt("id");
		// For bookId 42 and userId 7 this gives bookDetailUrl + "&id=42&ui=0&ui_id=0&userid=7".
		String url = ApiUrls.bookDetailUrl + "&id=" + cid;
		url = sendRequest(url + "&ui=0&ui_id=0&userid="+userId);

		return url;
	}

	@Override
	protected String handleResponse(String text, Message msg) throws ApiException {
		// Uses parseDataField rather than parseResponse, and onSuccess reads message.obj as a
		// String to match.
		return parseDataField(text, msg);
	}

	public interface BookDetailCallback  {
		public void onFinish();

		public void onSuccess(CartoonBookDetailInfo book);
	}

}
