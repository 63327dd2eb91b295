/*
 * Runs the screen shown when a book has been read to its end: three recommended books, a five-star
 * rating row, a button for update push, an ad and a reward entry. onCreate reads the book id, push
 * flag and orientation from the Intent, wires the click listeners, then starts the rating, user
 * grade, ad, reward state and recommendation requests. Each request's callback writes straight
 * into the views. The static recommendBooks list is shared with the adapter, and currentGrade,
 * hasGraded and pushSet are shared between listeners and callbacks. gradeFormat and starViews must
 * be filled before showGradeNum and updateStars first run.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.BookNavigator;
import cn.qualelor.cartoon.adapter.BookListAdapter;
import cn.qualelor.cartoon.bean.AdInfo;
import cn.qualelor.cartoon.bean.BookPrivateInfo;
import cn.qualelor.cartoon.common.LoginChecker;
import cn.qualelor.cartoon.dialog.RecommendLoader;
import cn.qualelor.cartoon.http.JsonRequest;
import cn.qualelor.cartoon.http.JsonRequest.AdFailCallback;
import cn.qualelor.cartoon.imagepages.ImagePagerActivity;
import cn.qualelor.cartoon.loader.BookListRequest;
import cn.qualelor.cartoon.loader.BookListRequest.BookListCallback;
import cn.qualelor.cartoon.loader.BookStatRequest;
import cn.qualelor.cartoon.loader.BookStatRequest.BookStatCallback;
import cn.qualelor.cartoon.loader.GradeSubmitRequest;
import cn.qualelor.cartoon.loader.GradeSubmitRequest.GradeSubmitCallback;
import cn.qualelor.cartoon.loader.PushSettingRequest;
import cn.qualelor.cartoon.loader.PushSettingRequest.PushSettingCallback;
import cn.qualelor.cartoon.loader.UserGradeRequest;
import cn.qualelor.cartoon.loader.UserGradeRequest.UserGradeCallback;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.model.BookInfo;
import cn.qualelor.cartoon.model.CartoonCollect;
import cn.qualelor.cartoon.tiaoman.StripManDetailActivity;
import cn.qualelor.cartoon.ui.CollectLoader.CancelPushTask.CancelPushCallback;
import cn.qualelor.cartoon.ui.CollectLoader.SetPushTask.SetPushCallback;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.netlib.http.core.RequestQueue;
import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestBuilder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 阅读完毕推荐
 */
public class ReadFinishedRecommend extends BaseActivity {

	public static final String TAG = "ReadFinishedRecommend";
	/**
	 * Intent extra keys; onCreate reads EXTRA_BOOK_INFO, EXTRA_BOOK_STATE, EXTRA_PUSH_SET,
	 * EXTRA_BOOK_ID and EXTRA_ORIENTATION, defaulting to 0, false or portrait when an extra is
	 * absent.
	 */
	public static final String EXTRA_BOOK_INFO = "book_info";
	public static final String EXTRA_BOOK_STATE = "book_state";
	public static final String EXTRA_PUSH_SET = "push_set";
	public static final String EXTRA_BOOK_ID = "book_id";
	public static final String EXTRA_ORIENTATION = "orientation";
	public static final String EXTRA_BOOK_DETAIL_INFO = "bookdetailinfo";

	public static final int REQUEST_CODE = 1000;

	/**
	 * Set true just after a recommendation request starts and reset in its onFinish, so
	 * loadRecommendList ignores calls while one is in flight.
	 */
	private boolean loading = false;
	/**
	 * Must pass check(this, false) before a recommendation load, after which markChecked is
	 * called.
	 */
	private LoginChecker loadGate;
	AppContext appContext;
	/**
	 * Static, so every instance of this screen shares one list; onCreate clears it and each
	 * successful load replaces its contents, and the adapter is built on this same list so
	 * notifyDataSetChanged shows the new books.
	 */
	private static List<BookInfo> recommendBooks = new ArrayList<BookInfo>();
	private BookListAdapter adapter;
	private int bookInfoId;
	private boolean bookState;
	private ListView bookListView;
	private View infoLayout;
	private TextView updateButton;
	private TextView gradeButton;
	private TextView starText;
	private TextView starNumText;
	private ImageView refreshButton;

