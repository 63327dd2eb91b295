/*
 * Shows a popularity ranking screen with three tabs (weekly, monthly and all-time titles). Each
 * tab is a pull-to-refresh, load-more book list fetched through BookListLoader, and the screen
 * title is picked from the rank_label extra. All three PageHolder pages are built in onCreate, and
 * PageAdapter serves those same views, so each tab keeps its data when the pager drops the page.
 * Tab taps and swipes meet in selectPage, which starts the first load of an empty tab. loadRank
 * maps the tab to a request type with tabToType, and the callbacks map the echoed type back with
 * typeToTab to reach the right holder.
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
import cn.qualelor.cartoon.request.BookListLoader;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.widget.RefreshListView;

import java.util.ArrayList;
import java.util.List;

public class PopularRankActivity extends BaseActivity {

    public static final int RANK_TYPE_HOT = 4;


    /**
     * 页面切换标签栏
     */
    TabLayout tabLayout;

    /**
     * 标签
     */
    protected int rankLabel;


    /**
     * 当前页面
     */
    private int currentTab = 0;

    /**
     * Shared by pageHolders, PageAdapter.getCount and the setup loop. tabTitles holds one title
     * per tab.
     */
    private static final int TAB_COUNT = 3;

    /**
     * 滚动视图
     */
    private ViewPager pager;


    private PageAdapter pagerAdapter;


    /**
     * Per-tab state kept for the activity's lifetime. The pager only attaches and detaches
     * rootView.
     */
    private class PageHolder {
        public View rootView;

        public View placeView;

        public SwipeRefreshLayout refreshLayout;

        public RefreshListView listView;

        public BookListAdapter2 adapter;

        /**
         * Page number from the last load that reported a nonzero one. Load-more passes it back as
         * the page to fetch.
         */
        public int totalPages;

        /**
         * Handed to BookListAdapter2 by reference, so the list on screen is refreshed by changing
         * this list and then calling notifyDataSetChanged.
         */
        private List<CartoonBookDetailInfo> books = new ArrayList<CartoonBookDetailInfo>();
    }

    private PageHolder[] pageHolders = new PageHolder[TAB_COUNT];

    private String[] tabTitles = new String[]{"周榜", "月榜", "总榜"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setPageName("PopularRankActivity");
        this.setContentView(R.layout.hit_rank_list);

        // 添加返回按钮事件监听
        View v = findViewById(R.id.back_layout);
        v.setOnClickListener(AppUtils.getBackClickListener(this));

        Intent extra = this.getIntent();
        // Same key string as FightRankActivity.RANK_LABEL_KEY. The value is 0 when the extra is
        // absent, which selects the renqi title below.
        rankLabel = extra.getIntExtra("rank_label", 0);

        // 排行
        TextView txt = (TextView) this.findViewById(R.id.title_txt);
        // Labels other than 0, 31, 32, 33 and 6 leave the title at whatever the layout sets.
        if (rankLabel == 0)
            txt.setText(R.string.renqi_label);
        else if (rankLabel == 32)//男生榜
            txt.setText(R.string.boy_label);
        else if (rankLabel == 31)//女生榜
            txt.setText(R.string.girl_label);
        else if (rankLabel == 33)//同性榜
            txt.setText(R.string.homosexual_label);
        else if (rankLabel == 6)
            txt.setText(R.string.hit_rank);

        // 滚动试图更换数据
        this.pager = (ViewPager) this.findViewById(R.id.pagerSc);
        // Built before setAdapter, so instantiateItem never finds an empty slot in pageHolders.
        for (int i = 0; i < TAB_COUNT; i++) {
            this.pageHolders[i] = new PageHolder();
            this.setupPage(this.pageHolders[i], i);
        }
        this.pagerAdapter = new PageAdapter();
        this.pager.setAdapter(this.pagerAdapter);
        // Swiping reaches selectPage too, so a tab's first load starts whether the tab is reached
        // by swipe or by tap.
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                PopularRankActivity.this.selectPage(position);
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
        // Rebuilds the tab row from PageAdapter.getPageTitle, which reads the same tabTitles
        // array.
        tabLayout.setupWithViewPager(pager);
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                PopularRankActivity.this.selectPage(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // Reselecting calls selectPage again, which retries the first load while the tab's
            // list is empty.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                PopularRankActivity.this.selectPage(tab.getPosition());
            }
        });

        // Selecting tab 0 goes through the listener to selectPage(0), which issues the initial
        // load.
        TabLayout.Tab firstTab = tabLayout.getTabAt(0);
        firstTab.select();

    }

    /**
     * 选择滚动页面
     */
    private void selectPage(int pageIndex) {
        // A tab that already has books is not reloaded when revisited. Only a pull-down refresh
        // reloads it.
        if (this.pageHolders[pageIndex].books.isEmpty()) {
            this.loadRank(0, true, pageIndex);
        }

        // Moves the pager only when the index differs from currentTab, then records the new index.
        if (this.currentTab != pageIndex) {
            this.pager.setCurrentItem(pageIndex);
            this.currentTab = pageIndex;
        }
    }

    /**
     * Builds one tab page, whose list sits in a code-created SwipeRefreshLayout inside
     * place_layout's LinearLayout. type is the tab index and is passed unchanged to
     * BookListAdapter2 and to loadRank.
     */
    private void setupPage(final PageHolder holder, final int type) {

        holder.rootView = AppUtils.getInflater(this)
                .inflate(R.layout.place_layout, null);

        holder.placeView = holder.rootView
                .findViewById(R.id.place_layout_id);

        holder.refreshLayout = new SwipeRefreshLayout(this);
        holder.refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        holder.refreshLayout.setColorSchemeResources(R.color.ks_yellow);
        // The spinner starts at -100 px and ends at 60 dp in pixels, for example 180 px at a
        // density of 3.0.
        holder.refreshLayout.setProgressViewOffset(false, -100, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources()
                        .getDisplayMetrics()));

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

        float dividerHeight = getResources().getDimension(R.dimen.space_1);
        // The cast truncates the divider height to whole pixels.
        holder.listView.setDividerHeight((int) dividerHeight);

        holder.listView.setSelector(R.drawable.sel_background);

        holder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i is used directly as an index into holder.books.
                CartoonBookDetailInfo info = holder.books.get(i);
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


        // Pull-down sends page 0 with clear set, so the callback replaces the list rather than
        // appending to it.
        holder.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                PopularRankActivity.this.loadRank(
                        0, true, type);
            }
        });

        // Load-more requests holder.totalPages without clearing, so the results are appended.
        holder.listView
                .setOnRefreshListener(new RefreshListView.OnRefreshListener() {
                    @Override
                    public void onLoadingMore() {
                        PopularRankActivity.this.loadRank(holder.totalPages, false, type);
                    }
                });
    }


    /**
     * Tab index to request type: 0 gives 0, 1 gives 1 and 2 gives 6. Anything else gives 0.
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
     * Reverses tabToType. Types other than 0, 1 and 6 resolve to tab 0.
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
     * Starts a BookListLoader for one tab. The callback reports back the type, page number and
     * clear flag, and those echoed values, not the arguments here, decide which holder and
     * indicator are updated.
     */
    protected void loadRank(int pageNumber, final boolean clear, int tab) {

        int userFlag = AppUtils.getAppContext(this).getUserId();

        int type = this.tabToType(tab);

        BookListLoader loader = new BookListLoader(this, rankLabel, type, pageNumber,
                clear, new BookListLoader.PopularListener() {

            @Override
            public void onLoaded(List<CartoonBookDetailInfo> result, int errCode, int type,
                                 int totalPages, int pageNumber, boolean clear) {
                int tab = PopularRankActivity.this.typeToTab(type);
                PageHolder holder = PopularRankActivity.this.pageHolders[tab];

                // A clear request was started by the pull-down spinner, and any other request was
                // started by the list's load-more footer.
                if (clear) {
                    holder.refreshLayout.setRefreshing(false);
                } else {
                    holder.listView.hideFooterView();
                }

                boolean dataChanged = false;
                // Any non-null result updates the list, and a page number of 0 only leaves
                // totalPages as it was. For example, a refresh answered with an empty list and
                // page 0 still clears the list and notifies the adapter.
                if (result != null) {
                    if (pageNumber != 0) {
                        holder.totalPages = pageNumber;
                    }
                    if (clear) {
                        dataChanged = true;
                        holder.books.clear();
                    }
                    if (!result.isEmpty()) {
                        dataChanged = true;
                        holder.books.addAll(result);
                    }
                    // Skipped when nothing was cleared and nothing was added, such as an empty
                    // load-more page.
                    if (dataChanged) {
                        holder.adapter.notifyDataSetChanged();
                    }
                }
            }

            // On error or failure only the indicator is stopped, and the current books stay on
            // screen.
            @Override
            public void onError(Message msg, int errCode, int type, int totalPages,
                                boolean clear) {
                int tab = PopularRankActivity.this.typeToTab(type);
                PageHolder holder = PopularRankActivity.this.pageHolders[tab];

                if (clear) {
                    holder.refreshLayout.setRefreshing(false);
                } else {
                    holder.listView.hideFooterView();
                }
            }

            @Override
            public void onFailure(Message msg, int errCode, int type, int totalPages,
                                  boolean clear) {
                int tab = PopularRankActivity.this.typeToTab(type);
                PageHolder holder = PopularRankActivity.this.pageHolders[tab];

                if (clear) {
                    holder.refreshLayout.setRefreshing(false);
                } else {
                    holder.listView.hideFooterView();
                }
            }
        }, false, userFlag);

        loader.start();
    }

    /**
     * Gives the ViewPager the prebuilt root views, using each view as its own key.
     */
    private class PageAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object objecct) {
            View v = (View) objecct;
            container.removeView(v);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PageHolder holder = PopularRankActivity.this.pageHolders[position];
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
