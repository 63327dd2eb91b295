/*
 * Shows a user's posts as a list that grows a page at a time as the user scrolls, and shows a tip
 * layout instead when nothing has been loaded. onCreateView builds the list and asks a
 * UserWorksLoader for the first page of the chosen category. The loader reports back through
 * onLoaded or onFailed, which append results and switch between the list and the tip. The page
 * number it reports is kept in pageIndex and decides whether the next scroll to the end asks for
 * more. setCategory must be called before the view is created, because both of its values are read
 * only then.
 */
package cn.qualelor.cartoon.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CircleDetailAdapter2;
import cn.qualelor.cartoon.bean.CircleDetailPostInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.listener.JoinedCircleListener;
import cn.qualelor.cartoon.presenter.UserWorksLoader;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.newsquare.CardDetailActivity;

import com.arecyclerview.ARecyclerView;
import com.scrollable.ScrollableHelper;
import com.transferee.transfer.Transferee;

import java.util.ArrayList;
import java.util.List;

public class PersonalDynamicFragment extends BaseFragment implements JoinedCircleListener, ScrollableHelper.ScrollableContainer{

    private View rootView;
    private ARecyclerView recyclerView;
    private UserWorksLoader presenter;
    private ArrayList<CircleDetailPostInfo> postList;
    private CircleDetailAdapter2 adapter;
    private Transferee refreshHelper;
    private LinearLayoutManager layoutManager;
    private int itemCount;
    private RelativeLayout tipLayout;

    private int categoryId = 0;
    private int circleId = 0;
    private boolean isLoading = false;
    /**
     * Last page number the loader reported: 0 makes onLoadMore stop instead of requesting, and any
     * other value lets it request again.
     */
    private int pageIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.personal_homedynamic_freagment, null);
        initViews();
        AppContext appContext = AppUtils.getAppContext(getActivity());
        // Guests are passed user id 0.
        presenter = new UserWorksLoader(getActivity(), this, appContext.isUserLogged() ? appContext.getUserId() : 0);
        presenter.loadUserWorks(0,categoryId);
        return rootView;
    }

    /**
     * Takes effect only if called before onCreateView: initViews hands refreshHelper to the
     * adapter and the first load reads categoryId, and neither is read again later.
     */
    public void setCategory(int category, Transferee refreshHelper) {
        this.categoryId = category;
        this.refreshHelper = refreshHelper;
    }

    private void initViews(){

        recyclerView = (ARecyclerView)rootView.findViewById(R.id.recyclerview);
        tipLayout = (RelativeLayout) rootView.findViewById(R.id.tip_layout);

        // The adapter is built over this same list, so appending to it and calling
        // notifyDataSetChanged is how new posts reach the screen.
        postList = new ArrayList<CircleDetailPostInfo>();
        adapter = new CircleDetailAdapter2(getContext(), postList, circleId);
        adapter.setShowCircleName(true);
        adapter.setTransferee(refreshHelper);
        adapter.setShowConcernButton(false);
        adapter.setOnPostClickListener(new CircleDetailAdapter2.OnPostClickListener(){
            @Override
            public void onPostClick(int position, CircleDetailPostInfo circleDetailPostInfo) {
                openCardDetail(circleDetailPostInfo.getId(), position);
            }
        });

        recyclerView.init(getActivity());

        recyclerView.setAdapter(adapter);
        recyclerView.enableLoadMore();
        recyclerView.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener(){

            @Override
            public void onLoadMore() {
                // Example: after a load that reported page 0, reaching the end only ends the
                // loading indicator and sends no request; after any other page, the loader is
                // asked again with the same category.
                if (pageIndex != 0) {
                    adapter.setVisible(true);
                    presenter.loadUserWorks(22, categoryId);
                } else {
                    recyclerView.setLoadMoreFreshing(false);
                }
            }
        });
    }

    public void openCardDetail(int cardid, int position) {

        Intent intent = new Intent(getActivity(), CardDetailActivity.class);
        intent.putExtra("work_id", cardid);
        intent.putExtra("show_circle", true);
        intent.putExtra("position", position);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View getScrollableView() {
        return recyclerView;
    }

    @Override
    public void onLoaded(List<?> models, int page) {
        // Page 0 only ends the load-more indicator; any other page marks the load as finished, and
        // the next onLoadMore answers that with another request.
        pageIndex = page;
        if (pageIndex == 0) {
            recyclerView.setLoadMoreFreshing(false);
        } else {
            recyclerView.setOnLoadFinish(true);
        }
        // Results are appended and never replace earlier ones, so the list holds every page loaded
        // so far.
        ArrayList<CircleDetailPostInfo> postInfos = (ArrayList<CircleDetailPostInfo>) models;

        if(postInfos != null && postInfos.size() > 0){
            postList.addAll(postInfos);
            adapter.notifyDataSetChanged();
        }
        // The tip replaces the list only while nothing at all has been loaded across all pages.
        if(postList == null || postList.size() ==0){
            tipLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }else{
            // Visibility is switched only while the list is hidden, so later loads with data leave
            // it alone.
            if(recyclerView.getVisibility() != View.VISIBLE){
                tipLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onFailed(String msg, int page) {
        // A failure keeps the posts already shown; page 0 also ends load-more and redraws the
        // list.
        pageIndex = page;
        if (pageIndex == 0) {
            recyclerView.setLoadMoreFreshing(false);
            adapter.notifyDataSetChanged();
        }

        if(postList == null || postList.size() == 0){
            tipLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }else{
            if(recyclerView.getVisibility() != View.VISIBLE){
                tipLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }
}
