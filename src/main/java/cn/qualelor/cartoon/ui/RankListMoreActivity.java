/*
 * Shows one of the rankings named by RANK_HIT, RANK_COMMEND or RANK_COLLECT, picked by the
 * rank_type extra, as a pull-to-refresh list paged through RankMoreLoader, with a search bar
 * driven by SearchType. Every load goes through loadRanks. Its callback stores the server's
 * nextPage as it is, and the pull-up listener treats a stored 0 as the end of the list. A first
 * refresh of page 0 starts at the end of onCreate.
 */
package cn.qualelor.cartoon.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.RankMoreAdapter;
import cn.qualelor.cartoon.api.BookNavigator;
import cn.qualelor.cartoon.loader.RankMoreLoader;
import cn.qualelor.cartoon.model.BookInfo;
import cn.qualelor.cartoon.model.ComicItem;
import cn.qualelor.cartoon.search.SearchType;
import cn.qualelor.cartoon.sortlist.ClearAutoCompleteTextView;
import cn.qualelor.cartoon.common.AppUtils;

import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class RankListMoreActivity extends BaseActivity {

    /**
     * Intent extra key read in onCreate to pick rankType; a missing extra gives 0, which is
     * RANK_HIT.
     */
    public static final String RANK_TYPE_KEY = "rank_type";

    /**
     * Rank types that getTitleForType gives a title.
     */
    public static final int RANK_HIT = 0;
    public static final int RANK_COMMEND = 1;
    public static final int RANK_COLLECT = 2;
    public static final int RANK_TYPE_3 = 3;

    public static final int RANK_TYPE_COUNT = 3;


    protected View backButton;

    protected View searchButton;
    protected View popSearch;
    protected ClearAutoCompleteTextView searchEdit;
    protected View popSearchButton;
    protected SearchType searchHelper;


    protected View placeLayout;
    protected PullToRefreshListView listView;
    private RankMoreAdapter adapter;
    protected int nextPage;

    protected int rankType;

    private List<ComicItem> items = new ArrayList<ComicItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("RankListMoreActivity");
        setContentView(R.layout.rank_list_more);

        backButton = findViewById(R.id.back_layout);
        backButton.setOnClickListener(AppUtils.backClickListener(this));

        // 搜索
        searchButton = findViewById(R.id.main_search_btn);
        popSearch = findViewById(R.id.pop_search);
        searchEdit = (ClearAutoCompleteTextView) findViewById(R.id.search_edit);
        popSearchButton = findViewById(R.id.pop_search_btn);
        View backBtn = findViewById(R.id.back_btn);
        // Only onSearch acts. It forwards the keyword and popup flag to SearchType.doSearch
        // together with the helper created here, and the other callbacks leave the screen
        // unchanged.
        searchHelper = new SearchType(RankListMoreActivity.this, searchButton, popSearch, searchEdit,
                popSearchButton, backBtn, 1, SearchType.TYPE_ALL, 0,
                new SearchType.SearchListener() {
                    @Override
                    public void onResults(List<BookInfo> books) {

                    }

                    @Override
                    public void onViewClick(View view) {

                    }

                    @Override
                    public void onClose() {

                    }

                    @Override
                    public void onOpen() {

                    }

                    @Override
                    public void onKeywordClick(View view, String keyword) {

                    }

                    @Override
                    public void onSearch(String keyword, boolean isPop) {
                        SearchType.doSearch(searchHelper, keyword, true, false, isPop);
                    }
                });


        rankType = getIntent().getIntExtra(RANK_TYPE_KEY, 0);

        ((TextView) findViewById(R.id.title_txt)).setText(getTitleForType(rankType));
        placeLayout = findViewById(R.id.place_layout_id);
        listView = new PullToRefreshListView(this);
        listView.setLastUpdateTime();

        ((LinearLayout) placeLayout).addView(listView);
        // Scroll loading is never switched off here. The pull-up listener handles the end of the
        // list instead.
        listView.setScrollLoadEnabled(true);
        // items is shared with the adapter, so every change must be followed by
        // notifyDataSetChanged.
        adapter = new RankMoreAdapter(this, items, rankType);
        ListView list = listView.getRefreshableView();
        list.setAdapter(adapter);
        list.setCacheColorHint(getResources().getColor(R.color.full_transparent));
        list.setDivider(getResources().getDrawable(R.drawable.icon_line_a));
        // The space_2 dimension is truncated to whole pixels for the divider height.
        float s = getResources().getDimension(R.dimen.space_2);
        list.setDividerHeight((int) s);
        list.setSelector(R.drawable.sel_background);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ComicItem item = items.get(position);
                if (item.getView_type() == 0) {
                    BookNavigator.openDetail(RankListMoreActivity.this, item.getId(), item);
                } else {
                    BookNavigator.openAlternateDetail(RankListMoreActivity.this, item.getId(), item);
                }
            }
        });

        listView.setOnRefreshListener(new com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
                loadRanks(rankType, 0, true);
            }

            @Override
            public void onPullUpToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
                // nextPage is 0 both before the first response and after a response that returned
                // 0. The indicator is closed at once because no request is made.
                if (nextPage == 0) {
                    listView.onPullUpRefreshComplete();
                    return;
                }
                loadRanks(rankType, nextPage, false);
            }
        });

        loadRanks(rankType, 0, true);
    }

    /**
     * Returns null for any type other than the three listed, including RANK_TYPE_3.
     */
    protected String getTitleForType(int type) {

        int title = 0;
        switch (type) {
            case RANK_HIT:
                title = R.string.hit_rank;
                break;
            case RANK_COMMEND:
                title = R.string.commend_rank;
                break;
            case RANK_COLLECT:
                title = R.string.collect_rank;
                break;
            default:
                break;
        }

        if (title == 0) {
            return null;
        } else {
            return getResources().getString(title);
        }
    }

    /**
     * area is the rank type sent to RankMoreLoader; each call in this class passes rankType.
     */
    protected void loadRanks(int area, int page, boolean isRefresh) {

        new RankMoreLoader(this, area, page, isRefresh, new RankMoreLoader.RankMoreLoadListener() {
            @Override
            public void onLoaded(List<ComicItem> items, int rankType, int page, int nextPage, boolean refresh) {
                // Stops whichever indicator started this load.
                if (refresh) {
                    listView.onPullDownRefreshComplete();
                } else {
                    listView.onPullUpRefreshComplete();
                }
                if (items != null) {
                    // Stored even when it is 0. For example, nextPage 4 makes the next pull-up ask
                    // for page 4, while nextPage 0 stops pull-ups until a refresh stores a
                    // non-zero value.
                    RankListMoreActivity.this.nextPage = nextPage;
                    boolean notify = false;
                    // A refresh clears the old items first and always notifies, so the adapter
                    // shows the cleared list even if the response is empty.
                    if (refresh) {
                        RankListMoreActivity.this.items.clear();
                        notify = true;
                    }
                    if (!items.isEmpty()) {
                        RankListMoreActivity.this.items.addAll(items);
                        notify = true;
                    } else {
                        // An empty response shows the toast whether it came from a refresh or a
                        // pull-up.
                        AppUtils.showToast(RankListMoreActivity.this, R.string.msg_nomore_fail);
                    }

                    if (notify) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(Message msg, int rankType, boolean refresh) {
                if (refresh) {
                    listView.onPullDownRefreshComplete();
                } else {
                    listView.onPullUpRefreshComplete();
                    AppUtils.showToast(RankListMoreActivity.this, R.string.msg_nomore_fail);
                }
            }

            @Override
            public void onError(Message msg, int rankType, boolean refresh) {
                if (refresh) {
                    listView.onPullDownRefreshComplete();
                } else {
                    listView.onPullUpRefreshComplete();
                }
            }
        }).load();
    }
}
