/*
 * Shows a book chapter's comments in a two-page TouchViewPager, with page 0 holding a
 * TiaomanChapterCommentFragment and page 1 a HotCommentFragment. onCreate copies the launch Intent
 * extras into static fields, and FragmentFactory reads those fields when the pager first builds
 * each page. Tab clicks go through selectTab, and swipes go through onPageSelected, but both end
 * in animateTabSwitch. That method only restyles the tabs once moveIndicatorTo has placed the
 * indicator on first window focus. A hot-comment count is fetched over HTTP for the badge, and a
 * brightness broadcast receiver lives from onCreate to onDestroy.
 */
package cn.qualelor.cartoon.tiaoman;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.service.BrightnessReceiver;
import cn.qualelor.cartoon.imagepages.BrightnessHelper;

import com.umeng.socialize.UMShareAPI;
import com.viewpagerindicator.TouchViewPager;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 跳漫评论列表
 */
public class TiaomanCommentActivity extends FragmentActivity{

	private static final int PAGE_COUNT = 2;
	/**
	 * These are static so the static FragmentFactory can read them. Every onCreate overwrites
	 * them, so fragments are built from the extras of the most recently created instance.
	 */
	private static int bookId;
	private static String bookName;
	private static int chapterId;
	private static String chapterName;
	private static int chapterCommentNum;
	private static String thumb;
	private static String cdn;
	private static boolean isFromChapter;

	private TouchViewPager pager;
	private TabPagerAdapter adapter;
	private RelativeLayout tabLayout;

