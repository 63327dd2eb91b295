/*
 * Shows a two-page ViewPager that switches between a comic favorites page (FavorFragment) and a
 * novel collection page (NovelCollectFragment). Above the pager sit a tab strip with a sliding
 * indicator image and a header of edit, edit-complete, download and history buttons.
 * onActivityCreated calls initViews, which builds the adapter and wires the listeners. The adapter
 * gets its pages through FragmentProvider, whose ensure methods create each child once and route
 * its edit and empty-state callbacks back to the header buttons. The editMode flag and
 * currentPosition are shared by header clicks, page changes and child callbacks; each path updates
 * them and passes the mode on to the current child and to an optional outer SelectionListener.
 */
package cn.qualelor.cartoon.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.CollectBook;
import cn.qualelor.cartoon.qcbean.BookHistoryBean;
import cn.qualelor.cartoon.ui.base.LazyFragment;
import cn.qualelor.cartoon.ui.cartoon.CategoryFragment;
import cn.qualelor.cartoon.ui.collect.CollectManager;
import cn.qualelor.cartoon.ui.collect.FavorFragment;
import cn.qualelor.cartoon.ui.collect.NovelCollectFragment;
import cn.qualelor.cartoon.ui.download.OffLineDownLoadActivity;
import cn.qualelor.cartoon.common.AppUtils;

import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.TouchViewPager;

import java.util.ArrayList;
import java.util.List;

public class FragmentCollect extends LazyFragment implements View.OnTouchListener {

	/**
	 * The pager's page count comes from this array's length, but the holder arrays below are fixed
	 * at two entries, so the three must stay the same size.
	 */
	private String[] tabTitles = {"漫画","小说"};
	private TouchViewPager viewPager;

	/**
	 * Null until ensureCartoonFragment creates it or instantiateItem assigns a page the fragment
	 * manager restored; most methods go through the ensure call before using it.
	 */
	FavorFragment cartoonFragment;
	NovelCollectFragment novelFragment;
	private ImageView cartoonRedPoint;
	private ImageView novelRedPoint;
	private ImageView editButton;
	private ImageView downloadButton;
	private ImageView historyButton;
	private TextView editCompleteView;
	/**
	 * Turned on by the edit button or by a child callback, and reset to false on every page
	 * selection.
	 */
	private boolean editMode = false;
	private CollectPagerAdapter pagerAdapter;
	AppContext appContext;

	private class CollectPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
		FragmentProvider provider = new FragmentProvider();

