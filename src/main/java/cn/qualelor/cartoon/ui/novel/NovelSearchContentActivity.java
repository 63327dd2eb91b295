/*
 * Runs the novel search entry screen. On resume or on a network change it either shows the
 * no-network layout, or fetches hot words from the server and reads the stored search history into
 * a flow layout and a list. Hot-word taps, history taps, the search key and suggestion picks each
 * build a NovelSearchResultActivity.SearchParams and hand it to startSearch. startSearch stores
 * the keyword through deleteHistoryItem, may clear the edit box, and opens the result screen.
 * Expanding suggestions swaps the content layout for the suggestion list, and toggleNoNetLayout
 * keeps those views and the background in step with connectivity.
 */
package cn.qualelor.cartoon.ui.novel;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.SearchHistoryIconAdapter;
import cn.qualelor.cartoon.api.NetBroadcastReceiver;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.StatusMessage;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.NovelHotSearch;
import cn.qualelor.cartoon.sortlist.ClearAutoCompleteTextView;
import cn.qualelor.cartoon.sortlist.SearchAutoCompleteHelper;
import cn.qualelor.cartoon.sortlist.SearchEditListeners;
import cn.qualelor.cartoon.sortlist.SearchSuggestHelper;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util.SearchBar;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.widget.FlowLayout;

import com.netlib.http.core.RequestQueue;
import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 小说搜索内容类
 */
public class NovelSearchContentActivity extends BaseActivity implements NetBroadcastReceiver.NetworkListener {
	/**
	 * Serves both as the page name given to setPageName and as the "ui" parameter of the hot-word
	 * request.
	 */
	protected String pageName = "NovelSearchContentActivity";

	protected ClearAutoCompleteTextView searchEdit;
	protected SearchBar searchTypes;
	private RequestQueue requestQueue;
	private RelativeLayout backButton; // 返回按钮
	private View noNetLayout = null; // 无网络显示布局对象
	private View contentLayout = null; // 显示内容对象
	private FlowLayout hotKeyFlow;
	/**
	 * Replaced as a whole on each successful hot-word response and read only by showHotWords.
	 */
	private List<NovelHotSearch> hotSearches = new ArrayList<NovelHotSearch>(); // 热门搜索
	private ListView searchList; // 搜索建议结果列表
	private ListView historyList; // 搜索历史结果列表
	private RelativeLayout historyTitleLayout; // 历史搜索标题布局
	private View freeBackground;
	/**
	 * The same list instance is handed to historyAdapter, so loadHistory refills it in place and
	 * then only has to notify the adapter.
	 */
	private List<StatusMessage> historyItems = new ArrayList<StatusMessage>();
	private SearchHistoryIconAdapter historyAdapter = null;
	private AppContext appContext;
	/**
	 * Static, so this value and the three below are shared across all instances and outlive any
	 * one activity.
	 */
	private static int searchSource = 0;
	private static int searchType;
	private static String searchKeyword;
	private static int searchMode;
	protected View rootView;

	/**
	 * showHotWords reads only index 0, so every hot word gets this one colour.
	 */
	private String[] hotKeyColors = { "#969595" }; // 热词的字体颜色
	/**
	 * Hot-word clicks do nothing while this is true.
	 */
	private boolean clickLocked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName(pageName);
		setContentView(R.layout.activity_novel_search_content);

