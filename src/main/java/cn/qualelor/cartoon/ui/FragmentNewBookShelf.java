/*
 * Bookshelf screen with four pages in a ViewPager, indexed 0–3: favorites, colleague favorites,
 * history and downloads. Page swipes end in onPageSelected, which records currentPage, turns edit
 * mode off on the newly selected page, slides the arrow under its tab and recolors the tab labels.
 * Edit mode is held here and applyEditMode pushes it only to the current page's fragment. The host
 * Activity must implement EditModeListener and is told when editing ends. A page is reloaded on
 * resume or selection only while CollectManager reports it as not yet refreshed.
 */
package cn.qualelor.cartoon.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.collect.CollectManager;
import cn.qualelor.cartoon.ui.collect.FavorFragment;
import cn.qualelor.cartoon.ui.collect.HistoryFragment;

import com.viewpagerindicator.TouchViewPager;

/**
 * 书架fragment
 */
public class FragmentNewBookShelf extends BaseFragment {

	/**
	 * Guards the tabUpdater registration so it happens once per fragment instance, even when
	 * onCreateView runs again after the view is recreated.
	 */
	protected boolean initialized;
	boolean editMode = false;

	private TextView downloadTab;
	private View infoExtraLayout;
	private TextView downloadTotalText;

	TouchViewPager pager = null;
	private TabPagerAdapter adapter = null;
	private ImageView arrow = null;
	/**
	 * Tab layout the arrow currently sits under; moveIndicatorTo animates from its center and then
	 * replaces it.
	 */
	View selectedTab = null;
	/**
	 * Index 0–3 of the visible page; applyEditMode and refreshCurrentFragment both dispatch on it.
	 */
	private int currentPage = 0;
	boolean tabMoved = false;

	View favorLayout;
	View colleaguesLayout;
	View historyLayout;
	View downloadLayout;

	private CheckBox deleteCheckBox;
	private ImageView editIcon;
	private TextView editComplete;

	private TextView favorTab;
	private TextView colleaguesTab;
	private TextView historyTab;
	public EditModeListener listener;

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	/**
	 * 重写onCreateView方法，返回一个View对象。
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setPageName("FragmentNewBookShelf");
		View view = inflater.inflate(R.layout.fg_bookshelf, container, false);
		adapter = new TabPagerAdapter(getFragmentManager());
		pager = (TouchViewPager) view.findViewById(R.id.pagerBookShelf);
		arrow = (ImageView) view.findViewById(R.id.bookshelf_arrow);
		favorLayout = view.findViewById(R.id.favor_layout);// 收藏的布局
		colleaguesLayout = view.findViewById(R.id.colleagues_favor_layout);
		historyLayout = view.findViewById(R.id.history_layout);
		downloadLayout = view.findViewById(R.id.download_layout);
		infoExtraLayout = view.findViewById(R.id.infoExtraLayout);
		downloadTotalText = (TextView) view
				.findViewById(R.id.downloadbook_total_txt);
		editIcon = (ImageView) view.findViewById(R.id.edit_icon);
		editIcon.setVisibility(View.GONE);
		editComplete = (TextView) view.findViewById(R.id.edit_complete);
		editComplete.setVisibility(View.GONE);
		deleteCheckBox = (CheckBox) view.findViewById(R.id.bookshelf_delete);
		deleteCheckBox.setVisibility(View.GONE);
		favorTab = (TextView) view.findViewById(R.id.favor_img);
		colleaguesTab = (TextView) view.findViewById(R.id.favor_colleagues);
		historyTab = (TextView) view.findViewById(R.id.favor_history);
		downloadTab = (TextView) view.findViewById(R.id.favor_download);

		if (!initialized) {
			CollectManager.tabUpdater.register(1, new ComicStateObserver(this), null);
			CollectManager.tabUpdater.register(2, new OtherStateObserver(this), null);
			initialized = true;
		}

		view.getViewTreeObserver().addOnPreDrawListener(
				new ShelfPreDrawListener(this));

		return view;

	}

	// 绑定宿主Activity作为编辑状态监听
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host Activity does not implement
		// EditModeListener.
		listener = (EditModeListener) activity;
	}

	// 页面恢复时刷新当前列表
	@Override
	public void onResume() {
		super.onResume();
		refreshCurrentFragment();
	}

	// 初始化分页与各个标签的监听
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 设置缓存页面数
		pager.setOffscreenPageLimit(3);
		// With four pages, the offscreen limit of 3 set just above means no page fragment is
		// dropped when switching tabs.
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new TabPageChangeListener());

		favorLayout.setOnClickListener(new FavorTabClickListener(this));
		colleaguesLayout.setOnClickListener(new ColleaguesTabClickListener(this));
		historyLayout.setOnClickListener(new HistoryTabClickListener(this));
		downloadLayout.setOnClickListener(new DownloadTabClickListener(this));
		deleteCheckBox.setOnCheckedChangeListener(new DeleteCheckedChangeListener(this));
		editIcon.setOnClickListener(new EditIconClickListener(this));
		editComplete.setOnClickListener(new EditCompleteClickListener(this));

		currentPage = 0;
		pager.setCurrentItem(0);
		selectedTab = favorLayout;

		// Each page fragment is reached through its static getInstance or newInstance call with a
		// fixed tag; the same calls appear in applyEditMode and FragmentFactory.
		FavorFragment.getInstance("Favor").setSelectionListener(new FavorPageCallback(this));
		ColleaguesFavorFragment.getInstance("ColleaguesFavor").setCallback(
				new ColleaguesPageCallback(this));
		HistoryFragment.newInstance("History").setEditModeListener(
				new HistoryPageCallback(this));
		DownloadFragment.getInstance("DownLoad").setCallback(
				new DownloadPageCallback(this));

		FavorFragment.getInstance("Favor").setEmptyListener(new FavorPageListener(this));
		ColleaguesFavorFragment.getInstance("ColleaguesFavor")
				.setListener(new ColleaguesPageListener(this));
		HistoryFragment.newInstance("History").setEmptyStateListener(new HistoryPageListener(this));
		DownloadFragment.getInstance("DownLoad").setListener(new DownloadPageListener(this));

		// Loads the first page directly. Like every refresh, it is skipped if CollectManager
		// already marks the page as refreshed or the fragment is not yet added.
		refreshFragment(currentPage);
	}

	public void cancelEdit() {
		editMode = false;
		applyEditMode();
	}

	public void enterEdit() {
		editMode = true;
		applyEditMode();
	}

	/**
	 * Only the current page's fragment receives the flag, so currentPage must be set before this
	 * is called; an index outside 0–3 does nothing.
	 */
	protected void applyEditMode() {
		switch (currentPage) {
		case 0:
			FavorFragment.getInstance("Favor").setEditMode(editMode);
			break;
		case 1:
			ColleaguesFavorFragment.getInstance("ColleaguesFavor")
					.setEditMode(editMode);
			break;
		case 2:
			HistoryFragment.newInstance("History").setEditMode(editMode);
			break;
		case 3:
			DownloadFragment.getInstance("DownLoad").setEditMode(editMode);
			break;
		}
	}

