/*
 * Shows one ranking in three swipeable pages, each with its own list, pull-down refresh and
 * load-more paging. onCreate reads rank_label from the intent and builds every page up front with
 * bindPage. RankPagerAdapter then only attaches and detaches those finished views. Swipes and tab
 * taps both end in selectPage, which keeps currentPage in step with the pager and starts a first
 * load for a page that has no items. loadRanks maps the tab to a rank type for RankListLoader, and
 * each callback maps the rank type back to a tab to find the PageHolder to update, so
 * rankTypeForTab and tabForRankType must stay inverse.
 */
package cn.qualelor.cartoon.ui;

import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ListAdapter;
import cn.qualelor.cartoon.api.BookNavigator;
import cn.qualelor.cartoon.loader.RankListLoader;
import cn.qualelor.cartoon.model.ComicItem;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.widget.RefreshListView;

import java.util.ArrayList;
import java.util.List;

public class PopularRankActivity extends BaseActivity {
    private static final int PAGE_COUNT = 3;
    private ViewPager viewPager;
    private RankPagerAdapter pagerAdapter;
    private int currentPage = 0;
    /**
     * Each index holds the state of one pager page and of the tab at the same index. All entries
     * are filled in onCreate before the adapter is set, because instantiateItem reads them
     * directly.
     */
    private PageHolder[] pages = new PageHolder[PAGE_COUNT];
    /**
     * Read by getPageTitle and by the tab setup; the order must match pages and the tab order used
     * by rankTypeForTab.
     */
    private String[] tabTitles = {"周榜", "月榜", "总榜"};

    /**
     * Passed unchanged to every ListAdapter and RankListLoader. It also picks the screen title,
     * and a value with no branch below leaves the layout's title text as it is.
     */
    protected int rankLabel;

    public static final int RANK_TYPE_COUNT = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("PopularRankActivity");
        setContentView(R.layout.hit_rank_list);

        findViewById(R.id.back_layout).setOnClickListener(AppUtils.backClickListener(this));
        rankLabel = getIntent().getIntExtra("rank_label", 0);
        TextView title = (TextView) findViewById(R.id.title_txt);

        // 设置标题
        if (rankLabel == 0) {
            title.setText(R.string.renqi_label);
        } else if (rankLabel == 32) {
            title.setText(R.string.boy_label);
        } else if (rankLabel == 31) {
            title.setText(R.string.girl_label);
        } else if (rankLabel == 33) {
            title.setText(R.string.homosexual_label);
        } else if (rankLabel == 6) {
            title.setText(R.string.hit_rank);
        }

        viewPager = (ViewPager) findViewById(R.id.pagerSc);

        // Built before the adapter exists, so instantiateItem finds a ready rootView for every
        // position from 0 to PAGE_COUNT - 1.
        for (int i = 0; i < PAGE_COUNT; i++) {
            pages[i] = new PageHolder();
            bindPage(pages[i], i);
        }

        pagerAdapter = new RankPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                // 左右滑动
                selectPage(page);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override

