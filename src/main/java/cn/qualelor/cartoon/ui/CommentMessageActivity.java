/*
 * Hosts a two-page swipeable screen. A row of tab labels and a sliding indicator image follow the
 * pager's current page. Tapping a label goes through switchTab, which animates the indicator and
 * turns the pager. A swipe reaches onPageSelected, which only animates the indicator. Until
 * showTabIndicator records a tab, moveIndicatorTo does nothing; the first window focus gain places
 * the indicator under tab 0, once the views have laid-out positions. FragmentFactory builds pages
 * on demand for MessagePagerAdapter.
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

public class CommentMessageActivity extends FragmentActivity {

	private ImageView tabIndicator;
	private int selectedIndex = 0;
	/**
	 * Labels in pager order: slot 0 is the comment tab and slot 1 the aboutme tab, so an index
	 * here must equal the page position it selects.
	 */
	private TextView[] tabViews = new TextView[2];
	/**
	 * Tab the indicator currently sits under, or -1 before showTabIndicator runs; while it is -1,
	 * moveIndicatorTo ignores calls.
	 */
	private int currentTabIndex = -1;
    private static final int PAGE_COUNT = 2;
    private MessagePagerAdapter pagerAdapter;
    private TouchViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_message);
		pagerAdapter = new MessagePagerAdapter(getSupportFragmentManager());
		pager = (TouchViewPager) findViewById(R.id.pagerSc);
		((TextView)findViewById(R.id.title_txt)).setText(
				"评论消息");
		((RelativeLayout)findViewById(R.id.back_layout)).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
		TextView tabView = (TextView) findViewById(R.id.comment_txt);
		// Both labels start in to_top_color, the unselected color; the chosen tab is later
		// switched to text_recommend.
		tabView.setTextColor(getResources().getColor(R.color.to_top_color));
		tabViews[0] = tabView;
		tabView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				switchTab(0, true);		
			}
		});
		tabView = (TextView) findViewById(R.id.aboutme_txt);
		tabView.setTextColor(getResources().getColor(R.color.to_top_color));
		tabViews[1] = tabView;
		tabView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				switchTab(1, true);		
			}
		});
	
		tabIndicator = (ImageView) findViewById(R.id.imgTransTab);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(new PageChangeListener());
	}
	
	
	/**
	 * Used for taps; flip also moves the pager, and the resulting onPageSelected calls
	 * moveIndicatorTo again with the same index, which animates over zero distance.
	 */
	private void switchTab(int index, boolean flip){
		this.moveIndicatorTo(index);
		if(flip){
			pager.setCurrentItem(index);
		}
	}
	
	 @Override  
	    public void onWindowFocusChanged(boolean hasFocus) {  
	        super.onWindowFocusChanged(hasFocus);     
	        // getLeft and getWidth are only meaningful after layout, so focus gain marks that
	        // point; the -1 check stops later focus gains from resetting the indicator to tab 0.
	        if(hasFocus && currentTabIndex == -1)
	        	showTabIndicator(0);    
	    } 
	    
	    protected void showTabIndicator(int index){//初始化tabIndicator的移动位置
	        TextView tabTextView = tabViews[index];
	        // Centers the indicator under the label: a label at left 0 and width 200 with a
	        // 40-wide indicator gives 0 + 100 - 20 = 80.
	        int leftOfNewPostion = tabTextView.getLeft() + tabTextView.getWidth() / 2 -  tabIndicator.getWidth() / 2;
	        //ImageView默认情况下靠左边
	        int leftOfIndicator = tabIndicator.getLeft(); 
	        // Translate values are offsets from the image's layout position, and fill-after only
	        // keeps it drawn at the end offset, so later moves recompute both ends from tab
	        // geometry instead of reading the image's left.
	        TranslateAnimation ltrAnimation = new TranslateAnimation(leftOfIndicator, leftOfNewPostion, 0, 0);
	        ltrAnimation.setDuration(100); // 动画持续时间 
	        ltrAnimation.setFillAfter(true); // 动画执行完后是否停留在执行完的状态   
	        tabIndicator.startAnimation(ltrAnimation); // 开始动画        
	        //记录新位置的索引
	        this.currentTabIndex = index;
	        // The other label keeps its initial unselected color, which is correct because nothing
	        // was selected before.
	        tabViews[index].setTextColor(getResources().getColor(
					R.color.text_recommend));
	        if(pager.getCurrentItem() != index){
	        }        
	    }
	    
	/**
	 * Animates from the centered spot under the old tab to the one under the new tab, swaps the
	 * two label colors and records the new index; skipped entirely while no tab is recorded.
	 */
	private void moveIndicatorTo(int index)
	{	
	    TextView tabTextView = tabViews[index];
	    if(this.currentTabIndex != -1){	    	
	        TextView beforeTextView = tabViews[this.currentTabIndex];
		    int leftOfOldPostion =beforeTextView.getLeft() + beforeTextView.getWidth() / 2 -  tabIndicator.getWidth() / 2;	           
	       	int leftOfNewPostion = tabTextView.getLeft() + tabTextView.getWidth() / 2 -  tabIndicator.getWidth() / 2;
	        TranslateAnimation ltrAnimation = new TranslateAnimation(leftOfOldPostion, leftOfNewPostion, 0, 0);
	        ltrAnimation.setDuration(100); // 动画持续时间 
	        ltrAnimation.setFillAfter(true); // 动画执行完后是否停留在执行完的状态   
	        tabIndicator.startAnimation(ltrAnimation); // 开始动画
	        beforeTextView.setTextColor(getResources().getColor(
					R.color.to_top_color));   	
		    tabTextView.setTextColor(getResources().getColor(
					R.color.text_recommend));
	        this.currentTabIndex = index;			       
        }	    
	 } 
    
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Fires for swipes and for setCurrentItem calls that change the page.
			CommentMessageActivity.this.moveIndicatorTo(position);
		}
	}
    
    private static class FragmentFactory{        
    	/**
    	 * Returns null for any position other than 0 or 1; getCount keeps the pager within those
    	 * two.
    	 */
    	public static Fragment createFragment(int position){ 
    		Fragment fragment = null;
    		switch (position) {
			case 0:
				fragment = CommentFragment.newInstance(
						"CommentFragment", "");
				break;
			case 1:
				fragment = AboutmeFragment.newInstance(
						"AboutmeFragment",
						"");
				break;
			default:
				break;
			}
            return fragment;
        }
    }
    
    private class MessagePagerAdapter extends android.support.v4.app.FragmentPagerAdapter{
        public MessagePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter asks for a page only when the FragmentManager has none stored
            // for that position, so each page is normally built once.
            return FragmentFactory.createFragment(position);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }

}