	/**
	 * Index 0 is the 综合 (all comments) tab and index 1 the hot tab, matching the pager positions.
	 */
	private TextView[] tabTitles = new TextView[PAGE_COUNT];
	private View[] tabViews = new View[PAGE_COUNT];
	private ImageView tabIndicator;
	/**
	 * The value -1 means the indicator has not been positioned yet. animateTabSwitch does nothing
	 * until moveIndicatorTo sets a real index.
	 */
	private int currentTab = -1;
	private TextView hotCommentNumView;
	private BrightnessHelper brightnessManager;
	private BrightnessReceiver brightnessReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_strip_man_comment_two);
		// Missing int extras become 0, missing strings become null, and isFromChapter defaults to
		// false.
		bookId = getIntent().getIntExtra("bookid", 0);
		bookName = getIntent().getStringExtra("bookname");
		chapterId = getIntent().getIntExtra("chapterid", 0);
		chapterName = getIntent().getStringExtra("chapter_name");
		chapterCommentNum = getIntent().getIntExtra("chapter_comment_num", 0);
		thumb = getIntent().getStringExtra("thumb");
		cdn = getIntent().getStringExtra("cdn");
		isFromChapter = getIntent().getBooleanExtra("isFromChapter", false);
		adapter = new TabPagerAdapter(getSupportFragmentManager());

		hotCommentNumView = (TextView) findViewById(R.id.hot_comment_num_txt);
		pager = (TouchViewPager) findViewById(R.id.pagerSc);
		tabLayout = (RelativeLayout) findViewById(R.id.tabLayout);
		TextView titleTxt = (TextView) findViewById(R.id.title_txt);
		titleTxt.setText("评论列表");
		titleTxt.setTextColor(getResources().getColor(R.color.update_txt_color));
		
		RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.back_layout);
		backLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TiaomanCommentActivity.this.finish();
			}
		});
		TextView zonghe = (TextView) findViewById(R.id.comment_txt);
		zonghe.setTextColor(getResources().getColor(R.color.to_top_color));
		tabTitles[0] = zonghe;
		RelativeLayout zongheLayout = (RelativeLayout) findViewById(R.id.zonghe_layout);
		tabViews[0] = zongheLayout;
		zongheLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(0, true);
			}
		});
		
		TextView hot = (TextView) findViewById(R.id.hot_comment_txt);
		hot.setTextColor(getResources().getColor(R.color.to_top_color));
		tabTitles[1] = hot;
		RelativeLayout hotLayout = (RelativeLayout) findViewById(R.id.hot_layout);
		tabViews[1] = hotLayout;
		hotLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(1, true);
			}
		});
		tabIndicator =  (ImageView) findViewById(R.id.imgTransTab);
		
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new PageChangeListener());
		// Reacts only while page 0 is showing. instantiateItem returns the fragment already
		// attached at position 0, or creates one through getItem. Any failure, including a failed
		// cast, is printed and swallowed.
		pager.setOnShowHiddenBottomBarListerner(new TouchViewPager.OnShowHiddenBottomBarListerner() {

			@Override
			public void onShowHidden(Boolean isScrollToDown) {
				try {
					if(pager.getCurrentItem() == 0){
						((TiaomanChapterCommentFragment)adapter.instantiateItem(pager, 0)).animateHeader(isScrollToDown);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		// A limit of 3 with only PAGE_COUNT (2) pages keeps both fragments alive after they are
		// first created.
		pager.setOffscreenPageLimit(3);
		
		loadHotCommentNum();
		
		brightnessManager = new BrightnessHelper();
		// Applies the current brightness setting once at start. The listener below reapplies it
		// whenever a "changeBrightness" broadcast arrives.
		brightnessManager.applyBrightness(TiaomanCommentActivity.this , false , false);
		brightnessReceiver = new BrightnessReceiver();
		brightnessReceiver.setBrightnessListener(new BrightnessReceiver.BrightnessListener() {
			
			@Override
			public void onBrightnessChanged(int index) {
				if(brightnessManager != null){
					brightnessManager.applyBrightness(TiaomanCommentActivity.this , false , false);
				}
			}
		});
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("changeBrightness");
		registerReceiver(brightnessReceiver, filter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Sends bookid, userid and chapterid to HOT_COMMENT_NUM and handles the result only in onData,
	 * since the success and finish callbacks are empty. If hot_num is absent the badge keeps its
	 * layout visibility. If it is empty or 0 the badge is hidden, and otherwise it shows the
	 * formatted count.
	 */
	public void loadHotCommentNum() {
		int userId = AppUtils.getInstance(this).getUserId();
		HttpRequest2 request = new HttpRequest2(this, null, new HttpRequest2.SuccessCallback() {

			@Override
			public void onSuccess(Object obj) {
				
			}
		});
		request.setOnDataListener(new HttpRequest2.OnDataListener() {

			@Override
			public void onData(String data) {
				try {
					JSONObject json = new JSONObject(data);
					if (json.has("hot_num")) {
						String num = json.getString("hot_num");
						if (StringUtils.isEmpty(num) || Integer.parseInt(num) == 0) {
							hotCommentNumView.setVisibility(View.GONE);
						}else{
							hotCommentNumView.setVisibility(View.VISIBLE);
							hotCommentNumView.setText(formatCommentCount(Integer.parseInt(num)));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		request.setOnFinishListener(new HttpRequest2.OnFinishListener() {

			@Override
			public void onFinish() {
			}
		});
		request.setUrl(ApiUrls.HOT_COMMENT_NUM);
		request.addParam("bookid", bookId);
		request.addParam("userid", userId);
		request.addParam("chapterid", chapterId);
		request.execute();
	}
	
	/**
	 * Counts up to 9999 are returned as plain digits; larger ones become tens of thousands (above
	 * 99999999 hundreds of millions, 亿) rounded half-up to one decimal, e.g. 12345 -> 1.2345 ->
	 * "1.2万", and 10000 -> "1.0万".
	 */
	private String formatCommentCount(int count){
		String countStr = String.valueOf(count);
		if(count > 9999 && count <= 99999999){
			// The float quotient is turned into a String first, so the BigDecimal starts from that
			// decimal text, for example "1.2345" for 12345.
			countStr = String.valueOf(((float)count)/10000);
			countStr = new BigDecimal(countStr).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()+"万";
		}else if(count > 99999999){
			// For example, 150000000 gives 1.5, which is kept at scale 1 and displayed as "1.5亿".
			countStr = String.valueOf(((float)count)/100000000);
			countStr = new BigDecimal(countStr).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()+"亿";
		}
		return countStr;
	}
	
	/**
	 * Both click handlers pass true. When the page actually changes, onPageSelected calls
	 * animateTabSwitch again with the same index. By then currentTab already equals that index, so
	 * the second animation starts and ends on the same spot.
	 */
	private void selectTab(int index, boolean animate) {
		animateTabSwitch(index);
		if(animate){
			pager.setCurrentItem(index);
		}
	}
	
	/**
	 * getItem is called only when the FragmentManager has no fragment for a position yet, and the
	 * page count is fixed at PAGE_COUNT.
	 */
	private class TabPagerAdapter extends FragmentPagerAdapter {

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			return FragmentFactory.createFragment(pos);
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

	}
	private static class FragmentFactory {

		/**
		 * Any position other than 0 or 1 yields null.
		 */
		public static Fragment createFragment(int position) {
			Fragment frag = null;
			if(position == 0){
				frag = TiaomanChapterCommentFragment.newInstance(bookId ,bookName, chapterId, chapterName, chapterCommentNum, thumb, cdn);
			}else if(position == 1){
				// This parameter order differs from the call above: thumb comes before
				// chapterCommentNum and chapterName here. The trailing isFromChapter and 1 are
				// passed only to the hot list.
				frag = HotCommentFragment.newInstance(bookId,bookName, chapterId, thumb, chapterCommentNum, chapterName, cdn, isFromChapter , 1);
			}
			return frag;
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs only until moveIndicatorTo sets currentTab, placing the indicator under tab 0 once
		// the window first gains focus and the tab views have sizes.
		if (hasFocus && currentTab == -1) {
			moveIndicatorTo(0);
		}
	}

	protected void moveIndicatorTo(int pageIndex) {
		View source = tabViews[pageIndex];
		int paddingLeft = source.getLeft();
		// The target x centres the indicator under the tab: left plus half the tab width minus
		// half the indicator width. For example, a tab at left 200 with width 300 and a 60-wide
		// indicator gives 200 + 150 - 30 = 320.
		int paddingRight = source.getWidth()/2 + paddingLeft - tabIndicator.getWidth() / 2;
		int startPaddingLeft = tabIndicator.getLeft();
		TranslateAnimation animation = new TranslateAnimation(startPaddingLeft,paddingRight,0,0);
		animation.setDuration(100);
		// A TranslateAnimation does not move the view's layout, so fillAfter is what keeps the
		// indicator at its end position.
		animation.setFillAfter(true);
		tabIndicator.startAnimation(animation);
		currentTab = pageIndex;
		pager.getCurrentItem();
		// The selected title gets update_txt_color and the other gets comment_txt_color. The badge
		// turns gray on tab 0 and takes the colored background on tab 1. animateTabSwitch repeats
		// this styling, so the two must stay in step.
		if(pageIndex == 0){
			hotCommentNumView.setBackgroundResource(R.drawable.comment_num_gray_bg);
			hotCommentNumView.setTextColor(getResources().getColor(R.color.comment_txt_color));
			tabTitles[0].setTextColor(getResources().getColor(R.color.update_txt_color));
			tabTitles[1].setTextColor(getResources().getColor(R.color.comment_txt_color));
		}else if(pageIndex == 1){
			tabTitles[0].setTextColor(getResources().getColor(R.color.comment_txt_color));
			tabTitles[1].setTextColor(getResources().getColor(R.color.update_txt_color));
			hotCommentNumView.setBackgroundResource(R.drawable.comment_num_bg);
			hotCommentNumView.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
		}
	}
	
	private void animateTabSwitch(int index) {
		View source = tabViews[index];
		// Both ends of the animation use the same centring formula as moveIndicatorTo, so each
		// switch starts where the previous indicator animation ended. The restyling and the
		// currentTab update also happen only inside this branch.
		if (currentTab != -1) {
			View old = tabViews[currentTab];
			int paddingLeft = old.getLeft();
			int oldX = old.getWidth() / 2 + paddingLeft - tabIndicator.getWidth() / 2;
			int newLeft = source.getLeft();
			int newX = source.getWidth() / 2 + newLeft - tabIndicator.getWidth() / 2;
			TranslateAnimation animation = new TranslateAnimation(oldX, newX, 0 , 0);
			animation.setDuration(100);
			animation.setFillAfter(true);
			tabIndicator.startAnimation(animation);
			if(index == 0){
				hotCommentNumView.setBackgroundResource(R.drawable.comment_num_gray_bg);
				hotCommentNumView.setTextColor(getResources().getColor(R.color.comment_txt_color));
				tabTitles[0].setTextColor(getResources().getColor(R.color.update_txt_color));
				tabTitles[1].setTextColor(getResources().getColor(R.color.comment_txt_color));
			}else if(index == 1){
				tabTitles[0].setTextColor(getResources().getColor(R.color.comment_txt_color));
				tabTitles[1].setTextColor(getResources().getColor(R.color.update_txt_color));
				hotCommentNumView.setBackgroundResource(R.drawable.comment_num_bg);
				hotCommentNumView.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
			}
			currentTab = index;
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
			// Swipes land here, and programmatic setCurrentItem calls that change the page land
			// here too.
			animateTabSwitch(position);
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is also forwarded to the Umeng share SDK, which needs it to complete share
		// flows it started.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is registered unconditionally in onCreate, so it is unregistered here. It
		// is then nulled so a repeat of this block cannot unregister it twice.
		if (brightnessReceiver != null) {
			unregisterReceiver(brightnessReceiver);
			brightnessReceiver = null;
		}
		if (brightnessManager != null) {
			brightnessManager.release(false);
			brightnessManager = null;
		}
	}
}
