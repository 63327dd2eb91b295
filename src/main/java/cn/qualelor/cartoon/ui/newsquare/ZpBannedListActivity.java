/*
 * Paged list of users for the circle given by the "cid" extra, loaded by a BannedListLoader that
 * reports back through the ApplyListListener callbacks. The first page is requested from onCreate
 * with 0, and again with 0 on pull-to-refresh. The next page is requested when scrolling stops on
 * the last row after a downward move. The pageReady flag keeps at most one load-more request
 * going, and dataList is the list the adapter draws, so each change to it is followed by a notify
 * call.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.BannedListAdapter;
import cn.qualelor.cartoon.bean.ZpBannedListBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.presenter.BannedListLoader;
import cn.qualelor.cartoon.callback.ApplyListListener;
import cn.qualelor.cartoon.listener.ItemClickListener;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.widget.RecyclerViewDivider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import com.http.HttpClient;

public class ZpBannedListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, ApplyListListener {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout tipLayout;
    private BannedListAdapter adapter;
    private LinearLayoutManager layoutManager;
    private List<ZpBannedListBean.DataList> dataList = null;
    private BannedListLoader presenter = null;
    /**
     * True when the latest scroll step moved down; a step with dy of 0 leaves it as it was.
     */
    private boolean scrolledDown = false;
    /**
     * False while a request is pending or after an error, so no second page request starts.
     */
    private boolean pageReady = true;
    /**
     * Last visible adapter position, refreshed on every scroll step and read when scrolling stops.
     */
    private int lastVisiblePosition = 0;
    private int circleId = 0;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.zp_banned_list);
        readIntentExtras();
        initViews();
        // Built after readIntentExtras so the loader and the adapter both get the real circle id.
        presenter = new BannedListLoader(this, this, circleId);
        setupListeners();
        presenter.loadBannedList(0);
    }

    private void readIntentExtras() {
        if (getIntent() != null) {
            circleId = getIntent().getIntExtra("cid", 0);
        }
    }

    public void initViews() {
        TextView titleLablel = (TextView) findViewById(R.id.title_txt);
        titleLablel.setText(R.string.square_banned_list);
        RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.back_layout);
        tipLayout = (RelativeLayout) findViewById(R.id.tip_layout);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swlayout);
        refreshLayout.setProgressBackgroundColorSchemeResource(
                android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.ks_yellow);
        recyclerView = (RecyclerView) findViewById(R.id.recycleview);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (dataList == null) {
            dataList = new ArrayList<>();
        }
        adapter = new BannedListAdapter(dataList, this
                , circleId);
        recyclerView.addItemDecoration(new RecyclerViewDivider());
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view) {
                // The adapter position of the tapped row is used directly as the dataList index.
                int position = recyclerView.getChildAdapterPosition(view);
                openPersonalHome(dataList.get(position).getUserid());
            }

            @Override
            public void onItemLongClick(View view) {
            }
        });
        backLayout.setOnClickListener(this);
    }

    public void openPersonalHome(int userId) {
        Intent intent = new Intent();
        intent.setClass(this, PersonalNewHomeActivity.class);
        // The user id travels in the "targetid" extra.
        intent.putExtra("targetid", userId);
        AppUtils.startActivity(this, PersonalNewHomeActivity.class, intent);
    }

    public void setupListeners() {
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setProgressBackgroundColorSchemeResource(
                android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.ks_yellow);
        refreshLayout.setOnRefreshListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads more only when no request is pending, scrolling is idle (state 0), the
                // last visible row is the final adapter item and the last move was downward.
                // Example: with 20 items and lastVisiblePosition 19, 19 + 1 == 20 passes.
                if (pageReady && newState == 0 && ((lastVisiblePosition + 1 == adapter.getItemCount()) && scrolledDown)) {
                    pageReady = false;
                    adapter.setFooterState(2);
                    // Asks the loader for the next page with argument 22 instead of the 0 used for
                    // the first page.
                    presenter.loadBannedList(22);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                if (dy > 0) {
                    scrolledDown = true;
                } else if (dy < 0) {
                    scrolledDown = false;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_layout:
                finish();
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Rows are cleared and redrawn before the request, so old entries vanish at once and the
        // response rebuilds the list from empty.
        pageReady = false;
        if (dataList == null) {
            dataList = new ArrayList<>();
        }
        dataList.clear();
        adapter.notifyDataSetChanged();
        adapter.setFooterState(0);
        presenter.loadBannedList(0);
    }

    @Override
    public void onDataLoaded(List<?> list) {
        pageReady = true;
        if (dataList == null) {
            dataList = new ArrayList<>();
        }
        refreshLayout.setRefreshing(false);
        // Unchecked cast: the loader must deliver a non-null list of DataList items. Appending
        // after the clear in onRefresh yields a fresh list.
        dataList.addAll((Collection<? extends ZpBannedListBean.DataList>) list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadError(String errorMsg) {
        // Paging stays off after an error; only a later successful load sets it back.
        pageReady = false;
        if (!TextUtils.isEmpty(errorMsg))
            AppUtils.showToast(this, errorMsg);
        refreshLayout.setRefreshing(false);
        adapter.setFooterState(3);
        // Re-evaluates the empty view, so a failed first load shows the tip layout.
        onLoadFinish(true);
    }

    @Override
    public void onLoadFinish(boolean hasData) {
        // An empty list hides the refresh layout and shows the tip; a filled list restores them
        // only if the refresh layout was hidden.
        if (dataList == null || dataList.size() == 0) {
            tipLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        } else {
            if (refreshLayout.getVisibility() == View.GONE) {
                tipLayout.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Same footer handling as the error path, but without a toast or empty-view check.
     */
    public void showEndState() {
        pageReady = false;
        refreshLayout.setRefreshing(false);
        adapter.setFooterState(3);
    }

    @Override
    public void onHasMore() {
        refreshLayout.setRefreshing(false);
        // Footer state 2 is also the one set when a load-more request starts.
        adapter.setFooterState(2);
    }

    public void onMessage(String msg) {

    }

    @Override
    public void onNoMore() {
        refreshLayout.setRefreshing(false);
        // Stops the spinner and switches the footer to state 4.
        adapter.setFooterState(4);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The list is dropped so later callbacks find null; onDataLoaded recreates an empty one in
        // that case.
        if (dataList != null) {
            dataList.clear();
            dataList = null;
        }
        HttpClient.getInstance().cancelTag(this);
    }
}
