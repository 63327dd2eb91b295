/*
 * Shows search results reached from a category, as three swipeable pages (popular, updated,
 * finished), each built from the same label, category and text taken from the launching intent. A
 * header of three tabs and the ViewPager are kept in step: swiping goes through onPageSelected and
 * a tap goes through onClick, and both end in selectTab. selectTab highlights the tab, moves the
 * page and calls slideIndicatorTo. slideIndicatorTo animates a small indicator image from the
 * previously selected tab's centre to the new one and remembers the new tab in selectedTab. The
 * indicator is sized and placed once, on the first pre-draw after layout, because tab widths are
 * zero before that. Leaving by the back button or back key returns result code 201 with the bookId
 * in the launching intent.
 */
package cn.qualelor.cartoon.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.rank.FinishRankFragment;
import cn.qualelor.cartoon.ui.rank.PopularRankFragment;
import cn.qualelor.cartoon.ui.rank.UpdateRankFragment;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 从分类跳过来的搜索结果
 */

public class CategorySearchActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	/**
	 * Titles and fragments are index-aligned (0 popular, 1 update, 2 finish), and selectTab uses
	 * the same three indices for the header tabs.
	 */
	private List<String> tabTitles = new ArrayList<String>();
	List<Fragment> fragments = new ArrayList<Fragment>();
	private TabPagerAdapter pagerAdapter;
	@Bind(R.id.vp_category)
	ViewPager vp_category;
	@Bind(R.id.title_txt)
	TextView title_txt;
	// 栏目布局跟踪动画View树
	@Bind(R.id.rl_tabLayout)
	RelativeLayout rl_tabLayout;
	// 用作移动标识的View的animation
	@Bind(R.id.square_imgTransTab)
	ImageView imgTransTab;
	/**
	 * Field names do not match their ids: square_hot is bound to tv_finish and square_all to
	 * tv_renqi, and onClick dispatches by id, so changing an id or a binding changes which page a
	 * tap opens.
	 */
	@Bind(R.id.square_hot)
	TextView tv_finish;
	@Bind(R.id.square_new)
	TextView tv_new;
	@Bind(R.id.square_all)
	TextView tv_renqi;
	@Bind(R.id.back_layout)
	RelativeLayout back_layout;

	private ViewTreeObserver treeObserver;
	private TextView selectedTab;
	private int indicatorWidth;
	private int screenWidth;
	private String searchText;
	private int label;
	private int category;
	private int bookId;
	private Intent intent;

	/**
	 * Returned with the intent on both back paths, so the caller can tell this screen apart by
	 * this code.
	 */
	private int resultCode = 201;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("CategorySearchActivity");
		setContentView(R.layout.activity_category_search_result);
		ButterKnife.bind(this);
		// Kept in a field so both back handlers can put bookId into the same intent and send it
		// back through setResult.
		intent = getIntent();
		searchText = intent.getStringExtra("text");
		label = intent.getIntExtra("label", 0);
		category = intent.getIntExtra("category", 0);
		bookId = intent.getIntExtra("bookId", 0);
		initData();
		initViews();
	}

	private void initData() {
		tabTitles.add("人气");
		tabTitles.add("更新");
		tabTitles.add("完结");
		// Missing int extras default to 0, so every fragment is built with label 0 and category 0
		// when the launcher sends none.
		fragments.add(PopularRankFragment.newInstance(label, category, searchText));
		fragments.add(UpdateRankFragment.newInstance(label, category, searchText));
		fragments.add(FinishRankFragment.newInstance(label, category, searchText));

	}

	private void initViews() {
		tv_renqi.setOnClickListener(this);
		tv_finish.setOnClickListener(this);
		tv_new.setOnClickListener(this);
		// 设置面板View监听器
		vp_category.addOnPageChangeListener(this);
		// 取得屏幕宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		// 取得栏目布局View树，在渲染完毕时初始化标识View
		treeObserver = rl_tabLayout.getViewTreeObserver();
		// The listener stays registered and runs before every frame, so tabAnimated keeps
		// initIndicator to the first pass. Returning true lets each frame draw.
		treeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// 渲染完成，取得布局View尺寸，初始化动画
				if (!tabAnimated) {
					// 栏目分成等长四部分布局，取得动画View大小也为1/4
					initIndicator();
					tabAnimated = true;
				}
				return true;
			}
		});
		title_txt.setText(searchText);
		// 初始化ViewPager---
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabTitles, fragments);
		vp_category.setAdapter(pagerAdapter);
		// A limit of 3 covers both pages beside the current one, so all three fragments stay alive
		// while switching.
		vp_category.setOffscreenPageLimit(3);
		// Only the highlight is set here; the indicator's position waits for initIndicator on the
		// first pre-draw.
		tv_renqi.setSelected(true);

		back_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				intent.putExtra("bookId", bookId);
				setResult(resultCode, intent);
				finish();
			}
		});
	}

	/**
	 * 初始化栏目标识View
	 */
	public void initIndicator() {

		// 默认选中第一个栏目
		selectedTab = tv_renqi;
		// Computed once; a zero width would mean the layout has not been measured yet.
		if (indicatorWidth == 0) {
			ViewGroup.LayoutParams layoutParams = imgTransTab.getLayoutParams();
			// 标识View的宽度为标签宽度的四分之一
			indicatorWidth = tv_renqi.getWidth() / 4;
			layoutParams.width = indicatorWidth;
			// 在这里刷新标识View的尺寸
			imgTransTab.setLayoutParams(layoutParams);
		}

		// 初始偏移为第一个标签的中间减去标识View宽度的一半
		int offset = tv_renqi.getLeft() + tv_renqi.getWidth() / 2 - indicatorWidth / 2;
		// 初始化标识View的动画（相对自身位移动画，从0位置到第一个标签的offset位置）
		TranslateAnimation anim = new TranslateAnimation(0, offset, 0, 0);
		// 动画时间
		anim.setDuration(50);
		// Without fill-after the image would jump back to x 0 when the 50 ms animation ends.
		anim.setFillAfter(true);
		imgTransTab.startAnimation(anim);
	}

	/** 标识View是否已经初始化 */
	private boolean tabAnimated = false;

	// ---------------------------返回键------------------------
	@Override
	protected void onBackKeyDown() {
		super.onBackKeyDown();
		intent.putExtra("bookId", bookId);
		setResult(resultCode, intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ButterKnife.unbind(this);
	}

	// --------------------------OnPageChangeListener--------------------------
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Every swipe goes through selectTab, the same path a tap takes, so highlight and
		// indicator follow either input.
		selectTab(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onClick(View v) {
		// square_all opens page 0 (popular), square_new page 1 (update), square_hot page 2
		// (finish).
		switch (v.getId()) {
		case R.id.square_all:
			selectTab(0);
			break;
		case R.id.square_new:
			selectTab(1);
			break;
		case R.id.square_hot:
			selectTab(2);
			break;
		default:
			break;
		}
	}

	/**
	 * Any position other than 0 or 1 is treated as the finish tab.
	 */
	private void selectTab(int position) {
		if (position == 0) {
			// 设置新的标识View的动画，从当前位置移动到目标位置
			slideIndicatorTo(tv_renqi);
			tv_renqi.setSelected(true);
			tv_new.setSelected(false);
			tv_finish.setSelected(false);
			vp_category.setCurrentItem(position);
		} else if (position == 1) {
			// 设置新的标识View的动画，从当前位置移动到目标位置
			slideIndicatorTo(tv_new);
			tv_new.setSelected(true);
			tv_finish.setSelected(false);
			tv_renqi.setSelected(false);
			vp_category.setCurrentItem(position);
		} else {
			// 设置新的标识View的动画，从当前位置移动到目标位置
			slideIndicatorTo(tv_finish);
			tv_finish.setSelected(true);
			tv_new.setSelected(false);
			tv_renqi.setSelected(false);
			vp_category.setCurrentItem(position);
		}
	}

	/**
	 * 从当前的selectedTab到指定TextView处的动画效果
	 */
	private boolean slideIndicatorTo(TextView view) {
		// 左侧边距加上单项View的中间，就是当前选中的selectedTab的中间位置
		// 也就是要动画起始的位置
		int startLocation = selectedTab != null ? selectedTab.getLeft() + selectedTab.getWidth() / 2 : 0;
		// Each end is the tab's centre minus half the indicator. Example: from a 200px tab at left
		// 0 to one at left 200 with indicatorWidth 50 animates from 75 to 275. With no selectedTab
		// the start is -indicatorWidth/2.
		startLocation -= indicatorWidth / 2;

		// 目标TextView的左侧边距加上单项View的中间，就是目标TextView的中间位置
		// 也就是要动画终点的位置
		int targetLocation = view.getLeft() + view.getWidth() / 2;
		targetLocation -= indicatorWidth / 2;
		// 初始化标识View的动画
		TranslateAnimation anim = new TranslateAnimation(startLocation, targetLocation, 0, 0);
		// 动画时间
		anim.setDuration(100);
		// 动画完成后保持状态
		anim.setFillAfter(true);
		// 开始动画
		imgTransTab.startAnimation(anim);

		// 把选中的自定义View--TextView设置为当先选中的TextView，以待下次滑动动画使用
		selectedTab = view;

		return true;
	}

	/**
	 * Serves the shared fragment and title lists to the ViewPager; the lists are held by
	 * reference, not copied.
	 */
	class TabPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragments;

		List<String> titles;

		public TabPagerAdapter(FragmentManager fragmentManager, List<String> titles, List<Fragment> fragments) {
			super(fragmentManager);
			this.titles = titles;
			this.fragments = fragments;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Because getCount equals the list size, positions 0 to size-1 map to themselves under
			// the modulo.
			return titles.get(position % titles.size());
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position % fragments.size());
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

	}

}
