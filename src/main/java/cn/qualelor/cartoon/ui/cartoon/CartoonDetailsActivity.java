/*
 * Shows one comic book's detail page and its actions. The book comes from the intent extras,
 * either as a full serialized detail object or only a "BookId". The header is bound from that data
 * first; when the id is positive, a cached JSON copy is parsed and the detail is requested from
 * the server, which rebinds the header and builds the details and catalog tabs. On every resume
 * the saved reading progress and collect state are reloaded; these drive the read button and the
 * collect toggle. EventBus is registered in initViews and unregistered in onDestroy; its messages
 * update read state, the chapter count, a medal dialog and the catalog refresh flag.
 */
package cn.qualelor.cartoon.ui.cartoon;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ClearableFragmentAdapter;
import cn.qualelor.cartoon.api.CacheManager;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.CartoonDownloadData;
import cn.qualelor.cartoon.api2.CollectBook;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.BookLabel;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.CartoonBookReadStateInfo;
import cn.qualelor.cartoon.bean.EventBusMessage;
import cn.qualelor.cartoon.bean.ShareRuleInfo;
import cn.qualelor.cartoon.bean.ShareSuccessBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.dialog.MedalOpenDialog;
import cn.qualelor.cartoon.dialog.PushPermissionDialog;
import cn.qualelor.cartoon.event.ShareRefreshEvent;
import cn.qualelor.cartoon.event.StatsReporter;
import cn.qualelor.cartoon.imagepages.ImagePagerActivity;
import cn.qualelor.cartoon.listener.FragmentInteractionListener;
import cn.qualelor.cartoon.qcbean.ConfirmPayInfo;
import cn.qualelor.cartoon.request.CollectCountTask;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.collect.CollectManager;
import cn.qualelor.cartoon.ui.collect.CollectManager.CollectAddTask.AddCallback;
import cn.qualelor.cartoon.ui.collect.CollectManager.CollectRemoveTask.RemoveCallback;
import cn.qualelor.cartoon.ui.download.DownCartoonWaitQueue;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.ui.square.EditorCompleteImagesActivity;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareContentFactory;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.GsonUtils;
import cn.qualelor.cartoon.widget.CartoonDetailsDialog;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.ShareDialog;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;
import com.http.callback.JsonResponseCallback;

/**
 * 漫画详情页
 */
