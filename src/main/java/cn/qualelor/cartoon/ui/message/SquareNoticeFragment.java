/*
 * Shows square notices in a swipe-to-refresh list and hands fetching to a ReplyListLoader built
 * with this fragment as listener and the argument 2. Pull-to-refresh asks for a fresh load and
 * load-more asks for the next page. Each gesture first records in loadingMore which kind of
 * request it is. Fresh results replace items, post a RefreshEvent and show the list, while paged
 * results are only appended. On failure, loadingMore decides whether to post the event and whether
 * to switch to the tip, so a failed page leaves the screen untouched.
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
 * 广场提醒
 */
public class SquareNoticeFragment extends LazyFragment implements CommentListener{
    private SwipeRefreshLayout refreshLayout;//刷新控件
    private ARecyclerView recyclerView;//显示列表
    private RelativeLayout tipLayout;//提示view
    private ReplyListLoader presenter;
    private SquareMessageAdapter adapter;
    private List<Comment> items;
    /**
     * True after a load-more gesture and false after a pull. loadData does not touch it, so it
     * stays false until the first load-more.
     */
    private boolean loadingMore;
    


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items=new ArrayList<>();
        presenter=new ReplyListLoader(getContext(),this,2);
    }


    @Override
    public void loadData() {
        // loadingMore is not reset here. On the first load it is still false, so a failure shows
        // the tip.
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
                loadingMore=false;
                presenter.loadReplies(false);
            }
        });
        tipLayout= (RelativeLayout) view.findViewById(R.id.tip_layout);
        // Same adapter as SquareMessageFragment, built with 1 in place of 0.
        adapter = new SquareMessageAdapter(getContext(),1);
        recyclerView = (ARecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.init(getContext());
        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                //加载更多
                loadingMore=true;
                presenter.loadReplies(true);
            }
        });
    }


    @Override
    public void onDataLoaded(List<Comment> data, boolean loadMore) {
        // Only fresh results post the event, stop the spinner and show the list. Unlike
        // SquareMessageFragment, the list is shown here even when rows are already held.
        if(!loadMore) {
        EventBus.getDefault().post(new RefreshEvent(true,3));
        stopRefresh();
        updateEmptyState(true);
        }
        if(!loadMore) {
            if (items.size() > 0) {
                items.clear();
            }
        }
        // Example: with 10 rows held, a paged result of 5 leaves 15, while a fresh result of 5
        // leaves 5.
        items.addAll(data);
        adapter.setData(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadFailed() {
        // A failed page posts nothing. A failed fresh load posts the same event as a fresh
        // success.
        if(!loadingMore) {
            EventBus.getDefault().post(new RefreshEvent(true, 3));
        }
        // After a failed page this call changes nothing, because updateEmptyState ignores failures
        // while loadingMore is set.
        updateEmptyState(false);
        stopRefresh();
    }

    /**
     * 更新ui状态
     */
    private void updateEmptyState(boolean showList) {
        // On failure the tip replaces the list only after a fresh request, even if rows are held.
        // On success the list is always shown and the tip hidden.
        if(!showList){
            if(!loadingMore){
                // Each view is set only when its visibility actually changes.
                if(tipLayout.getVisibility()==View.GONE){
                    tipLayout.setVisibility(View.VISIBLE);
                }
                if(refreshLayout.getVisibility()==View.VISIBLE){
                    refreshLayout.setVisibility(View.GONE);
                }

            }
        }else {
            if(tipLayout.getVisibility()==View.VISIBLE){
                tipLayout.setVisibility(View.GONE);
            }
            if(refreshLayout.getVisibility()==View.GONE){
                refreshLayout.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public void onLoadMoreDone() {
        recyclerView.setLoadMoreFreshing(false);
    }

    @Override
    public void onRefreshStart() {

    }

    @Override
    public void onLoadFinished() {
        // Footer state comes only from the loader's callbacks; loadingMore is not cleared here.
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
