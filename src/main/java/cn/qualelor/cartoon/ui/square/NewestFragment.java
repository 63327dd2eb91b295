/*
 * Shows a pull-to-refresh, paged list of the newest square works, each of which may carry several
 * page pictures. When its views are bound it creates the adapter over the shared items list, fills
 * the list from the cached response under key 17, and requests page 0 only when no user is logged
 * in. A refresh requests start 0 and replaces the list; a load-more requests from lastPage and
 * appends, and a nonzero end in a result becomes the next lastPage. Other code reaches the single
 * instance through getInstance to remove an item, add a praise, or clear and reload the list.
 */
package cn.qualelor.cartoon.ui.square;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.SquareNewestAdapter2;
import cn.qualelor.cartoon.api.ApiCache;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.bean.SquareNewstInfo;
import cn.qualelor.cartoon.bean.WorkPic;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.request.NewestRequest;
import cn.qualelor.cartoon.ui.base.BaseFragment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.maxwin.view.XListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewestFragment extends BaseFragment implements
		View.OnClickListener, XListView.IXListViewListener {
	/**
	 * Shared instance handed out by getInstance; volatile so that the double-checked creation
	 * publishes a fully built object to other threads.
	 */
	public static volatile NewestFragment instance = null;

	private AppContext appContext;
	private XListView listView;
	private SquareNewestAdapter2 adapter;
	private boolean imageLoaded;
	private View noNetLayout;
	private List<SquareNewstInfo> items = new ArrayList<>();
	Map<Integer, String> titleCache = new HashMap<Integer, String>();
	
	/**
	 * Arguments are set only on a call that finds no instance yet. Later calls return the existing
	 * fragment and ignore content.
	 */
	public static NewestFragment getInstance(String content) {
		if (instance == null) {
			synchronized (NewestFragment.class) {
				if (instance == null) {
					instance = new NewestFragment();
				}
			}
			
			Bundle args = new Bundle();
			args.putString("fragmenttitle", content);
			instance.setArguments(args);
		}
		return instance;
	}
	/**
	 * Start value for the next onLoadMore(); updated only from a nonzero end in a result.
	 */
	int lastPage;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setPageName("FragmentSquareNewest");
		View view = inflater.inflate(R.layout.fragmentsquare_newest, container,
				false);
		// bindViews reads appContext for its login check, so appContext must be set before
		// bindViews runs.
		appContext = AppUtils.getAppContext(getActivity());
		bindViews(view);
		return view;
	}

	/**
	 * Order matters here. The image loader is initialised before the adapter that shows images,
	 * the adapter is attached before the cache load notifies it, and noNetLayout is found before
	 * initListView gives it a click listener.
	 */
	private void bindViews(View v) {
		listView = (XListView) v.findViewById(R.id.square_newst_list);
		noNetLayout = v.findViewById(R.id.no_net_layout);
		initImageLoader();
		adapter = new SquareNewestAdapter2(getActivity(), items);
		listView.setAdapter(adapter);
		initListView();
		refreshEmptyState(true);
		// 未登录时直接加载最新作品
		if (!appContext.isUserLogged()) {
			// When a user is logged in, nothing is requested here. Only cached items show until
			// onRefresh() or resetAndReload() runs.
			requestNewest(0, false);
		}
	}

	private void initListView() {
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setRefreshTime(StringUtils.formatTime(System.currentTimeMillis()));
		noNetLayout.setOnClickListener(this);
	}

	/**
	 * Initialises the ImageLoader singleton with the library's default configuration before any
	 * image is requested. The option builder sets reset-before-load, disk and memory caching,
	 * exact scaling, RGB_565 decoding, EXIF handling and a 30 ms fade-in.
	 */
	private void initImageLoader() {
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getActivity()));
		com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder;
		builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
		builder.resetViewBeforeLoading(true)
				.cacheOnDisk(true)
				.cacheInMemory(true)
				// 图片缩放方式
				.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
				// 图片格式
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(30));
		builder.build();
	}

	@Override
	public void onRefresh() {
		listView.setRefreshTime(StringUtils.formatTime(System.currentTimeMillis()));
		// Start 0 marks a refresh, so the result clears the list before adding the new items.
		requestNewest(0, false);
	}

	@Override
	public void onLoadMore() {
		// Before any result has set lastPage it is 0, so an early load-more behaves like a
		// refresh.
		requestNewest(lastPage, true);
	}

	@Override
	public void onResume() {
		super.onResume();
		onResumeCheck();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View view) {
		view.getId();
	}
	
	/**
	 * When several items share id, only the last match is removed. The adapter may still be null
	 * here (the fragment not shown yet), so the notify is guarded.
	 */
	public void removeById( int id ){
		Iterator<SquareNewstInfo> it = items.iterator();
		SquareNewstInfo info = null;
		while( it.hasNext() ){
			SquareNewstInfo tmp = it.next() ;
			if ( tmp.getId() == id ){
				info = tmp;
			}
		}
		if ( info != null ){
			items.remove(info);
			if ( null != adapter )
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * Only the first item with this id gets praise + 1 and praised = 1. The adapter, once it
	 * exists, is notified even when no item matched.
	 */
	public void addPraise( int id ){
		if ( items != null ){
			int length = items.size();
			for( int i =0 ; i < length; ++i ){
				if ( items.get(i).getId() == id ){
					items.get(i).setPraise(
							items.get(i).getPraise()+1 );
					items.get(i).setPraised(1);
					break;
				}
			}
			if ( null != adapter )
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The cache is loaded first. Whatever it returns, the list is then shown and the no-network
	 * layout hidden, provided listView has been bound.
	 */
	private void refreshEmptyState(boolean init) {
		if ( loadNewestCache() ){
			showNoNet(false);
		}
		if ( listView != null ){
			showNoNet(false);
		} else {
			showNoNet(true);
		}
	}
	private void onResumeCheck() {
	}

	/**
	 * Empties the list and notifies the adapter at once, so the list shows empty until the page-0
	 * result arrives. Because start 0 also clears the list when the result comes in, no old
	 * entries get mixed in.
	 */
	public void resetAndReload() {
		if ( items != null )
		items.clear();
		requestNewest(0, false);
		if ( null != adapter )
		adapter.notifyDataSetChanged();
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

	/**
	 * Reads the newest-works cache (key 17) and rebuilds items when the JSON holds data.data, with
	 * null fields becoming 0, 0L or an empty string. Returns true for any non-empty cache,
	 * including one that fails to parse, and false for an empty one. refreshEmptyState uses true
	 * to hide the no-network layout.
	 */
	public boolean loadNewestCache() {
		// 加载缓存数据
		String cache = ApiCache.getCache(AppUtils.getAppContext(getActivity())
				.getApiClient(),
				17);
		if (!android.text.TextUtils.isEmpty(cache)) {
			try {
				JSONObject jObject = new JSONObject(cache);
				if (jObject.has("data")) {
					JSONObject jdata = jObject.getJSONObject("data");
					if (jdata.has("data")) {
						JSONArray jarray = jdata.getJSONArray("data");
						// Items are built into a separate list first, so a JSONException at any
						// entry leaves the current items as they were.
						ArrayList<SquareNewstInfo> newItems = new ArrayList<>();
						SquareNewstInfo item = null;
						int length = jarray.length();
						for (int i = 0; i < length; i++) {
							JSONObject jWork = jarray.getJSONObject(i);
							item = new SquareNewstInfo();
							item.setId(jWork.isNull("id") ? 0 : jWork
									.getInt("id"));
							item.setThumb(jWork.isNull("thumb") ? "" : jWork.getString("thumb"));
							item.setPraise(jWork.isNull("praise") ? 0 : jWork.getInt("praise"));
							item.setAuthor(jWork.isNull("author") ? "" : jWork.getString("author"));
							item.setUserid(jWork.isNull("userid") ? 0 : jWork.getInt("userid"));
							item.setTime(jWork.isNull("time") ? 0L : jWork.getLong("time"));
							item.setHead(jWork.isNull("head") ? "" : jWork.getString("head"));
							item.setContent(jWork.isNull("content") ? "" : jWork.getString("content"));
                            item.setPraised(jWork.isNull("praised") ? 0 : jWork.getInt("praised"));
                            item.setSrc_server_id(jWork.isNull("src_server_id") ? 0 : jWork.getInt("src_server_id"));
                        	item.setPage_count(jWork.isNull("page_count") ? 0 : jWork.getInt("page_count"));
                        	item.setDanmu_count(jWork.isNull("danmu_count") ? 0 : jWork.getInt("danmu_count"));
							// work_pic is parsed only when the key exists. If it is present but
							// null or not an array, getJSONArray throws, the whole load is
							// abandoned and the current items stay.
							if (jWork.has("work_pic")) {
								JSONArray pics = jWork.getJSONArray("work_pic");
								ArrayList<WorkPic> wps = new ArrayList<>();
								WorkPic wp = null;
                                int count = pics.length();
								for (int j = 0; j < count; j++) {
									JSONObject jWp = pics.getJSONObject(j);
									wp = new WorkPic();
                                    wp.setId(jWp.isNull("id") ? 0 : jWp.getInt("id"));
									wp.setPage(jWp.isNull("page") ? 0 : jWp.getInt("page"));
									wp.setThumb(jWp.isNull("thumb") ? "" : jWp.getString("thumb"));
                                    wp.setWork_id(jWp.isNull("work_id") ? 0 : jWp.getInt("work_id"));

                                    wp.setSrc_server_id(jWp.isNull("src_server_id") ? 0 : jWp.getInt("src_server_id"));
									wps.add(wp);
								}
								item.setWork_pic(wps);
							}
							// Every cached item gets status 0 and isLocal false, whatever the JSON
							// held.
							item.setStatus(0);
							item.setIsLocal(false);
							newItems.add(item);
						}
						items.clear();
						items.addAll(newItems);
						if ( null != adapter )
						adapter.notifyDataSetChanged();
					}
				}
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
				return true;
			}
		}
		return false;
	}

	protected void requestNewest(int start, final boolean hasloadmore) {
		final AppContext ac = AppUtils.getAppContext(getActivity());
		if (ac != null) {
			final int id = ac.getUserId();
			NewestRequest request = new NewestRequest(ac, id, start);
			request.setUiType("FragmentSquareNewest");
			request.setCallback(new RequestTask.ResultCallback2() {
				@Override
				public void onResult(Object result, Map<String, Object> params, Map<String, File> files) {
					// The result map carries start, end and list. Example: a refresh (start 0)
					// with 20 items clears the list and adds 20; a later load-more with start 20
					// and 10 items makes 30.
					Map<String,Object> reqData = (Map<String, Object>) result;
					int reqStart = (Integer) reqData.get("start");
					int reqEnd = (Integer) reqData.get("end");
					ArrayList<SquareNewstInfo> newItems = (ArrayList<SquareNewstInfo>) reqData.get("list");
					boolean updatelist = false;
					// A null list on a refresh still clears the items; a null list on a load-more
					// changes nothing and skips the notify.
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
					if ( updatelist )
					adapter.notifyDataSetChanged();
					listView.stopRefresh();
					listView.stopLoadMore();
					// An end of 0 keeps the old lastPage, so the next onLoadMore() repeats the same start.
					if ( reqEnd != 0 ){
						//start传下一页
						lastPage = reqEnd;
					}
				}
				@Override
				public void onResponse(RequestError error, Map<String, Object> hrparams, Map<String, File> hrfiles) {
					// Every callback stops both indicators, so the list leaves its loading state
					// whichever callback fires.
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
}
