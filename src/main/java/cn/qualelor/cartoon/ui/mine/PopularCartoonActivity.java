/*
 * Lists popular comics in a load-more recycler view and opens a comic when its row is tapped.
 * loadBooks fetches one page from the hot comic list with the user id and pageStart, parses the
 * JSON reply into RecomBook entries and appends them to books, which CollectBookAdapter3 holds by
 * reference. Each reply's end becomes nextEnd. The load-more listener copies nextEnd into
 * pageStart before fetching again, and an end of 0 stops further loading. updateEmptyView switches
 * between the tip layout and the list, depending on whether any books are held.
 */
package cn.qualelor.cartoon.ui.mine;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CollectBookAdapter3;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.RecomBook;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.listener.ItemClickListener;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util2.BookNavigator;

import com.arecyclerview.ARecyclerView;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * 热门漫画
 */
public class PopularCartoonActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;
    private RelativeLayout backLayout;
    private ARecyclerView listView;
    private RelativeLayout tipLayout;
    private AppContext appContext;
    /**
     * Offset for the next page, from the last successful reply; 0 means there is no further page.
     */
    private int nextEnd;
    private View noDataView;
    private CollectBookAdapter3 adapter;
    /**
     * Adapter position of the last tapped row.
     */
    private int clickedPosition;
    /**
     * Offset sent as start in the next request; 0 for the first page.
     */
    private int pageStart = 0;
    private List<RecomBook> books = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("PopularCartoonActivity");
        setContentView(R.layout.popular_cartoon_activity);
        // The app context is read before loadBooks, which needs it for the user id.
        appContext = AppUtils.getAppContext(PopularCartoonActivity.this);
        initViews();
        loadBooks();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.title_txt);
        backLayout = (RelativeLayout) findViewById(R.id.back_layout);
        noDataView = findViewById(R.id.no_data_layout);

        titleView.setText("热门漫画");
        listView = (ARecyclerView) findViewById(R.id.fans_listview);
        listView.init(this);
        tipLayout = (RelativeLayout) findViewById(R.id.tip_layout);
        listView.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // For example, a reply with end 20 makes the next pull request start 20; after a
                // reply with end 0 a pull only stops the loading footer.
                if (nextEnd != 0) {
                    pageStart = nextEnd;
                    loadBooks();
                } else {
                    listView.setLoadMoreFreshing(false);
                }

            }
        });
        // books is null only on the first setup; this same list must reach the adapter, because
        // later pages are appended to it in place.
        if (books == null) {
            books = new ArrayList<>();
        }
        adapter = new CollectBookAdapter3(this, books);

        listView.setAdapter(adapter);
        listView.enableLoadMore();
        backLayout.setOnClickListener(this);
        adapter.setListener(new ItemClickListener() {
            @Override
            public void onItemClick(View v) {
                // The tapped view's adapter position is used directly as an index into books.
                clickedPosition = listView.getChildAdapterPosition(v);
                openBook(clickedPosition);
            }

            @Override
            public void onItemLongClick(View view) {

            }
        });
    }

    private void loadBooks() {
        int userID = appContext.getUserId();
        Map<String, String> params = new HashMap<>();
        params.put("userid", "" + userID);
        params.put("start", "" + pageStart);
        //异步请求
        HttpClient.get().url(ApiUrls.HOT_COMIC_LIST).params(params).build().execute(new ResultCallback2() {

            // A failed request finishes the footer and shows the tip layout if nothing has loaded
            // yet.
            @Override
            public void onError(Call call, Exception e, int id) {
                listView.setOnLoadFinish(true);
                updateEmptyView();
            }

            @Override
            public void onResponse(Object response, int id) {
                handleResponse((String) response, id);
            }

            public void handleResponse(String response, int id) {
                if (response != null) {
                    JsonUtils jsonOperater = new JsonUtils();
                    // Only code 0 counts as success; other codes skip parsing but still reach
                    // updateEmptyView.
                    if (jsonOperater.getJsonIntValue(response, "code") == 0) {
                        String categoryInfo = jsonOperater.getJsonStringValue(response, "data");
                        // An empty data field returns before updateEmptyView, so visibility stays
                        // as it was.
                        if (TextUtils.isEmpty(categoryInfo)) {
                            return;
                        }

                        // The outer data object carries end for paging and its own data array of
                        // books.
                        nextEnd = jsonOperater.getJsonIntValue(categoryInfo, "end");
                        List<RecomBook> tempDatas = jsonOperater.parseList(jsonOperater.getJsonStringValue(categoryInfo, "data"), RecomBook.class);
                        if (tempDatas != null && tempDatas.size() > 0) {
                            books.addAll(tempDatas);
                        }
                        // End 0 marks the last page and turns the load-more footer off; otherwise
                        // the current load is only marked finished, so another pull can load more.
                        if (nextEnd == 0) {
                            listView.setLoadMoreFreshing(false);
                        } else {
                            listView.setOnLoadFinish(true);
                        }
                        adapter.notifyDataSetChanged();

                    }
                }
                updateEmptyView();
            }

        });
    }

    private void updateEmptyView() {
        // With no books, the tip layout is shown in place of the list.
        if (books == null || books.size() <= 0) {
            tipLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {

            // Visibility is switched back only while the list is hidden, so repeated calls with
            // data change nothing.
            if (listView.getVisibility() != View.VISIBLE) {
                tipLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 打开漫画
     */
    private void openBook(int pos) {
        // Negative positions are ignored.
        if (pos < 0 || books == null || books.size() < pos) {
            return;
        }
        RecomBook book = books.get(pos);
        // view_type 0 opens the detail page; any other value opens the preview.
        if (book.getView_type() == 0) {
            BookNavigator.openBookDetail(PopularCartoonActivity.this, book.getBookid());
        } else {
            BookNavigator.openBookPreview(PopularCartoonActivity.this, book.getBookid());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.back_layout:
                finish();
                break;
        }
    }

}
