/*
 * Shows one ranking list, chosen by the rank_type and rank_label extras, in a
 * PullToRefreshListView. Pull-down reloads from page 0 and replaces the books, and pull-up fetches
 * nextPage and appends. loadRank sends BookListLoader requests. Its callback stops the matching
 * pull indicator and, when there is data, records the reported page in nextPage and refreshes the
 * adapter over the shared books list. The first load starts at the end of onCreate, after the
 * listeners are in place.
 */
package cn.qualelor.cartoon.ui.rank;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.BookListAdapter2;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.request.BookListLoader;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.lee.pullrefresh.ui.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

public class RankListActivity extends BaseActivity {

    /**
     * 排行类型
     */
    protected int rankType;

    /**
     * 标签
     */
    protected int rankLabel;

    /**
     * 列表视图容器
     */
    protected PullToRefreshListView listView;

    /**
     * 占位视图
     */
    protected View placeView;

    /**
     * 下一页
     */
    protected int nextPage;

    /**
     * Wraps the books list by reference. The callbacks change books and then notify this adapter.
     */
    private BookListAdapter2 adapter;

    // 数据
    private List<CartoonBookDetailInfo> books = new ArrayList<CartoonBookDetailInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setPageName("RankListActivity");
        this.setContentView(R.layout.rank_list_more);

        // 添加返回按钮事件监听
        View v = findViewById(R.id.back_layout);
        v.setOnClickListener(AppUtils.getBackClickListener(this));

        Intent intent = this.getIntent();
        // Missing extras default to 0, and a rank_type of 0 has no title in rankTitle.
        rankType = intent.getIntExtra("rank_type", 0);
        rankLabel = intent.getIntExtra("rank_label", 0);

        // 排行
        TextView txt = (TextView) this.findViewById(R.id.title_txt);
        // rankTitle returns null for types other than 5 and 9, which leaves the title text empty.
        txt.setText(this.rankTitle(rankType));

        this.placeView = this.findViewById(R.id.place_layout_id);

        this.listView = new PullToRefreshListView(this);
        this.listView.setLastUpdateTime();
        ((LinearLayout) this.placeView).addView(this.listView);

        this.listView.setScrollLoadEnabled(true);

        this.adapter = new BookListAdapter2(this, this.books,
                rankType, rankLabel);
        // The adapter and list styling go on the inner ListView, not on the pull-to-refresh
        // wrapper.
        ListView lv = this.listView.getRefreshableView();
        lv.setAdapter(this.adapter);

        int cacheColor = getResources().getColor(R.color.full_transparent);
        lv.setCacheColorHint(cacheColor);

        Drawable divider = getResources()
                .getDrawable(R.drawable.under_line);
        lv.setDivider(divider);

        float dividerHeight = getResources().getDimension(R.dimen.space_1);
        lv.setDividerHeight((int) dividerHeight);

        lv.setSelector(R.drawable.sel_background);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The click position indexes books directly.
                CartoonBookDetailInfo info = RankListActivity.this.books
                        .get(position);
                // view_type 0 uses openBookDetail; any other value uses openTiaomanDetail.
                if (info.getView_type() == 0) {
                    CartoonHelper
                            .openBookDetail(mThis, info.getId(), info);
                } else {
                    CartoonHelper
                            .openTiaomanDetail(mThis, info.getId(), info);
                }
            }
        });



        // Pull-down reloads from page 0 with clear set. Pull-up asks for nextPage, which holds the
        // page number reported by the last load that had data.
        this.listView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                        RankListActivity.this.loadRank(0, true);
                    }

                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                        RankListActivity.this.loadRank(
                                RankListActivity.this.nextPage, false);
                    }
                });

        // The initial load is the same request a pull-down sends.
        loadRank(0, true);
    }

    /**
     * Gives the title for a rank type: RANK_TYPE_POTENTIAL (5) gives potential_rank and
     * RANK_TYPE_PRAISE (9) gives praise_rank. Any other type leaves sid at 0 and returns null.
     */
    protected String rankTitle(int rankType) {
        int sid = 0;

        switch (rankType) {
            case FightRankActivity.RANK_TYPE_POTENTIAL:// 潜力榜
                sid = R.string.potential_rank;
                break;
            case FightRankActivity.RANK_TYPE_PRAISE://最赞榜
                sid = R.string.praise_rank;
                break;
            default:
                break;
        }

        if (sid == 0) {
            return null;
        }

        Resources res = this.getResources();
        return res.getString(sid);
    }

    /**
     * The type is sent as rankType directly, with no tab mapping, and the callback ignores its
     * echoed type.
     */
    protected void loadRank(int pageNumber, final boolean clear) {

        int userFlag = AppUtils.getAppContext(this).getUserId();

        BookListLoader loader = new BookListLoader(this, rankLabel, rankType, pageNumber,
                clear, new BookListLoader.PopularListener() {

            @Override
            public void onLoaded(List<CartoonBookDetailInfo> result, int errCode, int type,
                                 int totalPages, int pageNumber, boolean clear) {
                // Stops whichever pull the request answered, based on the echoed clear flag.
                if (clear) {
                    listView.onPullDownRefreshComplete();
                } else {
                    listView.onPullUpRefreshComplete();
                }

                boolean dataChanged = false;
                if (result != null) {
                    // A null result or a reported page of 0 leaves nextPage and the list
                    // untouched. For example, a pull-up answered with page 2 and four books sets
                    // nextPage to 2 and appends the four books.
                    if (pageNumber != 0) {
                        RankListActivity.this.nextPage = pageNumber;

                        if (clear) {
                            dataChanged = true;
                            books.clear();
                        }
                        if (!result.isEmpty()) {
                            dataChanged = true;
                            books.addAll(result);
                        }
                        if (dataChanged) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            // Only the indicator is reset on error or failure, and books keep their current
            // content.
            @Override
            public void onError(Message msg, int errCode, int type, int totalPages,
                                boolean clear) {
                if (clear) {
                    listView.onPullDownRefreshComplete();
                } else {
                    listView.onPullUpRefreshComplete();
                }
            }

            @Override
            public void onFailure(Message msg, int errCode, int type, int totalPages,
                                  boolean clear) {
                if (clear) {
                    listView.onPullDownRefreshComplete();
                } else {
                    listView.onPullUpRefreshComplete();
                }
            }
        }, false, userFlag);

        loader.start();
    }
}
