/*
 * Comment list screen for one book, with three pager tabs (composite, hot, and a third tab whose
 * badge shows the total comment count). Intent extras fill static fields that the static
 * FragmentFactory reads when the adapter asks for pages. If a cover URL is passed, the pager is
 * built at once; otherwise the book detail is fetched first and the pager is built from its thumb.
 * Tab highlighting is set in two steps: moveIndicator places the indicator the first time the
 * window gains focus, and switchTab animates later changes from the tab recorded in `currentTab`.
 * Two separate requests fill the count badges on the first two tabs.
 */
package cn.qualelor.cartoon.tiaoman;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util2.GsonUtils;

import com.umeng.socialize.UMShareAPI;
import com.viewpagerindicator.TouchViewPager;

import java.math.BigDecimal;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

public class TiaomanCommentListActivity extends BaseActivity {
	private TextView tabTextViews[] = new TextView[3];
	private RelativeLayout tabLayout;
	private View tabLayouts[] = new View[3];
	private ImageView indicatorImage;
	private int currentTab = -1;
	/**
	 * Static so the static FragmentFactory can read these values; each onCreate overwrites them
	 * with the latest intent's extras.
	 */
	private static int bookId;
	private static String bookName;
	private TiaomanCommentListActivity.CommentPagerAdapter pagerAdapter;
	/**
	 * Index of the third tab; pageType 2 opens the pager on it.
	 */
	private static final int DEFAULT_TAB = 2;
	private TextView commentNumText,hotCommentNumText;// 评论数量，热评数量
	private AppContext appContext;
	private CartoonBookDetailInfo bookDetail;
	private TouchViewPager viewPager;
	private CommentCallback commentCallback;
	private int pageType;
	private Boolean animating = false;// 动画是否正在进行
	/**
	 * Cached first page. It is reused by FragmentFactory and reached by the bottom-bar listener to
	 * slide its header; it is cleared in onCreate and onDestroy so a new activity builds its own.
	 */
	private static ChapterCommentFragment compositeFragment;
	private static String thumbUrl;// 封面地址
	private static int cartoonType;//漫画类型
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_strip_man_comment_list);
		appContext = AppContext.getInstance();
		Intent aIntent = getIntent();
		bookId = aIntent.getIntExtra("bookid", 0);
		bookName = aIntent.getStringExtra("bookname");
		pageType = aIntent.getIntExtra("pagetype", 0);
		cartoonType = aIntent.getIntExtra("cartoontype", 0);
		compositeFragment = null;
		// GIF drawables are loaded once per app, with the `mReady` flag on the shared AppContext
		// as the guard.
		if (!appContext.mReady) {
			appContext.loadGifDrawables();
			appContext.mReady = true;
		}
		commentNumText = (TextView) findViewById(R.id.comment_num_txt);
		hotCommentNumText = (TextView) findViewById(R.id.hot_comment_num_txt);
		viewPager = (TouchViewPager) findViewById(R.id.pagerSc);
		tabLayout = (RelativeLayout) findViewById(R.id.tabLayout);
		TextView titleText = (TextView) findViewById(R.id.title_txt);
		titleText.setText("评论列表");
		titleText.setTextColor(getResources().getColor(R.color.update_txt_color));
		RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.back_layout);
		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
		// 综合
		TextView commentTxt = (TextView) findViewById(R.id.comment_txt);
		commentTxt.setTextColor(getResources().getColor(R.color.to_top_color));
		tabTextViews[0] = commentTxt;
		RelativeLayout zongheLayout = (RelativeLayout) findViewById(R.id.zonghe_layout);
		tabLayouts[0] = zongheLayout;

		zongheLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectTab(0, true);
			}
		});

		// 热门
		TextView hotCommentTxt = (TextView) findViewById(R.id.hot_comment_txt);
		hotCommentTxt.setTextColor(getResources().getColor(R.color.to_top_color));
		tabTextViews[1] = hotCommentTxt;
		RelativeLayout hotLayout = (RelativeLayout) findViewById(R.id.hot_layout);
		tabLayouts[1] = hotLayout;

		hotLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectTab(1, true);
			}
		});

		TextView aboutMeTxt = (TextView) findViewById(R.id.aboutme_txt);
		aboutMeTxt.setTextColor(getResources().getColor(R.color.to_top_color));
		tabTextViews[2] = aboutMeTxt;
		RelativeLayout aboutMeLayout = (RelativeLayout) findViewById(R.id.comment_layout);
		tabLayouts[2] = aboutMeLayout;
		aboutMeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectTab(2, true);
			}
		});

		indicatorImage = (ImageView) this.findViewById(R.id.imgTransTab);
		// With a cover URL in the intent the pager starts at once; without one, loadBookDetail
		// must succeed before any page exists.
		if (aIntent.getStringExtra("thumb") != null) {
			thumbUrl = aIntent.getStringExtra("thumb");
			initViewPager();
		} else {
			loadBookDetail();
		}
	}

	/**
	 * 初始化Viewpager
	 */

	private void initViewPager() {
		// initViewPager runs once, after `thumbUrl` is set, because the factory passes it to every
		// page.
		this.pagerAdapter = new TiaomanCommentListActivity.CommentPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(this.pagerAdapter);
		viewPager.setOnPageChangeListener(new PageChangeListener());
		viewPager.setOnShowHiddenBottomBarListerner(new TouchViewPager.OnShowHiddenBottomBarListerner() {

			@Override
			public void onShowHidden(Boolean isShow) {
				// Only the first page reacts to show/hide gestures, and only once the factory has
				// created it.
				if (viewPager.getCurrentItem() == 0 && compositeFragment != null) {
					compositeFragment.slideHeader(isShow.booleanValue());
				}
			}
		});
		// pageType 0 needs no call, since the pager starts on item 0. Here `currentTab` is still
		// -1, so selectTab only moves the pager; the highlight comes later from
		// onWindowFocusChanged.
		if (pageType == DEFAULT_TAB) {
			selectTab(DEFAULT_TAB, true);
		} else if (pageType == 1) {
			selectTab(1, true);
		}
		// A limit of 3 keeps all three pages alive, since each page has at most two neighbours.
		viewPager.setOffscreenPageLimit(3);
		// Both badge counts are fetched only after the pager exists, so a failed book-detail load
		// leaves them hidden.
		loadCommentCount();
		loadHotCount();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the static reference so the fragment does not outlive this activity.
		if (compositeFragment != null) {
			compositeFragment = null;
		}
		ActivityStack.getInstance().pop(this);
	}

	public void setCommentCallback(CommentCallback callback) {
		commentCallback = callback;
	}

	public static interface CommentCallback {
		void onRefresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 加载评论数据
	 */
	public void loadCommentCount() {
		int userid = appContext.getUserId();
		// The success callback is empty; the result is read from the raw response string in the
		// data listener instead.
		HttpRequest2 commentCountTask = new HttpRequest2(this.appContext, null, new HttpRequest2.SuccessCallback() {
			@Override
			public void onSuccess(Object data) {

			}
		});
		commentCountTask.setOnDataListener(new HttpRequest2.OnDataListener() {

			@Override
			public void onData(String data) {
				try {
					JSONObject aJsonObject = new JSONObject(data);
					// If the key is missing, the badge keeps its layout state. A value of 0 or an
					// empty value hides it; any other value is shown through formatCount.
					if (aJsonObject.has("comment_num")) {
						String commentStr = aJsonObject.getString("comment_num");
						if (StringUtils.isEmpty(commentStr) || Integer.parseInt(commentStr) == 0) {
							commentNumText.setVisibility(View.GONE);
						} else {
							commentNumText.setVisibility(View.VISIBLE);
							commentNumText.setText(formatCount(Integer.parseInt(commentStr)));
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		commentCountTask.setOnFinishListener(new HttpRequest2.OnFinishListener() {
			@Override
			public void onFinish() {
			}
		});
		commentCountTask.setUrl(ApiUrls.COMMENT_NUM_URL);
		// This endpoint takes the book id as "bid", while the hot count request uses "bookid".
		commentCountTask.addParam("bid", Integer.valueOf(bookId));
		commentCountTask.addParam("userid", Integer.valueOf(userid));
		commentCountTask.execute();
	}

	/**
	 * 加载热评数据
	 * 
	 */
	public void loadHotCount() {
		int userid = appContext.getUserId();
		HttpRequest2 commentCountTask = new HttpRequest2(this.appContext, null, new HttpRequest2.SuccessCallback() {
			@Override
			public void onSuccess(Object data) {

			}
		});
		commentCountTask.setOnDataListener(new HttpRequest2.OnDataListener() {

			@Override
			public void onData(String data) {
				try {
					JSONObject aJsonObject = new JSONObject(data);
					// Same rules as the comment count, but read from "hot_num" and shown on the
					// hot tab's badge.
					if (aJsonObject.has("hot_num")) {
						String commentStr = aJsonObject.getString("hot_num");
						if (StringUtils.isEmpty(commentStr) || Integer.parseInt(commentStr) == 0) {
							hotCommentNumText.setVisibility(View.GONE);
						} else {
							hotCommentNumText.setVisibility(View.VISIBLE);
							hotCommentNumText.setText(formatCount(Integer.parseInt(commentStr)));
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		commentCountTask.setOnFinishListener(new HttpRequest2.OnFinishListener() {
			@Override
			public void onFinish() {
			}
		});
		commentCountTask.setUrl(ApiUrls.HOT_NUM_URL);
		commentCountTask.addParam("bookid", Integer.valueOf(bookId));
		commentCountTask.addParam("userid", Integer.valueOf(userid));
		// A chapter id of 0 asks for the whole book's hot count, not one chapter's.
		commentCountTask.addParam("chapterid", Integer.valueOf(0));
		commentCountTask.execute();
	}

	/**
	 * Shortens large counts with the 万 and 亿 suffixes, rounded half-up to one decimal; counts up
	 * to 9999 are returned unchanged.
	 */
	private String formatCount(int count) {
		String counStr = String.valueOf(count);
		if (count > 99999999) {
			// Dividing by 10000 twice gives units of 亿, e.g. 150000000 becomes 1.5 and then
			// "1.5亿".
			float f = count / (10000f * 10000f);
			// setScale(1, 4) uses mode 4, BigDecimal.ROUND_HALF_UP; the float is turned into a
			// string first so the BigDecimal holds its printed digits.
			counStr = String.valueOf(new BigDecimal(String.valueOf(f)).setScale(1, 4).floatValue()) + "亿";
		} else if (count > 9999) {
			float f = count / 10000f;
			// Example: 123456 / 10000 = 12.3456, which rounds to 12.3 and returns "12.3万".
			counStr = String.valueOf(new BigDecimal(String.valueOf(f)).setScale(1, 4).floatValue()) + "万";
		}
		return counStr;
	}

	// 忽略gesture直接将当前tab选中
	private void selectTab(int newTab, boolean anim) {
		// Updates the highlight before moving the pager. With `smoothScroll` false the jump is
		// immediate, and the page-change listener then calls switchTab again for the same tab.
		switchTab(newTab);
		if (anim) {
			viewPager.setCurrentItem(newTab, false);
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Runs only while no tab has been highlighted. Tab widths are known only after layout,
			// so the first indicator placement waits for focus; a pageType other than 0, 1 or 2
			// leaves `currentTab` at -1.
			if (this.currentTab == -1) {
				if (pageType == 1) {
					this.moveIndicator(1);
				} else if (pageType == 0) {
					this.moveIndicator(0);
				} else if (pageType == DEFAULT_TAB) {
					this.moveIndicator(DEFAULT_TAB);
				}

			}
		}
	}

	protected void moveIndicator(int newTab) {
		View tab = tabLayouts[newTab];
		// Centres the indicator under the tab. For example, a tab with left 200 and width 100 and
		// an indicator 40 wide gives 200 + 50 - 20 = 230.
		int x1 = tab.getLeft() + tab.getWidth() / 2 - indicatorImage.getWidth() / 2;
		int x2 = indicatorImage.getLeft();
		Animation anim = new TranslateAnimation(x2, x1, 0, 0);
		anim.setDuration(100L);
		// Fill-after keeps the indicator at its end position, because the animation does not move
		// the view's layout position.
		anim.setFillAfter(true);
		indicatorImage.startAnimation(anim);
		// Recording the tab here lets later switchTab calls animate from it.
		currentTab = newTab;
		viewPager.getCurrentItem();
		// The chosen tab gets the highlight text colour. Tab 1 lights the hot badge, tab 2 lights
		// the comment-count badge, and tab 0 leaves both badges grey.
		if (newTab == 0) {
			commentNumText.setBackgroundResource(R.drawable.comment_num_gray_bg);
			commentNumText.setTextColor(getResources().getColor(R.color.comment_txt_color));
			hotCommentNumText.setBackgroundResource(R.drawable.comment_num_gray_bg);
			hotCommentNumText.setTextColor(getResources().getColor(R.color.comment_txt_color));
			tabTextViews[0].setTextColor(getResources().getColor(R.color.update_txt_color));
			tabTextViews[1].setTextColor(getResources().getColor(R.color.comment_txt_color));
			tabTextViews[2].setTextColor(getResources().getColor(R.color.comment_txt_color));
		} else if (newTab == 1) {
			tabTextViews[0].setTextColor(getResources().getColor(R.color.comment_txt_color));
			tabTextViews[1].setTextColor(getResources().getColor(R.color.update_txt_color));
			tabTextViews[2].setTextColor(getResources().getColor(R.color.comment_txt_color));
			commentNumText.setBackgroundResource(R.drawable.comment_num_gray_bg);
			commentNumText.setTextColor(getResources().getColor(R.color.comment_txt_color));
			hotCommentNumText.setBackgroundResource(R.drawable.comment_num_bg);
			hotCommentNumText.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
		} else {
			tabTextViews[0].setTextColor(getResources().getColor(R.color.comment_txt_color));
			tabTextViews[1].setTextColor(getResources().getColor(R.color.comment_txt_color));
			tabTextViews[2].setTextColor(getResources().getColor(R.color.update_txt_color));
			hotCommentNumText.setBackgroundResource(R.drawable.comment_num_gray_bg);
			hotCommentNumText.setTextColor(getResources().getColor(R.color.comment_txt_color));
			commentNumText.setBackgroundResource(R.drawable.comment_num_bg);
			commentNumText.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
		}
	}

	private void switchTab(int newTab) {
		View tab = tabLayouts[newTab];
		// Does nothing until moveIndicator has recorded a first tab, so early selectTab calls only
		// move the pager.
		if (currentTab != -1) {
			View currTab = tabLayouts[currentTab];
			// Animates from the centre of the current tab to the centre of the new one, with the
			// same centring formula as moveIndicator.
			int x1 = currTab.getLeft() + currTab.getWidth() / 2 - indicatorImage.getWidth() / 2;
			int x2 = tab.getLeft() + tab.getWidth() / 2 - indicatorImage.getWidth() / 2;
			Animation anim = new TranslateAnimation(x1, x2, 0, 0);
			anim.setDuration(100L);
			anim.setFillAfter(true);
			indicatorImage.startAnimation(anim);
			// Same colour rules as moveIndicator: highlight text on the new tab and the filled
			// badge for tabs 1 and 2.
			if (newTab == 0) {
				commentNumText.setBackgroundResource(R.drawable.comment_num_gray_bg);
				commentNumText.setTextColor(getResources().getColor(R.color.comment_txt_color));
				hotCommentNumText.setBackgroundResource(R.drawable.comment_num_gray_bg);
				hotCommentNumText.setTextColor(getResources().getColor(R.color.comment_txt_color));
				tabTextViews[0].setTextColor(getResources().getColor(R.color.update_txt_color));
				tabTextViews[1].setTextColor(getResources().getColor(R.color.comment_txt_color));
				tabTextViews[2].setTextColor(getResources().getColor(R.color.comment_txt_color));
			} else if (newTab == 1) {
				tabTextViews[0].setTextColor(getResources().getColor(R.color.comment_txt_color));
				tabTextViews[1].setTextColor(getResources().getColor(R.color.update_txt_color));
				tabTextViews[2].setTextColor(getResources().getColor(R.color.comment_txt_color));
				commentNumText.setBackgroundResource(R.drawable.comment_num_gray_bg);
				commentNumText.setTextColor(getResources().getColor(R.color.comment_txt_color));
				hotCommentNumText.setBackgroundResource(R.drawable.comment_num_bg);
				hotCommentNumText.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
			} else {
				tabTextViews[0].setTextColor(getResources().getColor(R.color.comment_txt_color));
				tabTextViews[1].setTextColor(getResources().getColor(R.color.comment_txt_color));
				tabTextViews[2].setTextColor(getResources().getColor(R.color.update_txt_color));
				hotCommentNumText.setBackgroundResource(R.drawable.comment_num_gray_bg);
				hotCommentNumText.setTextColor(getResources().getColor(R.color.comment_txt_color));
				commentNumText.setBackgroundResource(R.drawable.comment_num_bg);
				commentNumText.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
			}
			currentTab = newTab;
		}
	}

	public void animateTabLayout(boolean animateUp) {
		// Acts only when the requested state differs from the bar's visibility and no slide is
		// running; otherwise the call is ignored.
		if (animateUp != (tabLayout.getVisibility() == View.VISIBLE) && !animating) {
			TranslateAnimation anim = null;
			if (animateUp) {
				// Slides in from one bar height above (-1 of its own height) down to its place.
				// The bar becomes visible as the slide starts.
				anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
				anim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
						tabLayout.setVisibility(View.VISIBLE);
						animating = true;
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						animating = false;
					}
				});
			} else {
				// Slides up by its own height and sets the bar to GONE only when the slide ends,
				// so it stays visible while moving.
				anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
				anim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
						animating = true;
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						tabLayout.setVisibility(View.GONE);
						animating = false;
					}
				});
			}
			anim.setDuration(500L);
			anim.setFillAfter(true);
			tabLayout.startAnimation(anim);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result to the share API first, then to every fragment once the pager exists.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		if (pagerAdapter != null && pagerAdapter.getCount() > 0) {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				// Entries from getFragments can be null, hence the check.
				if (fragment != null) {
					fragment.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}

	/**
	 * Static, so it reads the activity's static fields instead of instance state. Positions 0 to 2
	 * map to the three tabs, and any other position returns null.
	 */
	private static class FragmentFactory {
		public static Fragment createFragment(int pos) {
			Fragment fragment = null;
			switch (pos) {
			case 0:
				// Page 0 is cached so the same instance serves the adapter and the bottom-bar
				// listener; pages 1 and 2 are built anew on each call.
				if (compositeFragment == null) {
					compositeFragment = ChapterCommentFragment.newInstance(bookId, thumbUrl,bookName, cartoonType);
				}
				fragment = compositeFragment;
				break;
			case 1:
				// The 0 passed here matches the chapter id 0 that loadHotCount sends for the whole
				// book.
				fragment = HotCommentFragment.newInstance(bookId, bookName, 0, thumbUrl, cartoonType);
				break;
			case 2:
				fragment = AuthorCommentFragment.newInstance(bookId, thumbUrl, cartoonType);
				break;
			}
			return fragment;
		}
	}

	private class CommentPagerAdapter extends FragmentPagerAdapter {
		public CommentPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			return TiaomanCommentListActivity.FragmentFactory.createFragment(position);
		}

		@Override
		public int getCount() {
			// Fixed at three to match the three tab views and the factory's cases.
			return 3;
		}
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		public void onPageScrollStateChanged(int state) {
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		public void onPageSelected(int position) {
			// Swipes take the same switchTab path as taps, keeping the indicator and colours in
			// step with the page.
			switchTab(position);
		}
	}

	private void loadBookDetail() {
		// Without a network, only a toast is shown and the pager is never built.
		if (!appContext.isNetworkConnected()) {
			AppUtils.showToast(TiaomanCommentListActivity.this, "网络连接失败，请检查网络", Toast.LENGTH_SHORT);
		} else {
			String url = ApiUrls.BOOK_DETAIL_URL;
			HttpClient.get().url(url).addParam("bookid", String.valueOf(bookId))
					.addParam("userid", String.valueOf(appContext.getUserId())).sign(true, null).build().execute(new ResultCallback2() {

				@Override
				public void onError(Call call, Exception e, int id) {
					AppUtils.showToast(TiaomanCommentListActivity.this, "加载失败，请稍后重试", Toast.LENGTH_SHORT);
				}

				@Override
				public void onResponse(Object response, int id) {
					handleResponse((String) response, id);
				}

				public void handleResponse(String responseStr, int method) {
					if (responseStr != null) {
						BaseBean bean = GsonUtils.fromJsonToBean(responseStr, CartoonBookDetailInfo.class);
						// A code of 0 means success; on any other code, on a null body, or on a
						// failed parse, nothing happens and no pages appear.
						if (bean != null && bean.getCode() == 0) {
							bookDetail = ((CartoonBookDetailInfo) bean.getData());
							// The detail's thumb fills the slot the "thumb" extra would have
							// filled, then the pager is built.
							thumbUrl = bookDetail.getThumb();
							initViewPager();
						}
					}
				}
			});
		}
	}
}
