/*
 * Shows paged novel results for either a text search or a tag browse, chosen by the type extra
 * that launch writes and onCreate reads back into searchParams. onCreate builds the list and, for
 * tag mode, a three-way sort popup, then fetches the first page; the scroll listener fetches more
 * when the list bottom is reached. loadResults routes each fetch to loadCategory for tag mode or
 * loadSearch otherwise, and both append to resultList, which the adapter reads. The start and end
 * fields carry the paging cursor: each response's end becomes both, and an end of 0 means no more
 * pages. isLoading is raised when a request is sent and cleared by every callback, so
 * bottom-of-list scrolling cannot stack requests.
 */
package cn.qualelor.cartoon.ui.novel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.NovelDetailAdapter;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.NovelBookCategroyObj;
import cn.qualelor.cartoon.qcbean.NovelBookdetail;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.sortlist.ClearAutoCompleteTextView;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util.SearchBar;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.widget.LoadingDialog;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NovelSearchResultActivity extends BaseActivity {
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_TEXT = "text";
	public static final String EXTRA_FROM = "from";
	public static final String EXTRA_CATEGORY = "category";
	public static final String EXTRA_CLICK = "click";
	public static final String EXTRA_LABEL = "label";
	public static final String EXTRA_HOT_ID = "hot_id";
	protected TextView titleText;
	public static final int SEARCH_TYPE_TEXT = 0;
	public static final int SEARCH_TYPE_TAG = 1;
	protected PopupWindow typePopup;
	protected View typeFilterView;
	protected TextView typeFilterText;
	protected String pageName = "NovelSearchResultActivity";
	/**
	 * Set from loadCategory's replaceList argument and read when its response arrives, so a tag
	 * page starting at 0 clears the old rows only for a fresh load, not for a next page.
	 */
	private boolean replaceOnLoad = false;
	private ClearAutoCompleteTextView searchBox;
	private ListView bookList;
	private View noResultLayout;
	private TextView noResultText;
	private NovelDetailAdapter bookAdapter;
	private boolean isLoading = false;
	/**
	 * Sort labels for the popup; the chosen index is kept in sortIndex and sent as the tag
	 * request's type parameter, so reordering them changes what is requested.
	 */
	private String[] sortOptions = {"最近", "人气", "完结"};
	private RequestQueue requestManager;
	private int displayMode = 3;
	private List<NovelDetailInfo> resultList = new ArrayList<NovelDetailInfo>();
	private PublishCooldown searchHelper;
	/**
	 * Paging cursor: start is the offset sent with the next request and end is the offset the last
	 * response reported; both begin at 0.
	 */
	private int start;
	private int end;
	protected LoadingDialog loadingDialog;
	protected RelativeLayout headerLayout;
	private RelativeLayout backLayout;

	protected SearchParams searchParams = new SearchParams();

	/**
	 * Index into sortOptions for the current tag sort; it changes only through the popup, which
	 * resets paging before reloading.
	 */
	private int sortIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName(pageName);
		setContentView(R.layout.novel_search_result);
		MobclickAgent.onEvent(this, "event_search_novel_total");
		EventTracker.trackEvent(this, "event_search_novel_total", 0, null);

		requestManager = new RequestQueue(this);
		Intent intent = getIntent();
		// Each fallback matches the SearchParams field default, so an intent without these extras
		// behaves like a default SearchParams.
		searchParams.type = intent.getIntExtra(EXTRA_TYPE, SearchBar.MODE_TAG);
		searchParams.keyword = intent.getStringExtra(EXTRA_TEXT);
		searchParams.from = intent.getIntExtra(EXTRA_FROM, 0);
		searchParams.category = intent.getIntExtra(EXTRA_CATEGORY, 0);
		searchParams.clicked = intent.getBooleanExtra(EXTRA_CLICK, false);
		searchParams.label = intent.getIntExtra(EXTRA_LABEL, 0);
		searchParams.hotId = intent.getIntExtra(EXTRA_HOT_ID, 0);
		backLayout = (RelativeLayout) findViewById(R.id.back_layout);
		backLayout.setOnClickListener(AppUtils.getBackClickListener(this));
		titleText = (TextView) findViewById(R.id.title_txt);
		bookList = (ListView) findViewById(R.id.book_list);
		noResultLayout = (View) findViewById(R.id.nosearch_result_layout);
		noResultText = (TextView) findViewById(R.id.nosearch_result_txt);
		noResultText.setText("");
		typeFilterView = findViewById(R.id.search_result_type);
		typeFilterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is built on the first click and kept; later clicks reshow the same
				// popup below the filter view, nudged left and down by space_10.
				if (typePopup == null) {
					typePopup = CartoonHelper.showPopupMenu(typeFilterView,
                            mThis, sortOptions, null, new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> parent,
                                                        View view, int position, long id) {

                                    typeFilterText.setText(sortOptions[position]);

                                    // Each branch reloads only when the picked position differs
                                    // from sortIndex: resetList zeroes start and end, then
                                    // loadResults copies end into start, so the request asks for
                                    // offset 0 with replaceOnLoad set and the reply replaces the
                                    // rows. Picking the current sort only updates the label and
                                    // closes the popup.
                                    if(position == 0)
                                    {
                                        if(sortIndex != 0)
                                        {
                                            sortIndex = 0;
                                            resetList();
                                            loadResults(searchParams, true, false);
                                        }
                                    }
                                    if(position == 1)
                                    {
                                        if(sortIndex != 1)
                                        {
                                            sortIndex = 1;
                                            resetList();
                                            loadResults(searchParams, true, false);
                                        }
                                    }
                                    if(position == 2)
                                    {
                                        if(sortIndex != 2)
                                        {
                                            sortIndex = 2;
                                            resetList();
                                            loadResults(searchParams, true, false);
                                        }
                                    }
                                    typePopup.dismiss();
                                }

                            });
				} else {
					float yOffset = getResources().getDimension(R.dimen.space_10);
                    float xOffset = getResources().getDimension(R.dimen.space_10);
					typePopup.showAsDropDown(typeFilterView, -(int)xOffset, (int) yOffset);
				}
			}
		});
		typeFilterText = (TextView) findViewById(R.id.search_result_txt);
		typeFilterText.setText(sortOptions[sortIndex]);
        // Only tag mode shows the sort filter, since only loadCategory sends sortIndex; other
        // modes title the page with the keyword after a search prefix.
        if (this.getType() == SearchBar.MODE_TAG) {
            typeFilterView.setVisibility(View.VISIBLE);
            titleText.setText(this.getKeyword());
        } else {
            typeFilterView.setVisibility(View.GONE);
            titleText.setText("搜 "+this.getKeyword());
        }
        searchHelper = new PublishCooldown();

			if (this.getType() == SearchBar.MODE_DEFAULT
					|| this.getType() == SearchBar.MODE_CHAPTER) {
				displayMode = 4;
			} else if (this.getType() == SearchBar.MODE_TAG) {
				displayMode = 5;
			}
			// The adapter reads resultList directly, so each change to the list below is followed
			// by notifyDataSetChanged.
			bookAdapter = new NovelDetailAdapter(this, resultList);
			bookList.setAdapter(bookAdapter);
			// Shown before the first load. It is dismissed when a page arrives, when no network is
			// found, on a request or HTTP error, and in onDestroy.
			loadingDialog = new LoadingDialog(mThis, true);
			loadingDialog.show();
			noResultLayout.setVisibility(View.GONE);
			// The first load passes clearList true and the clicked flag from the intent; clicked
			// reaches only loadSearch, where it becomes the click parameter.
			loadResults(searchParams, true, searchParams.clicked);

		bookList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 滚动到底部时加载下一页
				if (firstVisibleItem + visibleItemCount >= totalItemCount) {
					Log.d("search", "on bottom");
					if (!isEnd() && !isLoading) {
						loadResults(searchParams, false, false);
					}
				}
			}
		});
		bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// When from is 1, NovelNewDetailActivity is finished through ActivityStack before
				// the tapped book's detail opens.
				if (getFrom() == 1) {
					ActivityStack.getInstance().finishActivity(
							NovelNewDetailActivity.class);
				}
				NovelDetailInfo novelDetailInfo = bookAdapter.getBook(position);
				CartoonHelper.openNovelDetail(NovelSearchResultActivity.this,"" + novelDetailInfo.getBookid(), false, novelDetailInfo);
			}

		});
	}

	/**
	 * Sends one page request if the network is up; otherwise it dismisses the loading dialog and
	 * shows a toast without touching the list. Example: after a page reporting end 20, the next
	 * request asks for start 20; after resetList both are 0, so the first page is requested.
	 * clearList reaches only loadCategory, as its replaceList.
	 */
	protected void loadResults(SearchParams pm, boolean clearList,
			boolean clicked) {
		AppContext ctx = AppUtils.getAppContext(this);
		if (ctx.isNetworkConnected()) {
			// 从上一页的结束位置继续加载
			this.setStart(this.getEnd());
			if (pm.type == SearchBar.MODE_TAG) {
				loadCategory(pm, false, clearList);
			} else {
				loadSearch(pm, false, clicked);
			}
		} else {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			AppUtils.showToast(this, "网络连接失败，请检查网络设置", 2000);
		}
	}

	/**
	 * Requests one page of books for the tag in pm.category, sorted by sortIndex, from offset
	 * start. The reply's own start decides clearing: at 0 with replaceOnLoad set the list is
	 * replaced, otherwise rows are appended.
	 */
	protected void loadCategory(final SearchParams pm, final boolean clearSearchBox,
			final boolean replaceList) {
		this.replaceOnLoad = replaceList;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ui", pageName);
		params.put("ui_id", 0);
		params.put("userid", AppUtils.getAppContext(this).getUserId());
		params.put("tag", pm.category);
		params.put("type", this.sortIndex);
		params.put("label_type", 0x0);
		params.put("start", start);
		HttpRequest3 req = new HttpRequest3(requestManager, this,
				ApiEndpoints.tagBookUrl, 1, params,
				new TypeToken<BaseBean<NovelBookCategroyObj>>() {
				}.getType(), false, new HttpRequest3.ApiCallback() {

			
			@Override
			public void onSuccess(Object result, String uuid, int requestType,
					int responseType, int requestId) {
				List<NovelDetailInfo> data = ((NovelBookCategroyObj) result)
						.getData();
				// This local shadows the field: it is the offset the server says the page begins
				// at, not the cursor.
				int start = ((NovelBookCategroyObj) result).getStart();
				int end = ((NovelBookCategroyObj) result)
						.getEnd();
				if (start == 0) {
					if (replaceOnLoad) {
						resultList.clear();
					}
				}
				
				// Both cursor fields take the returned end, so the next scroll load continues
				// there, and an end of 0 stops paging through isEnd.
				setEnd(end);
				setStart(end);
				resultList.addAll(data);

				bookAdapter.notifyDataSetChanged();
				// Shows the no-result panel if the list is still empty after this page, and hides
				// it otherwise.
				updateEmptyState();

				isLoading = false;
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

			}

			
			@Override
			public void onHttpError(HttpResponse error) {
				isLoading = false;
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}

			
			@Override
			public void onRequestError(RequestError error) {
				isLoading = false;
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

			}
		});
		req.setMaxRetries(1);
		req.execute();


		if (clearSearchBox) {

			searchBox.setText("");
		}
		// Set after execute; each of the three callbacks clears it when the reply or error comes
		// back.
		isLoading = true;
	}

	/**
	 * Requests one page of text search results from offset start; nothing is sent for a null or
	 * empty keyword, and isLoading then stays as it was. Unlike loadCategory, a reply whose start
	 * is 0 always clears the list.
	 */
	protected void loadSearch(final SearchParams pm, final boolean clearList,
			final boolean clicked) {

		// Being offline only refreshes the empty-state panel here; it does not stop the request
		// below.
		if (!AppUtils.getAppContext(mThis).isNetworkConnected()) {
			this.updateEmptyState();
		}

		if (!StringUtils.isEmpty(pm.keyword)) {

			Map<String, Object> params = new HashMap<String, Object>();
			// Chapter mode also sends hotId, read from the hot_id extra.
			if(getType() == SearchBar.MODE_CHAPTER)
			{
				params.put("hot_id", getHotId());
			}
			params.put("ui", pageName);
			params.put("ui_id", 0);
			params.put("userid", AppUtils.getAppContext(this).getUserId());
			String keyword = "";

			// If the UTF-8 encoding threw, the content parameter would be sent as an empty string.
			try {
				/* 对输入值进行编码 */
				keyword = java.net.URLEncoder.encode(pm.keyword, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			params.put("content", keyword);
			params.put("start", start);
			// click is 1 only for the first load of an intent whose click extra is true; scroll
			// and sort loads pass false.
			params.put("click", clicked ? 1 : 0);
			HttpRequest3 req = new HttpRequest3(requestManager, this,
					ApiEndpoints.searchListUrl, 1, params,
					new TypeToken<BaseBean<NovelBookdetail>>() {
					}.getType(), false, new HttpRequest3.ApiCallback() {

				
				@Override
				public void onSuccess(Object result, String uuid,
						int requestType, int responseType, int requestId) {
					List<NovelDetailInfo> data = ((NovelBookdetail) result)
							.getData();
					int start = ((NovelBookdetail) result).getStart();
					int end = ((NovelBookdetail) result)
							.getEnd();
					// A first page clears old rows; when that page is also empty, updateEmptyState
					// sees the cleared list and shows the no-result message.
					if (start == 0) {
						resultList.clear();

						if (data == null || data.size() == 0) {
							updateEmptyState();
						}
					}

					// Any empty page, first or later, shows the no-more toast.
					if (data == null || data.size() == 0) {
						AppUtils.showShortToast(NovelSearchResultActivity.this,
								"没有更多了");
					}
					if (data != null) {
						resultList.addAll(data);
					}
					// The returned end becomes the cursor, as in loadCategory, so an end of 0 ends
					// scroll loading.
					setEnd(end);
					setStart(end);
					bookAdapter.notifyDataSetChanged();

					isLoading = false;
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}

				}

				
				@Override
				public void onHttpError(HttpResponse error) {
					isLoading = false;
					// An HTTP error refreshes the empty panel, so a failed first search shows the
					// no-result message; a request error does not.
					updateEmptyState();
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
				}

				
				@Override
				public void onRequestError(RequestError error) {
					isLoading = false;
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}

				}
			});
			req.setMaxRetries(1);
			req.execute();
			isLoading = true;
		}
	}

	/**
	 * Shows the panel only when resultList is empty, with a message quoting searchParams.keyword;
	 * a non-empty list hides it.
	 */
	protected void updateEmptyState() {

		if (resultList == null || resultList.isEmpty()) {
			noResultLayout.setVisibility(View.VISIBLE);

			String keyword = "没有找到跟“" + searchParams.keyword;
			keyword += "”相关的内容";
			noResultText.setText(keyword);
		} else {
			noResultLayout.setVisibility(View.GONE);
		}
	}

	public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Flag 0x2 is InputMethodManager.HIDE_NOT_ALWAYS.
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0x2);
	}

	public List<NovelDetailInfo> getResultList() {
		return resultList;
	}

	public int getCategory() {
		return searchParams.category;
	}

	public int getFrom() {
		return searchParams.from;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	/**
	 * An end of 0 means no further page: it is the initial value, the value after resetList, and
	 * what a last reply is taken to report.
	 */
	public boolean isEnd() {
		return this.getEnd() == 0;
	}

	public String getKeyword() {
		return (searchParams.keyword == null) ? "" : searchParams.keyword;
	}

	public int getType() {
		return searchParams.type;
	}

	public int getHotId() {
		return searchParams.hotId;
	}

	/**
	 * Carries one search's inputs from launch to onCreate; the field defaults match the intent
	 * fallbacks in onCreate.
	 */
	public static class SearchParams {

        public int type = SearchBar.MODE_TAG;
        public String keyword;
        public int from = 0;
        public int category;
        public boolean clicked;
        public int label = 0;
        public int hotId;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing the dialog and clearing the reference lets late callbacks skip it through
		// their null checks.
		if (loadingDialog != null) {
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			loadingDialog = null;
		}
	}

	/**
	 * Notifies the adapter at once so the list view sees the cleared list before the reload.
	 */
	public void resetList() {

		resultList.clear();
		bookAdapter.notifyDataSetChanged();
		setStart(0);
		setEnd(0);
		
	}

	/**
	 * Writes each SearchParams field under the extra key that onCreate reads it from, then starts
	 * the activity through AppUtils with the finish flag.
	 */
	public static void launch(Context context, SearchParams pm, boolean finish) {
		Intent intent = new Intent(context, NovelSearchResultActivity.class);
		intent.putExtra(EXTRA_TYPE, pm.type);
		intent.putExtra(EXTRA_TEXT, pm.keyword);
		intent.putExtra(EXTRA_FROM, pm.from);
		intent.putExtra(EXTRA_CATEGORY, pm.category);
		intent.putExtra(EXTRA_CLICK, pm.clicked);
		intent.putExtra(EXTRA_LABEL, pm.label);
		intent.putExtra(EXTRA_HOT_ID, pm.hotId);
		AppUtils.startActivity(context, NovelSearchResultActivity.class, intent, finish);
    }
}
