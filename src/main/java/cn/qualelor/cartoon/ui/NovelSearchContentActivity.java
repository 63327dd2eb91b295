/*
 * Search entry screen for novels. On each resume and network change it either shows a no-network
 * layout, or fetches hot search words from the server and reloads search history from the local
 * database. Hot words are shown as tappable labels in a flow layout and history as a list. Typed
 * input goes through an autocomplete helper whose suggestion list hides the hot and history
 * content while it is open. Every search path ends in startSearch, which rejects blank keywords,
 * removes the keyword from stored history and launches the result screen.
 */
package cn.qualelor.cartoon.ui;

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
import cn.qualelor.cartoon.adapter.HistoryAdapter;
import cn.qualelor.cartoon.api.NetBroadcastReceiver;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.model.SearchHistoryItem;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.NovelHotSearch;
import cn.qualelor.cartoon.search.SearchType;
import cn.qualelor.cartoon.sortlist.AutoCompleteHelper;
import cn.qualelor.cartoon.sortlist.AutoCompleteListeners;
import cn.qualelor.cartoon.sortlist.ClearAutoCompleteTextView;
import cn.qualelor.cartoon.sortlist.ProposalController;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.widget.FlowLayout;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself in the receiver's static listener list in onCreate and removes itself in
 * onDestroy, so onNetChange only reaches live instances.
 */
