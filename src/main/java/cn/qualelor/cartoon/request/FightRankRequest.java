/*
 * Takes BookListLoader's constructor arguments and request flow, changing only the ranking URL and
 * adding one extra parameter.
 */
package cn.qualelor.cartoon.request;

import android.content.Context;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiUrls;

/**
 * 战力榜(按读者贡献)的一页, 与 BookListLoader 相同, 另带上页面传来的榜单标签 extra_label。
 */
public class FightRankRequest extends BookListLoader {

	public static abstract class FightRankCallback extends PopularListener {
	}

	private final int extraLabel;

	public FightRankRequest(Context context, int label, int type, int page, boolean clear, int extraLabel,
			FightRankCallback callback, boolean fromCache, int userId) {
		super(context, label, type, page, clear, callback, fromCache, userId);
		this.extraLabel = extraLabel;
	}

	@Override
	protected String rankUrl() {
		return ApiUrls.RANKING_URL_LABEL_4;
	}

	@Override
	protected String buildRequest() throws ApiException {
		// extra_label is put before delegating, so it is among the params the superclass sends.
		putParam("extra_label", extraLabel);
		return super.buildRequest();
	}
}
