/*
 * Runs one of four search modes, chosen by the intent extra "type": works inside one theme (0),
 * circles (1), keyword works for one dsid (2) and gods (3). setHint inflates only the chosen
 * mode's layout into searchPlace, so each mode's views and adapters exist only when that mode is
 * active, and every switch on searchType touches only those. Each mode pairs a saved-history list
 * with a result list. Empty input shows history, while the keyboard's search action or a history
 * tap saves or uses a keyword, swaps the lists and sends a request. Paged modes keep the "end"
 * value from each response as the start of the next load-more.
 */
package cn.qualelor.cartoon.ui.square;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.adapter.SearchHistoryIconAdapter;
import cn.qualelor.cartoon.adapter.SquareGodAdapter;
import cn.qualelor.cartoon.adapter.SquareNewestAdapter3;
import cn.qualelor.cartoon.adapter.SquareThemeAdapter;
import cn.qualelor.cartoon.adapter.SquareWorkAdapter;
import cn.qualelor.cartoon.api.CartoonDatabaseHelper;
import cn.qualelor.cartoon.api2.LabelItem;
import cn.qualelor.cartoon.api2.StatusMessage;
import cn.qualelor.cartoon.bean.SquareDSWork;
import cn.qualelor.cartoon.bean.SquareGod;
import cn.qualelor.cartoon.bean.SquareThemeWork;
import cn.qualelor.cartoon.loader.CircleSearchRequest;
import cn.qualelor.cartoon.loader.GodSearchRequest;
import cn.qualelor.cartoon.loader.KeywordSearchRequest;
import cn.qualelor.cartoon.loader.ThemeSearchRequest;
import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.widget.RefreshListView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/*
 * 广场模块 二级页面专用
 */
