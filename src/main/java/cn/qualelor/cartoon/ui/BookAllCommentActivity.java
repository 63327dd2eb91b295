/*
 * Shows every comment for a comic chapter or a novel as two pager pages. onCreate copies the book
 * id, type, chapter id and book info from the intent into static fields, which
 * CommentFragmentFactory reads when the adapter builds each page. It then wires the tabs, the
 * pager and a layout listener that tells CommentFragment2 whether the soft keyboard is up. Finally
 * it asks an endpoint chosen by type for the hot-comment count and shows it on hotNumText,
 * shortened by formatCount. Tapping a tab moves the pager, each page change calls switchTab to
 * slide the indicator and recolour the titles, and highlightTab places the indicator the first
 * time the window gains focus.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.common.BookInfo;
import cn.qualelor.cartoon.http.JsonRequest;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;

import com.umeng.socialize.UMShareAPI;
import com.viewpagerindicator.TouchViewPager;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全部评论界面
 */
public class BookAllCommentActivity extends BaseActivity {

	public static final String EXTRA_BOOK_ID = "bookid";
	
	/**
	 * Static so that the static fragment factory can read it; each new instance of this activity
	 * overwrites it.
	 */
	protected static int mBookId;
	private static BookInfo bookInfo ;
	private static NovelDetailInfo novelBookInfo;
	private static int chapterId;
	/**
	 * Holds bookInfo when type is 0 and novelBookInfo otherwise, and is handed to the first page.
	 */
	public static Object bookObject;
	private TextView hotNumText;
	private TouchViewPager viewPager;
	protected String mBookIdTxt;
	private CommentPagerAdapter mAdapter;
	private static final int TAB_COUNT = 2;
	private RelativeLayout tabLayout;
	private TextView[] tabTitles = new TextView[TAB_COUNT];
	private View[] tabViews = new View[TAB_COUNT];
	private ImageView tabIndicator;
	/**
	 * -1 means the indicator has not been placed yet. switchTab does nothing until highlightTab
	 * sets a real index.
	 */
	private int currentTab = -1;
	private RelativeLayout rootLayout;
	private static int type = 0;//0：漫画，1：小说

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_strip_man_comment);

		Intent intent = getIntent();
		// The integer extra is tried first. When it is absent or 0, a string extra under the same
		// key is parsed instead, and non-numeric text there throws NumberFormatException.
		mBookId = intent.getIntExtra("bookid", 0);
		if (mBookId == 0) {
			mBookIdTxt = intent.getStringExtra(EXTRA_BOOK_ID);
			if (mBookIdTxt != null) {
				mBookId = Integer.parseInt(mBookIdTxt);
			}
		}
		type = intent.getIntExtra("type", 0);
		chapterId = intent.getIntExtra("chapterid", 0);
		bookInfo = (BookInfo) intent.getSerializableExtra("bookinfo");
		novelBookInfo = (NovelDetailInfo) intent.getSerializableExtra("novelbookinfo");
		// Picks the info object that matches the content kind, so the first page gets the right
		// one.
		if (type == 0) {
			bookObject = bookInfo;
		} else {
			bookObject = novelBookInfo;
		}

		// Built after the static fields above are assigned, because the pages it creates read
		// them.
		mAdapter = new CommentPagerAdapter(getSupportFragmentManager());
		hotNumText = (TextView) findViewById(R.id.hot_comment_num_txt);
		viewPager = (TouchViewPager) findViewById(R.id.pagerSc);
		tabLayout = (RelativeLayout) findViewById(R.id.tabLayout);
		TextView titleText = (TextView) findViewById(R.id.title_txt);
		titleText.setText("评论列表");
		titleText.setTextColor(getResources().getColor(R.color.update_txt_color));
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.back_layout);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AppUtils.hideSoftInput(BookAllCommentActivity.this);
				finish();
			}
		});

		TextView tab1Text = (TextView) findViewById(R.id.comment_txt);
		tab1Text.setTextColor(getResources().getColor(R.color.to_top_color));
		tabTitles[0] = tab1Text;
		RelativeLayout tab1 = (RelativeLayout) findViewById(R.id.zonghe_layout);
		tabViews[0] = tab1;
		tab1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(0, true);
			}
		});
		TextView tab2Text = (TextView) findViewById(R.id.hot_comment_txt);
		tab2Text.setTextColor(getResources().getColor(R.color.to_top_color));
		tabTitles[1] = tab2Text;
		RelativeLayout tab2 = (RelativeLayout) findViewById(R.id.hot_layout);
		tabViews[1] = tab2;
		tab2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(1, true);
			}
		});
		tabIndicator = (ImageView) findViewById(R.id.imgTransTab);

		viewPager.setAdapter(mAdapter);
		viewPager.setOnPageChangeListener(new PageChangeListener());

		rootLayout = (RelativeLayout) findViewById(R.id.rootview);
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// A large height difference means the soft keyboard is showing
				int heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();
				// The threshold is in raw pixels. For example, a root of 1920 and a layout of 1200
				// give 720, which is reported as shown; a difference of 100 or less is reported as
				// hidden.
				if (heightDiff > 100) {
					CommentFragment2.setSoftInputShown(true);
				} else {
					CommentFragment2.setSoftInputShown(false);
				}
			}
		});
		
		// A comic (type 0) asks for the count of one chapter, and a novel asks for the count of
		// the whole book.
		if(type == 0) {
			loadChapterCommentCount();
		} else {
			loadBookCommentCount();
		}
	}

	public void loadChapterCommentCount(){
		int appUserId = AppUtils.getAppContext((Context) this).getUserId();
		// No result type and an empty onLoaded, because the count is read from the raw JSON in
		// onComplete instead.
		JsonRequest request = new JsonRequest(this, null, new JsonRequest.AdLoadCallback() {
			
			@Override
			public void onLoaded(Object data) {
			}
		});
		request.setOnCompleteCallback(new JsonRequest.CompleteCallback() {
			
			@Override
			public void onComplete(String json) {
				try {
					JSONObject jsonObject = new JSONObject(json);
					// If "hot_num" is missing, the badge keeps its layout state. An empty value or
					// "0" hides it; any other value shows it in shortened form.
					if (jsonObject.has("hot_num")) {
						String hot_num = jsonObject.getString("hot_num");
						if (StringUtils.isEmpty(hot_num)||Integer.parseInt(hot_num)==0) {
							hotNumText.setVisibility(View.GONE);
						} else {
							hotNumText.setVisibility(View.VISIBLE);
							hotNumText.setText(formatCount(Integer.parseInt(hot_num)));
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
		request.setUrl(ApiUrls2.COMMENT_COUNT_URL);
		request.addParam("bookid", mBookId);
		request.addParam("userid", appUserId);
		request.addParam("chapterid", chapterId);
		request.execute();
	}
	
	/**
	 * Same handling as the chapter variant, but it uses the novel endpoint and sends no chapter
	 * id.
	 */
	public void loadBookCommentCount(){
		int appUserId = AppUtils.getAppContext((Context) this).getUserId();
		JsonRequest request = new JsonRequest(this, null, new JsonRequest.AdLoadCallback() {
			
			@Override
			public void onLoaded(Object data) {
			}
		});
		request.setOnCompleteCallback(new JsonRequest.CompleteCallback() {
			
			@Override
			public void onComplete(String json) {
				try {
					JSONObject jsonObject = new JSONObject(json);
					if (jsonObject.has("hot_num")) {
						String hot_num = jsonObject.getString("hot_num");
						if (StringUtils.isEmpty(hot_num)||Integer.parseInt(hot_num)==0) {
							hotNumText.setVisibility(View.GONE);
						} else {
							hotNumText.setVisibility(View.VISIBLE);
							hotNumText.setText(formatCount(Integer.parseInt(hot_num)));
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
		request.setUrl(ApiUrls.NOVEL_COMMENT_COUNT_URL);
		request.addParam("bookid", mBookId);
		request.addParam("userid", appUserId);
		request.execute();
	}
	
	/**
	 * Above 99,999,999 the count is shown in units of 10^8 with 亿, above 9,999 in units of 10^4
	 * with 万, and otherwise as is. The float's string is rounded half-up to one decimal through
	 * BigDecimal. For example, 12345 gives 1.2345, which becomes "1.2万"; 20000 gives "2.0万";
	 * 150000000 gives "1.5亿".
	 */
	private String formatCount(int count) {
		String num = "";
		if (count > 99999999) {
			float floatNum = ((float) count) / 100000000;
			String floatNumTotal = String.valueOf((floatNum));
			num = String.valueOf(new BigDecimal(floatNumTotal).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()) + "亿";
		} else if (count > 9999) {
			float floatNum = ((float) count) / 10000;
			String floatNumTotal = String.valueOf((floatNum));
			num = String.valueOf(new BigDecimal(floatNumTotal).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()) + "万";
		} else {
			num = String.valueOf(count);
		}
		return num;
	}

	/**
	 * switchTab runs first and records the new index. If setCurrentItem then changes the page,
	 * onPageSelected calls switchTab again with that same index, so the indicator only animates in
	 * place.
	 */
	private void selectTab(int tabIndex, boolean selectViewPager) {
		switchTab(tabIndex);
		if (selectViewPager) {
			viewPager.setCurrentItem(tabIndex);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Tab and indicator widths are only known after layout, so the first placement happens on
		// the first focus gain rather than in onCreate.
		if (hasFocus) {
			if (currentTab == -1) {
				highlightTab(0);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Also forwards every activity result to UMShareAPI.
		UMShareAPI.get( BookAllCommentActivity.this ).onActivityResult( requestCode, resultCode, data);
	}

	protected void highlightTab(int tabIndex) {
		View tabView = tabViews[tabIndex];
		// Centres the indicator under the tab. For example, a tab at left 0 that is 360 wide, with
		// a 60-wide indicator, gives 0 + 180 - 30 = 150.
		int centerLeft = tabView.getLeft() + tabView.getWidth() / 2 - tabIndicator.getWidth() / 2;
		int oLeft = tabIndicator.getLeft();
		// Starts from the indicator's layout position. fillAfter keeps the moved picture in place,
		// since a TranslateAnimation does not change the view's layout.
		TranslateAnimation animation = new TranslateAnimation(oLeft, centerLeft, 0, 0);
		animation.setDuration(100);
		animation.setFillAfter(true);
		tabIndicator.startAnimation(animation);

		currentTab = tabIndex;

		int curIndex = viewPager.getCurrentItem();
		// The selected title takes the highlight colour. The count badge looks grey on the first
		// tab and highlighted on the hot tab.
		if (tabIndex == 0) {
			hotNumText.setBackgroundResource(R.drawable.comment_num_gray_bg);
			hotNumText.setTextColor(getResources().getColor(R.color.comment_txt_color));
			tabTitles[0].setTextColor(getResources().getColor(R.color.update_txt_color));
			tabTitles[1].setTextColor(getResources().getColor(R.color.comment_txt_color));
		} else if (tabIndex == 1) {
			tabTitles[0].setTextColor(getResources().getColor(R.color.comment_txt_color));
			tabTitles[1].setTextColor(getResources().getColor(R.color.update_txt_color));
			hotNumText.setBackgroundResource(R.drawable.comment_num_bg);
			hotNumText.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
		}
	}

	/**
	 * 切换
	 * @param tabIndex
	 */
	private void switchTab(int tabIndex) {
		View fromTabView;
		View toTabView = tabViews[tabIndex];

		// Until highlightTab has run, page changes neither move the indicator nor recolour the
		// tabs.
		if (currentTab != -1) {
			fromTabView = tabViews[currentTab];
		} else {
			return;
		}
		int oLeft = fromTabView.getLeft();
		// The start point is computed from the old tab's centre, not from where the indicator
		// currently is.
		int fromLeft = oLeft + fromTabView.getWidth() / 2 - tabIndicator.getWidth() / 2;
		int toLeft = toTabView.getLeft() + toTabView.getWidth() / 2 - tabIndicator.getWidth() / 2;
		TranslateAnimation animation = new TranslateAnimation(fromLeft, toLeft, 0, 0);
		animation.setDuration(100);
		animation.setFillAfter(true);
		tabIndicator.startAnimation(animation);
		if (tabIndex == 0) {
            hotNumText.setBackgroundResource(R.drawable.comment_num_gray_bg);
            hotNumText.setTextColor(getResources().getColor(R.color.comment_txt_color));
			tabTitles[0].setTextColor(getResources().getColor(R.color.update_txt_color));
			tabTitles[1].setTextColor(getResources().getColor(R.color.comment_txt_color));
		} else if (tabIndex == 1) {
            tabTitles[0].setTextColor(getResources().getColor(R.color.comment_txt_color));
            tabTitles[1].setTextColor(getResources().getColor(R.color.update_txt_color));
            hotNumText.setBackgroundResource(R.drawable.comment_num_bg);
            hotNumText.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
		}
		// Set last, so the next call animates from this tab.
		currentTab = tabIndex;
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Hides the keyboard on every page change, so input from the first page does not stay
			// open over the hot page.
			AppUtils.hideSoftInput(BookAllCommentActivity.this);
			switchTab(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

	}
	
	/**
	 * Fragment生成工厂
	 */
	private static class CommentFragmentFactory {

		/**
		 * Reads the static fields at the time each page is created. Any index other than 0 or 1
		 * returns null, and the adapter only asks for indexes below TAB_COUNT.
		 */
		public static Fragment createFragment(int index) {
			BaseFragment fragment = null;
			switch (index) {
				case 0:
					fragment = CommentFragment2.newInstance(type, mBookId, bookObject, chapterId);
					break;
				case 1:
					fragment = HotCommentFragment.newInstance(mBookId, type, chapterId);
					break;
				default:
					break;
			}
			return fragment;
		}
	}

	/**
	 * FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment for that
	 * position yet.
	 */
	private class CommentPagerAdapter extends FragmentPagerAdapter {

		public CommentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return CommentFragmentFactory.createFragment(position);
		}

		@Override
		public int getCount() {
			return TAB_COUNT;
		}

	}

}
