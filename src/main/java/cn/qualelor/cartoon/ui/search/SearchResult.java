/*
 * Shows keyword search or tag-browse results as a paged book list, and falls back to recommended
 * books when nothing is found. onCreate reads a SearchParams from the launching intent, wires the
 * sort popup, the scroll and item listeners, and then calls loadData. loadData picks
 * BookListRequest for tag mode or CartoonListTask for the keyword modes. Both request callbacks
 * write into the shared books list that BookListAdapter3 renders, and they update resultCount and
 * pageIndex, which decide where the next page starts. All three loaders share the loading flag, so
 * scroll paging and recommendation requests do not start while another request is running.
 */
package cn.qualelor.cartoon.ui.search;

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
import cn.qualelor.cartoon.adapter.BookListAdapter3;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.bean.BookPrivateInfo;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.request.BookListRequest;
import cn.qualelor.cartoon.request.CartoonListTask;
import cn.qualelor.cartoon.request.RecommendBooksLoader;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util.SearchBar;
import cn.qualelor.cartoon.util2.BookNavigator;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.sortlist.ClearAutoCompleteTextView;
import cn.qualelor.cartoon.tiaoman.TiaomanNewDetailActivity;
import cn.qualelor.cartoon.widget.LoadingDialog;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every search setting lives in searchParams, so later reloads reuse the values from the original
 * intent.
 */
public class SearchResult extends BaseActivity {

    public static final int FROM_DEFAULT = 0;
    public static final int FROM_TIAOMAN = 1;

    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_CLICK = "click";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_CATEGORY = "category";
    public static final String EXTRA_LABEL = "label";
    public static final String EXTRA_HOT_ID = "hot_id";

    /**
     * Offset handed to the next request; loadData sets it from resultCount, so after a response
     * reporting 40 results the next page is requested at 40.
     */
    private int pageIndex;
    /**
     * Total reported by the last response; zero means nothing has loaded yet, and isResultEmpty
     * then blocks scroll paging.
     */
    private int resultCount;
    protected TextView titleText;
    protected RelativeLayout containerLayout;
    protected View typeView;
    protected TextView typeText;
    protected PopupWindow typePopup;
    protected LoadingDialog loadingDialog;
    private AppContext appContext;

    private RelativeLayout backLayout;
    private ClearAutoCompleteTextView searchInput;
    private ListView bookList;
    private View noResultLayout;
    private TextView noResultText;
    private TextView refreshText;
    private BookListAdapter3 bookAdapter;
    /**
     * Cooldown gate checked by loadRecommend so that repeated empty results or refresh taps do not
     * fire recommendation requests back to back.
     */
    private PublishCooldown requestLimiter;
    /**
     * True from the moment a request starts until its finish callback; the scroll listener and
     * loadRecommend read it to avoid overlapping requests.
     */
    private boolean loading = false;

    private String[] sortNames = new String[]{"最近", "人气", "完结"};
    /**
     * Columns passed to the adapter; onCreate changes it to 4 for default and chapter modes and to
     * 5 for tag mode, and recommendations force 3.
     */
    private int columnCount = 3;

    /**
     * Single backing list shared with the adapter; loaders change it in place and then call
     * notifyDataSetChanged, so it must not be replaced with a new list.
     */
    private List<CartoonBookDetailInfo> books = new ArrayList<CartoonBookDetailInfo>();
    protected SearchParams searchParams = new SearchParams();

    /**
     * Index into sortNames of the active sort, sent with each tag-mode BookListRequest.
     */
    private int sortIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setPageName("SearchResult");
        setContentView(R.layout.search_result);
        MobclickAgent.onEvent(this, "event_search_cartoon_total");
        EventTracker.onEvent(this, "event_search_cartoon_total", 0, null);

        appContext = AppUtils.getAppContext(this);

        Intent intent = getIntent();
        // Defaults match SearchParams, so a missing type extra means tag mode and a missing
        // numeric extra falls back to 0.
        searchParams.type = intent.getIntExtra(EXTRA_TYPE, SearchBar.MODE_TAG);
        searchParams.keyword = intent.getStringExtra(EXTRA_TEXT);
        searchParams.from = intent.getIntExtra(EXTRA_FROM, 0);
        searchParams.category = intent.getIntExtra(EXTRA_CATEGORY, 0);
        searchParams.clicked = intent.getBooleanExtra(EXTRA_CLICK, false);
        searchParams.label = intent.getIntExtra(EXTRA_LABEL, 0);
        searchParams.hotId = intent.getIntExtra(EXTRA_HOT_ID, 0);

        backLayout = (RelativeLayout) findViewById(R.id.back_layout);
        backLayout.setOnClickListener(AppUtils.getBackListener(this));
        titleText = (TextView) findViewById(R.id.title_txt);

