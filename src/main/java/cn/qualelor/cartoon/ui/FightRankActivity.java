/*
 * Lets the user browse a ranking on three tabs, each with its own pull-to-refresh list, page
 * counter and item list, all built once in onCreate and handed to the ViewPager by a small
 * adapter. Tab clicks, page swipes and the first select of tab 0 all lead to selectTab, which
 * loads the first page only for a tab that has no items yet. loadRank turns a tab index into a
 * rank type for RankListTask, and its callbacks turn the returned rank type back into a tab index,
 * so the two mappings must stay inverses of each other. Pull-to-refresh replaces a tab's items,
 * and load-more appends the next page until the server reports that no page follows.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.content.Intent;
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
import cn.qualelor.cartoon.adapter.ListAdapter;
import cn.qualelor.cartoon.api.BookNavigator;
import cn.qualelor.cartoon.loader.RankListTask;
import cn.qualelor.cartoon.model.ComicItem;
import cn.qualelor.cartoon.tiaoman.StripManDetailActivity;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.widget.RefreshListView;

import java.util.ArrayList;
import java.util.List;

public class FightRankActivity extends BaseActivity {

	/**
	 * Intent extra key; its int value becomes rankLabel, which is forwarded to every ListAdapter
	 * and RankListTask.
	 */
	public static final String rankLabelKey = "rank_label";

	public static final int RANK_TYPE_WEEK = 4;
	public static final int RANK_TYPE_MONTH = 5;
	public static final int RANK_TYPE_TOTAL = 9;

	TabLayout tabLayout;
	private ViewPager viewPager;

	 private static final int TAB_COUNT = 3;

    /**
     * Index of the page last shown; selectTab moves the pager only when the requested index
     * differs from it.
     */
    private int currentTab = 0;
	/**
	 * One RankTab per page, filled in order by setupTab before the adapter is attached;
	 * instantiateItem and the load callbacks both index into this array.
	 */
	private RankTab[] tabs = new RankTab[TAB_COUNT];
	private String[] tabTitles = new String[]{"周榜", "月榜", "总榜"};

	private RankPagerAdapter adapter;

	protected int rankLabel;

	private int extraRankLabel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("FightRankActivity");
		setContentView(R.layout.hit_rank_list);
		findViewById(R.id.back_layout).setOnClickListener(
				AppUtils.getBackListener(this));
		Intent intent = getIntent();
		// A missing extra gives 0.
		rankLabel = intent.getIntExtra(rankLabelKey, 0);
		Bundle bundle = intent.getExtras();

		extraRankLabel = bundle.getInt("rank_label");
		((TextView) findViewById(R.id.title_txt))
				.setText(R.string.fight_label);

		viewPager = (ViewPager) findViewById(R.id.pagerSc);
		// The tabs must exist before setAdapter, because instantiateItem reads
		// tabs[position].root.
		for (int i = 0; i < TAB_COUNT; i++) {
            tabs[i] = new RankTab();
            setupTab(tabs[i], i);
		}
		adapter = new RankPagerAdapter();
		viewPager.setAdapter(adapter);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });

		tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		tabLayout.addTab(tabLayout.newTab().setText(tabTitles[0]));
		tabLayout.addTab(tabLayout.newTab().setText(tabTitles[1]));
		tabLayout.addTab(tabLayout.newTab().setText(tabTitles[2]));
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setTabsFromPagerAdapter(adapter);
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

			@Override
			public void onTabSelected(TabLayout.Tab arg0) {
                selectTab(arg0.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab arg0) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab arg0) {
				selectTab(arg0.getPosition());
			}
		});
		// Selecting tab 0 reaches selectTab(0) through either onTabSelected or onTabReselected,
		// which starts the first load of the first tab.
		tabLayout.getTabAt(0).select();
		
	}

    /**
     * Loads page 0 as a fresh load only while the tab's list is empty, so going back to a filled
     * tab keeps its items, then brings the pager and currentTab in line with the index.
     */
    private void selectTab(int index) {
        RankTab tab = tabs[index];
        if (tab.items.isEmpty()) {
            loadRank(0, true, index);
        }
        if (currentTab != index) {
            viewPager.setCurrentItem(index);
            currentTab = index;
        }
    }
	
	/**
	 * Builds one tab's view tree: the inflated place_layout, a SwipeRefreshLayout added to its
	 * LinearLayout, and a RefreshListView inside that, bound to a ListAdapter over tab.items. The
	 * adapter is given the same items list, so the later clear and addAll calls only need
	 * notifyDataSetChanged.
	 */
	private void setupTab(final RankTab tab, final int index) {
	    tab.root = AppUtils.getInflater((Context) this).inflate(
	                R.layout.place_layout, null);
	    tab.placeLayout = (View) tab.root.findViewById(R.id.place_layout_id);
	    tab.refreshLayout = new SwipeRefreshLayout(this);
	    tab.refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
	    tab.refreshLayout.setColorSchemeResources(R.color.ks_yellow);
	    // The spinner travels from 100 px above the top to 60 dp below it, with the dp value
	    // converted to pixels using the screen's display metrics.
	    tab.refreshLayout.setProgressViewOffset(false, -100,
	            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
	    tab.listView = new RefreshListView(this);
	    ((LinearLayout) tab.placeLayout).addView(tab.refreshLayout);
	    tab.refreshLayout.addView(tab.listView);
	    
	    tab.adapter = new ListAdapter(this, tab.items,
                index, rankLabel);
	    tab.listView.setAdapter(tab.adapter);
	    
	    int cacheColor = getResources().getColor(R.color.full_transparent);
	    tab.listView.setCacheColorHint(cacheColor);
	    tab.listView.setDivider(getResources().getDrawable(
	            R.drawable.under_line));
	    float density = getResources().getDimension(R.dimen.space_1);
	    tab.listView.setDividerHeight((int) density);
	    tab.listView.setSelector(R.drawable.sel_background);
	    tab.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view,
	                int position, long id) {
	            ComicItem info = tab.items.get(position);
	            // A view_type of 0 opens the item through BookNavigator; any other value opens
	            // StripManDetailActivity with the book id and the whole item as extras.
	            if (info.getView_type() == 0) {
	                BookNavigator.openBook(activityContext, info.getId(),
	                        info);
	            } else {
	                Intent intent = new Intent(FightRankActivity.this,
	                        StripManDetailActivity.class);
	                intent.putExtra("bookid", info.getId());
	                intent.putExtra("info", info);
	                startActivity(intent);
	            }

	        }
	    });
	    tab.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	        @Override
	        public void onRefresh() {
	            // Pull-to-refresh always restarts from page 0, and the list is cleared when that
	            // result arrives.
	            loadRank(0, true, index);
	        }
	    });
	    tab.listView.setOnRefreshListener(new RefreshListView.RefreshListener() {
	        @Override
	        public void onLoadMore() {
	            // Once a response has reported nextPage 0, load-more sends no request; it only
	            // closes the footer and shows the no-more toast.
	            if (tab.reachedEnd) {
	                tab.listView.onRefreshComplete();
	                AppUtils.showToast(activityContext, R.string.msg_nomore_fail);
	                return;
	            }
	            // Requests the page number stored from the last response. For example, after a
	            // response with nextPage 3 it asks for page 3.
	            loadRank(tab.pageIndex, false, index);
	        }
	    });
	}

	/**
	 * Per-tab state: pageIndex starts at 0, reachedEnd starts false, and items is the list the
	 * ListAdapter displays.
	 */
	private class RankTab {
	    public View root;
	    public View placeLayout;
	    public SwipeRefreshLayout refreshLayout;
	    public RefreshListView listView;
	    public ListAdapter adapter;
	    public int pageIndex;
	    public boolean reachedEnd;
	    private List<ComicItem> items = new ArrayList<ComicItem>();
	}
	
	/**
	 * Hands out the prebuilt tab roots instead of creating views, so instantiateItem attaches
	 * tabs[position].root and returns it as the page key.
	 */
	private class RankPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // The key returned by instantiateItem is the view itself, so matching a view to its
            // key is plain equality.
            return arg0.equals(arg1);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            RankTab tab = tabs[position];
            container.addView(tab.root, 0);
            return tab.root;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

    }
	

	// Maps a tab position to the rank type passed to the loader.
	protected int toRankType(int tabIndex) {
		// Tab 0 maps to 0, tab 1 to 1 and tab 2 to 6, and any other index falls back to 0.
		// toTabIndex must undo this, because the callbacks identify their tab only by rank type.
		switch (tabIndex) {
		case 0:
			return 0;
		case 1:
			return 1;
		case 2:
			return 6;
		default:
			return 0;
		}
	}
	

	// Maps a rank type back to its tab position.
	protected int toTabIndex(int rankType) {
		// Undoes toRankType, so 6 maps to tab 2; any other type lands on tab 0, so a response with
		// an unexpected type updates the first tab.
		switch (rankType) {
		case 0:
			return 0;
		case 1:
			return 1;
		case 6:
			return 2;
		default:
			return 0;
		}

	}

	/**
	 * Starts an asynchronous RankListTask for one page of a tab, where fresh marks a reload from
	 * page 0. Each callback stops the matching progress indicator: the SwipeRefreshLayout spinner
	 * for fresh loads and the list footer otherwise.
	 */
	protected void loadRank(int nextIndex, final boolean fresh,
			final int tabIndex) {
		// The login uid is passed as the task's last argument.
		int userId = AppUtils.getAppContext((Context) this).getLoginUid();
		int rankType = toRankType(tabIndex);
		RankListTask task = new RankListTask(this,
                rankLabel, rankType, nextIndex, fresh, extraRankLabel,
                new RankListTask.RankListCallback() {

                    @Override
                    public void onError(Message msg,
                            int label, int rankType,
                            int nextIndex, boolean fresh) {
                        // onError and onFailure act the same: both stop the indicator, and only a
                        // failed load-more also shows the no-more toast.
                        int index = toTabIndex(rankType);
                        RankTab tab = tabs[index];
                        if (fresh) {
                            tab.refreshLayout.setRefreshing(false);
                        } else {
                            tab.listView.onRefreshComplete();
                            AppUtils.showToast(activityContext,
                                    R.string.msg_nomore_fail);
                        }

                    }

                    @Override
                    public void onFailure(Message msg,
                            int label, int rankType,
                            int nextIndex, boolean fresh) {
                        int index = toTabIndex(rankType);
                        RankTab tab = tabs[index];
                        if (fresh) {
                            tab.refreshLayout.setRefreshing(false);
                        } else {
                            tab.listView.onRefreshComplete();
                            AppUtils.showToast(activityContext,
                                    R.string.msg_nomore_fail);
                        }
                    }

                    @Override
                    public void onLoaded(List<ComicItem> items,
                            int label, int rankType,
                            int pageIndex, int nextPage,
                            boolean fresh) {
                        // For example, tab 2 requests rank type 6; the callback gets 6 back, and
                        // toTabIndex maps it to tabs[2].
                        int index = toTabIndex(rankType);
                        RankTab tab = tabs[index];
                        if (fresh) {
                            tab.refreshLayout.setRefreshing(false);
                        } else {
                            tab.listView.onRefreshComplete();
                        }
                        // A null items list leaves the list, pageIndex and reachedEnd unchanged;
                        // only the indicator stopped above is affected.
                        if (items != null) {
                            // nextPage 0 counts as "no more". The returned items are still stored,
                            // but the page number stays as it was and load-more stops.
                            if (nextPage != 0) {
                                tab.pageIndex = nextPage;
                            }
                            tab.reachedEnd = nextPage == 0;
                            // refresh records whether the adapter must be notified: a fresh load
                            // that cleared the list has to redraw even when the new page is empty.
                            boolean refresh = false;
                            if (fresh) {
                                tab.items.clear();
                                refresh = true;
                            }
                            if (!items.isEmpty()) {
                                tab.items.addAll(items);
                                refresh = true;
                            } else {
                                // An empty page shows the no-more toast, also on a fresh load,
                                // which then leaves the tab empty.
                                AppUtils.showToast(activityContext, R.string.msg_nomore_fail);
                            }
                            if (refresh) {
                                tab.adapter.notifyDataSetChanged();
                            }
                        }

                    }
                }, false, userId);
		task.start();

	}

}
