/*
 * Runs a screen with two modes: a paged list of materials for the current user, and a search mode
 * with live hints and a saved history. onCreate reads the intent flag, builds the views with this
 * activity as every listener, and requests page 0; the list's load-more event then asks for the
 * page held in pageIndex. In search mode, each edit either requests hints for the typed text or,
 * when the text is empty, reloads the history. Submitting a keyword saves it and opens the search
 * results screen; on return, the material list is shown again. searchKeyword is shared between the
 * text watcher and the hint callback so that late hint responses can be dropped.
 */
package cn.qualelor.cartoon.ui.square;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.MaterialListAdapter;
import cn.qualelor.cartoon.adapter.SearchHintAdapter;
import cn.qualelor.cartoon.adapter.SearchHistoryIconAdapter;
import cn.qualelor.cartoon.api2.MaterialItem2;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.api2.StatusMessage;
import cn.qualelor.cartoon.api2.TitleSubtitle;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.request.MaterialListTask;
import cn.qualelor.cartoon.request.MaterialSearchTask;
import cn.qualelor.cartoon.sortlist.ClearAutoCompleteTextView;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.widget.RefreshListView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The activity is the single listener for clicks, focus, text edits, IME actions, list item clicks
 * and list refresh, so each handler tells its source apart by view id or state.
 */
