/*
 * Shows a pay record screen with two tabs, consume and recharge, each backed by a BillFragment
 * page in a ViewPager. Tapping a tab and swiping a page both go through selectTab, which recolours
 * the tab texts and slides an indicator view under the chosen tab. The indicator's first placement
 * waits for window focus, when tab positions have been measured. selectedTab tracks which tab the
 * indicator currently sits under.
 */
package cn.qualelor.cartoon.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;

public class DaiBiBillActivity extends BaseActivity2 {

	private TextView titleText;
	private View indicatorView;
	private ViewPager viewPager;
	private TextView consumeText;
	private RelativeLayout consumeLayout;
	private TextView rechargeText;
	private RelativeLayout rechargeLayout;
	private BillPagerAdapter pagerAdapter;
	/**
	 * Stays -1 until resetIndicator first runs; while it is -1, animateIndicatorTo does nothing.
	 */
	private int selectedTab = -1;
	/**
	 * Index 0 is the consume tab and index 1 the recharge tab, matching the pager's page
	 * positions.
	 */
	private TextView[] tabTexts = new TextView[2];
	private View[] tabLayouts = new View[2];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dai_bi_bill);
		initViews();
	}

	private void initViews() {
		titleText = (TextView) findViewById(R.id.title_txt);
		titleText.setText(R.string.pay_record);
		findViewById(R.id.back_layout).setOnClickListener(
				AppUtils.getBackListener(this));
		viewPager = (ViewPager) findViewById(R.id.vp_bill);
		pagerAdapter = new BillPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
			}

			

			@Override
			public void onPageSelected(int position) {
				// Passes false because the pager is already on this page; only the tabs' look
				// needs updating.
				selectTab(position, false);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		indicatorView = findViewById(R.id.imgTransTab);
		consumeText = (TextView) findViewById(R.id.tv_consume);
		consumeLayout = (RelativeLayout) findViewById(R.id.rl_consume);
		tabTexts[0] = consumeText;
		tabLayouts[0] = consumeLayout;
		consumeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectTab(0, true);
			}
		});
		rechargeText = (TextView) findViewById(R.id.tv_recharge);
		rechargeLayout = (RelativeLayout) findViewById(R.id.rl_recharge);
		tabTexts[1] = rechargeText;
		tabLayouts[1] = rechargeLayout;
		rechargeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectTab(1, true);
			}
		});
	}

	/**
	 * changeCurrentIndex is true for tab clicks, which must also move the pager.
	 */
	private void selectTab(int position, boolean changeCurrentIndex) {
		animateIndicatorTo(position);
		if (position == 0) {
			tabTexts[0].setTextColor(getResources().getColor(R.color.comment_title_select));
			tabTexts[1].setTextColor(getResources().getColor(R.color.comment_title));
		} else {
			tabTexts[0].setTextColor(getResources().getColor(R.color.comment_title));
			tabTexts[1].setTextColor(getResources().getColor(R.color.comment_title_select));
		}
		if (changeCurrentIndex) {
			viewPager.setCurrentItem(position);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs once. Layout sizes are known by the time the window gains focus, and resetIndicator
		// then sets selectedTab, so later focus changes skip this.
		if (hasFocus && selectedTab == -1) {
			resetIndicator(0);
		}
	}

	private void animateIndicatorTo(int position) {
		TextView tabText = tabTexts[position];
		View tabLayout = tabLayouts[position];
		if (selectedTab != -1) {
			TextView selectedTabText = tabTexts[selectedTab];
			View selectedTabLayout = tabLayouts[selectedTab];
			// Tab text centre in the parent's coordinates, e.g. layout left 360 + text left 100 +
			// half of width 80 = 500; with a 40 px indicator the translation is 500 - 20 = 480.
			int selectedTabCenter = selectedTabLayout.getLeft()
					+ selectedTabText.getLeft()
					+ (selectedTabText.getWidth() / 2);
			int selectedTranX = selectedTabCenter - indicatorView.getWidth()
					/ 2;
			int tabCenter = tabLayout.getLeft() + tabText.getLeft()
					+ (tabText.getWidth() / 2);
			int tranX = tabCenter - indicatorView.getWidth() / 2;
			TranslateAnimation animation = new TranslateAnimation(
					selectedTranX, tranX, 0, 0);
			animation.setDuration(100L);
			// setFillAfter keeps the indicator at the end point after the 100 ms animation,
			// because a view animation moves only the drawing, not the layout position.
			animation.setFillAfter(true);
			indicatorView.startAnimation(animation);
			selectedTab = position;
		}

	}

	/**
	 * Centres the indicator under the whole tab layout rather than its text, starting from the
	 * indicator's own left edge. It colours the chosen tab with text_recommend instead of the
	 * select colour used by selectTab.
	 */
	protected void resetIndicator(int position) {
		View tabLayout = tabLayouts[position];
		int tab1CenterX = tabLayout.getLeft() + (tabLayout.getWidth() / 2);
		int tranX = tab1CenterX - indicatorView.getWidth()
				/ 2;
		int leftX = indicatorView.getLeft();
		TranslateAnimation animation = new TranslateAnimation(
				leftX, tranX, 0, 0);
		animation.setDuration(100L);
		animation.setFillAfter(true);
		indicatorView.startAnimation(animation);
		selectedTab = position;
		if (position == 0) {
			tabTexts[0].setTextColor(getResources().getColor(R.color.text_recommend));
			tabTexts[1].setTextColor(getResources().getColor(R.color.comment_title));
		} else {
			tabTexts[0].setTextColor(getResources().getColor(R.color.comment_title));
			tabTexts[1].setTextColor( getResources().getColor(R.color.text_recommend));
		}
	}

	class BillPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

		public BillPagerAdapter(android.support.v4.app.FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			// Page 0 gets a type-0 BillFragment and any other position gets type 1; getCount
			// limits positions to 0 and 1.
			if (position == 0) {
				fragment = BillFragment.newInstance(0);
			} else {
				fragment = BillFragment.newInstance(1);
			}
			
			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

	}

	/**
	 * This screen has no shelf items: getShelfItem returns null, and bindShelfItem and initData do
	 * nothing.
	 */
	@Override
	protected ShelfItem getShelfItem(int index) {
		return null;
	}

	@Override
	protected void bindShelfItem(int index, ShelfItem item) {
		
	}

	@Override
	protected void initData() {
		
	}
	
}
