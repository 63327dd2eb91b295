/*
 * Shows the signed-in user's followed content as two swipeable pages with a tab bar above them:
 * page 0 holds works and page 1 holds followed "gods". initViews builds both pages up front
 * through setupPage and gives their prebuilt views to FocusPagerAdapter. Tab clicks, swipes and
 * the first window focus all go through selectTab, moveIndicator and updateTabColor, which share
 * currentTab and the indicator animation. loadWorks and loadGods fetch pages from the server into
 * the shared lists, and each stores the returned "end" as the start of the next pull-up load. The
 * checkbox state in checked is pushed only into the adapter of the current tab.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.adapter.FansAdapter;
import cn.qualelor.cartoon.adapter.ListAdapter;
import cn.qualelor.cartoon.adapter.WorksAdapter;
import cn.qualelor.cartoon.bean.SquareGod;
import cn.qualelor.cartoon.loader.GodsRequest;
import cn.qualelor.cartoon.loader.WorksRequest;
import cn.qualelor.cartoon.model.ApiError;
import cn.qualelor.cartoon.model.ComicItem;
import cn.qualelor.cartoon.model.Work;
import cn.qualelor.cartoon.util.ApiRequest;
import cn.qualelor.cartoon.common.AppUtils;

import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.viewpagerindicator.TouchViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 广场 我的关注
 */