public class ColleaguesMaterialActivity extends BaseActivity implements
		TextWatcher, View.OnClickListener, View.OnFocusChangeListener,
		AdapterView.OnItemClickListener, TextView.OnEditorActionListener,
		RefreshListView.OnRefreshListener {

	/**
	 * The material list; it shows a footer while more data loads, which is hidden after every
	 * loaded page.
	 */
	private RefreshListView bindListeners;
	private View backLayout;
	private RelativeLayout materialLayout;
	private RelativeLayout searchLayout;
	private RelativeLayout searchBtnLayout;
	private RelativeLayout searchBackLayout;
	private ClearAutoCompleteTextView searchEdit;
	private RelativeLayout toSearchBtnLayout;

	public final String logTag = "ColleaguesMaterialActivity";

	private ListView searchHintList;
	private SearchHintAdapter searchHintAdapter;
	private ListView searchHistoryList;
	private SearchHistoryIconAdapter searchHistoryAdapter;
	/**
	 * The page that the next load-more request asks for; it is overwritten after each load from
	 * the server's reply.
	 */
	protected int pageIndex = 0;

	private MaterialListAdapter materialAdapter = null;
	private List<MaterialItem2> materials = new ArrayList<MaterialItem2>();
	private ArrayList<TitleSubtitle> searchHints = new ArrayList<TitleSubtitle>();
	private List<StatusMessage> searchHistory = new ArrayList<StatusMessage>();

	/**
	 * Trimmed, unencoded text of the search box, updated on every edit; hint callbacks compare
	 * against it to tell whether they are still current.
	 */
	private String searchKeyword = "";

	/**
	 * Read once from the intent in onCreate and only passed on to the material adapter.
	 */
	private boolean needRequest = false;

	/**
	 * Orders history entries by code, highest first. The items are cast to StatusMessage, so the
	 * list must hold only that type.
	 */
	public class HistoryOrderComparator implements Comparator<Object> {

		@Override
		public int compare(Object o1, Object o2) {
			StatusMessage item1 = (StatusMessage) o1;
			StatusMessage item2 = (StatusMessage) o2;
			// Example: o1 with code 3 and o2 with code 7 gives 7 - 3 = 4, a positive result, so
			// the entry with code 3 sorts after the one with code 7.
			return item2.getCode() - item1.getCode();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("ColleaguesMaterialActivity");
		setContentView(R.layout.activity_colleagues_material);
		// 获取调用传入的进来的参数
		needRequest = getIntent().getBooleanExtra("isNeedRequest", false);
		initViews();
		// The first load passes false for showEmptyTip; load-more passes true.
		loadMaterials(0, false);
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		TextView title = (TextView) this.findViewById(R.id.title_txt);
		materialLayout = (RelativeLayout) findViewById(R.id.colleagues_material);
		backLayout = findViewById(R.id.back_layout);
		searchLayout = (RelativeLayout) findViewById(R.id.colleagues_material_search);
		searchBtnLayout = (RelativeLayout) findViewById(R.id.colleagues_material_search_btn);
		searchBackLayout = (RelativeLayout) findViewById(R.id.colleagues_material_search_back);
		searchEdit = (ClearAutoCompleteTextView) findViewById(R.id.colleagues_material_search_edit);
		toSearchBtnLayout = (RelativeLayout) findViewById(R.id.colleagues_material_to_search_btn);

		title.setText(R.string.colleagues_material);
		bindListeners = (RefreshListView) this
				.findViewById(R.id.colleagues_material_refresh);
		// The adapter is given the materials list itself, so callbacks that change that list must
		// call notifyDataSetChanged to redraw it.
		materialAdapter = new MaterialListAdapter(this, materials, needRequest);
		bindListeners.setAdapter(materialAdapter);

		searchHintList = (ListView) this
				.findViewById(R.id.colleagues_material_search_hint_list);
		searchHintAdapter = new SearchHintAdapter(this, searchHints);
		searchHintList.setAdapter(searchHintAdapter);

		searchHistoryList = (ListView) this
				.findViewById(R.id.colleagues_material_search_history_list);
		searchHistoryAdapter = new SearchHistoryIconAdapter(this, searchHistory);
		searchHistoryList.setAdapter(searchHistoryAdapter);

		bindListeners();
	}

	/**
	 * 为控件绑定事件
	 */
	private void bindListeners() {

		backLayout.setOnClickListener(this);
		searchBtnLayout.setOnClickListener(this);
		toSearchBtnLayout.setOnClickListener(this);
		searchBackLayout.setOnClickListener(this);
		bindListeners.setOnRefreshListener(this);
		searchEdit.setOnFocusChangeListener(this);
		searchEdit.addTextChangedListener(this);
		searchEdit.setOnEditorActionListener(this);
		searchHistoryList.setOnItemClickListener(this);
		searchHintList.setOnItemClickListener(this);
	}

	// 加载更多数据。
	@Override
	public void onLoadingMore() {
		loadMaterials(pageIndex, true);
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		searchHistoryList.setVisibility(View.GONE);
		searchHintList.setVisibility(View.VISIBLE);

		// Stored before any request is sent, so a hint reply that started before this edit no
		// longer matches and is dropped.
		searchKeyword = s.toString().trim();

		if (searchKeyword.length() == 0) {
			searchHints.clear();
			searchHintAdapter.notifyDataSetChanged();

			searchHistoryList.setVisibility(View.VISIBLE);
			searchHintList.setVisibility(View.GONE);
			loadSearchHistory();
		} else {

			String keyword = "";
			try {
				// The encoded form goes to the server while searchKeyword keeps the plain text. If
				// encoding throws, keyword stays empty and the request is still sent.
				keyword = URLEncoder.encode(s.toString().trim(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			searchMaterials(keyword);
		}
	}

	@Override
	public void afterTextChanged(Editable arg0) {

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

		if (hasFocus) {
			searchHistoryList.setVisibility(View.VISIBLE);
			searchHintList.setVisibility(View.GONE);
			loadSearchHistory();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH
				&& !"".equals(searchEdit.getText().toString().trim())) {
			InputMethodManager imm = (InputMethodManager) searchEdit
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard before leaving for the results screen.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

			// The raw text, untrimmed, is what gets saved and searched.
			saveSearchHistory(searchEdit.getText().toString());
			startSearchActivity(searchEdit.getText().toString());

			// Returning true consumes the search action; any other action or blank text returns
			// false so default handling continues.
			return true;
		}
		return false;
	}

	/**
	 * A page result of 0 replaces the list, while later pages are appended. An empty later page
	 * leaves the list as it is and skips the redraw.
	 */
	protected void loadMaterials(int pageIndex, final boolean showEmptyTip) {
		AppContext appContext = AppUtils.getAppContext(this);
		if (appContext != null) {
			int uid = appContext.getUserId();
			MaterialListTask task = new MaterialListTask(this, uid, pageIndex,
					new MaterialListTask.MaterialListCallback() {

						@Override
						public void onLoaded(int curPageIndex, int pageCount,
								List<MaterialItem2> materialItems) {
							boolean needUpdate = true;
							if (!materialItems.isEmpty()) {
								// Clearing only on page 0 lets a reload of the first page replace
								// old rows instead of duplicating them.
								if (curPageIndex == 0) {
									materials.clear();
								}
								materials.addAll(materialItems);
							} else {
								if (!showEmptyTip) {

								}
								// 首页无数据时清空列表，其他页无数据时不刷新
								if (curPageIndex == 0) {
									materials.clear();
								} else {
									needUpdate = false;
								}
							}
							if (needUpdate)
								materialAdapter.notifyDataSetChanged();

							bindListeners.hideFooterView();
							// The next page to load is taken from the pageCount the server
							// reports, not from incrementing. A zero pageCount (last page) sets
							// it back to 0, so loading more reloads the first page.
							ColleaguesMaterialActivity.this.pageIndex = pageCount;
						}

					});
			task.start();
		}
	}

	private void searchMaterials(String keyword) {

		AppContext appContext = AppUtils.getAppContext(this);
		if (appContext != null) {
			int uid = appContext.getUserId();
			MaterialSearchTask task = new MaterialSearchTask(this, uid, keyword);
			// Captures the keyword this request was made for. Example: typing "ab" then "abc"
			// sends two requests; if the "ab" reply arrives last, query "ab" no longer equals
			// "abc" and it is ignored.
			final String query = searchKeyword;
			task.setTag(logTag);
			task.setCallback(new RequestTask.ResultCallback2() {

				@Override
				public void onResult(Object result, Map<String, Object> params,
						Map<String, File> fileParams) {
					if (!query.equals(searchKeyword)) {
						return;
					}
					// The result is taken to be the list of hint items; the subtitle of each is
					// used later as the search text.
					ArrayList<TitleSubtitle> list = (ArrayList<TitleSubtitle>) result;
					searchHints.clear();
					if (searchKeyword.length() != 0) {
						searchHints.addAll(list);
					}
					searchHintAdapter.notifyDataSetChanged();
				}

				@Override
				public void onResponse(RequestError error,
						Map<String, Object> params,
						Map<String, File> fileParams) {
					// The response, error and finished callbacks all only hide the loading
					// indicator, so it is cleared whichever way the request ends.
					AppUtils.hideLoading();
				}

				@Override
				public void onError(ApiException error,
						Map<String, Object> params,
						Map<String, File> fileParams) {
					AppUtils.hideLoading();
				}

				@Override
				public void onFinished() {
					AppUtils.hideLoading();
				}
			});
			task.start();
		}
	}

	/**
	 * 载入查询历史记录
	 */
	public void loadSearchHistory() {
		// The list is rebuilt from storage on every call, so repeated calls do not add entries
		// twice; a null stored list leaves only the clear entry.
		searchHistory.clear();
		List<StatusMessage> list = AppUtils.getAppContext(this).getApiClient().getSearchHistory();
		// 判断是否返回null，否则加入
		if (list != null) {
			searchHistory.addAll(list);
		}

		// 将历史纪录进行反排序列
		Collections.sort(searchHistory, new HistoryOrderComparator());

		// 加新的项目（清除列表数据）
		StatusMessage mess = new StatusMessage();
		mess.setCode(11);
		mess.setMessage("清空历史");
		// The clear entry is added after sorting so it is always last; onItemClick relies on that
		// position to tell it apart from a real entry.
		searchHistory.add(mess);

		if (searchHistoryAdapter != null)
			searchHistoryAdapter.notifyDataSetChanged();
	}

	/**
	 * 清空查询历史记录
	 */
	public void clearSearchHistory() {
		AppUtils.getAppContext(this).getApiClient().clearSearchHistory();
	}

	/**
	 * 保存查询历史记录
	 * 
	 * @param text
	 */
	public void saveSearchHistory(String text) {
		AppUtils.getAppContext(this).getApiClient().addSearchHistory(text);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_layout:
			finish();
			break;
		case R.id.colleagues_material_search_btn:
			// 点击搜索按钮，切换到搜索界面
			searchEdit.setText("");
			// Setting the text to empty goes through the text watcher; the lines below put the
			// screen into history mode whatever the watcher did.
			materialLayout.setVisibility(View.GONE);
			searchLayout.setVisibility(View.VISIBLE);
			searchHistoryList.setVisibility(View.VISIBLE);
			searchHintList.setVisibility(View.GONE);
			loadSearchHistory();
			break;
		case R.id.colleagues_material_search_back:
			AppUtils.hideSoftInput(this);
			// 点击搜索后退按钮，切换到原来界面
			materialLayout.setVisibility(View.VISIBLE);
			searchLayout.setVisibility(View.GONE);
			break;
		case R.id.colleagues_material_to_search_btn:
			if ("".equals(searchEdit.getText().toString().trim())) {
				break;
			}
			saveSearchHistory(searchEdit.getText().toString());
			startSearchActivity(searchEdit.getText().toString());
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		switch (parent.getId()) {
		case R.id.colleagues_material_search_hint_list:
			// 提示列表项被点击后进行搜索
			saveSearchHistory(searchHints.get(position).getSubtitle());
			startSearchActivity(searchHints.get(position).getSubtitle());
			break;
		case R.id.colleagues_material_search_history_list:
			// Example: three stored entries plus the clear entry give a count of 4, so only
			// position 3 satisfies 3 + 1 == 4 and clears the history.
			if (position + 1 == parent.getAdapter().getCount()) {
				// 清空历史
				clearSearchHistory();
				loadSearchHistory();
			} else {
				// A history entry is searched again without being saved a second time.
				startSearchActivity(searchHistory.get(position).getMessage());
			}
			break;
		}
	}

	/**
	 * 启动搜索页面
	 * 
	 * @param msg
	 */
	private void startSearchActivity(String msg) {
		Intent intent = new Intent(this, ColleaguesMaterialSearchActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("searchContent", msg);
		intent.putExtras(bundle);
		// Request code 0 is the one onActivityResult handles to switch back to the list.
		startActivityForResult(intent, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			// 切换界面
			if (searchLayout.getVisibility() == View.VISIBLE
					|| materialLayout.getVisibility() == View.GONE) {
				searchLayout.setVisibility(View.GONE);
				materialLayout.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	// 监听后退键，取消搜索
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In search mode the back key only returns to the list; otherwise it closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (searchLayout.getVisibility() == View.VISIBLE) {
				materialLayout.setVisibility(View.VISIBLE);
				searchLayout.setVisibility(View.GONE);
			} else {
				finish();
			}
		}
		return false;
	}
}