	public void onTabClicked(int viewId) {
		switch (viewId) {
		case R.id.tab_bookshelfLayout:
			Log.d(mPageName, "tab_bookshelfLayout");
			break;
		}
	}

	/**
	 * INVISIBLE keeps the info row's space in the layout, so hiding the total does not shift the
	 * views around it.
	 */
	public void setDownloadTotal(boolean visible, long totalSize) {
		if (visible) {
			infoExtraLayout.setVisibility(View.VISIBLE);
			String readableSize = FileUtils.formatSize(totalSize);
			downloadTotalText.setText(readableSize);
		} else {
			infoExtraLayout.setVisibility(View.INVISIBLE);
		}

	}

	public void uncheckAll() {
		deleteCheckBox.setChecked(false);
	}

	protected boolean isEditMode() {
		return editMode;
	}

	/**
	 * uncheckAll clears the delete checkbox first; cancelEdit then turns edit mode off and pushes
	 * false to the current page.
	 */
	public void exitEditIfActive() {
		if (isEditMode()) {
			uncheckAll();
			editMode = false;
			cancelEdit();
		}
	}

	public boolean refreshCurrentFragment() {
		return refreshFragment(currentPage);
	}

	/**
	 * Refreshes only when CollectManager says the page is stale and its fragment is attached, and
	 * marks the page only when the fragment's call returns true. For page 1 the result is not
	 * captured, so refreshed stays false, the page is never marked and the method returns false.
	 */
	protected boolean refreshFragment(int page) {
		boolean refreshed = false;
		if (!CollectManager.isRefreshed(page) && FragmentFactory.createFragment(page).isAdded()) {
			Fragment fragment = FragmentFactory.createFragment(page);
			switch (page) {
			case 0:
				refreshed = ((FavorFragment) fragment).loadFavorites(0, true);
				break;
			case 1:
				((ColleaguesFavorFragment) fragment).refresh();
				break;
			case 2:
				refreshed = ((HistoryFragment) fragment).refreshData();
				break;
			case 3:
				refreshed = ((DownloadFragment) fragment).refresh();
				break;
			}
			if (refreshed) {
				CollectManager.setRefreshed(page, true);
			}
		}
		return refreshed;
	}

