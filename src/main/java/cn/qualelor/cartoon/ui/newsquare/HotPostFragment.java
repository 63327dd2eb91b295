/*
 * Shows a paged list of hot posts under a header that holds an ad banner, with pull-to-refresh and
 * load-more on scroll. onCreate gathers the app context, image options and screen width. initViews
 * builds the list, header and banner from them. loadData needs both of those steps: it makes the
 * adapter, wires the listeners and asks for the first page and the banner. When the network is
 * down, loadPostList and loadBanner read cached JSON from CacheManager slots 8 and 7. Otherwise
 * they fetch from the server and write the first page or the banner back to those slots. The
 * server's end value, kept in endCursor, becomes the next start offset, and 0 stops paging. A post
 * click saves the row and its praise state so updatePraiseState can later patch that row.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CircleDetailAdapter;
import cn.qualelor.cartoon.api.CacheManager;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CircleDetailPostInfo;
import cn.qualelor.cartoon.bean.MyChongQuanBean;
import cn.qualelor.cartoon.bean.PlazaAdBean;
import cn.qualelor.cartoon.bean.TieziListBean;
import cn.qualelor.cartoon.dialog.ConfirmDialog;
import cn.qualelor.cartoon.ui.base.LazyFragment;
import cn.qualelor.cartoon.util.AdBannerView;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.GsonUtils;
import cn.qualelor.cartoon.widget.VerticalSwipeRefreshLayout;

import com.arecyclerview.ARecyclerView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.callback.JsonResponseCallback;

public class HotPostFragment extends LazyFragment {

    private LinearLayout moreLayout;
    private ARecyclerView postRecyclerView;
    private VerticalSwipeRefreshLayout refreshLayout;
    private AppContext appContext;
    private ArrayList<MyChongQuanBean> circleList;
    private FrameLayout bannerLayout;
    private View headerView;


    private CacheManager apiService;
    /**
     * pageStart is the offset sent as the start parameter of the next post request; 0 asks for the
     * first page.
     */
    int pageStart, unusedFlag = 0;


    private PublishCooldown dataLoader;

    private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;

    private com.transferee.transfer.Transferee transferConfig;


    /**
     * The Transferee is handed to the adapter in loadData; with the no-argument constructor it
     * stays null and the adapter is given null.
     */
    public HotPostFragment(com.transferee.transfer.Transferee transferConfig) {
        this.transferConfig = transferConfig;
    }

    public HotPostFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        setPageName("HomeHotFragment");

        // Fetched here so it can be handed to the adapter in loadData.
        imageOptions = AppContext.getDisplayOptions(getContext());
        super.onCreate(savedInstanceState);
        dataLoader = new PublishCooldown();
        // appContext and screenWidth are read by initViews and by both loaders, so onCreate has to
        // run before onCreateView.
        appContext = (AppContext) getActivity().getApplicationContext();
        Display mDisplay = getActivity().getWindowManager()
                .getDefaultDisplay();
        // Width in pixels of the default display, used in initViews to size the banner.
        screenWidth = mDisplay.getWidth();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_hot_new, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        postRecyclerView = (ARecyclerView) view.findViewById(R.id.rv_hot);
        refreshLayout = (VerticalSwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // Inflated without a parent; loadData attaches it as the list header, so the banner and
        // the more layout scroll with the posts.
        headerView = LayoutInflater.from(getContext()).inflate(R.layout.home_hot_rvheader, null);
        bannerLayout = (FrameLayout) headerView.findViewById(R.id.fl_banner);

        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        // 设置下拉圆圈上的颜色
        refreshLayout.setColorSchemeResources(R.color.ks_yellow);
        // The spinner starts 100 px above the top and stops 80 dp down, converted to pixels; at
        // density 3 that end point is 240 px.
        refreshLayout.setProgressViewOffset(false, -100,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        80, getResources().getDisplayMetrics()));
        // The helper is made for each new view, in that view's header. Its height is width / 2.68,
        // so 1080 px gives about 403 px.
        bannerHelper = new AdBannerView(getActivity(), bannerLayout);
        bannerHelper.setBannerHeight(screenWidth / 2.68f);

        moreLayout = (LinearLayout) headerView.findViewById(R.id.ll_more);

        // Cache store read on the offline paths and written by cachePageJson.
        apiService = appContext.getImageManager();
    }

    /**
     * Uses postRecyclerView and headerView, so it must follow initViews; loadPostList also needs
     * the postAdapter made here before it can run.
     */
    @Override
    public void loadData() {
        postAdapter = new CircleDetailAdapter(getActivity(), new CircleDetailAdapter.OnPostClickListener() {

            @Override
            public void onPostClick(int index, CircleDetailPostInfo postBean) {
                HashMap<String, String> eventMap = new HashMap<String, String>();
                eventMap.put("点击任意热门帖子", "点击任意热门帖子");
                EventTracker.trackEvent(getActivity(), eventMap, "event_plaza_hotarticle_pv", "event_plaza_hotarticle_uv", 282);
                if (postBean != null) {
                    // Saved for updatePraiseState, which acts only on this position and compares
                    // against this praise state; the detail screen is opened with request code
                    // 600.
                    clickedPosition = index;
                    praiseState = postBean.getIsPraise();
                    Intent cardDetailIntent = new Intent(getActivity(), CardDetailActivity.class);
                    cardDetailIntent.putExtra("work_id", postBean.getId());
                    cardDetailIntent.putExtra("position", index);
                    cardDetailIntent.putExtra("show_circle", true);
                    startActivityForResult(cardDetailIntent, 600);

                }
            }

        }, imageOptions);
        postAdapter.setImageTransferee(transferConfig);
        postRecyclerView.init(getContext()).setAdapter(postAdapter);
        postRecyclerView.addHeaderView(headerView);
        // 滑到底部时加载下一页
        postRecyclerView.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // endCursor stays 0 before the first response and after the server reports no
                // further page, so reaching the end then sends nothing.
                if (endCursor != 0) {
                    pageStart = endCursor;
                    loadPostList();
                }
            }
        });
        postRecyclerView.enableLoadMore();
        loadBanner();
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Resetting the offset makes the server answer with start 0, so the reply replaces
                // the list and rewrites the cache instead of appending.
                pageStart = 0;
                loadPostList();
                loadBanner();
                HashMap<String, String> eventMap = new HashMap<String, String>();
                eventMap.put("广场_热门页_下拉刷新", "广场_热门页_下拉刷新");
                EventTracker.trackEvent(getContext(), eventMap, "event_plaza_circle_hot_refresh_pv", "event_plaza_circle_hot_refresh_uv", 272);
            }
        });
        // pageStart is still 0 here, so this first load asks for the first page.
        reloadData();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void reloadData() {
        loadPostList();
    }

    /**
     * 获取首页热门帖子列表
     */
    private void loadPostList() {
        //网络不可用的情况下
        if (!appContext.isNetworkConnected()) {
            // Offline, the spinner is stopped at once and the cache is shown only when the list is
            // empty, so a list already on screen is kept.
            stopRefreshing();
            if (postAdapter.getItemCount() <= 0) {
                // 读取缓存的帖子列表
                List<CircleDetailPostInfo> list = GsonUtils.fromJsonToList(apiService.load(8, 8), CircleDetailPostInfo.class);
                if (list != null) {
                    postAdapter.setData(list);
                    postAdapter.notifyDataSetChanged();
                }
            }
        } else {
            // Tagged with this fragment so onDestroy can cancel the call; start carries pageStart.
            HttpClient.get().url(ApiUrls.HOT_POSTS).addParam("userid", "" + appContext.getUserId())
                    .addParam("start", String.valueOf(pageStart)).addParam("thid", "0").addParam("type", "hot_works_list").tag(this).build()
                    .execute(new JsonResponseCallback(getActivity(), TieziListBean.class) {

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            super.onError(call, e, id);
                            listLoadFailed = true;
                            // On failure the spinner stops and the current load-more is marked
                            // finished.
                            stopRefreshing();
                            postRecyclerView.setOnLoadFinish(true);
                        }

                        @Override
                        public void onResponse(Object response, int id) {
                            // The callback was built with TieziListBean.class, so the parsed
                            // object is cast to that type.
                            handleResponse((TieziListBean) response, id);
                        }

                        public void handleResponse(TieziListBean bean,
                                                   int id) {
                            super.onResponse(bean, id);
                            if (bean != null) {
                                stopRefreshing();
                                // A non-zero end becomes the next start offset: end 20 makes the
                                // next load-more send start=20. An end of 0 turns load-more off.
                                endCursor = bean.getEnd();
                                if (endCursor == 0) {
                                    postRecyclerView.setLoadMoreFreshing(false);
                                } else {
                                    postRecyclerView.setOnLoadFinish(true);
                                }
                                ArrayList<CircleDetailPostInfo> detailList = bean.getData();
                                // A null or empty batch leaves the adapter unchanged, though
                                // endCursor has already been updated above.
                                if (detailList != null && detailList.size() != 0) {
                                    if (postAdapter != null) {
                                        // 如果是请求是从第一页开始加载，则直接加载设置一次数据
                                        if (bean.getStart() == 0) {
                                            cachePageJson(8, new Gson().toJson(detailList));
                                            postAdapter.setData(detailList);
                                        } else {
                                            // 否则为列表添加一批数据
                                            postAdapter.appendData(detailList);
                                        }
                                    }
                                }

                            }
                        }

                        @Override
                        public void onAfter(int id) {
                            super.onAfter(id);
                        }
                    });
        }
    }

    /**
     * 加载广告栏的数据和内容显示
     */
    private void loadBanner() {
        if (!appContext.isNetworkConnected()) {
            List<PlazaAdBean> list = GsonUtils.fromJsonToList(apiService.load(7, 7), PlazaAdBean.class);
            if (list != null) {
                bannerHelper.setPlazaAdvertises(list);
            }
        } else {
            HttpClient.get().url(ApiUrls.PLAZA_ADS).addParam("userid", "" + appContext.getUserId()).tag(this).build()
                    .execute(new JsonResponseCallback(getActivity(), new TypeToken<List<PlazaAdBean>>() {
                    }.getType()) {

                        @Override
                        public void onResponse(Object response, int id) {
                            // Parsed with the TypeToken type given above, so the response is a
                            // list of PlazaAdBean.
                            handleResponse((List<PlazaAdBean>) response, id);
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            super.onError(call, e, id);
                            adLoadFailed = true;

                        }

                        public void handleResponse(List<PlazaAdBean> list,
                                                   int id) {
                            super.onResponse(list, id);
                            // The list is cached in slot 7 before display so the offline branch of
                            // this method can show it later; the post adapter is then told its
                            // data changed.
                            cachePageJson(7, new Gson().toJson(list));
                            bannerHelper.setPlazaAdvertises(list);
                            postAdapter.notifyDataSetChanged();

                        }
                    });
        }

    }

    /**
     * The null check covers calls made before initViews, and the state check skips a layout that
     * is not refreshing.
     */
    private void stopRefreshing() {
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * The fragment's layout is built in onCreateView, not here.
     */
    @Override
    public View createContentView() {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels in-flight list and banner requests, since both are tagged with this fragment.
        HttpClient.getInstance().cancelTag(this);
    }

    /**
     * Applies changes from the detail screen to the clicked row; calls for any other position are
     * ignored. Comment count and follow flag are always copied. The praise count moves only if the
     * praise state differs from the one saved at the click: with praiseState 0 and newPraiseState
     * true, isPraise becomes 1 and 12 praises become 13. actPosition must be a valid index into
     * the adapter list.
     */
    public void updatePraiseState(int actPosition, boolean newPraiseState, int commentNum, boolean isFocus) {
        if (actPosition != clickedPosition) {
            return;
        }
        if (postAdapter != null && postAdapter.getList() != null && postAdapter.getList().size() != 0) {
            int praiseNum = postAdapter.getList().get(actPosition).getPraise();
            postAdapter.getList().get(actPosition).setComment_num(commentNum);
            postAdapter.getList().get(actPosition).setUser_concern(isFocus ? 1 : 0);
            if (newPraiseState && praiseState == 0) {
                postAdapter.getList().get(actPosition).setIsPraise(1);
                postAdapter.getList().get(actPosition).setPraise(praiseNum + 1);
            } else if (!newPraiseState && praiseState == 1) {
                postAdapter.getList().get(actPosition).setIsPraise(0);
                postAdapter.getList().get(actPosition).setPraise(praiseNum - 1);
            }
            postAdapter.notifyItemChanged(actPosition);
        }
    }

    private CircleDetailAdapter postAdapter;
    private int screenWidth;
    private int clickedPosition;
    private int praiseState;

    /**
     * Next start offset from the last server reply; 0 means there is no further page.
     */
    private int endCursor;


    /**
     * Stores JSON under the same number for both keys, so slot 8 holds posts and slot 7 the
     * banner. Any exception is printed and swallowed, so a cache failure does not stop the data
     * from being shown.
     */
    public void cachePageJson(int page, String json) {
        try {
            apiService.save(page, page, json, -1L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Made anew in initViews for each view's header, and filled by loadBanner.
     */
    private AdBannerView bannerHelper;

    private boolean hasCircleData;

    private ConfirmDialog dialog;

    private boolean adLoadFailed, listLoadFailed;
}
