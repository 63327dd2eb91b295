/*
 * Shows the user's collected novels in a grid backed by the shared static list
 * CollectManager2.collects. When that list is empty, it shows instead a recommendation list whose
 * books can be collected or opened. loadCollects asks CollectManager2 for a page of collects, and
 * its callback rebuilds the shared list, switches between the own and empty layouts, and tells the
 * EmptyListener. onResume reloads page 0 each time the page is shown. A long press enters edit
 * mode, where taps fill the selectedItems SparseArray keyed by grid position, and the delete and
 * push buttons act on that selection. requestManager only exists between onActivityCreated and
 * onDestroy, so network calls that use it depend on that lifecycle order.
 */
package cn.qualelor.cartoon.ui.collect;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.NovelFavorAdapter;
import cn.qualelor.cartoon.adapter.NovelRankAdapter;
import cn.qualelor.cartoon.api.ApiCache;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.bean.NovCollRecomInfo;
import cn.qualelor.cartoon.bean.NovRecomBook;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.qcRead.ReadActivity;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.BookHistoryBean;
import cn.qualelor.cartoon.qcbean.ChapterInfo;
import cn.qualelor.cartoon.qcbean.NovelAddCollect;
import cn.qualelor.cartoon.qcbean.NovelBookCollect;
import cn.qualelor.cartoon.qcbean.NovelDeleteCollect;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.qcbean.hitTimeInfo;
import cn.qualelor.cartoon.ui.base.LazyFragment;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.LockType;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.PromptDialog;
import cn.qualelor.cartoon.widget.RefreshListView;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements BookActionListener so that the recommendation adapter can report taps on a book's
 * collect button (onCollectClick) and on the book itself (onItemClick) back to this page.
 */
public class NovelCollectFragment extends LazyFragment implements NovelRankAdapter.BookActionListener {
    public NovelCollectFragment() {
        super();
    }

    /**
     * Static handle filled lazily by getInstance and cleared in onDestroy; volatile so every
     * thread reads the latest value written.
     */
    public static volatile NovelCollectFragment instance = null;

    /** The one novel-collect page of the old shelf screen (the bookshelf tab makes its own). */
    public static NovelCollectFragment getInstance(String title) {
        // The title argument is ignored. Once created, the same object is returned on every call
        // until onDestroy of that object sets the field back to null.
        if (instance == null) {
            instance = new NovelCollectFragment();
        }
        return instance;
    }
    /**
     * Passed to setPageName in onCreate.
     */
    protected String uiTag = "FragmentNovelCollect";
    /**
     * Decides whether a grid tap toggles selection or opens the reader. setEditMode also uses it
     * to disable pull-to-refresh while the user is selecting.
     */
    private boolean editMode = false;
    private GridView gridView = null;
    private LinearLayout funButtonLayout = null;
    private CheckBox allSelCheckBox = null;
    private Button deleteButton = null;
    private NovelFavorAdapter collectAdapter = null;
    private TextView noFavorText = null;
    /**
     * Keyed by grid position, with the collect at that position as the value. The same object is
     * handed to the adapter in bindListeners, so the adapter sees every change made here once it
     * is notified.
     */
    private SparseArray<NovelBookCollect> selectedItems = new SparseArray<NovelBookCollect>();
    protected LoadingDialog loadingDialog = null;
    private EditModeListener editModeListener = null;
    private EmptyListener emptyListener = null;
    private EditStartListener editStartListener = null;
    /**
     * Null before onActivityCreated and after onDestroy. loadCollects, loadHitTime, pushSelected
     * and fetchChapters pass it along or add to it.
     */
    private RequestQueue requestManager;
    private LinearLayout emptyLayout;
    private LinearLayout ownLayout;
    private RecommendHolder recommendHolder;
    AppContext appContext;
    /**
     * Page index for the next grid load. loadFirstPage sets it to 0, the load callback overwrites
     * it with nextPage, and the grid scroll listener requests it when the user reaches the bottom.
     */
    int page;
    /**
     * Chapters of the book being opened, filled from the local store in the grid tap handler or by
     * fetchChapters, and read by openReader.
     */
    ArrayList<ChapterInfo> chapterList;
    protected PromptDialog promptDialog;
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout tipLayout;
    private Button addUpdateButton;
    private Button delUpdateButton;
    private View headerView;
    private TextView headerText;
    private TextView successHint;
    /**
     * Number of recommended books collected from the empty-state list since the last refreshed
     * load. It decides whether successHint is shown and which header text appears. Every refreshed
     * load resets it to 0.
     */
    public int collectCount;
    /**
     * True when the adapter had at least one item after the last refreshed load; exposed through
     * hasCollectData.
     */
    private boolean hasData;
    /**
     * Filled in onCreateView by casting getParentFragment. A parent of any other type would throw
     * ClassCastException there.
     */
    private CollectFragment parentFragment;
    public void setEditStartListener(EditStartListener editStartListener) {
        this.editStartListener = editStartListener;
    }

    /**
     * Called with true when a long press starts edit mode and with false after deleteSelected.
     * setEditMode itself never calls it.
     */
    public interface EditModeListener {
        /**
         * 编辑模式变化时被调用
         * 
         * @param editMode true 进入编辑模式，false 退出编辑模式
         */
        void onEditModeChanged(boolean editMode);
    }

    public void setEditModeListener(EditModeListener listener) {
        editModeListener = listener;
    }

    /**
     * Fired only from the long-press handler, right after EditModeListener and before
     * setEditMode(true).
     */
    public interface EditStartListener {
        void onEditStart();
    }

    /**
     * 收藏为空监听器
     */
    public interface EmptyListener {
        /**
         * Called after each load that refreshes the UI: true when the adapter is empty and the
         * recommendation view is shown, false otherwise.
         */
        void onEmptyChanged(boolean empty);
    }

    public void setEmptyListener(EmptyListener emptyListener) {
        this.emptyListener = emptyListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the application object to be an AppContext, and the fragment must
        // already be attached for getActivity to be non-null.
        appContext = (AppContext) getActivity().getApplicationContext();
        setPageName(uiTag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_fragment_novel_collect, container, false);
        // A null parent is allowed by the cast. A parent that is not a CollectFragment throws.
        parentFragment = (CollectFragment) this.getParentFragment();
        initViews(layout);
        // Runs after initViews because resetEditButtons returns early while its buttons are still
        // null. setEditMode(false) then hides the function bar and tells the adapter it is not in
        // edit mode.
        resetEditButtons();
        setEditMode(false);
        return layout;
    }
    