        bookList = (ListView) findViewById(R.id.book_list);

        noResultLayout = findViewById(R.id.nosearch_result_layout);
        noResultText = (TextView) findViewById(R.id.nosearch_result_txt);
        noResultText.setText("");
        typeView = (View) findViewById(R.id.search_result_type);

        // The popup is built on the first tap; later taps only position and show the existing
        // instance.
        typeView.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                if(typePopup == null) {
                    typePopup = CartoonHelper.showPopupMenu(typeView, mThis, sortNames, null, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            typeText.setText(sortNames[position]);
                            // Only a change of sort resets the list and refetches from offset 0;
                            // picking the current sort just updates the label and closes the
                            // popup.
                            if (position == 0 && sortIndex != 0) {
                                sortIndex = 0;
                                resetResults();
                                loadData(searchParams, true, false);
                            }
                            if (position == 1 && sortIndex != 1) {
                                sortIndex = 1;
                                resetResults();
                                loadData(searchParams, true, false);
                            }
                            if (position == 2 && sortIndex != 2) {
                                sortIndex = 2;
                                resetResults();
                                loadData(searchParams, true, false);
                            }
                            typePopup.dismiss();
                        }
                    });
                }else {
                    // Shifts the dropdown left and down by the same dimension: if space_10
                    // resolves to d pixels, the popup appears at (-d, d) relative to typeView.
                    float yOffset = getResources().getDimension(R.dimen.space_10);
                    float xOffset = getResources().getDimension(R.dimen.space_10);
                    typePopup.showAsDropDown(typeView, -(int)xOffset, (int)yOffset);
                }
            }
        });
        typeText = (TextView) findViewById(R.id.search_result_txt);
        typeText.setText(sortNames[0]);
        // Only tag mode shows the sort selector; keyword modes hide it and prefix the title.
        switch (getType()) {
            case SearchBar.MODE_TAG: {
                titleText.setText(getKeyword());
                break;
            }
            default:
            	typeView.setVisibility(View.GONE);
                titleText.setText("搜 " + getKeyword());
                break;
        }

        refreshText = (TextView) findViewById(R.id.recommendRefresh);
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRecommend();
            }
        });

        requestLimiter = new PublishCooldown();

        // Column count must be set before the adapter is created because the constructor receives
        // it.
        if(getType() == SearchBar.MODE_DEFAULT || getType() == SearchBar.MODE_CHAPTER) {
            columnCount = 4;
        }else if (getType() == SearchBar.MODE_TAG){
            columnCount = 5;
        }
        bookAdapter = new BookListAdapter3(this, books, columnCount);
        bookAdapter.setSearchMode(true);
        bookList.setAdapter(bookAdapter);
        loadingDialog = new LoadingDialog(mThis, true);
        loadingDialog.show();
        noResultLayout.setVisibility(View.GONE);
        // The first load clears the input and uses the clicked extra as loadMore; the dialog shown
        // just above is dismissed by the request's finish callback or by the no-network branch.
        loadData(searchParams, true, searchParams.clicked);
        bookList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last visible row reaches the end of the list, for example 10
                // first visible plus 6 visible against 16 total.
                if(firstVisibleItem + visibleItemCount >= totalItemCount) {
                    Log.d("search", "on bottom");
                    // Paging needs a nonzero resultCount from an earlier response and no request
                    // in flight; this callback fires again and again while the list sits at the
                    // bottom, so the loading flag is what stops duplicate page requests.
                    if (!isResultEmpty() && !loading) {
                        loadData(searchParams, false, false);
                    }
                }
            }
        });
        bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When the empty-result layout is visible, the tapped rows are recommendations, so
                // the tap is logged as an interest point numbered from 1 (position 0 gives 1).
                if (noResultLayout.getVisibility() == View.VISIBLE) {
                    Map<String, String> pvParam = new HashMap<String,String>();
                    String pageType = "点击搜索无结果页兴趣点";
                    int interestNum = position +1;
                    pvParam.put(pageType, "搜索无结果兴趣点"+interestNum);
                    MobclickAgent.onEvent(SearchResult.this, "event_notfind_view_interest_pv", pvParam);
                    EventTracker.onEvent(SearchResult.this, "event_notfind_view_interest_pv", 3, pvParam);
                    Long now = System.currentTimeMillis();
                    // The uv event is sent at most once per interest point per day, and the stored
                    // click time is updated only when it is sent.
                    if (isInterestDue(interestNum, now)) {
                        appContext.getApiClient().saveClickTime(interestNum, now, 3, 0, 0);
                        MobclickAgent.onEvent(SearchResult.this, "event_notfind_view_interest_uv", pvParam);
                        EventTracker.onEvent(SearchResult.this, "event_notfind_view_interest_uv", 3, pvParam);
                    }
                }
                CartoonBookDetailInfo book = (CartoonBookDetailInfo) bookAdapter.getBook(position);
                // When coming from FROM_TIAOMAN, a book with a nonzero view_type first closes the
                // open TiaomanNewDetailActivity before its detail is opened.
                if (getFrom() == 1
                        && book.getView_type() != 0)
                            ActivityStack.getInstance().finishActivity(TiaomanNewDetailActivity.class);
                // view_type 0 opens the cartoon detail page; any other value goes through
                // CartoonHelper's book detail entry together with the book object.
                if(book.getView_type() == 0)
                    BookNavigator.openCartoonDetail(SearchResult.this, book.getId());
                else
                    CartoonHelper.openBookDetailEntry(SearchResult.this, book.getId(), false, book);
            }
        });

    }


    /**
     * 判断兴趣点当天的uv是否重复计算
     */
    private boolean isInterestDue(int interestId, Long now) {
        // Read with the same trailing arguments (3, 0, 0) that saveClickTime uses in the item
        // click handler, so both refer to the same record.
        Long interestDateTime = appContext.getApiClient().getClickTime(interestId, 3, 0, 0);
        // A stored value of 0 means no click was recorded; otherwise the event is due only when
        // the stored time falls on a different day from now, so taps at 09:00 and 18:00 of one day
        // count once.
        if (interestDateTime == 0) {
            return true;
        }
        if (!StringUtils.isSameDay(interestDateTime, now)) {
            return true;
        }

        return false;
    }

    /**
     * Without a network connection no request is made; the loading dialog is closed and a toast is
     * shown instead.
     */
    protected void loadData(SearchParams params, boolean clearInput, boolean loadMore) {
        //判断是否有网络
        AppContext appContext = AppUtils.getAppContext(this);
        if(!appContext.isNetworkConnected()) {
            // 1) 关闭加载对话框
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            // 2) 提示网络失败
            AppUtils.showToast(this, "网络连接失败，请检查网络设置", 2000);
        } else {
            // Continues from the total reported by the last response; after resetResults both
            // values are 0, so the request starts from the first item.
            setPageIndex(getResultCount());
            // Tag mode passes clearInput on as the request's reset flag and false as its own
            // clearInput; other modes pass loadMore to the keyword task.
            if (params.type == SearchBar.MODE_TAG) {
                loadBookList(params, false, clearInput);
            } else {
                loadSearchResults(params, false, loadMore);
            }
        }
    }

    protected void loadBookList(SearchParams params, boolean clearInput, boolean reset) {
        bookAdapter.setColumnCount(columnCount);
        
        BookListRequest r = new BookListRequest(this, params.category,sortIndex, getPageIndex(), reset, new BookListRequest.BookListCallback() {

            @Override
            public void onStart() {
                loading = true;
            }

            @Override
            public void onFinish() {
                loading = false;
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(final List<CartoonBookDetailInfo> books, final int displayCount, final int displayPageNum,
                                  final int requestPageNum, final int totalNum, final boolean cache) {

                // A cached first page replaces the list; any other page is appended.
                if (requestPageNum == 0 && cache) {
                    SearchResult.this.books.clear();
                }
                setResultCount(totalNum);
                SearchResult.this.books.addAll(books);
                bookAdapter.notifyDataSetChanged();
                updateEmptyView();
            }

            @Override
            public void onError() {
                // Here books is the activity's list, not the onSuccess parameter; recommendations
                // are fetched only if nothing is shown yet.
                updateEmptyView();
                if (books == null || books.isEmpty()) {
                    loadRecommend();
                }
            }
        },params.label);
        r.start();

        if (clearInput) {
            searchInput.setText("");
        }
        // Set after start so the flag covers the request even before onStart runs.
        loading = true;
    }

    protected void loadSearchResults(SearchParams params, boolean clearInput, boolean loadMore) {
        bookAdapter.setColumnCount(columnCount);
        // With an empty keyword no task is created and nothing changes.
        if (!StringUtils.isEmpty(params.keyword)) {
            CartoonListTask r = new CartoonListTask(this, getPageIndex(), getType(), params.keyword, new CartoonListTask.Callback() {
                @Override
                public void onBegin() {
                    //结果为空的时候显示的布局
                    loading = false;
                    updateEmptyView();
                    loadRecommend();
                }

                @Override
                public void onLoaded(final int code, final List<CartoonBookDetailInfo> data, final int totalCount) {
                    // Code 0 marks a fresh result set, so the old list is dropped; an empty fresh
                    // set shows the no-result layout and loads recommendations.
                    if (code == 0) {
                        books.clear();
                        if (data == null || data.size() == 0) {
                            updateEmptyView();
                            loadRecommend();
                        }
                    }
                    if (data != null) {
                        books.addAll(data);
                    }
                    setResultCount(totalCount);
                    // The next offset equals the reported total, matching how loadData derives
                    // pageIndex.
                    setPageIndex(totalCount);
                    bookAdapter.notifyDataSetChanged();
                    loading = false;
                }

                @Override
                public void onPageIndexed(int newPageIndex) {
                }

                @Override
                public void onEnd() {
                    loading = false;
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
            }, loadMore);
            r.setHotId(getHotId());
            if (appContext != null) {
                r.setUrlUserId(appContext.getUserId());
            }
            // Search results are requested in plain (non-multipart) mode.
            r.setMode(false);
            r.start();

            loading = true;
        }
    }

    protected void loadRecommend() {
        // Skipped while any request runs or while the cooldown has not passed; markNow starts a
        // new cooldown only when a request is actually made.
        if(loading)
            return;

        if(!requestLimiter.canProceed(this, false))
            return;
        requestLimiter.markNow();
        
        AppContext appContext = AppUtils.getAppContext(this);
        int userId = appContext.getUserId();
        // The recommended books replace the current list and switch the adapter to 3 columns;
        // loading stays true until onFinish.
        RecommendBooksLoader booksRequest = new RecommendBooksLoader(appContext, userId, 2, "[6,7]", 3, new RecommendBooksLoader.RecommendCallback() {
            @Override
            public void onLoaded(List<BookPrivateInfo> list, int nextPage, int checkTime, String typeName) {
                books.clear();
                books.addAll(list);
                bookAdapter.setColumnCount(3);
                bookAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFinish() {
                loading = false;
            }
        });
        booksRequest.setUseCache(true);
        booksRequest.start();

        loading = true;
    }

    protected void updateEmptyView() {
        // An empty list shows the no-result layout with the keyword in the message and logs a
        // not-found event on every call; a non-empty list hides the layout.
        if (books == null || books.isEmpty()) {
            // 展示空结果布局
            noResultLayout.setVisibility(View.VISIBLE);
            String tempString = "没有搜到“" + searchParams.keyword ;
            tempString += "”的相关内容哦";
            noResultText.setText(tempString);
            MobclickAgent.onEvent(this, "event_notfind_view");
            EventTracker.onEvent(this, "event_notfind_view", 0, null);
        } else {
            // 隐藏空结果布局
            noResultLayout.setVisibility(View.GONE);
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the soft keyboard using the window token of the currently focused view.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public List<CartoonBookDetailInfo> getBooks() {
        return books;
    }

    public int getCategory() {
        return searchParams.category;
    }

    public int getFrom() {
        return searchParams.from;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getResultCount() {
        return resultCount;
    }

    public void setResultCount(int resultCount) {
        this.resultCount = resultCount;
    }

    public boolean isResultEmpty() {
        return getResultCount() == 0;
    }

    public String getKeyword() {
        // Returns an empty string instead of null, so titles built from it never hold a null
        // keyword.
        return searchParams.keyword == null ? "" : searchParams.keyword;
    }

    public int getType() {
        return searchParams.type;
    }

    public int getHotId() {
        return searchParams.hotId;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the dialog here keeps it from outliving the window; setting it to null makes
        // later request callbacks skip their dismiss through their null checks.
        if(loadingDialog != null) {
            if(loadingDialog.isShowing())
                loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Also makes isResultEmpty true, so scroll paging stays off until a new response sets the
     * count.
     */
    public void resetResults() {
        books.clear();
        setPageIndex(0);
        setResultCount(0);
    }

    /**
     * Carries search settings from launch to onCreate; type defaults to tag mode, the same as the
     * intent default.
     */
    public static class SearchParams {
        public String keyword;
        public int type = SearchBar.MODE_TAG;
        public int category;
        public int from = 0;
        public int label = 0;
        public int hotId;
        public boolean clicked;
    }

    /**
     * Each field is stored under the extras key that onCreate reads back, so a new field must be
     * added in both places; finish is passed on to AppUtils.startActivity.
     */
    public static void launch(Context context, SearchParams params, boolean finish) {
        Intent intent = new Intent(context, SearchResult.class);
        intent.putExtra(EXTRA_TYPE, params.type);
        intent.putExtra(EXTRA_TEXT, params.keyword);
        intent.putExtra(EXTRA_FROM, params.from);
        intent.putExtra(EXTRA_CATEGORY, params.category);
        intent.putExtra(EXTRA_CLICK, params.clicked);
        intent.putExtra(EXTRA_LABEL, params.label);
        intent.putExtra(EXTRA_HOT_ID, params.hotId);
        AppUtils.startActivity(context, SearchResult.class, intent, finish);
    }
}
