/*
 * Shows a paged, pull-to-refresh list of books for one category, chosen by the intent's type
 * extra, with optional name and sex extras. onCreate binds the views. Then initData seeds the
 * paging cursor, builds the adapter and fires the first refresh, and initListeners wires refresh,
 * load-more and item taps. Every fetch goes through loadData, which picks an endpoint from
 * bookType, replaces or appends adapter data, and stores the server's end value in start for the
 * next page. Item taps are reported to EventTracker2 by category before the book is opened.
 */
package cn.qualelor.cartoon.ui.cartoon;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.HighScoreAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.HighsScreBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util2.BookNavigator;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.util2.GsonUtils;

import com.arecyclerview.ARecyclerView;
import com.arecyclerview.OnItemClickListener;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.builder.GetRequestBuilder;
import com.http.callback.ResultCallback2;

public class BookMoreActivity extends BaseActivity implements View.OnClickListener {


    private TextView titleView;
    private ImageView backImg;
    private SwipeRefreshLayout refreshLayout;
    private ARecyclerView recyclerView;
    private HighScoreAdapter adapter;
    private AppContext appContext;
    private EventTracker2 clickStatHelper;//统计点击
    private String bookName = "";
    /**
     * Category code, 4 when the extra is absent. It chooses the endpoint and parameters in
     * loadData, whether items come from getData or getArea_data, and which click event reportClick
     * sends.
     */
    private int bookType = 4;
    private int sex = 1;//0为女 1为男
    /**
     * Paging cursor sent as the start parameter. onRefresh seeds it to 0 for types 0 and 1 and to
     * 1 for any other type; initData does the same for types 0, 1 and 4 to 7. Each successful
     * response with a payload overwrites it with the server's end value, and load-more treats a
     * value equal to the seed as no further page.
     */
    private int start = 0;
    private View noNetLayout = null;
    private View noDataLayout = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_more);
        // Extras are read only when the intent carries a bundle. A missing name leaves bookName at
        // its default, and a missing type or sex falls back to 4 or 1.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().getString("name") != null) {
                bookName = getIntent().getExtras().getString("name");
            }
            bookType = getIntent().getExtras().getInt("type", 4);
            sex = getIntent().getExtras().getInt("sex", 1);

        }
        clickStatHelper = new EventTracker2(BookMoreActivity.this);//统计点击
        // initViews must run first because initData writes to titleView and recyclerView. initData
        // creates the adapter that initListeners attaches its item listener to, so that order
        // matters too.
        initViews();
        initData();
        initListeners();

    }


    private void initViews() {
        titleView = (TextView) findViewById(R.id.title_txt);
        backImg = (ImageView) findViewById(R.id.back_img);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.book_more_sfl);
        recyclerView = (ARecyclerView) findViewById(R.id.book_more_rv);
        noNetLayout = findViewById(R.id.no_net_layout);
        noDataLayout = findViewById(R.id.no_data_layout);
    }

    private void initData() {
        appContext = AppContext.getInstance();
        // Types 0 and 1 page from 0, while types 4 to 7 page from 1. Any other code keeps the
        // field's earlier value, which is 0 on first creation.
        switch (bookType) {
            case 0:
                start = 0;
                break;
            case 1:
                start = 0;
                break;
            case 4:
                start = 1;
                break;
            case 5:
                start = 1;
                break;
            case 6:
                start = 1;
                break;
            case 7:
                start = 1;
                break;
        }
        titleView.setText(bookName);
        titleView.setTextColor(getResources().getColor(R.color.title_black));
        // The adapter exists before any request, so loadData can check its item count and the
        // first response has a target.
        adapter = new HighScoreAdapter(BookMoreActivity.this, 1);
        recyclerView.init(this);
        recyclerView.setAdapter(adapter);
        recyclerView.enableLoadMore();
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        refreshLayout.setColorSchemeResources(R.color.ks_yellow);
        // The spinner starts hidden 100 px above the top and rests 80 dp down; at a density of 2.0
        // that is 160 px.
        refreshLayout.setProgressViewOffset(false, -100, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
        // The first fetch is a refresh, so its result replaces the adapter contents and its
        // completion stops the refresh spinner.
        loadData(true);
    }

    private void initListeners() {
        //返回键
        backImg.setOnClickListener(this);
        noNetLayout.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {


                // Resets the cursor to the category's first page before reloading, so a refresh
                // always starts over. Unlike initData, any type other than 0 or 1 restarts at 1.
                switch (bookType) {
                    case 0:
                        start = 0;
                        break;
                    case 1:
                        start = 0;
                        break;
                    default:
                        start = 1;
                        break;
                }
                loadData(true);
            }
        });


        recyclerView.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {

                // A start still equal to the first-page value means no further page was reported,
                // so the load-more footer is closed instead of requesting. For example, with type
                // 4 and a server end of 21, the next request sends start=21; with an end of 1,
                // loading stops.
                switch (bookType) {
                    case 0:
                        if (start != 0) {
                            loadData(false);
                        } else {
                            recyclerView.setOnLoadFinish(true);
                        }
                        break;
                    case 1:
                        if (start != 0) {
                            loadData(false);
                        } else {
                            recyclerView.setOnLoadFinish(true);
                        }
                        break;
                    default:
                        if (start != 1) {
                            loadData(false);
                        } else {
                            recyclerView.setOnLoadFinish(true);
                        }
                        break;
                }


            }
        });


        adapter.setOnItemClickListener(new OnItemClickListener<CartoonBookDetailInfo, HighScoreAdapter.HighScoreViewHolder>() {
            @Override
            public void onItemClick(final int position, CartoonBookDetailInfo itemData, HighScoreAdapter.HighScoreViewHolder holder) {
                super.onItemClick(position, itemData, holder);

                // The tap is reported before navigating, using the adapter position.
                reportClick(position, itemData);
                // A view_type of 0 passes the whole item to the detail screen; any other value
                // opens the book by its bookid only.
                if (itemData.getView_type() == 0) {
                    BookNavigator.openBookDetail(BookMoreActivity.this, itemData);
                } else {
                    BookNavigator.openBookById(BookMoreActivity.this, itemData.getBookid());
                }
            }
        });


    }


    /**
     * Sends one analytics event per tap, with a one-based rank (position 0 is reported as 1) and
     * the item id. Types 5 and 6 also split by sex, where only 1 counts as male. Types outside 0,
     * 1 and 4 to 7 send nothing.
     */
    private void reportClick(int position, CartoonBookDetailInfo itemData) {
        if (clickStatHelper != null) {


            switch (bookType) {
                case 0:
                    clickStatHelper.trackNewestClick(position + 1, itemData.getId());
                    break;
                case 1:
                    clickStatHelper.trackFinishedClick(position + 1, itemData.getId());
                    break;
                case 4:
                    clickStatHelper.trackHottestClick(position + 1, itemData.getId());
                    break;
                case 5:
                    String sex_type = sex == 1 ? "男" : "女";
                    clickStatHelper.trackTopicClick(sex_type, position + 1, itemData.getId());
                    break;
                case 6:
                    if (sex == 1) {
                        clickStatHelper.trackHighScoreMaleClick(position + 1, itemData.getId());
                    } else {
                        clickStatHelper.trackHighScoreFemaleClick(position + 1, itemData.getId());
                    }
                    break;
                case 7:
                    clickStatHelper.trackNewWorkClick(position + 1, itemData.getId());
                    break;
            }

        }

    }


    /**
     * 获取数据
     */
    private void loadData(final boolean refresh) {

        //无网络
        if (!appContext.isNetworkConnected()) {
            // With nothing listed, the full-page no-network view is shown; with items already
            // listed, a toast keeps them visible.
            if (adapter.getItemCount() <= 0) {
                updateNoNetView(true);
            } else {
                AppUtils.showToast(BookMoreActivity.this, "网络连接失败，请检查网络", Toast.LENGTH_SHORT);
            }
            // Whichever indicator this call belongs to must be stopped, or the spinner or
            // load-more footer would stay active.
            if (refresh) {
                if (null != refreshLayout) {
                    refreshLayout.setRefreshing(false);
                }
            } else {
                if (null != recyclerView) {
                    recyclerView.setOnLoadFinish(true);
                }
            }
            return;
        }


        GetRequestBuilder requestBuilder = HttpClient.get();
        // Types 0 and 1 each have their own endpoint and fixed parameters. All other types share
        // the area endpoint and pass bookType and sex through. Only the type 1 request signs with
        // true.
        if (bookType == 0) {

            requestBuilder
                    .url(ApiUrls.BOOK_LIST_BY_LABEL)
                    .addParam("userid", String.valueOf(appContext.getUserId()))
                    .addParam("label", String.valueOf(0))
                    .addParam("get_type", String.valueOf(0))
                    .addParam("start", String.valueOf(start))
                    .addParam("home", String.valueOf(0))
                    .sign(false, null);
        } else if (bookType == 1) {

            requestBuilder
                    .url(ApiUrls.BOOK_LIST_BY_TYPE)
                    .addParam("type", String.valueOf(1))
                    .addParam("start", String.valueOf(start))
                    .sign(true, null);

        } else {
            requestBuilder
                    .url(ApiUrls.AREA_BOOK_LIST)
                    .addParam("userid", String.valueOf(appContext.getUserId()))
                    .addParam("type", String.valueOf(bookType))
                    .addParam("sex", String.valueOf(sex))
                    .addParam("start", String.valueOf(start))
                    .sign(false, null);

        }


        requestBuilder
                .build()
                .execute(new ResultCallback2() {
                    @Override
                    public void onResponse(Object response, int id) {

                        if (refresh) {
                            if (null != refreshLayout) {
                                refreshLayout.setRefreshing(false);
                            }
                        } else {
                            if (null != recyclerView) {
                                recyclerView.setOnLoadFinish(true);
                            }
                        }
                        if (null != response) {
                            // The body is parsed as a HighsScreBean. A failed parse or a code
                            // other than 0 leaves both the list and the cursor unchanged.
                            BaseBean data = GsonUtils.fromJsonToBean((String) response, HighsScreBean.class);
                            if (null != data && data.getCode() == 0) {
                                HighsScreBean mData = (HighsScreBean) data.getData();
                                if (null != mData) {
                                    // The cursor moves only when a payload is present; otherwise
                                    // the next load-more repeats the same start.
                                    start = mData.getEnd();
                                }

                                // An end of 0 switches off load-more on the list.
                                if (start == 0 && null != recyclerView) {
                                    recyclerView.setLoadMoreFreshing(false);
                                }
                                // Types 0 and 1 read books from getData, other types from
                                // getArea_data. An empty or missing list is ignored in both modes,
                                // so a refresh that returns nothing keeps the previous items.
                                if (refresh) {
                                    switch (bookType) {
                                        case 0:
                                            if (mData != null && mData.getData() != null && mData.getData().size() > 0) {
                                                adapter.setData(mData.getData());
                                            }
                                            break;
                                        case 1:
                                            if (mData != null && mData.getData() != null && mData.getData().size() > 0) {
                                                adapter.setData(mData.getData());
                                            }
                                            break;
                                        default:
                                            if (mData != null && mData.getArea_data() != null && mData.getArea_data().size() > 0) {
                                                adapter.setData(mData.getArea_data());
                                            }
                                            break;
                                    }
                                } else {
                                    switch (bookType) {

                                        case 0:
                                            if (mData != null && mData.getData() != null && mData.getData().size() > 0) {
                                                adapter.appendData(mData.getData());
                                            }
                                            break;
                                        case 1:
                                            if (mData != null && mData.getData() != null && mData.getData().size() > 0) {
                                                adapter.appendData(mData.getData());
                                            }
                                            break;
                                        default:
                                            if (mData != null && mData.getArea_data() != null && mData.getArea_data().size() > 0) {
                                                adapter.appendData(mData.getArea_data());
                                            }
                                            break;
                                    }
                                }
                            }
                        }
                        // Reached for every response, even a null or failed one. This clears the
                        // no-network view and lets the empty view follow the adapter's current
                        // count.
                        updateNoNetView(false);
                        updateEmptyView();
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Errors only stop the indicator. start and the adapter stay as they were,
                        // so the next attempt asks for the same page.
                        if (refresh) {
                            if (null != refreshLayout) {
                                refreshLayout.setRefreshing(false);
                            }
                        } else {
                            if (null != recyclerView) {
                                recyclerView.setOnLoadFinish(true);
                            }
                        }
                    }
                });
    }

    //空视图
    private void updateEmptyView() {
        // An empty adapter shows the no-data view on a white background, and a non-empty one hides
        // it. Visibility only toggles between GONE and VISIBLE, so an INVISIBLE view is left
        // alone.
        if (adapter.getItemCount() <= 0) {
            if (noDataLayout.getVisibility() == View.GONE) {
                noDataLayout.setVisibility(View.VISIBLE);
            }
            noDataLayout.setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            if (noDataLayout.getVisibility() == View.VISIBLE) {
                noDataLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows or hides the full-page no-network view. When shown it gets a white background, and
     * tapping it retries through onClick.
     */
    protected void updateNoNetView(boolean visible) {
        if (visible) {
            if (noNetLayout.getVisibility() == View.GONE) {
                noNetLayout.setVisibility(View.VISIBLE);
            }
            noNetLayout.setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            if (noNetLayout.getVisibility() == View.VISIBLE) {
                noNetLayout.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_img://返回键
                finish();
                break;
            case R.id.no_net_layout:
                // Retries as a refresh using the current start, which is still the first-page
                // value if no response has succeeded yet.
                loadData(true);
                break;
            default:
                break;
        }
    }

}
