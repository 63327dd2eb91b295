/*
 * Shows a three-tab ranking screen (weekly, monthly and all-time titles). Each tab is a
 * pull-to-refresh, load-more book list fetched through FightRankRequest. onCreate builds one
 * PageHolder per tab up front, and PageAdapter gives those same prebuilt views to the ViewPager,
 * so a page's list and data survive its removal from the pager. Tab taps and page swipes both go
 * through selectPage, which starts the first load of an empty tab. loadRank turns a tab index into
 * a request type with tabToType, and each callback turns the echoed type back with typeToTab to
 * find the holder to update, so the two mappings must stay inverse.
 */
package cn.qualelor.cartoon.ui.rank;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.BookListAdapter2;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.request.FightRankRequest;
import cn.qualelor.cartoon.tiaoman.TiaomanNewDetailActivity;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.widget.RefreshListView;

import java.util.ArrayList;
import java.util.List;

public class FightRankActivity extends BaseActivity {

    /**
     * Rank type codes. RankListActivity.rankTitle compares its rank_type extra against
     * RANK_TYPE_POTENTIAL and RANK_TYPE_PRAISE to pick a title.
     */
    public static final int RANK_TYPE_HOT = 4;

    public static final int RANK_TYPE_POTENTIAL = 5;

    public static final int RANK_TYPE_PRAISE = 9;

    /**
     * 页面切换标签栏
     */
    TabLayout tabLayout;

    /**
     * 标签
     */
    public static final String RANK_LABEL_KEY = "rank_label";

    /**
     * 标签
     */
    protected int rankLabel;

    /**
     * Read from the extras bundle under the same key as rankLabel, and passed to FightRankRequest
     * as its own argument next to rankLabel.
     */
    private int extraRankLabel;

    /**
     * 当前页面
     */
    private int currentTab = 0;

    /**
     * Sizes pageHolders and PageAdapter.getCount, and must match the length of tabTitles.
     */
    private static final int TAB_COUNT = 3;

    /**
     * 滚动视图
     */
    private ViewPager pager;

    private PageAdapter pagerAdapter;

    /**
     * Per-tab view and data state. It is created once in onCreate and reused by PageAdapter each
     * time the pager instantiates the page.
     */
    private class PageHolder {
        public View rootView;

        public View placeView;

        public SwipeRefreshLayout refreshLayout;

        public RefreshListView listView;

        public BookListAdapter2 adapter;

        /**
         * Holds the page number reported by the last load that updated the list, and load-more
         * sends it as the next request's page. It starts at 0.
         */
        public int totalPages;

        /**
         * Shared with this tab's BookListAdapter2 and item click listener, so it is changed in
         * place and never replaced.
         */
        private List<CartoonBookDetailInfo> books = new ArrayList<CartoonBookDetailInfo>();
    }


    /**
     * Indexed by tab position 0 to 2. The loadRank callbacks reach it through typeToTab.
     */
    private PageHolder[] pageHolders = new PageHolder[TAB_COUNT];

    private String[] tabTitles = new String[]{"周榜", "月榜", "总榜"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setPageName("FightRankActivity");
        this.setContentView(R.layout.hit_rank_list);

        // 添加返回按钮事件监听
        View v = findViewById(R.id.back_layout);
        v.setOnClickListener(AppUtils.getBackClickListener(this));

        Intent extra = this.getIntent();
        rankLabel = extra.getIntExtra(RANK_LABEL_KEY, 0);

        Bundle bundle = extra.getExtras();
        extraRankLabel = bundle.getInt(RANK_LABEL_KEY);

        // 排行
        TextView txt = (TextView) this.findViewById(R.id.title_txt);
        txt.setText(R.string.fight_label);

        // 滚动试图更换数据
        this.pager = (ViewPager) this.findViewById(R.id.pagerSc);

        // The holders must exist before the pager asks the adapter for pages, since
        // instantiateItem reads pageHolders[position] directly.
        for (int i = 0; i < TAB_COUNT; i++) {
            this.pageHolders[i] = new PageHolder();
            this.setupPage(this.pageHolders[i], i);
        }

        this.pagerAdapter = new PageAdapter();
        this.pager.setAdapter(this.pagerAdapter);
        // A swipe also goes through selectPage, so swiping to a tab that has never loaded starts
        // its first load.
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                FightRankActivity.this.selectPage(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

        });

