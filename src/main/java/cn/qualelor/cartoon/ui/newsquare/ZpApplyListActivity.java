/*
 * Lists the members applying to join a circle, with pull-to-refresh and paging driven by an
 * ApplyListLoader. The circle id is read from the cid extra before the loader is built with it,
 * and then the first load runs with argument 0. The loader answers through the listener callbacks
 * below, which add to dataList, set the adapter's footer state and turn loadEnabled on or off.
 * That flag and the scroll position decide when the next page is requested. Leaving through the
 * back button or the back key returns result code 1 with the reuqer extra.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ZpApplyAdapter;
import cn.qualelor.cartoon.bean.ZpApplyListBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.callback.ApplyListListener;
import cn.qualelor.cartoon.presenter.ApplyListLoader;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import com.http.HttpClient;

/**
 * 描述:申请加入圈子的会员.<br>
 */
public class ZpApplyListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener
        , View.OnClickListener, ApplyListListener {


    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Given to the adapter at creation and only cleared or added to after that, until onDestroy
     * sets it to null.
     */
    private List<ZpApplyListBean.DataList> dataList = null;
    private ZpApplyAdapter adapter = null;
    //是否向下滚动
    private boolean scrolledDown = false;
    //是否是加载更多
    private boolean loadEnabled = true;
    //最后一个可见条目的位置
    private int lastVisiblePos = 0;

    private ApplyListLoader presenter = null;
    private RelativeLayout tipLayout;
    /**
     * Stays 0 when the Intent has no cid extra.
     */
    private int categoryId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zp_apply_list);
        initViews();
        // Must run before the loader is created, because the loader receives categoryId's value at
        // construction.
        this.readIntent();
        AppContext appContext = (AppContext) this.getApplicationContext();
        presenter = new ApplyListLoader(this, this,
                categoryId, appContext.getUserId());
        initListeners();
        //首页加载
        presenter.loadApplyList(0);
    }

    private void readIntent() {
        categoryId = this.getIntent().getIntExtra("cid", 0);
    }

    public void initViews() {
        TextView titleTxt = (TextView) findViewById(R.id.title_txt);
        RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.back_layout);
        titleTxt.setText(R.string.square_apply_list);
        tipLayout = (RelativeLayout) findViewById(R.id.tip_layout);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swlayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (dataList == null) {
            dataList = new ArrayList<ZpApplyListBean.DataList>();
        }
        adapter = new ZpApplyAdapter(dataList,this);
        recyclerView.setAdapter(adapter);
        backLayout.setOnClickListener(this);
    }


    private void initListeners() {
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.ks_yellow);
        refreshLayout.setOnRefreshListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView
                    , final int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Load-more fires only when scrolling has stopped, the last visible position is
                // the adapter's last item (position 19 of 20, since 19 + 1 = 20), the last scroll
                // moved down, and no load is running.
                if (loadEnabled && newState == RecyclerView.SCROLL_STATE_IDLE &&
                        lastVisiblePos + 1 == adapter.getItemCount() && scrolledDown) {
                    //阻止多次加载
                    loadEnabled = false;
                    //脚布局处于加载更多的状态
                    adapter.setFooterState(2);
                    //加载更多
                    presenter.loadApplyList(22);
                }
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView
                    , final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A dy of 0 leaves scrolledDown unchanged.
                lastVisiblePos = layoutManager.findLastVisibleItemPosition();
                if (dy > 0) {
                    //向下滚动
                    scrolledDown = true;
                } else if (dy < 0) {
                    //向上滚动
                    scrolledDown = false;
                }
            }
        });
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.back_layout:
                // Sends the same result code 1 and extra as the back key, so the caller sees both
                // exits the same way.
                final Intent intent = new Intent(this, ZpMembersManagementActivity.class);
                intent.putExtra("reuqer",true);
                setResult(1, intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The back key sets the result and finishes before the event is still passed to super.
        // Other keys go straight to super.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            final Intent intent = new Intent(this, ZpMembersManagementActivity.class);
            intent.putExtra("reuqer",true);
            setResult(1, intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    //下拉动作接口回调
    @Override
    public void onRefresh() {
        // Blocks load-more while the list is rebuilt from offset 0. The rows are cleared and the
        // adapter notified before the request starts, so old rows don't stay on screen.
        loadEnabled = false;
        if (dataList == null) {
            dataList = new ArrayList<ZpApplyListBean.DataList>();
        }
        dataList.clear();
        adapter.notifyDataSetChanged();
        //下拉重新加载
        presenter.loadApplyList(0);
    }

    //数据加载完毕，数据为空回调接口
    @Override
    public void onLoadError(final String msg) {
        // After the toast and footer change, onLoadFinish switches to the tip layout if no items
        // have loaded.
        loadEnabled = false;
        if (!TextUtils.isEmpty(msg)) {
            AppUtils.showToast(this, msg);
        }
        refreshLayout.setRefreshing(false);
        adapter.setFooterState(3);
        onLoadFinish(true);
    }


    //显示提示信息
    public void onMessage(final String msg) {
        if(!TextUtils.isEmpty(msg)){
            AppUtils.showToast(this,msg);
        }
    }

    //列表为空时显示提示布局
    @Override
    public void onLoadFinish(final boolean isError) {
        // Only an empty list decides this. Nothing in this class makes the refresh layout visible
        // again after it is hidden here.
        if (dataList == null || dataList.size() == 0) {
            tipLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        }
    }

    //数据加载完毕，数据不为空回调接口
    @Override
    public void onDataLoaded(final List<?> list) {
        // Turns load-more back on. The unchecked cast means the loader must deliver
        // ZpApplyListBean.DataList items, or a later read of the list fails.
        loadEnabled = true;
        if (dataList == null) {
            dataList = new ArrayList<ZpApplyListBean.DataList>();
        }
        refreshLayout.setRefreshing(false);
        dataList.addAll((Collection<? extends ZpApplyListBean.DataList>) list);
        adapter.notifyDataSetChanged();
    }
    //加载失败回调接口
    public void onLoadFailed() {
        // Does the same as onLoadError except for the toast and the empty-list check.
        loadEnabled = false;
        refreshLayout.setRefreshing(false);
        adapter.setFooterState(3);
    }

    //加载中回调接口
    @Override
    public void onHasMore() {
        refreshLayout.setRefreshing(false);
        //adapter的脚布局处于正在加载更多状态
        adapter.setFooterState(2);
    }


    //数据加载完毕全部显示的回调接口
    @Override
    public void onNoMore() {
        refreshLayout.setRefreshing(false);
        adapter.setFooterState(4);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the list and cancels the HttpClient requests tagged with this activity.
        if (dataList != null) {
            dataList.clear();
            dataList = null;
        }
        HttpClient.getInstance().cancelTag(this);
    }
}
