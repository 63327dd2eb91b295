/*
 * Loads one page of the all-time click, recommend or favorite ranking. buildRequest maps rankType
 * to a label through RANK_LABELS and adds the period, page and home flag. onSuccess parses
 * data.data with BookListLoader.parseBooks. Each outcome calls RankLoadCallback with the rankType
 * and emptyList given at construction: onLoaded on success, onFailed when data is missing or
 * onResponse fires, and onError when onError fires.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;
import android.os.Message;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.RequestTask;

import java.util.List;

import org.json.JSONObject;

/**
 * 点击榜、推荐榜、收藏榜(rankType 0/1/2)的一页总榜, start 为页码(从 0 起)。
 */
public class RankLoader extends RequestTask {

	public interface RankLoadCallback {
		void onLoaded(List<CartoonBookDetailInfo> bookList, int rankType, int start, int nextPage, boolean emptyList);

		void onError(Message msg, int rankType, boolean emptyList);

		void onFailed(Message msg, int rankType, boolean emptyList);
	}

	/** 排行类型对应的排行标签: 点击榜 6, 推荐(人气)榜 0, 收藏榜 7 */
	private static final int[] RANK_LABELS = { 6, 0, 7 };
	/** 周期: 总榜 */
	private static final int ALL_TIME = 6;

	private final int rankType;
	private final int start;
	private final boolean emptyList;
	private final RankLoadCallback rankCallback;

	public RankLoader(Context context, int rankType, int start, boolean emptyList, RankLoadCallback rankCallback) {
		super(context);
		this.rankType = rankType;
		this.start = start;
		this.emptyList = emptyList;
		this.rankCallback = rankCallback;
	}

	@Override
	protected String buildRequest() throws ApiException {
		setUrl(ApiUrls.RANKING_URL);
		// Out-of-range types fall back to the first label: rankType 1 gives label 0, while
		// rankType 5 falls back to label 6.
		putParam("label", rankType >= 0 && rankType < RANK_LABELS.length ? RANK_LABELS[rankType] : RANK_LABELS[0]);
		putParam("get_type", ALL_TIME);
		putParam("start", start);
		putParam("home", 0);
		return execute();
	}

	@Override
	protected void onSuccess(Message msg) {
		ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
		JSONObject data = holder.getJson().optJSONObject("data");
		// data is taken out of the holder before reset is called on it.
		holder.reset();
		if (data == null) {
			rankCallback.onFailed(msg, rankType, emptyList);
			return;
		}
		// data.optInt("end") is passed as nextPage and is 0 when absent.
		rankCallback.onLoaded(BookListLoader.parseBooks(data.optJSONArray("data")), rankType, start, data.optInt("end"),
				emptyList);
	}

	@Override
	protected void onResponse(Message msg) {
		// The base handling runs first, then the rank callback.
		super.onResponse(msg);
		rankCallback.onFailed(msg, rankType, emptyList);
	}

	@Override
	protected void onError(Message msg) {
		super.onError(msg);
		rankCallback.onError(msg, rankType, emptyList);
	}
}