	private void moveIndicatorTo(View currentTab) {
		// Both ends are the tab center minus half the arrow width. For example, with an arrow 40
		// wide, an old tab at left 0 with width 200 gives 100 − 20 = 80, and a new tab at left 200
		// gives 300 − 20 = 280, so the arrow slides from 80 to 280.
		int offset = (selectedTab.getLeft() + selectedTab.getWidth() / 2)
				- arrow.getWidth() / 2;
		int toX = (currentTab.getLeft() + currentTab.getWidth() / 2)
				- arrow.getWidth() / 2;
		TranslateAnimation animation = new TranslateAnimation(offset, toX, 0, 0);
		animation.setDuration(100);
		// fillAfter keeps the arrow at its end position after the 100 ms animation, because the
		// animation does not move the view itself.
		animation.setFillAfter(true);
		arrow.startAnimation(animation);
		selectedTab = currentTab;
		// tabMoved records that the animation has started at least once from a non-zero offset.
		if (offset != 0) {
			tabMoved = true;
		}
		// The selected tab gets the highlight color and the other three get the plain bookshelf
		// color.
		if (currentTab == favorLayout) {
			favorTab.setTextColor(getResources().getColor(R.color.new_homepage_title_more));
			colleaguesTab.setTextColor(getResources().getColor(R.color.bookshelf_title));
			historyTab.setTextColor(getResources().getColor(R.color.bookshelf_title));
			downloadTab.setTextColor(getResources().getColor(R.color.bookshelf_title));
		} else {
			if (currentTab == colleaguesLayout) {
				favorTab.setTextColor(getResources().getColor(R.color.bookshelf_title));
				colleaguesTab.setTextColor(getResources().getColor(R.color.new_homepage_title_more));
				historyTab.setTextColor(getResources().getColor(R.color.bookshelf_title));
				downloadTab.setTextColor(getResources().getColor(R.color.bookshelf_title));
			} else {
				if (currentTab == historyLayout) {
					favorTab.setTextColor(getResources().getColor(R.color.bookshelf_title));
					colleaguesTab.setTextColor(getResources().getColor(R.color.bookshelf_title));
					historyTab.setTextColor(getResources().getColor(R.color.new_homepage_title_more));
					downloadTab.setTextColor(getResources().getColor(R.color.bookshelf_title));
				}else if(currentTab == downloadLayout){
					favorTab.setTextColor(getResources().getColor(R.color.bookshelf_title));
					colleaguesTab.setTextColor(getResources().getColor(R.color.bookshelf_title));
					historyTab.setTextColor(getResources().getColor(R.color.bookshelf_title));
					downloadTab.setTextColor(getResources().getColor(R.color.new_homepage_title_more));
				}
			}
		}
	}

	private static class FragmentFactory {
		/**
		 * Maps a page index to its fragment; any index outside 0–3 returns null.
		 */
		public static Fragment createFragment(int selectedTab) {
			Fragment fragment = null;

			switch (selectedTab) {
			case 0:
				fragment = FavorFragment.getInstance("Favor");
				break;
			case 1:
				fragment = ColleaguesFavorFragment.getInstance("ColleaguesFavor");
				break;
			case 2:
				fragment = HistoryFragment.newInstance("History");
				break;
			case 3:
				fragment = DownloadFragment.getInstance("DownLoad");
				break;
			}

			return fragment;
		}
	}

	private class TabPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

		public TabPagerAdapter(android.support.v4.app.FragmentManager fm) {
			super(fm);
		}

		// 返回指定位置的fragment
		@Override
		public Fragment getItem(int pos) {
			return FragmentFactory.createFragment(pos);
		}

		// 页面总数
		@Override
		public int getCount() {
			// This fixed count must match the four cases in FragmentFactory, applyEditMode and
			// refreshFragment.
			return 4;
		}

	}

	private class TabPageChangeListener implements ViewPager.OnPageChangeListener {

		// 滑动状态变化
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		// 页面滑动中
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		// 页面选中
		@Override
		public void onPageSelected(int selected) {
			
			// Each branch sets currentPage before applyEditMode, so edit mode is cleared on the
			// newly selected page rather than the previous one.
			if (selected == 0) {
				currentPage = 0;
				editMode = false;
				applyEditMode();
				uncheckAll();
				moveIndicatorTo(favorLayout);
			} else if (selected == 1) {
				currentPage = 1;
				editMode = false;
				applyEditMode();
				uncheckAll();
				moveIndicatorTo(colleaguesLayout);
			} else if (selected == 2) {
				currentPage = 2;
				editMode = false;
				applyEditMode();
				uncheckAll();
				moveIndicatorTo(historyLayout);
			} else if (selected == 3) {
				currentPage = 3;
				editMode = false;
				applyEditMode();
				uncheckAll();
				moveIndicatorTo(downloadLayout);
			}
			// After the branches, the host is told editing is off, cancelEdit repeats the reset,
			// and the selected page is refreshed if stale. An index outside 0–3 skips the branches
			// but still runs these steps.
			if (listener != null) {
				listener.onEditModeChanged(false);
			}
			cancelEdit();
			refreshFragment(selected);
		}
	}

	/**
	 * Implemented by the host Activity; onEditModeChanged receives false whenever the page
	 * changes.
	 */
	interface EditModeListener {
		void onEditModeChanged(boolean editable);
	}
}
