/*
 * Shows the comments for one chapter in two swipeable tabs, a general list and a hot list, with a
 * sliding indicator and a badge for the hot-comment count. onCreate copies the launch extras into
 * static fields, which the static FragmentFactory reads when the pager adapter asks for each tab's
 * fragment. Tab clicks and page swipes both go through animateToTab, which slides the indicator
 * from the previous tab to the new one and recolours the labels and badge. The first placement
 * happens in highlightTab once the window has focus and view sizes are known. loadCommentCount
 * asks the server for the hot count and fills the badge.
 */
package cn.qualelor.cartoon.tiaoman;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.http.JsonRequest;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;

import com.umeng.socialize.UMShareAPI;
import com.viewpagerindicator.TouchViewPager;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 漫画评论列表页
 * 
 *
 */
public class StripManCommentActivity extends FragmentActivity {

	/**
	 * Static so that the static FragmentFactory can read them; every onCreate overwrites them, so
	 * fragments created later see the values of the last activity started.
	 */
	private static int bookId;
	private static String bookName;
	private static int chapterId;
	private static String chapterName;
	private static int chapterCommentNum;
	private static String thumb;
	/**
	 * Sizes both tab arrays and is the page count of the pager adapter.
	 */
	private static final int tabCount = 2;
	private TextView[] tabTexts = new TextView[tabCount];
	private View[] tabLayouts = new View[tabCount];
	private ImageView tabIndicator;