        //设置tablayout
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles[0]));
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles[1]));
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles[2]));
        // These calls rebuild the tab row from the adapter's page titles, which come from the same
        // tabTitles array as the tabs added above.
        tabLayout.setupWithViewPager(pager);
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);

        // Selection and reselection both call selectPage, so tapping the current tab again retries
        // the first load while its list is still empty.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                FightRankActivity.this.selectPage(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                FightRankActivity.this.selectPage(tab.getPosition());
            }
        });

        // Whether the tab layout reports this as a selection or a reselection, the listener calls
        // selectPage(0), which starts the first load of tab 0.
        TabLayout.Tab firstTab = tabLayout.getTabAt(0);
        firstTab.select();
    }

    /**
     * 选择滚动页面
     */
    private void selectPage(int pageIndex) {
        // Page 0 with clear set is the same request a pull-down refresh sends. A tab that already
        // has books is not reloaded when revisited.
        if (this.pageHolders[pageIndex].books.isEmpty()) {
            this.loadRank(0, true, pageIndex);
        }
        // The pager is moved only when the index differs from the recorded tab, and currentTab is
        // updated after setCurrentItem.
        if (this.currentTab != pageIndex) {
            this.pager.setCurrentItem(pageIndex);
            this.currentTab = pageIndex;
        }
    }

    /**
     * Builds one tab's page: place_layout holding a code-created SwipeRefreshLayout that wraps a
     * RefreshListView. The type parameter is the tab index 0 to 2. It is handed unchanged to
     * BookListAdapter2 and to loadRank, which maps it through tabToType.
     */
    private void setupPage(final PageHolder holder, final int type) {

        // Inflated with no parent because PageAdapter.instantiateItem adds the root view to the
        // pager itself.
        holder.rootView = AppUtils.getInflater(this)
                .inflate(R.layout.place_layout, null);

        holder.placeView = holder.rootView
                .findViewById(R.id.place_layout_id);

        holder.refreshLayout = new SwipeRefreshLayout(this);
        holder.refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        holder.refreshLayout.setColorSchemeResources(R.color.ks_yellow);
        // The spinner travels from -100 px to 60 dp converted to pixels. For example, at a density
        // of 2.0 it ends 120 px below the top.
        holder.refreshLayout.setProgressViewOffset(false, -100, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources()
                        .getDisplayMetrics()));

        // The place_layout_id view must be a LinearLayout, since it is cast to one just below.
        holder.listView = new RefreshListView(this);

        ((LinearLayout) holder.placeView).addView(holder.refreshLayout);

        holder.refreshLayout.addView(holder.listView);

        holder.adapter = new BookListAdapter2(
                this, holder.books, type, this.rankLabel);
        holder.listView.setAdapter(holder.adapter);

        int cacheColor = getResources().getColor(R.color.full_transparent);
        holder.listView.setCacheColorHint(cacheColor);

        Drawable divider = getResources()
                .getDrawable(R.drawable.under_line);
        holder.listView.setDivider(divider);

        // The cast to int drops any fraction, so 1.5 px becomes a 1 px divider.
        float dividerHeight = getResources().getDimension(R.dimen.space_1);
        holder.listView.setDividerHeight((int) dividerHeight);

        holder.listView.setSelector(R.drawable.sel_background);


        // The click position indexes holder.books directly. view_type 0 opens the book detail
        // through CartoonHelper. Any other value starts TiaomanNewDetailActivity with the id under
        // "bookid" and the whole info object under "info".
        holder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                CartoonBookDetailInfo info = holder.books.get(i);
                if (info.getView_type() == 0) {
                    CartoonHelper.openBookDetail(mThis, info.getId(), info);
                } else {//新版调漫
                    Intent intent = new Intent(FightRankActivity.this, TiaomanNewDetailActivity.class);
                    intent.putExtra("bookid", info.getId());
                    intent.putExtra("info", info);
                    FightRankActivity.this.startActivity(intent);
                }
            }
        });


        // Pull-down reloads from page 0 with clear set, so the callback empties the list before
        // adding the new results.
        holder.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FightRankActivity.this.loadRank(
                        0, true, type);
            }
        });

        // Load-more asks for the page held in totalPages without clearing. The callback then
        // appends the results and records the page number it reports.
        holder.listView
                .setOnRefreshListener(new RefreshListView.OnRefreshListener() {
                    @Override
                    public void onLoadingMore() {
                        FightRankActivity.this.loadRank(holder.totalPages, false, type);
                    }
                });
    }


    /**
     * Maps a tab index to the request's rank type: 0 to 0, 1 to 1 and 2 to 6. Any other index
     * falls back to 0.
     */
    protected int tabToType(int tab) {
        int type = 0;
        switch (tab) {
            case 1:
                type = 1;
                break;
            case 2:
                type = 6;
                break;
            case 0:
                type = 0;
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * Reverses tabToType: 0 to 0, 1 to 1 and 6 to 2. Any other type falls back to tab 0, so such a
     * result would update the first tab.
     */
    protected int typeToTab(int type) {
        int tab = 0;
        switch (type) {
            case 1:
                tab = 1;
                break;
            case 6:
                tab = 2;
                break;
            case 0:
                tab = 0;
                break;
            default:
                break;
        }
        return tab;
    }

    /**
     * Starts a rank request for one tab. The callbacks get back the type, page number and clear
     * flag. The echoed type picks the holder, and clear decides whether to stop the pull-down
     * spinner or hide the load-more footer.
     */
    protected void loadRank(int pageNumber, final boolean clear, int tab) {
        int userFlag = AppUtils.getAppContext(this).getUserId();

        int type = this.tabToType(tab);

        FightRankRequest request = new FightRankRequest(this, rankLabel, type, pageNumber,
                clear, extraRankLabel, new FightRankRequest.FightRankCallback() {
            @Override
            public void onLoaded(List<CartoonBookDetailInfo> result, int errCode,
                                 int type, int totalPages, int pageNumber, boolean clear) {
                // The type comes from the callback, not from the enclosing call. For example, type
                // 6 updates pageHolders[2].
                int tab = FightRankActivity.this.typeToTab(type);
                PageHolder holder = FightRankActivity.this.pageHolders[tab];

                if (clear) {
                    holder.refreshLayout.setRefreshing(false);
                } else {
                    holder.listView.hideFooterView();
                }

                boolean dataChanged = false;
                // A null result or a reported page number of 0 leaves the list and totalPages
                // unchanged. Only the indicator stopped above takes effect.
                if (result != null && pageNumber != 0) {
                    holder.totalPages = pageNumber;
                    if (clear) {
                        dataChanged = true;
                        holder.books.clear();
                    }

                    // For example, a refresh returning three books clears the list and then adds
                    // them. A load-more returning none leaves dataChanged false and skips the
                    // notify.
                    if (!result.isEmpty()) {
                        dataChanged = true;
                        holder.books.addAll(result);
                    }

                    if (dataChanged) {
                        holder.adapter.notifyDataSetChanged();
                    }
                }
            }

            // Errors only stop the spinner or footer, so the books already shown stay in place.
            @Override
            public void onError(Message msg, int errCode, int type, int totalPages,
                                boolean clear) {
                int tab = FightRankActivity.this.typeToTab(type);
                PageHolder holder = FightRankActivity.this.pageHolders[tab];

                if (clear) {
                    holder.refreshLayout.setRefreshing(false);
                } else {
                    holder.listView.hideFooterView();
                }
            }

            @Override
            public void onFailure(Message msg, int errCode, int type, int totalPages,
                                  boolean clear) {
                int tab = FightRankActivity.this.typeToTab(type);
                PageHolder holder = FightRankActivity.this.pageHolders[tab];
                if (clear) {
                    holder.refreshLayout.setRefreshing(false);
                } else {
                    holder.listView.hideFooterView();
                }
            }
        }, false, userFlag);

        request.start();
    }

    /**
     * Serves the prebuilt PageHolder root views. Each view is its own page key, which
     * isViewFromObject checks by equality.
     */
    private class PageAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object objecct) {
            View v = (View) objecct;
            container.removeView(v);
        }

        /**
         * Inserts at child index 0 and returns the view itself as the key that destroyItem later
         * removes.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PageHolder holder = FightRankActivity.this.pageHolders[position];
            container.addView(holder.rootView, 0);
            return holder.rootView;
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v.equals(o);
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return tabTitles[i];
        }
    }
}
