/*
 * Controls a search bar with a popup. Tapping the container shows the popup and the back button
 * hides it. A keyword can come from the edit field's search action, a picked suggestion or the
 * search button; each route calls onSearchSubmitted, hides the keyboard and then calls search.
 * search stores a non-empty keyword, reports it through onKeywordSubmitted and closes the popup.
 * The static startSearch either launches the SearchResult screen or loads a page through
 * CartoonListTask and writes the page counters back into the bar.
 */
package cn.qualelor.cartoon.util;

import android.app.Activity;
import android.view.View;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.request.CartoonListTask;
import cn.qualelor.cartoon.sortlist.ClearAutoCompleteTextView;
import cn.qualelor.cartoon.sortlist.SearchEditListeners;
import cn.qualelor.cartoon.sortlist.SearchSuggestHelper;
import cn.qualelor.cartoon.ui.search.SearchResult;

import java.util.List;

/**
 * 控制漫画列表界面上的搜索条，如弹窗、搜索操作
 * 
 *
 */
public class SearchBar {
	/**
	 * Values for the mode argument, which is passed on as the SearchResult type and the
	 * CartoonListTask mode; only MODE_TAG is final.
	 */
	public static int MODE_DEFAULT = 0;
	public static int MODE_BOOK = 1;
	public static int MODE_AUTHOR = 2;
	public static final int MODE_TAG = 3;
	public static int MODE_CHAPTER = 4;

	public static interface SearchBarCallback {
		public void onPopupToggled(View view);

		public void onLoadFailed();

		public void onNoResults();

		public void onResultsLoaded(List<CartoonBookDetailInfo> cartoonList);

		public void onSearchSubmitted(View view, String keyword);
		
		/**
		 * 输入框中的搜索词被提交（包括搜索按钮、选择历史搜索词）
		 * @param fromUser 是否是用户手动输入
		 */
		public void onKeywordSubmitted(String keyword, boolean fromUser);
	}

	/**
	 * Set once in bindViews. Every listener and startSearch read these fields later.
	 */
	protected Activity activity;
	protected View popupView;
	private View popupContainer;
	protected ClearAutoCompleteTextView searchEdit;
	protected View searchButton;
	protected View backButton;
	protected int mode = MODE_DEFAULT;
	protected SearchBarCallback callback;
	protected SearchSuggestHelper suggestionHelper;

	/**
	 * The last non-empty keyword given to submitSearch; it stays null until one arrives.
	 */
	protected String keyword;

	// 搜索列表分页用
	protected int currentPage;
	/**
	 * Filled from each page CartoonListTask reports; startSearch sends currentPage with the next
	 * request.
	 */
	protected int totalPages;

	/**
	 * Read by bindViews when it builds the SearchSuggestHelper. Only the long constructor sets it;
	 * the short one leaves it at 0.
	 */
	int suggestionLimit;

	public SearchBar(Activity activity, View searchContainer, int threshold, int mode,
			SearchBarCallback callback) {
		bindActivity(activity, searchContainer, threshold, mode, callback);
	}

	public SearchBar(Activity activity, View searchContainer, View popupView, ClearAutoCompleteTextView searchEdit,
			View searchButton, View backButton, int threshold, int mode,int suggestionLimit,
			SearchBarCallback callback) {
		// Must be assigned before bindViews, which hands it to SearchSuggestHelper.
		this.suggestionLimit = suggestionLimit;
		bindViews(activity, searchContainer, popupView, searchEdit, searchButton, backButton, threshold, mode,
				callback);
	}

	/**
	 * 搜索框默认id为“pop_search”、“search_edit”、“pop_search_btn”、“back_btn” 可通过bindViews()来自定义
	 */
	protected void bindActivity(Activity activity, View searchContainer, int threshold, int mode,
			SearchBarCallback callback) {
		// Views are looked up by fixed ids in the activity's layout. If one is missing,
		// findViewById returns null, and bindViews throws a NullPointerException when it touches
		// that view.
		bindViews(activity, searchContainer, activity.findViewById(R.id.pop_search),
				(ClearAutoCompleteTextView) activity.findViewById(R.id.search_edit),
				activity.findViewById(R.id.pop_search_btn), activity.findViewById(R.id.back_btn), threshold, mode,
				callback);
	}

