/*
 * Hosts four novel pages in a swipeable pager whose header is a row of four title TextViews acting
 * as tabs, with a small image under the selected title that slides as the selection changes.
 * onCreateView runs initViews to find the views and arm a pre-draw listener, and onActivityCreated
 * then attaches the adapter and click listeners and selects page 1. Swipes reach
 * PageChangeListener and title taps reach TabClickListener, and both recolour the titles and call
 * moveIndicator, which keeps selectedTitle as the indicator's current title. Pages are built
 * lazily by FragmentFactory and cached in the four fragment fields, and NovelPagerAdapter
 * remembers which page is primary.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.TouchViewPager;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.cartoon.CategoryFragment;
import cn.qualelor.cartoon.ui.novel.EveryDayFragment;
import cn.qualelor.cartoon.ui.novel.NovelCategoryFragment;
import cn.qualelor.cartoon.ui.novel.NovelRankFragment;
import cn.qualelor.cartoon.ui.novel.NovelRecommendFragment;
import cn.qualelor.cartoon.ui.novel.NovelSearchContentActivity;
import cn.qualelor.cartoon.common.AppUtils;

public class FragmentNovel extends BaseFragment implements View.OnTouchListener {

	/**
	 * Each title's index is also its pager position; getCount and getPageTitle both read this
	 * array, so its length must stay equal to tabs.
	 */
	private String[] tabTitles = { "日更", "推荐", "分类", "排行"};
	private TouchViewPager viewPager = null;
	private NovelPagerAdapter pagerAdapter = null;
	
	/**
	 * Cached page instances, filled in by FragmentFactory the first time each position is
	 * requested, so later requests for that position return the same object.
	 */
	EveryDayFragment everyDayFragment;
	NovelRecommendFragment recommendFragment;
	NovelCategoryFragment categoryFragment;
	NovelRankFragment rankFragment;
	
	/**
	 * True once a recommend page exists, whether the factory made it or the adapter's
	 * instantiateItem picked up an existing one.
	 */
	public boolean hasRecommendFragment() {
		if(recommendFragment!=null){
			return true;
		}
		return false;		
	}
	
	
	//Render title;
	class Tab{
		/**
		 * Pairs a title's view id with its TextView; TabClickListener compares the clicked view's
		 * id with tabTextId to work out which position was tapped.
		 */
		public int tabTextId;
		public TextView tabText;
	}
	
	private Tab[] tabs = new Tab[4];
	/**
	 * The title the indicator currently sits under, used by moveIndicator as the start point of
	 * each slide; it must be non-null before moveIndicator first runs, which onActivityCreated
	 * ensures.
	 */
	private TextView selectedTitle = null;
	private ImageView indicatorImage = null;
	
	private View titlesView;
	protected ImageButton searchButton;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("FragmentNovel");
		System.out.println("--------fragmentnovel create-----");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_fragment_novel, container, false);
		
		
		// Returning true from onTouch consumes every touch that reaches the root view, so no touch
		// passes through to whatever is drawn beneath this fragment.
		contentView.setOnTouchListener(this);
		
		initViews(contentView);
		
		System.out.println("--------fragmentnovel onCreateView-----");
		
		return contentView;
	}
	
	private void initViews(final View contentView){
		viewPager = (TouchViewPager)contentView.findViewById(R.id.novelpagerSc);
		
		tabs[0] = new Tab();
		tabs[0].tabTextId = R.id.txtEveryDay;
		tabs[0].tabText = (TextView)contentView.findViewById(tabs[0].tabTextId);
		
		tabs[1] = new Tab();
		tabs[1].tabTextId = R.id.txtRecommend;
		tabs[1].tabText = (TextView)contentView.findViewById(tabs[1].tabTextId);
		
		tabs[2] = new Tab();
		tabs[2].tabTextId = R.id.txtCategory;
		tabs[2].tabText = (TextView)contentView.findViewById(tabs[2].tabTextId);
		
		tabs[3] = new Tab();
		tabs[3].tabTextId = R.id.txtRank;
		tabs[3].tabText = (TextView)contentView.findViewById(tabs[3].tabTextId);
		
		indicatorImage = (ImageView)contentView.findViewById(R.id.imgTransTab);
		
		searchButton = (ImageButton)contentView.findViewById(R.id.main_search_btn);
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent searchIntent = new Intent(getActivity(), NovelSearchContentActivity.class);
				AppUtils.startActivity(getActivity(), NovelSearchContentActivity.class, searchIntent);
			}
		});
		
		// Title widths are 0 until layout, so moveIndicator returns false before then. This
		// pre-draw listener retries placing the indicator under tab 1 on each draw until that
		// succeeds, then removes itself. It returns true so drawing is never cancelled.
		indicatorPositioned = false;
		treeObserver = contentView.getViewTreeObserver(); 
		treeObserver.addOnPreDrawListener(
			new ViewTreeObserver.OnPreDrawListener() {
		        public boolean onPreDraw() {
		        	if(indicatorPositioned == false) {
		        		indicatorPositioned = moveIndicator(tabs[1].tabText);
		        	}
		        	if(indicatorPositioned) {
		        		contentView.getViewTreeObserver().removeOnPreDrawListener(this);
		        	}
		    		return true;
		    	}
			}
		);
		
		// Gives the title strip focus when the view is built, so that initial focus lands on the
		// strip rather than on a view inside the pages.
		titlesView = contentView.findViewById(R.id.novel_titles);
		titlesView.setFocusable(true);
		titlesView.setFocusableInTouchMode(true);
		titlesView.requestFocus();
	}
	
	/**
	 * Shared with the pre-draw listener in initViews; reset there each time the view is rebuilt,
	 * so the first placement is attempted again.
	 */
	boolean indicatorPositioned = false;
	ViewTreeObserver treeObserver =null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The child fragment manager ties the pages to this fragment's lifecycle instead of the
		// hosting activity's.
		pagerAdapter = new NovelPagerAdapter(getChildFragmentManager());
		// A limit of 4 with four pages keeps every page alive, so the cached fragments are not
		// torn down when the user swipes away from them.
		viewPager.setOffscreenPageLimit(4);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(new PageChangeListener());
		
		TabClickListener tabClickListener = new TabClickListener();
		for(int i=0, m=tabs.length; i<m; i++) {
			tabs[i].tabText.setOnClickListener(tabClickListener);
		}
		// selectedTitle is set to the same tab the pager opens on, so the first moveIndicator call
		// from the pre-draw listener has fromX equal to toX and simply places the indicator under
		// tab 1.
		selectedTitle = tabs[1].tabText;
		viewPager.setCurrentItem(1);
		
		System.out.println("--------fragmentnovel onActivityCreate-----");
		
	}
	
	public void refresh() {
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
	
	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int value) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Runs on every scroll frame, clearing any selection in a CategoryFragment that is the
			// current page; before setPrimaryItem has run the current fragment is null and
			// instanceof is false.
			Fragment fragment = pagerAdapter.getCurrentFragment();
			if(fragment instanceof CategoryFragment) {
				((CategoryFragment)fragment).clearSelection();
			}
		}

		@Override
		public void onPageSelected(int position) {
			
			// When the change comes from a title tap, TabClickListener has already moved
			// selectedTitle to this title, so this call slides from the title to itself and the
			// indicator stays put.
			moveIndicator(tabs[position].tabText);
			for(int i =0;i<tabs.length;i++){
				tabs[i].tabText.setTextColor(getResources().getColor(R.color.image_chapter_eclipe_color));
			}
			tabs[position].tabText.setTextColor(getResources().getColor(R.color.update_txt_color));
		}
		
	}
	
	
	/**
	 * Returns false without doing anything while selectedTitle still has zero width, i.e. before
	 * layout; otherwise it sizes the indicator to half the title width and slides it from under
	 * selectedTitle to under the new title, centred. Example: titles 120 px wide at left 0 and 120
	 * give an indicator width of 60, fromX = 0 + 60 - 30 = 30 and toX = 120 + 60 - 30 = 150.
	 */
	private boolean moveIndicator(TextView toSelectedTitle) {
		boolean moved = true;
		ViewGroup.LayoutParams indicatorImageLp = indicatorImage.getLayoutParams();
		if(selectedTitle.getWidth() == 0) {
			moved =  false;
		} else {
			// The width is taken from the old title, so this assumes all titles have about the
			// same width; the result is integer division.
			int indicatorWidth = selectedTitle.getWidth()/2;
			indicatorImageLp.width = indicatorWidth;
			indicatorImage.setLayoutParams(indicatorImageLp);
			int fromX = (selectedTitle.getLeft()+ selectedTitle.getWidth()/2 - indicatorWidth/2);
			int toX = (toSelectedTitle.getLeft() + toSelectedTitle.getWidth()/2 - indicatorWidth/2);
			TranslateAnimation anim = new TranslateAnimation(fromX,toX, 0, 0);
			anim.setDuration(100);
			// Fill-after keeps the image at toX once the 100 ms slide ends, so the next slide
			// starts from where this one stopped.
			anim.setFillAfter(true);
			indicatorImage.startAnimation(anim);
			// Updated only on a successful move, so a move that fails before layout leaves the
			// start point unchanged.
			selectedTitle = toSelectedTitle;
		}
		return moved;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Maps positions 0 to 3 to the daily, recommend, category and rank pages, creating each on
	 * first request; any other position yields null.
	 */
	public class FragmentFactory{
		public Fragment getFragment(int position){
			
			Fragment fm = null;
			
			switch(position){
				case 0:
					if(everyDayFragment == null) {
						everyDayFragment = new EveryDayFragment();
					}
					fm = everyDayFragment;
					break;
				case 1:
					if(recommendFragment == null) {
						recommendFragment = new NovelRecommendFragment();
					}
					fm = recommendFragment;
					break;
				case 2:
					if(categoryFragment == null) {
						categoryFragment = new NovelCategoryFragment();
					}
					fm = categoryFragment;
					break;
				case 3:
					if(rankFragment == null){
						rankFragment = new NovelRankFragment();
					}
					fm = rankFragment;
					break;
				default:
					fm = null;
					break;
			}
			return fm;
		}
	}
	
	private class TabClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Loops over every tab rather than stopping at the match, so the tapped title gets the
			// highlight colour and all the others are reset in the same pass.
			int p = tabs.length;
			for(int i=0; i<p; i++) {
				if(tabs[i].tabTextId == v.getId()) {
					moveIndicator(tabs[i].tabText);
					// Switching pages this way also fires onPageSelected when the page actually
					// changes, which recolours the titles again.
					viewPager.setCurrentItem(i);
					tabs[i].tabText.setTextColor(getResources().getColor(R.color.update_txt_color));
				}else{
					tabs[i].tabText.setTextColor(getResources().getColor(R.color.image_chapter_eclipe_color));
				}
			}
			
		}
		
	}
	
	/**
	 * Pages come from the factory through getItem; the adapter also tracks the primary page so the
	 * scroll listener can reach it.
	 */
	private class NovelPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

		Fragment currentFragment;
		FragmentFactory factory = new FragmentFactory();
		
		public NovelPagerAdapter(android.support.v4.app.FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return factory.getFragment(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// FragmentPagerAdapter can hand back a page the FragmentManager already holds without
			// calling getItem, so the recommend field is refreshed from whatever instance comes
			// back.
			Object item = super.instantiateItem(container, position);
			if (item instanceof NovelRecommendFragment) {
				recommendFragment = (NovelRecommendFragment) item;
			}
			return item;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index within the four titles.
			return tabTitles[position % tabTitles.length];
		}

		@Override
		public int getCount() {
			return tabTitles.length;
		}
		
		public Fragment getCurrentFragment() {
			return currentFragment;
		}
		
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
        	// Recorded before calling super so getCurrentFragment reflects the page the pager has
        	// just made primary.
        	currentFragment = (Fragment) object;
            super.setPrimaryItem(container, position, object);
        }
		
	}


	public View getTitleBar() {
		return null;
	}
	
}