            public void onPageScrollStateChanged(int state) {}
        });

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        // getPageTitle returns the same array entries, so the tabs show the same labels whether
        // they come from these calls or from the pager adapter.
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles[0]));
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles[1]));
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles[2]));

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
        // Selection and reselection both go to selectPage. The select call on tab 0 at the end of
        // onCreate reaches one of the two callbacks, and that starts the first load. Tapping the
        // current tab again reloads it only while its list is still empty.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectPage(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // 点击
                selectPage(tab.getPosition());
            }
        });
        // 第一次加载
        tabLayout.getTabAt(0).select();
    }


    /**
     * An empty page gets a refresh load of page 0. The pager is moved and currentPage is updated
     * only when the index differs from the current one.
     */
    private void selectPage(int pageIndex) {
        if (pages[pageIndex].items.isEmpty()) {
            loadRanks(0, true, pageIndex);
        }
        if (currentPage != pageIndex) {
            viewPager.setCurrentItem(pageIndex);
            currentPage = pageIndex;
        }
    }

    /**
     * Holds one page's views, the list that backs its adapter, the page number to request on the
     * next load-more, and whether the last response marked the end.
     */
    private class PageHolder {
        public View rootView;
        public View placeLayout;
        public SwipeRefreshLayout refreshLayout;
        public RefreshListView listView;
        /**
         * Shared with the page's ListAdapter, so every change must be followed by
         * notifyDataSetChanged.
         */
        private List<ComicItem> items = new ArrayList<ComicItem>();
        public ListAdapter adapter;
        public int pageIndex;
        public boolean reachedEnd;
    }

    /**
     * Serves the prebuilt page views instead of creating them. instantiateItem returns the view
     * itself as the page key, which is what isViewFromObject compares against.
     */
    private class RankPagerAdapter extends android.support.v4.view.PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaching the view lets instantiateItem add the same rootView again later without it
            // still having a parent.
            container.removeView((View)object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PageHolder holder = pages[position];
            container.addView(holder.rootView, 0);
            return holder.rootView;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }

    /**
     * Builds one page: the inflated place_layout holds a SwipeRefreshLayout, which wraps a
     * RefreshListView whose adapter reads holder.items. index is the tab position, and every load
     * from this page passes it on so that loadRanks picks the matching rank type.
     */
    private void bindPage(final PageHolder holder, final int index) {
        holder.rootView = AppUtils.getInflater(this).inflate(R.layout.place_layout, null);
        holder.placeLayout = holder.rootView.findViewById(R.id.place_layout_id);
        holder.refreshLayout = new SwipeRefreshLayout(this);
        holder.refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        holder.refreshLayout.setColorSchemeResources(R.color.ks_yellow);
        // The end offset is 60dp converted to pixels, for example 120 pixels at a display density
        // of 2.0. The start offset of -100 is in raw pixels.
        holder.refreshLayout.setProgressViewOffset(false, -100, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
        // place_layout_id must be a LinearLayout, because the line below casts it.
        holder.listView = new RefreshListView(this);
        ((LinearLayout) holder.placeLayout).addView(holder.refreshLayout);
        holder.refreshLayout.addView(holder.listView);
        holder.adapter = new ListAdapter(this, holder.items, index, rankLabel);
        holder.listView.setAdapter(holder.adapter);
        int cacheColor = getResources().getColor(R.color.full_transparent);
        holder.listView.setCacheColorHint(cacheColor);
        holder.listView.setDivider(getResources().getDrawable(R.drawable.under_line));
        float s = getResources().getDimension(R.dimen.space_1);
        holder.listView.setDividerHeight((int) s);
        holder.listView.setSelector(R.drawable.sel_background);
        holder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ComicItem item = holder.items.get(position);
                if (item.getView_type() == 0) {
                    BookNavigator.openDetail(context, item.getId(), item);
                } else {
                    BookNavigator.openAlternateDetail(context, item.getId(), item);
                }
            }
        });

        // Pull-down always asks for page 0 as a refresh, and the list is cleared only when that
        // response arrives.
        holder.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadRanks(0, true, index);
            }
        });

        holder.listView.setOnRefreshListener(new RefreshListView.RefreshListener() {
            @Override
            public void onLoadMore() {
                // reachedEnd was set by the last response with nextPage 0. The footer is closed
                // here because no request will run to close it.
                if (holder.reachedEnd) {
                    holder.listView.onLoadComplete();
                    AppUtils.showToast(context, R.string.msg_nomore_fail);
                    return;
                }
                // holder.pageIndex holds the nextPage of the last response that had a non-zero
                // one.
                loadRanks(holder.pageIndex, false, index);
            }
        });
    }

    /**
     * Tabs 0, 1 and 2 give rank types 0, 1 and 6. Any other tab falls back to 0.
     */
    protected int rankTypeForTab(int tab) {
        int rankType = 0;

        switch (tab) {
            case 0:
                rankType = 0;
                break;
            case 1:
                rankType = 1;
                break;
            case 2:
                rankType = 6;
                break;
        }

        return rankType;
    }

    TabLayout tabLayout;

    /**
     * Rank types 0, 1 and 6 give tabs 0, 1 and 2. Any other value gives tab 0, so a response with
     * an unexpected rank type updates the first page.
     */
    protected int tabForRankType(int rankType) {
        int tab = 0;

        switch (rankType) {
            case 0:
                tab = 0;
                break;
            case 1:
                tab = 1;
                break;
            case 6:
                tab = 2;
        }

        return tab;
    }


    /**
     * isRefresh chooses between replacing and appending, and which indicator the callback stops.
     * The callbacks ignore the tab passed here and recover it from the rank type they receive. For
     * example, tab 2 sends rank type 6, and a response for 6 updates pages[2].
     */
    protected void loadRanks(int page, boolean isRefresh, int tab) {

        int userId = AppUtils.getApp(this).getUserId();

        int rankType = rankTypeForTab(tab);
        new RankListLoader(this, rankLabel, rankType, page, isRefresh, new RankListLoader.RankLoadListener() {
            @Override
            public void onLoaded(List<ComicItem> items, int currentFlag, int rankType, int page, int nextPage, boolean refresh) {
                int tab = tabForRankType(rankType);

                PageHolder holder = pages[tab];

                // Stops whichever indicator started this load.
                if (refresh) {
                    holder.refreshLayout.setRefreshing(false);
                } else {
                    holder.listView.onLoadComplete();
                }

                if (items != null) {
                    // nextPage 0 marks the last page. pageIndex then keeps its previous value, and
                    // a further load-more is skipped until a response brings a non-zero nextPage.
                    boolean isLast = nextPage == 0;
                    boolean notify = false;

                    // Example: a response with nextPage 3 stores 3, so the next load-more asks for
                    // page 3.
                    if (!isLast) {
                        holder.pageIndex = nextPage;
                    }
                    holder.reachedEnd = isLast;
                    // A refresh clears the old items before adding the new ones. The adapter is
                    // notified even when the response is empty, so the cleared list is shown.
                    if (refresh) {
                        holder.items.clear();
                        notify = true;
                    }
                    if (!items.isEmpty()) {

                        holder.items.addAll(items);
                        notify = true;
                    } else {
                        AppUtils.showToast(context, R.string.msg_nomore_fail);
                    }

                    if (notify) {
                        holder.adapter.notifyDataSetChanged();
                    }
                    if (isLast) {
                        AppUtils.showToast(PopularRankActivity.this, R.string.msg_nomore_fail);
                    }
                }
            }

            @Override
            public void onFailure(Message msg, int currentFlag, int rankType, int page, boolean refresh) {
                int tab = tabForRankType(rankType);
                PageHolder holder = pages[tab];

                if (refresh) {
                    holder.refreshLayout.setRefreshing(false);
                } else {
                    holder.listView.onLoadComplete();
                    AppUtils.showToast(context, R.string.msg_nomore_fail);
                }
            }

            @Override
            public void onError(Message message, int currentFlag, int rankType, int page, boolean refresh) {
                int tab = tabForRankType(rankType);
                PageHolder holder = pages[tab];
                if (refresh) {
                    holder.refreshLayout.setRefreshing(false);
                } else {
                    holder.listView.onLoadComplete();
                    AppUtils.showToast(context, R.string.msg_nomore_fail);
                }
            }
        }, false, userId).load();
    }
}
