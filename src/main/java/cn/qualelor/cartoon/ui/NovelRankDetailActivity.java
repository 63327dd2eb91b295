/*
 * Shows one ranking, chosen by the intent's "id" extra, split into three tab pages. Each page
 * holds a swipe-refresh layout around a load-more list. All pages are built up front in PageHolder
 * objects, and PageAdapter only attaches and detaches their root views. Once the first tab is
 * selected, tab clicks and swipes both end in switchTab, which slides the indicator and loads a
 * page whose list is still empty. Refreshes start from cursor 0 and load-more continues from the
 * page's endCursor. Each request carries the rank type and the tab index, and its callback writes
 * into the holder for that tab.
 */
package cn.qualelor.cartoon.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.common.ApiRequest;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.adapter.NovelRankAdapter;
import cn.qualelor.cartoon.model.ApiError;
import cn.qualelor.cartoon.request.NovelRankRequest;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.widget.RefreshListView;

import com.viewpagerindicator.TouchViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class NovelRankDetailActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	/**
	 * State of one tab page. items is the same list the page's adapter draws from, so clearing or
	 * appending to it and then notifying the adapter updates the list view.
	 */
	private class PageHolder {
		public View root;
		public View placeLayout;
		public SwipeRefreshLayout refreshLayout;
		public RefreshListView listView;
		public NovelRankAdapter adapter;
		/**
		 * Cursor for the next load-more. A value of 0, which is both its starting value and the
		 * value a response sends at the end, makes load-more show the no-more toast instead of
		 * requesting.
		 */
		public int endCursor;
		private ArrayList<NovelDetailInfo> items = new ArrayList<NovelDetailInfo>();
	}

	/**
	 * TAB_COUNT is a compile-time constant, so it can size these arrays even though it is declared
	 * further down.
	 */
	private PageHolder[] pageHolders = new PageHolder[TAB_COUNT];

	private TouchViewPager pager;
	private PageAdapter pagerAdapter;
	private int rankType;
	private TextView[] tabViews = new TextView[TAB_COUNT];
	private ImageView indicator;
	private TextView weekTab;
	private TextView monthTab;
	private TextView allTab;
	private TextView title;
	private static final int TAB_COUNT = 3;
	private int selectedTab = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_novel_rank_detail);
		setPageName("NovelRankDetailActivity");
		initViews();
	}

	private void initViews() {
		Bundle data = getIntent().getExtras();
		// Needs the intent to carry extras; a missing "id" reads as 0. Values 0 to 3 pick a title,
		// and any other value leaves the layout's text.
		rankType = data.getInt("id");
		findViewById(R.id.back_layout).setOnClickListener(AppUtils.getBackClickListener(this));
		title = (TextView) findViewById(R.id.title_txt);
		if (rankType == 0) {
			title.setText("人气榜");
		} else if (rankType == 1) {
			title.setText("轻小说榜");
		} else if (rankType == 2) {
			title.setText("宅文榜");
		} else if (rankType == 3) {
			title.setText("女频榜");
		}
		pager = (TouchViewPager) findViewById(R.id.pager_novel_rank);
		weekTab = (TextView) findViewById(R.id.novel_rank_detail_week);
		tabViews[0] = weekTab;
		weekTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTab(0, true);
			}
		});
		monthTab = (TextView) findViewById(R.id.novel_rank_detail_month);
		tabViews[1] = monthTab;
		monthTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchTab(1, true);
			}
		});
		allTab = (TextView) findViewById(R.id.novel_rank_detail_all);
		tabViews[2] = allTab;
		allTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTab(2, true);
			}
		});
		indicator = (ImageView) findViewById(R.id.img_trans_tab_novel_rank);
		for (int i = 0; i < TAB_COUNT; i++) {
			pageHolders[i] = new PageHolder();
			initPage(pageHolders[i], i);
		}
		pagerAdapter = new PageAdapter();
		pager.setAdapter(pagerAdapter);
		bindPageListener();
	}

	private void bindPageListener() {
		pager.setOnPageChangeListener(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && selectedTab == -1) {
			selectTab(0);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Swipes before selectTab has run are ignored. Afterwards switchTab runs without moving
		// the pager, since it is already on the page, and loads the page only if it is still
		// empty.
		if (selectedTab != -1) {
			switchTab(position, false);
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	protected void selectTab(int pos) {
		TextView tab = tabViews[pos];
		int lef = tab.getLeft() + tab.getWidth() / 2 - indicator.getWidth() / 2;
		int ll = indicator.getLeft();

		TranslateAnimation anim = new TranslateAnimation(ll, lef, 0, 0);
		anim.setDuration(100);
		anim.setFillAfter(true);
		indicator.startAnimation(anim);
		selectedTab = pos;

		// If the pager is on another page, the pager switch leads through onPageSelected to the
		// first load. Otherwise the page is loaded here directly, since no page change will fire.
		if (pager.getCurrentItem() != pos) {
			switchTab(pos, true);
		} else {
			loadRankList(0, pos, true);
		}
	}

	private void switchTab(int pos, boolean smoothScroll) {
		slideIndicatorTo(pos);
		// With smoothScroll true, loading is left to onPageSelected, which the pager move
		// triggers. With false, the caller already is that callback, so the empty-page check
		// happens here.
		if (smoothScroll) {
			pager.setCurrentItem(pos);
		} else {
			PageHolder pageHolder = pageHolders[pos];
			if (pageHolder.items.isEmpty()) {
				loadRankList(0, pos, true);
			}
		}
	}

	private void initPage(final PageHolder pageHolder, final int tab) {
		LayoutInflater inflater = AppUtils.getInflater(this);
		// place_layout is inflated as the page root; the refresh layout and list are created in
		// code and nested inside its inner LinearLayout.
		pageHolder.root = inflater.inflate(R.layout.place_layout, null);
		pageHolder.placeLayout = pageHolder.root.findViewById(R.id.place_layout_id);
		pageHolder.refreshLayout = new SwipeRefreshLayout(this);
		pageHolder.refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
		pageHolder.refreshLayout.setColorSchemeResources(R.color.ks_yellow);
		// The spinner starts 100 px above the top and comes to rest 60 dp down; at a density of 2
		// that is 120 px.
		pageHolder.refreshLayout.setProgressViewOffset(false, -100, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				60, this.getResources().getDisplayMetrics()));
		pageHolder.listView = new RefreshListView(this);
		LinearLayout placeLayout = (LinearLayout) pageHolder.placeLayout;
		placeLayout.addView(pageHolder.refreshLayout);
		pageHolder.refreshLayout.addView(pageHolder.listView);
		pageHolder.adapter = new NovelRankAdapter(this, pageHolder.items,rankType);
		pageHolder.listView.setAdapter(pageHolder.adapter);
		pageHolder.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() { // 下拉刷新
				// tab is captured from initPage, so each page's callbacks always load that page's
				// rank list.
				loadRankList(0,  tab, true);
			}
		});
		pageHolder.listView.setOnRefreshListener(new RefreshListView.RefreshListener() {
			@Override
			public void onLoadMore() { // 上拉加载
				if (pageHolder.endCursor == 0) {
					pageHolder.listView.finishLoadMore();
					AppUtils.showToast(NovelRankDetailActivity.this, R.string.msg_nomore_fail);
					return;
				}
				loadRankList(pageHolder.endCursor,  tab, false);
			}
		});
	}
	private void slideIndicatorTo(int index) {
		TextView tab = tabViews[index];
		if (selectedTab != -1) {
			TextView oldTab = tabViews[selectedTab];

			int lef = oldTab.getLeft() + oldTab.getWidth() / 2
					- indicator.getWidth() / 2;
			int ll = tab.getLeft() + tab.getWidth() / 2 - indicator.getWidth() / 2;

			TranslateAnimation anim = new TranslateAnimation(lef, ll, 0, 0);
			anim.setDuration(100);
			anim.setFillAfter(true);
			indicator.startAnimation(anim);
			selectedTab = index;
		}
	}

	/**
	 * Skips the request when there is no app context. refresh decides which spinner to stop and
	 * whether the page's items are replaced or extended; endCursor is sent as the start position.
	 */
	private void loadRankList(int endCursor, final int tab,final boolean refresh) {
		AppContext appContext = AppUtils.getAppContext(this);
		if (appContext!=null) {
			int userid = appContext.getLoginUid();
			System.out.println("用户登录id-----"+userid);
			NovelRankRequest novelRankRequest = new NovelRankRequest(this, userid, rankType, tab, endCursor,0);
			novelRankRequest.setCallback(new ApiRequest.ApiCallback() {
				
				@Override
				public void onSuccess(Object data, Map<String, Object> parameters,
						Map<String, File> files) {
					// The holder is looked up by the tab the request was made for, so a response
					// that arrives after the user switches tabs still fills the right page.
					final PageHolder pageHolder = pageHolders[tab];
					if (refresh) {
						pageHolder.refreshLayout.setRefreshing(false);
					}else {
						pageHolder.listView.finishLoadMore();
					}
					boolean needUpdate = false;
					@SuppressWarnings("unchecked")
					Map<String,Object> maps = (Map<String, Object>) data;
					@SuppressWarnings("unchecked")
					ArrayList<NovelDetailInfo> list = (ArrayList<NovelDetailInfo>) maps.get("list");
					// The result map must hold an Integer under "end"; a missing value would throw
					// while unboxing.
					int end = (Integer) maps.get("end");
					// A refresh clears the page even when the new list is empty, so the adapter is
					// notified in that case too.
					if (refresh) {
						pageHolder.items.clear();
						needUpdate = true;
					}
					if (list!=null&&list.size()>0) {
						pageHolder.items.addAll(list);
						needUpdate = true;
					}else {
						AppUtils.showToast(NovelRankDetailActivity.this, R.string.msg_nomore_fail);
					}
					if (needUpdate) {
						pageHolder.adapter.notifyDataSetChanged();
					}
					// Zero marks no further data and stops load-more.
					if (end==0) {
						AppUtils.showToast(NovelRankDetailActivity.this, R.string.msg_nomore_fail);
					}
					// Stored even when 0, which is what stops the next load-more.
					pageHolder.endCursor = end;
					
				}
				
				@Override
				public void onRequestError(RequestError error,
						Map<String, Object> parameters, Map<String, File> files) {
					onLoadFailed(tab, refresh);
					
				}
				
				@Override
				public void onComplete() {
					
				}
				
				@Override
				public void onApiError(ApiError error,
						Map<String, Object> parameters, Map<String, File> files) {
					onLoadFailed(tab, refresh);
					
				}
			});
			novelRankRequest.execute();
		}
	}
	
	/**
	 * Stops the spinner that the request started and leaves items and endCursor unchanged, so a
	 * retry repeats the same request.
	 */
	private void onLoadFailed(int tab, boolean refresh) {
		PageHolder pageHolder = pageHolders[tab];
		if (refresh) {
			pageHolder.refreshLayout.setRefreshing(false);
		} else {
			pageHolder.listView.finishLoadMore();
		}
		Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show();
	}

	private class PageAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the view; the holder keeps it, so instantiateItem can add the same
			// root again later.
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PageHolder pageHolder = pageHolders[position];
			container.addView(pageHolder.root, 0);
			return pageHolder.root;
		}

		@Override
		public int getCount() {
			return TAB_COUNT;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
		
	}
}
