/*
 * Shows a book's contribution or coin ranking in a paged list, chosen by the intent's type extra,
 * and passes the user's own rank to the adapter separately. onCreate reads the display and the
 * intent. Then initViews builds the list, starts the first load and disables the swipe gesture,
 * and initListeners wires load-more, taps and a title bar that fades in as the list scrolls.
 * loadRank sends each request, using the loading flag to keep only one in flight, and keeps the
 * server's end value in page as the next start.
 */
package cn.qualelor.cartoon.ui.cartoon;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CoinRankAdapter2;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CoinRank;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.widget.RefreshListView;
import com.netlib.http.core.HttpResponse;

/**
 * 描述：贡献值排行榜
 */
public class ContributionRankActivity extends BaseActivity implements View.OnClickListener {
    private SwipeRefreshLayout refreshLayout;
    private RefreshListView listView;//排行榜列表
    private RecyclerView recyclerView;
    private CoinRankAdapter2 adapter;
    private int bookId;//图书id
    private AppContext appContext;
    /**
     * Next start value sent to the server, where 0 requests the first page. After a load it holds
     * the response's end value, and a value of 0 then means load-more has no further page.
     */
    private int page;//排行榜分页
    /**
     * 0 selects CONTRIBUTION_RANK; any other value selects COIN_RANK.
     */
    private int rankType;//排行榜类型
    private Display display;
    private DisplayMetrics metrics;
    //滑动渐变
    private RelativeLayout titleBar;//头部 渐变控件
    private TextView titleText;
    private ImageView backImg;
    private ImageView backImgSecond;
    private RelativeLayout backLayout;//返回按钮布局
    private View noNetLayout = null;
    //空视图
    private View noDataLayout = null;

    private View line;
    //防止重复加载
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("ContributionRankActivity");
        setContentView(R.layout.activity_contribution_rank);
        //屏幕信息
        display = AppUtils.getDisplay(this);
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // appContext must be set before initViews, because initViews calls loadRank, which checks
        // the network through it.
        appContext = AppContext.getInstance();

