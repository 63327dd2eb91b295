/*
 * Shows one ranking list, chosen by the rank_type and rank_label intent extras, with pull-down
 * refresh and scroll loading of later pages. onCreate puts a PullToRefreshListView in the layout's
 * placeholder, sends clicks and both pull directions to loadRanks, and starts with a refresh of
 * page 0. The response callback keeps nextPage and the scroll-load switch in step with the
 * server's nextPage, so the pull-up listener can request nextPage without checking it first.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ListAdapter;
import cn.qualelor.cartoon.api.BookNavigator;
import cn.qualelor.cartoon.loader.RankListLoader;
import cn.qualelor.cartoon.model.ComicItem;
import cn.qualelor.cartoon.common.AppUtils;

import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class RankListActivity extends BaseActivity {

    protected View placeLayout;
    protected PullToRefreshListView refreshListView;
    private ListAdapter adapter;
    /**
     * Shared with the ListAdapter, so changes must be followed by notifyDataSetChanged.
     */
    private List<ComicItem> items = new ArrayList<ComicItem>();
    /**
     * The page requested by the next pull-up. It starts at 0 and is only overwritten by a non-zero
     * nextPage from a response.
     */
    protected int nextPage;

    protected int rankType;
    protected int rankLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("RankListActivity");
        setContentView(R.layout.rank_list_more);
        findViewById(R.id.back_layout).setOnClickListener(AppUtils.backClickListener(this));

        Intent intent = getIntent();
        rankType = intent.getIntExtra("rank_type", 0);
        rankLabel = intent.getIntExtra("rank_label", 0);
        ((TextView) findViewById(R.id.title_txt)).setText(getTitleForType(rankType));
        placeLayout = findViewById(R.id.place_layout_id);
        // place_layout_id must be a LinearLayout, since the list view is added to it through a
        // cast.
        refreshListView = new PullToRefreshListView(this);
        refreshListView.setLastUpdateTime();

        ((LinearLayout) placeLayout).addView(refreshListView);
        // Enabled up front. Each response turns it off when it reports the last page and back on
        // otherwise.
        refreshListView.setScrollLoadEnabled(true);
        adapter = new ListAdapter(this, items, rankType, rankLabel);
        ListView list = refreshListView.getRefreshableView();
        list.setAdapter(adapter);
        list.setCacheColorHint(getResources().getColor(R.color.full_transparent));
        list.setDivider(getResources().getDrawable(R.drawable.under_line));
        float s = getResources().getDimension(R.dimen.space_1);
        list.setDividerHeight((int) s);
        list.setSelector(R.drawable.sel_background);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ComicItem item = items.get(position);
                if (item.getView_type() == 0) {
                    BookNavigator.openDetail(context, item.getId(), item);
                } else {
                    BookNavigator.openAlternateDetail(context, item.getId(), item);
                }
            }
        });

        // Pull-down reloads page 0 and replaces the list. Pull-up appends the page stored in
        // nextPage.
        refreshListView.setOnRefreshListener(new com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
                loadRanks(0, true);
            }

            @Override
            public void onPullUpToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
                loadRanks(nextPage, false);
            }
        });

        loadRanks(0, true);
    }

    /**
     * Only types 5 and 9 have a title. Any other type returns null, which is passed straight to
     * setText.
     */
    protected String getTitleForType(int type) {

        int title = 0;
        switch (type) {
            case 5:// 潜力榜
                title = R.string.potential_rank;
                break;
            case 9:// 点赞榜
                title = R.string.praise_rank;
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
     * The callbacks ignore the page and rank type echoed back and always update the single list of
     * this screen.
     */
    protected void loadRanks(int page, boolean isRefresh) {

        int userId = AppUtils.getApp(this).getUserId();

        new RankListLoader(this, rankLabel, rankType, page, isRefresh, new RankListLoader.RankLoadListener() {
            @Override
            public void onLoaded(List<ComicItem> items, int currentFlag, int rankType, int page, int nextPage, boolean refresh) {
                if (refresh) {
                    refreshListView.onPullDownRefreshComplete();
                } else {
                    refreshListView.onPullUpRefreshComplete();
                }
                // Example: a response with nextPage 3 stores 3 and keeps scroll loading on, so the
                // next pull-up asks for page 3. If that response carries nextPage 0, its items are
                // still appended, the toast shows, nextPage stays 3 and scroll loading turns off
                // until a pull-down returns a non-zero nextPage.
                if (items != null) {
                    // A response with nextPage 0 is the last page. Its items are still shown,
                    // nextPage stays as it was and scroll loading stops until a refresh.
                    boolean isLast = nextPage == 0;
                    if (isLast) {
                        AppUtils.showToast(RankListActivity.this, R.string.msg_nomore_fail);
                    } else {
                        RankListActivity.this.nextPage = nextPage;
                    }
                    refreshListView.setScrollLoadEnabled(!isLast);
                    boolean notify = false;
                    // A refresh clears the old rows first and notifies the adapter even if the
                    // response is empty, so stale rows disappear.
                    if (refresh) {
                        RankListActivity.this.items.clear();
                        notify = true;
                    }
                    if (!items.isEmpty()) {
                        RankListActivity.this.items.addAll(items);
                        notify = true;
                    } else if (!isLast) {
                        AppUtils.showToast(context, R.string.msg_nomore_fail);
                    }

                    if (notify) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(Message msg, int currentFlag, int rankType, int page, boolean refresh) {
                if (refresh) {
                    refreshListView.onPullDownRefreshComplete();
                } else {
                    refreshListView.onPullUpRefreshComplete();
                    AppUtils.showToast(context, R.string.msg_nomore_fail);
                }
            }

            @Override
            public void onError(Message message, int currentFlag, int rankType, int page, boolean refresh) {
                if (refresh) {
                    refreshListView.onPullDownRefreshComplete();
                } else {
                    refreshListView.onPullUpRefreshComplete();
                    AppUtils.showToast(context, R.string.msg_nomore_fail);
                }
            }
        }, false, userId).load();
    }
}
