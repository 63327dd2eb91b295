/*
 * Runs a material search for the text in the "searchContent" extra and shows the results in a list
 * that can load more pages. The first request uses start id 0. Each response's "end" is stored in
 * pageEnd and sent as the start id of the next load-more request. A response whose "start" is 0
 * replaces the list; any other start appends to it. An empty first page shows the no-result image.
 */
package cn.qualelor.cartoon.ui.square;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.SearchResultAdapter;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.api2.SearchMaterialItem;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.request.SearchMaterialLoader;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.widget.RefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 素材搜索的结果
 */
public class ColleaguesMaterialSearchActivity extends BaseActivity implements
		View.OnClickListener, RefreshListView.OnRefreshListener {
	public static final String TAG = "ColleaguesMaterialSearchActivity";
	private RelativeLayout backLayout;
	private ImageView noResultImage;
	private RefreshListView refreshListView;
	private SearchResultAdapter searchAdapter;
	/**
	 * Cursor for the next page request, taken from the "end" of the latest successful result.
	 */
	private int pageEnd = 0;
	private String searchContent = "";

	private List<SearchMaterialItem> results = new ArrayList<SearchMaterialItem>();// 结果列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_colleagues_material_search);
		// The launching intent is expected to carry extras with the search text.
		searchContent = getIntent().getExtras().getString("searchContent");
		bindSearchViews(searchContent);
	}

	private void bindSearchViews(String searchContent) {
		Intent intent = new Intent();
		// Sets result code 0 with an empty intent up front, so the caller gets that result
		// whenever this screen finishes.
		setResult(0, intent);
		TextView titleTextView = (TextView) findViewById(R.id.title_txt);
		titleTextView.setText("搜 " + searchContent);

		backLayout = (RelativeLayout) findViewById(R.id.back_layout);
		noResultImage = (ImageView) findViewById(R.id.colleagues_search_no_result);
		refreshListView = (RefreshListView) findViewById(R.id.colleagues_search_result_list);
		searchAdapter = new SearchResultAdapter(
				ColleaguesMaterialSearchActivity.this, results);
		refreshListView.setAdapter(searchAdapter);
		// The first page is requested before the listeners are bound, always with start id 0.
		searchMaterials(searchContent, 0, false);
		bindListeners();
	}

	private void bindListeners() {
		backLayout.setOnClickListener(this);
		refreshListView.setOnRefreshListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_layout:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onLoadingMore() {
		// Continues from the last "end" returned by the server.
		searchMaterials(searchContent, pageEnd, true);
	}

	/**
	 * 素材搜索接口
	 * 
	 * @param searchText
	 *            搜索内容
	 * @param endId
	 *            页面起始id，仅第一次访问传0，之后传返回值end
	 * @param fromLoadMore
	 *            是否用于加载更多
	 */
	private void searchMaterials(String searchText, int endId,
			final boolean fromLoadMore) {
		AppContext ctx = AppUtils.getAppContext(this);
		// No request is sent when no app context is available.
		if (ctx != null) {
			int userId = ctx.getUserId();
			SearchMaterialLoader loader = new SearchMaterialLoader(this, userId,
					searchText, endId);
			loader.setUiType(TAG);

			loader.setCallback(new RequestTask.ResultCallback2() {

				@SuppressWarnings("unchecked")
				@Override
				public void onResult(Object result, Map<String, Object> map,
						Map<String, File> extras) {
					// The loader's result is expected to be a map with "end", "start" and "list"
					// entries.
					Map<String, Object> temp = (Map<String, Object>) result;
					int end = (Integer) temp.get("end");
					int start = (Integer) temp.get("start");
					ArrayList<SearchMaterialItem> list = (ArrayList<SearchMaterialItem>) temp
							.get("list");

					boolean refresh = false;
					if (!list.isEmpty()) {
						refresh = true;
						noResultImage.setVisibility(View.GONE);
						// A start of 0 marks a first page, so old results are dropped; a page with
						// any other start, e.g. 20, is appended after them.
						if (start == 0) {
							results.clear();
						}
						results.addAll(list);
					} else {
						// An empty later page leaves the list and image untouched.
						if (start == 0) {// 第一次请求无结果，清除列表，显示无结果界面
							results.clear();
							noResultImage.setVisibility(View.VISIBLE);
							refresh = true;
						}
					}
					// The adapter is refreshed only when the results list or the no-result state
					// changed.
					if (refresh)
						searchAdapter.notifyDataSetChanged();
					// The footer is hidden on every result and on every failure.
					refreshListView.hideFooterView();
					// An "end" of 0 (last page) sets the cursor back to 0, so the next load-more
					// starts again from the first page.
					pageEnd = end;
				}

				@Override
				public void onResponse(RequestError eResponse,
						Map<String, Object> p, Map<String, File> f) {
					// An error response only hides the footer; the results and pageEnd keep their
					// values.
					refreshListView.hideFooterView();
				}

				@Override
				public void onError(ApiException e, Map<String, Object> p,
						Map<String, File> f) {
					refreshListView.hideFooterView();
				}

				@Override
				public void onFinished() {
				}

			});
			loader.start();
		}
	}

}