		appContext = AppUtils.getAppContext(this);
		// Each activity owns its own queue, which loadHotWords uses for its request.
		requestQueue = new RequestQueue(this);
		backButton = (RelativeLayout) findViewById(R.id.back_btn);
		contentLayout = findViewById(R.id.search_content_layout);
		hotKeyFlow = (FlowLayout) findViewById(R.id.hotkey_flowlayout);
		historyList = (ListView) findViewById(R.id.search_history_list);
		historyTitleLayout = (RelativeLayout) findViewById(R.id.rl_history_title);
		freeBackground = findViewById(R.id.free_background);
		View deleteHistory = findViewById(R.id.tv_delete_history);
		// loadHistory runs afterwards and sets the title's visibility again from what storage
		// returns, so the hide here lasts only if storage returns null.
		deleteHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearHistory();
				historyTitleLayout.setVisibility(View.GONE);
				loadHistory();
			}
		});
		noNetLayout = findViewById(R.id.no_net_layout);
		// Tapping the no-network layout retries the whole load.
		noNetLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadContent(true);
			}
		});

		searchList = (ListView) findViewById(R.id.search_list);
		// Must run after historyList and searchList are found, because it binds the adapter to one
		// and passes the other to the auto-complete helper.
		initSearchViews();
		
		// Registered in a static listener list; onDestroy removes it so that list stops calling
		// into a finished activity.
		NetBroadcastReceiver.getListeners().add(this);
	}

	/**
	 * 移除网络回调
	 */
	@Override
	public void onDestroy() {
		NetBroadcastReceiver.getListeners().remove(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume means that, after returning from the result screen, the
		// history shows the keyword that startSearch just stored.
		loadContent(true);
	}

	/**
	 * Returns false when offline and true when the load was started; the hot-word fetch itself
	 * completes asynchronously.
	 */
	protected boolean loadContent(boolean isRefresh) {
		boolean result = true;
		if (AppUtils.getAppContext(this).isNetworkConnected()) {
			toggleNoNetLayout(false);
			loadHotWords();
			loadHistory();
		} else {
			toggleNoNetLayout(true);
			result = false;
		}
		return result;
	}

	/**
	 * 设置无网络布局显示
	 **/
	protected void toggleNoNetLayout(boolean noNetStatus) {
		// Offline branch: content is hidden and the no-network layout is shown, with each
		// visibility checked before it is changed.
		if (noNetStatus) {
			if (contentLayout.getVisibility() == View.VISIBLE) {
				contentLayout.setVisibility(View.GONE);
			}
			if (noNetLayout.getVisibility() == View.GONE) {
				noNetLayout.setVisibility(View.VISIBLE);
			}
			// Closing the suggestions here also resets the background, as a collapse does in
			// onExpand.
			if (searchList.getVisibility() == View.VISIBLE) {
				searchList.setVisibility(View.GONE);
				freeBackground.setBackgroundResource(R.color.search_bg_color);
			}
		} else {
			// Content comes back only while the suggestion list is hidden, so an expanded
			// suggestion list is not covered when the network returns.
			if (contentLayout.getVisibility() == View.GONE
					&& searchList.getVisibility() == View.GONE) {
				contentLayout.setVisibility(View.VISIBLE);
			}
			if (noNetLayout.getVisibility() == View.VISIBLE) {
				noNetLayout.setVisibility(View.GONE);
			}
		}

	}

	public void loadHistory() {
		// Cleared first, so a null result from storage leaves the list empty and hides the title.
		historyItems.clear();
		List<StatusMessage> messages = AppUtils.getAppContext(this).getApiClient()
				.getSearchHistory();
		if (messages != null) {
			historyItems.addAll(messages);
			historyTitleLayout.setVisibility(View.VISIBLE);
		} else {
			historyTitleLayout.setVisibility(View.GONE);
		}
		// Sorted by code in descending order, for example codes 3, 7, 5 become 7, 5, 3.
		Collections.sort(historyItems, new SearchHistoryComparator());
		if (historyAdapter != null) {
			historyAdapter.notifyDataSetChanged();
		}
	}

	public void loadHotWords() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ui", pageName);
		params.put("ui_id", 0);
		params.put("userid", 0);
		// The type token tells the request to parse BaseBean<List<NovelHotSearch>>, and onSuccess
		// casts its response to that list.
		HttpRequest3 request = new HttpRequest3(requestQueue, this,
				ApiEndpoints.fictionSearchRecommendUrl,
				1, params,
				new TypeToken<BaseBean<List<NovelHotSearch>>>() {
				}.getType(), false, new HttpRequest3.ApiCallback() {

					@Override
					public void onSuccess(Object response, String message, int total,
							int pageIndex, int pageSize) {
						// Only success updates the words; onResponse and onError are empty, so
						// after a failure the previous hot words stay on screen.
						List<NovelHotSearch> searches = (List<NovelHotSearch>) response;
						hotSearches.clear();
						hotSearches.addAll(searches);
						showHotWords();
					}

					@Override
					public void onResponse(HttpResponse response) {
					}

					@Override
					public void onError(RequestError error) {
					}
				});
		request.setMethod(1);
		request.execute();
	}

	public void showHotWords() {
		// Old children are removed first so that repeated loads from onResume and network changes
		// do not stack duplicate words.
		hotKeyFlow.removeChild();
		/**
		 * 断层列表增加埋点 给每个控件设置监听
		 */
		for (int i = 0; i < hotSearches.size(); i++) {
			// Fresh final copies are made on each pass because the click listener captures them;
			// the event value embeds the 1-based position and the word, for example the second
			// word "abc" gives "搜索小说_热门搜索词_2_abc".
			final HashMap<String, String> eventParams = new HashMap<String, String>();
			final String hotword = hotSearches.get(i).getName();
			// 小说id
			final int hotType = hotSearches.get(i).getId();

			// 点击次数的key
			final int position = i + 1;

			// 点击的位置就为对应的key，这里以i+1
			eventParams.put("搜索小说_热门搜索词", "搜索小说_热门搜索词_"
					+ position + "_" + hotword);

			View view = LayoutInflater.from(this).inflate(
					R.layout.item_searchhotkey, null);

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!clickLocked) {
						MobclickAgent
								.onEvent(
										NovelSearchContentActivity.this,
										"event_search_novel_hot_word_pv",
										eventParams);
						EventTracker.onEvent(NovelSearchContentActivity.this,
								"event_search_novel_hot_word_pv", 102, eventParams);

						// The PV event fires on every click, but the UV event fires only on the
						// first click of the day for this position, type 102 and word;
						// saveHotWordClick stores the time that the next check reads.
						Long longTime = System.currentTimeMillis();
						if (shouldReportUv(position, 102, hotword, longTime)) {

							appContext.getApiClient().saveHotWordClick(position, longTime,
									102, hotword);
							// 上传点击UV
							MobclickAgent
									.onEvent(
											NovelSearchContentActivity.this,
											"event_search_novel_hot_word_uv", eventParams);

							EventTracker.onEvent(
									NovelSearchContentActivity.this,
									"event_search_novel_hot_word_uv", 102,
									eventParams);
						}
						// The search text is taken from the first child of the inflated item root,
						// so item_searchhotkey must have a LinearLayout root whose first child is
						// the TextView.
						LinearLayout layout = (LinearLayout) v;
						View child = layout.getChildAt(0);
						if (child != null) {
							TextView tv = (TextView) child;
							String searchText = tv.getText().toString();
							searchEdit.setText(searchText);
							openSearchResult(SearchBar.MODE_CHAPTER, hotType);
						}

					}
				}

			});

			TextView searchHotkey = (TextView) view
					.findViewById(R.id.item_hotKeyName);
			searchHotkey.setText(hotSearches.get(i).getName());
			searchHotkey.setTextColor(Color.parseColor(hotKeyColors[0]));
			// 一个完整的热词控件
			hotKeyFlow.addView(view);
		}
	}

	/**
	 * The keyword is read from the edit box, so callers set the text first; hotId is filled only
	 * for MODE_CHAPTER, and history taps pass MODE_DEFAULT with 0.
	 */
	private void openSearchResult(int type, int fictionId) {
		String text = searchEdit.getText().toString();
		NovelSearchResultActivity.SearchParams params = new NovelSearchResultActivity.SearchParams();
		if (type == SearchBar.MODE_CHAPTER) {
			params.hotId = fictionId;
		}
		params.type = type;
		params.keyword = text;
		params.clicked = true;
		startSearch(params,true);
	}

	/**
	 * Returns true when no time is stored (0) or when the stored time is on a different day from
	 * now; for example a click stored yesterday at 23:59 followed by one today gives true, while
	 * one stored earlier today gives false.
	 */
	private boolean shouldReportUv(int position, int type, String hotword,
			Long requestTime) {
		Long lastInTime = appContext.getApiClient().getHotWordClickTime(
				position, type, hotword);

		if (lastInTime.longValue() == 0L
				|| !StringUtils.isSameDay(lastInTime.longValue(), requestTime.longValue())) {
			return true;
		}
		return false;
	}

	/**
	 * Orders history entries by code, largest first.
	 */
	public class SearchHistoryComparator implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			StatusMessage message1 = (StatusMessage) o1;
			StatusMessage message2 = (StatusMessage) o2;
			return message2.getCode() - message1.getCode(); // 先按（从大到小)进行排序，
		}
	}

	public void clearHistory() {
		AppUtils.getAppContext(this).getApiClient().clearSearchHistory();
	}

	/**
	 * Passes the keyword to the API client's saveSearchHistory; startSearch calls it for every
	 * search it runs.
	 */
	public void deleteHistoryItem(String keyword) {
		AppUtils.getAppContext(this).getApiClient().saveSearchHistory(keyword);
	}

	protected void initSearchViews() {
		historyAdapter = new SearchHistoryIconAdapter(this,
				historyItems);
		historyList.setAdapter(historyAdapter);
		// A history tap logs the event, puts the entry's text in the edit box and searches with
		// MODE_DEFAULT.
		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				MobclickAgent.onEvent(NovelSearchContentActivity.this,
						"event_search_novel_history_word");
				EventTracker.onEvent(NovelSearchContentActivity.this,
						"event_search_novel_history_word", 0, null);
				StatusMessage message = (StatusMessage) parent.getAdapter()
						.getItem(position);
				if (message != null) {
					String text = message.getMessage();
					searchEdit.setText(text);
					openSearchResult(SearchBar.MODE_DEFAULT, 0);
					deleteHistoryItem(text);
				}
			}
		});
		findViewById(R.id.tv_back).setOnClickListener(AppUtils.getBackListener(this));
		searchEdit = (ClearAutoCompleteTextView) findViewById(R.id.search_edit);
		searchEdit.setHint("请输入小说名/作者");
		searchEdit.setText("");

		searchEdit
				.setOnClickClearListener(new SearchEditListeners.OnClearListener() {
					@Override
					public boolean onClear() {
						return false;
					}
				});
		// The search key logs the event, hides the keyboard and searches the typed keyword,
		// returning true after starting the search.
		searchEdit
				.setOnClickSearchListener(new SearchEditListeners.OnSearchListener() {
					@Override
					public boolean onSearch(String keyword) {
						MobclickAgent.onEvent(NovelSearchContentActivity.this,
								"event_search_novel_custom_word");
						EventTracker.onEvent(NovelSearchContentActivity.this,
								"event_search_novel_custom_word", 0, null);

						hideKeyboard();
						NovelSearchResultActivity.SearchParams params = new NovelSearchResultActivity.SearchParams();
						params.type = SearchBar.MODE_DEFAULT;
						params.keyword = keyword;
						params.clicked = true;
						startSearch(params,true);
						return true;
					}
				});

		searchEdit.setThreshold(1);

		/**
		 * 输入时显示搜索建议列表
		 */
		final SearchAutoCompleteHelper searchAutoCompleteHelper = new SearchAutoCompleteHelper(
				this, searchEdit, null, searchList,
				1);

		// While online, expanding the suggestions hides the content and whitens the background,
		// and collapsing reverses both; while offline it defers to toggleNoNetLayout(true).
		searchAutoCompleteHelper
				.setExpandListener(new SearchAutoCompleteHelper.ExpandListener() {
					@Override
					public void onExpand(boolean expand) {
						if (appContext.isNetworkConnected()) {
							if (expand) {
								freeBackground
										.setBackgroundResource(R.color.white);
								contentLayout.setVisibility(View.GONE);
							} else {
								contentLayout.setVisibility(View.VISIBLE);
								freeBackground
										.setBackgroundResource(R.color.search_bg_color);
							}
						} else {
							toggleNoNetLayout(true);
						}

					}
				});
		searchAutoCompleteHelper
				.setSuggestSelectListener(new SearchSuggestHelper.SuggestSelectListener() {

					@Override
					public boolean onSuggestSelected(String name) {
						MobclickAgent.onEvent(NovelSearchContentActivity.this,
								"event_search_novel_proposal_word");
						EventTracker.onEvent(NovelSearchContentActivity.this,
								"event_search_novel_proposal_word", 0, null);

						hideKeyboard();
						NovelSearchResultActivity.SearchParams params = new NovelSearchResultActivity.SearchParams();
						params.type = SearchBar.MODE_DEFAULT;
						params.keyword =name;
						params.clicked = true;
						startSearch(params,true);
						return false;
					}
				});

	}

	/**
	 * Uses the window token of the currently focused view to hide the soft keyboard.
	 */
	public void hideKeyboard() {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),

				InputMethodManager.HIDE_NOT_ALWAYS);
	}
		/**关键词搜索
		 */
	protected void startSearch(NovelSearchResultActivity.SearchParams params,
			boolean history) {
		// A keyword that is empty or fails StringUtils.isEmpty shows a toast and opens nothing;
		// otherwise the keyword is stored, the edit box is cleared when history is true (every
		// caller shown passes true), and the result screen is launched.
		if (!"".equals(params.keyword) && !StringUtils.isEmpty(params.keyword)) {
			if (!StringUtils.isEmpty(params.keyword)) {
				deleteHistoryItem(params.keyword);
				if (history) {
					searchEdit.setText("");
				}
				NovelSearchResultActivity.launch(mThis,params, false);
			}
		} else {
			AppUtils.showToast(mThis, "请输入关键字");
		}
	}

	public static int getSearchSource() {
		return searchSource;
	}

	public static void setSearchSource(int source) {
		NovelSearchContentActivity.searchSource = source;
	}

	public static int getSearchType() {
		return searchType;
	}

	public static void setSearchType(int type) {
		NovelSearchContentActivity.searchType = type;
	}

	public static void setSearchMode(int mode) {
		NovelSearchContentActivity.searchMode = mode;
	}

	public static int getSearchMode() {
		return searchMode;
	}

	public static String getSearchKeyword() {
		return searchKeyword;
	}

	public static void setSearchKeyword(String keyword) {
		if (keyword != null) {
			// Stores a new String copy of the keyword; null is stored as null.
			NovelSearchContentActivity.searchKeyword = new String(keyword);
		} else {
			NovelSearchContentActivity.searchKeyword = null;
		}
	}

	@Override
	public void onNetworkChanged() {
		// Every connectivity change reruns the full load, which toggles between the content and
		// the no-network layout.
		loadContent(true);
	}
}
