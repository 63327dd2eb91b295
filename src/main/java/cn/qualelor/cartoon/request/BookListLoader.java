/*
 * Loads one page of a ranking through the RequestTask pipeline: buildRequest fills the URL and
 * parameters, and replies arrive in onSuccess, onResponse or onError. Each path reports to a
 * PopularListener whose methods are all optional no-ops. A successful page gives onProgress, then
 * onLoaded. A reply without data and a rejected reply give onFailure, and a failed request gives
 * onError. type, page and clear are echoed back unchanged so the caller can match the answer to
 * its request, and parseBooks is shared with CartoonListLoader.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.RequestTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按排行标签(label)和周期(type: 0 周榜, 1 月榜, 6 总榜)取一页排行 {data:{end, total, data:[作品]}}。
 * page 为页码(从 0 起), 回调里的 nextPage 为下一页, 0 为没有更多。
 */
public class BookListLoader extends RequestTask {

	public static abstract class PopularListener {
		/** code 为接口返回码(成功为 0), page 为本次请求的页 */
		public void onLoaded(List<CartoonBookDetailInfo> books, int code, int type, int page, int nextPage, boolean clear) {
		}

		/** 收到一页时先报进度: 总数、本页起始位置和本页条数 */
		public void onProgress(Message msg, int total, int offset, int count, boolean fromCache) {
		}

		/** 请求失败(网络或解析) */
		public void onError(Message msg, int code, int type, int page, boolean clear) {
		}

		/** 接口拒绝(返回码不为 0) */
		public void onFailure(Message msg, int code, int type, int page, boolean clear) {
		}
	}

	protected final int label;
	protected final int type;
	protected final int page;
	protected final boolean clear;
	protected final boolean fromCache;
	/**
	 * listener is called without a null check, so it must not be null.
	 */
	protected final PopularListener listener;

	/**
	 * fromCache 只随进度回调交回, 表示调用方把这次结果当作缓存页面的刷新。
	 */
	public BookListLoader(Context context, int label, int type, int page, boolean clear, PopularListener listener,
			boolean fromCache, int userId) {
		super(context);
		setUserId(userId);
		this.label = label;
		this.type = type;
		this.page = page;
		this.clear = clear;
		this.listener = listener;
		this.fromCache = fromCache;
	}

	/**
	 * Subclasses can override this to send the same parameters and use the same parsing against
	 * another URL.
	 */
	protected String rankUrl() {
		return ApiUrls.RANKING_URL;
	}

	@Override
	protected String buildRequest() throws ApiException {
		setUrl(rankUrl());
		putParam("label", label);
		putParam("get_type", type);
		putParam("start", page);
		putParam("home", 0);
		return execute();
	}

	@Override
	protected void onSuccess(Message msg) {
		// The data object is taken from the holder before it is reset; everything after uses that
		// reference.
		ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
		JSONObject data = holder.getJson().optJSONObject("data");
		holder.reset();
		if (data == null) {
			listener.onFailure(msg, ApiResponse2.CODE_ERROR, type, page, clear);
			return;
		}
		List<CartoonBookDetailInfo> books = parseBooks(data.optJSONArray("data"));
		// total falls back to the number of parsed books when the reply has none: 20 books and no
		// total give total 20, offset 0.
		listener.onProgress(msg, data.optInt("total", books.size()), data.optInt("offset"), books.size(), fromCache);
		// data.end becomes nextPage; a reply without end gives 0.
		listener.onLoaded(books, ApiResponse2.CODE_OK, type, page, data.optInt("end"), clear);
	}

	@Override
	protected void onResponse(Message msg) {
		super.onResponse(msg);
		listener.onFailure(msg, ApiResponse2.CODE_ERROR, type, page, clear);
	}

	@Override
	protected void onError(Message msg) {
		super.onError(msg);
		listener.onError(msg, ApiResponse2.CODE_ERROR, type, page, clear);
	}

	/** 作品列表(每项字段同 CartoonBookDetailInfo); array 为空时返回空表 */
	static List<CartoonBookDetailInfo> parseBooks(JSONArray array) {
		// An entry that fails to parse is logged and skipped, so the list can be shorter than the
		// array.
		List<CartoonBookDetailInfo> books = new ArrayList<CartoonBookDetailInfo>();
		for (int i = 0; array != null && i < array.length(); i++) {
			try {
				CartoonBookDetailInfo book = new CartoonBookDetailInfo();
				CartoonBookDetailInfo.parseJson(book, array.getJSONObject(i));
				books.add(book);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return books;
	}
}