		public CollectPagerAdapter(android.support.v4.app.FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return provider.getFragment(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A page that the fragment manager still holds (this tab or its activity made again)
			// comes back by its tag without getItem, so the fields take the page shown.
			Object page = super.instantiateItem(container, position);
			// getCount is 2, so only positions 0 and 1 arrive here, and any position other than 0
			// is cast to the novel page type.
			if (position == 0) {
				cartoonFragment = (FavorFragment) page;
			} else {
				novelFragment = (NovelCollectFragment) page;
			}
			return page;
		}

		@Override
		public int getCount() {
			return tabTitles.length;
		}

		/**
		 * The page last passed to setPrimaryItem; it stays null until the pager first lays out its
		 * pages.
		 */
		Fragment currentFragment;

		public Fragment getCurrentFragment() {
			return currentFragment;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			currentFragment = (Fragment) object;
			super.setPrimaryItem(container, position, object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}
	}

	/**
	 * Pairs a tab's view id with its FrameLayout; the array index is the same as the pager
	 * position.
	 */
	class LayoutHolder {
		public int layoutId;
		public FrameLayout layout;
	}

	LayoutHolder cartoonTabHolders[] = new LayoutHolder[2];

	/**
	 * Changed only in onPageSelected and starts at 0; it decides which child the edit-mode calls
	 * and refreshes go to.
	 */
	private int currentPosition;

	class TextHolder {
		public int textId;
		public TextView textView;
	}

	TextHolder tabTextHolders[] = new TextHolder[2];

	private FrameLayout cartoonLayout;
	private ImageView indicatorView;

	/**
	 * 页面初始化。
	 * 
	 * @param views
	 */
	private void initViews(View views) {
		// The pages are added to the fragment manager that holds this fragment, not to a child
		// manager.
		pagerAdapter = new CollectPagerAdapter(getFragmentManager());
		viewPager = (TouchViewPager) views
				.findViewById(R.id.collect_viewpage);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(new PageChangeListener());
		cartoonRedPoint = (ImageView) views
				.findViewById(R.id.cartoon_redpoint);
		novelRedPoint = (ImageView) views.findViewById(R.id.novel_redpoint);
		cartoonTabHolders[0] = new LayoutHolder();
		cartoonTabHolders[0].layoutId = R.id.cartoon_layout;
		cartoonTabHolders[0].layout = (FrameLayout) views
				.findViewById(cartoonTabHolders[0].layoutId);
		cartoonTabHolders[1] = new LayoutHolder();
		cartoonTabHolders[1].layoutId = R.id.novel_layout;
		cartoonTabHolders[1].layout = (FrameLayout) views
				.findViewById(cartoonTabHolders[1].layoutId);

		tabTextHolders[0] = new TextHolder();
		tabTextHolders[0].textId = R.id.cartoon_txt;
		tabTextHolders[0].textView = (TextView) views
				.findViewById(tabTextHolders[0].textId);
		tabTextHolders[1] = new TextHolder();
		tabTextHolders[1].textId = R.id.novel_txt;
		tabTextHolders[1].textView = (TextView) views
				.findViewById(tabTextHolders[1].textId);

		indicatorView = (ImageView) views
				.findViewById(R.id.collect_imgTransTab);
		editButton = (ImageView) views.findViewById(R.id.editor_btn);
		downloadButton = (ImageView) views
				.findViewById(R.id.download_btn);
		historyButton = (ImageView) views
				.findViewById(R.id.history_btn);
		editCompleteView = (TextView) views
				.findViewById(R.id.edit_complete);
		// Entering edit mode swaps the edit button for the edit-complete text, hides download and
		// history, and only then notifies the current child, so the new flag value is the one
		// sent.
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editButton.setVisibility(View.GONE);
				editCompleteView.setVisibility(View.VISIBLE);
				downloadButton.setVisibility(View.GONE);
				historyButton.setVisibility(View.GONE);
				editMode = true;
				notifyCurrentChanged();
			}
		});
		editCompleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editButton.setVisibility(View.VISIBLE);
				editCompleteView.setVisibility(View.GONE);
				downloadButton.setVisibility(View.VISIBLE);
				historyButton.setVisibility(View.VISIBLE);
				editMode = false;
				notifyCurrentChanged();
			}
		});
		historyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.startActivity(getActivity(), HistoryForcartoonAndNovelActivity.class);
			}
		});
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.startActivity(getActivity(),
						OffLineDownLoadActivity.class);
			}
		});

		// Before layout the tab width is 0 and animateTabIndicator returns false, so this pre-draw
		// check retries on each frame until it succeeds. After that, preDrawDone stays true and
		// each later pass only returns true so drawing goes on.
		treeObserver = views.getViewTreeObserver();
		treeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					public boolean onPreDraw() {

						// 布局完成前宽度为0，直到指示条定位成功
						if (!preDrawDone)
							preDrawDone = animateTabIndicator(
									cartoonTabHolders[0].layout, 0);
						return true;
					}
				});

	}

	ViewTreeObserver treeObserver;
	boolean preDrawDone = false;
	private SelectionListener selectionListener;

	public boolean hasCartoonFragment() {
		return cartoonFragment != null;
	}

	/**
	 * Maps a pager position to its child, creating it on first use; any position other than 0 or 1
	 * yields null.
	 */
	public class FragmentProvider {
		public Fragment getFragment(int position) {
			LazyFragment fragment = null;
			switch (position) {

			case 0:
				ensureCartoonFragment();
				fragment = cartoonFragment;
				break;
			case 1:
				ensureNovelFragment();
				fragment = novelFragment;
				break;
			}
			return fragment;
		}

	}

	/**
	 * Compares the clicked view's id with each tab text id. The match gets the highlight color,
	 * the indicator slides to it and the pager moves there; every other tab gets the dim color.
	 */
	private class TabClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int count = tabTextHolders.length;
			// 文本颜色提醒。
			for (int i = 0; i < count; i++) {
				if (tabTextHolders[i].textId == v.getId()) {
					animateTabIndicator(cartoonTabHolders[i].layout, i);
					tabTextHolders[i].textView.setTextColor(getResources().getColor(
							R.color.update_txt_color));
					viewPager.setCurrentItem(i);
				} else {
					tabTextHolders[i].textView.setTextColor(getResources()
							.getColor(R.color.image_chapter_eclipe_color));
				}
			}
		}
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Runs on every scroll frame; the current page has its selection cleared only when it
			// is a CategoryFragment.
			Fragment fragment = pagerAdapter.getCurrentFragment();
			if (fragment instanceof CategoryFragment) {
				((CategoryFragment) fragment).clearSelection();
			}
		}

		@Override
		public void onPageSelected(int position) {
			// Sends an analytics event when the newly shown page has nothing to show: on page 0
			// when the local comic collect query returns null or an empty list, and on the other
			// page when the book history from the api client is null or empty.
			if (position == 0) {
				List<CollectBook> datalist = CollectManager.queryLocalCollects(
						appContext, appContext.getUserId(), 0);
				if (datalist != null) {
					if (datalist.size() == 0) {
						MobclickAgent.onEvent(getActivity(),
								"event_collection_recommend_cartoon");
					}
				} else {
					MobclickAgent.onEvent(getActivity(),
							"event_collection_recommend_cartoon");
				}
			} else {
				ArrayList<BookHistoryBean> novelData = appContext
						.getApiClient().getBookHistory(appContext.getUserId());
				if (novelData != null) {
					if (novelData.size() == 0) {
						MobclickAgent.onEvent(getActivity(),
								"event_collection_recommend_novel");
					}
				} else {
					MobclickAgent.onEvent(getActivity(),
							"event_collection_recommend_novel");
				}
			}
			// Selecting a page always leaves edit mode, and refreshCurrentTab sends false to the
			// new child, creating it if needed and resetting the header buttons.
			currentPosition = position;
			editMode = false;
			refreshCurrentTab();
			// The index argument only chooses which tab text animateTabIndicator colors; the loop
			// below then dims every tab and highlights position, so the final colors follow the
			// page shown.
			animateTabIndicator(cartoonTabHolders[position].layout, 0);

			for (int i = 0; i < tabTextHolders.length; i++) {

				tabTextHolders[i].textView.setTextColor(getResources().getColor(
						R.color.image_chapter_eclipe_color));
			}
			tabTextHolders[position].textView.setTextColor(
					getResources().getColor(
					R.color.update_txt_color));

		}
	}

	public void setSelectionListener(SelectionListener listener) {
		this.selectionListener = listener;
	}

	public interface SelectionListener {
		/**
		 * 当编辑模式切换时.
		 * 
		 * @param edit
		 *            true编辑模式/false非编辑模式
		 */
		public void onSelectionChanged(boolean edit);
	}

	View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("FragmentCollect");
		appContext = (AppContext) getActivity()
				.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_collect_old,
				container, false);
		// onTouch returns true, so touches that reach the root view are consumed there and do not
		// pass to views behind this fragment.
		rootView.setOnTouchListener(this);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// initViews needs rootView, so it runs here, after onCreateView has inflated it.
		super.onActivityCreated(savedInstanceState);
		initViews(rootView);
		TabClickListener tabClickListener = new TabClickListener();
		for (int i = 0, count = tabTextHolders.length; i < count; i++) {
			TextHolder holder = tabTextHolders[i];
			holder.textView.setOnClickListener(tabClickListener);
		}
		// animateTabIndicator reads this field as the tab the indicator currently sits under. The
		// pre-draw listener added in initViews runs later on the UI thread, so setting it after
		// initViews is still in time.
		cartoonLayout = cartoonTabHolders[0].layout;

	}

	/**
	 * 使切换后，tabIndivator的图片显示
	 * 
	 * @param selectedlayout
	 * @param index
	 * @return 布局宽度为0时返回false
	 */
	private boolean animateTabIndicator(FrameLayout selectedlayout, int index) {
		// The indicator is sized to half the current tab's width and slides from the centre of
		// cartoonLayout to the centre of selectedlayout. With 300 px tabs at left 0 and left 300,
		// width is 150, fromXDelta is 0+150-75=75 and toXDelta is 300+150-75=375. fillAfter keeps
		// it at the end point, and cartoonLayout then becomes the selected tab so the next move
		// starts there. In the first pre-draw call both layouts are the same, so from equals to
		// and the indicator is only sized and placed.
		boolean result = true;
		ViewGroup.LayoutParams params = indicatorView.getLayoutParams();
		if (cartoonLayout.getWidth() == 0) {
			result = false;
		} else {

			int width = cartoonLayout.getWidth() / 2;
			params.width = width;
			indicatorView.setLayoutParams(params);

			int fromXDelta = cartoonLayout.getLeft()
					+ cartoonLayout.getWidth() / 2 - width / 2;
			int toXDelta = selectedlayout.getLeft()
					+ selectedlayout.getWidth() / 2 - width / 2;

			TranslateAnimation animation = new TranslateAnimation(fromXDelta,
					toXDelta, 0, 0);
			animation.setDuration(100);
			animation.setFillAfter(true);
			indicatorView.startAnimation(animation);
			cartoonLayout = selectedlayout;
			tabTextHolders[index].textView.setTextColor(getResources().getColor(
					R.color.update_txt_color));

		}
		return result;
	}

	/**
	 * Consumes every touch delivered to the root view; no event is inspected.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return true;
	}

	/**
	 * 设置漫画收藏红点是否显示
	 *
	 * @param visible
	 */
	public void setCartoonRedPointVisible(boolean visible) {
		// Does nothing before initViews has found the views. Hiding uses INVISIBLE, so the dot
		// keeps its space in the layout.
		if (cartoonRedPoint != null) {
			if (visible) {
				cartoonRedPoint.setVisibility(View.VISIBLE);
			} else {
				cartoonRedPoint.setVisibility(View.INVISIBLE);
			}

		}
	}

	/**
	 * 设置小说收藏红点是否显示
	 *
	 * @param visible
	 */
	public void setNovelRedPointVisible(boolean visible) {
		// Unlike the comic dot, hiding here uses GONE, which removes the dot from the layout.
		if (cartoonRedPoint != null) {
			if (visible) {
				novelRedPoint.setVisibility(View.VISIBLE);
			} else {
				novelRedPoint.setVisibility(View.GONE);
			}

		}
	}

	@Override
	public void loadData() {
		// Moves the pager to the first page and highlights that tab's text.
		viewPager.setCurrentItem(0);
		tabTextHolders[0].textView.setTextColor(getResources()
				.getColor(R.color.update_txt_color));
	}

	@Override
	public View createContentView() {
		return null;
	}

	/**
	 * Unlike notifyCurrentChanged, this creates the current child if needed. The ensure call also
	 * resets the header buttons from the child's data state before the mode is sent.
	 */
	public void refreshCurrentTab() {
		if (selectionListener != null) {
			selectionListener.onSelectionChanged(editMode);
		}
		switch (currentPosition) {
		case 0:
			ensureCartoonFragment();
			cartoonFragment.setEditMode(editMode);
			break;
		case 1:
			ensureNovelFragment();
			novelFragment.setEditMode(editMode);
			break;
		}
	}

	/**
	 * Does not create the child, so the child for currentPosition must already exist when this
	 * runs.
	 */
	protected void notifyCurrentChanged() {
		if (selectionListener != null) {
			selectionListener.onSelectionChanged(editMode);
		}
		switch (currentPosition) {
		case 0:
			cartoonFragment.setEditMode(editMode);
			break;
		case 1:
			novelFragment.setEditMode(editMode);
			break;
		}
	}

	/**
	 * Acts only when edit mode is on, so repeated calls send a single false to the listener and
	 * child.
	 */
	public void resetEditMode() {
		if (editMode) {
			editMode = false;
			notifyCurrentChanged();
		}
	}

	/**
	 * Only the collect tab menu id does anything, and only while the comic page is shown; it
	 * reloads the comic favorites through loadFavorites(0, true).
	 */
	public void onTabMenuClicked(int resourceId) {
		switch (resourceId) {
		case R.id.tab_collect_Layout:
			if (currentPosition == 0) {
				ensureCartoonFragment();
				cartoonFragment.loadFavorites(0, true);
			}
			break;
		}
	}

	/**
	 * Reloads whichever child matches currentPosition, creating it first if needed.
	 */
	public void refreshCurrentFragment() {
		if (currentPosition == 0) {
			ensureCartoonFragment();
			cartoonFragment.loadFavorites(0, true);
		} else {
			ensureNovelFragment();
			novelFragment.loadFirstPage();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * The child and its two listeners are created only once. Every call then resets the header:
	 * the edit button is shown only when the child reports data, edit-complete is hidden, and
	 * download and history are shown.
	 */
	private void ensureCartoonFragment() {
		if (cartoonFragment == null) {
			cartoonFragment = new FavorFragment();
			cartoonFragment
					.setSelectionListener(new FavorFragment.SelectionListener() {

						@Override
						public void onSelectionChanged(boolean edit) {
							// Only entering edit mode changes the header here; leaving it updates
							// the flag and the outer listener but leaves the buttons as they are.
							if (edit) {
								editButton.setVisibility(View.GONE);
								editCompleteView.setVisibility(View.VISIBLE);
								historyButton.setVisibility(View.GONE);
								downloadButton.setVisibility(View.GONE);
							}
							editMode = edit;

							if (selectionListener != null) {
								selectionListener.onSelectionChanged(edit);
							}
						}
					});
			cartoonFragment
					.setEmptyListener(new FavorFragment.EmptyStateListener() {

						@Override
						public void onEmptyStateChanged(boolean empty) {
							// Download and history are shown first, and then hidden again when the
							// list has items and edit mode is on, so in edit mode they stay
							// hidden. An empty list hides both edit controls.
							downloadButton.setVisibility(View.VISIBLE);
							historyButton.setVisibility(View.VISIBLE);
							if (empty) {
								editButton.setVisibility(View.GONE);
								editCompleteView.setVisibility(View.GONE);
							} else {
								if (!editMode) {
									editButton.setVisibility(View.VISIBLE);
									editCompleteView.setVisibility(View.GONE);
								} else {
									historyButton.setVisibility(View.GONE);
									downloadButton.setVisibility(View.GONE);
								}
							}

						}

					});
		}
		if (cartoonFragment.isHasData()) {
			editButton.setVisibility(View.VISIBLE);
			editCompleteView.setVisibility(View.GONE);
			downloadButton.setVisibility(View.VISIBLE);
			historyButton.setVisibility(View.VISIBLE);
		} else {
			editButton.setVisibility(View.GONE);
			editCompleteView.setVisibility(View.GONE);
			downloadButton.setVisibility(View.VISIBLE);
			historyButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Follows the same pattern as ensureCartoonFragment, but each change to the edit controls is
	 * made only when the novel page is current (currentPosition != 0), so novel callbacks do not
	 * overwrite the comic page's header. Visibility is checked before it is set.
	 */
	private void ensureNovelFragment() {
		if (novelFragment == null) {
			novelFragment = new NovelCollectFragment();
			novelFragment
					.setEditModeListener(new NovelCollectFragment.EditModeListener() {

						@Override
						public void onEditModeChanged(boolean edit) {
							// The flag is updated even while page 0 is shown, although the header
							// buttons are then left alone.
							editMode = edit;
							if (edit) {
								if (currentPosition != 0) {
									editButton.setVisibility(View.GONE);
									editCompleteView.setVisibility(View.VISIBLE);
									historyButton.setVisibility(View.GONE);
									downloadButton.setVisibility(View.GONE);
								}

							}
							if (selectionListener != null) {
								selectionListener.onSelectionChanged(edit);
							}
						}
					});
			novelFragment
					.setEmptyListener(new NovelCollectFragment.EmptyListener() {

						@Override
						public void onEmptyChanged(boolean empty) {
							// Download and history come back whenever the novel empty state
							// changes, and are hidden again below only when the list has items and
							// edit mode is on.
							if (historyButton.getVisibility() == View.GONE) {
								historyButton.setVisibility(View.VISIBLE);
							}
							if (downloadButton.getVisibility() == View.GONE) {
								downloadButton.setVisibility(View.VISIBLE);
							}
							if (empty) {
								if (currentPosition != 0) {
									if (editButton.getVisibility() == View.VISIBLE) {
										editButton.setVisibility(View.GONE);
									}
									if (editCompleteView.getVisibility() == View.VISIBLE) {
										editCompleteView
												.setVisibility(View.GONE);
									}
								}

							} else {
								if (!editMode) {
									if (currentPosition != 0) {
										if (editButton.getVisibility() == View.GONE) {
											editButton.setVisibility(View.VISIBLE);
										}
										if (editCompleteView.getVisibility() == View.VISIBLE) {
											editCompleteView
													.setVisibility(View.GONE);
										}
									}

								} else {
									if (historyButton.getVisibility() == View.VISIBLE) {
										historyButton
												.setVisibility(View.GONE);
									}
									if (downloadButton.getVisibility() == View.VISIBLE) {
										downloadButton
												.setVisibility(View.GONE);
									}
								}
							}
						}

					});
		}
		// With novel data, the edit button returns only outside edit mode and off page 0. Without
		// data, both edit controls are hidden off page 0, and download and history are shown
		// either way.
		if (novelFragment.hasCollectData()) {
			if (downloadButton.getVisibility() == View.GONE) {
				downloadButton.setVisibility(View.VISIBLE);
			}
			if (historyButton.getVisibility() == View.GONE) {
				historyButton.setVisibility(View.VISIBLE);
			}
			if (!editMode && currentPosition != 0) {
				if (editButton.getVisibility() == View.GONE) {
					editButton.setVisibility(View.VISIBLE);
				}

				if (editCompleteView.getVisibility() == View.VISIBLE) {
					editCompleteView.setVisibility(View.GONE);
				}

			}
		} else {
			if (downloadButton.getVisibility() == View.GONE) {
				downloadButton.setVisibility(View.VISIBLE);
			}
			if (historyButton.getVisibility() == View.GONE) {
				historyButton.setVisibility(View.VISIBLE);
			}
			if (currentPosition != 0) {
				if (editButton.getVisibility() == View.VISIBLE) {
					editButton.setVisibility(View.GONE);
				}

				if (editCompleteView.getVisibility() == View.VISIBLE) {
					editCompleteView.setVisibility(View.GONE);
				}

			}

		}

	}

}
