/*
 * Hosts the square page as a presenter fragment built on the SquarePlazaView presenter class, and
 * most of its public methods only forward to that presenter. When the activity is created it gives
 * the presenter the stored Transferee and sets up the pages with the child fragment manager.
 * setTransferee therefore has to be called before that point for the presenter to receive a value.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.qualelor.cartoon.presenter.BasePresenterFragment;
import cn.qualelor.cartoon.ui.circledetail.SquarePlazaView;

import com.transferee.transfer.Transferee;
import com.wbtech.ums.UmsAgent;

public class NewSquareHomeFragment extends BasePresenterFragment<SquarePlazaView> {

    private Transferee transferee;

    @Override
    protected void initViews() {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        presenter.setDataSource(transferee);
        presenter.setupPages(getContext(),getChildFragmentManager());
    }

    @Override
    public void loadData() {

    }

    @Override
    public View createContentView() {
        return null;
    }

    @Override
    protected Context provideContext() {
        return getContext();
    }

    @Override
    protected Class providePresenterClass() {
        return SquarePlazaView.class;
    }

    public void setRefreshing(boolean isResfresh) {
        if (presenter != null){
            presenter.updateCollectPoint(isResfresh);
        }
    }

    public void setPageState(int page_current, boolean isOnRefresh, int type, boolean showlabel) {
        this.presenter.refreshCircleList(page_current,isOnRefresh,type,showlabel);
    }

    public void setTabIndex(int tabIndex) {
        if (presenter != null){
            presenter.filterCircles(tabIndex);
        }
    }

    public void setPosition(int page, int position) {
        if (presenter != null){
            presenter.updateCircleItem(page, position);
        }
    }

    public void refresh() {
        if (presenter != null){
            presenter.refreshHotList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A hidden fragment gets no onPause, so hide and show are reported to UmsAgent as a pause
        // and a resume under pageName.
        if(hidden){
            UmsAgent.onPause(getActivity());
        }else{
            UmsAgent.onFragmentResume(getActivity(), pageName);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter!=null){
        }
    }

    public void setHasMore(boolean hasmore) {
        if (presenter != null){
            presenter.setConcernCardVisible(hasmore);
        }
    }

    public void setTransferee(Transferee transferee) {
        // The first non-null value is kept and later calls are ignored. Passing null leaves the
        // field open for the next call.
        if (this.transferee == null){
            this.transferee = transferee;
        }
    }
}
