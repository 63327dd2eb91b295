/*
 * Shows search or category results in a paged book list, reading its inputs from the launching
 * intent into a SearchParams that startSearch fills under the same extra keys. Book-type searches
 * go through CategoryBookRequest with the chosen sort order, other types through
 * KeywordSearchRequest, and both append into the shared items list behind the adapter. The loading
 * flag, page and loadedCount are shared state: scrolling to the bottom asks for the next page only
 * while nothing is loading and a count has been recorded. When a search fails or finds nothing,
 * the empty view is shown and a recommendation list can replace the items.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.BookListAdapter;
import cn.qualelor.cartoon.api.BookNavigator;
import cn.qualelor.cartoon.bean.BookPrivateInfo;
import cn.qualelor.cartoon.common.LoginChecker;
import cn.qualelor.cartoon.common.SearchType;
import cn.qualelor.cartoon.loader.BookListRequest;
import cn.qualelor.cartoon.loader.CategoryBookRequest;
import cn.qualelor.cartoon.loader.KeywordSearchRequest;
import cn.qualelor.cartoon.model.BookInfo;
import cn.qualelor.cartoon.sortlist.ClearAutoCompleteTextView;
import cn.qualelor.cartoon.tiaoman.StripManDetailActivity;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.widget.LoadingDialog2;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchResult extends BaseActivity {
	public static final int TYPE_BOOK = 0;
	public static final int TYPE_STRIP = 1;

	/**
	 * Intent extra keys written by startSearch and read back in onCreate; both sides must use the
	 * same names.
	 */
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_TEXT = "text";
	public static final String EXTRA_FROM = "from";
	public static final String EXTRA_CATEGORY = "category";
	public static final String EXTRA_CLICK = "click";
	public static final String EXTRA_LABEL = "label";
	public static final String EXTRA_HOT_ID = "hot_id";

	private RelativeLayout backLayout;
	private ClearAutoCompleteTextView searchEdit;
	private ListView resultList;
	private View noResultLayout;
	private TextView noResultText;

	private ImageView refreshView;

	protected PopupWindow popupWindow;
	protected View typeLayout;
	protected TextView typeText;
	protected LoadingDialog2 loadingDialog;
	private LoginChecker recommendLoader;
	/**
	 * Offset passed to the requests; loadSearch copies loadedCount into it before each request,
	 * and the strip callback also sets it to the returned count.
	 */
	private int page;
	/**
	 * True from the start of a request until one of its finish, failure or cancel callbacks clears
	 * it; it blocks scroll paging and loadRecommend from starting another request meanwhile.
	 */
	private boolean loading = false;
	protected TextView titleView;
	protected RelativeLayout titleLayout;
	/**
	 * Popup entries; the picked position becomes sortType (0, 1 or 2), which is sent to
	 * CategoryBookRequest.
	 */
	private String[] sortNames = { "最近", "人气", "完结" };
	private int columnCount = 3;
	private List<BookInfo> items = new ArrayList<BookInfo>();
	private BookListAdapter resultAdapter;

	private AppContext appContext;

	protected SearchResult.SearchParams params = new SearchResult.SearchParams();
	/**
	 * Count reported by the last loaded callback; zero means nothing counted yet, which isEmpty
	 * uses to stop paging on scroll.
	 */
	private int loadedCount;

	/**
	 * Mutable holder for one search's inputs, carried to a new instance as intent extras by
	 * startSearch.
	 */
	public static class SearchParams {
		public int type = SearchType.TYPE_BOOK;
		public String keyword;
		public int from = 0;
		public int category;
		public boolean click;
		public int label = 0;
		public int hotId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("SearchResult");
		setContentView(R.layout.search_result);
		MobclickAgent.onEvent(this, "event_search_cartoon_total");
		appContext = AppUtils.getAppContext(this);
		Intent intent = getIntent();
		// Missing extras fall back to a book search with zero or false values; the keyword may
		// stay null, which getKeyword turns into an empty string.
		params.type = intent.getIntExtra(EXTRA_TYPE, SearchType.TYPE_BOOK);
		params.keyword = intent.getStringExtra(EXTRA_TEXT);
		params.from = intent.getIntExtra(EXTRA_FROM, 0);
		params.category = intent.getIntExtra(EXTRA_CATEGORY, 0);
		params.click = intent.getBooleanExtra(EXTRA_CLICK, false);
		params.label = intent.getIntExtra(EXTRA_LABEL, 0);
		params.hotId = intent.getIntExtra(EXTRA_HOT_ID, 0);
		backLayout = (RelativeLayout) findViewById(R.id.back_layout);
		backLayout.setOnClickListener(AppUtils.getBackListener(this));

		titleView = (TextView) findViewById(R.id.title_txt);

		resultList = (ListView) findViewById(R.id.book_list);
		noResultLayout = findViewById(R.id.nosearch_result_layout);
		noResultText = (TextView) findViewById(R.id.nosearch_result_txt);
		noResultText.setText("");
		typeLayout = findViewById(R.id.search_result_type);
		typeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first tap only builds the popup through BookNavigator; each later tap shows
				// the existing one below the type label, shifted by the space_10 dimension.
				if (popupWindow == null) {
					popupWindow = BookNavigator.createListPopup(typeLayout, activity, sortNames,
							null, new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									typeText.setText(sortNames[position]);
									// Picking an order different from the current one clears the
									// list and reloads from offset zero; picking the same order
									// again only updates the label and closes the popup.
									if (position == 0 && sortType != 0) {
										sortType = 0;
										resetSearch();
										loadSearch(params, true, false);
									}
									if (position == 1 && sortType != 1) {
										sortType = 1;
										resetSearch();
										loadSearch(params, true, false);
									}
									if (position == 2 && sortType != 2) {
										sortType = 2;
										resetSearch();
										loadSearch(params, true, false);
									}
									popupWindow.dismiss();
								}
							});
				} else {
					float offY = getResources().getDimension(
							R.dimen.space_10);
					float offX = getResources().getDimension(
							R.dimen.space_10);
					popupWindow.showAsDropDown(typeLayout, (int) -offX,
							(int) offY);
				}
			}
		});
		typeText = (TextView) findViewById(R.id.search_result_txt);
		typeText.setText(sortNames[0]);
		// Non-book types hide the sort selector, since sortType is used only by the book request.
		if (getType() == SearchType.TYPE_BOOK) {
			titleView.setText(getKeyword());
		} else {
			typeLayout.setVisibility(View.GONE);
			titleView.setText("搜 " + getKeyword());
		}
		refreshView = (ImageView) findViewById(R.id.recommendRefresh);
		refreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadRecommend();
			}
		});
		recommendLoader = new LoginChecker();

		// User and search types get 4 columns, the book type 5, and any other type keeps the
		// default 3.
		if (getType() == SearchType.TYPE_USER
				|| getType() == SearchType.TYPE_SEARCH) {
			columnCount = 4;
		} else if (getType() == SearchType.TYPE_BOOK) {
			columnCount = 5;
		}
		resultAdapter = new BookListAdapter(this, items, columnCount);
		resultList.setAdapter(resultAdapter);
		// The dialog is closed by a request's finish or cancel callback, or by loadSearch when
		// offline.
		loadingDialog = new LoadingDialog2(activity, true);
		loadingDialog.show();
		noResultLayout.setVisibility(View.GONE);
		// The first load passes the click extra as the strip reset flag, while book searches
		// always reset.
		loadSearch(params, true, params.click);
		resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// This holds on every scroll callback while the last row is visible, and also for
				// an empty list (0 + 0 >= 0), so the isEmpty and loading checks are what keep
				// paging to one request at a time.
				if (firstVisibleItem + visibleItemCount >= totalItemCount) {
					Log.d("search", "on bottom");
					if (!isEmpty() && !loading) {
						loadSearch(params, false, false);
					}
				}
			}
		});
		this.resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps on the no-result page count as a page view every time and as a unique visit
				// at most once per day per slot; slots are 1-based, so position 0 reports slot 1.
				if (noResultLayout.getVisibility() == View.VISIBLE) {
					HashMap<String, String> map = new HashMap<String, String>();
					int interestIndex = position + 1;
					map.put("点击搜索无结果页兴趣点", "搜索无结果兴趣点" + interestIndex);
					MobclickAgent.onEvent(SearchResult.this, "event_notfind_view_interest_pv", map);

					Long currentTime = System.currentTimeMillis();
					if (shouldReportInterest(interestIndex, currentTime)) {
						// Recorded with the same arguments (3, 0, 0) that shouldReportInterest
						// reads back, so the next check sees this time.
						appContext.getEventRecorder().record(interestIndex, currentTime, 3, 0, 0);
						MobclickAgent.onEvent(SearchResult.this, "event_notfind_view_interest_uv", map);
					}
				}
				BookInfo info = (BookInfo) resultAdapter.getItemAt(position);
				// When opened from a detail page (from == 1), the existing detail activity of the
				// matching kind is finished before the new detail is opened.
				if (getFrom() == 1) {
					if (info.getView_type() == 0) {
						ActivityStack.getInstance().finishActivity(BookNewDetailsActivity.class);
					} else {
						ActivityStack.getInstance().finishActivity(StripManDetailActivity.class);
					}
				}
				// View type 0 opens the book detail; any other value opens the strip detail.
				if (info.getView_type() == 0) {
					BookNavigator.openBookDetail(SearchResult.this, info.getId(), false, info);
				} else {
					BookNavigator.openStripDetail(SearchResult.this, info.getId(), false, info);
				}
			}
		});
	}

	// The unique-visit event is sent only when no earlier report time is stored
	// or the stored one does not match the current time.
	private boolean shouldReportInterest(int interestIndex, Long currentTime) {
		// A stored time of 0 means never reported; otherwise a report earlier on the same day, per
		// StringUtils.isSameDay, makes this return false.
		Long uvTimes = appContext.getEventRecorder().getLastTime(interestIndex, 3, 0, 0);
		return uvTimes == 0 || !StringUtils.isSameDay(uvTimes, currentTime);
	}

	/**
	 * Each request starts at the offset held in loadedCount; reset applies only to book searches
	 * and resetStrip only to strip searches, and when offline nothing is requested, the dialog is
	 * closed and a toast is shown.
	 */
	protected void loadSearch(SearchResult.SearchParams params, boolean reset,
			boolean resetStrip) {
		if (AppUtils.getAppContext(this).isNetworkConnected()) {
			setPage(getLoadedCount());
			if (params.type == SearchType.TYPE_BOOK) {
				searchBooks(params, false, reset);
			} else {
				searchStrips(params, false, resetStrip);
			}
		} else {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			AppUtils.showToast(this, "网络连接失败，请检查网络设置", 2000);
		}
	}

	protected void searchBooks(SearchResult.SearchParams params,
			boolean clearInput, final boolean reset) {
		// Restores the type's column count, because loadRecommend switches the adapter to 3.
		resultAdapter.setColumnCount(columnCount);
		CategoryBookRequest task = new CategoryBookRequest(this, params.category,
				sortType, getPage(), reset, new CategoryBookRequest.CategoryBookCallback() {

					@Override
					public void onLoaded(List<BookInfo> results, int page, int total,
							int offset, int count, boolean reset) {
						// Items are cleared only when a reset request answers offset 0, so later
						// pages append; if the callback reports count 20, the next loadSearch sets
						// page to 20.
						if (offset == 0 && reset) {
							items.clear();
						}
						setLoadedCount(count);
						items.addAll(results);
						resultAdapter.notifyDataSetChanged();
						showEmptyState();
					}

					@Override
					public void onFailed() {
						loading = false;
						showEmptyState();
						// Recommendations load only when nothing is listed, and loading is cleared
						// first because loadRecommend will not start while it is set.
						if (items == null || items.isEmpty()) {
							loadRecommend();
						}
					}

					@Override
					public void onFinished() {
						loading = false;
						if (loadingDialog != null && loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
					}

					@Override
					public void onCancelled() {
						loading = false;
						if (loadingDialog != null && loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
					}

				}, params.label);
		task.execute();
		if (clearInput) {
			searchEdit.setText("");
		}
		// Marks the book request in flight until onFailed, onFinished or onCancelled clears it.
		loading = true;
	}

	protected void searchStrips(SearchResult.SearchParams params,
			boolean clearInput, final boolean reset) {
		resultAdapter.setColumnCount(columnCount);
		// When StringUtils.isEmpty reports the keyword empty, no request is made and loading is
		// left unchanged.
		if (!StringUtils.isEmpty(params.keyword)) {
			KeywordSearchRequest task = new KeywordSearchRequest(
					this, getPage(), getType(), params.keyword,
					new KeywordSearchRequest.KeywordSearchCallback() {

						@Override
						public void onLoaded(int offset, List<BookInfo> results,
								int count) {
							// Offset 0 marks a first page: the list is replaced, and an empty
							// first page shows the empty view and asks for recommendations, with
							// loading cleared first so they can start.
							if (offset == 0) {
								items.clear();
								if (results == null || results.size() == 0) {
									showEmptyState();
									loading = false;
									loadRecommend();
								}
							}
							if (results != null) {
								items.addAll(results);
							}
							setLoadedCount(count);
							// Both loadedCount and page take the returned count, so the next
							// scroll request starts from it.
							setPage(count);
							resultAdapter.notifyDataSetChanged();
							loading = false;
						}

						@Override
						public void onPageChanged(int page) {
						}

						@Override
						public void onFailed() {
							loading = false;
							showEmptyState();
							loadRecommend();
						}

						@Override
						public void onFinished() {
							loading = false;
							if (loadingDialog != null
									&& loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}
						}

					}, reset);
			// The hot id is always sent; the user id only when appContext was obtained.
			task.setHotId(getHotId());
			if (appContext != null) {
				task.setUserId(appContext.getUserId());
			}
			task.execute();
			loading = true;
		}
	}

	/**
	 * Replaces the list with a fixed recommendation request, only when no request is loading and
	 * recommendLoader.check passes; markChecked is called before the request starts.
	 */
	protected void loadRecommend() {
		if (!loading && recommendLoader.check(this, false)) {
			recommendLoader.markChecked();
			AppContext appContext = AppUtils.getAppContext(this);
			int userId = appContext.getUserId();
			BookListRequest task = new BookListRequest(appContext, userId,
					2, "[6,7]", 3, new BookListRequest.BookListCallback() {

						@Override
						public void onLoaded(List<BookPrivateInfo> results,
								int type, int pageSize, String searchContext) {
							items.clear();
							items.addAll(results);
							// Recommendations always use 3 columns; the next search request
							// restores columnCount.
							resultAdapter.setColumnCount(3);
							resultAdapter.notifyDataSetChanged();
						}

						@Override
						public void onFinished() {
							loading = false;
						}
					});
			task.execute();
			loading = true;
		}
	}

	protected void showEmptyState() {
		if (items == null || items.isEmpty()) {
			noResultLayout.setVisibility(View.VISIBLE);
			// getKeyword yields an empty string for a null keyword, so the hint never embeds the
			// text "null".
			String hint = "没有找到跟“" + getKeyword();
			hint += "”相关的内容";
			noResultText.setText(hint);
			MobclickAgent.onEvent(this, "event_notfind_view");
		} else {
			noResultLayout.setVisibility(View.GONE);
		}
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(SearchResult.this.getCurrentFocus()
				.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public List<BookInfo> getItems() {
		return items;
	}

	public int getCategory() {
		return params.category;
	}

	public int getFrom() {
		return params.from;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getLoadedCount() {
		return loadedCount;
	}

	public void setLoadedCount(int loadedCount) {
		this.loadedCount = loadedCount;
	}

	/**
	 * Based on loadedCount, not on items: recommendations fill items without changing it, so after
	 * they replace an empty result, scroll paging stays blocked.
	 */
	public boolean isEmpty() {
		return getLoadedCount() == 0;
	}

	public String getKeyword() {
		return params.keyword == null ? "" : params.keyword;
	}

	public int getType() {
		return params.type;
	}

	public int getHotId() {
		return params.hotId;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadingDialog != null) {
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
				// Nulling the dialog makes any callback that arrives after destroy skip its
				// dismiss through the null checks.
				loadingDialog = null;
		}
	}

	/**
	 * Index into sortNames sent to CategoryBookRequest; it starts at 0 to match the label set in
	 * onCreate.
	 */
	private int sortType = 0;

	/**
	 * Zeroes page and loadedCount so the next loadSearch requests offset 0; the adapter is
	 * notified later by the load callback, not here.
	 */
	public void resetSearch() {
		items.clear();
		setPage(0);
		setLoadedCount(0);
	}

	/**
	 * Writes every SearchParams field under the keys onCreate reads; finallyExit is passed through
	 * to AppUtils.startActivity.
	 */
	public static void startSearch(Context context, SearchParams params,
			boolean finallyExit) {
		Intent intent = new Intent(context, SearchResult.class);
		intent.putExtra(SearchResult.EXTRA_TYPE, params.type);
		intent.putExtra(SearchResult.EXTRA_TEXT, params.keyword);
		intent.putExtra(SearchResult.EXTRA_FROM, params.from);
		intent.putExtra(SearchResult.EXTRA_CATEGORY, params.category);
		intent.putExtra(SearchResult.EXTRA_CLICK, params.click);
		intent.putExtra(SearchResult.EXTRA_LABEL, params.label);
		intent.putExtra(SearchResult.EXTRA_HOT_ID, params.hotId);
		AppUtils.startActivity(context, SearchResult.class, intent, finallyExit);
	}
}
