/*
 * Shows blocked sessions loaded once by a BlockedListLoader, with a tip layout in place of the
 * list when it is empty. The activity is the loader's SessionListener for results and failures. It
 * is also the adapter's item-action listener and removes rows in onRemoved. dataList is the same
 * list object the adapter draws.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.BlockedListAdapter;
import cn.qualelor.cartoon.bean.ZpSessionListBean;
import cn.qualelor.cartoon.listener.SessionListener;
import cn.qualelor.cartoon.listener.PositionCallback;
import cn.qualelor.cartoon.presenter.BlockedListLoader;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ZpBlockedList extends BaseActivity implements View.OnClickListener, SessionListener, PositionCallback {
    private RecyclerView recyclerView;
    private BlockedListAdapter adapter;
    private RelativeLayout tipLayout;
    /**
     * Shared with the adapter, so changes show up after a notify call.
     */
    private List<ZpSessionListBean> dataList = null;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.zp_blockedo_list);
        initViews();
        // No reference to the loader is kept and no refresh is offered here.
        new BlockedListLoader(this, this).loadBlockedList();
    }

    /**
     * 初始化view
     */
    private void initViews() {
        RelativeLayout rlBackLayout = (RelativeLayout) findViewById(R.id.back_layout);
        tipLayout = (RelativeLayout) findViewById(R.id.tip_layout);
        TextView titleLablel = (TextView) findViewById(R.id.title_txt);
        titleLablel.setText(R.string.blockedlist);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        if (dataList == null) {
            dataList = new ArrayList<>();
        }
        adapter = new BlockedListAdapter(dataList, this);
        adapter.setOnItemActionListener(this);
        recyclerView.setAdapter(adapter);
        rlBackLayout.setOnClickListener(this);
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
    public void onLoaded(List<ZpSessionListBean> list) {
        if (dataList != null) {
            // Appends, so a repeated callback would add the same entries again.
            dataList.addAll(list);
        }
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    @Override
    public void onUpdated(boolean isLoading) {

    }

    @Override
    public void onFailure(String error) {
        // On failure the list keeps its contents; with nothing loaded, the tip layout is shown.
        updateEmptyState();
    }

    /**
     * 判断是否显示无数据界面
     */
    private void updateEmptyState() {
        // Both lines use the same emptiness test: tip shown and list hidden when empty, the
        // reverse otherwise.
        tipLayout.setVisibility(dataList == null || dataList.size() < 1 ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(dataList == null || dataList.size() <= 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onRemoved(int position) {
        // After the entry is removed the whole list is redrawn. The empty view is updated only
        // when the last row goes; for example, removing position 0 from a one-item list shows the
        // tip.
        adapter.notifyItemChanged(position);
        if (dataList != null && dataList.size() >= position) {
            dataList.remove(position);
        }
        adapter.notifyDataSetChanged();
        if (dataList == null || dataList.size() == 0) {
            updateEmptyState();
        }
    }

    @Override
    public void onPositionClick(int position) {

    }
}
