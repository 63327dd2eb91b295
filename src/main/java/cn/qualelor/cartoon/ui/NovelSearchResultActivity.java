/*
 * Shows a paged list of novels, either browsed by category or found by a keyword or hot search, as
 * chosen by the launch intent's type extra. onCreate copies the intent extras into searchParams,
 * wires the views and fires the first request through loadData, which dispatches to loadCategory
 * or loadSearch. Each success callback appends the returned books to the items list that the
 * adapter shares, then redraws it. startIndex and endIndex carry the server's paging offset from
 * one call to the next, and loadingMore blocks overlapping requests while the list sits at its
 * end. In category mode a popup picks one of three sort orders, which clears the list and restarts
 * from offset zero.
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.NovelDetailAdapter;
import cn.qualelor.cartoon.api.BookNavigator;
import cn.qualelor.cartoon.logic.LoginChecker;
import cn.qualelor.cartoon.logic.SearchType;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.NovelBookCategroyObj;
import cn.qualelor.cartoon.qcbean.NovelBookdetail;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.sortlist.ClearAutoCompleteTextView;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.widget.LoadingDialog2;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NovelSearchResultActivity extends BaseActivity {
	
	 /**
	  * Passed to setUiName and sent as the "ui" field of every request.
	  */
	 protected String uiName = NovelSearchResultActivity.class.getSimpleName();

	    protected PopupWindow typePopup;
	    protected TextView typeText;
	    protected RelativeLayout backLayout2;
	    protected TextView titleText;
	    protected View typeView;
		protected LoadingDialog2 loadingDialog;
	    private RelativeLayout backLayout;// 返回按钮
		private ListView listView;
		private View emptyLayout;
		private TextView emptyText;
		private ClearAutoCompleteTextView searchInput;// 上部搜索框
		private RequestQueue httpManager;
		private NovelDetailAdapter adapter;
		/**
		 * Set by loadCategory from its third argument; a category response starting at 0 replaces
		 * the list only while this is true, otherwise it is appended.
		 */
		private boolean refreshing = false;// 正在刷新
		/**
		 * True from the moment a request is handed to execute until any of its callbacks runs; the
		 * scroll listener starts no new page while it is set.
		 */
		private boolean loadingMore = false;// 正在加载

	    /**
	     * Offset sent as "start" in the next request; loadData copies endIndex into it before each
	     * call, and every success sets it to the response's end.
	     */
	    private int startIndex;
	    /**
	     * End offset from the last successful response. A value of 0 means no further page, so
	     * isLastPage is true before the first response and after the server reports the last page.
	     */
	    private int endIndex;

	    /**
	     * Sort labels; the chosen position becomes sortIndex and is sent as "type" in category
	     * requests.
	     */
	    private String[] sortOptions = new String[] { "最近", "人气", "完结" };
	    private LoginChecker searchHelper;
	    private int pageSize = 3;
		/**
		 * The adapter is built on this same list, so every change to it is followed by
		 * notifyDataSetChanged.
		 */
		private List<NovelDetailInfo> items = new ArrayList<NovelDetailInfo>();

	    public static final String EXTRA_TYPE = "type";
	    public static final String EXTRA_TEXT = "text";
	    public static final String EXTRA_CATEGORY = "category";
	    public static final String EXTRA_FROM = "from";
	    public static final String EXTRA_CLICK = "click";
	    public static final String EXTRA_LABEL = "label";// 类型

	    /**
	     * Search arguments carried through intent extras; launch writes them and onCreate reads
	     * them back under the same keys, with the same defaults as the field initialisers.
	     */
	    public static class SearchParams {
	        public int type = SearchType.CATEGORY;
	        public String keyword;
	        public int category;
	        public int from = 0;
	        public boolean click;
	        public int label = 0;// 类型
	        public int hotId;
	    }

	    protected SearchParams searchParams = new SearchParams();
	    public static final String EXTRA_HOT_ID = "hot_id";

	    // 搜索类型
	    public static final int MODE_KEYWORD = 0;
	    public static final int MODE_HOT = 1;// 热门搜索

	    /**
	     * Position in sortOptions of the current sort; starts at 0 to match the label typeText
	     * shows first.
	     */
	    private int sortIndex = 0;

	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setUiName(uiName);
	        setContentView(R.layout.novel_search_result);
	        MobclickAgent.onEvent(this, "event_search_novel_total");      
	        // One queue for every request this screen sends.
	        httpManager = new RequestQueue(this);
	        Intent intent = getIntent();
	        searchParams.type = intent.getIntExtra(EXTRA_TYPE, SearchType.CATEGORY);
	        searchParams.keyword = intent.getStringExtra(EXTRA_TEXT);
	        searchParams.from = intent.getIntExtra(EXTRA_FROM, 0);
	        searchParams.category = intent.getIntExtra(EXTRA_CATEGORY, 0);
	        searchParams.click = intent.getBooleanExtra(EXTRA_CLICK, false);
	        searchParams.label = intent.getIntExtra(EXTRA_LABEL, 0);
	        searchParams.hotId = intent.getIntExtra(EXTRA_HOT_ID, 0);

	        backLayout = (RelativeLayout) findViewById(R.id.back_layout);
	        backLayout.setOnClickListener(AppUtils.getBackListener(this));

	        titleText = (TextView) findViewById(R.id.title_txt);

	        listView = (ListView) findViewById(R.id.book_list);
	       
	        emptyLayout = findViewById(R.id.nosearch_result_layout);
	        emptyText = (TextView) findViewById(R.id.nosearch_result_txt);
	        // Blanked so no text shows before updateEmptyView fills in the message.
	        emptyText.setText("");

	        typeView = findViewById(R.id.search_result_type);
	        typeView.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	                // The popup and its selection handler are built on the first tap; later taps
	                // only reopen the same popup below the type view.
	                if (typePopup == null) {
	                    typePopup = BookNavigator.showTypePopup(typeView, activity, sortOptions,
	                            null, new AdapterView.OnItemClickListener() {

	                                @Override
	                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                                    typeText.setText(sortOptions[position]);
	                                    // Only a change of sort reloads: the list and offsets are
	                                    // reset and a refreshing load starts at offset 0, so the
	                                    // first page in the new order replaces the old rows.
	                                    // Picking the current sort just updates the label and
	                                    // closes the popup.
	                                    if (position == 0 && sortIndex != 0) {
	                                        sortIndex = 0;
	                                        resetList();
	                                        loadData(searchParams, true, false);
	                                    }
	                                    if (position == 1 && sortIndex != 1) {
	                                        sortIndex = 1;
	                                        resetList();
	                                        loadData(searchParams, true, false);
	                                    }
	                                    if (position == 2 && sortIndex != 2) {
	                                        sortIndex = 2;
	                                        resetList();
	                                        loadData(searchParams, true, false);
	                                    }
	                                    typePopup.dismiss();
	                                }
	                            });
	                } else {
	                    // Both offsets come from the same space_10 dimension in pixels, so the
	                    // popup shifts left and down by that amount.
	                    float density = getResources().getDimension(R.dimen.space_10);
	                    float density2 = getResources().getDimension(R.dimen.space_10);
	                    typePopup.showAsDropDown(typeView, -(int)density2, (int)density);

	                }
	            }
	        });

	        typeText = (TextView) findViewById(R.id.search_result_txt);
	        typeText.setText(sortOptions[0]);

	        // Only category browsing shows the sort selector; keyword and hot searches hide it and
	        // prefix the title with "搜 ".
	        if (getType2() == SearchType.CATEGORY) {
	            typeView.setVisibility(View.VISIBLE);
	            titleText.setText(getKeyword());
	        } else {
	            typeView.setVisibility(View.GONE);
	            titleText.setText("搜 " + getKeyword());
	        }
	        searchHelper = new LoginChecker();
	        // Keyword and hot searches get 4 and category browsing 5; any other type keeps the
	        // default 3.
	        if (getType2() == SearchType.KEYWORD || getType2() == SearchType.HOT) {
	            pageSize = 4;
	        } else if (getType2() == SearchType.CATEGORY) {
	            pageSize = 5;
	        }

	        adapter = new NovelDetailAdapter(this, items);
	        listView.setAdapter(adapter);
	        // Dismissed by whichever callback of a request runs first.
	        loadingDialog = new LoadingDialog2(activity, true);
	        loadingDialog.show();
	        emptyLayout.setVisibility(View.GONE);
	        // clear is true, so a category load runs as a refresh; for a search, the click extra
	        // goes to the server as 1 or 0.
	        loadData(searchParams, true, searchParams.click);
	       

	        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

	            @Override
	            public void onScrollStateChanged(AbsListView view, int scrollState) {
	            }
	            @Override
	            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	                boolean bottom = false;
	                // Example: with 10 rows and rows 3 to 9 visible, 3 + 7 >= 10, so the bottom is
	                // reached. onScroll fires many times per gesture, hence the guards below.
	                if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {// 最后一行
	                    bottom = true;
	                } else {
	                    bottom = false;
	                }
	                if (bottom) {
	                    Log.d("search", "on bottom");
	                    // isLastPage stops paging once the server returns end 0, and loadingMore
	                    // keeps only one page in flight.
	                    if (!isLastPage() && !loadingMore) {
	                        loadData(searchParams, false, false);
	                    }
	                }
	            }
	        });

	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                // Finishing NovelDetailActivity first closes the screen that led here before
	                // another detail screen opens.
	                if (getFrom() == 1) {
	                    // 从详情界面进来，先关闭它
	                    ActivityStack.getInstance().finishActivity(NovelDetailActivity.class);
	                }
	                
	                // The book id is turned into a string and passed, with the whole info object,
	                // to the detail screen.
	                NovelDetailInfo info = adapter.getInfo(position);
	                BookNavigator.openBookDetail(NovelSearchResultActivity.this,
							info.getBookid()+"", false,info);
	            }
	        });
	    }

	    /**
	     * Moves the last response's end into startIndex, then dispatches by type. The clear
	     * argument reaches loadCategory as its refreshing flag, while loadCategory's own clear is
	     * always false here. loadSearch gets false and the click flag.
	     */
	    protected void loadData(final SearchParams params, boolean clear, boolean click) {
	        setStartIndex(getEndIndex());
	        if (params.type == SearchType.CATEGORY) {
	            loadCategory(params, false, clear);
	        } else {
	            loadSearch(params, false, click);
	        }
	    }

	    /**
	     * Sends the category, sort and offset to the category endpoint; the response's data, start
	     * and end drive the list update in onSuccess.
	     */
	    protected void loadCategory(final SearchParams params, boolean clear, boolean refreshing) {
	        this.refreshing = refreshing;
	        Map<String, Object> params2 = new HashMap<String, Object>();
	        params2.put("ui", uiName);
			params2.put("ui_id", 0);
			params2.put("userid", AppUtils.getAppContext(this).getLoginUid());
			// The category id from the intent goes out as "tag", and the current sort as "type".
			params2.put("tag", params.category);
			params2.put("type", sortIndex);
			params2.put("label_type", 0);
			params2.put("start", startIndex);
			HttpRequest2 request = new HttpRequest2(
					httpManager, this, ApiUrls.NOVEL_CATEGORY,
					1, params2,new TypeToken<BaseBean<NovelBookCategroyObj>>() {}.getType(),false,
					new HttpRequest2.HttpCallback() {
						@Override
						public void onSuccess(Object data, String msg,
								int resultCode, int from, int endid) {
							List<NovelDetailInfo> list = ((NovelBookCategroyObj) data).getData();
							int start = ((NovelBookCategroyObj) data).getStart();
							int end = ((NovelBookCategroyObj) data).getEnd();
							// Reads the field, not the parameter, so the value is whatever the
							// most recent loadCategory call set.
							if (start == 0 && NovelSearchResultActivity.this.refreshing) {
								items.clear();
							}
							// Both offsets become the response's end. For example, end 20 makes
							// the next page request start at 20, and end 0 marks the last page.
							setEndIndex(end);
							setStartIndex(end);
							items.addAll(list);
							adapter.notifyDataSetChanged();
							// Shows the not-found message when the list is still empty after this
							// page.
							updateEmptyView();
							loadingMore = false;
							if (loadingDialog != null && loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}
						}

						@Override
						public void onFailure(HttpResponse errMsg) {
							// Failures only clear the busy flag and the dialog, leaving items and
							// offsets as they were. A later scroll to the bottom therefore asks
							// for the same offset again, unless no page has loaded yet and
							// endIndex is still 0.
							loadingMore = false;
							if (loadingDialog != null && loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}
							
						}

						@Override
						public void onError(RequestError errMsg) {
							loadingMore = false;
							if (loadingDialog != null && loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}
						}
					});
			request.setMethod(1);
	        request.execute();
	        if (clear) {
	            searchInput.setText("");
	        }
	        // Every callback clears this flag again.
	        loadingMore = true;

	    }

	    /**
	     * Sends the keyword, offset and click flag to the search endpoint, adding hot_id for hot
	     * searches.
	     */
	    protected void loadSearch(final SearchParams params, boolean clear, boolean click) {
	    	// 提交搜索请求
	    	Map<String, Object> params2 = new HashMap<String, Object>();
	    	
	    	// With no network the empty message appears at once, but the request is still sent.
	    	if (!AppUtils.getAppContext(activity).isNetworkConnected()) {
				updateEmptyView();
			}
	    	
			// When StringUtils.isEmpty reports the keyword empty, no request is sent, and
			// loadingMore and the offsets stay unchanged.
			if (StringUtils.isEmpty(params.keyword)) {
			      return;
			}
			if (getType2() == SearchType.HOT) {
	        	params2.put("hot_id", getHotId());
			}
			
			params2.put("ui", uiName);
			params2.put("ui_id", 0);
			params2.put("userid", AppUtils.getAppContext(this).getLoginUid());
			String keyword2 = "";
			try {
				// The keyword is URL-encoded as UTF-8 before it goes into the map; if encoding
				// throws, "content" stays the empty string set above.
				keyword2 = URLEncoder.encode(params.keyword, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			params2.put("content",keyword2);
			params2.put("start", startIndex);
			// The click flag travels as 1 or 0.
			params2.put("click", click ? 1 : 0);
			
			HttpRequest2 request = new HttpRequest2(
					httpManager, this, ApiUrls.NOVEL_SEARCH, 1, params2, 
					new TypeToken<BaseBean<NovelBookdetail>>() {}.getType(), false,new HttpRequest2.HttpCallback() {

						@Override
						public void onSuccess(Object data, String msg,
								int resultCode, int from, int endid) {
							List<NovelDetailInfo> list = ((NovelBookdetail) data).getData();
							int start = ((NovelBookdetail) data).getStart();
							int end = ((NovelBookdetail) data).getEnd();
							// Unlike category loads, a search page starting at 0 always replaces
							// the list, without checking refreshing.
							if (start == 0) {
								items.clear();
							}
							items.addAll(list);
							setEndIndex(end);
							setStartIndex(end);
							if (loadingDialog != null && loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}
							adapter.notifyDataSetChanged();
							updateEmptyView();
							loadingMore = false;						
						}

						@Override
						public void onFailure(HttpResponse errMsg) {	
							loadingMore = false;
							if (loadingDialog != null && loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}
							
						}

						@Override
						public void onError(RequestError errMsg) {
							loadingMore = false;
							if (loadingDialog != null && loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}
						}
					});
			request.setMethod(1);
			request.execute();
			loadingMore = true;

	    }

	    /**
	     * Hides the placeholder when items has rows; otherwise shows it with the keyword quoted,
	     * e.g. keyword abc gives 没有找到跟“abc”相关的内容.
	     */
	    protected void updateEmptyView() {

	        if ((items != null && !items.isEmpty())) {
	            emptyLayout.setVisibility(View.GONE);
	        } else {
	            emptyLayout.setVisibility(View.VISIBLE);
	            String msg = "没有找到跟“";
	            msg += searchParams.keyword;
	            msg += "”相关的内容";
	            emptyText.setText(msg);
	        }
	    }

	    public void hideKeyboard() {
	        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        // Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
	        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 2); // 隐藏键盘
	    }

	    public List<NovelDetailInfo> getItems() {
	        return items;
	    }

	    public int getCategory() {
	        return searchParams.category;
	    }

	    public int getFrom() {
	        return searchParams.from;
	    }

	    public int getStartIndex() {
	        return startIndex;
	    }

	    public void setStartIndex(int startIndex) {
	        this.startIndex = startIndex;
	    }

	    public int getEndIndex() {
	        return endIndex;
	    }

	    public void setEndIndex(int endIndex) {
	        this.endIndex = endIndex;
	    }

	    /**
	     * An endIndex of 0 counts as the last page: before any response, after resetList, or when
	     * the server returns end 0.
	     */
	    public boolean isLastPage() {
	        return getEndIndex() == 0;
	    }

	    /**
	     * Falls back to the empty string when the keyword is null, so titles built from it do not
	     * show "null".
	     */
	    public String getKeyword() {
	        return searchParams.keyword == null ? "" : searchParams.keyword;
	    }

	    public int getType2() {
	        return searchParams.type;
	    }

	    public int getHotId() {
	        return searchParams.hotId;
	    }

	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        // Nulling the dialog makes callbacks that arrive after destruction skip dismissing it.
	        if (loadingDialog != null) {
	            if (loadingDialog.isShowing()) {
	                loadingDialog.dismiss();
	            }
	            loadingDialog = null;
	        }
	    }

	    /**
	     * Empties the shared list and zeroes both offsets, so the next load asks from start 0.
	     * Because endIndex becomes 0, isLastPage is also true and scroll paging waits for the next
	     * response.
	     */
	    public void resetList() {
	        items.clear();
	        adapter.notifyDataSetChanged();
	        setStartIndex(0);
	        setEndIndex(0);

	    }

	    /**
	     * 启动新的一个搜索搜索结果界面
	     * 
	     * @param params 搜索参数
	     * @param newStack 是否新栈
	     */
	    public static void launch(Context context, SearchParams params, boolean newStack) {

	        // Writes each SearchParams field under the key onCreate reads it from, then starts the
	        // screen through AppUtils, passing newStack along.
	        Intent intent = new Intent(context,
	        		NovelSearchResultActivity.class);
	        intent.putExtra(EXTRA_TYPE, params.type);
	        intent.putExtra(EXTRA_TEXT, params.keyword);
	        intent.putExtra(EXTRA_FROM, params.from);
	        intent.putExtra(EXTRA_CATEGORY, params.category);
	        intent.putExtra(EXTRA_CLICK, params.click);
	        intent.putExtra(EXTRA_LABEL, params.label);
	        intent.putExtra(EXTRA_HOT_ID, params.hotId);
	        AppUtils.startActivity(context,NovelSearchResultActivity.class, intent, newStack);

	    }

	
}
