/*
 * Abstract base fragment that shows a cursor-paged list of circle posts for one thread and one
 * tab. Callers set the tab and thread before the activity is created. onCreateView builds the
 * RecyclerView and an adapter over the shared posts list, and onActivityCreated requests the first
 * page with start 0. Scrolling to the bottom requests the next page from endCursor, but only while
 * isLoadDone says no request is pending and more pages exist. A first-page response replaces the
 * list and later pages append to it. Card events then patch or remove entries in place. Requests
 * are tagged with the fragment and cancelled in onDestroy.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CircleDetailAdapter2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CircleDetailPostInfo;
import cn.qualelor.cartoon.bean.SquareCardEventInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.event.CardRefreshEvent;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.util2.EventTracker2;

import com.arecyclerview.ARecyclerView;

import java.util.ArrayList;
import java.util.Map;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.builder.GetRequestBuilder;
import com.http.callback.ResultCallback2;

/**
 * 帖子列表fragment的基类
 */

public abstract class CirclePostListFragment extends BaseFragment implements com.scrollable.ScrollableHelper.ScrollableContainer {

    // 列表类型: 1全部 2最新 3最热
    public int tabType;
    // 加载下页的标识
    private boolean isLoadDone;
    /**
     * Sent as the thid parameter. It stays 0 unless setThreadConfig runs before onActivityCreated
     * issues the first load.
     */
    private int threadId;

    private Activity activity;
    private RelativeLayout tipLayout;
    private ARecyclerView postList;
    private CircleDetailAdapter2 postAdapter;
    private com.transferee.transfer.Transferee transfereeConfig;
    /**
     * Passed to the adapter constructor in initViews. After that, only setListMode pushes a change
     * through setMasterFlag.
     */
    private int listMode = 0;

    private AppContext appContext;
    /**
     * Holds the last non-zero end value from a response and is sent as start for the next page.
     */
    private int endCursor;
    private int page = 1;
    private String extraKey;

    private EventTracker2 eventLogger;
    // 帖子列表
    private ArrayList<CircleDetailPostInfo> posts = new ArrayList<>();
    private PostListCallback postListCallback;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * 设置帖子列表的类型, 对应tab位置
     */
    public void setTabType(int position) {
        // Converts a zero-based tab index to the one-based list_type; for example, tab 2 becomes
        // 3.
        tabType = position + 1 ;
    }

    public void setListMode(int listMode) {
        this.listMode = listMode;
        // Before onCreateView the adapter does not exist yet. The mode is then taken from the
        // field when initViews builds the adapter.
        if (postAdapter != null) {
            postAdapter.setMasterFlag(listMode);
        }
    }

    /**
     * 设置加载参数和图片查看器
     */
    public void setThreadConfig(int threadId, com.transferee.transfer.Transferee transfereeConfig) {
        this.threadId = threadId;
        this.transfereeConfig = transfereeConfig;
        // If this runs before the views exist, initViews passes the stored config to the new
        // adapter instead.
        if (postAdapter != null)
            postAdapter.setTransferee(transfereeConfig);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so the list views exist when the first page is requested. Start
        // 0 makes the response replace any existing posts.
        super.onActivityCreated(savedInstanceState);
        // 加载第一页
        loadPosts(0, false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base_sqdetail, null);
        // appContext supplies the userid for requests. loadPosts falls back to another lookup if
        // this one is still null.
        appContext = AppUtils.getAppContext(getContext());
        eventLogger = new EventTracker2(getContext());
        initViews(view);
        return view;
    }

    /**
     * 子类可获取该列表, 进行数据操作, 但是注意: 也要调用adapter的dataChange方法!!!
     */
    public ArrayList<CircleDetailPostInfo> getPosts() {
        return posts;
    }

    /**
     * 如果子类操作了帖子列表, 应该调用该方法更新adapter
     */
    public void notifyPostsChanged() {
        if (postAdapter != null)
            postAdapter.notifyDataSetChanged();
    }

