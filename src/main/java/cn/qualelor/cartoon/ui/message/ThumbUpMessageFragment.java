/*
 * Shows thumb-up messages in a swipe-to-refresh list fed by a ThumbUpLoader, with the fragment
 * acting as both the refresh listener and the ThumbUpListener. The first load and pull-to-refresh
 * call loadThumbUps(0), and load-more calls loadThumbUps(22) unless noMore is set. Results are
 * appended to items, which the adapter holds directly, so only onRefresh ever clears the rows.
 * Each loader callback stops the spinner and recomputes the tip. onDestroyView drops the list and
 * cancels HTTP work tagged with this fragment.
 */
package cn.qualelor.cartoon.ui.message;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ThumbUpAdapter;
import cn.qualelor.cartoon.bean.ZpThumbUpBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.event.RefreshEvent;
import cn.qualelor.cartoon.listener.ThumbUpListener;
import cn.qualelor.cartoon.presenter.ThumbUpLoader;
import cn.qualelor.cartoon.ui.base.LazyFragment;
import cn.qualelor.cartoon.util2.EventTracker;

import com.arecyclerview.ARecyclerView;
import com.http.HttpClient;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * 圈子点赞消息
 */
public class ThumbUpMessageFragment extends LazyFragment implements SwipeRefreshLayout.OnRefreshListener,ThumbUpListener {
    private SwipeRefreshLayout refreshLayout;
    private ARecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ThumbUpAdapter adapter;
    private ThumbUpLoader presenter;
    private RelativeLayout tipLayout;
    /**
     * noMore is set by onNoMoreData and cleared by onRefresh. While it is set, load-more
     * stays off.
     */
    private boolean noMore;
    /**
     * Null until initView and set back to null in onDestroyView, which is why each user re-creates
     * it when it is missing.
     */
    private List<ZpThumbUpBean> items=null;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view exists, so loadData and every gesture can use it.
        presenter=new ThumbUpLoader(getContext(),this);
    }


    @Override
    public void loadData() {
        // Unlike onRefresh, this does not clear items first.
        presenter.loadThumbUps(0);
    }

    @Override
    public View createContentView() {
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.zp_thumb_up,null);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("圈子赞消息", "圈子赞消息");
        // Logged each time the view is created, not once per fragment.
        EventTracker.trackEvent(getContext(), map, "event_plaza_praise_msg_pv", "event_plaza_praise_msg_uv",275);
        initView(view);
        return view;
    }

    /**
     * 初始化ui
     * @param view
     */
    private void initView(View view){
        tipLayout= (RelativeLayout) view.findViewById(R.id.tip_layout);
        refreshLayout= (SwipeRefreshLayout) view.findViewById(R.id.swlayout);
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.ks_yellow);
        recyclerView= (ARecyclerView) view.findViewById(R.id.recycleview);
        layoutManager=new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        if(items==null){
            items=new ArrayList<>();
        }
        // The adapter keeps this very list. Later add or clear calls on items followed by
        // notifyDataSetChanged update the display without handing the list over again.
        adapter=new ThumbUpAdapter(items,getContext());
        recyclerView.setAdapter(adapter);
        initListeners();
    }

    public void initListeners(){
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.ks_yellow);
        refreshLayout.setOnRefreshListener(this);
        recyclerView.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if(!noMore){
                    // The argument is passed to the loader as it stands.
                    presenter.loadThumbUps(22);
                }
            }
        });
    }


    @Override
    public void onRefresh() {
        if(items==null){
            items=new ArrayList<>();
        }
        // The old rows disappear at once, before the request returns.
        items.clear();
        adapter.notifyDataSetChanged();
        noMore=false;
        // Turns the footer back on after onNoMoreData switched it off.
        recyclerView.setLoadMoreFreshing(true);
        presenter.loadThumbUps(0);
    }

    @Override
    public void onDataLoaded(List<?> data) {
        // Fresh and paged results both land here and are only ever appended. Example: onRefresh
        // clears 30 rows, page 0 brings 10, and a later page of 10 gives 20.
        refreshLayout.setRefreshing(false);
        // Posted on every success and also from onError.
        EventBus.getDefault().post(new RefreshEvent(false,1));
        if(items==null){
            items=new ArrayList<>();
        }
        // The cast is unchecked, so the elements are not checked against ZpThumbUpBean here.
        items.addAll((Collection<? extends ZpThumbUpBean>) data);
        adapter.notifyDataSetChanged();
        updateEmptyState(false);
    }

    @Override
    public void onError(String errorText) {
        EventBus.getDefault().post(new RefreshEvent(false,1));
        // A null or empty error text shows no toast.
        if(!TextUtils.isEmpty(errorText)){
            AppUtils.showToast(getContext(),errorText);
        }
        refreshLayout.setRefreshing(false);
        updateEmptyState(true);
    }

    public void updateEmptyState(boolean b){
        // The tip is shown only while no rows are held, and hidden again once rows arrive.
        if(items==null||items.size()==0){
            tipLayout.setVisibility(View.VISIBLE);
        }else{
            tipLayout.setVisibility(View.GONE);
        }
        // refreshLayout stays visible either way, so pull-to-refresh can still be used on an empty
        // screen.
        refreshLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNoMoreData() {
        noMore=true;
        refreshLayout.setRefreshing(false);
        // The footer is switched off along with noMore until onRefresh turns it back on.
        recyclerView.setLoadMoreFreshing(false);
        updateEmptyState(true);
    }

    @Override
    public void onLoadError() {
        // Neither items nor noMore changes here; only the spinner and the tip are updated.
        refreshLayout.setRefreshing(false);
        updateEmptyState(true);
    }

    @Override
    public void onRefreshFailed() {
        // Handled the same way as onLoadError: the rows already held stay in place.
        refreshLayout.setRefreshing(false);
        updateEmptyState(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(items!=null){
            // Once the list is dropped, a later initView builds a new list and a new adapter.
            items.clear();
            items=null;
        }
        // Cancels through the HTTP client whatever requests were tagged with this fragment.
        HttpClient.getInstance().cancelTag(this);
    }
}