	protected void bindViews(Activity activity, View searchContainer, View popupContainer,
			ClearAutoCompleteTextView popupSearchEdit, View popupSearchBtn, View backBtn, int threshold, int mode,
			SearchBarCallback callback) {
		this.activity = activity;
		this.callback = callback;
		// The outer container becomes popupView, the tap target, while popupContainer is the part
		// whose visibility is toggled.
		this.popupView = searchContainer;
		this.popupContainer = popupContainer;
		this.searchEdit = popupSearchEdit;
		this.searchButton = popupSearchBtn;
		this.backButton = backBtn;
		this.mode = mode;

		// The popup starts hidden, and isPopupShowing reports on this same view.
		this.popupContainer.setVisibility(View.GONE);
		this.popupView.setOnClickListener(new View.OnClickListener() { // 打开搜索弹窗

			@Override
			public void onClick(View v) {
				// A tap while the popup is already showing does nothing.
				if (!isPopupShowing()) {
					SearchBar.this.popupContainer.setVisibility(View.VISIBLE);
				}
			}

		});
		this.backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hidePopup();
			}

		});

		this.searchEdit.setText("");
		this.searchEdit.setOnClickClearListener(new SearchEditListeners.OnClearListener() {

			@Override
			public boolean onClear() {
				return false;
			}

		});
		this.searchEdit.setOnClickSearchListener(new SearchEditListeners.OnSearchListener() {

			@Override
			public boolean onSearch(String keyword) {
				AppUtils.hideKeyboard(SearchBar.this.activity);

				if (SearchBar.this.callback != null) {
					// A null view marks a submission that did not come from the search button; the
					// button passes itself.
					SearchBar.this.callback.onSearchSubmitted(null, keyword);
				}

				SearchBar.this.search(keyword);
				return true;
			}
		});
		this.searchEdit.setThreshold(threshold);

		// suggestionLimit is 0 here unless the long constructor set it first.
		suggestionHelper = new SearchSuggestHelper(activity, popupSearchEdit, null,suggestionLimit);
		suggestionHelper.setSuggestListener(new SearchSuggestHelper.SuggestSelectListener() {

			@Override
			public boolean onSuggestSelected(String keyword) {
				AppUtils.hideKeyboard(SearchBar.this.activity);

				if (SearchBar.this.callback != null) {
					SearchBar.this.callback.onSearchSubmitted(null, keyword);
				}

				SearchBar.this.search(keyword);
				return false;
			}

		});

		this.searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text is read straight from the field. An empty string still triggers
				// onSearchSubmitted, but search then only closes the popup.
				String keyword = SearchBar.this.searchEdit.getText().toString();

				if (SearchBar.this.callback != null) {
					SearchBar.this.callback.onSearchSubmitted(v, keyword);
				}

				AppUtils.hideKeyboard(SearchBar.this.activity);
				SearchBar.this.search(keyword);
			}

		});
	}

	/**
	 * 搜索弹窗是否正在显示
	 */
	public boolean isPopupShowing() {
		return popupContainer.getVisibility() == View.VISIBLE;
	}

	/**
	 * 隐藏搜索弹窗
	 */
	public void hidePopup() {
		popupContainer.setVisibility(View.GONE);
		// Clearing the text on hide means the next opening starts blank.
		searchEdit.setText("");

		AppUtils.hideKeyboard(activity);
	}

	/**
	 * 搜一搜
	 */
	public void search(String keyword) {
		// Always reports the keyword as entered by the user (fromUser true).
		submitSearch(keyword, true);
	}

	/**
	 * 搜一搜
	 */
	public void submitSearch(String keyword, boolean fromUser) {
		// A keyword that StringUtils.isEmpty rejects is neither stored nor reported, but the popup
		// still closes.
		if (!StringUtils.isEmpty(keyword)) {
			this.keyword = keyword;
			if (callback != null) {
				callback.onKeywordSubmitted(keyword, fromUser);
			}
		}

		hidePopup();
	}

	/**
	 * 获得搜索词
	 */
	public String getKeyword() {
		return keyword;
	}
	
	public int getMode() {
		return this.mode;
	}

	public Activity getActivity() {
		return activity;
	}

	public SearchBarCallback getCallback() {
		return callback;
	}

	/**
	 * 更新历史搜索记录的URL
	 */
	public void updateSuggestions(String url) {
		// Passes the new address straight to the suggestion helper, which supplies the history
		// entries.
		suggestionHelper.setSearchUrl(url);
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public int getCurrentPage() {
		return this.currentPage;
	}

	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}

	public int getTotalPages() {
		return this.totalPages;
	}

	/**
	 * 封装一次搜索的加载过程
	 * 
	 * @param newKeyword 要搜索的关键词
	 */
	public static void startSearch(final SearchBar bar, String newKeyword, boolean openNewActivity, boolean logEvent,
			boolean keepPage) {
		// Mode, activity and callback are read once and held in finals for the anonymous callback
		// below.
		final int mode = bar.getMode();
		final Activity activity = bar.getActivity();
		final SearchBarCallback callback = bar.getCallback();
		
		// With openNewActivity, mode goes to SearchResult as its type along with the keyword;
		// currentPage and keepPage are not used on this path.
		if (openNewActivity) {
			SearchResult.SearchParams params = new SearchResult.SearchParams();
			params.type = mode;
			params.keyword = newKeyword;
			SearchResult.launch(activity, params, logEvent);
		} else {
			// In place, the bar's current page, mode and keyword go to CartoonListTask together
			// with keepPage.
			CartoonListTask task = new CartoonListTask(activity, bar.getCurrentPage(), mode, newKeyword, new CartoonListTask.Callback() {

				@Override
				public void onBegin() {
					if (callback != null) {
						callback.onLoadFailed();
					}
				}

				@Override
				public void onPageIndexed(int totalPages) {
				}

				@Override
				public void onEnd() {
				}

				@Override
				public void onLoaded(int currentPage, List<CartoonBookDetailInfo> cartoonList, int totalPages) {
					if (callback != null) {
						// An empty first page (index 0) triggers onNoResults and then
						// onResultsLoaded with the empty list. An empty later page only reaches
						// onResultsLoaded.
						if (currentPage == 0 && cartoonList.isEmpty()) {
							callback.onNoResults();
						}
						callback.onResultsLoaded(cartoonList);
					}
					// The counters are updated even without a callback, so the next startSearch
					// asks for the page the task last reported.
					bar.setCurrentPage(currentPage);
					bar.setTotalPages(totalPages);
				}

			}, keepPage);
			task.start();
		}
	}
}