    /**
     * 初始化UI
     */
    private void initViews(View view) {
        tipLayout = (RelativeLayout) view.findViewById(R.id.tip_layout);

        postList = (ARecyclerView) view.findViewById(R.id.recyclerView);
        postList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        postList.setLayoutManager(new LinearLayoutManager(getContext()));
        //适配器
        postAdapter = new CircleDetailAdapter2(getContext(), posts, listMode);
        // This may be null if setThreadConfig has not been called yet; setTransferee and
        // setThreadConfig can supply it later.
        postAdapter.setTransferee(transfereeConfig);
        postList.setAdapter(postAdapter);
        //适配器监听器 - 点击事件
        postAdapter.setOnPostClickListener(new CircleDetailAdapter2.OnPostClickListener() {
            @Override
            public void onPostClick(int position, CircleDetailPostInfo info) {
                logTabEvent();
                openCardDetail(info.getId(), position);
            }
        });
        //列表监听器 - 触底刷新
        postList.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                postAdapter.setVisible(true);
                // isLoadDone is false while a request is in flight and after the last page. This
                // stops repeated bottom scrolls from stacking requests or reading past the end.
                if (isLoadDone)
                    loadPosts(endCursor, false);
            }
        });
        postList.enableLoadMore();
    }

    /**
     * tabType values other than 1 to 3 log nothing.
     */
    private void logTabEvent() {
        //统计事件
        //圈子详情页 -> 全部（最新，最热）tab -> 帖子
        switch (tabType) {
            case 1:
                eventLogger.trackEvent("圈子详情页->全部tab->帖子", 392);
                break;
            case 2:
                eventLogger.trackEvent("圈子详情页->最新tab->帖子", 393);
                break;
            case 3:
                eventLogger.trackEvent("圈子详情页->最热tab->帖子", 394);
                break;
        }
    }

    /**
     * 加载帖子列表
     */
    public void loadPosts(int start, boolean isRefresh) {   //start 是endCursor
        if (postList != null)
            postList.setLoadMoreFreshing(true);

        System.currentTimeMillis();
        if (appContext == null) {
            // Falls back to the Activity captured in onAttach when it is available.
            appContext = AppUtils.getAppContext(activity == null ? getContext() : activity);
        }

        // Cleared before the request so load-more cannot start a second request for the same page.
        isLoadDone = false;
        // userid is "0" when no app context can be found. tag(this) lets onDestroy cancel this
        // request.
        GetRequestBuilder builder = HttpClient.get().url(ApiUrls.CIRCLE_WORKS_LIST)
                .addParam("userid", appContext == null ? "0" : appContext.getUserId() + "")
                .addParam("start", String.valueOf(start))
                .addParam("thid", String.valueOf(threadId))
                .addParam("type", "works_list_type")
                .addParam("list_type", tabType + "")
                .tag(this);
        builder.build().execute(new ResultCallback2() {
            @Override
            public void onResponse(Object object, int id) {
                String response = (String) object;
                parseResponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // Setting this to true lets the next bottom scroll retry with the unchanged
                // endCursor.
                isLoadDone = true;
                if (postListCallback != null)
                    postListCallback.onLoadFailed();

                if (postList != null)
                    postList.setLoadMoreFreshing(false);

                if (!NetworkUtils.isNetworkConnected(getContext())) {
                }
            }

            public void parseResponse(String response, int id) {
                Map<String, Object> json = CircleDetailPostInfo.parse(response);
                // An unparseable response only stops the spinner. isLoadDone stays false, so
                // load-more will not fire again until loadPosts is called directly, for example
                // through refresh.
                if (json == null) {
                    if (postList != null)
                        postList.setLoadMoreFreshing(false);
                    return;
                }


                // 加载记录标示
                int end = json.containsKey("end") ? (Integer) json.get("end") : 0;
                // 加载列表对象
                ArrayList<CircleDetailPostInfo> postInfos = json.containsKey("list") ?
                        (ArrayList<CircleDetailPostInfo>) json.get("list") : null;

                // 如果是首页刷新数据，清除数据
                if (start == 0 && postListCallback != null) {
                    // This fires for every parsed response to a start-0 request, even one with no
                    // posts.
                    postListCallback.onListChanged();
                }

                // An empty or missing list leaves posts untouched, even on the first page, so a
                // refresh that returns nothing keeps the old entries.
                if (postInfos == null || postInfos.size() == 0) {
                    if (posts != null && posts.size() != 0) {
                    }
                } else {
                    // Only a first-page response replaces the list. For example, a refresh
                    // returning 10 posts clears the list and then adds those 10.
                    if (start == 0) {
                        if (CirclePostListFragment.this.posts != null)
                            CirclePostListFragment.this.posts.clear();
                    }

                    if (CirclePostListFragment.this.posts != null)
                        CirclePostListFragment.this.posts.addAll(postInfos);
                }

                postAdapter.notifyDataSetChanged();
                // The empty layout is re-evaluated after every parsed response, including empty
                // pages.
                updateEmptyView();
                // 没有下页
                if (end == 0) {
                    // An end of 0 means there is no next page. isLoadDone stays false, so further
                    // bottom scrolls do nothing.
                    if (postList != null)
                        postList.setLoadMoreFreshing(false);
                    isLoadDone = false;
                } else {
                    // A non-zero end becomes the next cursor. If the server returns 20, the next
                    // load-more sends start=20.
                    if (postList != null)
                        postList.setOnLoadFinish(true);
                    endCursor = end;
                    isLoadDone = true;
                    postAdapter.notifyDataSetChanged();
                }

            }
        });
    }


    // 返回可滚动的列表视图
    @Override
    public View getScrollableView() {
        // This is null until onCreateView has run.
        return postList;
    }

    /**
     * 打开帖子详情
     */
    public void openCardDetail(int workId, int position) {
        Intent intent = new Intent(getContext(), CardDetailActivity.class);
        intent.putExtra("work_id", workId);
        // position must still index posts. It is the adapter position passed to the click
        // listener.
        intent.putExtra("is_from_notice", posts.get(position).getIsNotice());
        intent.putExtra("position", position);
        startActivity(intent);
    }

    /**
     * Registers the callback used for load failures and first-page loads.
     */
    public void setPostListCallback(PostListCallback postListener) {
        this.postListCallback = postListener;
    }

    public void setTransferee(com.transferee.transfer.Transferee transfereeConfig) {
        if (postAdapter != null && transfereeConfig != null) {
            postAdapter.setTransferee(transfereeConfig);
        }
    }

    /**
     * 更新点赞/评论事件
     */
    public void onCardEventChanged(SquareCardEventInfo information) {
        // 不是来自公告
        if (!information.is_from_notice()) {
            // This path trusts the event's stored position, which must still point at the same
            // post. Notice events instead search by work id.
            int position = information.getPosition();
            posts.get(position).setComment_num(information.getComment_num());
            posts.get(position).setPraise(information.is_praise());
            posts.get(position).setPraise(information.getSupport());
            posts.get(position).setUser_concern(information.is_user_concern() ? 1 : 0);
            postAdapter.notifyItemChanged(position);
        } else {
            // 来自公告
            int size = posts.size();
            int workId = information.getWork_id();
            // Every post whose id matches is updated, then the whole list is redrawn because
            // several rows may have changed.
            for (int i = 0; i < size; i++)
                if (posts.get(i).getId() == workId) {
                    posts.get(i).setPraise(information.is_praise());
                    posts.get(i).setUser_concern(information.is_user_concern() ? 1 : 0);
                    posts.get(i).setComment_num(information.getComment_num());
                }
            postAdapter.notifyDataSetChanged();
        }
    }

    // 刷新界面
    public void onCardRefresh(CardRefreshEvent refreshEvent) {
        if (!refreshEvent.isDeleteById()) {
            // 点击外部的条目
            int pos = refreshEvent.getPosition();
            // -1 means the event carries no position. Any other value is removed by index and must
            // be within range.
            if (pos != -1)
                posts.remove(pos);
        } else {
            CircleDetailPostInfo tempEntity = null;
            int size = posts.size();
            int workId = refreshEvent.getWorkId();
            // The loop keeps the last match, so at most one entry with that id is removed.
            for (int i = 0; i < size; i++) {
                tempEntity = (posts.get(i).getId() == workId ? posts.get(i) : tempEntity);
            }
            if (tempEntity != null)
                posts.remove(tempEntity);
        }
        updateEmptyView();
        postAdapter.notifyDataSetChanged();
    }

    public void refresh() {
        // Start 0 makes a non-empty response replace the list and also fires onListChanged.
        loadPosts(0, true);
    }

    // 更新帖子列表的布局状态
    private void updateEmptyView() {
        // 列表有数据，隐藏空布局
        if (posts != null && posts.size() > 0) {
            // This assumes onCreateView has created both views.
            if (postList.getVisibility() != View.VISIBLE)
                postList.setVisibility(View.VISIBLE);
            tipLayout.setVisibility(View.GONE);
        } else {
            // 列表没有数据，显示空布局
            if (tipLayout.getVisibility() != View.VISIBLE)
                tipLayout.setVisibility(View.VISIBLE);
            postList.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any request still tagged from loadPosts. Posts is nulled afterwards, so getPosts
        // returns null after destruction.
        HttpClient.getInstance().cancelTag(this);
        posts = null;
    }

    /**
     * This is a subclass hook; this base class never calls it.
     */
    public abstract void setupData();

    public abstract void setupEvents();


    /**
     * onLoadFailed fires on request errors. onListChanged fires for each parsed first-page
     * response.
     */
    public interface PostListCallback {
        void onLoadFailed();

        void onListChanged();
    }
}
