/*
 * Lists the fans of the user held by AppContext in a paged ARecyclerView, and opens a personal
 * home page for a tapped row. ButterKnife binds the title, then initViews builds the adapter over
 * the shared fans list, registers load-more and starts the first load. loadFans requests FANS_LIST
 * with startIndex and the user id; the response appends rows, stores the returned end in lastEnd
 * and sets the list's load-more state. Load-more moves startIndex to lastEnd and fetches again
 * only when lastEnd is non-zero. updateEmptyView shows a tip layout instead of the list when there
 * are no fans.
 */
package cn.qualelor.cartoon.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.SquareFocusAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.MyFocusBean;
import cn.qualelor.cartoon.bean.NewSquareFocusBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.listener.ItemClickListener;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.widget.LoadingDialog;

import com.arecyclerview.ARecyclerView;

import java.util.ArrayList;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.callback.JsonResponseCallback;

public class FansListActivity extends BaseActivity {
    @Bind(R.id.title_txt)
    TextView title_txt;

    private LoadingDialog loadingDialog;
    private RelativeLayout tipLayout;
    private ARecyclerView fansList;
    private ArrayList<NewSquareFocusBean> fans;
    private SquareFocusAdapter adapter;
    /**
     * End cursor from the latest response; 0 means no further page.
     */
    private int lastEnd;
    /**
     * Offset sent as the "start" parameter; 0 for the first page.
     */
    private int startIndex = 0;
    private int clickedPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fans_list);
        ButterKnife.bind(this);
        loadingDialog = new LoadingDialog(this);
        initViews();
    }

    private void initViews() {
        fansList = (ARecyclerView) findViewById(R.id.fans_listview);
        fansList.init(this);
        tipLayout = (RelativeLayout) findViewById(R.id.tip_layout);
        title_txt.setText("我的粉丝");

        if (fans == null) {
            fans = new ArrayList<NewSquareFocusBean>();
        }
        adapter=new SquareFocusAdapter(this,fans);
        adapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view) {
                // The adapter position can be negative for a detached view; openProfile's guard
                // rejects that.
                clickedPosition = fansList.getChildAdapterPosition(view);
                openProfile(clickedPosition);
            }

            @Override
            public void onItemLongClick(View view) {

            }
        });
        fansList.setAdapter(adapter);
        fansList.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Example: end 20 sets startIndex to 20 for the next request; end 0 only stops the
                // load-more indicator.
                if (lastEnd != 0) {
                    startIndex = lastEnd;
                    loadFans();
                } else {
                    fansList.setLoadMoreFreshing(false);
                }
            }
        });
        fansList.enableLoadMore();
        loadFans();
    }


    public void onClick(View view) {
        finish();
    }

    private void loadFans() {
        AppContext appContext = AppUtils.getAppContext(this);
        if (appContext == null) {
            return;
        }
        int userid = appContext.getUserId();
        // A user id of 0 skips the request, so the list stays empty.
        if (userid == 0) {
            return;
        }
        if(!NetworkUtils.isNetworkAvailable(mThis)){
        	return;
        }
        HttpClient.get().url(ApiUrls.FANS_LIST)
                .addParam("start", "" + startIndex)
                .addParam("userid", "" + userid).tag(this)
                .build().execute(new JsonResponseCallback(this, MyFocusBean.class) {
            @Override
            public void onResponse(Object object, int id) {
                MyFocusBean focusBean = (MyFocusBean) object;
                // Decoded into MyFocusBean by the callback; handling is done in
                // handleFocusResponse.
                handleFocusResponse(focusBean, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                super.onError(call, e, id);
                fansList.setOnLoadFinish(true);
            }

            public void handleFocusResponse(MyFocusBean focusBean, int id) {
                // Runs the base callback's own response handling before this screen's.
                super.onResponse(focusBean, id);
                if (focusBean != null) {
                    // Stored even when 0, which stops later load-more requests.
                    lastEnd = focusBean.getEnd();
                    if (focusBean.getData() != null) {
                        // This local shadows the ARecyclerView field only inside this block; the
                        // calls below refer to the view again.
                        ArrayList<NewSquareFocusBean> fansList = focusBean.getData();
                        if (fansList != null && (fansList.size() != 0)) {
                            if (focusBean.getStart() == 0) {
                            }
                            // Rows are only ever appended, so each page adds to the ones before
                            // it.
                            fans.addAll(fansList);
                        }
                    }
                    // End 0 turns load-more refreshing off; any other end marks the current load
                    // as finished.
                    if (lastEnd == 0) {
                        fansList.setLoadMoreFreshing(false);
                    } else {
                        fansList.setOnLoadFinish(true);
                    }

                    adapter.notifyDataSetChanged();
                }

                // Called even when the response is null, so an empty first load shows the tip
                // layout.
                updateEmptyView();

            }
        });
    }

    private void openProfile(int position) {
        // Rejects negative positions and any index past the end of fans.
        if (position < 0 || fans == null || fans.size() <= position ) {
            return;
        }
        int userid = fans.get(position).getUserid();
        // Rows with user id 0 do not open a page.
        if (userid == 0) {
            return;
        }
        Intent intent = new Intent(this, PersonalNewHomeActivity.class);
        intent.putExtra("targetid",fans.get(position).getUserid());
        startActivity(intent);
    }


    private void updateEmptyView() {
        if (fans == null || fans.size() <= 0) {
            tipLayout.setVisibility(View.VISIBLE);
            fansList.setVisibility(View.GONE);
        } else {
            // Only switches visibility when the list is hidden, so later pages do not reset views
            // that are already showing.
            if (fansList.getVisibility() != View.VISIBLE) {
                tipLayout.setVisibility(View.GONE);
                fansList.setVisibility(View.VISIBLE);
            }

        }
    }
}
