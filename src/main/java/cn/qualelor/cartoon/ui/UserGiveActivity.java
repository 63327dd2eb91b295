/*
 * Shows the list of rewards given for one work, fetched in batches through HttpRequest2 and
 * displayed in a pull-to-refresh list. The book id, book type and home value come from the Intent
 * and are sent with each request, along with the user id and a start cursor. Each successful
 * response moves start to the returned end value and appends the new rows, so every refresh asks
 * for the next batch. The loading flag, cleared in every callback, keeps a second request from
 * starting while one is pending.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.UserGiveAdapter;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.UserGiveInfo;
import cn.qualelor.cartoon.qcbean.UserGiveInfoObj;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.widget.RefreshListView;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * 打赏列表页
 * 
 */
public class UserGiveActivity extends BaseActivity {
    private UserGiveAdapter adapter;
    @Bind(R.id.title_txt)
    TextView title_txt;
    @Bind(R.id.refreshListview)
    RefreshListView refreshListview;
    private int bookType;
    // 作品ID
    private int bookId;
    /**
     * Cursor sent as the start parameter; it moves only when a response carries a nonzero end.
     */
    private int start;
    private int home;
    private List<UserGiveInfo> gives = new ArrayList<UserGiveInfo>();
    private boolean loading;

    // 请求队列
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_give);
        // Must run before title_txt and refreshListview are used, since the binding fills both in.
        ButterKnife.bind(this);
        title_txt.setText("打赏列表");
        requestQueue = new RequestQueue(this);
        Intent intent = getIntent();
        bookType = intent.getIntExtra("booktype", 0);
        bookId = intent.getIntExtra("bookid", 0);
        home = intent.getIntExtra("home", 0);
        adapter = new UserGiveAdapter(gives, this);
        refreshListview.setAdapter(adapter);
        refreshListview.setSelector(R.drawable.sel_background);
        refreshListview.setOnRefreshListener(new RefreshListView.RefreshListener() {

            @Override
            public void onRefresh() {
                if (!loading) {
                    loadGives();
                    loading = true;
                    AppContext cxt = AppUtils.getAppContext((Context) UserGiveActivity.this);
                    // When offline the refresh spinner is closed and the flag cleared at once, so
                    // a later pull can try again.
                    if (!cxt.isNetworkConnected()) {
                        refreshListview.onRefreshComplete();
                        loading = false;
                    }
                }
            }
        });
        // Raised before the first request so that a pull during it is ignored.
        loading = true;
        loadGives();
        if (!AppUtils.getAppContext((Context) this).isNetworkConnected()) {
            loading = false;
        }
    }

    /**
     * Finishes the activity whichever view is clicked.
     */
    public void onClick(View view) {
        finish();
    }

    public void loadGives() {
        AppContext ac = AppUtils.getAppContext((Context) this);
        Map<String, Object> requestDataMap = new HashMap<String, Object>();
        requestDataMap.put("userid", ac.getUserId());
        // ui and ui_id are always sent as 0.
        requestDataMap.put("ui", 0);
        requestDataMap.put("ui_id", 0);
        requestDataMap.put("bookid", bookId);
        requestDataMap.put("book_type", bookType);
        requestDataMap.put("start", start);
        requestDataMap.put("home", home);

        HttpRequest2 requestData = new HttpRequest2(
                requestQueue, this, ApiUrls2.USER_GIVE_LIST, 1, requestDataMap,
                new TypeToken<BaseBean<UserGiveInfoObj>>() {
                }.getType(), false, new HttpRequest2.HttpCallback() {

            @Override
            public void onSuccess(Object successObj, String requestCode,
                                  int Method, int diffTime, int jsonDataLength) {
                // The cast expects the callback to deliver the inner UserGiveInfoObj rather than
                // the BaseBean wrapper named in the type token.
                UserGiveInfoObj obj = (UserGiveInfoObj) successObj;
                List<UserGiveInfo> data = obj.getData();
                if (obj.getEnd() != 0)
                    start = obj.getEnd();
                // Checked after start is updated: from start 0, a reply with start 0, end 20 and
                // rows moves start to 20, which differs from 0, so the rows are added; a later
                // reply with start 20 and an end of 0 or 20 leaves start at 20, equal to its
                // start, so its rows are dropped and the no-more-data toast shows.
                if (data == null || data.size() == 0 || start == obj.getStart()) {
                    AppUtils.showToast(UserGiveActivity.this, "没有更多数据！",
                            2000);
                } else {
                    gives.addAll(data);
                }
                adapter.notifyDataSetChanged();
                refreshListview.onRefreshComplete();
                loading = false;
            }

            @Override
            public void onFailure(HttpResponse d) {
                // start is left unchanged, so the next pull repeats the same request.
                loading = false;
                refreshListview.onRefreshComplete();
            }

            @Override
            public void onError(RequestError d) {
                loading = false;
                refreshListview.onRefreshComplete();
            }

        });
        requestData.setType(1);
        requestData.execute();
    }
}