	/**
	 * -1 means the indicator has not been placed yet; animateToTab does nothing until highlightTab
	 * sets a real tab.
	 */
	private int currentTab = -1;
	private CommentPagerAdapter pagerAdapter;
	private TextView hotCommentNumTxt;
	private TouchViewPager viewPager;
	private RelativeLayout tabLayout;
	private static String cdn;
	private static boolean isFromChapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_strip_man_comment);
		bookId = getIntent().getIntExtra("bookid", 0);
		bookName = getIntent().getStringExtra("bookname");
		chapterId = getIntent().getIntExtra("chapterid", 0);
		chapterName = getIntent().getStringExtra("chapter_name");
		chapterCommentNum = getIntent().getIntExtra("chapter_comment_num", 0);
		thumb = getIntent().getStringExtra("thumb");
		cdn = getIntent().getStringExtra("cdn");
		isFromChapter = getIntent().getBooleanExtra("isFromChapter", false);
		pagerAdapter = new CommentPagerAdapter(getSupportFragmentManager());
		hotCommentNumTxt = (TextView) findViewById(R.id.hot_comment_num_txt);
		viewPager = (TouchViewPager) findViewById(R.id.pagerSc);
		tabLayout = (RelativeLayout) findViewById(R.id.tabLayout);
		TextView titleTxt = (TextView) findViewById(R.id.title_txt);
		titleTxt.setText("评论列表");
		titleTxt.setTextColor(getResources().getColor(R.color.update_txt_color));
		RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.back_layout);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView zonghe = (TextView) findViewById(R.id.comment_txt);
		zonghe.setTextColor(getResources().getColor(R.color.to_top_color));
		tabTexts[0] = zonghe;
		RelativeLayout zongheLayout = (RelativeLayout) findViewById(R.id.zonghe_layout);
		tabLayouts[0] = zongheLayout;
		zongheLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectTab(0, true);
			}
		});
		TextView hot = (TextView) findViewById(R.id.hot_comment_txt);
		hot.setTextColor(getResources().getColor(R.color.to_top_color));
		tabTexts[1] = hot;
		RelativeLayout hotLayout = (RelativeLayout) findViewById(R.id.hot_layout);

		tabLayouts[1] = hotLayout;
		hotLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectTab(1, true);
			}
		});
		tabIndicator = (ImageView) findViewById(R.id.imgTransTab);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new PageChangeListener());
		// Forwards the show or hide request only while the first tab is showing, finding its
		// fragment by the tag FragmentPagerAdapter gives it, "android:switcher:<pager
		// id>:<position>".
		viewPager.setOnShowHiddenBottomBarListerner(new TouchViewPager.OnShowHiddenBottomBarListerner() {
			@Override
			public void onShowHidden(Boolean isScaleShow) {
				if(viewPager.getCurrentItem()==0){ 
			     	((TiaomanChapterCommentFragment) getSupportFragmentManager().findFragmentByTag(
			     			"android:switcher:" + R.id.pagerSc + ":0")).animateHeader(isScaleShow);
				}
			}
		});
		// Runs after the badge view is found, since the response handler writes to it.
		loadCommentCount();
	}

	/**
	 * 加载评论头信息
	 */
	public void loadCommentCount() {
		// Sends the user id with the book and chapter ids so the server can count for this reader.
		int userid = AppUtils.getAppContext(this).getUserId();
		JsonRequest request = new JsonRequest(StripManCommentActivity.this, null,
				new JsonRequest.AdLoadCallback() {
					@Override
					public void onLoaded(Object data) {
						
					}
				});
		request.setCompleteCallback(new JsonRequest.CompleteCallback() {
			
			@Override
			public void onComplete(String t) {
				try {
					JSONObject jsonObject = new JSONObject(t);
					// If the response has no hot_num, the badge keeps its current visibility and
					// text.
					if (jsonObject.has("hot_num")) {
						String num = jsonObject.getString("hot_num");
						// An empty or zero count hides the badge; any other count is shown through
						// formatCount.
						if (!StringUtils.isEmpty(num)&& Integer.parseInt(num)!=0) {
							hotCommentNumTxt.setVisibility(View.VISIBLE);
							hotCommentNumTxt.setText(formatCount(Integer.parseInt(num)));
						} else {
							hotCommentNumTxt.setVisibility(View.GONE);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		request.setOnFinishListener(new JsonRequest.OnFinishListener() {

			@Override
			public void onFinish() {
				
			}
		});
		// The server gets bookid, userid and chapterid as parameters; send starts the request, and
		// the completion callback fills the badge.
		request.setUrl(ApiUrls2.COMMENT_COUNT_URL);
		request.addParam("bookid", bookId);
		request.addParam("userid", userid);
		request.addParam("chapterid", chapterId);
		request.send();
	}
	/**
	 * Counts above 9999 are shown in units of 万 (above 99999999 in 亿), rounded half-up to one
	 * decimal. For example, 12345 becomes "1.2万", 15000 becomes "1.5万", and 10000 becomes
	 * "1.0万". Smaller counts are shown as they are.
	 */
	private String formatCount(int count) {
		String formatCount ;
		if (count>9999 && count<=99999999) {
			// The float goes through its string form so BigDecimal rounds the printed digits; for
			// 123456789 the 亿 branch gets about 1.2345679 and yields "1.2亿".
			String fString = String.valueOf(count/10000f);
			float num =  new BigDecimal(fString).setScale(1,BigDecimal.ROUND_HALF_UP).floatValue();
			formatCount = String.valueOf(num) + "万" ; // 转换为万为单位
		} else if(count>99999999){
			String fString = String.valueOf(count/100000000f);
			float num =  new BigDecimal(fString).setScale(1,BigDecimal.ROUND_HALF_UP).floatValue();
			formatCount = String.valueOf(num) + "亿" ; // 转换为亿为单位
		}else{
			formatCount = String.valueOf(count);
		}
		return formatCount;
	}

	/**
	 * Supplies one fragment per tab through FragmentFactory, with tabCount pages.
	 */
	private class CommentPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

		public CommentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return FragmentFactory.create(position);
		}

		@Override
		public int getCount() {
			return tabCount;
		}
	}

	private static class FragmentFactory {
		/**
		 * Only positions 0 and 1 produce a fragment; any other position returns null, and the
		 * adapter asks only for 0 to tabCount-1.
		 */
		public static Fragment create(int position) {
			Fragment f = null;
			switch (position) {
			case 0:
				f = TiaomanChapterCommentFragment.newInstance(bookId, bookName, chapterId,
						chapterName, chapterCommentNum, thumb, cdn);
				break;
			case 1:
				f = HotCommentFragment.newInstance(bookId, bookName, chapterId,
						thumb, chapterCommentNum, chapterName,cdn,isFromChapter, 1);
				break;
			}
			return f;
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
			// A swipe to another page moves the indicator the same way a tab click does.
			animateToTab(position);
		}
	}

	/**
	 * A click animates and then moves the pager; the pager then reports onPageSelected, which
	 * calls animateToTab again with currentTab already equal to pos, so the second slide starts
	 * and ends on the same tab.
	 */
	private void selectTab(int pos, boolean fromClick) {
		animateToTab(pos);
		if (fromClick) {
			viewPager.setCurrentItem(pos);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Views have no size before layout, so the first placement waits for window focus and runs
		// only while currentTab is still -1.
		if (hasFocus) {
			if (currentTab == -1) {
				highlightTab(0);
			}
		}
	}

	protected void highlightTab(int pos) {
		View currentTabView = tabLayouts[pos];
		// Centres the indicator under the tab; for example, a tab at left 0 and 200 wide with a
		// 60-wide indicator gives 100 - 30 = 70.
		int offset = currentTabView.getLeft() + currentTabView.getWidth() / 2
				- tabIndicator.getWidth() / 2;
		// A view animation does not move the view's layout position, so getLeft is still where the
		// layout put the indicator.
		int offset2x = tabIndicator.getLeft();
		TranslateAnimation anim = new TranslateAnimation(offset2x, offset, 0, 0);
		anim.setDuration(100);
		// fillAfter keeps the indicator drawn at the end position, because the translation does
		// not change its layout.
		anim.setFillAfter(true);
		tabIndicator.startAnimation(anim);
		currentTab = pos;
		viewPager.getCurrentItem();
		switch (pos) {
		case 0:
			hotCommentNumTxt
					.setBackgroundResource(R.drawable.comment_num_gray_bg);
			hotCommentNumTxt.setTextColor(getResources().getColor(
					R.color.comment_txt_color));
			tabTexts[0].setTextColor(getResources().getColor(
					R.color.update_txt_color));
			tabTexts[1].setTextColor(getResources().getColor(
					R.color.comment_txt_color));
			break;
		case 1:
			tabTexts[0].setTextColor(getResources().getColor(
					R.color.comment_txt_color));
			tabTexts[1].setTextColor(getResources().getColor(
					R.color.update_txt_color));

			hotCommentNumTxt.setBackgroundResource(R.drawable.comment_num_bg);
			hotCommentNumTxt.setTextColor(getResources().getColor(
					R.color.square_detail_bottom_text));

			break;
		}
	}

	private void animateToTab(int index) {
		View currentTabView = tabLayouts[index];
		if (currentTab == -1) {
			return;
		}
		// Starts from the previous tab's centre, not from the indicator's getLeft, because earlier
		// translations are not reflected in the layout.
		View previousTabView = tabLayouts[currentTab];
		int offsetFrom = previousTabView.getLeft() + previousTabView.getWidth()
				/ 2 - tabIndicator.getWidth() / 2;
		int offsetTo = currentTabView.getLeft() + currentTabView.getWidth() / 2
				- tabIndicator.getWidth() / 2;
		TranslateAnimation anim = new TranslateAnimation(offsetFrom, offsetTo,
				0, 0);
		anim.setDuration(100);
		anim.setFillAfter(true);
		tabIndicator.startAnimation(anim);

		// The selected label gets update_txt_color and the other comment_txt_color; the badge is
		// grey while tab 0 is shown and coloured while tab 1 is shown.
		if (index == 0) {
			hotCommentNumTxt
					.setBackgroundResource(R.drawable.comment_num_gray_bg);
			hotCommentNumTxt.setTextColor(getResources().getColor(
					R.color.comment_txt_color));
			tabTexts[0].setTextColor(getResources().getColor(
					R.color.update_txt_color));
			tabTexts[1].setTextColor(getResources().getColor(
					R.color.comment_txt_color));
		} else if (index == 1) {
			tabTexts[0].setTextColor(getResources().getColor(
					R.color.comment_txt_color));
			tabTexts[1].setTextColor(getResources().getColor(
					R.color.update_txt_color));

			hotCommentNumTxt.setBackgroundResource(R.drawable.comment_num_bg);
			hotCommentNumTxt.setTextColor(getResources().getColor(
					R.color.square_detail_bottom_text));

		}
		// Recorded last, so the next call slides from this tab.
		currentTab = index;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes every result on to UMShareAPI so its share flows receive the outcome of screens
		// they opened.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}
}
