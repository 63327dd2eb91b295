/*
 * An Activity shown as a dialog that lists recall rewards and lets a returning user claim them.
 * The list arrives as a serializable "reward" intent extra and is shown in a two-column grid.
 * Claiming posts the user id to the recall-reward endpoint. A response with code 0 shows a
 * confirmation, posts an EventBus message with code 8 and finishes. Closing also posts that
 * message and finishes without claiming. Tracker events record opening and cancelling.
 */
package cn.qualelor.cartoon.dialog;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.RewardAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.EventBusMessage;
import cn.qualelor.cartoon.bean.RewordInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.util2.GsonUtils;

import java.util.List;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

/**
 * 用户召回礼包dialog
 */

public class UserRecallDialog extends BaseActivity implements View.OnClickListener {

    /**
     * A tap sends the claim request; the activity stays open until the server reports success.
     */
    private TextView backButton;
    private ImageView closeButton;
    private RecyclerView recyclerView;

    private AppContext appContext;

    private List<RewordInfo> rewards;
    private RewardAdapter rewardAdapter;

    private EventTracker2 tracker;
    /**
     * Blocks overlapping claim requests; only claimReward and its callbacks read or write it.
     */
    private boolean requesting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_user_back);
        initViews();
        initData();
        initListeners();
    }

    private void initViews(){
        backButton = (TextView)findViewById(R.id.dialog_user_back_btn);
        closeButton = (ImageView)findViewById(R.id.dialog_close_iv);
        recyclerView = (RecyclerView)findViewById(R.id.dialog_user_back_rv);
        tracker = new EventTracker2(this);
        // Logged once each time the activity is created, while the views are set up.
        tracker.trackEvent("召回礼包", 577);
    }

    private void initData(){
        appContext = AppContext.getInstance();

        // Unchecked cast of the extra; the list is handed to RewardAdapter as received.
        rewards = (List<RewordInfo>) getIntent().getSerializableExtra("reward");
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL));
        rewardAdapter = new RewardAdapter(this,rewards);
        recyclerView.setAdapter(rewardAdapter);

    }

    private void initListeners(){
        backButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.dialog_close_iv:
                if(tracker!=null){
                    tracker.trackEvent("召回礼包_取消", 584);
                }
                // The recall event is posted on close too, so subscribers get code 8 whether or
                // not a reward was claimed.
                postRecallEvent();
                finish();
                break;
            case R.id.dialog_user_back_btn:
                claimReward();

                break;
        }
    }

    private void claimReward(){
        // With no network, or with a request already in flight, the tap is silently ignored.
        if(!appContext.isNetworkConnected() || requesting)
            return;
        // Set before the request is built so repeated taps cannot send a second claim. Both
        // onError and onResponse clear it.
        requesting = true;
        // The request is signed and carries only the logged-in user's id; the rewards themselves
        // are not sent.
        HttpClient.post().url(ApiUrls.USER_RECALL_REWARD)
                .addParam("userid", String.valueOf(appContext.getUserId()))
                .sign(true, "")
                .build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onResponse(Object response, int id) {
                        requesting = false;
                        // The callback delivers the body as Object, which is cast to String for
                        // parsing.
                        handleResponse((String) response, id);
                    }

                    @Override
                    public void onError(Call request, Exception e, int id) {
                        requesting = false;
                        // The toast includes the exception's toString, and since the flag is
                        // already cleared the user can tap again.
                        AppUtils.showToast(UserRecallDialog.this,"发生错误  e="+e.toString(),0);
                    }

                    public void handleResponse(String response, int id) {
                        if(response!=null){
                            // A parsed bean with code 0 counts as success; any other code shows
                            // the server's message and keeps the dialog open, and a parse failure
                            // or a null body shows a generic error.
                            BaseBean bean = GsonUtils.fromJsonToBean(response,null);
                            if(bean!=null){
                                if(bean.getCode()==0){
                                    AppUtils.showToast(UserRecallDialog.this,"领取成功",0);
                                    postRecallEvent();
                                    finish();
                                }else{
                                    AppUtils.showToast(UserRecallDialog.this,bean.getMsg(),0);
                                }
                            }else{
                                AppUtils.showToast(UserRecallDialog.this,"解析失败",0);
                            }
                        }else{
                            AppUtils.showToast(UserRecallDialog.this,"发生服务器错误",0);
                        }
                    }
                });
    }

    /**
     * 通过EventBus发送召回事件
     */
    private void postRecallEvent(){
        // Subscribers tell this message apart by its code, which is 8 on both the close path and
        // the success path.
        EventBusMessage messgae = new EventBusMessage();
        messgae.setCode(8);
        org.greenrobot.eventbus.EventBus.getDefault().post(messgae);
    }
}
