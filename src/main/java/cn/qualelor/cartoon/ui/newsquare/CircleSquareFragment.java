/*
 * Drives a square screen with a horizontal strip of active circles and a vertical, paged list of
 * the user's joined circles. Both lists are filled from HTTP requests when the network is up and
 * from CacheManager entries when it is down. loadData wires the adapters and the refresh listener
 * and starts both loads. onResume, pull-to-refresh, refreshData, the edit button and the
 * scroll-to-bottom listener all funnel into loadMyCircles, whose start offset comes from
 * pageStart, nextStart and the needReload and isLoggedIn flags. A response for start 0 replaces
 * the list and rewrites the cache, later pages are appended, and the returned end value decides
 * whether scrolling requests more. An edit-button click reuses the same request as a check whose
 * completion opens the publish screen or a confirm dialog.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CircleRankAdapter;
import cn.qualelor.cartoon.adapter.MyChongQuanAdapter;
import cn.qualelor.cartoon.api.CacheManager;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.ActiveCircleInfo;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.CircleRankBean;
import cn.qualelor.cartoon.bean.CircleUserBean;
import cn.qualelor.cartoon.bean.MyChongQuanBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.dialog.ConfirmDialog;
import cn.qualelor.cartoon.ui.MainActivity;
import cn.qualelor.cartoon.ui.base.LazyFragment;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.GsonUtils;
import cn.qualelor.cartoon.widget.MyNestedScrollView;
import cn.qualelor.cartoon.widget.MyRecyclerView;
import cn.qualelor.cartoon.widget.VerticalSwipeRefreshLayout;

import com.arecyclerview.ARecyclerView;
import com.arecyclerview.FullyLinearLayoutManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;
import com.http.callback.JsonResponseCallback;

public class CircleSquareFragment extends LazyFragment {

    /**
     * Created in loadData, and loadActiveCircles reads it, so active circles can only load after
     * loadData has run.
     */
    CircleRankAdapter rankAdapter;

    /**
     * Created in bindViews and holds the joined circles; responses for start 0 replace its list
     * and later pages append to it.
     */
    MyChongQuanAdapter circleAdapter;

    /**
     * Taken from appContext in bindViews and used both to read cached pages when offline and to
     * write them in saveCache.
     */
    private CacheManager cacheManager;

    private FloatingActionButton editFab;

    private TextView rankText;
    TextView loginButton;
    private VerticalSwipeRefreshLayout refreshLayout;
    MyNestedScrollView scrollView;

    public static CircleSquareFragment newInstance() {
        return new CircleSquareFragment();
    }

    /**
     * Offset of the next page, copied from the end value of the last parsed response; 0 stops the
     * scroll-to-bottom listener from requesting more.
     */
    int nextStart = 0;

    /**
     * Set when a joined-circles request is sent. Cleared after a parsed response with code 0 and
     * non-null data, or after a failed request. While it is true, reaching the bottom does not
     * send another request.
     */
    private boolean loadingMore = false;

    int pageCount = 0;

    /**
     * Whether the last edit-button check found at least one joined circle; only updated while
     * isLoggedIn is true, and read in onAfter to choose between the publish screen and the join
     * dialog.
     */
    private boolean hasMoreData;

    /**
     * Set by the edit button to the result of isNetworkConnected and cleared in onAfter; while
     * true, a request starts at 0 and its completion runs the publish step instead of only
     * updating the list.
     */
    private boolean isLoggedIn;

    /**
     * Set by checkLoginState so the next request starts at 0 whatever pageStart holds;
     * loadMyCircles clears it as it sends.
     */
    private boolean needReload;

    AppContext appContext;
    LinearLayout noLoginLayout;
    MyRecyclerView recyclerView;
    ARecyclerView circleRecyclerView;
    TextView noticeText;

    /**
     * Built on the first check that finds no joined circles and reused on later ones.
     */
    private ConfirmDialog publishDialog;
    /**
     * Gates the edit button; when tryProceed returns false the click is dropped before any login
     * or network check.
     */
    private PublishCooldown publishChecker;

    /**
     * Optional; scroll-to-top changes from the scroll view are forwarded only when one has been
     * set.
     */
    private ScrollTopListener scrollTopListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.publishChecker = new PublishCooldown();
        // Must be set here because bindViews, called from onCreateView, reads appContext to get
        // the cache manager.
        appContext = (AppContext) hostActivity.getApplicationContext();
        // Kept for loadData, which subtracts the bottom bar position from it when sizing the login
        // prompt.
        screenHeight = getActivity().getWindowManager().getDefaultDisplay()
                .getHeight();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chongquan, container,
                false);
        // Finds the views and builds the joined-circles adapter that loadData, checkLoginState and
        // loadMyCircles later use.
        bindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting pageStart makes any paged request restart from the first page; checkLoginState
        // then either requests the first page or shows the login prompt.
        pageStart = 0;
        checkLoginState();
    }

    @Override
    public View createContentView() {
        // Returns null; the layout is inflated in onCreateView instead.
        return null;
    }

    @Override
    public void loadData() {
        // The rank adapter is built first because loadActiveCircles at the end of this method
        // reads it.
        rankAdapter = new CircleRankAdapter(getActivity(),
                new CircleRankAdapter.OnCircleClickListener() {

                    @Override
                    public void onCircleClick(View v, int position, int id) {
                        // Items with an id of 0 open nothing and send no tracking event.
                        if (id != 0) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("点击任意活跃圈子", "点击任意活跃圈子");
                            EventTracker.track(getActivity(), map,
                                    "event_plaza_activeplaza_pv",
                                    "event_plaza_activeplaza_uv",
                                    289);
                            Intent intent = new Intent(getActivity(),
                                    SquareCircleDetailActivity.class);
                            intent.putExtra("circleId", id);
                            intent.putExtra("needRefresh", true);
                            // Opened for a result with request code 200, with needRefresh passed
                            // as true.
                            startActivityForResult(intent,
                                    200);
                        }
                    }
                });
        LinearLayoutManager rankManager = new LinearLayoutManager(getActivity());
        rankManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(rankManager);
        recyclerView.setAdapter(rankAdapter);

        int topMarginHeight;
        // A GONE layout is made VISIBLE only to read its top and is then hidden again, so its
        // visibility is left as it was.
        if (noLoginLayout.getVisibility() == View.GONE) {
            noLoginLayout.setVisibility(View.VISIBLE);
            topMarginHeight = noLoginLayout.getTop();
            noLoginLayout.setVisibility(View.GONE);
        } else {
            topMarginHeight = noLoginLayout.getTop();
        }
        int bottomMarginHeight = ((MainActivity) getActivity())
                .getBottomBarTop();
        // The prompt height is the space between its top and the bottom bar, less the space below
        // the bar; for example screenHeight 1920, bar top 1800 and prompt top 400 give 1800 - 400
        // - 120 = 1280.
        listHeight = bottomMarginHeight - topMarginHeight
                - (screenHeight - bottomMarginHeight);
        ViewGroup.LayoutParams layoutParams = noLoginLayout.getLayoutParams();
        // checkLoginState reapplies the same height each time it shows the login prompt.
        layoutParams.height = listHeight;
        noLoginLayout.setLayoutParams(layoutParams);
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LoginUI.class);
                getActivity().startActivity(intent);
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts paging at 0; joined circles are only requested for a
                // logged-in user, while active circles are always reloaded.
                pageStart = 0;
                if (appContext.isUserLogged()) {
                    loadMyCircles();
                }
                loadActiveCircles();
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("广场_我的_下拉刷新", "广场_我的_下拉刷新");
                EventTracker.track(getContext(), map,
                        "event_plaza_circle_my_refresh_pv",
                        "event_plaza_circle_my_refresh_uv",
                        273);
            }
        });
        // Active circles load here; checkLoginState then loads joined circles or shows the login
        // prompt.
        loadActiveCircles();
        checkLoginState();
    }

    int screenHeight;

    private void bindViews(View view) {
        // Relies on appContext already being set by onCreate.
        cacheManager = appContext.getImageManager();
        scrollView = (MyNestedScrollView) view
                .findViewById(R.id.nestedscrollview);
        recyclerView = (MyRecyclerView) view
                .findViewById(R.id.recycleView_chongquan);
        circleRecyclerView = (ARecyclerView) view
                .findViewById(R.id.mycq_recyclerview);
        noLoginLayout = (LinearLayout) view.findViewById(R.id.ll_nologin);
        loginButton = (TextView) view.findViewById(R.id.btn_login);
        noticeText = (TextView) view.findViewById(R.id.tv_notice);
        rankText = (TextView) view.findViewById(R.id.tv_squareRank);
        editFab = (FloatingActionButton) view
                .findViewById(R.id.fab_square_edit);
        editFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click rejected by the cooldown does nothing, not even the login redirect.
                if (!publishChecker.tryProceed(getActivity()))
                    return;
                if (!appContext.isUserLogged()) {
                    AppUtils.goLogin(getActivity());
                } else {
                    // Marks the next loadMyCircles call as a publish check; offline the flag stays
                    // false, the offline branch runs instead and no publish step follows.
                    isLoggedIn = appContext.isNetworkConnected();
                    loadMyCircles();

                }
            }
        });
        rankText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        ChongQuanListActivity.class);
                intent.putExtra("needRefresh", true);
                // Opened for a result with request code 0, with needRefresh passed as true.
                startActivityForResult(intent,
                        0);
            }
        });

        refreshLayout = (VerticalSwipeRefreshLayout) view
                .findViewById(R.id.swipeRefreshLayout);
        refreshLayout
                .setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.ks_yellow);
        // 80 dp converted to pixels for the spinner's end offset, so it lands at the same visual
        // position on any screen density.
        int end = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                80, getResources().getDisplayMetrics());
        refreshLayout.setProgressViewOffset(false, -100, end);
        circleAdapter = new MyChongQuanAdapter(getActivity(),
                new MyChongQuanAdapter.MyChongQuanClickListener() {
                    @Override
                    public void onItemClick(View v, int position, int id) {
                        if (id != 0) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            String eventid = "广场_虫圈首页_我加入的圈子";
                            map.put(eventid, eventid);
                            EventTracker.track(getActivity(), map,
                                    "event_plaza_circle_home_my_circle_pv",
                                    "event_plaza_circle_home_my_circle_uv",
                                    257);
                            // Remembered so resetUpNum and removeCircleItem only act on the row
                            // opened here.
                            clickedPosition = position;
                            Intent intent = new Intent(getActivity(),
                                    SquareCircleDetailActivity.class);
                            intent.putExtra("circleId", id);
                            intent.putExtra("mypos", position);
                            // Opened for a result with request code 100, passing the row position
                            // as mypos alongside the circle id.
                            startActivityForResult(intent,
                                    100);

                        }
                    }

                });

        scrollView
                .setScanScrollChangedListener(new MyNestedScrollView.ISmartScrollChangedListener() {
                    @Override
                    public void onScrolledToBottom() {
                        if (appContext.isUserLogged()) {
                            // Paging is skipped while a request is pending or when the last
                            // response reported an end of 0; otherwise the next request starts
                            // from that end value.
                            if (!loadingMore && nextStart != 0) {
                                pageStart = nextStart;
                                loadMyCircles();
                            }
                        }
                    }

                    @Override
                    public void isScrollTop(boolean topValue) {
                        if (scrollTopListener != null) {
                            scrollTopListener.onScrollTop(topValue);
                        }
                    }
                });
        FullyLinearLayoutManager manager = new FullyLinearLayoutManager(
                getActivity(), LinearLayoutManager.VERTICAL, false);
        manager.setSmoothScrollbarEnabled(true);
        circleRecyclerView.setLayoutManager(manager);
        circleRecyclerView.setAdapter(circleAdapter);
        // Nested scrolling is turned off so the outer scroll view does the scrolling, and its
        // bottom callback drives paging.
        circleRecyclerView.setNestedScrollingEnabled(false);
    }

    int clickedPosition;

    /**
     * Sets the up count of the last opened row to "0" and redraws just that row; any other
     * position, or an empty or missing list, changes nothing.
     */
    public void resetUpNum(int position) {
        if (circleAdapter != null) {
            if (circleAdapter.getList() != null) {
                if (circleAdapter.getList().size() != 0) {
                    if (position == clickedPosition) {
                        ((MyChongQuanBean) circleAdapter.getList().get(position)).setUp_num("0");
                        circleAdapter.notifyItemChanged(position);
                    }

                }
            }
        }
    }

    /**
     * Removes the last opened row only when result is 0 and position matches clickedPosition; the
     * whole list is redrawn because later rows shift up.
     */
    public void removeCircleItem(int position, int result) {
        if (circleAdapter != null) {
            if (circleAdapter.getList() != null) {
                if (circleAdapter.getList().size() != 0) {
                    if (position == clickedPosition) {
                        if (result == 0) {
                            circleAdapter.getList().remove(position);
                            circleAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Restarts paging at 0 and reloads joined circles for a logged-in user; unlike
     * pull-to-refresh, active circles are not reloaded.
     */
    public void refreshData() {
        pageStart = 0;
        if (appContext.isUserLogged()) {
            loadMyCircles();
        }
    }

    private void checkLoginState() {
        // appContext is fetched again from the context before the user id is read.
        appContext = AppUtils.getAppContext(getContext());
        // A non-zero user id counts as logged in, and needReload makes the request start at 0.
        if (appContext.getUserId() != 0) {
            needReload = true;
            loadMyCircles();
        } else {
            // Logged out: the prompt with its login button replaces the list, sized to listHeight
            // from loadData, which is still 0 if loadData has not run.
            noLoginLayout.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            circleRecyclerView.setVisibility(View.GONE);
            noticeText.setText(getString(R.string.square_nologin));
            ViewGroup.LayoutParams layoutParams = noLoginLayout.getLayoutParams();
            layoutParams.height = listHeight;
            noLoginLayout.setLayoutParams(layoutParams);
            noLoginLayout.postInvalidate();
        }
    }

    /**
     * Start offset used when neither isLoggedIn nor needReload is set; reset to 0 on resume and
     * refresh, and set to nextStart on reaching the bottom.
     */
    int pageStart = 0;

    private void loadMyCircles() {
        // Offline, nothing is requested: the spinner stops and, only while the list is still
        // empty, the cached first page is shown.
        if (!appContext.isNetworkConnected()) {
            stopRefreshing();
            if (circleAdapter.getItemCount() <= 0) {
                // Cache type 11 under the user id holds "true" or "false", written whenever a
                // first page is parsed; only "true" leads to reading the page saved as type 10.
                String isHasCircle = cacheManager.getCache(
                        appContext.getUserId(),
                        11);
                if (isHasCircle.equals("true")) {
                    String json = cacheManager.getCache(appContext.getUserId(),
                            10);
                    BaseBean<CircleUserBean> circleUserBeaBaseBean = GsonUtils
                            .fromJsonToBean(json, CircleUserBean.class);
                    if (null != circleUserBeaBaseBean) {
                        if (circleUserBeaBaseBean.getCode() == 0) {
                            CircleUserBean info = circleUserBeaBaseBean
                                    .getData();
                            ArrayList<MyChongQuanBean> list = info.getData();
                            if (null != list && list.size() > 0) {
                                circleAdapter.setData(list);
                                noLoginLayout.setVisibility(View.GONE);
                                circleRecyclerView.setVisibility(View.VISIBLE);
                                circleAdapter.setImageBaseUrl(info.getCdn());
                                circleAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else {
                    // A cache value other than "true" shows the empty notice with the login button
                    // hidden.
                    noLoginLayout.setVisibility(View.VISIBLE);
                    circleRecyclerView.setVisibility(View.GONE);
                    loginButton.setVisibility(View.GONE);
                    noticeText.setText("这里空空的，快去加入圈子吧");
                }
            }

        } else {
            // Set before sending, so scroll-to-bottom paging stays blocked until this request is
            // parsed or fails.
            loadingMore = true;
            int start = 0;
            // Example: after onResume, checkLoginState sets needReload, so the request uses start
            // 0 and clears it; a later scroll with nextStart 20 sets pageStart to 20, and the next
            // request uses start 20.
            if (isLoggedIn || needReload) {
                needReload = false;
            } else {
                start = pageStart;
            }
            // Captured so the response handler knows whether this was a first page, even if
            // pageStart changes before the response arrives.
            final int requestStart = start;
            HttpClient.get().url(ApiUrls.MY_CIRCLE_URL)
                    .addParam("userid", "" + appContext.getUserId()).addParam("start", "" + start)
                    .sign(true, null).tag(this).build().execute(new ResultCallback2() {

                @Override
                public void onResponse(Object response, int id) {
                    parseMyCircles((String) response, id);
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    // Failure clears loadingMore so paging can retry; for an edit-button check
                    // with the network up, hasMoreData is cleared so onAfter shows the join
                    // dialog.
                    stopRefreshing();
                    loadingMore = false;
                    if (NetworkUtils.isNetworkAvailable(getActivity())) {
                        if (isLoggedIn) {
                            hasMoreData = false;
                        }
                    }
                }

                public void parseMyCircles(String response, int id) {
                    stopRefreshing();
                    Gson gson = new Gson();
                    try {
                        // The TypeToken keeps the generic CircleUserBean type so getData returns a
                        // typed bean; a JsonSyntaxException is only printed.
                        BaseBean<CircleUserBean> baseBean = gson.fromJson(
                                response,
                                new TypeToken<BaseBean<CircleUserBean>>() {
                                }.getType());
                        if (null != baseBean) {
                            if (baseBean.getCode() == 0) {
                                CircleUserBean circleUserBean = baseBean
                                        .getData();
                                if (null != circleUserBean) {
                                    // The end value of this page becomes nextStart; 0 here ends
                                    // scroll paging.
                                    nextStart = circleUserBean.getEnd();
                                    ArrayList<MyChongQuanBean> list = circleUserBean
                                            .getData();
                                    // Only a publish check records whether the user has joined any
                                    // circle.
                                    if (isLoggedIn) {
                                        if (list != null && list.size() != 0) {
                                            hasMoreData = true;
                                        } else {
                                            hasMoreData = false;
                                        }
                                    }
                                    // A first page replaces the list and refreshes both cache
                                    // entries; an empty first page writes "false" and shows the
                                    // empty notice.
                                    if (requestStart == 0) {
                                        if (list != null && list.size() != 0) {
                                            saveCache(
                                                    11,
                                                    "true");
                                            saveCache(
                                                    10,
                                                    response);
                                            circleAdapter.setData(list);
                                            noLoginLayout.setVisibility(View.GONE);
                                            circleRecyclerView
                                                    .setVisibility(View.VISIBLE);
                                            circleAdapter.setImageBaseUrl(circleUserBean
                                                    .getCdn());
                                            circleAdapter.notifyDataSetChanged();
                                        } else {
                                            saveCache(
                                                    11,
                                                    "false");
                                            noLoginLayout
                                                    .setVisibility(View.VISIBLE);
                                            circleRecyclerView
                                                    .setVisibility(View.GONE);
                                            loginButton
                                                    .setVisibility(View.GONE);
                                            noticeText.setText("这里空空的，快去加入圈子吧");
                                        }
                                    } else {
                                        // Later pages are appended; an empty later page leaves the
                                        // list as it is.
                                        if (list != null && list.size() != 0) {
                                            circleAdapter.appendData(list);
                                            noLoginLayout.setVisibility(View.GONE);
                                            circleRecyclerView
                                                    .setVisibility(View.VISIBLE);
                                            circleAdapter.setImageBaseUrl(circleUserBean
                                                    .getCdn());
                                            circleAdapter.notifyDataSetChanged();
                                        }
                                    }
                                    // Which load-more call is made on the list depends on whether
                                    // nextStart is 0.
                                    if (nextStart == 0) {
                                        circleRecyclerView
                                                .setLoadMoreFreshing(false);
                                    } else {
                                        circleRecyclerView
                                                .setOnLoadFinish(true);
                                    }
                                    loadingMore = false;
                                }
                            }
                        }
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onAfter(int id) {
                    super.onAfter(id);
                    if (isLoggedIn) {
                        isLoggedIn = false;
                        // With joined circles the publish screen opens directly; otherwise the
                        // dialog's positive button opens it with is_from_home set to true.
                        if (hasMoreData) {
                            AppUtils.startActivity(getActivity(),
                                    PublishCardActivity.class);
                        } else {
                            if (publishDialog == null) {
                                publishDialog = new ConfirmDialog(
                                        getActivity(),
                                        getResources().getString(
                                                R.string.title_card_publish),
                                        getResources().getString(
                                                R.string.join_square_publish_hint),
                                        new ConfirmDialog.Callback() {
                                            @Override
                                            public void onPositive() {
                                                Intent intent = new Intent(
                                                        getActivity(),
                                                        PublishCardActivity.class);
                                                intent.putExtra(
                                                        "is_from_home", true);
                                                startActivity(intent);
                                            }

                                            @Override
                                            public void onNegative() {
                                            }
                                        });
                            }
                            publishDialog
                                    .setIcon(R.drawable.icon_chongniang_join_circle);
                            publishDialog.show();
                        }
                    }
                }
            });
        }
    }

    private void stopRefreshing() {
        if (refreshLayout != null) {
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Computed in loadData and stays 0 until then.
     */
    int listHeight;

    /**
     * 封装加载活跃圈子接口
     */
    private void loadActiveCircles() {
        // Offline, the cached active list, stored with 9 as both keys, is shown only while the
        // strip is still empty.
        if (!appContext.isNetworkConnected()) {
            if (rankAdapter.getItemCount() <= 0) {
                String json = cacheManager.getCache(
                        9,
                        9);
                ActiveCircleInfo activeCircleInfo = GsonUtils.fromJson(json,
                        ActiveCircleInfo.class);
                if (null != activeCircleInfo) {
                    String cdn = activeCircleInfo.getCdn();
                    ArrayList<CircleRankBean> list = activeCircleInfo.getData();
                    if (list != null && list.size() != 0) {
                        rankAdapter.setCircles(list, cdn);
                        rankAdapter.notifyDataSetChanged();
                    }
                }
                refreshLayout.setRefreshing(false);
            }
        } else {
            HttpClient.get().url(ApiUrls.ACTIVE_CIRCLE_URL)
                    .addParam("userid", "" + appContext.getUserId()).tag(this).build()
                    .execute(new JsonResponseCallback(
                            getContext(), ActiveCircleInfo.class) {

                        @Override
                        public void onResponse(Object response, int id) {
                            parseActiveCircles((ActiveCircleInfo) response, id);
                        }

                        @Override
                        public void onError(Call call, Exception e,
                                            int id) {
                            stopRefreshing();

                        }

                        public void parseActiveCircles(
                                ActiveCircleInfo response, int id) {
                            super.onResponse(response, id);
                            stopRefreshing();
                            if (null != response) {
                                Gson gson = new Gson();
                                // The parsed response is serialized again with Gson so the offline
                                // path can read it back with GsonUtils.fromJson.
                                String json = gson.toJson(response);
                                // Cached under the shared key 9 rather than the user id; see
                                // saveCache.
                                saveCache(
                                        9,
                                        json);

                                String cdn = response.getCdn();
                                ArrayList<CircleRankBean> list = response
                                        .getData();
                                // An empty or missing list keeps what the strip already shows,
                                // although the cache has already been overwritten above.
                                if (list != null && list.size() != 0) {
                                    rankAdapter.setCircles(list, cdn);
                                    rankAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });
        }

    }

    /**
     * Stores the listener that the scroll view's top callback forwards to; null stops forwarding.
     */
    public void setScrollTopListener(ScrollTopListener listener) {
        scrollTopListener = listener;
    }

    public interface ScrollTopListener {
        void onScrollTop(boolean isTop);
    }
    /**
     * Type 9 is stored with 9 as both keys, shared across users, while any other type is stored
     * under the current user id; exceptions are printed and ignored, so a failed write never
     * interrupts parsing.
     */
    public void saveCache(final int cacheType, final String msg) {
        try {
            if (cacheType == 9) {
                cacheManager.putCache(cacheType, cacheType, msg, -1L);
            } else {
                cacheManager.putCache(appContext.getUserId(), cacheType,
                        msg, -1L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