public class SquareMyFoucusActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	private static final int PAGE_COUNT = 2;
	private TouchViewPager pager;
	private TextView themeTab, dashenTab;
	private TextView[] tabs = new TextView[PAGE_COUNT];
	private TextView titleText;
	private ImageView indicator;
	/**
	 * Stays -1 until the first window focus; while it is -1, onPageSelected and updateTabColor do
	 * nothing.
	 */
	private int currentTab = -1;
	private FocusPagerAdapter pagerAdapter;
	private PageHolder[] pages = new PageHolder[PAGE_COUNT];
	private WorksAdapter workAdapter;
	private FansAdapter fansAdapter;
	private ArrayList<Work> works = new ArrayList<Work>();
	private ArrayList<SquareGod> gods = new ArrayList<SquareGod>();
	private CheckBox checkBox;
	/**
	 * Mirrors the checkbox and is reset to false whenever a swipe changes the page.
	 */
	private boolean checked;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_square_my_foucus);
		setPageName("SquareMyFoucusActivity");
		initViews();
	}

	/**
	 * Per-page view bundle: the inflated page root, the LinearLayout it is added to, and the
	 * scroll-loading list inside it.
	 */
	private class PageHolder {
		public View view;
		public View container;
		public PullToRefreshListView listView;
		public ListAdapter adapter;
		public int index;
		private List<ComicItem> items = new ArrayList<ComicItem>();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (fansAdapter != null) {
			if (gods != null) {
				gods.clear();
				fansAdapter.notifyDataSetChanged();
			}
			loadGods(0, 1);
		}
	}

	private void initViews() {
		titleText = (TextView) findViewById(R.id.title_txt);
		titleText.setText("我的关注");
		findViewById(R.id.back_layout).setOnClickListener(
				AppUtils.getBackListener(this));
		checkBox = (CheckBox) findViewById(R.id.square_dashen_work_guanzhu);
		pager = (TouchViewPager) findViewById(R.id.pager_square_focus);

		themeTab = (TextView) findViewById(R.id.square_focus_theme);
		tabs[0] = themeTab;
		dashenTab = (TextView) findViewById(R.id.square_focus_ds);
		tabs[1] = dashenTab;
		indicator = (ImageView) findViewById(R.id.imgTransTabSquare);
		for (int i = 0; i < PAGE_COUNT; i++) {
			pages[i] = new PageHolder();
			setupPage(pages[i], i);
		}
		pagerAdapter = new FocusPagerAdapter();
		pager.setAdapter(pagerAdapter);
		bindListeners();
	}

	private void bindListeners() {
		pager.setOnPageChangeListener(this);
		themeTab.setOnClickListener(this);
		dashenTab.setOnClickListener(this);
		checkBox.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.square_focus_theme: {
			selectTab(0, true);
			break;
		}
		case R.id.square_focus_ds: {
			selectTab(1, true);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		// Swipes that happen before the first focus has placed the indicator are ignored, because
		// there is no previous tab to animate from yet.
		if (currentTab != -1) {
			selectTab(arg0, false);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
		checked = arg1;
		refreshCheckedAdapter();

	}

	/**
	 * Applies checked only to the adapter of the current tab; the other page keeps whatever state
	 * it last had.
	 */
	private void refreshCheckedAdapter() {

		switch (currentTab) {
		case 0:
			if (workAdapter != null) {
				workAdapter.setChecked(checked);
				workAdapter.notifyDataSetInvalidated();
			}
			break;
		case 1:
			if (fansAdapter != null) {
				fansAdapter.setChecked(checked);
				fansAdapter.notifyDataSetInvalidated();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 切换tab，非点击切换时重置勾选状态，首次切到大神页时加载数据
	 */
	private void selectTab(int index, boolean fromClick) {

		// updateTabColor sets currentTab to index first, so refreshCheckedAdapter below targets
		// the new page's adapter.
		updateTabColor(index);
		if (fromClick) {
			// Changing the pager item fires onPageSelected, which calls back here with fromClick
			// false, so the reset and lazy-load branch still runs for clicks.
			pager.setCurrentItem(index);
		} else {
			checked = false;
			refreshCheckedAdapter();
			// CompoundButton notifies its listener only when the state actually changes, so this
			// re-enters onCheckedChanged only if the box was ticked.
			checkBox.setChecked(false);
			PageHolder holder = pages[index];
			if (index == 1) {
				// godsLoadCount guards only this swipe-triggered load; onResume reloads gods
				// without checking it.
				if (godsLoadCount == 0) {
					loadGods(0, 1);
					godsLoadCount++;
				}
			}

		}
	}

	private void setupPage(PageHolder holder, int index) {
		View view = AppUtils.getInflater((Context) SquareMyFoucusActivity.this)
				.inflate(R.layout.place_layout, null);
		holder.view = view;
		holder.container = view.findViewById(R.id.place_layout_id);
		// Pull-down refresh is disabled, and scroll-to-bottom loading drives paging through
		// onPullUpToRefresh.
		holder.listView = new PullToRefreshListView(this);
		holder.listView.setPullRefreshEnabled(false);
		((LinearLayout) holder.container).addView(holder.listView);
		holder.listView.setScrollLoadEnabled(true);
		if (index == 0) {
			ListView listView = holder.listView.getRefreshableView();
			workAdapter = new WorksAdapter(this, works);
			listView.setAdapter(workAdapter);
			// Works are requested immediately from start 0, while gods wait for onResume or the
			// first swipe to page 1.
			loadWorks(0, 0);
			holder.listView
					.setOnRefreshListener(new com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener<ListView>() {
						@Override
						public void onPullDownToRefresh(
								com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {

						}

						@Override
						public void onPullUpToRefresh(
								com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
							// worksPage holds the last "end" from the server. For example, a reply
							// with end 20 makes the next pull-up call loadWorks(20, 0).
							loadWorks(worksPage, 0);
						}
					});
		} else {
			ListView listView = holder.listView.getRefreshableView();
			fansAdapter = new FansAdapter(this, gods, 1);
			listView.setAdapter(fansAdapter);
			holder.listView
					.setOnRefreshListener(new com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener<ListView>() {
						@Override
						public void onPullDownToRefresh(
								com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {

						}

						@Override
						public void onPullUpToRefresh(
								com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
							loadGods(godsPage, 1);
						}
					});
		}
	}

	/**
	 * Serves the views prebuilt by setupPage instead of inflating new ones, so each page's list
	 * and adapter live for the whole activity.
	 */
	private class FocusPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = pages[position].view;
			container.addView(view, 0);
			return view;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page is keyed by its own view object, because instantiateItem returns that
			// view.
			return arg0.equals(arg1);
		}
	}

	int worksPage;
	int godsPage;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (currentTab == -1) {
				moveIndicator(0);
			}
		}
	}

	protected void moveIndicator(int position) {
		TextView tab = tabs[position];
		int left = tab.getLeft();
		// Centres the indicator under the tab. For example, a tab at left 0 with width 200 and an
		// indicator 40 wide gives toX = 0 + 100 - 20 = 80.
		int toX = left + tab.getWidth() / 2 - indicator.getWidth() / 2;
		int fromX = indicator.getLeft();
		TranslateAnimation anim = new TranslateAnimation(fromX, toX, 0, 0);
		anim.setDuration(100);
		// setFillAfter keeps the indicator at the animation's end position, because its layout
		// position never changes.
		anim.setFillAfter(true);
		indicator.startAnimation(anim);
		// Setting currentTab here is what makes later onPageSelected and updateTabColor calls take
		// effect.
		currentTab = position;
		if (pager.getCurrentItem() != position) {
			selectTab(position, true);
		}
	}

	private void updateTabColor(int pos) {

		TextView tab = tabs[pos];
		// On the first call currentTab is still -1, so there is no previous tab, and colours and
		// indicator stay as laid out.
		if (this.currentTab != -1) {
			TextView preTab = tabs[this.currentTab];
			// Animates from the centre of the previous tab to the centre of the new one, using the
			// same formula as moveIndicator.
			final int fromX = preTab.getLeft() + preTab.getWidth() / 2
					- indicator.getWidth() / 2;
			final int endX = tab.getLeft() + tab.getWidth() / 2
					- indicator.getWidth() / 2;
			TranslateAnimation anim = new TranslateAnimation(fromX, endX, 0, 0);
			anim.setDuration(100);
			anim.setFillAfter(true);
			indicator.startAnimation(anim);
			preTab.setTextColor(getResources().getColor(
					R.color.part_title_color));
			tab.setTextColor(getResources().getColor(R.color.square_my_focus_on));
			this.currentTab = pos;
		}
	}

	private void loadWorks(int start, int end) {
		AppContext appContext = AppUtils.getAppContext((Context)this);
		if(appContext != null){
			int uid = appContext.getUid();
			// A uid of 0 sends no request, so the list and its load-more footer stay as they are.
			if(uid == 0){
				return;
			}
			WorksRequest request = new WorksRequest(this, uid, start, end);
			request.setCallback(new ApiRequest.ApiCallback() {

				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(Object result,
						Map<String, Object> params2,
						Map<String, File> files) {
					// The callback expects a map with "start", "end", "cdn" and "list" entries.
					Map<String, Object> data = (Map) result;
					int s = (Integer) data.get("start");
					int e = (Integer) data.get("end");
					String cdn = (String) data.get("cdn");
					ArrayList<Work> list = (ArrayList<Work>) data
							.get("list");
					// An empty reply is silent when nothing has loaded yet; otherwise a "no more
					// data" toast is shown.
					if (list == null || list.size() == 0) {
						if (works == null || works.size() == 0) {

						} else {
							AppUtils.showToast(SquareMyFoucusActivity.this,
									R.string.no_more_data);
						}
					} else {
						// A reply for start 0 replaces the list, so a reload does not duplicate
						// rows; any other start appends.
						if (s == 0) {
							works.clear();
						}
						works.addAll(list);
					}
					workAdapter.setCdn(cdn);
					workAdapter.notifyDataSetChanged();
					pages[0].listView.onPullUpRefreshComplete();
					// An end of 0 marks the last page. It turns off scroll loading, and worksPage
					// keeps its old value.
					if (e == 0) {
						// 新作品走完
						pages[0].listView.setScrollLoadEnabled(false);
						AppUtils.showToast(SquareMyFoucusActivity.this,
								R.string.msg_nomore_fail);
					} else {
						worksPage = e;
					}
				}

				@Override
				public void onFailure(ApiError error,
						Map<String, Object> params,
						Map<String, File> files) {
					// Failures only stop the loading footer; worksPage is unchanged, so the next
					// pull-up retries the same start.
					pages[0].listView.onPullUpRefreshComplete();
				}

				@Override
				public void onFinish() {

				}

				@Override
				public void onException(RequestError error,
						Map<String, Object> params,
						Map<String, File> files) {
					pages[0].listView.onPullUpRefreshComplete();
				}
			});
			request.execute();

		}

	}

	/**
	 * Counts gods loads triggered from selectTab; only the comparison with zero is used.
	 */
	int godsLoadCount = 0;

	private void loadGods(int start, int end) {
		AppContext appContext = AppUtils.getAppContext((Context)this);
		if(appContext != null){
			int uid = appContext.getUid();
			if(uid == 0){
				return;
			}
			GodsRequest request = new GodsRequest(this, uid, start, end);
			request.setCallback(new ApiRequest.ApiCallback() {
				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(Object result,
						Map<String, Object> params2,
						Map<String, File> files) {
					Map<String, Object> data = (Map) result;
					int s = (Integer) data.get("start");
					int e = (Integer) data.get("end");
					ArrayList<SquareGod> list = (ArrayList<SquareGod>) data
							.get("list");
					if (list == null || list.size() == 0) {
						if (gods == null || gods.size() == 0) {
						} else {
							AppUtils.showToast(SquareMyFoucusActivity.this,
									R.string.no_more_data);
						}
					} else {
						// Start 0 comes from onResume or the first swipe and replaces the list
						// rather than appending.
						if (s == 0) {
							gods.clear();
						}
						gods.addAll(list);
					}
					fansAdapter.notifyDataSetChanged();
					pages[1].listView.onPullUpRefreshComplete();

					if (e == 0) {
						// 大神列表走完
						pages[1].listView.setScrollLoadEnabled(false);
						AppUtils.showToast(SquareMyFoucusActivity.this,
								R.string.msg_nomore_fail);
					} else {
						// Scroll loading is switched back on here, so a reload from start 0 after
						// the list had run out makes pull-up paging work again.
						pages[1].listView.setScrollLoadEnabled(true);
						godsPage = e;
					}
				}

				@Override
				public void onFailure(ApiError error,
						Map<String, Object> params,
						Map<String, File> files) {
					// Like the works callbacks, errors only end the footer spinner and leave
					// godsPage unchanged for a retry.
					pages[1].listView.onPullUpRefreshComplete();
				}

				@Override
				public void onFinish() {

				}

				@Override
				public void onException(RequestError error,
						Map<String, Object> params,
						Map<String, File> files) {
					pages[1].listView.onPullUpRefreshComplete();
				}
			});

			request.execute();
		}

	}
}
