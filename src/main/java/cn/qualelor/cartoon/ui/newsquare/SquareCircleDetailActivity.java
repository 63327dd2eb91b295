/*
 * Runs the circle detail screen opened from the square by passing lifecycle, key and event-bus
 * input to the CircleDetailView presenter named by getPresenterClass. On creation it adds itself
 * to AppConstants, registers on EventBus, records analytics, gives the presenter the screen width
 * and only then asks it to build the views. Refresh, card and task events arrive on the main
 * thread and each goes to one presenter method. onDestroy unregisters from the bus and releases
 * the presenter.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.event.CardEvent;
import cn.qualelor.cartoon.event.CardRefreshEvent;
import cn.qualelor.cartoon.event.CircleRefreshEvent;
import cn.qualelor.cartoon.event.TaskSuccessEvent;
import cn.qualelor.cartoon.presenter.MvpActivity;
import cn.qualelor.cartoon.presenter.ReactionHelper;
import cn.qualelor.cartoon.ui.circledetail.CircleDetailView;
import cn.qualelor.cartoon.util2.EventTracker;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SquareCircleDetailActivity extends MvpActivity<CircleDetailView> {



    @Override
    protected void onViewCreated() {
        AppConstants.addActivity(this);
        EventBus.getDefault().register(this);
        trackEvents();

        // Fills the metrics from the default display so the presenter has the pixel width before
        // initViews runs.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        presenter.setScreenWidth(dm.widthPixels);
        presenter.initViews();
    }

    @Override
    protected Context getContext() {
        return this;
    }

    @Override
    protected Class getPresenterClass() {
        return CircleDetailView.class;
    }

    private int pageFlag=0;




    private void trackEvents(){
        // Records the visit through EventTracker with this screen's two event keys, then counts
        // the shared event_plaza event through Umeng's MobclickAgent.
        HashMap<String,String> umengMaps=new HashMap<>();
        umengMaps.put("广场_虫圈详情","广场_虫圈详情");
        EventTracker.track(mThis, umengMaps,"event_plaza_circle_details_pv","event_plaza_circle_details_uv", 270);
        MobclickAgent.onEvent(mThis, "event_plaza");

    }
    //接收发布界面发来的通知
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPublishRecive(CircleRefreshEvent event) {
        // A type 2 event (a notice changed) reloads the circle detail. Every other type refreshes
        // the current tab instead.
        if (event.getType() == 2) {
            presenter.refreshCircle(event.getData());
        } else {
            presenter.refreshCurrentTab();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardEvent(final CardEvent event) {
        presenter.dispatchCardInfo(event.getCardInfo());

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteCard(final CardRefreshEvent event) {
        presenter.onCardRefreshEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the back key is passed to the presenter. super.onKeyDown is never called and every
        // key returns false, so any leaving on back is up to the presenter.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            presenter.onBackKey(keyCode,event);
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        // Unregistering here stops the bus from delivering events to the destroyed activity. The
        // presenter is released after that.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        presenter.release();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTaskSuccessEvent(TaskSuccessEvent event) {
        if(event!=null){
            // Only type 2 task events award score, through a new ReactionHelper made for each
            // event and given this activity.
            if(event.getType()==2){
                ReactionHelper awardHelper=new ReactionHelper();
                awardHelper.awardScore(event.getData(),this);
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs each time the window regains focus, such as after a dialog closes or another screen
        // returns, so the presenter restores its tab every time.
        if(hasFocus){
            presenter.restoreTab();
        }
    }


}