public class SquareSearchChildActivity extends BaseActivity 
implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {
	/**
	 * Used both as the page name and as a tag handed to the circle and keyword requests.
	 */
	private String logTag="SquareSearchChildActivity";
	private EditText searchEdit;
	private XRecyclerView themeRecyclerView;
	private ListView themeHistoryList;
	private LinearLayout searchPlace;
	/**
	 * titleView sits over the search box as a hint; onTextChanged shows it only while the input is
	 * blank.
	 */
	private TextView cancelView,titleView;
	private SquareThemeAdapter themeAdapter=null;
	/**
	 * Result list shared with themeAdapter; the adapter reads it in place, so every change is
	 * followed by notifyDataSetChanged.
	 */
	ArrayList<SquareThemeWork> themeWorks = new ArrayList<SquareThemeWork>();
	/**
	 * Start value for the next theme load-more, copied from the last nonzero "end" in a response.
	 */
	int themeNextPage;
	/**
	 * Set when a theme response returns end 0; onLoadMore then only closes the footer without
	 * sending a request.
	 */
	boolean themeNoMore;
	/**
	 * Trimmed keyword of the current theme search, reused by load-more and cleared when the input
	 * is emptied.
	 */
	private String themeKeyword="";
	private SearchHistoryIconAdapter historyAdapter=null;
	private List<StatusMessage> historyItems=new ArrayList<StatusMessage>();
	/**
	 * Mode from the "type" extra; a missing extra reads as 0, so the theme mode is the default.
	 */
	private int searchType;
	/**
	 * Theme id sent with every theme search request.
	 */
	private int searchId;
	//查找全部主题
	private ListView allThemeHistoryList;
	private RefreshListView allThemeListView;
	private SearchHistoryIconAdapter allThemeHistoryAdapter;
	private List<StatusMessage> allThemeHistory=new ArrayList<StatusMessage>();
	private ArrayList<LabelItem> allThemeCircles=new ArrayList<LabelItem>();
	private SquareWorkAdapter allThemeAdapter;
	/**
	 * Start value for the next circle page, taken from the response's nonzero "end".
	 */
	private int circleNextPage;
	private String allThemeKeyword="";
	//查找内容关键字
	private ListView keywordHistoryList;
	private RefreshListView keywordListView;
	private SearchHistoryIconAdapter keywordHistoryAdapter;
	private List<StatusMessage> keywordHistory=new ArrayList<StatusMessage>();
	private SquareNewestAdapter3 keywordWorkAdapter;
	private ArrayList<SquareDSWork> keywordWorks=new ArrayList<SquareDSWork>();
	private int keywordNextPage;
	private String keywordText="";
	/**
	 * Id from the "dsid" extra, sent with every keyword search request.
	 */
	private int dsId;
	private String headTitle=ApiUrls.KEYWORD_LIST_TYPE;
	//查找大神
	private ListView godHistoryList;
	private SearchHistoryIconAdapter godHistoryAdapter;
	private List<StatusMessage> godHistory=new ArrayList<StatusMessage>();
	private ArrayList<SquareGod> godList=new ArrayList<SquareGod>();
	private SquareGodAdapter godAdapter;
	private ListView godListView;
	private String godKeyword="";
	//分类参数(从哪里点击搜索)
	private int fromSource;
	private Bundle extras=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, because initViews looks up its views by id.
		setContentView(R.layout.activity_square_child_search);
		setPageName(logTag);
		initViews();
	}
	private void initViews() {
		extras = getIntent().getExtras();
		// Bundle.getInt returns 0 for a missing key, so an intent without extras here falls back
		// to mode 0, id 0 and dsid 0.
		searchType=extras.getInt("type");
		searchId=extras.getInt("id");
		dsId=extras.getInt("dsid");
		searchEdit=(EditText) findViewById(R.id.square_search_child_edit);
		cancelView=(TextView) findViewById(R.id.square_search_child_cancle);
		searchPlace=(LinearLayout) findViewById(R.id.square_search_child_place);
		titleView=(TextView) findViewById(R.id.square_search_child_text);
		titleView.setTextColor(Color.parseColor("#d4c9aa"));
		cancelView.setOnClickListener(this);
		searchEdit.addTextChangedListener(this);
		searchEdit.setOnEditorActionListener(this);
		//设置提示
		setHint(searchType);
	}
	private void setHint(int type){
		// A type outside 0 to 3 sets no title and builds no mode views.
		switch(type){
		case 0:
			//查找单个主题
			titleView.setText("内容关键字/作者");
			initThemeView();
			break;
		case 1:
			//查找全部主题
			titleView.setText("圈子名称");
			// "from" is read only in mode 1. It later picks the SquareWorkAdapter style: 3 when it
			// is 3, and 2 for any other value.
			fromSource=extras.getInt("from");
			initAllThemeView();
			break;
		case 2:
			//查找内容关键字
			titleView.setText("内容关键字");
			initKeywordView();
			break;
		case 3:
			//查找大神
			titleView.setText("大神名称");
			initGodView();
			break;
		}
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Whitespace-only input counts as empty, so "  " also restores the history view.
		if(s.toString().trim().length()==0){
			titleView.setVisibility(View.VISIBLE);
			switch(searchType){
			// Clears the keyword and results before showing history, so a later load-more cannot
			// reuse the old search.
			case 0:
				themeKeyword="";
				themeWorks.clear();
				themeAdapter.notifyDataSetChanged();
				themeRecyclerView.setVisibility(View.GONE);
				//显示历史记录
				themeHistoryList.setVisibility(View.VISIBLE);
				loadThemeHistory();
				break;
			case 1:
				allThemeKeyword="";
				allThemeCircles.clear();
				allThemeAdapter.notifyDataSetChanged();
				allThemeListView.setVisibility(View.GONE);
				allThemeHistoryList.setVisibility(View.VISIBLE);
				loadAllThemeHistory();
				break;
			case 2:
				keywordText="";
				keywordWorks.clear();
				keywordWorkAdapter.notifyDataSetChanged();
				keywordListView.setVisibility(View.GONE);
				keywordHistoryList.setVisibility(View.VISIBLE);
				loadKeywordHistory();
				break;
			case 3:
				godKeyword="";
				godList.clear();
				godAdapter.notifyDataSetChanged();
				godListView.setVisibility(View.GONE);
				godHistoryList.setVisibility(View.VISIBLE);
				loadGodHistory();
				break;
			}
		}else{
			// Any non-blank text only hides the hint; the search itself waits for the keyboard's
			// search action.
			titleView.setVisibility(View.GONE);
		}
	}
	@Override
	public void afterTextChanged(Editable s) {
	}
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning true consumes the search key; any other editor action is left to the default
		// handling.
		boolean isSearched=false;
		switch(actionId){
		case EditorInfo.IME_ACTION_SEARCH:
			System.out.println("-------------------------mType:"+searchType);
			InputMethodManager imm = (InputMethodManager)searchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard before the request starts so the result list is visible.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			isSearched=true;
			// The history entry keeps the text as typed, while the search and stored keyword use
			// the trimmed text.
			if(searchType==0&&!StringUtils.isEmpty(searchEdit.getText().toString())){
				//保存搜索数据到历史记录
				saveSearchHistory(searchEdit.getText().toString(),searchType);
				//隐藏以往历史记录并显示搜索到的数据
				themeHistoryList.setVisibility(View.GONE);
				themeRecyclerView.setVisibility(View.VISIBLE);
				this.themeKeyword=searchEdit.getText().toString().trim();
				searchThemes(0, this.themeKeyword, false);
			}else if(searchType==1&&!StringUtils.isEmpty(searchEdit.getText().toString())){
				//保存搜索数据到历史记录
				saveSearchHistory(searchEdit.getText().toString(),searchType);
				//隐藏以往历史记录并显示搜索到的数据
				allThemeHistoryList.setVisibility(View.GONE);
				allThemeListView.setVisibility(View.VISIBLE);
				allThemeKeyword=searchEdit.getText().toString().trim();
				searchCircles(allThemeKeyword, 0, false);
			}else if(searchType==2&&!StringUtils.isEmpty(searchEdit.getText().toString())){
				//保存搜索数据到历史记录
				saveSearchHistory(searchEdit.getText().toString(),searchType);
				//隐藏以往历史记录并显示搜索到的数据
				keywordHistoryList.setVisibility(View.GONE);
				keywordListView.setVisibility(View.VISIBLE);
				keywordText=searchEdit.getText().toString().trim();
				searchKeywordWorks(0, false,keywordText);
			}else if(searchType==3&&!StringUtils.isEmpty(searchEdit.getText().toString())){
				//保存搜索数据到历史记录
				saveSearchHistory(searchEdit.getText().toString(),searchType);
				//隐藏以往历史记录并显示搜索到的数据
				godHistoryList.setVisibility(View.GONE);
				godListView.setVisibility(View.VISIBLE);
				godKeyword=searchEdit.getText().toString().trim();
				// The god search has no paging, so it only takes the keyword.
				searchGods(godKeyword);
			}
			break;
		default:
			break;
		}
		return isSearched; 
	}
	/**
	 * 查找单个主题
	 */
	private void initThemeView(){
		// Each mode inflates its own layout and adds it to searchPlace, so the ids below are
		// looked up in viewLayout rather than in the activity.
		View viewLayout = AppUtils.getInflater(this).inflate(R.layout.square_search_child_theme, null);//加载布局
	    //设置历史记录
	    themeHistoryList=(ListView) viewLayout.findViewById(R.id.square_search_child_history_list);
	    historyAdapter=new SearchHistoryIconAdapter(this, historyItems);
	    themeHistoryList.setAdapter(historyAdapter);
	    themeHistoryList.setOnItemClickListener(this);
	    // Called after historyAdapter is set so the history list is filled and refreshed on first
	    // display.
	    loadThemeHistory();
	    //设置主题信息
	    themeRecyclerView=(XRecyclerView) viewLayout.findViewById(R.id.square_search_child_theme);
	    searchPlace.addView(viewLayout);
	    themeAdapter=new SquareThemeAdapter(this, themeWorks);
	    themeRecyclerView.setAdapter(themeAdapter);
        // Two-column staggered grid; the gap strategy lets items move between spans so columns
        // stay aligned after changes.
        StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        gridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        themeRecyclerView.setLayoutManager(gridLayoutManager);
        // Only load-more is used; pull-to-refresh stays off, so onRefresh below is never relied
        // on.
        themeRecyclerView.setPullRefreshEnabled(false);
        themeRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
			@Override
			public void onRefresh() {
			}
			@Override
			public void onLoadMore() {
				// The footer must still be completed here, otherwise it would keep showing its
				// loading state after the last page.
				if (themeNoMore) {
					themeRecyclerView.loadMoreComplete();
					return;
				}
				searchThemes(themeNextPage, themeKeyword, true);
			}
		});
	}
	/**
	 * 查找全部主题
	 */
	private void initAllThemeView(){
		// Shares its layout with the keyword mode; both look up the all_theme history and list
		// ids.
		View viewLayout = AppUtils.getInflater(this).inflate(R.layout.square_search_child_all_theme, null);//加载布局
		//设置历史记录
		allThemeHistoryList=(ListView) viewLayout.findViewById(R.id.square_search_child_all_theme_history_list);
		allThemeHistoryAdapter=new SearchHistoryIconAdapter(this, allThemeHistory);
		allThemeHistoryList.setAdapter(allThemeHistoryAdapter);
		allThemeHistoryList.setOnItemClickListener(this);
		loadAllThemeHistory();
	    //设置主题信息
		allThemeListView=(RefreshListView) viewLayout.findViewById(R.id.square_search_child_all_theme_listview);
	    searchPlace.addView(viewLayout);
	    // fromSource has already been read in setHint, which runs before this method.
	    if(fromSource==3){
	    	allThemeAdapter = new SquareWorkAdapter(this, allThemeCircles,
	    			3);
	    }else{
	    	allThemeAdapter = new SquareWorkAdapter(this, allThemeCircles,
	    			2);
	    }
	    allThemeListView.setAdapter(allThemeAdapter);
	    // Only the load-more footer is active; pulling down does not refresh.
	    allThemeListView.setIsPullEnable(false);
	    allThemeListView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
	      @Override
	      public void onLoadingMore() {
	    	  // Passes isLoadMore true, so an empty page shows the no-more toast from onResult.
	    	  searchCircles(allThemeKeyword, circleNextPage, true);
	      }
	    });
	}
	/**
	 * 查找内容关键字
	 */
	private void initKeywordView(){
		// Reuses the circle layout, so its ids are shared with initAllThemeView; only one of the
		// two is ever built.
		View viewLayout = AppUtils.getInflater(this).inflate(R.layout.square_search_child_all_theme, null);//加载布局
		//设置历史记录
		keywordHistoryList=(ListView) viewLayout.findViewById(R.id.square_search_child_all_theme_history_list);
		keywordHistoryAdapter=new SearchHistoryIconAdapter(this, keywordHistory);
		keywordHistoryList.setAdapter(keywordHistoryAdapter);
		keywordHistoryList.setOnItemClickListener(this);
		loadKeywordHistory();
	    //设置主题信息
		keywordListView=(RefreshListView) viewLayout.findViewById(R.id.square_search_child_all_theme_listview);
	    searchPlace.addView(viewLayout);
	    keywordWorkAdapter = new SquareNewestAdapter3(this,
	    		keywordWorks, headTitle);
	    keywordListView.setAdapter(keywordWorkAdapter);
	    keywordListView.setIsPullEnable(false);
	    keywordListView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
	      @Override
	      public void onLoadingMore() {
	    	  // Sends false for isLoadMore, so an empty page here only toasts through the end == 0
	    	  // check in onResult.
	    	  searchKeywordWorks(keywordNextPage, false,keywordText);
	      }
	    });
	}
	/**
	 * 查找大神
	 */
	private void initGodView(){
		View viewLayout = AppUtils.getInflater(this).inflate(R.layout.square_search_child_all_ds, null);//加载布局
		//设置历史记录
		godHistoryList=(ListView) viewLayout.findViewById(R.id.square_search_child_all_ds_history_list);
		godHistoryAdapter=new SearchHistoryIconAdapter(this, godHistory);
		godHistoryList.setAdapter(godHistoryAdapter);
		godHistoryList.setOnItemClickListener(this);
		loadGodHistory();
	    //设置大神信息
		godListView=(ListView) viewLayout.findViewById(R.id.square_search_child_all_ds_listview);
	    searchPlace.addView(viewLayout);
	    godAdapter = new SquareGodAdapter(this,
	    		godList);
	    godListView.setAdapter(godAdapter);
	}
	//查找全部主题
	private void searchCircles(final String keyword,int start,final boolean isLoadMore){
		// With no app context nothing is sent and no callback runs.
		final AppContext ac = AppUtils.getAppContext(this);
		if (ac != null) {
			int uid = ac.getUserId();
			CircleSearchRequest request = new CircleSearchRequest(this, uid, keyword, start, logTag);
			request.setCallback(new RequestTask.ResultCallback2() {
				@Override
				public void onFinished() {
					allThemeListView.onRefreshComplete();
				}
				@Override
				public void onResult(Object result,
						Map<String, Object> params,
						Map<String, File> files) {
					// The request result is a map with "start", "end", "cdn" and "list"; the casts
					// fail if it is built differently.
					Map<String, Object> returnPair = (Map<String, Object>) result;
					// This start comes from the response and shadows the parameter; a response
					// start of 0 means the list is replaced rather than extended.
					int start = (Integer) returnPair.get("start");
					int end = (Integer) returnPair.get("end");
					String cdn = (String) returnPair.get("cdn");
					ArrayList<LabelItem> themes = (ArrayList<LabelItem>) returnPair
							.get("list");//获得圈子列表
					//是否更新适配器
					boolean isUpdate=false;
					//如果查询到结果
					if(!themes.isEmpty()){
						isUpdate=true;
						if(start==0){
							allThemeCircles.clear();
						}
						//添加到圈子列表
						allThemeCircles.addAll(themes);
					}else{
						//加载更多失败
						if(isLoadMore){
							AppUtils.showToast(SquareSearchChildActivity.this,R.string.msg_nomore_fail);
						}
						//下拉刷新
						if (start == 0) {
							allThemeCircles.clear();
							isUpdate=true;
						}
					}
					if(isUpdate){
						//设置适配器为源数据
						allThemeAdapter.setImageBaseUrl(cdn);
						//通知更新数据
						allThemeAdapter.notifyDataSetChanged();
					}
					//刷新相关View
					allThemeListView.onRefreshComplete();
					// End 0 keeps the previous circleNextPage, so a later load-more repeats the
					// last start value.
					if (end == 0) {
						AppUtils.showToast(SquareSearchChildActivity.this,R.string.msg_nomore_fail);
					} else {
						circleNextPage = end;
					}
				}
				@Override
				public void onError(ApiException error,
						Map<String, Object> params,
						Map<String, File> files) {
					// Both failure callbacks only close the footer; the current list is kept
					// unchanged.
					allThemeListView.onRefreshComplete();
				}
				@Override
				public void onResponse(RequestError error,
						Map<String, Object> params,
						Map<String, File> files) {
					allThemeListView.onRefreshComplete();
				}
			});
			request.execute();
		}
	}
	//查找单个主题
	private void searchThemes(int start,final String keyword,final boolean isLoadMore) {
		final AppContext ac = AppUtils.getAppContext(this);
		if (ac != null) {
			int uid = ac.getUserId();
			// searchId scopes the search to one theme and is fixed for the life of the activity.
			ThemeSearchRequest request = new ThemeSearchRequest(this, uid, searchId, start, keyword);
			request.setCallback(new RequestTask.ResultCallback2() {
				@Override
				public void onFinished() {
				}
				@Override
				public void onResult(Object result,
					Map<String, Object> params,
					Map<String, File> files) {
						Map<String, Object> returnPair = (Map<String, Object>) result;
						// Unlike the circle and keyword paths, a null list is tolerated here by
						// the check below.
						ArrayList<SquareThemeWork> works = (ArrayList<SquareThemeWork>) returnPair.get("list");
						int start = (Integer) returnPair.get("start");
						int end = (Integer) returnPair.get("end");
						String title = (String) returnPair.get("title");
						// 下拉刷新 清空 作品列表
						if (start == 0) 
							themeWorks.clear();
						
						if (works != null&&works.size()!=0)	
							themeWorks.addAll(works);
						else 
							AppUtils.showToast(SquareSearchChildActivity.this,R.string.no_more_data);
						
						// The response title is passed to the adapter on every result, even when
						// no works came back.
						themeAdapter.setSource(title);
						themeAdapter.notifyDataSetChanged();
						
						// The footer or header that matches how the request was started is the one
						// that gets completed.
						if (isLoadMore)
							themeRecyclerView.loadMoreComplete();
						else 
							themeRecyclerView.refreshComplete();
						
						// End 0 keeps the previous cursor and stops further load-more until a
						// response carries a nonzero end.
						themeNoMore = (end == 0);
						if(end!=0)
							themeNextPage = end;
						}

					@Override
					public void onError(ApiException error,
							Map<String, Object> params,
							Map<String, File> files) {
						// On failure the list and paging state stay as they were; only the loading
						// indicator is closed.
						if (isLoadMore)
							themeRecyclerView.loadMoreComplete();
						else 
							themeRecyclerView.refreshComplete();
					}

					@Override
					public void onResponse(RequestError error,
							Map<String, Object> params,
							Map<String, File> files) {
						if (isLoadMore)
							themeRecyclerView.loadMoreComplete();
						else 
							themeRecyclerView.refreshComplete();
					}					
				});
			request.execute();
		}
	}
	//查找内容关键字
	private void searchKeywordWorks(int start,final boolean isLoadMore,String keyword){
		final AppContext ac = AppUtils.getAppContext(this);
		if (ac != null) {
			int uid = ac.getUserId();
			// dsId and the keyword define the query; start 0 begins a new result set.
			KeywordSearchRequest request = new KeywordSearchRequest(this, uid,dsId, start, logTag, keyword);
			request.setCallback(new RequestTask.ResultCallback2() {
				@Override
				public void onFinished() {
					keywordListView.onRefreshComplete();
				}
				@Override
				public void onResult(Object result,
						Map<String, Object> params,
						Map<String, File> files) {
					Map<String, Object> returnPair = (Map<String, Object>) result;
					ArrayList<SquareDSWork> works = (ArrayList<SquareDSWork>) returnPair.get("list");
					int start = (Integer) returnPair.get("start");
					int end = (Integer) returnPair.get("end");
					// The "head" value is passed to setHeaderUrl only when the list is refreshed
					// below.
					String head = (String) returnPair.get("head");
					//是否更新适配器
					boolean isUpdate=false;
					//如果查询到结果
					if(!works.isEmpty()){
						isUpdate=true;
						if(start==0){
							keywordWorks.clear();
						}
						//添加到作品列表
						keywordWorks.addAll(works);
					}else{
						//加载更多失败
						if(isLoadMore){
							AppUtils.showToast(SquareSearchChildActivity.this,R.string.msg_nomore_fail);
						}
						//下拉刷新
						if (start == 0) {
							keywordWorks.clear();
							isUpdate=true;
						}
					}
					if(isUpdate){
						//设置适配器为源数据
						keywordWorkAdapter.setHeaderUrl(head);
						//通知更新数据
						keywordWorkAdapter.notifyDataSetChanged();
					}
					//刷新相关View
					keywordListView.onRefreshComplete();
					// End 0 toasts and keeps keywordNextPage; any other end becomes the next
					// start.
					if (end == 0) {
						AppUtils.showToast(SquareSearchChildActivity.this,R.string.msg_nomore_fail);
					} else {
						keywordNextPage = end;
					}
				}
				@Override
				public void onError(ApiException error,
						Map<String, Object> params,
						Map<String, File> files) {
					keywordListView.onRefreshComplete();
				}
				@Override
				public void onResponse(RequestError error,
						Map<String, Object> params,
						Map<String, File> files) {
					keywordListView.onRefreshComplete();
				}
			});
			request.execute();
		}
	}
	//查找大神
	private void searchGods(String keyword){
		final AppContext ac = AppUtils.getAppContext(this);
		if (ac != null) {
			int uid = ac.getUserId();
			// Always asks from start 0, and each result replaces godList.
			GodSearchRequest request = new GodSearchRequest(this, uid, 0,keyword);
			request.setCallback(new RequestTask.ResultCallback2() {
				@Override
				public void onFinished() {
				}
				@Override
				public void onResult(Object result,
						Map<String, Object> params,
						Map<String, File> files) {
					ArrayList<SquareGod> gods = (ArrayList<SquareGod>) result;
					//如果查询到结果
					godList.clear();
					if(!gods.isEmpty()){
						godList.addAll(gods);
					}
					//通知更新数据
					godAdapter.notifyDataSetChanged();
				}
				// Failures are ignored, leaving the previous god list on screen.
				@Override
				public void onError(ApiException error,
						Map<String, Object> params,
						Map<String, File> files) {
				}
				@Override
				public void onResponse(RequestError error,
						Map<String, Object> params,
						Map<String, File> files) {
				}
			});
			request.execute();
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		//点击取消
		case R.id.square_search_child_cancle:
			clearOrFinish();
			break;
		}
	}
	/**
	 * 搜索栏有内容则清空，否则关闭页面
	 */
	private void clearOrFinish(){
		// Empty input closes the page; otherwise clearing the text fires onTextChanged, which
		// restores the history view for this mode.
		if(searchEdit.getText().toString().equals("")||searchEdit.getText().toString()==null){
			finish();
		}else{
			searchEdit.setText("");
		}
	}
	/**
	 * 保存搜索历史记录
	 * @param keyword 关键字
	 */
	private void saveSearchHistory(String keyword,int type){
		AppContext ac = AppUtils.getAppContext(this);
		// The type-to-table mapping here must match clearHistory and the load*History methods, or
		// saved entries appear in the wrong list; other types save nothing.
		switch(type){
		case 0:
			ac.getApiClient().addSquareHistory(CartoonDatabaseHelper.SQUARE_SEARCH_THEME_HISTORY, keyword);
			break;
		case 1:
			ac.getApiClient().addSquareHistory(CartoonDatabaseHelper.SQUARE_SEARCH_ALL_THEME_HISTORY, keyword);
			break;
		case 2:
			ac.getApiClient().addSquareHistory(CartoonDatabaseHelper.SQUARE_SEARCH_DS_WORK_HISTORY, keyword);
			break;
		case 3:
			ac.getApiClient().addSquareHistory(CartoonDatabaseHelper.SQUARE_SEARCH_ALL_DS_HISTORY, keyword);
			break;
		}
	}
	/**
	 * 加载单个主题 搜索历史
	 */
	public void loadThemeHistory() {
		// Rebuilds the list from storage on every call, so it always mirrors the saved history
		// plus one extra row.
		historyItems.clear();
		AppContext ac = AppUtils.getAppContext(this);
		List<StatusMessage> items = ac.getApiClient().getSquareHistory(CartoonDatabaseHelper.SQUARE_SEARCH_THEME_HISTORY);
		if (items != null) {
			historyItems.addAll(items);
		}
		// 对历史记录列表进行排序（降序）
		Collections.sort(historyItems, new ItemComparator());
		// The clear row is added after sorting, so it is always the last row, which onItemClick
		// relies on; with no history there is no clear row.
		if (historyItems.size() > 0) {
			// "清空全部"按钮
			StatusMessage clearItem = new StatusMessage();
			// The clear row is a StatusMessage with code 11 and the label shown in the list.
			clearItem.setCode(11);
			clearItem.setMessage("清空历史");
			historyItems.add(clearItem);
		}
		// The null check lets this run before the adapter has been created.
		if(historyAdapter!=null){
			historyAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * 加载所有主题 搜索历史
	 */
	public void loadAllThemeHistory() {
		// Same steps as loadThemeHistory, for the circle-name table.
		allThemeHistory.clear();
		AppContext ac = AppUtils.getAppContext(this);
		List<StatusMessage> items = ac.getApiClient().getSquareHistory(CartoonDatabaseHelper.SQUARE_SEARCH_ALL_THEME_HISTORY);
		if (items != null) {
			allThemeHistory.addAll(items);
		}
		// 对历史记录列表进行排序（降序）
		Collections.sort(allThemeHistory, new ItemComparator());
		if (allThemeHistory.size() > 0) {
			// "清空全部"按钮
			StatusMessage clearItem = new StatusMessage();
			clearItem.setCode(11);
			clearItem.setMessage("清空历史");
			allThemeHistory.add(clearItem);
		}
		if(allThemeHistoryAdapter!=null){
			allThemeHistoryAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * 加载内容关键字 搜索历史
	 */
	public void loadKeywordHistory() {
		// Same steps as loadThemeHistory, for the keyword table used by mode 2.
		keywordHistory.clear();
		AppContext ac = AppUtils.getAppContext(this);
		List<StatusMessage> items = ac.getApiClient().getSquareHistory(CartoonDatabaseHelper.SQUARE_SEARCH_DS_WORK_HISTORY);
		if (items != null) {
			keywordHistory.addAll(items);
		}
		// 对历史记录列表进行排序（降序）
		Collections.sort(keywordHistory, new ItemComparator());
		if (keywordHistory.size() > 0) {
			// "清空全部"按钮
			StatusMessage clearItem = new StatusMessage();
			clearItem.setCode(11);
			clearItem.setMessage("清空历史");
			keywordHistory.add(clearItem);
		}
		if(keywordHistoryAdapter!=null){
			keywordHistoryAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * 加载大神名称 搜索历史
	 */
	public void loadGodHistory() {
		// Same steps as loadThemeHistory, for the god-name table used by mode 3.
		godHistory.clear();
		AppContext ac = AppUtils.getAppContext(this);
		List<StatusMessage> items = ac.getApiClient().getSquareHistory(CartoonDatabaseHelper.SQUARE_SEARCH_ALL_DS_HISTORY);
		if (items != null) {
			godHistory.addAll(items);
		}
		// 对历史记录列表进行排序（降序）
		Collections.sort(godHistory, new ItemComparator());
		if (godHistory.size() > 0) {
			// "清空全部"按钮
			StatusMessage clearItem = new StatusMessage();
			clearItem.setCode(11);
			clearItem.setMessage("清空历史");
			godHistory.add(clearItem);
		}
		if(godHistoryAdapter!=null){
			godHistoryAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * 根据搜索类型来清空历史
	 * @param type 搜索类型
	 */
	public void clearHistory(int type) {
		AppContext ac = AppUtils.getAppContext(this);
		// Empties only the stored table for that mode; callers reload the in-memory list
		// afterwards so the screen matches.
		switch(type){
		case 0:
			ac.getApiClient().clearSquareHistory(CartoonDatabaseHelper.SQUARE_SEARCH_THEME_HISTORY);
			break;
		case 1:
			ac.getApiClient().clearSquareHistory(CartoonDatabaseHelper.SQUARE_SEARCH_ALL_THEME_HISTORY);
			break;
		case 2:
			ac.getApiClient().clearSquareHistory(CartoonDatabaseHelper.SQUARE_SEARCH_DS_WORK_HISTORY);
			break;
		case 3:
			ac.getApiClient().clearSquareHistory(CartoonDatabaseHelper.SQUARE_SEARCH_ALL_DS_HISTORY);
			break;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// All four history lists share this listener; searchType tells which list was tapped,
		// since only one mode's list exists.
		switch(searchType){
		case 0:
			//判断是否是最后“清空历史”按钮
			if (position + 1 == parent.getAdapter().getCount()) {
				clearHistory(0);
				// 重新读取历史记录
				loadThemeHistory();
			}else{
				//隐藏以往历史记录并显示搜索到的数据
				themeHistoryList.setVisibility(View.GONE);
				themeRecyclerView.setVisibility(View.VISIBLE);
				//显示到主题列表
				searchThemes(0, historyItems.get(position).getMessage(), false);					
				themeKeyword=historyItems.get(position).getMessage();
				//设置内容
				searchEdit.setText(historyItems.get(position).getMessage());
			}
			break;
		case 1:
			//判断是否是最后“清空历史”按钮
			if (position + 1 == parent.getAdapter().getCount()) {
				clearHistory(1);
				// 重新读取历史记录
				loadAllThemeHistory();
			}else{
				//隐藏以往历史记录并显示搜索到的数据
				allThemeHistoryList.setVisibility(View.GONE);
				allThemeListView.setVisibility(View.VISIBLE);
				//显示到主题列表
				searchCircles(allThemeHistory.get(position).getMessage(),0,false);
				allThemeKeyword=allThemeHistory.get(position).getMessage();
				//设置内容
				searchEdit.setText(allThemeHistory.get(position).getMessage());
			}
			break;
		case 2:
			//判断是否是最后“清空历史”按钮
			if (position + 1 == parent.getAdapter().getCount()) {
				clearHistory(2);
				// 重新读取历史记录
				loadKeywordHistory();
			}else{
				//隐藏以往历史记录并显示搜索到的数据
				keywordHistoryList.setVisibility(View.GONE);
				keywordListView.setVisibility(View.VISIBLE);
				//显示到作品列表
				searchKeywordWorks(0, false, keywordHistory.get(position).getMessage());
				keywordText=keywordHistory.get(position).getMessage();
				//设置内容
				searchEdit.setText(keywordHistory.get(position).getMessage());
			}
			break;
		case 3:
			//判断是否是最后“清空历史”按钮
			if (position + 1 == parent.getAdapter().getCount()) {
				clearHistory(3);
				// 重新读取历史记录
				loadGodHistory();
			}else{
				//隐藏以往历史记录并显示搜索到的数据
				godHistoryList.setVisibility(View.GONE);
				godListView.setVisibility(View.VISIBLE);
				//显示到大神列表
				searchGods(godHistory.get(position).getMessage());
				//设置内容
				searchEdit.setText(godHistory.get(position).getMessage());
			}
			break;
		}
	}
	/**
	 * 历史列表项排序比较器（降序）
	 */
	public class ItemComparator implements Comparator<Object> {
		@Override
		public int compare(Object obj1, Object obj2) {
			StatusMessage item1 = (StatusMessage) obj1;
			StatusMessage item2 = (StatusMessage) obj2;
			return item2.getCode() - item1.getCode(); 
		}
	}
}
