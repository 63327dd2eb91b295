/*
 * Shows one novel ranking, chosen by the "id" extra, as three swipeable tabs, each with its own
 * pull-to-refresh list. Each tab's views, rows and next offset live in a RankTabHolder built up
 * front; RankPagerAdapter only attaches and detaches those containers. Tab clicks and swipes both
 * go through switchTab, which animates the indicator and either moves the pager or loads an empty
 * page. currentTab stays -1 until the first window focus, when selectTab(0) places the indicator
 * and loads tab 0.
 */
package cn.qualelor.cartoon.ui.novel;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.NovelRankAdapter2;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.request.NovelRankRequest;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.widget.RefreshListView;

import com.viewpagerindicator.TouchViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class NovelRankDetailActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	private static final int TAB_COUNT = 3;
	private int rankType;
	/**
	 * Index i means the same tab in tabs, tabHolders and the pager: 0 week, 1 month, 2 all.
	 */
	private TextView[] tabs = new TextView[TAB_COUNT];
	/**
	 * -1 means nothing selected yet; while it holds, moveIndicator does nothing and onPageSelected
	 * is ignored.
	 */
	private int currentTab = -1;
	private RankTabHolder[] tabHolders = new RankTabHolder[TAB_COUNT];
	private RankPagerAdapter pagerAdapter;
	private TouchViewPager pager;
	private TextView weekTab;
	private TextView monthTab;
	private TextView allTab;
	private ImageView indicator;
	private TextView titleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_novel_rank_detail);
		setPageName("NovelRankDetailActivity");
		initViews();
	}

	private void initViews() {
		rankType = getIntent().getExtras().getInt("id");
		findViewById(R.id.back_layout).setOnClickListener(AppUtils.getBackListener(this));
		titleText = (TextView) findViewById(R.id.title_txt);
		// rankType 0 to 3 picks a title; any other value keeps the layout's title but is still
		// passed to the adapter and every request.
		if (rankType == 0) {
			titleText.setText("人气榜");
		} else if (rankType == 1) {
			titleText.setText("轻小说榜");
		} else if (rankType == 2) {
			titleText.setText("宅文榜");
		} else if(rankType == 3){
			titleText.setText("女频榜");
		}
		pager = (TouchViewPager) findViewById(R.id.pager_novel_rank);
		weekTab = (TextView) findViewById(R.id.novel_rank_detail_week);
		tabs[0] = weekTab;
		weekTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchTab(0, true);
			}
		});
		monthTab = (TextView) findViewById(R.id.novel_rank_detail_month);
		tabs[1] = monthTab;
		monthTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchTab(1, true);
			}
		});
		allTab = (TextView) findViewById(R.id.novel_rank_detail_all);
		tabs[2] = allTab;
		allTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchTab(2, true);
			}
		});
		indicator = (ImageView) findViewById(R.id.img_trans_tab_novel_rank);
		// All holders are built before the adapter is set, because instantiateItem reads
		// tabHolders[i] directly.
		for (int i = 0; i < TAB_COUNT; i++) {
			tabHolders[i] = new RankTabHolder();
			initTabHolder(tabHolders[i], i);
		}
		pagerAdapter = new RankPagerAdapter();
		pager.setAdapter(pagerAdapter);
		setPageListener();
	}

	private void setPageListener() {
		pager.setOnPageChangeListener(this);
	}

	// the first tab is selected once the views are laid out, so the indicator can be positioned
	public void onWindowFocusChanged(boolean flag) {
		super.onWindowFocusChanged(flag);
		// flag is true each time focus returns, so the currentTab check limits this to the first
		// time.
		if (flag && currentTab == -1) {
			selectTab(0);
		}
	}

	public void onPageScrolled(int i, float f, int j) {
	}

	public void onPageSelected(int i) {
		// After the first selection, a swipe calls switchTab(i, false): it moves only the
		// indicator and loads the page if empty, without setting the pager again.
		if (currentTab != -1) {
			switchTab(i, false);
		}
	}

	public void onPageScrollStateChanged(int i) {

	}

	/**
	 * Animates the indicator to the centre of tab i. For example, a tab with left 200 and width
	 * 100 and an indicator 40 wide give toXDelta 200 + 50 - 20 = 230.
	 */
	protected void selectTab(int i) {
		TextView textview = tabs[i];
		int left = textview.getLeft();
		int halfTabWidth = textview.getWidth() / 2;
		int halfIndicatorWidth = indicator.getWidth() / 2;
		int toXDelta = left + halfTabWidth - halfIndicatorWidth;
		int fromXDelta = indicator.getLeft();
		TranslateAnimation translateanimation = new TranslateAnimation(fromXDelta, toXDelta, 0.0F, 0.0F);
		translateanimation.setDuration(100L);
		translateanimation.setFillAfter(true);
		indicator.startAnimation(translateanimation);
		// currentTab is set before switchTab. If the pager shows another page, setCurrentItem
		// triggers onPageSelected, which loads that page if it is empty; otherwise page i is
		// refreshed directly here.
		currentTab = i;
		if (pager.getCurrentItem() != i) {
			switchTab(i, true);
			return;
		} else {
			loadRank(0, i, true);
			return;
		}
	}

	/**
	 * true (a click or selectTab) moves the pager, whose onPageSelected then calls back with
	 * false. false loads the first page only while the tab has no rows, so revisiting a filled tab
	 * does not refetch.
	 */
	private void switchTab(int i, boolean flag) {
		moveIndicator(i);
		if (flag) {
			pager.setCurrentItem(i);
		} else if (tabHolders[i].items.isEmpty()) {
			loadRank(0, i, true);
		}
	}

	private void initTabHolder(RankTabHolder tabholder, final int tab) {
		// The page is built in code: a SwipeRefreshLayout holding a RefreshListView, added into
		// the place_layout container that becomes the pager page.
		tabholder.container = AppUtils.getInflater(this).inflate(R.layout.place_layout, null);
		tabholder.placeLayout = tabholder.container.findViewById(R.id.place_layout_id);
		tabholder.refreshLayout = new SwipeRefreshLayout(this);
		tabholder.refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
		tabholder.refreshLayout.setColorSchemeResources(R.color.ks_yellow);
		// The spinner starts 100 px above the top and settles 60 dp down, converted to pixels for
		// this screen.
		tabholder.refreshLayout.setProgressViewOffset(false, -100, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60F, this.getResources().getDisplayMetrics()));
		tabholder.listView = new RefreshListView(this);
		((LinearLayout) tabholder.placeLayout).addView(tabholder.refreshLayout);
		tabholder.refreshLayout.addView(tabholder.listView);
		// The adapter shares items, so loadRank edits that list in place and then notifies;
		// swapping in a new list would leave the adapter showing the old one.
		tabholder.adapter = new NovelRankAdapter2(this, tabholder.items, rankType);
		tabholder.listView.setAdapter(tabholder.adapter);
		tabholder.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				// Pull-to-refresh reloads from offset 0 and replaces the rows; tab is final so
				// each listener keeps its own index.
				loadRank(0, tab, true);
			}
		});
		tabholder.listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			public void onLoadingMore() {
				// endPage is read when the footer fires, so load-more uses the latest end reported
				// for this tab.
				loadRank(tabHolders[tab].endPage, tab, false);
			}
		});
	}

	/**
	 * Animates from the old tab's centre to the new one and records newTab. With currentTab at -1
	 * it does nothing, not even update currentTab.
	 */
	private void moveIndicator(int newTab) {
		final TextView newTextView = tabs[newTab];
		if (currentTab != -1) {
			TextView textView = tabs[currentTab];
			int left = textView.getLeft();
			int textWidth = textView.getWidth();
			int imgWidthHalf = indicator.getWidth() / 2;
			int fromXDelta = left + (textWidth / 2) - imgWidthHalf;
			left = newTextView.getLeft();
			textWidth = newTextView.getWidth();
			imgWidthHalf = indicator.getWidth() / 2;
			int toXDelta = left + (textWidth / 2) - imgWidthHalf;
			TranslateAnimation anim = new TranslateAnimation(fromXDelta, toXDelta, 0f, 0f);
			anim.setDuration(100);
			anim.setFillAfter(true);
			indicator.startAnimation(anim);
			currentTab = newTab;
		}
	}

	/**
	 * start is the offset (0 for a refresh), and the tab index is sent along with rankType.
	 * Nothing is requested when there is no app context.
	 */
	private void loadRank(int start, final int tab, final boolean isRefresh) {
		AppContext app = AppUtils.getAppContext(this);
		if (app != null) {
			int userId = app.getUserId();
			System.out.println("用户登录id-----"+userId);
			NovelRankRequest request = new NovelRankRequest(this, userId, rankType, tab, start, 0);
			request.setCallback(new RequestTask.ResultCallback2() {
				@Override
				public void onResult(Object o, Map<String, Object> stringObjectMap, Map<String, File> stringFileMap) {
					RankTabHolder rankTabHolder = tabHolders[tab];
					// The result map holds the rows under "list" and the next offset under "end".
					Map map = (Map) o;
					ArrayList<NovelDetailInfo> arraylist = (ArrayList<NovelDetailInfo>) map.get("list");
					int end = (Integer) map.get("end");
					boolean flag = false;
					// A refresh clears rows even when the response is empty, and flag makes sure
					// the adapter is told. A load-more with no rows skips the notify.
					if (isRefresh) {
						rankTabHolder.items.clear();
						flag = true;
					}
					if (arraylist != null && arraylist.size() > 0) {
						rankTabHolder.items.addAll(arraylist);
						flag = true;
					}
					if (flag) {
						rankTabHolder.adapter.notifyDataSetChanged();
					}
					// An end of 0 keeps the previous endPage, so an empty reply does not send
					// load-more back to the start.
					if (end != 0) {
						rankTabHolder.endPage = end;
					}

				}

				@Override
				public void onResponse(RequestError requestError, Map<String, Object> stringObjectMap, Map<String, File> stringFileMap) {

				}

				@Override
				public void onError(ApiException e, Map<String, Object> stringObjectMap, Map<String, File> stringFileMap) {

				}

				@Override
				public void onFinished() {
					RankTabHolder rankTabHolder = tabHolders[tab];
					// Only the indicator that started this request is stopped: the swipe spinner
					// for a refresh, the footer for load-more. It runs for data, a server error
					// and a failure alike.
					if (isRefresh) {
						rankTabHolder.refreshLayout.setRefreshing(false);
					} else {
						rankTabHolder.listView.hideFooterView();
					}
				}
			});
			request.start();
		}
	}


	private class RankPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup viewgroup, int i, Object obj) {
			viewgroup.removeView((View) obj);
		}

		public Object instantiateItem(ViewGroup viewgroup, int i) {
			RankTabHolder rankTabHolder = tabHolders[i];
			// The container doubles as the page key that isViewFromObject compares.
			viewgroup.addView(rankTabHolder.container, 0);
			return rankTabHolder.container;
		}

		@Override
		public int getCount() {
			return TAB_COUNT;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view.equals(obj);
		}
	}

	private class RankTabHolder {

		public View container;
		public View placeLayout;
		public SwipeRefreshLayout refreshLayout;
		public RefreshListView listView;
		public NovelRankAdapter2 adapter;
		/**
		 * Offset for the next load-more; stays 0 until a response reports a non-zero end.
		 */
		public int endPage;
		private ArrayList<NovelDetailInfo> items = new ArrayList<>();

	}
}
