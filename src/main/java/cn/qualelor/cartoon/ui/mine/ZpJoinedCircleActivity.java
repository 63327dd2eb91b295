/*
 * Lists the circles joined by the user whose id arrives in the "targetid" extra (0 if absent).
 * onCreate builds the list over the shared circles list and asks JoinedCirclesLoader for the first
 * page, passing 0; each load-more passes 22. The loader answers through JoinedCircleListener with
 * a status. The status is kept in pageStatus and decides whether later load-more requests are
 * sent. Returned rows are appended and the adapter is notified.
 */
package cn.qualelor.cartoon.ui.mine;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.JoinedCircleAdapter2;
import cn.qualelor.cartoon.bean.ZpJoinedCircleBean;
import cn.qualelor.cartoon.listener.JoinedCircleListener;
import cn.qualelor.cartoon.presenter.JoinedCirclesLoader;
import cn.qualelor.cartoon.widget.CollapsingToolbarActivity;
import cn.qualelor.cartoon.widget.RecyclerViewDivider;

import com.arecyclerview.ARecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ZpJoinedCircleActivity extends CollapsingToolbarActivity implements JoinedCircleListener {
    private ARecyclerView recyclerView;
    private JoinedCircleAdapter2 adapter;
    private JoinedCirclesLoader presenter;
    private int targetId = 0;
    private List<ZpJoinedCircleBean> circles = null;
    /**
     * Holds the last status from the loader. While it is 0, load-more only stops the spinner and
     * sends no request.
     */
    private int pageStatus = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zp_joined_circle);
        setTitle("他加入的圈子");
        targetId = getIntent().getIntExtra("targetid", 0);
        initViews();
        presenter = new JoinedCirclesLoader(this);
        presenter.loadJoinedCircles(targetId, 0);
    }

    private void initViews() {
        recyclerView = (ARecyclerView) findViewById(R.id.recycleview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new RecyclerViewDivider());
        // The same list object is given to the adapter, so rows appended in onLoaded appear after
        // notifyDataSetChanged.
        if (circles == null) {
            circles = new ArrayList<ZpJoinedCircleBean>();
        }
        adapter = new JoinedCircleAdapter2(this, circles);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A request is sent only after a non-zero status; status 0 just clears the loading
                // indicator.
                if (pageStatus != 0) {
                    presenter.loadJoinedCircles(targetId, 22);
                } else {
                    recyclerView.setLoadMoreFreshing(false);
                }
            }
        });

    }

    @Override
    public void onLoaded(List<?> datas, int status) {
        pageStatus = status;
        // Status 0 stops the load-more indicator; any other status calls setOnLoadFinish(true)
        // instead.
        if (pageStatus == 0) {
            recyclerView.setLoadMoreFreshing(false);
        } else {
            recyclerView.setOnLoadFinish(true);
        }

        // Only non-empty results are appended; an empty page changes no rows.
        if (datas != null&&datas.size() > 0) {
            if (circles != null) {
                circles.addAll((Collection<? extends ZpJoinedCircleBean>) datas);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public void onFailed(String message, int status) {
        // The failure status also gates later load-more requests. With 0, the indicator is stopped
        // and the list redrawn; a non-zero status leaves the indicator as it is.
        pageStatus = status;
        if (pageStatus == 0) {
            if (recyclerView != null) {
                recyclerView.setLoadMoreFreshing(false);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
