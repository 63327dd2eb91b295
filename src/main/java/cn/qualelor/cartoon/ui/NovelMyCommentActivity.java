/*
 * Hosts a two-page pager, a comment list and an about-me fragment, under two text tabs with a
 * sliding indicator image. Tab clicks go through switchTab, which moves the indicator and then the
 * pager; swiping reaches slideIndicatorTo through PageChangeListener. selectedTab is -1 until the
 * window first gains focus. At that point selectTab places the indicator under tab 0 and colours
 * it; until then slideIndicatorTo does nothing.
 */
package cn.qualelor.cartoon.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;

import com.viewpagerindicator.TouchViewPager;

public class NovelMyCommentActivity extends FragmentActivity {
	private TouchViewPager pager;
	private TabPagerAdapter pagerAdapter;
	protected String tag = "NovelMyCommentActivity";
	private ImageView indicator;
	private final static int PAGE_COUNT=2;
	private int currentTab=0;
	private TextView[]tabViews=new TextView[PAGE_COUNT];
	/**
	 * -1 means the indicator has not been placed yet; selectTab sets it once the views have their
	 * widths.
	 */
	private int selectedTab = -1;
	private static class FragmentFactory 
	{
		/**
		 * Builds a new fragment for positions 0 and 1 and returns null for any other position; the
		 * pager only asks for indexes below PAGE_COUNT.
		 */
		public static Fragment createFragment(int position) 
		{
			Fragment f=null;
			BaseFragment fr;
			switch (position) {
			case 0:
				fr=CommentListFragment.newInstance("");
				f=fr;
				break;
			case 1:
				fr=AboutMeFragment.newInstance("");
				f=fr;
				break;
			default:
				break;
			}
			return f;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_novel_my_comment);
		
		//初始化
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
		pager = (TouchViewPager) findViewById(R.id.pagerSc);
		
		TextView title_txt = (TextView) findViewById(R.id.title_txt);
		title_txt.setText("评论消息");
		
		((RelativeLayout) findViewById(R.id.back_layout)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NovelMyCommentActivity.this.finish();
			}
		});
		
		
		//评论
		TextView comment_txt = (TextView) findViewById(R.id.comment_txt);
		comment_txt.setTextColor(getResources().getColor(R.color.to_top_color));
		tabViews[0]=comment_txt;
		comment_txt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchTab(0,true);
			}
		});
		
		TextView aboutme_txt = (TextView) findViewById(R.id.aboutme_txt);
		aboutme_txt.setTextColor(getResources().getColor(R.color.to_top_color));
		tabViews[1]=aboutme_txt;
		aboutme_txt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchTab(1,true);
			}
		});
		
		indicator = (ImageView) findViewById(R.id.imgTransTab);
		
		pager.setAdapter(pagerAdapter);
		
		pager.setOnPageChangeListener(new PageChangeListener());
		
		
	}
	 /**
	  * When smoothScroll is true, the pager switch also fires onPageSelected, which calls
	  * slideIndicatorTo again with the same index. Since selectedTab already equals it, that
	  * second animation starts and ends on the chosen tab.
	  */
	 private void switchTab(int i, boolean smoothScroll) {
			slideIndicatorTo(i);
			if (smoothScroll) {
				pager.setCurrentItem(i);
			}
		}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Tab and indicator widths are zero before layout, so the first placement waits for window
		// focus. The -1 check keeps later focus changes from resetting it.
		if (hasFocus && selectedTab == -1) {
			selectTab(0);
			
		}
	}
	protected void selectTab(int i) {
		TextView tab = tabViews[i];
		// Offset that centres the indicator under the tab: a tab at left 100 with width 200 and an
		// indicator 40 wide gives 100 + 100 - 20 = 180.
		int lef = tab.getLeft() + tab.getWidth() / 2 - indicator.getWidth() / 2;
		int ll = indicator.getLeft();

		TranslateAnimation anim = new TranslateAnimation(ll, lef, 0, 0);
		anim.setDuration(100);
		// The animation moves only the drawing, so fill-after is needed to keep the indicator at
		// the end offset once it finishes.
		anim.setFillAfter(true);
		indicator.startAnimation(anim);
		selectedTab = i;

		tab.setTextColor(getResources().getColor(R.color.text_recommend));

		if (pager.getCurrentItem() != i) {
		}
	}
	
	private void slideIndicatorTo(int index) {
		TextView tab = tabViews[index];
		// Animates from the centre of the previous tab to the new one and swaps the two text
		// colours; selectTab must have run first.
		if (selectedTab != -1) {
			
			TextView oldTab = tabViews[selectedTab];

			int lef = oldTab.getLeft() + oldTab.getWidth() / 2
			- indicator.getWidth() / 2;
			int ll = tab.getLeft() + tab.getWidth() / 2 - indicator.getWidth() / 2;

			TranslateAnimation anim = new TranslateAnimation(lef, ll, 0, 0);
			anim.setDuration(100);
			anim.setFillAfter(true);
			indicator.startAnimation(anim);
			oldTab.setTextColor(getResources().getColor(R.color.to_top_color));
			tab.setTextColor(getResources().getColor(R.color.text_recommend));
			selectedTab = index;
		}
	}
	/**
	 * 	滑动改变tab
	 *
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int position) {
			slideIndicatorTo(position);
		}
		
	}
	
	private class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		@Override
		public Fragment getItem(int index) {
			return FragmentFactory.createFragment(index);
		}
		
	}

	
}
