/*
 * Hosts the cartoon home screen: a four-page TouchViewPager with one text tab per page and an
 * image indicator that slides under the selected tab. onCreateView finds the views and queues a
 * one-time pre-draw move of the indicator. onActivityCreated then attaches the adapter and
 * listeners and sets selectedTab, which that pre-draw move reads, so both must run before the
 * first frame. Pages come from a factory that caches one fragment per tab in this fragment's
 * fields. Tab taps and page swipes both end in moveIndicatorTo and a recolor, and page changes
 * also send view and daily-unique analytics events.
 */
package cn.qualelor.cartoon.ui.cartoon;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.tiaoman.StripFragment;
import cn.qualelor.cartoon.ui.base.LazyFragment;
import cn.qualelor.cartoon.ui.novel.NovelHomePagerActivity;
import cn.qualelor.cartoon.ui.rank.RankLabelFragment;
import cn.qualelor.cartoon.util2.EventTracker;

import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.TouchViewPager;
import com.wbtech.ums.UmsAgent;

import java.util.HashMap;

/**
 * 漫画主页
 */
public class HomePageFragment extends LazyFragment {

	AppContext appContext;

	protected ImageButton searchButton;

	/**
	 * Titles indexed by page position; their length sets the adapter's page count and the text
	 * sent in the per-tab analytics map.
	 */
	private String[] tabTitles = new String[] { "条漫", "推荐", "分类", "排行" };

	private TouchViewPager viewPager = null;

	private TabPagerAdapter pagerAdapter = null;

	/**
	 * Index i holds the tab for page i; filled in initViews and read by both listeners, which rely
	 * on this exact pairing of tab to page.
	 */
	private TabHolder tabs[] = new TabHolder[4];

	/**
	 * Tab the indicator currently sits under; moveIndicatorTo animates from it and then replaces
	 * it, so it must be non-null before the first move.
	 */
	private TextView selectedTab = null;

	private ImageView tabIndicator = null;

	ViewTreeObserver treeObserver;


	/**
	 * Each page fragment is created at most once by FragmentFactory and kept in these fields;
	 * recommendFragment is also set from instantiateItem when the manager hands back an existing
	 * instance.
	 */
	StripFragment everyDayFragment;

	RecommendFragment recommendFragment;

	CategoryFragment categoryFragment;

