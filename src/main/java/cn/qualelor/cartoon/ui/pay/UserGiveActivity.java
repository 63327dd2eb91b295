/*
 * Lists the gifts made for one book, paging with an offset supplied by the server. onCreate reads
 * the book type, book id and home flag from the Intent, attaches the adapter and loads the first
 * page, and later pages load when RefreshListView asks for more. loadingMore is set before each
 * request and cleared in every callback, so at most one request runs at a time. start carries the
 * offset from one reply to the next request.
 */
package cn.qualelor.cartoon.ui.pay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.UserGiveAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.CoinGive;
import cn.qualelor.cartoon.qcbean.UserGiveInfoObj;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.widget.RefreshListView;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserGiveActivity extends BaseActivity {
    @Bind(R.id.refreshListview)
    RefreshListView refreshListview;
    @Bind(R.id.title_txt)
    TextView title_txt;
    /**
     * Offset sent as start: 0 for the first page, then the end value of the last reply whose end
     * was non-zero.
     */
    private int start;
    private int bookType;
    private int bookId;
    private boolean loadingMore;
    private RequestQueue requestClient;
    private UserGiveAdapter adapter;
    private List<CoinGive> userGiveInfos = new ArrayList<>();
    private int home;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_give);
        ButterKnife.bind(this);
        title_txt.setText("打赏列表");
        // One RequestQueue serves every page request of this activity.
        requestClient = new RequestQueue(this);
        Intent intent=getIntent();
        // Missing extras default to 0.
        bookType=intent.getIntExtra("booktype",0);
        bookId=intent.getIntExtra("bookid",0);
        home= intent.getIntExtra("home",0);
        adapter=new UserGiveAdapter(userGiveInfos,this);
        refreshListview.setAdapter(adapter);
        refreshListview.setSelector(R.drawable.sel_background);
        refreshListview.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onLoadingMore() {
                if (!loadingMore) {
                    loadData();
                    loadingMore = true;
                    AppContext appContext = AppUtils.getAppContext(UserGiveActivity.this);
                    // Without a login, the footer is hidden at once. The flag stays set until the
                    // reply arrives, so no other scroll starts a request while one is running.
                    if (!appContext.isUserLogged()) {
                        refreshListview.hideFooterView();
                    }
                }
            }
        });
        // Set before the first load so that a scroll event during it does not start a second
        // request.
        loadingMore = true;
        loadData();
    }

    public void onClick(View v) {
        finish();
    }


    public void loadData(){
        AppContext appContext = AppUtils.getAppContext(UserGiveActivity.this);
        Map<String, Object> requestMap = new HashMap<String, Object>();
        // Only start changes between requests; the book fields and home are fixed from the Intent
        // when the activity starts.
        requestMap.put("userid", appContext.getUserId());
        requestMap.put("ui", 0);
        requestMap.put("ui_id", 0);
        requestMap.put("bookid", bookId);
        requestMap.put("book_type", bookType);
        requestMap.put("start", start);
        requestMap.put("home", home);
        HttpRequest3 request =new HttpRequest3(requestClient,this, ApiUrls.USER_GIVE_LIST,1
                ,requestMap,new TypeToken<BaseBean<UserGiveInfoObj>>(){}.getType(),false, new HttpRequest3.ApiCallback() {
            @Override
            public void onSuccess(Object object, String msg, int id, int page, int total) {
                UserGiveInfoObj result=(UserGiveInfoObj)object;
                List<CoinGive> list=result.getData();
                // An end of 0 leaves start unchanged. For example, a request at start 20 answered
                // with start 20 and end 40 moves start to 40, and since 40 differs from 20 the
                // rows are appended. A reply with end 0 and start 20 keeps start at 20, which
                // equals the reply's start, so its rows are not appended again.
                if (result.getEnd() != 0) {
                    start = result.getEnd();
                }
                if (list != null
                        && list.size() != 0
                        && start != result.getStart()) {
                    userGiveInfos.addAll(list);
                }
                // Runs even when nothing was appended, so every successful reply hides the footer
                // and clears the flag.
                adapter.notifyDataSetChanged();
                refreshListview.hideFooterView();
                loadingMore = false;
            }

            @Override
            public void onFailure(HttpResponse response) {
                // Failures and errors also clear the flag and hide the footer, so the next scroll
                // retries with the same start.
                loadingMore = false;
                refreshListview.hideFooterView();
            }

            @Override
            public void onError(RequestError error) {
                loadingMore = false;
                refreshListview.hideFooterView();
            }
        });
        request.setMethod(1);
        request.execute();
    }
}