	String author;
	protected TextView titleText;
	private RelativeLayout backLayout;

	/**
	 * Index i holds the view for star i + 1; filled in onCreate before the first updateStars call,
	 * which would fail on null entries.
	 */
	private View[] starViews = new View[5];
	private StarClickListener starClickListener = new StarClickListener();
	/**
	 * Zero-based index of the selected star, -1 when none; the grade button submits currentGrade +
	 * 1, so tapping the third star stores 2 and submits 3.
	 */
	private int currentGrade = -1;
	/**
	 * True once loadUserGrade reports a prior grade above -1; keeps the grade button disabled in
	 * StarClickListener.
	 */
	private boolean hasGraded;
	private String gradeFormat;

	private final int favorUpIcon = R.drawable.icon_favor_up;
	private final int favorNormalIcon = R.drawable.icon_favor_normal;

	private RecommendLoader recommendLoader;
	private RelativeLayout goHomeButton;
	RequestQueue dataRequest;

	/**
	 * Whether update push is on; updateUpdateButton picks the button text from it, and
	 * toggleUpdatePush and syncUpdatePush change it in their callbacks.
	 */
	private boolean pushSet;

	private int bookId;

	private RelativeLayout adLayout;
	private SimpleDraweeView adImage;

	private LinearLayout endTipLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("ReadFinishedRecommend");
		setContentView(R.layout.readfinishedrecommend);
		appContext = AppUtils.getAppContext(this);
		Intent intent = getIntent();
		// Missing extras fall back to 0 or false, so a missing book id makes every request below
		// use book 0.
		bookInfoId = intent.getIntExtra(EXTRA_BOOK_INFO, 0);
		bookState = intent.getBooleanExtra(EXTRA_BOOK_STATE, false);
		author = intent.getStringExtra("author");

		endTipLayout = (LinearLayout) findViewById(R.id.end_tip);

		pushSet = intent.getBooleanExtra(EXTRA_PUSH_SET, false);
		bookId = intent.getIntExtra(EXTRA_BOOK_ID, 0);

