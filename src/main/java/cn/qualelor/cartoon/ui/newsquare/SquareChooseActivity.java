/*
 * Screen for choosing a circle, backed by a ChooseSquareView presenter. On creation it registers
 * with EventBus, which at once delivers any sticky MyJoinCircleBean posted by the publish screen,
 * so the presenter gets the previous choice. It then loads data and sets itself as the finish
 * listener.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.content.Context;
import android.content.Intent;

import cn.qualelor.cartoon.bean.MyJoinCircleBean;
import cn.qualelor.cartoon.presenter.MvpActivity;
import cn.qualelor.cartoon.ui.circledetail.ChooseSquareView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SquareChooseActivity extends MvpActivity<ChooseSquareView> implements ChooseSquareView.FinishListener {

    private List<MyJoinCircleBean> circleList;
    private Intent intent;

    @Override
    protected Context getContext() {
        return this;
    }


    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        setPageName("SquareChooseActivity");
        EventBus.getDefault().register(this);
        presenter.loadData(this);
        intent = getIntent();
        presenter.setFinishListener(SquareChooseActivity.this);
    }

    @Override
    protected Class<ChooseSquareView> getPresenterClass() {
        return ChooseSquareView.class;
    }

    /**
     * Sticky, so a bean posted before this screen started still arrives on registration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onRecivePublishEvent(MyJoinCircleBean info) {
        if (presenter != null) {
            presenter.setPendingSelection(info);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(mThis);
    }

}
