/*
 * Shows a pull-to-refresh list of ZpReportListBead items that loads more rows when scrolled to the
 * end, with pages fetched by a SquareFeedLoader built from targetId and type. The host must set
 * both through setTargetId and setType before onCreateView runs. The loader reports back through
 * the ApplyListListener methods: onDataLoaded appends to reportList, which the adapter was given,
 * and onHasMore, onNoMore, onLoadError and onLoadFailed set the adapter's footer state. The
 * notLoading flag gates the scroll listener so that only one load-more request is in flight.
 * onLoadFinish swaps the list area for a tip layout while reportList is empty.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ReportListAdapter;
import cn.qualelor.cartoon.bean.ZpReportListBead;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.presenter.SquareFeedLoader;
import cn.qualelor.cartoon.callback.ApplyListListener;
import cn.qualelor.cartoon.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 *
 * 言论管理列表
 */

public class ReportListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        ApplyListListener {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ReportListAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Passed to both the adapter and the loader, so it must be set before onCreateView; 1 is the
     * only value setUserVisibleHint checks.
     */
    private int type = 0;
    private View rootView;
    /**
     * onDestroy sets this to null, and initViews creates a fresh list for the next view.
     */
    private List<ZpReportListBead> reportList = null;
    /**
     * True only when the latest onScrolled step moved content upward (dy > 0).
     */
    private boolean canLoadMore = false;
    /**
     * False while a request is in flight, and also after onLoadError or onLoadFailed; in both
     * cases load-more stays blocked until onDataLoaded sets it back to true.
     */
    private boolean notLoading = true;
    /**
     * Compared with the adapter's item count, so with a count of 11 the end is reached when this
     * is 10.
     */
    private int lastVisiblePos = 0;
    private int targetId = 0;
    private RelativeLayout tipLayout;
    private SquareFeedLoader reportPresenter = null;
    private boolean hasBeenVisible = false;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The view is inflated again on every onCreateView, and each time page 0 is requested
        // into the emptied list.
        rootView = inflater.inflate(R.layout.zp_tore_prortlist_fragment, null);
        initViews();
        reportList.clear();
        // A new loader is made for each view, with this fragment as its callback.
        reportPresenter = new SquareFeedLoader(this, targetId, type);
        reportPresenter.loadPage(getActivity(), 0);
        // The listeners are attached after the first request; the scroll listener relies on
        // reportPresenter, which must already exist.
        initListeners();
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The first call never reloads, it only sets hasBeenVisible. Later, only type 1 reloads,
        // and only when its view exists (onCreateView loads page 0 itself) and the list is empty.
        if (type == 1 && isVisibleToUser && hasBeenVisible && reportPresenter != null && reportList.size() == 0) {
            if (reportList == null) {
                reportList = new ArrayList<>();
            }
            // Updates the tip for the empty list before the reload starts; onLoadFinish decides by
            // list size alone.
            onLoadFinish(false);
            reportPresenter.loadPage(getActivity(), 0);
        }
        hasBeenVisible = true;
        super.setUserVisibleHint(isVisibleToUser);
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTargetId(int userId) {
        targetId = userId;
    }

    private void initViews() {
        tipLayout = (RelativeLayout) rootView.findViewById(R.id.tip_layout);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swlayout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        if (null == reportList) {
            reportList = new ArrayList<>();
        }
        // The adapter receives this list instance, and afterwards the fragment only changes it in
        // place and calls notifyDataSetChanged.
        adapter = new ReportListAdapter(reportList, getActivity());
        adapter.setType(type);
        recyclerView.setAdapter(adapter);
    }

    private void initListeners() {
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.ks_yellow);
        refreshLayout.setOnRefreshListener(this);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            //当滑动状态发生变化时回调
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //如果当前没有正在加载
                if (notLoading) {
                    //如果滑动到最后一项
                    //如果滑动状态是停止状态
                    if (newState == RecyclerView.SCROLL_STATE_IDLE
                            //并且是最后一项
                            && lastVisiblePos + 1 == adapter.getItemCount()) {
                        //且起码是上滑操作
                        if (canLoadMore) {
                            //开始加载
                            notLoading = false;
                            //设置正在加载
                            adapter.setFooterState(2);
                            // Requests with 22 where a refresh passes 0; the footer stays in state
                            // 2 until a loader callback changes it.
                            reportPresenter.loadPage(getActivity(), 22);
                        }
                    }
                }
            }

            //当滑动时回调
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Recorded on every scroll step so that onScrollStateChanged can test for the last
                // item once scrolling stops.
                lastVisiblePos = layoutManager.findLastVisibleItemPosition();
                // Only the last step counts: a final step with dy of 0 or less cancels load-more,
                // even after a long upward swipe.
                if (dy > 0) {
                    canLoadMore = true;
                } else {
                    canLoadMore = false;
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // The flag stays false until onDataLoaded, so the scroll listener cannot start a load-more
        // while the refresh is running.
        notLoading = false;
        adapter.setFooterState(0);
        if (null == reportList) {
            reportList = new ArrayList<>();
        }
        // The list is emptied and redrawn before the request, so the page 0 result replaces the
        // old rows instead of extending them.
        reportList.clear();
        adapter.notifyDataSetChanged();
        reportPresenter.loadPage(getActivity(), 0);
    }

    @Override
    public void onDataLoaded(List<?> reports) {
        // Lets the next upward scroll to the end trigger another load-more.
        notLoading = true;
        if (null == reportList) {
            reportList = new ArrayList<>();
        }
        refreshLayout.setRefreshing(false);
        // The cast is unchecked, so the loader must hand over ZpReportListBead items; new rows go
        // after those already shown.
        reportList.addAll((Collection<? extends ZpReportListBead>) reports);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadError(String tip) {
        // Unlike onDataLoaded, this leaves notLoading false, so scrolling cannot start another
        // load-more; a pull-to-refresh still can, and its result resets the flag.
        notLoading = false;
        if (!TextUtils.isEmpty(tip)) {
            AppUtils.showToast(getActivity(), tip);
        }
        refreshLayout.setRefreshing(false);
        adapter.setFooterState(3);
        // Shows the tip layout if no rows were loaded before the error.
        onLoadFinish(true);
    }

    /**
     * 更新空tip布局与列表的展示
     */
    @Override
    public void onLoadFinish(boolean isShowTip) {
        // The boolean is not read. A null or empty list shows the tip and hides the whole refresh
        // layout, and pull-to-refresh goes with it until rows appear.
        if (reportList == null || reportList.size() == 0) {
            tipLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        } else {
            tipLayout.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the same empty check as onLoadError: a null or empty tip shows nothing.
     */
    public void showToast(String tip) {
        if (!TextUtils.isEmpty(tip)) {
            AppUtils.showToast(getActivity(), tip);
        }
    }

    /**
     * Same flag and footer handling as onLoadError, but with no toast and no tip update.
     */
    public void onLoadFailed() {
        notLoading = false;
        refreshLayout.setRefreshing(false);
        adapter.setFooterState(3);
    }

    @Override
    public void onHasMore() {
        // Stops the pull spinner; footer state 2 is also what the scroll listener sets when a
        // load-more starts.
        refreshLayout.setRefreshing(false);
        adapter.setFooterState(2);
    }

    @Override
    public void onNoMore() {
        refreshLayout.setRefreshing(false);
        adapter.setFooterState(4);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The list is emptied before it is dropped; a view created later gets a new one from
        // initViews.
        if (reportList != null) {
            reportList.clear();
            reportList = null;
        }
    }
}