public class NovelSearchContentActivity extends BaseActivity  implements
		NetBroadcastReceiver.NetworkChangeListener {

	protected View rootView;
	private RequestQueue requestHelper;
	private RelativeLayout backButton;

	protected ClearAutoCompleteTextView searchEdit;
	protected SearchType searchMode;
	protected String uiName = "NovelSearchContentActivity";
	private View noNetLayout = null;
	private View searchContentLayout = null;
	private ListView historyList;
	private ListView searchResultList;
	private FlowLayout hotKeyLayout;
	/**
	 * Hot words from the last successful request. Each success replaces the whole list, and
	 * showHotKeys reads it by index.
	 */
	private List<NovelHotSearch> searchlistItems = new ArrayList<NovelHotSearch>();
	/**
	 * The history adapter holds this same list instance, so loadHistory clears and refills it
	 * rather than reassigning the field.
	 */
	private List<SearchHistoryItem> searchHistorylistItems = new ArrayList<SearchHistoryItem>();
	private HistoryAdapter adapter = null;
	private AppContext appContext;
	private RelativeLayout historyTitleLayout;

	/**
	 * Only index 0 is read, so every hot word label gets this color.
	 */
	private String[] bgColors = { "#969595" };


	/**
	 * When true, hot word taps return before any analytics event or search runs.
	 */
	private boolean clickSwitch = false;
	/**
	 * Its background is white while suggestions are shown and the search background color
	 * otherwise.
	 */
	private View freeBackground;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUiName(uiName);
		setContentView(R.layout.activity_novel_search_content);
		appContext = AppUtils.getAppContext(this);
		requestHelper = new RequestQueue(this);
		backButton = (RelativeLayout) findViewById(R.id.back_btn);
		searchContentLayout = findViewById(R.id.search_content_layout);
		hotKeyLayout = (FlowLayout) findViewById(R.id.hotkey_flowlayout);
		historyList = (ListView) findViewById(R.id.search_history_list);
		freeBackground = findViewById(R.id.free_background);
		historyTitleLayout = (RelativeLayout) findViewById(R.id.rl_history_title);
		// Clearing the database alone would leave the adapter showing old rows, so history is
		// reloaded right after.
		View view = findViewById(R.id.iv_delete_history);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearHistory();
				loadHistory();
			}
		});
		noNetLayout = findViewById(R.id.no_net_layout);
		// Tapping the no-network layout retries. refreshContent stays in no-network mode if the
		// device is still offline.
		noNetLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshContent(true);
			}
		});
		searchResultList = (ListView) findViewById(R.id.search_list);
		// Must run after historyList and searchResultList are found, since it attaches the adapter
		// and the autocomplete helper to them.
		initSearchViews();
		NetBroadcastReceiver.getListeners().add(this);

	}

	@Override
	public void onDestroy() {
		// Removed before super.onDestroy so a network change during teardown does not reach this
		// instance.
		NetBroadcastReceiver.getListeners().remove(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads hot words and history on every resume, so changes to stored history made while
		// away are shown.
		refreshContent(true);
	}

	/**
	 * When offline, switches to the no-network layout and returns false. Otherwise it restores the
	 * content, starts both loads and returns true.
	 */
	protected boolean refreshContent(boolean force) {
		AppContext app = AppUtils.getAppContext(this);
		if (app.isNetworkConnected()) {
			setNoNetMode(false);
			loadHotSearch();
			loadHistory();
		} else {
			setNoNetMode(true);
			return false;
		}
		return true;
	}

	/**
	 * Changes visibility only where the current state differs from the target.
	 */
	protected void setNoNetMode(boolean noNet) {
		if (noNet) {
			if (searchContentLayout.getVisibility() == View.VISIBLE) {
				searchContentLayout.setVisibility(View.GONE);
			}
			if (noNetLayout.getVisibility() == View.GONE) {
				noNetLayout.setVisibility(View.VISIBLE);
			}
			if (searchResultList.getVisibility() == View.VISIBLE) {
				searchResultList.setVisibility(View.GONE);
				// The background is reset only when the suggestion list was visible, undoing the
				// white set when suggestions opened.
				freeBackground.setBackgroundResource(R.color.search_bg_color);
			}
		} else {
			// Going online, the content layout is reshown only if the suggestion list is also
			// hidden, so open suggestions are not covered.
			if (searchContentLayout.getVisibility() == View.GONE
					&& searchResultList.getVisibility() == View.GONE) {
				searchContentLayout.setVisibility(View.VISIBLE);
			}
			if (noNetLayout.getVisibility() == View.VISIBLE) {
				noNetLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null result from the database hides the history title. A non-null but empty list still
	 * shows it.
	 */
	public void loadHistory() {
		searchHistorylistItems.clear();
		List<SearchHistoryItem> historylist = AppUtils.getAppContext(this).getDbManager().getSearchHistory();
		if (historylist != null) {
			searchHistorylistItems.addAll(historylist);
			historyTitleLayout.setVisibility(View.VISIBLE);
		} else {
			historyTitleLayout.setVisibility(View.GONE);
		}
		// Sorted by descending id, so ids 3, 7, 5 become 7, 5, 3.
		Collections.sort(searchHistorylistItems, new DescendingIdComparator());
		// The adapter exists only after initSearchViews; the null check covers any earlier call.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Request errors are ignored, so the hot words already shown stay in place. On success the
	 * list is replaced and the flow layout is rebuilt.
	 */
	public void loadHotSearch() {
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("ui", uiName);
		parms.put("ui_id", 0);
		parms.put("userid", 0);

		HttpRequest2 req = new HttpRequest2(requestHelper, this, ApiUrls.NOVEL_HOT_SEARCH, 1,
				parms, new TypeToken<BaseBean<List<NovelHotSearch>>>() {
				}.getType(), false, new HttpRequest2.HttpCallback() {
					@Override
					public void onRequestError(RequestError info) {
					}

					@Override
					public void onResponseError(HttpResponse reso) {
					}

					@Override
					public void onSuccess(Object result, String rawJsonResponse,
							int cacheMinute, int statusCode, int timestamp) {
						// The cast relies on the type token above, which makes the parsed payload
						// a list of hot search entries.
						List<NovelHotSearch> hotItems = (List<NovelHotSearch>) result;
						searchlistItems.clear();
						searchlistItems.addAll(hotItems);
						showHotKeys();
					}
				});
		req.setRequestType(1);
		req.execute();
	}

	/**
	 * Returns rhs id minus lhs id, which gives descending order. For ids 2 and 9 it returns 9 - 2
	 * = 7 > 0, so 2 sorts after 9.
	 */
	public class DescendingIdComparator implements Comparator<Object> {

		@Override
		public int compare(Object lhs, Object rhs) {
			SearchHistoryItem data = (SearchHistoryItem) rhs;
			SearchHistoryItem data2 = (SearchHistoryItem) lhs;
			return data.getId() - data2.getId();
		}

	}

	public void showHotKeys() {
		hotKeyLayout.clearItems();
		for (int i = 0; i < searchlistItems.size(); i++) {
			// A separate analytics map for each word. Its value embeds the 1-based position and
			// the word, so the second word carries position 2.
			final HashMap<String, String> eventMap = new HashMap<String, String>();
			final String name = searchlistItems.get(i).getName();
			final int hotId = searchlistItems.get(i).getId();
			final int position = i + 1;
			eventMap.put("搜索小说_热门搜索词", "搜索小说_热门搜索词" + "_" + position + "_" + name);
			View hotkeyView = LayoutInflater.from(this).inflate(
					R.layout.item_searchhotkey, null);
			hotkeyView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (clickSwitch) {
						return;
					}
					MobclickAgent.onEvent(NovelSearchContentActivity.this,
							"event_search_novel_hot_word_pv", eventMap);
					// The plain event fires on every tap. The second event and the stored click
					// happen only when shouldCountSearch allows it, which is at most once per day
					// for each position, tag and word.
					Long time = System.currentTimeMillis();
					if (shouldCountSearch(position, 102, name, time)) {
						// Uses the same position, tag and word as the check above, so the next
						// lookup finds this click.
						appContext.getDbManager().saveHotWordClick(position, time, 102, name);
						MobclickAgent.onEvent(NovelSearchContentActivity.this,
								"event_search_novel_hot_word_uv", eventMap);
					}
					// The word is read from the tapped view's first child and placed in the search
					// box before openSearchResult reads the box back.
					LinearLayout layout = (LinearLayout) v;
					View view = layout.getChildAt(0);
					if (view != null) {
						TextView labelView = (TextView) view;
						String hotKeyText = labelView.getText().toString();
						searchEdit.setText(hotKeyText);
						openSearchResult(SearchType.HOT_KEY, hotId);
					}

				}
			});

			View view = hotkeyView.findViewById(R.id.item_hotKeyName);
			TextView label = (TextView) view;
			label.setText(searchlistItems.get(i).getName());
			label.setTextColor(Color.parseColor(bgColors[0]));
			hotKeyLayout.addView(hotkeyView);
		}
	}

	/**
	 * The keyword is taken from the edit box, so callers set its text first. hotId is attached
	 * only for hot-word searches.
	 */
	private void openSearchResult(int sourceTag, int hotId) {

		String newKey = searchEdit.getText().toString();
		NovelSearchResultActivity.SearchParams params = new NovelSearchResultActivity.SearchParams();
		if (sourceTag == SearchType.HOT_KEY)
			params.hotId = hotId;
		params.type = sourceTag;
		params.keyword = newKey;
		params.click = true;
		startSearch(params, true);
	}

	/**
	 * Returns true when no click is stored (time 0) or the stored time falls on a different day
	 * than searchTime; otherwise false.
	 */
	private boolean shouldCountSearch(int position, int sourceTag,
			String condition, Long searchTime) {
		Long time = appContext.getDbManager().getHotWordClickTime(position, sourceTag,
				condition);
		if (time == 0 || !StringUtils.isSameDay(time, searchTime)) {
			return true;
		}
		return false;
	}

	public void clearHistory() {
		AppUtils.getAppContext(this).getDbManager().clearSearchHistory();
	}

	public void deleteHistoryItem(String keyword) {
		AppUtils.getAppContext(this).getDbManager().deleteSearchHistory(keyword);
	}

	protected void initSearchViews() {
		adapter = new HistoryAdapter(this, searchHistorylistItems);
		historyList.setAdapter(adapter);
		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MobclickAgent.onEvent(NovelSearchContentActivity.this,
						"event_search_novel_history_word");
				// The tapped item's keyword is put in the box, searched as a plain keyword, then
				// deleted from stored history.
				SearchHistoryItem shi = (SearchHistoryItem) parent.getAdapter()
						.getItem(position);
				if (shi != null) {
					String key = shi.getKeyword();
					searchEdit.setText(key);
					openSearchResult(SearchType.KEYWORD, 0);
					deleteHistoryItem(key);
				}
			}
		});
		findViewById(R.id.tv_back).setOnClickListener(AppUtils.getBackClickListener(this));
		searchEdit = (ClearAutoCompleteTextView) findViewById(R.id.search_edit);

		searchEdit.setHint("请输入小说名/作者");
		searchEdit.setText("");
		searchEdit
				.setOnClickClearListener(new AutoCompleteListeners.OnClearClickListener() {

					@Override
					public boolean onClear() {
						return false;
					}
				});

		searchEdit
				.setOnClickSearchListener(new AutoCompleteListeners.OnSearchClickListener() {

					@Override
					public boolean onSearch(String keyword) {
						MobclickAgent.onEvent(NovelSearchContentActivity.this,
								"event_search_novel_custom_word");
						hideKeyboard();
						NovelSearchResultActivity.SearchParams params = new NovelSearchResultActivity.SearchParams();
						params.type = SearchType.KEYWORD;
						params.keyword = keyword;
						params.click = true;
						startSearch(params, true);
						return true;
					}
				});

		// A threshold of 1 lets suggestions start from the first typed character.
		searchEdit.setThreshold(1);
		final AutoCompleteHelper helper = new AutoCompleteHelper(this,
				searchEdit, null, searchResultList, 1);

		// While suggestions are open the hot and history content is hidden on a white background;
		// closing restores both. When offline, either change falls back to no-network mode
		// instead.
		helper.setOnStateChangeListener(new AutoCompleteHelper.OnStateChangeListener() {

			@Override
			public void onStateChanged(boolean isOpen) {
				if (appContext.isNetworkConnected()) {
					if (isOpen) {
						freeBackground.setBackgroundResource(R.color.white);
						searchContentLayout.setVisibility(View.GONE);
					} else {
						searchContentLayout.setVisibility(View.VISIBLE);
						freeBackground
								.setBackgroundResource(R.color.search_bg_color);
					}
				} else {
					setNoNetMode(true);
				}
			}
		});

		// Suggestion taps follow the same path as a typed search but send their own analytics
		// event.
		helper.setOnProposalClickListener(new ProposalController.OnProposalClickListener() {

			@Override
			public boolean onProposalClick(String keyword) {
				MobclickAgent.onEvent(NovelSearchContentActivity.this,
						"event_search_novel_proposal_word");
				hideKeyboard();
				NovelSearchResultActivity.SearchParams params = new NovelSearchResultActivity.SearchParams();
				params.type = SearchType.KEYWORD;
				params.keyword = keyword;
				params.click = true;
				startSearch(params, true);
				return false;
			}
		});
	}

	public void hideKeyboard() {
		// Hides the soft keyboard using the window token of the currently focused view.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Empty or whitespace-only keywords show a toast and stop. Otherwise the keyword is removed
	 * from stored history, the box is cleared when clearOldSearch is set, and the result screen is
	 * launched with params.
	 */
	protected void startSearch(NovelSearchResultActivity.SearchParams params, boolean clearOldSearch) {
		if ("".equals(params.keyword) || StringUtils.isBlank(params.keyword)) {
			AppUtils.showToast(activity, "你输入的是空格");
			return;
		}
		if (!StringUtils.isBlank(params.keyword)) {
			deleteHistoryItem(params.keyword);
			if (clearOldSearch) {
				searchEdit.setText("");
			}
			NovelSearchResultActivity.launch(activity, params, false);
		}
	}

	public static int getSearchSource() {
		return searchSource;
	}

	public static void setSearchSource(int searchSource) {
		NovelSearchContentActivity.searchSource = searchSource;
	}

	/**
	 * Static fields are shared by all instances and readable from other classes through the
	 * accessors. They keep their values for the life of the process.
	 */
	private static int searchType;
	private static int pendingId;
	private static String lastKeyword;

	private static int searchSource = 0;

	public static int getSearchType() {
		return searchType;
	}

	public static void setSearchType(int searchType) {
		NovelSearchContentActivity.searchType = searchType;
	}

	public static void setPendingId(int id) {
		NovelSearchContentActivity.pendingId = id;
	}

	public static int getPendingId() {
		return NovelSearchContentActivity.pendingId;
	}

	public static String getLastKeyword() {
		return NovelSearchContentActivity.lastKeyword;
	}

	public static void setLastKeyword(String lastKeyword) {
		if (lastKeyword != null) {
			// Stores a new String with the same characters instead of the passed reference; null
			// clears the field.
			NovelSearchContentActivity.lastKeyword = new String(lastKeyword);
		} else {
			NovelSearchContentActivity.lastKeyword = null;
		}

	}


	@Override
	public void onNetChange() {
		refreshContent(true);

	}

}
