/*
 * Shows the user's time-limited coin balance and a log of its entries. The balance comes from the
 * limit_coin Intent extra. initViews sets the title, the balance and an adapter over limitList,
 * then calls loadLimitLog. That request appends to the same limitList and hands the server time to
 * the adapter before the list refreshes.
 */
package cn.qualelor.cartoon.ui.pay;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.LimitLogAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.ZpChongLimitBead;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class ZpChongLimit extends BaseActivity implements View.OnClickListener{
    private RecyclerView recyclerView;
    private TextView titleText;

    /**
     * Stays 0 when the Intent has no limit_coin extra, because the field serves as its own
     * default.
     */
    private int limitCoin = 0;
    private List<ZpChongLimitBead.MList> limitList;
    private LimitLogAdapter adapter;
    private AppContext appContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zp_chong_limit);
        limitCoin = getIntent().getIntExtra("limit_coin", limitCoin);
        appContext = AppUtils.getAppContext(this);
        initViews();
    }

    private void initViews()
    {
        RelativeLayout backLayout = (RelativeLayout)findViewById(R.id.back_layout);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        TextView tvBalance = (TextView)findViewById(R.id.tv_balance);
        titleText = (TextView)findViewById(R.id.title_txt);
        titleText.setText("限时虫币");
        // Concatenating with an empty string turns the int into text; setText with a bare int
        // would be read as a resource id.
        tvBalance.setText(""+limitCoin);
        backLayout.setOnClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // limitList must exist before the adapter is built, because the reply handler appends into
        // this same list.
        if(limitList==null)
            limitList = new ArrayList<ZpChongLimitBead.MList>();
        adapter = new LimitLogAdapter(limitList,this);
        recyclerView.setAdapter(adapter);
        loadLimitLog();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.back_layout:
                this.finish();
                break;
        }
    }

    private void loadLimitLog()
    {
        Map<String,String> map = new HashMap<>();
        // All values are sent as strings: the user id from the app context, and two fixed values.
        map.put("userid",""+appContext.getUserId());
        map.put("ui","0");
        map.put("ui_id","0");
        HttpClient.get().url(ApiUrls.USER_COIN_LIMIT_LOG)
                .params(map)
                .sign(true,"get_user_coin_limit_log")
                .build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((String)response,id);
                    }

                    public void handleResponse(String response, int id)
                    {
                        // A reply is used only when its code is 0 and its data parses to a
                        // non-empty list; otherwise the screen stays unchanged.
                        JsonUtils jsonUtils = new JsonUtils();
                        int errCode = jsonUtils.getJsonIntValue(response, "code");
                        if(errCode==0)
                        {
                            ZpChongLimitBead zpChongLimitBead = jsonUtils.parseChongLimitBead(jsonUtils.getJsonStringValue(response, "data"));
                            if(zpChongLimitBead!=null&&zpChongLimitBead.getList()!=null&&zpChongLimitBead.getList().size()>0)
                            {
                                limitList.addAll(zpChongLimitBead.getList());
                                // The server's current time is set before notifyDataSetChanged, so
                                // the rebound rows see it.
                                adapter.setCurrentTime(zpChongLimitBead.getCurtime());
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    // Errors change nothing, and the list keeps what it had, which is empty after
                    // a failed first load.
                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }
                });
    }
}