	RankLabelFragment rankFragment;
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setPageName("HomePageFragment");
		appContext = (AppContext) getActivity().getApplicationContext();
	}

	@Override
	public View createContentView() {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragmenthomepage, container,
				false);
		// 初始化
		initViews(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
		// With four pages, a limit of 4 keeps every page attached once it is created.
		viewPager.setOffscreenPageLimit(4);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(new TabPageChangeListener());
		TabClickListener tabClickListener = new TabClickListener();
		for (int i = 0, n = tabs.length; i < n; i++) {
			tabs[i].tabView.setOnClickListener(tabClickListener);
		}
		// The pre-draw listener added in initViews reads selectedTab, so it is set here, before
		// the first frame, to the recommend tab the pager opens on.
		selectedTab = tabs[1].tabView;
		viewPager.setCurrentItem(1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public boolean hasRecommendFragment() {
		return recommendFragment != null;
	}
	
	private void initViews(final View view) {
		// 获取全部view
		viewPager = (TouchViewPager) view.findViewById(R.id.pagerSc);

		tabs[0] = new TabHolder();
		tabs[0].tabId = R.id.txtEveryDay;
		tabs[0].tabView = (TextView) view.findViewById(tabs[0].tabId);
		tabs[1] = new TabHolder();
		tabs[1].tabId = R.id.txtRecommend;
		tabs[1].tabView = (TextView) view.findViewById(tabs[1].tabId);
		tabs[2] = new TabHolder();
		tabs[2].tabId = R.id.txtCategory;
		tabs[2].tabView = (TextView) view.findViewById(tabs[2].tabId);
		tabs[3] = new TabHolder();
		tabs[3].tabId = R.id.txtRank;
		tabs[3].tabView = (TextView) view.findViewById(tabs[3].tabId);

		tabIndicator = (ImageView) view.findViewById(R.id.imgTransTab);
		
		searchButton = (ImageButton) view.findViewById(R.id.main_search_btn);
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Logs the tap to both analytics services before opening NovelHomePagerActivity.
				MobclickAgent.onEvent(getContext(), "event_homepage_cartoon_search_button");
				EventTracker.trackEvent(getContext(), "event_homepage_cartoon_search_button", 0, null);
				Intent i=new Intent(getActivity(),NovelHomePagerActivity.class);
				AppUtils.startActivity(getActivity(), NovelHomePagerActivity.class,i);
				
			}
		});
		treeObserver = view.getViewTreeObserver();
		// This listener runs before the first frame and then removes itself, so the indicator
		// placement happens once, at the first draw, when tab widths are known. Returning true lets
		// the draw go ahead.
		treeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			
			@Override
			public boolean onPreDraw() {
				// 首次绘制前把指示条移到推荐标签下
				moveIndicatorTo(tabs[1].tabView);
				view.getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}
		});
	}

	/**
	 * Reports the inherited visibleToUser flag rather than any load state of the pages.
	 */
	public boolean isLoaded() {
		return visibleToUser;
	}

	@Override
	public void loadData() {
	}

	static class TabHolder {
		public int tabId;

		public TextView tabView;
	}

	private class TabPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Last fragment passed to setPrimaryItem, which is the page the pager treats as current;
		 * read by onPageScrolled.
		 */
		Fragment currentFragment;

		FragmentFactory fragmentFactory;
		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
			fragmentFactory = new FragmentFactory();
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentFactory.createFragment(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The base adapter reuses a fragment the FragmentManager already holds and calls
			// getItem only when none exists, so after a state restore the factory is bypassed;
			// catching the instance here keeps recommendFragment pointing at the live page.
			Object item = super.instantiateItem(container, position);
			if (item instanceof RecommendFragment) {
				recommendFragment = (RecommendFragment) item;
			}
			return item;
		}

		@Override
		public int getCount() {
			return tabTitles.length;
		}

		public Fragment getCurrentFragment() {
			return currentFragment;
		}
		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			super.setPrimaryItem(container, position, object);
			currentFragment = (Fragment) object;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}
	}

	public class FragmentFactory {

		public FragmentFactory() {
			super();
		}

		/**
		 * Returns the cached fragment for positions 0 to 3, creating it on first request, and null
		 * for any other position; getCount limits the adapter to those four.
		 */
		public Fragment createFragment(int position) {
			Fragment fg = null;
			switch (position) {
			case 0:
				if (everyDayFragment == null) {
					everyDayFragment = new StripFragment();
				}
				fg = everyDayFragment;
				break;
			case 1:
				if (recommendFragment == null) {
					recommendFragment = new RecommendFragment();
				}
				fg = recommendFragment;
				break;
			case 2:
				if (categoryFragment == null) {
					categoryFragment = new CategoryFragment();
				}
				fg = categoryFragment;
				break;
			case 3:
				if (rankFragment == null) {
					rankFragment = new RankLabelFragment();
				}
				fg = rankFragment;
				break;
			default:
				break;
			}
			return fg;
		}


	}

	private class TabClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Matches the clicked view by id, highlights that tab and dims the rest. When the page
			// changes, setCurrentItem fires onPageSelected, which moves the indicator again, but
			// selectedTab is already this tab by then, so that second animation runs from and to
			// the same spot.
			for (int i = 0, n = tabs.length; i < n; i++) {
				if (tabs[i].tabId == v.getId()) {
					moveIndicatorTo(tabs[i].tabView);
					tabs[i].tabView.setTextColor(getResources().getColor(
							R.color.update_txt_color));
					viewPager.setCurrentItem(i);
				} else {
					tabs[i].tabView.setTextColor(getResources().getColor(
							R.color.image_chapter_eclipe_color));
				}
			}
		}
	}

	private class TabPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

			// Runs on every scroll frame; while the primary page is the category page, its
			// selection is cleared, so a swipe away from it drops any highlighted choice.
			Fragment fragment = pagerAdapter.getCurrentFragment();
			
			if (fragment instanceof CategoryFragment) {
				CategoryFragment categoryFragment = (CategoryFragment)fragment;
				categoryFragment.clearSelection();
			}
		}

		@Override
		public void onPageSelected(int position) {

			// The category and rank pages also report through trackPvUv under their own event
			// names, on top of the per-tab events below.
			if (position == 2) {

				HashMap<String, String> map = new HashMap<>();
				map.put("进入漫画分类tab页", "进入漫画分类tab页");
				EventTracker.trackPvUv(getActivity(), map, "event_cartoon_class_tab_pv", "event_cartoon_class_tab_uv", 252);
			}

			if (position == 3) {

				HashMap<String, String> map = new HashMap<>();
				map.put("进入漫画排行tab页", "进入漫画排行tab页");
				EventTracker.trackPvUv(getActivity(), map, "event_cartoon_rank_home_pv", "event_cartoon_rank_home_uv", 237);
			}

 			HashMap<String, String> map = new HashMap<>();
 			map.put("首页_漫画_tab", "首页_漫画_tab_" + tabTitles[position]);
 			MobclickAgent.onEvent(getContext(), "event_homepage_cartoon_tab_pv", map);
 			EventTracker.trackEvent(getContext(), "event_homepage_cartoon_tab_pv", 105, map);
			// The unique-visitor event is keyed by position + 1 and event id 105, so the recommend
			// page (position 1) uses key 2. The record time is saved before the event is sent, and
			// once the stored time falls on today, later selections skip it.
			Long currentTime = System.currentTimeMillis();
			if (needsDailyRecord(position + 1, currentTime, 105)) {
				appContext.getApiClient().saveRecordTime(position + 1, currentTime, 105, "default");
 				MobclickAgent.onEvent(getContext(), "event_homepage_cartoon_tab_uv", map);
 				EventTracker.trackEvent(getContext(), "event_homepage_cartoon_tab_uv", 105, map);
 			}
			moveIndicatorTo(tabs[position].tabView);
			for (int i = 0, n = tabs.length; i < n; i++) {
				tabs[i].tabView.setTextColor(getResources().getColor(
						R.color.image_chapter_eclipe_color));
			}
			tabs[position].tabView.setTextColor(getResources().getColor(
					R.color.update_txt_color));
		}
	}

	/**
	 * A stored time of 0 counts as never recorded; otherwise a record is needed only when the
	 * stored time and now fall on different days according to StringUtils.isSameDay.
	 */
	private boolean needsDailyRecord(int tabIndex, Long currentTime, int umsEventId) {
		Long lastTime = appContext.getApiClient().getRecordTime(tabIndex, umsEventId, "default");
		if (lastTime == 0L || !StringUtils.isSameDay(lastTime, currentTime)) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Centers a bar half as wide as the previously selected tab under the target tab. Example: a
	 * previous tab at left 0 with width 200 gives width 100 and baseOffset 50, so from = 0 + 100 -
	 * 50 = 50; a target at left 200 with width 200 gives to = 250. fillAfter keeps the bar at 250
	 * after the 100 ms run, and the next move starts from selectedTab's position.
	 */
	private void moveIndicatorTo(TextView tab) {
		ViewGroup.LayoutParams params = tabIndicator.getLayoutParams();
		int width = selectedTab.getWidth() / 2;
		params.width = width;
		tabIndicator.setLayoutParams(params);
		int baseOffset = width / 2;
		int from = selectedTab.getLeft() + selectedTab.getWidth() / 2
				- baseOffset;
		int to = tab.getLeft() + tab.getWidth() / 2 - baseOffset;
		TranslateAnimation animation = new TranslateAnimation(from, to, 0, 0);
		animation.setDuration(100);
		animation.setFillAfter(true);
		tabIndicator.startAnimation(animation);
		selectedTab = tab;
	}

	public void selectRecommendTab() {
		// Goes through TabClickListener, so it recolors, moves the indicator and switches the
		// pager exactly as a tap would.
		tabs[1].tabView.performClick();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding is reported to UmsAgent as a pause, and showing again as a resume under this
		// fragment's page name.
		if (hidden) {
			UmsAgent.onPause(getActivity());
		} else {
			UmsAgent.onFragmentResume(getActivity(), pageName);
		}
	}

	public void refreshRecommend() {
		
		// Does nothing until the recommend page has been created by the factory or captured by
		// instantiateItem.
		if (recommendFragment != null) {
			recommendFragment.reportVisibleItems();
		}
	}
}