        readIntent();
        initViews();
        initListeners();
    }

    private void readIntent() {
        bookId = getIntent().getIntExtra("id", 0);
        rankType = getIntent().getIntExtra("type", 0);
    }


    private void initViews() {
        //基本控件
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.sfl_contribution_rank);
        listView = (RefreshListView) findViewById(R.id.rlv_contribution_rank);

        titleBar = (RelativeLayout) findViewById(R.id.rl_contribution_rank);
        // mutate() gives this view its own drawable state, so setting its alpha here and in the
        // scroll listener does not change other users of the same background. The bar, title,
        // second back icon and divider start invisible, while the first back icon is fully shown.
        titleBar.getBackground().mutate().setAlpha(0);
        titleText = (TextView) findViewById(R.id.titleTxt);
        titleText.setAlpha(0f);
        titleText.setText(getResources().getString(R.string.contribution_rank_title_new));
        backLayout = (RelativeLayout) findViewById(R.id.back_layout);
        backImgSecond = (ImageView) findViewById(R.id.back_img_2);
        backImgSecond.setAlpha(0f);
        backImg= (ImageView) findViewById(R.id.back_img);
        backImg.setAlpha(1f);
        noNetLayout = findViewById(R.id.no_net_layout);
        noDataLayout = findViewById(R.id.no_data_layout);
        line=findViewById(R.id.line);
        line.setAlpha(0f);

        //配置
        adapter = new CoinRankAdapter2(mThis);
        listView.setAdapter(adapter);
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.ks_yellow);
        refreshLayout.setProgressViewOffset(false, -100, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
        int cacheColor = getResources().getColor(R.color.full_transparent);
        listView.setCacheColorHint(cacheColor);
        float dividerHeight = getResources().getDimension(R.dimen.dim1);
        listView.setDividerHeight((int) dividerHeight);

        listView.setSelector(R.drawable.sel_background);
        page = 0;
        // The first load runs as a refresh with page 0. The swipe gesture is then disabled, so
        // pulling does not trigger the onRefresh listener set later.
        loadRank(true);
        refreshLayout.setEnabled(false);
    }


    private void initListeners() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 0;
                loadRank(true);
            }
        });

        //loadmore
        listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onLoadingMore() {
                // Load-more goes through loadRank, which stops early when page is 0 or a request
                // is already running.
                loadRank(false);
            }
        });

        noDataLayout.setOnClickListener(this);
        backLayout.setOnClickListener(this);

        listView.setMineScroollListener(new RefreshListView.MineScroollListener() {
            @Override
            public void onScroll(int firstVisibleItem, int visibleItemCount) {
                // The first argument is mapped onto a 0 to 200 fade range while the count is 0.
                // For example, 50 gives 0.25: the title, second back icon and divider show at
                // 0.25, the first back icon at 0.75 and the bar background at alpha 63. A first
                // value of 0 restores the transparent state, and any positive count makes the bar
                // fully opaque. Values above 200 with a count of 0 change nothing.
                if (firstVisibleItem > 0 && firstVisibleItem <= 200 && visibleItemCount == 0) {
                    float transparent = (firstVisibleItem * 1.0f / 200);
                    titleText.setAlpha(transparent);
                    backImgSecond.setAlpha(transparent);
                    line.setAlpha(transparent);
                    backImg.setAlpha(1.0f - transparent);
                    titleBar.getBackground().mutate().setAlpha((int) (255 * transparent));
                } else if (firstVisibleItem == 0) {
                    titleText.setAlpha(0);
                    backImg.setAlpha(1f);
                    backImgSecond.setAlpha(0f);
                    line.setAlpha(0f);
                    titleBar.getBackground().mutate().setAlpha(0);

                } else if (visibleItemCount>0) {
                    titleText.setAlpha(1f);
                    backImg.setAlpha(0f);
                    backImgSecond.setAlpha(1f);
                    line.setAlpha(1f);
                    titleBar.getBackground().mutate().setAlpha(255);
                }
            }
        });


    }

    private void loadRank(final boolean refresh) {

        //无网络
        if (!appContext.isNetworkConnected()) {
            if (adapter.getCount() <= 0) {
                updateNoNetView(true);
            } else {
                AppUtils.showToast(ContributionRankActivity.this, "网络连接失败，请检查网络", Toast.LENGTH_SHORT);
            }
            if (refresh) {
                if (null != refreshLayout) {
                    refreshLayout.setRefreshing(false);
                }
            } else {
                if (null != listView) {
                    listView.hideFooterView();
                }
            }
            return;
        }

        // While a request is running, further calls do nothing, so load-more cannot send the same
        // page twice.
        if (!loading) {
            // 没有更多分页时只收起加载状态
            if (page == 0 && !refresh) {
                if (refresh) {
                    if (null != refreshLayout) {
                        refreshLayout.setRefreshing(false);
                    }
                } else {
                    if (null != listView) {
                        listView.hideFooterView();
                    }
                }
                return;
            }
            int userid = AppUtils.getAppContext(mThis).getUserId();
            HttpRequest2 request = new HttpRequest2(mThis, CoinRank.class, new HttpRequest2.SuccessCallback() {
                @Override
                public void onSuccess(Object result) {
                    // loading is cleared first, so a later call is allowed whatever this result
                    // holds.
                    loading = false;
                    //刷新无网络状态
                    updateNoNetView(false);
                    if (refresh) {
                        if (null != refreshLayout) {
                            refreshLayout.setRefreshing(false);
                        }
                    } else {
                        if (null != listView) {
                            listView.hideFooterView();
                        }
                    }
                    if (null != result) {
                        CoinRank coinRank = (CoinRank) result;
                        // page moves to end only when a rank list came back; without one, the next
                        // load-more repeats the same start.
                        if (null != coinRank.rank) {
                            if (refresh) {
                                adapter.setRankList(coinRank.rank);
                            } else {
                                adapter.addRankList(coinRank.rank);
                            }
                            page = coinRank.end;
                        }
                        // The user's own rank is updated whether or not a rank list was present.
                        if (null != coinRank.self) {
                            adapter.setSelfRank(coinRank.self);
                        }
                    }
                    updateEmptyView();
                }
            });

            request.setErrorCallback(new HttpRequest2.ErrorCallback() {
                @Override
                public void onError(HttpResponse error) {
                    // On error page keeps its value, so the next attempt asks for the same page.
                    loading = false;
                    updateNoNetView(false);
                    if (refresh) {
                        if (null != refreshLayout) {
                            refreshLayout.setRefreshing(false);
                        }
                    } else {
                        if (null != listView) {
                            listView.hideFooterView();

                        }
                    }
                }
            });

            if (rankType == 0) {
                request.setUrl(ApiUrls.CONTRIBUTION_RANK);
            } else {
                request.setUrl(ApiEndpoints.COIN_RANK);
            }
            request.addParam("book_id", bookId);
            request.addParam("userid", userid);
            request.addParam("start", page);
            // Set just before sending; both callbacks clear it.
            loading = true;
            request.send();
        }

    }

    protected void updateNoNetView(boolean visible) {
        if (visible) {
            if (noNetLayout.getVisibility() == View.GONE) {
                noNetLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (noNetLayout.getVisibility() == View.VISIBLE) {
                noNetLayout.setVisibility(View.GONE);
            }
        }
    }

    //空视图
    private void updateEmptyView() {
        // After a successful load, the no-data view shows only when the adapter has no rows.
        // Tapping it reloads from the first page through onClick.
        if (adapter.getCount() <= 0) {
            if (noDataLayout.getVisibility() == View.GONE) {
                noDataLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (noDataLayout.getVisibility() == View.VISIBLE) {
                noDataLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_layout:
                finish();
                break;
            // Resets paging to the first page and reloads as a refresh.
            case R.id.no_data_layout:
                page = 0;
                loadRank(true);
                break;
        }

    }
}