    private void initViews(View layout) {
        successHint = (TextView)layout.findViewById(R.id.collect_success_hint);
        emptyLayout = (LinearLayout) layout.findViewById(R.id.collect_empty_place_layout);
        ownLayout = (LinearLayout) layout.findViewById(R.id.collect_own_layout);
        gridView = (GridView) layout.findViewById(R.id.favorGridView);
        funButtonLayout = (LinearLayout) layout.findViewById(R.id.fav_funbtn_layout);
        allSelCheckBox = (CheckBox) layout.findViewById(R.id.fav_allsel);
        deleteButton = (Button) layout.findViewById(R.id.fav_delbtn);
        noFavorText = (TextView) layout.findViewById(R.id.no_favor_txt);
        tipLayout = (RelativeLayout) layout.findViewById(R.id.tip_layout);
        addUpdateButton = (Button) layout.findViewById(R.id.add_update_btn);
        delUpdateButton = (Button) layout.findViewById(R.id.del_update_btn);
        refreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swiperefreshlayout);
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.ks_yellow);
        // Spinner starts 100 px above the top, so it is hidden, and ends 80 dp down, converted to
        // pixels; at density 2.0 that is 160 px.
        refreshLayout.setProgressViewOffset(false, -100, (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Sets the shared firstLoad flag, then reloads page 0 without the dialog. When
                // offline no load starts, so the spinner has to be stopped here or it would keep
                // turning.
                CollectManager2.firstLoad = true;
                if (appContext.isNetworkConnected()) {
                    loadCollects(0, false);
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        successHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the hint reloads page 0 with the loading dialog.
                loadCollects(0, true);
            }
        });
        bindListeners();
        initRecommendView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads from page 0, so collects changed elsewhere (for example on the
        // detail page) appear when the user comes back.
        refreshCollect();
    }
    
    private void initRecommendView() {
        // The holder object is reused, but its views are rebuilt on each call, so each new
        // fragment view gets its own list and refresh layout.
        if (recommendHolder == null) {
            recommendHolder = new RecommendHolder();
        }
        // The empty layout receives a new SwipeRefreshLayout wrapping a RefreshListView, whose
        // header holds the text that collect actions switch between empty and success.
        recommendHolder.emptyView = emptyLayout;
        recommendHolder.refreshLayout = new SwipeRefreshLayout(getContext());
        recommendHolder.refreshLayout
                .setProgressBackgroundColorSchemeResource(android.R.color.white);
        recommendHolder.refreshLayout.setColorSchemeResources(R.color.ks_yellow);
        recommendHolder.refreshLayout.setProgressViewOffset(false, -100,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        60, getResources().getDisplayMetrics()));
        recommendHolder.listView = new RefreshListView(getContext());
        headerView = LayoutInflater.from(getContext()).inflate(R.layout.header_none_collect_layout,
                null);
        headerText = (TextView) headerView.findViewById(R.id.no_favor_txt);
        View line = headerView.findViewById(R.id.line);
        recommendHolder.listView.addHeaderView(headerView);
        ((LinearLayout) recommendHolder.emptyView).addView(recommendHolder.refreshLayout);
        recommendHolder.refreshLayout.addView(recommendHolder.listView);
        // The adapter wraps recommendList directly, so clearing or filling that list and then
        // calling notifyDataSetChanged is enough to redraw.
        recommendHolder.adapter = new NovelRankAdapter(
                recommendHolder.recommendList, R.layout.item_collect_nov_recommend);
        recommendHolder.listView.setAdapter(recommendHolder.adapter);
        int color = getResources().getColor(R.color.full_transparent);
        recommendHolder.listView.setCacheColorHint(color);
        recommendHolder.listView.setDivider(null);
        recommendHolder.listView.setDividerHeight(0);
        recommendHolder.listView.setSelector(R.drawable.sel_background);
        // Routes collect and item taps from the adapter to onCollectClick and onItemClick below.
        recommendHolder.adapter.setBookActionListener(this);
        recommendHolder.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // Once the list has scrolled past the header's height, successHint is shown, but
                // only if at least one book was collected here since the last load. Scrolling back
                // above that point hides it again.
                if (getScrollOffset(recommendHolder.listView) > headerView.getHeight()) {
                    if (collectCount != 0 && successHint.getVisibility() == View.GONE) {
                        successHint.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (successHint.getVisibility() == View.VISIBLE) {
                        successHint.setVisibility(View.GONE);
                    }
                }
            }
        });
        recommendHolder.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling this list reloads the user's collects, not only the recommendations. If
                // the collects are still empty, that reload calls showCachedRecommend, which
                // fetches the recommendations again.
                loadCollects(0, true);
            }
        });
        // Load-more is left empty, so the footer does not trigger further recommendation pages.
        recommendHolder.listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onLoadingMore() {
            }
        });
    }

    @Override
    public void onCollectClick(int position) {
        // Logged-out users are sent to the login screen. isCollecting marks a request in flight so
        // repeated taps are ignored until updateCollectState clears it.
        final NovRecomBook book = recommendHolder.recommendList.get(position);
        final int bookId = book.getBookid();
        if (!appContext.isUserLogged()) {
            AppUtils.openActivity(getContext(), LoginUI.class);
        } else {
            if (!book.isCollecting) {
                book.isCollecting = true;
                CollectManager2.firstLoad = true;
                // When checkNetworkAndTip returns true, the in-flight flag is cleared again and no
                // request is sent.
                if (appContext.checkNetworkAndTip()) {
                    book.isCollecting = false;
                    return;
                }
                final int userId = appContext.getUserId();
                // isCollect picks the action: an uncollected book is added, a collected one is
                // removed.
                if (!book.isCollect) {// 收藏
                    trackCollectRecommend(position,
                            "点击收藏推荐页收藏按钮_小说_位置", "点击收藏推荐页收藏按钮_小说_位置_",
                            9,"event_collection_recommend_novel_weizhi_button_pv",
                            "event_collection_recommend_novel_weizhi_button_uv");
                    if(book != null){
                        trackRecommendBook(book.getBookid(), book.getTitle());
                    }
                    // A success with a null payload is ignored, which leaves isCollecting set.
                    HttpRequest2 request = new HttpRequest2(getContext(), NovelAddCollect.class,
                            new HttpRequest2.SuccessCallback() {
                                @Override
                                public void onSuccess(Object data) {
                                    boolean success = (data != null );
                                    if (!success) {
                                        return;
                                    }
                                    // Passing false marks the book as collected (see
                                    // updateCollectState).
                                    updateCollectState(book, false);
                                    collectCount++;
                                    // Only the first success after a load, when the count goes
                                    // from 0 to 1, shows the hint and switches the header text. A
                                    // second collect makes it 2 and changes nothing.
                                    if (collectCount < 2) {
                                        successHint.setVisibility(View.VISIBLE);
                                        headerText.setText(getResources().getString(R.string.collect_header_success_hint));
                                    }
                                    // Records the collect locally. If a cached copy of the book
                                    // exists under the cache directory, it is moved to the
                                    // download directory under the same book id.
                                    appContext.getApiClient().saveCollect(bookId, userId,
                                            book.getTitle(), book.getThumb());
                                   
                                    if (FileUtils.hasFile(AppConstants.BOOK_CACHE_DIR,
                                            String.valueOf(bookId))) {
                                        boolean moveFile = FileUtils.moveFile(
                                                AppConstants.BOOK_CACHE_DIR + String.valueOf(bookId),
                                                AppConstants.BOOK_DOWNLOAD_DIR + String.valueOf(bookId));
                                        System.out.println("移目录------" + moveFile);
                                    }
                                }
                            });
                    request.setErrorCallback(new HttpRequest2.ErrorCallback() {
                        @Override
                        public void onError(HttpResponse httpResponse) {
                            // Passing true leaves isCollect false, so the button returns to the
                            // uncollected state and can be tapped again.
                            updateCollectState(book, true);
                        }
                    });
                    request.setPost(true);
                    request.addParam("bid", String.valueOf(bookId));
                    request.addParam("userid", userId);
                    request.setUrl(ApiEndpoints.addCollectUrl);
                    request.execute();
                } else {// 删除
                    HttpRequest2 request = new HttpRequest2(getContext(),
                            NovelDeleteCollect.class, new HttpRequest2.SuccessCallback() {
                                @Override
                                public void onSuccess(Object data) {
                                    boolean success = (data != null );
                                    if (!success) {
                                        return;
                                    }
                                    // Passing true marks the book as not collected.
                                    updateCollectState(book, true);
                                    collectCount--;
                                    // When the count falls back to 0, the hint is hidden and the
                                    // header returns to the empty text.
                                    if (collectCount == 0) {
                                        successHint.setVisibility(View.GONE);
                                        headerText.setText(getResources().getString(R.string.collect_empty));
                                    }
                                    // Removes the local collect record and, if present, the book's
                                    // directory under the download directory.
                                    appContext.getApiClient().deleteLocalCollect(bookId, userId);
                                    File file = new File(
                                            AppConstants.BOOK_DOWNLOAD_DIR + String.valueOf(bookId));
                                    if (file.exists()) {
                                        FileUtils.deleteFile(file);
                                        System.out.println("删除书----成功");
                                    }
                                }
                            });
                    request.setErrorCallback(new HttpRequest2.ErrorCallback() {
                        @Override
                        public void onError(HttpResponse httpResponse) {
                            // Passing false restores isCollect to true, so a failed removal keeps
                            // the book shown as collected.
                            updateCollectState(book, false);
                        }
                    });
                    // The delete endpoint takes bid as a JSON array string. Book id 42 is sent as
                    // ["42"], because the id is added as a String.
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(String.valueOf(bookId));
                    String bids = jsonArray.toString();
                    request.setPost(true);
                    request.addParam("bid", bids);
                    request.addParam("userid", userId);
                    request.setUrl(ApiEndpoints.delCollectUrl);
                    request.execute();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Logs the tap, then opens the detail page with a NovelDetailInfo built from the
        // recommendation. Null thumbnails, title and author become empty strings so the detail
        // page receives no nulls for them.
        final NovRecomBook book = recommendHolder.recommendList.get(position);
        trackCollectRecommend(position, "点击收藏推荐页作品_小说_位置", "点击收藏推荐页作品_小说_位置_", 10,
                "event_collection_recommend_novel_weizhi_production_pv",
                "event_collection_recommend_novel_weizhi_production_uv");
        if(book != null){
            trackRecommendProduction(book.getBookid(), book.getTitle());
        }
        NovelDetailInfo novelDetailInfo = new NovelDetailInfo();
        novelDetailInfo.setThumb_big(book.getThumb_big() == null ? "" : book.getThumb_big());
        novelDetailInfo.setThumb(book.getThumb()==null?"":book.getThumb());
        novelDetailInfo.setTitile(book.getTitle()==null?"":book.getTitle());
        novelDetailInfo.setAuthor(book.getAuthor()==null?"":book.getAuthor());
        novelDetailInfo.setUpdatetime(book.getUpdatetime());
        CartoonHelper.openNovelDetail(getActivity(), String.valueOf(book.getBookid()),
                novelDetailInfo);
    }
    
    /**
     * Sends the per-view event to both MobclickAgent and EventTracker on every call. The second,
     * unique-view event is sent at most once per calendar day for each position and ui_id pair.
     * The event value is the label plus the 1-based position, so position 2 gives a suffix of 3.
     */
    private void trackCollectRecommend(int index, String event,String lable,  int
            ui_id, String pvtag, String uvtag) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(event, lable + (index + 1));
        MobclickAgent.onEvent(getContext(), pvtag, map);
        EventTracker.trackEvent(getContext(), pvtag, 0, map);
        Long currTime = System.currentTimeMillis();
        // Position 3 in the list is stored under ui 3 with the given ui_id and src 0, so each
        // position has its own daily record.
        boolean should_report = shouldReportTrack((index + 1), currTime, ui_id, 0);
        if (should_report) {
            // Stores the current time so that later taps on the same day skip the unique-view
            // event.
            appContext.getApiClient().saveReportTime((index + 1), currTime, ui_id,
                    0, 0);
            MobclickAgent.onEvent(getContext(), uvtag, map);
            EventTracker.trackEvent(getContext(), uvtag, 0, map);
        }
    }
    
    /**
     * The index parameter receives a book id from onCollectClick, not a list position. ui is fixed
     * at 1 and ui_id at 12, and the book id becomes src, so the unique-view event fires once per
     * day per book.
     */
    private void trackRecommendBook(int index, String book) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("点击收藏推荐页收藏按钮_小说_小说id", "点击收藏推荐页收藏按钮_小说_小说id_" + index + "_" + book);
        MobclickAgent.onEvent(getContext(), "event_collection_recommend_novel_id_button_pv", map);
        EventTracker.trackEvent(getContext(), "event_collection_recommend_novel_id_button_pv",12,
                map);
        Long currTime = System.currentTimeMillis();
        boolean should_report = shouldReportTrack(1, currTime, 12, index);
        if (should_report) {
            appContext.getApiClient().saveReportTime(1, currTime, 12, 0, index);
            MobclickAgent.onEvent(getContext(), "event_collection_recommend_novel_id_button_uv", map);
            EventTracker.trackEvent(getContext(), "event_collection_recommend_novel_id_button_uv", 12, map);
        }
    }
    
    /**
     * Same pattern as trackRecommendBook but with ui_id 11, for taps that open a recommended book.
     * Both trackers get the per-view event and the daily unique-view event.
     */
    private void trackRecommendProduction(int index, String book) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("点击收藏推荐页作品_小说_小说id", "点击收藏推荐页作品_小说_小说id_" + index + "_" + book);
        EventTracker.trackEvent(getContext(), "event_collection_recommend_novel_id_production_pv",11,
                map);
        MobclickAgent.onEvent(getContext(), "event_collection_recommend_novel_id_production_pv", map);
        Long currTime = System.currentTimeMillis();
        boolean should_report = shouldReportTrack(1, currTime, 11, index);
        if (should_report) {
            appContext.getApiClient().saveReportTime(1, currTime, 11, 0, index);
            MobclickAgent.onEvent(getContext(), "event_collection_recommend_novel_id_production_uv", map);
            EventTracker.trackEvent(getContext(), "event_collection_recommend_novel_id_production_uv", 11, map);
        }
    }

    /**
     * Returns false only when a non-zero time is stored and it falls on the same day as currTime.
     * A stored time from this morning and a tap this afternoon gives false. A stored 0 gives true.
     */
    private boolean shouldReportTrack(int ui, Long currTime, int ui_id, int src) {
        Long time = appContext.getApiClient().queryReportTime(ui, ui_id, 0,
                src);
        if (time != 0 && StringUtils.isSameDay(time, currTime)) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Sets isCollect to the opposite of the argument: passing false marks the book collected and
     * passing true marks it uncollected. The assignment on the first line is always overwritten.
     * isCollecting is then cleared so the button accepts taps again.
     */
    protected void updateCollectState(NovRecomBook book,boolean isCollect){
        book.isCollect = isCollect;
        if (isCollect) {
            book.isCollect = false;
        } else {
            book.isCollect = true;
        }
        book.isCollecting = false;
        recommendHolder.adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here, after onCreateView and before onResume, so the first loadCollects from
        // onResume already receives a live queue.
        requestManager = new RequestQueue(getActivity());
    }

    /**
     * Empty, and createContentView returns null, because this page builds its view in onCreateView
     * instead of using the LazyFragment hooks.
     */
    @Override
    public void loadData() {

    }

    @Override
    public View createContentView() {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static handle only when it still points to this object, so a newer instance
        // stored by getInstance is kept.
        if (instance == this) {
            instance = null;
        }
        // Dismisses any open dialog so that it does not outlive the fragment, then drops the
        // reference.
        if(loadingDialog!=null){
            if(loadingDialog.isShowing())loadingDialog.dismiss();
            loadingDialog = null;
        }
        if(promptDialog!=null){
            if(promptDialog.isShowing())promptDialog.dismiss();
            promptDialog = null;
        }
        
        // Cancels queued requests and stops the queue. Later calls that use requestManager will
        // see null.
        if (requestManager != null) {
            requestManager.cancelAll();
            requestManager.stop();
            requestManager = null;
        }
    
    }

    public boolean refreshCollect() {
        return loadFirstPage();
    }
    public boolean loadFirstPage(){
        // Resets the paging position so that the next scroll-triggered load continues from
        // whatever nextPage this reload returns.
        page = 0;
        return loadCollects(page,true);
    }

    /**
     * Returns false only when no AppContext is available. Otherwise it starts the request and
     * returns true at once, before any data arrives. The loading flag set at the end is what the
     * grid scroll listener checks to avoid stacking page loads.
     */
    protected boolean loadCollects(int targetPage,boolean showLoadingDialog) {
        final AppContext appContext = AppUtils.getAppContext(getActivity());
        if (appContext == null) {
            return false;
        }
        // The dialog is shown only if one already exists and the activity is not finishing.
        if(showLoadingDialog){
            if (loadingDialog == null) {
            }
            if(!getActivity().isFinishing()&&loadingDialog!=null)
                loadingDialog.show();
        }
        CollectManager2.loadCollectsFor(getActivity(), appContext, requestManager, appContext.getUserId(), targetPage, new CollectManager2.CollectCallback() {
            @Override
            public void onCollectsLoaded(List<NovelBookCollect> collects, int curPage,
                    int nextPage, int actionType) {
                // Remembers where the next page starts, for the grid scroll listener.
                page = nextPage;//资料加载下一页的起始
                // actionType 3 is treated as add-more: the shared list is neither cleared nor
                // filled by this callback, but the UI still refreshes. With curPage 0, actionType
                // 1 and five collects, the list is cleared, the five are added, and the grid is
                // redrawn.
                boolean addMore = (actionType == 3);
                boolean refreshUi = false;
                if(curPage==0){
                    if(!addMore){//全部加载，清空后重填
                        CollectManager2.collects.clear();
                    }
                    refreshUi = true;
                }
                // The activity check keeps the view work below from running after the fragment has
                // been detached. A null collects list skips the update of the shared list.
                if(getActivity()!=null && collects != null) {
                    if(successHint.getVisibility()==View.VISIBLE){
                        successHint.setVisibility(View.GONE);
                    }
                    if(!addMore){
                        CollectManager2.collects.addAll(collects);
                    }
                    refreshUi = true;
                }
                if(refreshUi){
                    collectAdapter.notifyDataSetChanged();
                    // An empty adapter swaps in the empty layout and starts the recommendation
                    // load. A non-empty one shows the grid. Both branches reset collectCount, so
                    // the success hint logic starts again from zero.
                    if(collectAdapter.getCount() == 0){
                        emptyLayout.setVisibility(View.VISIBLE);
                        ownLayout.setVisibility(View.GONE);
                        hasData = false;
                        collectCount = 0;
                        showCachedRecommend();
                        if(emptyListener != null){
                            emptyListener.onEmptyChanged(true);
                        }
                    }else{
                        collectCount = 0;
                        hasData = true;
                        emptyLayout.setVisibility(View.GONE);
                        ownLayout.setVisibility(View.VISIBLE);
                        if(emptyListener != null){
                            emptyListener.onEmptyChanged(false);
                        }
                    }
                    // The collect-changed notifier is called with 2 unless this was actionType 1
                    // or CollectManager2 reports a pending update.
                    if((actionType != 1) && !CollectManager2.hasNewUpdate()){
                        CollectManager2.collectNotifier.notifyCollectChanged(getActivity(), Integer.valueOf(2));
                    }
                }
                loading = false;
                // Asks CollectManager2 to refresh the update state from page 0 after every loaded
                // batch, whether or not the UI changed.
                CollectManager2.refreshUpdateState(getActivity(), requestManager, appContext.getUserId(), 0);
            }

            @Override
            public void onComplete() {
                try {
                    headerText.setText(getActivity().getResources().getString(R.string.collect_empty));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                refreshLayout.setRefreshing(false);
                // Key 37 holds the cached recommendation response written by loadRecommend and
                // read by loadCachedRecommend. Clearing it lets the next empty-state load store a
                // fresh response.
                if (CollectManager.collectedBooks.size() != 0) {
                    ApiCache.clearCache(appContext.getApiClient(), 37);
                }
                if (loadingDialog != null) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // The dialog reference is dropped after dismissal, so the next loadCollects
                    // finds no dialog to show.
                    loadingDialog = null;
                }
                loading = false;
            }
        });
        loading = true;
        return true;
    }

    /**
     * loadRecommend returns false only when offline. In that case the recommendation list is
     * filled from the cached response, if one exists and is not empty, and the spinner is stopped.
     * When online, the request callbacks fill the list instead.
     */
    private void showCachedRecommend() {
        if(!loadRecommend(0,true)){
            ownLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            List<NovRecomBook> list = loadCachedRecommend(appContext);
            if (list != null) {
                if (!list.isEmpty()) {
                    recommendHolder.recommendList.clear();
                    recommendHolder.recommendList.addAll(list);
                    recommendHolder.adapter.notifyDataSetChanged();
                }
            }
            recommendHolder.refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Returns false when offline. Otherwise it returns true even when building the request threw,
     * since the exception is only printed. start is sent as the start index, and refresh decides
     * whether results replace the list or are appended.
     */
    private boolean loadRecommend(int start, final boolean refresh) {
        if (!appContext.isNetworkConnected()) {
            return false;
        }
        int userId = appContext.getUserId();
        try {
            HttpRequest2 request = new HttpRequest2(getContext(), new TypeToken<NovCollRecomInfo>() {
            
            }.getType(), new HttpRequest2.SuccessCallback() {

                @Override
                public void onSuccess(Object data) {
                    // Stops whichever indicator belongs to this load: the pull spinner for a
                    // refresh, the list footer for a later page.
                    NovCollRecomInfo dataObj = (NovCollRecomInfo) data;
                    if (refresh) {
                        recommendHolder.refreshLayout.setRefreshing(false);
                    } else {
                        recommendHolder.listView.hideFooterView();
                    }
                   
                    List<NovRecomBook> books = dataObj.getData();
                    int nexPage = dataObj.getEnd();
                    boolean change = false;
                    // A refresh clears the list even if the response has no books, so an empty
                    // response empties the view. Appends with no books leave it unchanged and skip
                    // the redraw.
                    if (refresh) {
                        recommendHolder.recommendList.clear();
                        change = true;
                    }
                    if (books != null && books.size() > 0) {
                        change = true;
                        recommendHolder.recommendList.addAll(books);
                    }
                    if (change) {
                        recommendHolder.adapter.notifyDataSetChanged();
                    }
                    // An end value of 0 leaves the previously stored nextPage in place.
                    if (nexPage != 0) {
                        recommendHolder.nextPage = nexPage;
                    }
                }
              
           });
            request.setOnDataListener(new HttpRequest2.OnDataListener() {
                @Override
                public void onData(String data) {
                    // Stores the raw response body under key 37 only when nothing is cached yet,
                    // so the first response is kept until onComplete of a collect load clears it.
                    String cache = ApiCache.getCache(appContext.getApiClient(), 37);
                    if (cache == null || "".equals(cache)) {
                        saveCollectCache(37, data);
                    }
                }
            });
            request.setErrorCallback(new HttpRequest2.ErrorCallback() {
                @Override
                public void onError(HttpResponse httpResponse) {
                    // On error only the indicator is stopped. The current list stays as it was.
                    if (refresh) {
                        recommendHolder.refreshLayout.setRefreshing(false);
                    } else {
                        recommendHolder.listView.hideFooterView();
                    }
                }
            });
            request.setUrl(ApiEndpoints.collectRecommendUrl);
            request.addParam("userid", userId);
            request.addParam("start", start);
            request.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
    
    /**
     * Holds the empty-state views built in initRecommendView. recommendList is owned here and is
     * the same list the NovelRankAdapter displays.
     */
    private class RecommendHolder {
        public View emptyView;
        public SwipeRefreshLayout refreshLayout;
        public RefreshListView listView;
        public NovelRankAdapter adapter;
        public int nextPage;
        private List<NovRecomBook> recommendList = new ArrayList<NovRecomBook>();
    }

    /**
     * Entering edit mode first resets the buttons and clears the selection, then shows the
     * function bar. Both directions push the flag to the adapter and invalidate it so every cell
     * is redrawn, and pull-to-refresh is disabled while editing so a reload cannot replace the
     * list under the selection.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (this.editMode) {
            resetEditButtons();
            if (funButtonLayout != null)
                funButtonLayout.setVisibility(View.VISIBLE);
        } else {
            if (funButtonLayout != null)
                funButtonLayout.setVisibility(View.GONE);
        }
        if (collectAdapter != null) {
            collectAdapter.setEditMode(editMode);
            collectAdapter.notifyDataSetInvalidated();
        }
        if (refreshLayout!=null) {
            refreshLayout.setEnabled(!editMode);
        }
    }

    /**
     * Returns early until initViews has found the buttons. Otherwise it clears the selection, puts
     * the delete and both push buttons in the grey, unclickable state, and enables select-all only
     * when the shared list has at least one collect.
     */
    public void resetEditButtons() {
        if (allSelCheckBox == null || deleteButton == null||addUpdateButton == null || deleteButton == null) {
            return;
        }
        allSelCheckBox.setChecked(false);
        allSelCheckBox.setText(R.string.bsAllSel);
        deleteButton.setText(R.string.bsDel);
        
        int color = getActivity().getResources().getColor(R.color.comment_txt_color);
        deleteButton.setTextColor(color);
        addUpdateButton.setTextColor(color);
        addUpdateButton.setClickable(false);
        
        delUpdateButton.setTextColor(color);
        delUpdateButton.setClickable(false);
        
        deleteButton.setClickable(false);
        selectedItems.clear();

        if (CollectManager2.collects != null) {
            if (CollectManager2.collects.size() > 0) {
                allSelCheckBox.setEnabled(true);
            } else {
                allSelCheckBox.setEnabled(false);
            }
        } else {
            allSelCheckBox.setEnabled(false);
        }
    }

    /**
     * The item argument enables one push button based on its own state: a book with push on
     * enables the cancel-update button, any other book enables the add-update button. An empty
     * selection then disables all three buttons. Selecting one pushed book enables cancel-update
     * and delete; deselecting it leaves zero selected, so everything is disabled again.
     */
    public void updateButtons(NovelBookCollect novelBookCollect) {
        if (collectAdapter != null) {
            collectAdapter.notifyDataSetChanged();
        }
        int booksize = selectedItems.size();
        
        int clickableColor = getActivity().getResources().getColor(R.color.black);
        int addUpdateColor = getActivity().getResources().getColor(R.color.update_txt_color);
        int defaultColor = getActivity().getResources().getColor(R.color.comment_txt_color);
        
        if(novelBookCollect != null){
            if(novelBookCollect.isBpush()){
                delUpdateButton.setClickable(true);
                delUpdateButton.setTextColor(clickableColor);
            }else{
                addUpdateButton.setClickable(true);
                addUpdateButton.setTextColor(clickableColor);
            }
        }
        
        if (booksize > 0) {
            deleteButton.setClickable(true);
            deleteButton.setText("删除");
            deleteButton.setTextColor(getContext().getResources().getColor(R.color.collect_delete_color));
        } else {
            deleteButton.setClickable(false);
            deleteButton.setText("删除");
            deleteButton.setTextColor(defaultColor);
            
            delUpdateButton.setClickable(false);
            delUpdateButton.setTextColor(defaultColor);
            
            addUpdateButton.setClickable(false);
            addUpdateButton.setTextColor(defaultColor);
        }
        if (CollectManager2.collects != null) {
            if (CollectManager2.collects.size() > 0) {
                allSelCheckBox.setEnabled(true);
            } else {
                allSelCheckBox.setEnabled(false);
            }
        } else {
            allSelCheckBox.setEnabled(false);
        }
    }

    /**
     * Last state reported by the grid, so that paging is triggered only while the user is
     * dragging.
     */
    int scrollState = 0;

    /**
     * True from the moment loadCollects starts a request until its callback or onComplete runs.
     */
    boolean loading;

    /**
     * Must run after the views are found, since it attaches listeners to them. It also creates the
     * grid adapter over the shared list and the shared selection.
     */
    public void bindListeners() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // In edit mode, a tap toggles position i in the selection. The select-all box is
                // checked only when the selection size equals the list size: with three collects,
                // tapping all three checks it, and tapping one again unchecks it.
                if (editMode) {
                    NovelBookCollect item = CollectManager2.collects.get(i);
                    if (selectedItems.get(i) == null) {
                        selectedItems.put(i, item);
                    } else {
                        selectedItems.remove(i);
                    }
                    updateButtons(item);
                    if (selectedItems != null && selectedItems.size() > 0
                            && CollectManager2.collects != null
                            && CollectManager2.collects.size() > 0) {
                        if (selectedItems.size() == CollectManager2.collects.size()) {
                            allSelCheckBox.setChecked(true);
                            allSelCheckBox.setText("取消全选");
                        } else {
                            allSelCheckBox.setChecked(false);
                            allSelCheckBox.setText("全选");
                        }
                    } else {
                        allSelCheckBox.setChecked(false);
                        allSelCheckBox.setText("全选");
                    }

                } else {// 直接打开阅读页
                    // Outside edit mode, the reader opens directly when chapters are stored
                    // locally. With no stored chapters, they are fetched only when online, so
                    // offline nothing opens. loadHitTime is sent in every case.
                    int bookid = CollectManager2.collects.get(i).getBid();
                    String book_Name = CollectManager2.collects.get(i).getTitle();
                    String book_cover = CollectManager2.collects.get(i).getThumb();
                    appContext = (AppContext)getActivity().getApplicationContext();
                    chapterList = appContext.getApiClient().queryChapters(bookid);
                    if(chapterList.size()==0){
                        if(appContext.isNetworkConnected()){//离线状态不再请求网络
                            fetchChapters(bookid,book_Name,book_cover);
                        }
                    }else{
                        openReader(bookid, book_Name, book_cover);
                    }
                    loadHitTime(bookid);
                }
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Returns false in edit mode so the press is not consumed. Otherwise
                // setEditMode(true) runs before the pressed item is added, because entering edit
                // mode clears the selection and would erase it.
                if (editMode) {
                    return false;
                }
                if(editModeListener!=null) editModeListener.onEditModeChanged(true);
                if(editStartListener != null) editStartListener.onEditStart();
                setEditMode(true);

                NovelBookCollect item = CollectManager2.collects.get(i);
                if (selectedItems.get(i) == null) {
                    selectedItems.put(i, item);
                } else {
                    selectedItems.remove(i);
                }
                updateButtons(item);

                return true;
            }
        });
        // The adapter reads CollectManager2.collects directly, so any change to that static list
        // shows up after a notify. Giving it selectedItems lets it mark the chosen cells.
        collectAdapter = new NovelFavorAdapter(CollectManager2.collects, getActivity(), true, R.layout.novelfavorgridviewitem);
        collectAdapter.setSelectedItems(selectedItems);
        gridView.setAdapter(collectAdapter);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int state) {
                scrollState = state;
            }

            @Override
            public void onScroll(AbsListView absListView, int pos, int count, int totalCount) {
                // A new page is requested when the last visible cell reaches the end, no load is
                // running, and the user is dragging. For example, first visible 12, 8 visible and
                // 20 in total gives 20 >= 20.
                if (pos + count >= totalCount) {
                    if (!loading) {
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                            loadCollects(page,false);                            
                        }
                    }
                }
            }
        });
        allSelCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checking the box selects every position and counts pushed and unpushed books to
                // decide which push buttons to enable. The following updateButtons(null) keeps
                // those enabled when the list is non-empty, and disables all of them when it is
                // empty.
                CheckBox checkBox = (CheckBox) view;
                if (checkBox.isChecked() && CollectManager2.collects != null) {
                    selectedItems.clear();
                    int count = CollectManager2.collects.size();
                    int unPushNum = 0;
                    int pushNum = 0;
                    int clickableColor =  getActivity().getResources().getColor(R.color.black);
                    for (int i = 0; i < count; i++) {
                        NovelBookCollect item = CollectManager2.collects.get(i);
                        selectedItems.put(i, item);
                        if(item != null){
                            if(item.isBpush()){
                                pushNum++;
                            }else {
                                unPushNum++;
                            }
                        }
                    }
                    if(pushNum>0){
                        delUpdateButton.setClickable(true);
                        delUpdateButton.setTextColor(clickableColor);
                    }
                    if(unPushNum >0){
                        addUpdateButton.setClickable(true);
                        addUpdateButton.setTextColor(clickableColor);
                    }
                    updateButtons(null);
                    allSelCheckBox.setText(R.string.bsAllCancel);
                } else {
                    // Unchecking clears the selection, and updateButtons(null) then disables every
                    // action button.
                    selectedItems.clear();
                  
                    updateButtons(null);
                    allSelCheckBox.setText(R.string.bsAllSel);
                }
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Delete opens the confirmation dialog only when something is selected.
                if (selectedItems.size() > 0) {
                    showDeleteDialog();
                }
            }
        });
        addUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushSelected(1);
            }
        });
        delUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushSelected(0);
            }
        });
    }

    /**
     * Posts the book id to the hit endpoint. On success, the returned time is written into every
     * shared collect with the same book id. HTTP and request errors are ignored.
     */
    public void loadHitTime(int bid){
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ui",0);
        params.put("ui_id",0);
        params.put("userid", appContext.getUserId());
        params.put("bid", bid);
        HttpRequest3 request = new HttpRequest3(requestManager,getActivity(),ApiEndpoints.hitCollectUrl, 2, params, new TypeToken<BaseBean<hitTimeInfo>>() {}.getType(),false, new HttpRequest3.ApiCallback() {
            @Override
            public void onSuccess(Object response, String key2, int flag2, int flag3, int flag4) {
                hitTimeInfo timeinfo = (hitTimeInfo)response;
                for (int i = 0; i < CollectManager2.collects.size(); i++) {
                    if (CollectManager2.collects.get(i).getBid()==timeinfo.getBid()) {
                        CollectManager2.collects.get(i).setHit_time(timeinfo.getTime());
                    }
                }
            }

            @Override
            public void onHttpError(HttpResponse httpResponse) {}

            @Override
            public void onRequestError(RequestError error) {}
        });
        request.setMethod(1);
        request.execute();
    }
    
    /**
     * Does nothing when chapterList is empty. It opens at the first chapter unless the stored
     * reading history names a chapter id found in the list; with chapter ids 101, 102, 103 and
     * history 102, the second chapter is used. When history exists, the chapter id and the
     * position within it (sent as a string) are also passed.
     */
    private void openReader(int bookid,String book_Name,String book_cover){
        BookHistoryBean historyBean = appContext.getApiClient().getBookHistory(
                bookid, appContext.getUserId());
        if(chapterList.size()!=0){
            ChapterInfo c_info = chapterList.get(0);
            Intent intent = new Intent(getActivity(), ReadActivity.class);
            if (historyBean != null) {
                int chat_id = historyBean.getCid();
                for (int i = 0; i < chapterList.size(); i++) {
                    if (chapterList.get(i).getCid() == chat_id) {
                        c_info = chapterList.get(i);
                        break;
                    }
                }
                int mhis_id = historyBean.getMindex();
                intent.putExtra("bookName", book_Name);
                intent.putExtra("bookThumb", book_cover);
                intent.putExtra("cid", chat_id);
                intent.putExtra("mindex",mhis_id+"");
            }else{
                intent.putExtra("bookName", book_Name);
                intent.putExtra("bookThumb", book_cover);
            }
            intent.putExtra("bookid", bookid);
            intent.putExtra("chapterinfo", c_info);
            
            // The previous static chapter list is cleared before it is replaced by a shallow copy
            // of chapterList, made with ArrayList.clone, for the reader to use.
            if(LockType.chapters != null){
                LockType.chapters.clear();
            }
            LockType.chapters = (ArrayList<ChapterInfo>) chapterList.clone();
            startActivity(intent);
        }
    }

    /**
     * The dialog is built once and reused on later calls. Only confirm does anything, and it runs
     * deleteSelected.
     */
    public void showDeleteDialog() {
        if (promptDialog == null) {
            promptDialog = new PromptDialog(this.getActivity(), true);
            Resources resources = getResources(); 
            String textNovel = resources.getString(R.string.download_alert_suredelete_novel);
            promptDialog.setPromptText(textNovel);
            String textYes = resources.getString(R.string.yes);
            promptDialog.setConfirmText(textYes);
            String textNo = resources.getString(R.string.no);
            promptDialog.setCancelText(textNo);
            promptDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {
                @Override
                public void createDialog(PromptDialog prompt) {
                }

                @Override
                public void confirm(PromptDialog prompt) {
                    deleteSelected();
                }
                
                @Override
                public void cancel(PromptDialog promptDialog) {
                    
                }

                @Override
                public void dismiss(PromptDialog promptDialog) {
                    
                }
            });
        }
        promptDialog.show();
    }

    /**
     * 删除选中书籍
     */
    public void deleteSelected() {
        // Returns at once when checkNetworkAndTip returns true. Logged-in users get a server
        // delete per book, with the local record removed only after the server reports success.
        // Logged-out users have the local record under user id 0 removed directly.
        final AppContext appContext = AppUtils.getAppContext(getActivity());
        if (appContext.checkNetworkAndTip()) {
            return;
        }
        if (CollectManager2.collects != null && selectedItems != null
                && selectedItems.size() != 0) {
            // Entries are read with valueAt and removed from the shared list by object rather than
            // by position. Earlier removals shift positions, so removing by the stored index would
            // hit the wrong book.
            for (int i = 0; i < selectedItems.size(); i++) {
                NovelBookCollect selected = selectedItems.valueAt(i);
                final int bid = selected.getBid();
                if(appContext.isUserLogged()){
                    if(!appContext.checkNetworkAndTip()){
                        CollectManager2.deleteCollect(appContext,bid,appContext.getUserId(), new CollectManager2.DeleteCollectTask.DeleteCallback() {
                            @Override
                            public void onDeleteSuccess(int retCode, int requestId) {
                                CollectManager2.removeCollectById(appContext,bid,appContext.getUserId(), true);
                            }
    
                            @Override
                            public void onDeleteFailed(int retCode, int requestId) {
                            
                            }
                        });
                    }
                }else{
                    CollectManager2.removeCollectById(appContext,bid,0, true);
                }
                // Each book leaves the shared list right away, whatever the server later answers.
                CollectManager2.collects.remove(selected);
            }
            // Afterwards it notifies listeners, leaves edit mode and reloads page 0 so the grid
            // matches the server.
            if (!CollectManager2.hasNewUpdate()) {
                CollectManager2.collectNotifier.notifyCollectChanged(getActivity(), Integer.valueOf(2));
            }
            if(editModeListener != null){
                editModeListener.onEditModeChanged(false);
            }
            selectedItems.clear();
            setEditMode(false);
            refreshCollect();
        }
    }
    /**
     * 更新选中书籍
     * @param push 0取消更新，1添加更新
     */
    protected void pushSelected(int push) {
        // Returns unless both network checks pass. The new push value is written to each selected
        // book before the request is sent, and the old values are kept in a parallel list so that
        // restorePush can undo them if the request fails.
        AppContext appContext = AppUtils.getAppContext(getActivity());
        if (appContext.checkNetworkAndTip() || !AppUtils.isNetworkAvailable(getActivity())) return;
        if (CollectManager2.collects != null && selectedItems != null
                && selectedItems.size() != 0) {
            List<Integer> bids = new ArrayList<Integer>();
            final List<NovelBookCollect> pushItems = new ArrayList<NovelBookCollect>();
            final List<Integer> oldPush = new ArrayList<Integer>();
            for (int i = 0; i < selectedItems.size(); i++) {
                NovelBookCollect selected = selectedItems.valueAt(i);
                bids.add(selected.getBid());
                pushItems.add(selected);
                // isBpush is stored as 1 or 0 because setBpush takes an int.
                oldPush.add(selected.isBpush() ? 1 : 0);
                selected.setBpush(push);
            }
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("ui", 0);
            params.put("ui_id", 0);
            params.put("userid",  appContext.getUserId());
            params.put("push", push);
            int count = bids.size();
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < count; i++) {
                jsonArray.put(bids.get(i));
            }
            String data = jsonArray.toString();
            // The selected ids are sent as a JSON array string, so books 5 and 9 become [5,9].
            params.put("list", data);
            HttpRequest3 request = new HttpRequest3(requestManager,getActivity(),
                    ApiEndpoints.changeBookPushUrl, 2, params, new TypeToken<BaseBean>() {}.getType(),false, new HttpRequest3.ApiCallback() {
                        
                        @Override
                        public void onSuccess(Object response, String key2, int status, int flag3, int flag4) {
                           
                            
                        }
                        
                        @Override
                        public void onRequestError(RequestError error) {
                            restorePush(pushItems, oldPush);
                            
                        }
                        
                        @Override
                        public void onHttpError(HttpResponse respon) {
                            restorePush(pushItems, oldPush);
                            
                        }
                    });
            request.setMethod(1);
            request.execute();
            // The selection is cleared at once and setEditMode(true) resets the buttons while
            // staying in edit mode, without waiting for the response.
            selectedItems.clear();
            setEditMode(true);
        }
    }

    /**
     * Relies on items and states having the same length and order, as built in pushSelected, then
     * redraws the grid.
     */
    private void restorePush(List<NovelBookCollect> items, List<Integer> states) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setBpush(states.get(i));
        }
        if (collectAdapter != null) {
            collectAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Saves obj under the cache key what through the API client; loadRecommend uses key 37.
     */
    protected void saveCollectCache(int what, String obj) {
        AppContext appContext = AppUtils.getAppContext(getContext());
        ApiCache.saveCache(appContext.getApiClient(), what, obj);
    }
    
    /**
     * Issues a GET for the chapter list of bookid, with user id 0 when logged out. All the work
     * happens in parseResponse, which stores each chapter locally and then opens the reader. The
     * queue is started after the request is added.
     */
    private void fetchChapters(final int bookid,final String book_Name,final String book_cover) {
        LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("id", bookid);
        params.put("userid", appContext.isUserLogged()?appContext.getUserId():0);
        params.put("ui", "FragmentNovelCollect");
        params.put("ui_id", 0);
        RequestBuilder builder = new RequestBuilder(getActivity());
        builder.setPost(false);
        builder.setUrl(ApiEndpoints.chapterListUrl);
        builder.setParams(params);
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onStart(RequestError requestError) {}

            @Override
            public void onSuccess(Object requestCode, RequestError requestError) {
            }

            @Override
            public void onFailure(HttpResponse httpResponse, RequestError requestError) {
            }

            @Override
            public void onError(HttpResponse httpResponse, RequestError requestError) {
            }

            @Override
            public void onFinish(boolean isSuccess, RequestError requestError) {
            }

            // 解析章节列表，保存到本地后打开阅读页
            @Override
            protected HttpResponse parseResponse(String responseString, HttpResponse httpResponse)
                    throws Exception {
                // The response's data field holds a JSON string, which is parsed as a BaseBean
                // wrapping the chapter list.
                JSONObject jsonobj = new JSONObject(responseString);
                String data = jsonobj.getString("data");
                Gson gson = new Gson();
                BaseBean<ArrayList<ChapterInfo>> resultBean = gson.fromJson(data,
                        new TypeToken<BaseBean<ArrayList<ChapterInfo>>>() {
                        }.getType());
                // Replaces the field that openReader reads, so the reader opens with these
                // chapters.
                chapterList = resultBean.getData();

                JSONObject dataObject = new JSONObject(data);
                for (int i = 0; i < chapterList.size(); i++) {
                    ChapterInfo info = chapterList.get(i);
                    appContext.getApiClient().saveChapter(info);
                }
                openReader(bookid, book_Name, book_cover);
                // Returns null, and the other callbacks are empty, so nothing else reacts to
                // success or failure.
                return null;
            }
        };
        
        requestManager.add(builder, callback);
        requestManager.start();
    }
    
    /**
     * Returns null when nothing is cached under key 37 or the cached text is empty. Otherwise it
     * parses the text with Gson and returns its data list, which may itself be null.
     */
    public List<NovRecomBook> loadCachedRecommend(AppContext appContext) {
        String list = ApiCache.getCache(appContext.getApiClient(), 37);
        if (list == null || "".equals(list)) {
            return null;
        }
        Gson gson = new Gson();
        NovCollRecomInfo dataObj = gson.fromJson(list,
                new TypeToken<NovCollRecomInfo>() {
                }.getType());
        return dataObj.getData();
    }
    
    /**
     * Uses the child at index 1 as the row height and assumes all rows share it. Offset = first
     * visible position × that height + how far that child sits above the top + header height.
     * First visible 2, height 100, top −30 and header 200 give 200 + 30 + 200 = 430. It returns 0
     * when there is no second child.
     */
    public int getScrollOffset(ListView view) {
        View c = view.getChildAt(1);
        if (c == null) {
            return 0;
        }
        int firstVisiblePosition = view.getFirstVisiblePosition();
        int top = -c.getTop();
        return firstVisiblePosition * c.getHeight() + top + headerView.getHeight();
    }

    /**
     * Reflects the last load that refreshed the UI; false before any load has finished.
     */
    public boolean hasCollectData() {
        return hasData;
    }
}
