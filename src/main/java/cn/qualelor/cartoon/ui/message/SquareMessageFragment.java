/*
 * Shows square reply messages in a swipe-to-refresh list and hands all fetching to a
 * ReplyListLoader built with this fragment as its CommentListener and the argument 1. The fragment
 * only asks for a fresh load (false) or the next page (true). The loader reports back through
 * onDataLoaded, onLoadFailed, onLoadMoreDone and onLoadFinished. Fresh results replace items and
 * post a RefreshEvent, paged results are appended, and failures post the event and may show the
 * tip.
 */
package cn.qualelor.cartoon.ui.message;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.SquareMessageAdapter;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.event.RefreshEvent;
import cn.qualelor.cartoon.listener.CommentListener;
import cn.qualelor.cartoon.presenter.ReplyListLoader;
import cn.qualelor.cartoon.ui.base.LazyFragment;

import com.arecyclerview.ARecyclerView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 广场消息界面
 */
public class SquareMessageFragment extends LazyFragment implements CommentListener{
    private SwipeRefreshLayout refreshLayout;//刷新控件
    private ARecyclerView recyclerView;//显示列表
    private RelativeLayout tipLayout;//提示view
    private ReplyListLoader presenter;
    private SquareMessageAdapter adapter;
    /**
     * Owned here and handed to the adapter after every result. Only non-paged results clear it.
     */
    private List<Comment> items;
    


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items=new ArrayList<>();
        // Created in onCreate, so it exists before loadData or any gesture can reach it.
        presenter=new ReplyListLoader(getContext(),this,1);
    }


    @Override
    public void loadData() {
        // Same request as pull-to-refresh: a fresh, non-paged load.
        presenter.loadReplies(false);
    }

    @Override
    public View createContentView() {
        return null;
    }
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.ac_newsquare_comment,null);
        initView(view);
        return view;
    }
    
    private void initView(View view){
        refreshLayout= (SwipeRefreshLayout) view.findViewById(R.id.swiperefreshlayout);
        recyclerView= (ARecyclerView) view.findViewById(R.id.recyclerView);
        tipLayout= (RelativeLayout) view.findViewById(R.id.tip_layout);

        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.ks_yellow);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                    //下拉刷新
                    presenter.loadReplies(false);
            }
        });
        tipLayout= (RelativeLayout) view.findViewById(R.id.tip_layout);
        // SquareNoticeFragment builds the same adapter with 1 in place of 0.
        adapter = new SquareMessageAdapter(getContext(),0);
        recyclerView = (ARecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.init(getContext());
        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                    //加载更多
                    presenter.loadReplies(true);
            }
        });
    }


    @Override
    public void onDataLoaded(List<Comment> data, boolean loadMore) {
        stopRefresh();
        if(!loadMore){
            //非分页加载需要更新消息列表的UI状态
            updateEmptyState(true);
            // Only fresh results post here; paged results post nothing.
            EventBus.getDefault().post(new RefreshEvent(true,2));
        }
        refreshLayout.setRefreshing(false);
        if(!loadMore) {
            if (items.size() > 0) {
                items.clear();
            }
        }
        // Example: with 10 rows held, a paged result of 5 leaves 15, while a fresh result of 5
        // leaves 5.
        items.addAll(data);
        // The same list instance is passed every time, followed by a full redraw.
        adapter.setData(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadFailed() {
        // Posted for every failure, paged or fresh, unlike onDataLoaded.
        EventBus.getDefault().post(new RefreshEvent(true,2));
        stopRefresh();
        // Takes effect only while items is empty. It then shows the tip and hides the refresh
        // layout. With rows already held, a failure leaves the layout as it is.
        updateEmptyState(false);
    }

    /**
     * 更新ui状态
     */
    private void updateEmptyState(boolean showList) {
        // When items holds rows neither branch runs, so visibility keeps its last state.
        if(items==null||items.size()<=0){
            if(!showList){
                refreshLayout.setVisibility(View.GONE);
                tipLayout.setVisibility(View.VISIBLE);
            }else {
                refreshLayout.setVisibility(View.VISIBLE);
                tipLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoadMoreDone() {
        // Footer state is driven only by the loader's callbacks; this fragment keeps no paging
        // state of its own.
        recyclerView.setLoadMoreFreshing(false);
    }

    /**
     * No UI change when the loader starts a refresh.
     */
    @Override
    public void onRefreshStart() {

    }

    @Override
    public void onLoadFinished() {
        recyclerView.setOnLoadFinish(true);
    }

    @Override
    public void showToast(String text) {
        AppUtils.showToast(getContext(),text);
    }

    /**
     * 停止刷新
     */
    private void stopRefresh(){
        if(refreshLayout!=null){
            if(refreshLayout.isRefreshing()){
                refreshLayout.setRefreshing(false);
            }
        }
    }
}
