/*
 * Loads pages of report items for the current user and hands them to an IssueView. Paging uses an
 * offset that each successful response replaces with the server's end value.
 */
package cn.qualelor.cartoon.presenter;

import android.content.Context;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.ReportListInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.view.IssueView;

import com.http.HttpClient;
import com.http.builder.RequestBuilder;
import com.http.callback.ResultCallback2;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import okhttp3.Call;

public class ReportListLoader {
	private final Context context;
	private final AppContext appContext;
	/**
	 * Start cursor for the next request; setOffset(0) restarts paging from the top.
	 */
	private int offset = 0;
	private final IssueView listener;
	private int end;
	
	public ReportListLoader(Context context, IssueView listener) {
		this.context = context;
		this.listener = listener;
		appContext = AppUtils.getAppContext(this.context);
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * 加载列表
	 */
	public void loadReports(boolean refresh) {
		// Unsigned POST; request errors are ignored and the view gets no callback.
		RequestBuilder builder = HttpClient.post().url(ApiUrls.REPORT_LIST);
		builder.addParam("userid", appContext.getUserId() + "").addParam("start", offset + "");
		builder.build().execute(new ResultCallback2() {
			@Override
			public void onResponse(String response, int id) {
				parseReports(response, refresh);
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				
			}
		});
	}
	
	/**
	 * Only code 0 is handled. With offset 0 the request sends start=0; a reply with end 20 sets
	 * offset to 20 for the next call. A reply with end 0 makes the last argument true, marking no
	 * more pages.
	 */
	private void parseReports(String response, boolean refresh) {
		if (JsonUtils.getJsonInt(response, "code") == 0) {
			String data = JsonUtils.getJsonString(response, "data");
			end = JsonUtils.getJsonInt(data, "end");
			offset = end;
			String jsonString = JsonUtils.getJsonString(data, "data");
			List<ReportListInfo> list = new Gson().fromJson(jsonString, new TypeToken<List<ReportListInfo>>() {
			}.getType());
			if (listener != null) {
				listener.onIssuesLoaded(list, refresh, offset == 0);
			}
		}
	}
}