public class CartoonDetailsActivity extends BaseActivity implements
		View.OnClickListener, FragmentInteractionListener, AddCallback,
		RemoveCallback {
	/**
	 * Static flag shared across instances; onResume resets it to false whenever it finds it set.
	 */
	public static boolean sNeedRefresh = false;
	/**
	 * title
	 */
	private ImageView backImage;
	private AppBarLayout appBar;
	private TextView downloadView, shareView, nameView, titleView, descriptionView,
			popularView, authorView, labelView, collectView, startReadView,shareRewardView;
	private RatingBar starBar;
	private TextView starScoreView;
	private SimpleDraweeView coverImage;
	private View divider;
	private LinearLayout contentLayout;
	/**
	 * tab and viewpager
	 */
	private TabLayout tabLayout;
	/**
	 * Holds the details and catalog fragments, which setupTabs adds in that order, so tab 0 is
	 * details and tab 1 is catalog.
	 */
	private ClearableFragmentAdapter pagerAdapter;
	private ViewPager viewPager;

	/**
	 * data
	 */
	private CartoonBookDetailInfo bookDetail;
	private AppContext appContext;
	private ShareDialog shareDialog;
	private ShareRuleInfo shareRule;
	private LoadingDialog loadingDialog;
	private DestroyCallback destroyCallback;

	private String pageName = "CartoonDetailsActivity";
	/**
	 * Reading progress from refreshReadState; -1 in either field means no saved progress, and the
	 * start-read click resumes only when both are set.
	 */
	private int readChapterId = -1;
	private int readPosition  = -1;
	/**
	 * collected mirrors the collect button; collectBusy blocks further collect clicks until
	 * setCollected runs and clears it.
	 */
	private boolean collected = false;
	private boolean collectBusy = false;
	/**
	 * Chapter total shown on the catalog tab; stays 0 until an EventBus message with code 6 sets
	 * it.
	 */
	private int chapterCount;

	private CartoonDetailFragment infoFragment;
	private BookCatalogFragment catalogFragment;
	private StatsReporter statTracker;

	// 下载
	protected CartoonDownloadData chapterDownloadState;
	protected DownCartoonWaitQueue downloadManager;

	private PushPermissionDialog promptDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName(pageName);
		setContentView(R.layout.activity_cartoon_details);

		// A missing "BookId" extra yields id -1, and with no extras at all the id is whatever a
		// fresh detail object holds; initData requests data only for ids above 0.
		if (getIntent() != null && getIntent().getExtras() != null) {
			if (getIntent().getExtras().getSerializable("CartoonBookDetailInfo") != null) {
				bookDetail = (CartoonBookDetailInfo)getIntent().getExtras().getSerializable("CartoonBookDetailInfo");
			} else {
				bookDetail = new CartoonBookDetailInfo();
				bookDetail.setBookid(getIntent().getExtras().getInt("BookId", -1));
			}
		} else {
			if (bookDetail == null) {
				bookDetail = new CartoonBookDetailInfo();
			}
		}

		/** 统计 **/
		HashMap<String, String> eventMap = new HashMap<String, String>();
		eventMap.put("进入漫画主页", "进入漫画主页");
		EventTracker.track((AppContext) getApplicationContext(), eventMap, "event_cartoon_home_pv", "event_cartoon_home_uv", 203);
		MobclickAgent.onEvent(this, "event_cartoon");
		/** 推荐统计 **/
		statTracker = new StatsReporter(this);

		// Order matters: initViews finds the views that initData's binding and share-rule callback
		// write to, and bindListeners attaches click handlers to those same views.
		initViews();
		initData();
		bindListeners();
	}

	private void initViews() {
		backImage = (ImageView) findViewById(R.id.cartoon_title_back_iv);
		downloadView = (TextView) findViewById(R.id.cartoon_title_download_iv);
		shareView = (TextView) findViewById(R.id.cartoon_title_share_tv);
		nameView = (TextView) findViewById(R.id.cartoon_name_tv);

		appBar = (AppBarLayout) findViewById(R.id.cartoon_appbar);
		titleView = (TextView) findViewById(R.id.cartoon_title_tv);
		authorView = (TextView) findViewById(R.id.cartoon_author_tv);
		popularView = (TextView) findViewById(R.id.cartoon_popular_tv);
		coverImage = (SimpleDraweeView) findViewById(R.id.cartoon_image_iv);
		contentLayout = (LinearLayout) findViewById(R.id.cartoon_content_ll);
		labelView = (TextView) findViewById(R.id.cartoon_label_tv);
		starBar = (RatingBar) findViewById(R.id.cartoon_starbar_sb);
		starScoreView = (TextView) findViewById(R.id.cartoon_starbar_tv);
		divider = findViewById(R.id.cartoon_line_1);
		descriptionView = (TextView) findViewById(R.id.cartoon_details_decription_tv);
		tabLayout = (TabLayout) findViewById(R.id.tablayout);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		collectView = (TextView) findViewById(R.id.cartoon_details_collect_tv);
		startReadView = (TextView) findViewById(R.id.cartoon_details_start_read_tv);
        shareRewardView = (TextView)findViewById(R.id.tv_share_jiang) ;
		// Registered here and unregistered in onDestroy, so changeNum and onRefreshShareEvent can
		// only arrive once the views above are assigned.
		org.greenrobot.eventbus.EventBus.getDefault().register(this);
	}
	private void initData() {
		appContext = (AppContext) getApplicationContext();
		// Only for a logged-in user (id above 0) whose book is already in the local collection
		// does this start a count task for the book.
		if (appContext.getUserId() > 0 && CollectManager.isBookCollected(appContext, bookDetail.getBookid(), appContext.getUserId())) {
			new CollectCountTask(appContext, bookDetail.getBookid(), appContext.getUserId(), 1).start();
		}
		pagerAdapter = new ClearableFragmentAdapter(getSupportFragmentManager(), appContext);
		downloadManager = DownCartoonWaitQueue.getInstance();
		// Fetched before binding so playChapter always has a download record for this book id.
		chapterDownloadState = downloadManager.getOrCreateDownData(bookDetail.getBookid(), appContext);

		// Binds the intent data first so the header has content before the network reply; with a
		// non-positive id no request is made and the tabs are never built.
		bindBookInfo();
		if (bookDetail != null && bookDetail.getBookid() > 0) {
			loadBookDetail();
		}
		promptDialog = new PushPermissionDialog(this);
		requestShareRule();
	}
	
	/**
	 * Fetches the share rule for the current user. The result toggles the reward badge and is kept
	 * in shareRule for the share dialog. shareBook creates that dialog once and reuses it, so the
	 * dialog keeps whatever rule was stored when it was first created.
	 */
	private void requestShareRule(){
		HttpClient.get().url(ApiUrls.URL_SHARE_RULE)
				.addParam("userid", String.valueOf(appContext.getUserId()))
				.sign(true, null).build().execute(new JsonResponseCallback(this,ShareRuleInfo.class) {

					@Override
					public void onResponse(Object obj, int id) {
                        ShareRuleInfo shareRuleInfo = (ShareRuleInfo)obj;
						handleShareRule(shareRuleInfo,id);
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						super.onError(call, e, id);

					}

					public void handleShareRule(ShareRuleInfo shareRuleInfo, int id) {
						// Lets the base callback handle the response first, then applies the rule
						// when it is non-null; a null result leaves the badge and the stored rule
						// unchanged.
						super.onResponse(shareRuleInfo, id);
						if(shareRuleInfo != null){
                            // A prize value of 1 shows the reward badge; any other value hides it.
                            if(shareRuleInfo.getPrize() == 1){
                                shareRewardView.setVisibility(View.VISIBLE);
                            }else{
                                shareRewardView.setVisibility(View.GONE);
                            }
							shareRule = shareRuleInfo;
						}


					}
				});
	}

	private void bindListeners() {
		authorView.setOnClickListener(this);
		backImage.setOnClickListener(this);
		downloadView.setOnClickListener(this);
		coverImage.setOnClickListener(this);
		shareView.setOnClickListener(this);
		labelView.setOnClickListener(this);
		descriptionView.setOnClickListener(this);
		contentLayout.setOnClickListener(this);
		collectView.setOnClickListener(this);
		startReadView.setOnClickListener(this);

		// The offset is 0 when the header is fully expanded and grows more negative as it
		// collapses; the title and divider fade in over the last few pixels of that range.
		appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			@Override
			public void onOffsetChanged(AppBarLayout layout, int offset) {
				// Above -80 both stay hidden; the alpha checks skip redundant setAlpha calls on
				// every scroll frame.
				if (offset > -80) {
					if (titleView.getAlpha() > 0) {
						titleView.setAlpha(0);
					}
					if (divider.getAlpha() > 0) {
						divider.setAlpha(0);
					}
				} else if ((offset <= -80) && (offset >= -90)) {
					// Linear fade between -90 and -80: at -85, alpha = (-85 + 90) / 10 = 0.5, so
					// the title is half visible; at -80 it is hidden and at -90 it is fully shown.
					// The divider stays hidden throughout this band.
					float alpha = ((float) (offset + 90)) / 10;
					titleView.setAlpha(1 - alpha);
					divider.setAlpha(0);
				} else {
					if (titleView.getAlpha() < 1) {
						titleView.setAlpha(1);
					}
					if (divider.getAlpha() < 1) {
						divider.setAlpha(1);
					}
				}
			}
		});

		// 评分条只做展示，屏蔽触摸
		starBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Consuming every touch keeps the rating bar display-only, so the user cannot
				// change the score.
				return true;
			}
		});
	}

	/**
	 * Fills the header views from bookDetail. When the book is collected, it first stores the
	 * current detail in the local collection so the saved copy matches what is shown. Fields that
	 * are null leave their views untouched, and nothing is bound unless the id is positive.
	 */
	private void bindBookInfo() {
		if (collected) {
			CollectBook collectBook = new CollectBook();
			collectBook.setBookInfo(bookDetail);
			collectBook.setUserId(appContext.getUserId());
			CollectManager.saveLocalCollect(appContext, collectBook, appContext.getUserId());
		}
		if (bookDetail != null && bookDetail.getBookid() > 0) {
			if (bookDetail.getTitle() != null) {
				nameView.setText(bookDetail.getTitle());
				titleView.setText(bookDetail.getTitle());
			}
			if(bookDetail.getThumb() != null){
				coverImage.setImageURI(Uri.parse(bookDetail.getThumb()));
			}
			if (bookDetail.getAuthor() != null) {
				authorView.setText(bookDetail.getAuthor());
			}
			String decription = "";
			// Prefers getDecription and falls back to getDescription; if both are null the text is
			// empty and the view shows just " >".
			if (bookDetail.getDecription() != null) {
				decription = bookDetail.getDecription();
			} else if (bookDetail.getDescription() != null) {
				decription = bookDetail.getDescription();
			}
			// Long text is cut at 45 characters: a 60-character description shows its first 45
			// characters followed by "... >", while a 10-character one gets " >" appended.
			if (decription.length() >= 45) {
				decription = decription.substring(0, 45) + "... >";
			} else {
				decription = decription + " >";
			}
			descriptionView.setText(decription);

			// Builds "点击 <hits>  人气 <views>". Any formatting or integer-parse failure silently
			// drops that part, so a non-numeric views string leaves only the hit count.
			String IP = "";
			if (bookDetail.getHit_num() >= 0) {
				try {
					IP = "点击 " + AppUtils.formatCount(bookDetail.getHit_num());
				} catch (Exception ex) {
				}
			}
			if (bookDetail.getViews() != null) {
				try {
					IP = IP + "  人气 "
							+ AppUtils.formatViews(Integer.parseInt(bookDetail.getViews()));
				} catch (Exception ex) {
				}
			}
			popularView.setText(IP);

			if (bookDetail.getAverage_score() != null) {
				// Rounds the average half-up to one decimal, e.g. 4.25 becomes 4.3; the bar and
				// the score text both use the rounded string.
				BigDecimal b = new BigDecimal(bookDetail.getAverage_score());
				b = b.setScale(1, BigDecimal.ROUND_HALF_UP);
				starBar.setRating(Float.parseFloat(b.toString()));
				starScoreView.setText(b.toString());
			}

			// Each non-null label name is prefixed with two spaces, so the labels "A" and "B"
			// display as "  A  B"; no labels gives an empty text.
			StringBuffer tab = new StringBuffer();
			if (bookDetail.getLabel() != null && bookDetail.getLabel().size() > 0) {
				for (BookLabel labelStr : bookDetail.getLabel()) {
					if (labelStr.getLabelname() != null) {
						tab.append("  " + labelStr.getLabelname());
					}
				}
			}
			String label = tab.toString();
			labelView.setText(label);
		}
	}

	/**
	 * Creates both fragments from the current bookDetail, keeps both pages alive with an offscreen
	 * limit of 2, and replaces the tab views with custom layouts. Tab 0 reads "详情" and has no
	 * number; tab 1 reads "目录" and shows chapterCount. Called from the detail request's error path
	 * or after a successful response.
	 */
	private void setupTabs() {
		if (bookDetail != null) {
			infoFragment = CartoonDetailFragment.newInstance(bookDetail);
			pagerAdapter.addFragment(infoFragment);
			catalogFragment  = BookCatalogFragment.newInstance(bookDetail);
			pagerAdapter.addFragment(catalogFragment);
		}
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);
		TabLayout.Tab tabOne = tabLayout.getTabAt(0);
		tabOne.setCustomView(R.layout.tab_custom_view);
		TextView introText = (TextView) tabOne.getCustomView().findViewById(R.id.tab_custom_tv);
		introText.setSelected(true);
		tabOne.getCustomView().findViewById(R.id.tab_custom_tv).setSelected(true);
		tabOne.getCustomView().findViewById(R.id.tab_custom_number_tv).setVisibility(View.GONE);
		introText.setText("详情");
		TabLayout.Tab tabTwo = tabLayout.getTabAt(1);
		tabTwo.setCustomView(R.layout.tab_custom_view);
		TextView titleText = (TextView) tabTwo.getCustomView().findViewById(R.id.tab_custom_tv);
		TextView titleNumberText = (TextView) tabTwo.getCustomView().findViewById(R.id.tab_custom_number_tv);
		if (titleNumberText.getVisibility() == View.GONE) {
			titleNumberText.setVisibility(View.VISIBLE);
		}
		titleNumberText.setText(String.valueOf(chapterCount));
		titleText.setText("目录");

		// Keeps the custom views' selected state in step with the tabs. On position 0 the number
		// is always hidden; on other positions it is shown and its selected state follows the
		// tab's.
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				tab.getCustomView().findViewById(R.id.tab_custom_view).setSelected(false);
				tab.getCustomView().findViewById(R.id.tab_custom_tv).setSelected(false);
				TextView numberText = (TextView) tab.getCustomView().findViewById(R.id.tab_custom_number_tv);
				if (tab.getPosition() == 0) {
					if (numberText.getVisibility() == View.VISIBLE) {
						numberText.setVisibility(View.GONE);
					}
				} else {
					if (numberText.getVisibility() == View.GONE) {
						numberText.setVisibility(View.VISIBLE);
					}
					numberText.setSelected(false);
				}
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				tab.getCustomView().findViewById(R.id.tab_custom_view).setSelected(true);
				tab.getCustomView().findViewById(R.id.tab_custom_tv).setSelected(true);
				// Moves the pager to match the tapped tab, since the custom views take over tab
				// display.
				viewPager.setCurrentItem(tab.getPosition());
				TextView numberText = (TextView) tab.getCustomView().findViewById(R.id.tab_custom_number_tv);
				if (tab.getPosition() == 0) {
					if (numberText.getVisibility() == View.VISIBLE) {
						numberText.setVisibility(View.GONE);
					}
				} else {
					if (numberText.getVisibility() == View.GONE) {
						numberText.setVisibility(View.VISIBLE);
					}
					numberText.setSelected(true);
				}
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
	}

	/**
	 * Writes the stored chapterCount into tab 1; if the tabs do not exist yet the lookup fails and
	 * the exception is swallowed, and setupTabs shows the stored value later.
	 */
	private void updateCatalogCount() {
		try {
			TextView titleNumberText = (TextView) tabLayout.getTabAt(1).getCustomView().findViewById(R.id.tab_custom_number_tv);
			titleNumberText.setText(String.valueOf(chapterCount));
		} catch (Exception ex) {}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
			case R.id.cartoon_title_back_iv:
				finish();
				break;
			//分享
			case R.id.cartoon_title_share_tv:
				HashMap<String, String> eventMap = new HashMap<String, String>(); // 统计
				eventMap.put("漫画主页_分享按钮", "漫画主页_分享按钮");
				EventTracker.track(appContext, eventMap, "event_cartoon_home_share_pv", "event_cartoon_home_share_uv", 207);
				shareBook();
				break;
			case R.id.cartoon_title_download_iv:
				if (bookDetail != null) {
					if (infoFragment != null) {
						// Flags the details fragment before leaving for the download selection
						// screen, which receives the whole detail object.
						infoFragment.hasMore = true;
					}
					Intent intent = new Intent(this, BookDownSelectActivity.class);
					intent.putExtra("bookinfo", bookDetail);
					AppUtils.launchActivity(this, BookDownSelectActivity.class, intent);
				}
				break;
			case R.id.cartoon_image_iv:
				if (bookDetail != null) {
					Intent intent = new Intent(this, EditorCompleteImagesActivity.class);
					ArrayList<String> paths = new ArrayList<>();
					// Uses the large cover when one is set and falls back to the normal thumbnail
					// when it is null or empty.
					paths.add(TextUtils.isEmpty(bookDetail.getThumb_large()) ?
							bookDetail.getThumb() : bookDetail.getThumb_large());
					intent.putStringArrayListExtra("paths", paths);
					startActivity(intent);
				}
				break;
			case R.id.cartoon_author_tv:
				HashMap<String, String> authorEventMap = new HashMap<String, String>(); // 统计
				authorEventMap.put("漫画主页_作者按钮", "漫画主页_作者按钮");
				EventTracker.track(appContext, authorEventMap, "event_cartoon_home_author_pv", "event_cartoon_home_author_uv", 204);
				// An author user id of 0 opens nothing; only the click is recorded.
				if(bookDetail.getAuthor_userid() != 0){
					Intent authorIntent = new Intent(CartoonDetailsActivity.this,
							PersonalNewHomeActivity.class);
					authorIntent.putExtra("targetid", bookDetail.getAuthor_userid());
					AppUtils.launchActivity(CartoonDetailsActivity.this,
							PersonalNewHomeActivity.class, authorIntent);
				}
				break;
			case R.id.cartoon_label_tv:
			case R.id.cartoon_details_decription_tv:
				// The label and description clicks open the same detail dialog; only the
				// description click is also reported.
				if (id == R.id.cartoon_details_decription_tv) reportDescriptionPop();
				Intent intent = new Intent(this, CartoonDetailsDialog.class);
				intent.putExtra("CartoonBookDetailInfo", bookDetail);
				startActivity(intent);
				break;
			case R.id.cartoon_details_collect_tv:
				// Ignored while an earlier collect or remove is pending. checkNetworkAndTip
				// returns true when the network is unavailable, so the negation lets the action
				// proceed only when a connection exists.
				if (!collectBusy) {
					if (!appContext.checkNetworkAndTip()) {
						collectBusy = true;
						int userId = appContext.getUserId();
						if (!collected) {
							HashMap<String, String> collectEventMap = new HashMap<String, String>();
							collectEventMap.put("漫画主页_收藏按钮", "漫画主页_收藏按钮");
							EventTracker.track(appContext, collectEventMap, "event_cartoon_home_collection_pv", "event_cartoon_home_collection_uv", 206);
							final CollectBook collectBook = new CollectBook();
							collectBook.setBookInfo(bookDetail);
							collectBook.setUserId(userId);
							// Logged-in users are collected on the server first and stored locally
							// only on success; guests are stored locally under user id 0 with no
							// server call.
							if (appContext.isUserLogged()) {
								CollectManager.addCollect(this, collectBook, userId, new AddCallback() {
									@Override
									public void onAddSuccess(int result, int extra) {
										boolean collect = CollectManager.tryAddLocal(appContext, collectBook, userId, true);
										setCollected(collect);
									}

									@Override
									public void onAddFailure(int result, int extra) {
										setCollected(false);
									}
								});
							} else {
								boolean collect = CollectManager.tryAddLocal(appContext, collectBook, 0, true);
								setCollected(collect);
							}
							// Runs right after the add request starts, whether or not the add
							// later succeeds.
							CartoonHelper.checkPushNotify(appContext, promptDialog);
						} else {
							// Mirrors the add flow: a failed server removal restores the collected
							// state, and guests only delete the local record.
							if (appContext.isUserLogged()) {
								CollectManager.removeCollect(appContext, bookDetail.getBookid(), userId, new RemoveCallback() {
									@Override
									public void onRemoveSuccess(int result, int extra) {
										CollectManager.deleteLocalCollect(appContext, bookDetail.getBookid(), userId, true);
										setCollected(false);
									}

									@Override
									public void onRemoveFailure(int result, int extra) {
										setCollected(true);
									}
								});
							} else {
								CollectManager.deleteLocalCollect(appContext, bookDetail.getBookid(), 0, true);
								setCollected(false);
							}
						}
					}
				}
				break;
			case R.id.cartoon_details_start_read_tv:
				HashMap<String, String> readEventMap = new HashMap<String, String>();
				readEventMap.put("漫画主页_开始阅读按钮", "漫画主页_开始阅读按钮");
				EventTracker.track(appContext, readEventMap, "event_cartoon_home_startread_pv", "event_cartoon_home_startread_uv", 205);
				// Without saved progress, reading starts at the first chapter with position 1; a
				// startChapterId of 0 (empty chapter list) opens nothing.
				int startChapterId = 0;
				int pos = 1;
				if (readChapterId != -1 && readPosition != -1) {
					startChapterId = readChapterId;
					pos = readPosition;
				} else {
					if (bookDetail.getChapterList().size() > 0) { // default
						startChapterId = bookDetail.getChapterList().get(0).getCid(); // first
					}
				}
				List<CartoonBookChapterInfo> chapterList = bookDetail.getChapterList();
				if (startChapterId != 0 && chapterList != null && chapterList.size() != 0) {
					int chapterIndex = 0;
					// Finds the index of the start chapter; if the saved chapter id is no longer
					// in the list, the index stays 0 and the first chapter opens.
					for (int i = 0; i < chapterList.size(); i++){
						if (chapterList.get(i).getCid() == startChapterId) {
							chapterIndex = i;
							break;
						}
					}
					if (appContext != null) {
						playChapter(bookDetail.getBookid(), chapterList.get(chapterIndex).getCid(), pos);
					}
				}
			break;
		}
	}
	
	private void reportDescriptionPop() {
		HashMap<String, String> eventMap = new HashMap<String, String>();
		eventMap.put("点击简介弹窗", "点击简介弹窗");
		EventTracker.track(appContext, eventMap, "event_info_pop_pv", "event_info_pop_uv", 515);
	}

	/**
	 * Parses any cached JSON for this book into bookDetail, shows a loading dialog, then requests
	 * the detail. Cached values reach the views only through the error path, since a successful
	 * response replaces them. Dialog creation and display failures are swallowed.
	 */
	private void loadBookDetail() {
		String cacheData = appContext.getImageManager().getCache(bookDetail.getBookid(), 1);
		if (TextUtils.isEmpty(cacheData)) {
		} else {
			try {
				bookDetail.parseFromJson(new JSONObject(cacheData));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (loadingDialog == null) {
			try {
				loadingDialog = new LoadingDialog(this);
			} catch (Exception ex) {
			}
		}
		try {
			if (loadingDialog != null) {
				loadingDialog.show();
			}
		} catch (Exception ex) {
		}

		String url = ApiUrls.URL_BOOK_DETAIL;
		HttpClient.get().url(url)
				.addParam("bookid", String.valueOf(bookDetail.getBookid()))
				.addParam("userid", String.valueOf(appContext.getUserId()))
				.sign(true, null).build().execute(new ResultCallback2() {

					@Override
					public void onResponse(Object response, int id) {
						handleBookDetail((String) response, id);
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						// On failure, the views and tabs are built from whatever the intent and
						// cache provided.
						if (bookDetail != null) {
							bindBookInfo();
							setupTabs();
						}
						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}
					}

					public void handleBookDetail(String response, int id) {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}
						if (response != null) {
							// The whole response is parsed into a detail bean, and its "data"
							// string is also cached for this book; getString throws when there is
							// no "data" key, which is caught, so nothing is cached in that case.
							BaseBean info = GsonUtils.fromJsonToBean(response, CartoonBookDetailInfo.class);
							try {
								CacheManager cm = appContext.getImageManager();
								JSONObject json = new JSONObject(response);
								cm.putCache(bookDetail.getBookid(), 1, json.getString("data"), 120L);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if(info != null) {
								// Code 0 replaces bookDetail, rebinds the header, builds the tabs
								// and updates the fragment's coin view; any other code only shows
								// the server message.
								if (info.getCode() == 0) {
									bookDetail = (CartoonBookDetailInfo) info.getData();
									bindBookInfo();
									setupTabs();
									if(infoFragment != null) {
										infoFragment.updateCoinView();
									}
								} else {
									AppUtils.showToast(CartoonDetailsActivity.this, info.getMsg(), Toast.LENGTH_SHORT);
								}
							}
						}
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the page, e.g. after reading, so the read button and collect
		// state reflect changes made elsewhere.
		if (bookDetail.getBookid() != -1) {
			refreshReadState(appContext);
			loadCollectState(bookDetail.getBookid());
		}

		if (sNeedRefresh) {
			if (infoFragment != null) {
			}
			sNeedRefresh = false;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (statTracker != null) {
			// Flushes the recommendation stats each time the page goes to the background.
			statTracker.flush();
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters from EventBus, closes both dialogs, runs any registered destroy callback and
		// drops the fragment reference.
		super.onDestroy();
		org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
		if (loadingDialog != null) {
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			loadingDialog = null;
		}
		if (promptDialog != null) {
			promptDialog.cancel();
			promptDialog = null;
		}
		if (destroyCallback != null) {
			destroyCallback.execute();
		}
		if (infoFragment != null) {
			infoFragment = null;
		}
		System.gc();
	}

	/**
	 * Only one callback is kept; a later call replaces the earlier one, and onDestroy runs the
	 * current one.
	 */
	public void setDestroyCallback(DestroyCallback destroyCallback) {
		this.destroyCallback = destroyCallback;
	}

	@Override
	public void onFragmentInteraction(Object data) {
		
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRefreshShareEvent(ShareRefreshEvent event){
		 // Hides the share reward badge on the main thread when a share refresh event is posted.
		 shareRewardView.setVisibility(View.GONE);
	}

	/**
	 * With save-net tips enabled, the network check is checkNetworkFor2G; otherwise it is the
	 * negated checkNetworkAndTip. Without a network, a chapter opens only if it is in the download
	 * record. The chapter must also exist in bookDetail, or nothing opens.
	 */
	protected void playChapter(int bookId, final int chapterId, int position) {
		boolean hasNetwork;
		if (appContext.isSaveNetTip()) {
			hasNetwork = appContext.checkNetworkFor2G();
		} else {
			hasNetwork = !appContext.checkNetworkAndTip();
		}
		if (!hasNetwork && !chapterDownloadState.containsDownloadItem(chapterId)) {
			Toast.makeText(appContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
		} else {
			CartoonBookChapterInfo curChapter = bookDetail.getChapterById(chapterId);
			if (curChapter != null) {
				openImagePager(chapterId, position);
			}
		}
	}
	
	/**
	 * 打开漫画阅读页
	 *
	 * @param chapterId 章节id
	 * @param position 打开位置
	 */
	private void openImagePager(int chapterId, int position) {
		if (infoFragment != null) {
			infoFragment.hasMore = true;
		}
		// Launches the reader with this book's title, cover and author, and passes false as the
		// final flag.
		ImagePagerActivity.launchWithLogin(bookDetail.getBookid(), chapterId, position, this, bookDetail.getTitle(), bookDetail.getThumb(), bookDetail.getAuthor() , false);
	}
	
	/**
	 * Loads saved progress for the user and book. A cid of -1 means none, and both fields are
	 * reset to -1. Otherwise the read button shows "续看" with the chapter name, and each such
	 * refresh is reported. A negative saved position is clamped, so -3 becomes 0.
	 */
	protected void refreshReadState(AppContext appContext) {
		if (bookDetail == null) {
			startReadView.setText(getResources().getString(R.string.begin_read));
		} else {
			CartoonBookReadStateInfo readState = appContext.getApiClient().getReadState(appContext.getUserId(), bookDetail.getBookid());
			if (readState.getCid() != -1) {
				reportContinueRead();
				readChapterId = readState.getCid();
				readPosition = (readState.getCpos() < 0) ? 0 : readState.getCpos();
				startReadView.setText("续看 " + readState.getChapter_name());
			} else {
				startReadView.setText(getResources().getString(R.string.begin_read));
				readChapterId = -1;
				readPosition = -1;
			}
		}
	}

	private void reportContinueRead() {
		HashMap<String, String> eventMap = new HashMap<String, String>();
		eventMap.put("继续阅读", "继续阅读");
		EventTracker.track(appContext, eventMap, "event_work_jixu_pv", "event_work_jixu_uv", 520);
	}
	
	/**
	 * The single place that updates the collected field, the button text and color, and releases
	 * collectBusy.
	 */
	protected void setCollected(boolean collected) {
		this.collected = collected;
		if (this.collected) {
			collectView.setText("已收藏");
			collectView.setTextColor(getResources().getColor(R.color.collect_text_color));
		} else {
			collectView.setText("收藏");
			collectView.setTextColor(getResources().getColor(R.color.cartoon_details_title_color));
		}
		collectBusy = false;
	}

	protected void loadCollectState(int bookId) {
		if (bookId != -1) {
			// Only onResult changes the state. Error callbacks do nothing, so the button keeps its
			// previous state and collectBusy is left as it was.
			CollectManager.checkCollected(appContext, appContext.getUserId(), bookId, new RequestTask.ResultCallback2() {
				@Override
				public void onResult(Object data, Map<String, Object> params, Map<String, File> files) {
					boolean collected = ((Boolean) data).booleanValue();
					CartoonDetailsActivity.this.collected = collected;
					setCollected(collected);
				}

				@Override
				public void onResponse(RequestError error, Map<String, Object> params, Map<String, File> files) {
				}

				@Override
				public void onError(ApiException error, Map<String, Object> params, Map<String, File> files) {
				}

				@Override
				public void onFinished() {
				}
			});
		}
	}

	/**
	 * 分享
	 */
	private void shareBook() {
		// Sharing needs a non-empty chapter list; otherwise the network failure toast is shown.
		if (bookDetail == null || bookDetail.getChapterList().size() == 0) {
			Toast.makeText(this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
		} else {
			// The share content is keyed by the last chapter's id, converted to a string.
			ShareContent umengContent = ShareContentFactory.create(
					bookDetail,
					""
							+ bookDetail
									.getChapterList()
									.get(bookDetail.getChapterList().size() - 1)
									.getCid(), CartoonDetailsActivity.this,
					null);
			// The dialog is created once and reused; only its content is refreshed on each share.
			if (shareDialog == null) {
				shareDialog = new ShareDialog(CartoonDetailsActivity.this,
						new ShareAction(CartoonDetailsActivity.this),shareRule);
				shareDialog.setOnShareListener(shareListener);
			}
			shareDialog.setUmengContent(umengContent);
			shareDialog.show();
		}
	}
	
	/**
	 * 漫画分享成功回调
	 */
	private void onShareSuccess(SHARE_MEDIA media) {
		// Guests get no reward, so nothing is posted for them.
		final AppContext appContext = (AppContext) getApplicationContext();
		if (!appContext.isUserLogged()) {
			return;
		}
		 // Reports the share with the user id, book id and platform name.
		 HttpClient.post().url(ApiUrls.URL_SHARE_SUCCESS)
		.addParam("userid", String.valueOf(appContext.getUserId()))
		.addParam("bid", String.valueOf(bookDetail.getBookid()))
		.addParam("platform", media.toString()).sign(true, null)
		.build().execute(new ResultCallback2() {
			@Override
			public void onResponse(Object response, int id) {
				handleShareResult((String)response, id);
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				System.out.println("------------e:" + e.toString());
			}
			public void handleShareResult(String response, int id) {
				if (response != null) {
					System.out.println("------response:" + response );
					BaseBean info = GsonUtils.fromJsonToBean(response, ShareSuccessBean.class);
					if(info != null) {
						// Only code 0 with a score object shows the reward, updates the VIP level
						// from exp_lv_id parsed as an int, and hides the badge.
						if (info.getCode() == 0) {
							ShareSuccessBean data = (ShareSuccessBean) info.getData();
							if(data != null) {
								ShareSuccessBean.ShareSuccess success = data.getGet_score();
								int coin = data.getGet_coins();
								if (success != null) {
									AppUtils.showShareReward(success, coin, CartoonDetailsActivity.this);
									appContext.updateVipLevel(Integer.parseInt(success.getExp_lv_id()));
                                    shareRewardView.setVisibility(View.GONE);
								}
							}
						}
					}
				}
			}
		});
	}
	/**
	 * A successful share shows a toast and then reports it for a reward; errors and cancels only
	 * show a toast.
	 */
	private UMShareListener shareListener = new UMShareListener() {
		@Override
		public void onStart(SHARE_MEDIA platform) {

		}

		@Override
		public void onResult(SHARE_MEDIA platform) {
			Logger.d("plat", "platform" + platform);
			Toast.makeText(appContext, " 分享成功", Toast.LENGTH_SHORT).show();
			onShareSuccess(platform);
		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			Toast.makeText(appContext, " 分享失败", Toast.LENGTH_SHORT).show();
			if (t != null) {
				Logger.d("throw", "throw:" + t.getMessage());
			}
		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {
			Toast.makeText(appContext, " 分享取消", Toast.LENGTH_SHORT).show();
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result to the share SDK before the page's own handling.
		UMShareAPI.get(appContext).onActivityResult(requestCode, resultCode, data);
		if(infoFragment != null){
			try{
				//跳转充值后漫画主页金币数
				if(requestCode == 100 && data != null){
					String cur_coin = data.getStringExtra("cur_coin");
					if(cur_coin != null){
						infoFragment.savedIndex = Integer.parseInt(cur_coin);
                        infoFragment.payInfo.setCoin(infoFragment.savedIndex);
					}
					Toast.makeText(appContext, "充值成功", Toast.LENGTH_SHORT).show();
				}
				// Request 201 switches to the "bookId" extra (default 0), clears the chapter and
				// label lists, then has the fragment reload its contribution data and ad. Any
				// exception stops the remaining steps silently.
				if(requestCode == 201 && data != null){
					bookDetail.setBookid(data.getIntExtra("bookId",0));
					bookDetail.getChapterList().clear();//清空章节列表
					bookDetail.getBookLabel().clear();//清空分类列表
					bookDetail.getBookLabelTwo().clear();
					if(infoFragment.chapterList != null){
						infoFragment.chapterList.clear();
					}
					infoFragment.refreshContribution();
					infoFragment.loadAd();
				}
			}catch (Exception e){}
		}
	}

	/**
	 * Interface-level callbacks map each outcome straight to a state; a failed removal keeps the
	 * book collected and a failed add leaves it uncollected.
	 */
	@Override
	public void onRemoveSuccess(int result, int extra) {
		setCollected(false);
	}

	@Override
	public void onRemoveFailure(int result, int extra) {
		setCollected(true);
	}

	@Override
	public void onAddSuccess(int result, int extra) {
		setCollected(true);
	}

	@Override
	public void onAddFailure(int result, int extra) {
		setCollected(false);
	}
	
	/**
	 * Hook run once from onDestroy; set through setDestroyCallback.
	 */
	public interface DestroyCallback {
		public void execute();
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void changeNum(EventBusMessage event) {
		try {
			if (event != null) {
				switch (event.getCode()) {
				case 3:
					refreshReadState(appContext);
					break;
				case 6: {
					if (event.getData() != null) {
						chapterCount = (Integer) event.getData();
						updateCatalogCount();
					}
					break;
				}
				case 4:{
					if (event.hasKey("CartoonDetailsActivity")) {
						ConfirmPayInfo data = (ConfirmPayInfo)event.getValue("CartoonDetailsActivity");
						MedalOpenDialog medalOpenDialog = new MedalOpenDialog(CartoonDetailsActivity.this, data);
						medalOpenDialog.show();
					}
					break;
				}case 7: {
					if (catalogFragment != null) {
						catalogFragment.needRefresh = true;
					}
					break;
				}
				}
			}
		} catch (Exception e) {
		}
	}
}