		// Only the landscape value changes the orientation; any other value leaves the activity's
		// default.
		int orientation = intent.getIntExtra(EXTRA_ORIENTATION,
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		backLayout = (RelativeLayout) this.findViewById(R.id.back_layout);
		backLayout.setOnClickListener(AppUtils.getBackClickListener(this));

		titleText = (TextView) this.findViewById(R.id.title_txt);
		titleText.setText(R.string.readfinished_title);

		goHomeButton = (RelativeLayout) this.findViewById(R.id.go_home_btn);
		goHomeButton.setVisibility(View.VISIBLE);
		// Found here so the reward state callback can toggle its visibility later.
		rewardLayout = (RelativeLayout) findViewById(R.id.rl_toushi);
		goHomeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.jumpToActivity(ReadFinishedRecommend.this, MainActivity.class, true);
			}
		});

		// Created before loadRecommendList runs below, which calls check on it.
		loadGate = new LoginChecker();

		MobclickAgent.onEvent(this, "event_ordinarycartoon_newview");

		bookListView = (ListView) this.findViewById(R.id.book_list);
		// Emptying the shared list before binding the adapter keeps the previous book's
		// recommendations from showing.
		recommendBooks.clear();
		adapter = new BookListAdapter(this, recommendBooks, 3);
		bookListView.setAdapter(adapter);
		// The shared list is emptied above, so recommendations are fetched for this book on every
		// visit.
		if (recommendBooks.isEmpty()) {
			loadRecommendList();
		}

		// Used by toggleUpdatePush when push is turned on, and cancelled in onDestroy.
		recommendLoader = new RecommendLoader(this);

		bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, String> map = new HashMap<String, String>();
				// position is zero-based, so the first row reports the suffix 1.
				map.put("点击普通漫画最新章节尾页兴趣点", "普通漫画最新章节尾页兴趣点" + (position + 1));

				MobclickAgent.onEvent(ReadFinishedRecommend.this,
						"event_ordinarycartoon_newview_interest_pv", map);

				Long current = System.currentTimeMillis();
				// The uv event is sent at most once per day per row: isReportDue checks the stored
				// click time for slot position + 1 with type 1, and saveClickTime then records the
				// current time.
				if (isReportDue((position + 1), current, 1)) {
					appContext.getDbHelper().saveClickTime((position + 1), current, 1, 0, 0);
					MobclickAgent.onEvent(ReadFinishedRecommend.this,
							"event_ordinarycartoon_newview_interest_uv", map);
				}

				BookInfo bookInfo = (BookInfo) adapter.getBook(position);
				int chapterId = bookInfo.getId();

				// view_type 0 opens the book through openCartoon; any other value goes to
				// openStripCartoon.
				if (bookInfo.getView_type() == 0) {
					BookNavigator.openCartoon(ReadFinishedRecommend.this, chapterId, true, bookInfo);
				} else {
					BookNavigator.openStripCartoon(ReadFinishedRecommend.this, chapterId, true, bookInfo);
				}
			}
		});

		infoLayout = this.findViewById(R.id.info_layout);
		updateButton = (TextView) this.findViewById(R.id.update_btn);
		gradeButton = (TextView) this.findViewById(R.id.grade_btn);
		starText = (TextView) this.findViewById(R.id.star_txt);
		starNumText = (TextView) this.findViewById(R.id.star_num_txt);
		refreshButton = (ImageView) this.findViewById(R.id.refresh_book_list);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long time = Calendar.getInstance().getTimeInMillis();

				// 频繁刷新不处理
				if ((time - lastRefreshTime) > 1000) {
					lastRefreshTime = time;
					loadRecommendList();
				}
			}
		});

		rewardText = (TextView) findViewById(R.id.tv_cartoon_toushi);
		rewardText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A logged-in user opens the reward screen with the book id, booktype 0 and the
				// author when the extra was given; anyone else is sent to the login screen.
				if (appContext.isLogin()) {// 已登录
					Intent intent = new Intent(ReadFinishedRecommend.this,
							PropsRewardActivity.class);
					intent.putExtra("bookid", bookId);
					intent.putExtra("booktype", 0);
					if (author != null) {
						intent.putExtra("author", author);
					}
					AppUtils.startActivity(ReadFinishedRecommend.this, PropsRewardActivity.class, intent);
					overridePendingTransition(R.anim.mine_push_bottom_in,
							R.anim.mine_push_bottom_out);
				} else {
					Intent intent = new Intent(ReadFinishedRecommend.this, LoginUI.class);
					AppUtils.startActivity(ReadFinishedRecommend.this, LoginUI.class, intent);
				}
			}
		});

		// Loaded before showGradeNum(0), which formats with it.
		gradeFormat = getResources().getString(R.string.grade_num);
		showGradeNum(0);
		starViews[0] = this.findViewById(R.id.star1);
		starViews[0].setOnClickListener(starClickListener);
		starViews[1] = this.findViewById(R.id.star2);
		starViews[1].setOnClickListener(starClickListener);
		starViews[2] = this.findViewById(R.id.star3);
		starViews[2].setOnClickListener(starClickListener);
		starViews[3] = this.findViewById(R.id.star4);
		starViews[3].setOnClickListener(starClickListener);
		starViews[4] = this.findViewById(R.id.star5);
		starViews[4].setOnClickListener(starClickListener);

		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleUpdatePush();
			}
		});

		gradeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Converts the zero-based star index into the grade sent to the server.
				int grade = currentGrade + 1;
				submitGrade(grade);
			}
		});

		adLayout = (RelativeLayout) findViewById(R.id.rl_ad);
		adImage = (SimpleDraweeView) findViewById(R.id.iv_ad_cartoon_recommend);

		TextView view = (TextView) findViewById(R.id.jump_comment);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the image pager and chapter screens through ActivityStack before
				// finishing this one, so none of them remain on the back stack.
				ActivityStack.getInstance().finishActivity(ImagePagerActivity.class);
				ActivityStack.getInstance().finishActivity(BookChapterActivity.class);
				finish();
			}
		});

		loadRating();
		// currentGrade is still -1 here, so all five stars show as unselected and disabled until
		// loadUserGrade answers; the grade button also starts greyed out.
		updateStars(currentGrade, false);
		setGradeEnabled(false);
		loadUserGrade();
		loadAd(bookId);
		loadRewardState(this);
	}

	TextView rewardText;
	RelativeLayout rewardLayout;

	/**
	 * Returns true when no click time is stored for this slot and type (the helper returns 0) or
	 * when the stored time falls on a different day from current per StringUtils.isSameDay; a
	 * click stored yesterday gives true, one stored earlier today gives false.
	 */
	private boolean isReportDue(int position, Long current, int type) {
		Long date = appContext.getDbHelper().getClickTime(position, type, 0, 0);
		if (date == 0 || (!StringUtils.isSameDay(date, current) && date != 0)) {
			return true;
		} else {
			return false;
		}
	}

	private void loadRewardState(final Context context) {
		// The queue is created once and reused, and onDestroy stops it.
		if (dataRequest == null) {
			dataRequest = new RequestQueue(context);

		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userid", appContext.getUserId());
		map.put("bookid", bookId);
		map.put("ui", 0);
		map.put("ui_id", 0);
		RequestBuilder requestBuilder = new RequestBuilder(context);
		requestBuilder.setPost(false);
		requestBuilder.setUrl(ApiUrls2.URL_REWARD_STATE);
		requestBuilder.setParams(map);

		RequestCallback jsonHandler = new RequestCallback() {

			@Override
			protected HttpResponse parseResponse(String response, HttpResponse httpResponse) throws Exception {
				// Reads data.get_coin as an integer: 1 shows the reward layout, any other number
				// hides it; a missing data or get_coin key makes org.json's getString throw,
				// leaving visibility as it was.
				JSONObject jsonObject = new JSONObject(response);
				String jsonData = jsonObject.getString("data");
				if (jsonData != null) {
					JSONObject j = new JSONObject(jsonData);
					String mGradeStr = j.getString("get_coin");
					if (mGradeStr != null) {

						int grade = Integer.parseInt(mGradeStr);

						if (grade == 1) {
							rewardLayout.setVisibility(View.VISIBLE);
						} else {
							rewardLayout.setVisibility(View.GONE);
						}
					}
				}
				return null;
			}

			@Override
			public void onError(HttpResponse response, RequestError request) {
			}

			@Override
			public void onFailure(HttpResponse httpResponse, RequestError request) {

			}

			@Override
			public void onSuccess(Object data, RequestError request) {
			}

			@Override
			public void onStart(RequestError request) {
			}

			@Override
			public void onFinish(boolean isSuccess, RequestError request) {
			}

		};
		dataRequest.add(requestBuilder, jsonHandler);
		dataRequest.start();
	}

	private long lastRefreshTime = 0;

	/**
	 * Returns without a request while one is loading or when the login gate refuses.
	 */
	protected void loadRecommendList() {
		if (loading)
			return;

		if (!loadGate.check(this, false)) {
			return;
		}
		loadGate.markChecked();

		AppContext appContext = AppUtils.getAppContext(this);
		final int userId = appContext.getUserId();

		// Asks for up to three books for this bookId, passing 2 and "[6,7]" to the request as they
		// stand.
		final int pageSize = 3;
		BookListRequest request = new BookListRequest(appContext, userId, 2, "[6,7]", pageSize, bookId,
				new BookListCallback() {
					@Override
					public void onSuccess(List<BookPrivateInfo> listItem, int pageIndex, int beginSeq,
									 String version) {

						// Clearing before addAll replaces the list, so repeated refreshes never
						// make it grow.
						recommendBooks.clear();

						recommendBooks.addAll(listItem);
						adapter.setViewType(3);
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onFinish() {
						loading = false;
					}

				});
		request.start();
		loading = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the button text follows pushSet after the user returns from
		// another screen.
		updateInfoLayout();

	}

	protected void updateInfoLayout() {
		AppContext ac = AppUtils.getAppContext(this);
		// INVISIBLE keeps the layout's space while offline; online it is shown and its button text
		// refreshed.
		if (!ac.isOnline()) {
			infoLayout.setVisibility(View.INVISIBLE);
		} else {
			infoLayout.setVisibility(View.VISIBLE);
			updateUpdateButton();
		}
	}

	protected void updateUpdateButton() {
		if (pushSet) {
			updateButton.setText(R.string.cancel_update_push1);
		} else {
			updateButton.setText(R.string.set_update_push1);
		}
	}

	/**
	 * Branches on pushSet: when off it turns push on, when on it cancels it. Logged-in users go
	 * through the server and pushSet changes only in the callbacks, where a failure restores the
	 * previous value; guests write the local collection with user id 0.
	 */
	protected void toggleUpdatePush() {
		AppContext appContext = AppUtils.getAppContext(context);
		final int userId = appContext.getUserId();

		if (!pushSet) {
			final CartoonCollect collect = new CartoonCollect();
			collect.setBookId(bookId);
			collect.setUserId(userId);

			if (appContext.isLogin()) {
				final AppContext app = appContext;
				CollectLoader.setPush(app, collect, userId, new SetPushCallback() {
					@Override
					public void onSuccess(int allCount, int unreadCount) {
						pushSet = true;
						CollectLoader.saveCollect(app, collect, userId, true);
						updateUpdateButton();
					}

					@Override
					public void onFailure(int errorCode, int errorType) {
						pushSet = false;
						updateUpdateButton();
					}
				});

			} else {
				// The boolean returned by the local save becomes the new push state.
				pushSet = CollectLoader.saveCollect(appContext, collect, 0, true);
				updateUpdateButton();
			}

			// Runs after every attempt to turn push on, whether or not it has succeeded yet.
			BookNavigator.showRecommend(appContext, recommendLoader);
		} else {
			if (appContext.isLogin()) {
				final AppContext app = appContext;
				CollectLoader.cancelPush(app, bookId, userId, new CancelPushCallback() {
					@Override
					public void onSuccess(int allCount, int unreadCount) {
						pushSet = false;
						CollectLoader.removeCollect(app, bookId, userId, true);
						updateUpdateButton();
					}

					@Override
					public void onFailure(int errorCode, int errorType) {
						// A failed cancel leaves the push on.
						pushSet = true;
						updateUpdateButton();
					}
				});

			} else {
				// For a guest the state changes only if the local removal reports success.
				boolean success = CollectLoader.removeCollect(appContext, bookId, 0, true);
				if (success) {
					pushSet = false;
					updateUpdateButton();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling and clearing the loader and stopping the queue keeps pending work from acting
		// on the closed screen.
		if (recommendLoader != null) {
			recommendLoader.cancel();
			recommendLoader = null;
		}
		if (dataRequest != null) {
			dataRequest.stop();
		}
	}

	/**
	 * 同步更新提醒到服务器
	 */
	protected void syncUpdatePush() {
		// The request's ignore flag is 0 while push is on and 1 while it is off.
		int ignore = pushSet ? 0 : 1;
		if (AppUtils.isNetworkAvailable(this)) {
			// The button stays unclickable until onFinish, which blocks repeated syncs.
			updateButton.setClickable(false);

			AppContext appContext = AppUtils.getAppContext(this);
			List<Integer> list = new ArrayList<Integer>();
			list.add(bookId);
			PushSettingRequest request = new PushSettingRequest(this, appContext.getUserId(), list, ignore,
					true, new PushSettingCallback() {
						@Override
						public void onSuccess(int status, List<Integer> comicIds, int receive, boolean opend) {
							// The server's receive value decides the state, and it is also copied
							// into the cached collection entry of the first returned book id.
							pushSet = receive > 0;

							if (comicIds != null && !comicIds.isEmpty()) {
								CartoonCollect bookInfo = CollectLoader.getCollect(comicIds.get(0));
								if (bookInfo != null) {
									bookInfo.setReceive(receive);
								}
							}

							updateUpdateButton();
						}

						@Override
						public void onFinish() {
							updateButton.setClickable(true);
						}
					});

			request.start();
		}
	}

	protected void loadRating() {
		AppContext appContext = AppUtils.getAppContext(this);
		int userId = appContext.getUserId();

		BookStatRequest request = new BookStatRequest(this, userId, bookId, new BookStatCallback() {
			@Override
			public void onSuccess(int rateNum, int voteNum, int userGradeNum, int sameGradeNum, double avgGrade) {
				// Only the average grade and the count of same grades reach the view.
				showRating(userGradeNum, sameGradeNum, avgGrade);
			}
		});
		request.start();
	}

	protected void showGradeNum(int gradeNum) {
		// gradeFormat must hold one integer specifier; 0 is shown before any rating arrives.
		String text = String.format(gradeFormat, gradeNum);
		starNumText.setText(text);
	}

	protected void submitGrade(final int grade) {
		AppContext appContext = AppUtils.getAppContext(this);
		int userId = appContext.getUserId();

		GradeSubmitRequest request = new GradeSubmitRequest(this, userId, bookId, grade,
				new GradeSubmitCallback() {

					@Override
					public void onSuccess(int responseResult, int userGradeNum, int beforeGradeNum,
								  int userGradeCount, int sameGradeNum, double avgGrade) {
						// The stars are filled to the grade the server reports and disabled, the
						// grade button is disabled, and currentGrade goes back to a zero-based
						// index.
						updateStars(beforeGradeNum, false);
						showRating(userGradeCount, sameGradeNum, avgGrade);
						setGradeEnabled(false);
						currentGrade = beforeGradeNum - 1;
						AppUtils.showToast(context, R.string.grade_ok);
					}
				});
		request.start();
	}

	protected void saveReadProgress(int chapterId, int page) {
		AppUtils.getAppContext(this).getDbHelper().saveReadProgress(chapterId, page);
	}

	protected int getReadProgress(int chapter) {
		return AppUtils.getAppContext(this).getDbHelper().getReadProgress(chapter);
	}

	/**
	 * 更新星星显示
	 */
	protected void updateStars(int number, boolean enabled) {
		// number is a count of filled stars, capped at five: 3 fills indices 0 to 2 and leaves 3
		// and 4 unselected, while 0 or a negative value leaves all five unselected; enabled
		// applies to every star.
		int len = starViews.length;
		if (number > len) {
			number = len;
		}

		for (int i = 0; i < len; i++) {
			View view = starViews[i];
			if (i >= number) {
				view.setBackgroundResource(favorNormalIcon);
			} else {
				view.setBackgroundResource(favorUpIcon);
			}

			view.setEnabled(enabled);
		}
	}

	/**
	 * 显示平均评分
	 */
	protected void showRating(int userGradeCount, int sameGradeNum, double avgGrade) {
		// One decimal with the Chinese locale, so an average of 3.46 shows as "3.5".
		String text = String.format(Locale.CHINA, "%.1f", avgGrade);
		starText.setText(text);
		showGradeNum(sameGradeNum);
	}

	/**
	 * 加载用户评分
	 */
	protected void loadUserGrade() {
		AppContext appContext = AppUtils.getAppContext(this);
		int userId = appContext.getUserId();

		UserGradeRequest request = new UserGradeRequest(this, userId, bookId, new UserGradeCallback() {
			@Override
			public void onSuccess(int userGradeNum, int readGradeNum, int beforeGradeNum) {
				// Stores the server's prior grade; any value above -1 counts as already graded and
				// locks the stars.
				currentGrade = beforeGradeNum;
				hasGraded = currentGrade > -1;
				updateStars(currentGrade, !hasGraded);
			}
		});
		request.start();
	}

	public void loadAd(int bookId) {
		int userid = AppUtils.getAppContext(context).getUserId();
		JsonRequest adjsonRequest = new JsonRequest(context, AdInfo.class, new JsonRequest.AdLoadCallback() {
			@Override
			public void onLoaded(Object data) {
				// The ad area is hidden for no data or an ad without an image.
				if (data == null) {
					adLayout.setVisibility(View.GONE);
				} else {
					final AdInfo info = (AdInfo) data;
					if (info.thumb == null) {
						adLayout.setVisibility(View.GONE);
					} else {
						adImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("点击普通漫画最新章节尾页广告事件", "点击普通漫画最新章节尾页广告事件_" + info.id + "/" + info.title);
								MobclickAgent.onEvent(ReadFinishedRecommend.this,
										"event_ad_ordinarycartoon_newtailview_pv", map);

								Long current = System.currentTimeMillis();
								// Like the list rows, the ad uv event fires at most once per day,
								// using slot 1 and type 5.
								if (isReportDue(1, current, 5)) {
									appContext.getDbHelper().saveClickTime(1, current, 5, 0, 0);
									MobclickAgent.onEvent(ReadFinishedRecommend.this,
											"event_ad_ordinarycartoon_newtailview_uv", map);
								}

								// Type 1 opens info.value as a web page, 2 parses it as a book id
								// for the detail screen, 3 hands it to openLink, 4 opens the strip
								// detail screen with it as the book id; other types do nothing
								// beyond the events.
								int adType = info.type;
								if (adType == 1) {
									Intent toAdShow = new Intent(context, AdvertiseWebActivity.class);
									toAdShow.putExtra("url", info.value);
									AppUtils.startActivity(context, AdvertiseWebActivity.class, toAdShow);
								} else if (adType == 2) {
									openBookDetail(Integer.valueOf(info.value).intValue());
								} else if (adType == 3) {

									BookNavigator.openLink(context, info.value + "", null);
								} else if (adType == 4) {
									Intent toAdShow = new Intent(context, StripManDetailActivity.class);
									toAdShow.putExtra("bookid", Integer.valueOf(info.value));
									AppUtils.startActivity(context, StripManDetailActivity.class, toAdShow);
								}
							}
						});
						adLayout.setVisibility(View.VISIBLE);
						// Rounds the ad image corners by 8 dp converted to pixels.
						RoundingParams roundingParams = RoundingParams.fromCornersRadius(AppUtils.dip2px(context, 8));
						GenericDraweeHierarchy hierarchy = adImage.getHierarchy();
						hierarchy.setRoundingParams(roundingParams);
						adImage.setImageURI(Uri.parse(info.thumb));
					}
				}
			}
		});
		adjsonRequest.setFailCallback(new AdFailCallback() {
			@Override
			public void onFailed(HttpResponse response) {
				// Any failed ad request hides the ad area.
				adLayout.setVisibility(View.GONE);
			}
		});
		adjsonRequest.setUrl(ApiUrls2.URL_AD);
		adjsonRequest.addParam("userid", userid);
		adjsonRequest.addParam("bid", bookId);
		adjsonRequest.addParam("type_map","2");
		adjsonRequest.start();
	}

	protected void setGradeEnabled(boolean enabled) {
		// The button's text colour tracks its enabled state so a disabled grade button looks
		// greyed.
		int color = enabled ? R.color.bookdetails_bookname_color
				: R.color.readfinish_grade_disabled_color;
		gradeButton.setEnabled(enabled);
		gradeButton.setTextColor(getResources().getColor(color));
	}

	protected void openBookDetail(int id) {
		ActivityStack s = ActivityStack.getInstance();
		// Finishing any open detail screen first leaves only the new one on the stack.
		s.finishActivity(BookNewDetailsActivity.class);
		Intent intent = new Intent(this, BookNewDetailsActivity.class);
		intent.putExtra("id", id);
		AppUtils.startActivity(this, BookNewDetailsActivity.class, intent);
	}

	/**
	 * 星星点击事件
	 */
	private class StarClickListener implements View.OnClickListener {

		/**
		 * Fills every star up to and including the tapped one: current stays -1 until the loop
		 * meets the tapped view, so later stars turn unselected. Tapping the third star fills
		 * indices 0 to 2, clears 3 and 4, and sets current to 2.
		 */
		@Override
		public void onClick(View v) {
			int size = starViews.length;
			int current = -1;

			for (int i = 0; i < size; i++) {
				View star = starViews[i];

				if (current == -1) {
					star.setBackgroundResource(favorUpIcon);
				} else {
					star.setBackgroundResource(favorNormalIcon);
				}

				if (star == v)
					current = i;
			}

			// Only a changed selection updates the button, which is enabled when a star is chosen
			// and the user has not graded before.
			if (current != currentGrade) {
				currentGrade = current;
				boolean enabled = true;
				if (currentGrade < 0)
					enabled = false;
				else if (hasGraded)
					enabled = false;
				setGradeEnabled(enabled);
			}
		}
	}

}
