/*
 * Shows a pull-to-refresh, paged list of hot square works. When the activity is created it first
 * fills the list from the cached response stored under key 18, then asks the server for page 0.
 * Pulling down repeats the page-0 request, and pulling up requests from lastPage. Each result
 * replaces the list when its start is 0 and appends to it otherwise, and a nonzero end in the
 * result becomes the next load-more start. getInstance hands out one shared instance, and
 * removeByRankId lets other code drop an entry by rank id.
 */
package cn.qualelor.cartoon.ui.square;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.SquareThemeAdapter;
import cn.qualelor.cartoon.api.ApiCache;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.bean.SquareHotInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.request.HotRequest;
import cn.qualelor.cartoon.ui.base.BaseFragment;

import com.maxwin.view.PullXListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotFragment extends BaseFragment implements View.OnClickListener, PullXListView.IXListViewListener {

	/**
	 * Shared instance handed out by getInstance; volatile so that the double-checked creation
	 * publishes a fully built object to other threads.
	 */
	public static volatile HotFragment instance = null;
	private PullXListView listView;
	private View noNetLayout;
	private SquareThemeAdapter adapter = null;
	private List<SquareHotInfo> items = new ArrayList<SquareHotInfo>();

	/**
	 * Start value for the next onLoadMore(); it is 0 until a request result carries a nonzero end,
	 * and only such a result changes it.
	 */
	int lastPage;
	
	/**
	 * Arguments are set only on a call that finds no instance yet. Later calls return the existing
	 * fragment and ignore content, so the title stays the one from the first call.
	 */
	public static HotFragment getInstance(String content) {
		if (instance == null) {
			synchronized (HotFragment.class) {
				if (instance == null) {
					instance = new HotFragment();
				}
			}
			Bundle args = new Bundle();
			args.putString("fragmenttitle", content);
			instance.setArguments(args);
		}
		return instance;
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Scans the whole list and keeps the last item whose rank id matches, so when several items
	 * share a rank id only that last one is removed. With no match, neither the list nor the
	 * adapter is touched.
	 */
	public void removeByRankId(int rankId) {
		Iterator<SquareHotInfo> it = items.iterator();
		SquareHotInfo info = null;
		while (it.hasNext()) {
			SquareHotInfo tmp = it.next();
			if (tmp.getRank_id() == rankId) {
				info = tmp;
			}
		}
		if (info != null) {
			items.remove(info);
			// The adapter field may be null, so the notify is skipped in that case.
			if ( null != adapter )
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		setPageName("FragmentSquareHot");
		View view = inflater.inflate(R.layout.fragmentsquare_hot, container, false);

		// 初始化基础组件
		bindViews(view);
		
		// Must run after bindViews, because it configures the listView that bindViews looks up. It
		// enables both pull-to-refresh and pull-to-load and registers this fragment for their
		// callbacks.
		initListView();
		
		return view;
	}
	
	private void bindViews( View v ){
		listView = (PullXListView) v.findViewById(R.id.square_list);
		noNetLayout = v.findViewById(R.id.no_net_layout);
	}
	private void initListView() {
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setRefreshTime(StringUtils.formatTime(System.currentTimeMillis()));
		listView.setXListViewListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // Cached data is shown before the network request so the list has content while page 0
        // loads; the request's result later replaces it.
        refreshEmptyState(true);
        requestHot(0, false);
	}
	
	@Override
	public void onClick(View view) {
	}
	@Override
	public void onRefresh() {
		listView.setRefreshTime(StringUtils.formatTime(System.currentTimeMillis()));
		// Start 0 marks a refresh, so the result clears the list instead of appending to it.
		requestHot(0, false);
		
	}
	@Override
	public void onLoadMore() {
		
		// Before any result has set lastPage it is 0, so an early load-more behaves like a refresh
		// and replaces the list.
		requestHot(lastPage, true);
	}

	/**
	 * Reads the cached hot response (key 18) and, when it holds data.data, rebuilds items from it,
	 * with null fields becoming 0 or an empty string. Returns true for any non-empty cache string,
	 * even one that fails to parse, and false only for an empty or null cache.
	 */
	public boolean loadCachedHot() {
		// 加载缓存数据
		String cache = ApiCache.getCache(AppUtils.getAppContext(getActivity())
				.getApiClient(), 18);
		boolean cacheLoaded = false;
		if (!android.text.TextUtils.isEmpty(cache)) {
			try {
				JSONObject jObject = new JSONObject(cache);
				if (jObject.has("data")) {
					JSONObject jdata = jObject.getJSONObject("data");
					if (jdata.has("data")) {
						JSONArray jarray = jdata.getJSONArray("data");
						// Items are collected into a separate list first, so a JSONException
						// partway through leaves the current items untouched.
						ArrayList<SquareHotInfo> newItems = new ArrayList<>();
						SquareHotInfo info = null;
						int length = jarray.length();
						for (int i = 0; i < length; i++) {
							JSONObject jWork = jarray.getJSONObject(i);
							info = new SquareHotInfo();
							info.setId(jWork.isNull("id") ? 0 : jWork.getInt("id"));
							info.setRank_id(jWork.isNull("rank_id") ? 0 : jWork.getInt("rank_id"));
							info.setThubm(jWork.isNull("thumb") ? "" : jWork.getString("thumb"));
							info.setPraise(jWork.isNull("praise") ? 0 : jWork.getInt("praise"));
							info.setAuthor(jWork.isNull("author") ? "" : jWork.getString("author"));
							info.setUserid(jWork.isNull("userid") ? 0 : jWork.getInt("userid"));
							info.setWidth(jWork.isNull("w") ? 0 : jWork.getInt("w"));
							info.setHeight(jWork.isNull("h") ? 0 : jWork.getInt("h"));
							info.setSrc_server_id(jWork.isNull("src_server_id") ? 0 : jWork.getInt("src_server_id"));
							info.setPage_count(jWork.isNull("page_count") ? 0 : jWork.getInt("page_count"));
							info.setDanmu_count(jWork.isNull("danmu_count") ? 0 : jWork.getInt("danmu_count"));
							info.setContent(jWork.isNull("content") ? "" : jWork.getString("content"));
							info.setHead(jWork.isNull("head") ? "" : jWork.getString("head"));
							newItems.add(info);
						}
						items.clear();
						items.addAll(newItems);
						if ( null != adapter )
						adapter.notifyDataSetChanged();
					}
				}
				cacheLoaded = true;
			} catch (JSONException e) {
				e.printStackTrace();
				cacheLoaded = true;
			}
		}
		return cacheLoaded;
	}
	
	/**
	 * Builds a HotRequest for the current user id and the given start, with a callback that merges
	 * the result and stops both list indicators. Nothing is sent when no AppContext is available.
	 */
	protected void requestHot(int start, final boolean hasloadmore) {
		AppContext ac = AppUtils.getAppContext(getActivity());
		if (ac != null) {
			final int id = ac.getUserId();
			HotRequest request = new HotRequest(ac, id, start);
			request.setUiType("FragmentSquareHot");
			request.setCallback(new RequestTask.ResultCallback2() {
				@Override
				public void onResult(Object result, Map<String, Object> params, Map<String, File> files) {
					// The result map carries start, end and list. Example: a refresh (start 0)
					// returning 20 items clears the list and adds all 20; a load-more with start
					// 20 returning 10 items grows it to 30.
					Map<String,Object> reqData = (Map<String, Object>) result;
					int reqStart = (Integer) reqData.get("start");
					int reqEnd = (Integer) reqData.get("end");
					ArrayList<SquareHotInfo> newItems = (ArrayList<SquareHotInfo>) reqData.get("list");
					boolean updatelist = false;
					// A null list on a refresh still clears the items, so stale entries disappear;
					// a null list on a load-more changes nothing.
					if ( null == newItems ){
						if (reqStart == 0) {
							// start为0表示是刷新
							items.clear();
							updatelist = true;
						}
					} else {
						if (reqStart == 0) {
							// start为0表示是刷新
							items.clear();
						}
						items.addAll(newItems);
						updatelist = true;
					}
					if ( updatelist && null != adapter )
					adapter.notifyDataSetChanged();
					listView.stopRefresh();
					listView.stopLoadMore();
					// An end of 0 keeps the old lastPage, so the next onLoadMore() asks for the same start
					// again.
					if (reqEnd != 0) {
						lastPage = reqEnd;
					}
				}
				@Override
				public void onResponse(RequestError error, Map<String, Object> hrparams, Map<String, File> hrfiles) {
					// Every callback stops the refresh and load-more indicators, so the list
					// leaves its loading state whichever callback fires.
					listView.stopRefresh();
					listView.stopLoadMore();
				};
				@Override
				public void onError(ApiException error, Map<String, Object> params, Map<String, File> files) {
					listView.stopRefresh();
					listView.stopLoadMore();
				};
				@Override
				public void onFinished() {
					listView.stopRefresh();
					listView.stopLoadMore();
				}
			});
			request.start();
		}
	}

	/**
	 * The cache is loaded first. Whatever it returns, the list is then shown and the no-network
	 * layout hidden, provided listView has been bound.
	 */
	private void refreshEmptyState(boolean init) {
		if ( loadCachedHot() ){

			showNoNet(false);
		}
		if ( listView != null ){
			showNoNet(false);
		} else {
			showNoNet(true);
		}
	}

	/**
	 * Switches between the list and the no-network layout, changing a visibility only when it is
	 * in the opposite state; a view that is INVISIBLE is left as it is.
	 */
	protected void showNoNet(boolean show) {
		if (show) {
			if (listView.getVisibility() == View.VISIBLE) {
				listView.setVisibility(View.GONE);
			}
			if (noNetLayout.getVisibility() == View.GONE) {
				noNetLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (listView.getVisibility() == View.GONE) {
				listView.setVisibility(View.VISIBLE);
			}
			if (noNetLayout.getVisibility() == View.VISIBLE) {
				noNetLayout.setVisibility(View.GONE);
			}
		}
	}
}
