/*
 * Runs the launch screen: it migrates stored cookies, starts requests for host settings, the
 * server list, ad exposure limits and a one-time install report, and one second later shows a
 * birthday, ad or default splash. A ScaleAnimation that keeps the scale at 1.0 only marks time.
 * Its end, a tap on the ad image or a tap on the countdown each call tryEnterApp. That method
 * checks the shared flags splashActive and splashShown; autoLoginAndEnter then starts a background
 * login and routeToTarget opens MainActivity. After a successful login, payments stored as failed
 * are sent again.
 */
package cn.qualelor.cartoon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.qualelor.cartoon.api.ApiClient;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.api2.UrlConfig;
import cn.qualelor.cartoon.api2.UserInfo2;
import cn.qualelor.cartoon.bean.AdExposureTimes;
import cn.qualelor.cartoon.bean.AdPostInfo;
import cn.qualelor.cartoon.bean.FailPayBean;
import cn.qualelor.cartoon.bean.SplashImgInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.CryptoUtils2;
import cn.qualelor.cartoon.common.DateUtils;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.request.AdUploader;
import cn.qualelor.cartoon.request.ServerListRequest;
import cn.qualelor.cartoon.request.SessionRecorder;
import cn.qualelor.cartoon.request.ThirdPartyLoginRequest;
import cn.qualelor.cartoon.service.ShowDialogService;
import cn.qualelor.cartoon.ui.MainActivity;
import cn.qualelor.cartoon.ui.collect.CollectFragment;
import cn.qualelor.cartoon.umeng.UmengAccountHelper;
import cn.qualelor.cartoon.umeng.UmengPageStats;
import cn.qualelor.cartoon.imagepages.BrightnessHelper;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.util2.LevelUtils;
import cn.qualelor.cartoon.util2.LockType;
import cn.qualelor.cartoon.widget.CircleTextProgressbar;

import com.netlib.http.core.HttpResponse;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;
import com.http.callback.JsonResponseCallback;
import com.microquation.linkedme.android.util.LinkProperties;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class StartApp extends FragmentActivity {

	/**
	 * Tag handed to ServerListRequest in loadSplashConfig.
	 */
	private String logTag = "StartApp";

	private boolean started = false;

	private ImageView mascotImage;

	private ImageView logoImage;

	private ImageView birthdayImage;

	private SimpleDraweeView splashImage;

	private CircleTextProgressbar countdownProgress;

	/**
	 * App-wide preferences from AppConstants; showSplashImage writes the shown ad's id here under
	 * "ad_id".
	 */
	private SharedPreferences prefs;

	/**
	 * Copy of the "gdtapi_tag" flag read in reportGdtInstall; it becomes true once an install
	 * report has received any response.
	 */
	private boolean gdtApiTagged;

	protected BrightnessHelper launchHelper;

	/**
	 * Created with the activity on the main thread, so the delayed showSplash call runs on the UI
	 * thread.
	 */
	private Handler uiHandler = new Handler();

	/**
	 * Calls showSplash once, one second after onCreate; kept in a field so onDestroy can remove it
	 * if the activity closes before it runs.
	 */
	private Runnable hideSplashTask;

	/**
	 * True until the ad image is tapped or the activity is destroyed. While true, tryEnterApp lets
	 * the animation end enter the app, and autoLoginAndEnter ignores the ad's jump target.
	 */
	public boolean splashActive = true;

	/**
	 * Scales from 1.0 to 1.0 about the centre, so nothing visibly changes. Its duration is the
	 * splash length (3000 ms, or the ad's max_second times 1000), and its end callback enters the
	 * app.
	 */
	private ScaleAnimation splashAnimation;

	private RelativeLayout clickGoLayout;

	private EventTracker2 statsTracker;

	/**
	 * Splash ad read from ApiClient storage in onCreate; when it is null, the default or birthday
	 * screen is shown instead.
	 */
	private SplashImgInfo splashInfo;

	/**
	 * Set only in the animation's end callback, just before tryEnterApp is asked to enter.
	 */
	private boolean splashShown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cleared on every launch of this activity, before the task-root check.
		LockType.startFlag = false;
		// When this activity is not the root of its task, it finishes at once and none of the
		// set-up below runs. onDestroy then sees null views, animation, task and helper, and
		// checks for them.
		if (!isTaskRoot()) {
			finish();
		} else {

			prefs = AppConstants.getAppPreferences(this);
			setContentView(R.layout.start_app);
			ActivityStack.getInstance().addActivity(this);
			mascotImage = (ImageView) findViewById(R.id.iv_chongniang);
			// The mascot picture is chosen by LevelUtils.getLevelImage.
			mascotImage.setImageResource(LevelUtils.getLevelImage());
			logoImage = (ImageView) findViewById(R.id.iv_logo);
			birthdayImage = (ImageView) findViewById(R.id.iv_shengri);
			splashImage = (SimpleDraweeView) findViewById(R.id.pic_img);
			countdownProgress = (CircleTextProgressbar) findViewById(R.id.pb_circle);
			clickGoLayout = (RelativeLayout) findViewById(R.id.ll_click_go);

			statsTracker = new EventTracker2(this);

			Intent intent = this.getIntent();
			// The scheme decides deep-link handling; parseDeepLink acts only on "djc", so a plain
			// launcher start passes through it untouched.
			String action = intent.getScheme();
			parseDeepLink(action, intent);
			// The response callback later reads the splashInfo field, which is assigned below, to
			// count a splash impression.
			fetchAdExposureTimes();

			final AppContext appContext = (AppContext) getApplicationContext();

			launchHelper = new BrightnessHelper();
			launchHelper.attach(this, true, false);

			AdUploader.uploadAds(StartApp.this);

			// Queues message 1000 on the application's timerHandler for delivery after 60000 ms,
			// that is, one minute.
			appContext.timerHandler.sendEmptyMessageDelayed(1000, 60000);

			splashAnimation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			final ApiClient apiClient = appContext.getApiClient();
			splashInfo = apiClient.getSplashInfo();

			hideSplashTask = new Runnable() {
				@Override
				public void run() {
					showSplash(splashAnimation, appContext, apiClient,
							splashInfo);
				}
			};
			// Nothing is drawn by showSplash until this one-second delay has passed.
			uiHandler.postDelayed(hideSplashTask, 1000);

			splashImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Logs a click event named from a fixed prefix plus the ad id, with the value
					// 556.
					if (statsTracker != null && splashInfo != null) {
						statsTracker.onEvent("闪屏_" + splashInfo.id, 556);
					}
					// 启动app
					splashActive = false;
					if (countdownProgress != null) {
						countdownProgress.setVisibility(View.GONE);
						countdownProgress.cancelTimer();
					}
					// splashActive was cleared just above, so if cancelling the animation raises
					// its end callback, tryEnterApp(false, ...) refuses a second entry.
					if (splashAnimation != null) {
						splashAnimation.cancel();
						if (countdownProgress != null) {
							countdownProgress.clearAnimation();
						}
						logoImage.clearAnimation();
						mascotImage.clearAnimation();
					}
					// Forced entry; because splashActive is now false, autoLoginAndEnter routes
					// with this ad's type and value.
					tryEnterApp(true, splashInfo.type, splashInfo.value);

					// A click is counted only for ads that carry non-zero merchant and product
					// ids.
					if (splashInfo != null && splashInfo.merchant_id != 0
							&& splashInfo.product_id != 0) {
						recordAdClick(splashInfo.merchant_id,
								splashInfo.product_id, splashInfo.position_id);
					}
				}
			});

			countdownProgress
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							countdownProgress.setVisibility(View.GONE);
							countdownProgress.cancelTimer();
							if (splashAnimation != null) {
								// The listener is removed before cancel, so an end callback raised
								// by the cancel cannot enter the app a second time.
								splashAnimation.setAnimationListener(null);
								splashAnimation.cancel();
								logoImage.clearAnimation();
								mascotImage.clearAnimation();
							}
							// Skipping opens the plain main screen: the type is 0, and
							// splashActive stays true, so the ad target is not used.
							tryEnterApp(true, 0, null);
						}
					});

			// ApiUrls.init runs before the host-config request below reads ApiUrls.hostConfigUrl.
			ApiUrls.init();
			splashAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// splashShown is set before the call so that tryEnterApp's gate passes while
					// splashActive is still true.
					splashShown = true;
					tryEnterApp(false, 0, null);
				}
			});


			// 将cookie名称和值转换为cookie字段
			AppContext app = (AppContext) getApplication();
			// When no combined "cookie" preference exists but the old name and value do, they are
			// joined as name=value, so "sid" and "abc" become "sid=abc". The five old keys are
			// then removed. If either part is empty, nothing changes.
			if (StringUtils.isEmpty(app.getPreference("cookie"))) {
				String cname = app.getPreference("cookie_name");
				String cvalue = app.getPreference("cookie_value");
				if (!StringUtils.isEmpty(cname) && !StringUtils.isEmpty(cvalue)) {
					app.putPreference("cookie", cname + "="
							+ cvalue);
					app.removePreferences("cookie_domain",
							"cookie_name",
							"cookie_value",
							"cookie_version",
							"cookie_path");
				}
			}

			// isSaveNetTip decides whether checkNetworkFor2G runs on this launch.
			if (app.isSaveNetTip()) {
				app.checkNetworkFor2G();
			}

			loadSplashConfig();

			Map<String, String> params = new HashMap<String, String>();
			params.put("type", "0");
			// Requests host settings with type=0; on a transport error the API host falls back to
			// ApiUrls.defaultHost.
			HttpClient.get().params(params).url(ApiUrls.hostConfigUrl).build().execute(
					new ResultCallback2() {

						@Override
						public void onResponse(Object response, int id) {
							parseHostConfig((String) response, id);
						}

						@Override
						public void onError(Call call, Exception e, int id) {
							ApiUrls.setHost(ApiUrls.defaultHost);
						}

						public void parseHostConfig(String jsonStr, int id) {
							Logger.log(StartApp.class.getSimpleName(), jsonStr);
							try {
								JsonUtils jsonUtils = new JsonUtils();
								// With code 0, each non-empty host in "data" is applied, and an
								// empty value leaves that host as it was; an empty "data" changes
								// nothing. Any other code, or an exception while parsing, resets
								// the API host to the default.
								if (0 == jsonUtils.getJsonIntValue(jsonStr, "code")) {
									String data = jsonUtils.getJsonStringValue(jsonStr, "data");
									if (!TextUtils.isEmpty(data)) {
										String hostStr = jsonUtils.getJsonStringValue(data, "host");
										if (!TextUtils.isEmpty(hostStr)) {
											ApiUrls.setHost(hostStr);
										}

										hostStr = jsonUtils.getJsonStringValue(data, "upload_host");
										if (!TextUtils.isEmpty(hostStr)) {
											ApiUrls.setUploadHost(hostStr);
										}

										hostStr = jsonUtils.getJsonStringValue(data, "qc_host");
										if (!TextUtils.isEmpty(hostStr)) {
										}
									}
								} else {
									ApiUrls.setHost(ApiUrls.defaultHost);
								}
							} catch (Exception e) {
								e.printStackTrace();
								ApiUrls.setHost(ApiUrls.defaultHost);
							}
						}

					});

			// Remaining start-up work: the one-time install report, page statistics, the account
			// helper and the pay helper.
			reportGdtInstall();
			UmengPageStats.init(StartApp.this);
			UmengAccountHelper.init(StartApp.this, false);
			appContext.initPayHelper();
		}
	}

	private void parseDeepLink(String scheme, Intent intent) {
		if ("djc".equals(scheme)) {
			String dataString = intent.getDataString();
			String param = dataString.substring(6);
			if (param != null && !param.equals("")) {
				String[] strings = param.split("&");
				// Exactly three parts are required, in the order book_type, view_type, bid; any
				// other count is ignored.
				if (strings != null && strings.length == 3) {
					String book_type = strings[0];
					String view_type = strings[1];
					String bid = strings[2];

					String book_type_key = "book_type";
					String view_type_key = "view_type";
					String bid_key = "bid";
					// A part keeps the text after its first "=" only when it starts with the
					// expected key and has a value. "book_type=1" gives "1", while "bid=" splits
					// into one piece and becomes null.
					if (book_type.startsWith(book_type_key) && book_type.split("=").length > 1) {
						book_type = book_type.split("=")[1];
					} else {
						book_type = null;
					}

					if (view_type.startsWith(view_type_key) && view_type.split("=").length > 1) {
						view_type = view_type.split("=")[1];
					} else {
						view_type = null;
					}

					if (bid.startsWith(bid_key) && bid.split("=").length > 1) {
						bid = bid.split("=")[1];
					} else {
						bid = null;
					}

					saveOpenParams(book_type, view_type, bid);
				}
			}
		}
	}

	private void reserved() {
	}

	/**
	 * Logs whether the launching intent carries a "lmLinkProperties" parcelable extra.
	 */
	private void logLinkProperties() {
		if (getIntent() != null) {
			LinkProperties linkProperties = getIntent().getParcelableExtra(
					"lmLinkProperties");
			Log.e(StartApp.class.getSimpleName(), (linkProperties != null) + "");
		}
	}

	/**
	 * Stores a deep-link target in the private "fromOtherOpen" preferences as a true flag plus
	 * three ints; nothing is written when any value is null.
	 */
	private void saveOpenParams(String book_type, String view_type, String bid) {
		String fromOtherOpen = "fromOtherOpen";
		if (book_type != null && view_type != null && bid != null) {
			SharedPreferences.Editor editor = getSharedPreferences(fromOtherOpen, MODE_PRIVATE)
					.edit();
			editor.putBoolean(fromOtherOpen, true);// 开关

			// If any value is not an integer, the method returns before commit, so neither the
			// flag nor the numbers are saved.
			try {
				editor.putInt("book_type", Integer.parseInt(book_type));
				editor.putInt("view_type", Integer.parseInt(view_type));
				editor.putInt("bid", Integer.parseInt(bid));
			} catch (NumberFormatException e) {
				return;
			}

			editor.commit();
			System.out.println("sp------1");
		}
	}

	private void showSplash(ScaleAnimation splashAnimation,
			AppContext appContext, ApiClient apiClient, SplashImgInfo info) {

		// On the user's birthday the birthday art wins over any ad. Otherwise, an ad with a thumb
		// uses its downloaded local file when one exists, or else the remote thumb if the network
		// is up. Every other case falls back to the default logo and mascot.
		if (DateUtils.isToday(appContext.getBirthday())) {
			showBirthdaySplash(splashAnimation);
		} else {
			if (info != null && info.thumb != null) {
				if (info.local_url != null && FileUtils.exists(info.local_url)) {
					Uri uri = Uri.fromFile(new File(info.local_url));
					showSplashImage(splashAnimation, apiClient, info, uri);
				} else {
					Uri uri = Uri.parse(info.thumb);
					if (appContext.isNetworkConnected() && uri != null) {
						showSplashImage(splashAnimation, apiClient, info, uri);
					} else {
						showDefaultSplash(splashAnimation);
					}
				}
			} else {
				showDefaultSplash(splashAnimation);
			}
		}

	}

	/**
	 * Adds one to the stored impression count (kind 1) for the current ad, so a stored 4 becomes
	 * 5; ads without both merchant and product ids are not counted.
	 */
	private void recordAdImpression() {
		AppContext appContext = AppUtils.getAppContext(this);

		if (splashInfo != null && splashInfo.merchant_id != 0
				&& splashInfo.product_id != 0) {
			int impressionTimes = appContext.getApiClient()
					.getAdCount(splashInfo.product_id, splashInfo.merchant_id,
							splashInfo.position_id, 1) + 1;
			appContext.getApiClient().saveAdCount(splashInfo.product_id,
					splashInfo.merchant_id, splashInfo.position_id,
					impressionTimes, 1);
		}

	}

	/**
	 * Shows the ad image cropped to fill its view; the animation and the countdown both last
	 * max_second seconds, so 5 gives 5000 ms.
	 */
	private void showSplashImage(ScaleAnimation splashAnimation,
			ApiClient apiClient, SplashImgInfo info, Uri uri) {
		clickGoLayout.setVisibility(View.GONE);
		splashImage.setVisibility(View.VISIBLE);
		splashImage.getHierarchy()
				.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
		splashImage.setImageURI(uri);

		if (info != null) {
			// 加载闪屏
			if (countdownProgress != null) {
				splashAnimation.setDuration(info.max_second * 1000);
				countdownProgress.setTimeMillis(info.max_second * 1000);
			}
			splashImage.setAnimation(splashAnimation);
		}
		if (countdownProgress != null) {
			countdownProgress.reStart();
		}

		// Each showing uses up one of the ad's remaining shows: max_num 3 is saved back as 2.
		info.max_num--;
		apiClient.saveSplashInfo(info);
		switch (info.type) {
		case 0:
			clickGoLayout.setVisibility(View.GONE);
			break;
		}

		if (countdownProgress != null) {
			// pass 0 hides the countdown, which is also the skip control, so the user must wait
			// for the animation end or tap the ad.
			countdownProgress.setVisibility(info.pass == 0 ? View.GONE
					: View.VISIBLE);
		}
		// commit writes the id synchronously, before the method returns.
		prefs.edit().putInt("ad_id", info.id).commit();

	}

	/**
	 * Default splash: a 3000 ms animation on the logo and mascot, with the ad-only controls
	 * hidden.
	 */
	private void showDefaultSplash(ScaleAnimation splashAnimation) {
		splashAnimation.setDuration(3000);
		logoImage.setAnimation(splashAnimation);
		mascotImage.setVisibility(View.VISIBLE);
		mascotImage.setAnimation(splashAnimation);
		if (countdownProgress != null) {
			countdownProgress.setVisibility(View.GONE);
		}
		if (clickGoLayout != null) {
			clickGoLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Same as the default splash, but with the birthday image in place of the mascot.
	 */
	private void showBirthdaySplash(ScaleAnimation splashAnimation) {
		splashAnimation.setDuration(3000);
		logoImage.setAnimation(splashAnimation);
		birthdayImage.setVisibility(View.VISIBLE);
		birthdayImage.setAnimation(splashAnimation);
		if (countdownProgress != null) {
			countdownProgress.setVisibility(View.GONE);
		}
		if (clickGoLayout != null) {
			clickGoLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Click counts are stored as kind 2, separately from impressions; each call adds one to the
	 * stored number.
	 */
	private void recordAdClick(int merchantId, int productId, int positionId) {
		AppContext appContext = AppUtils.getAppContext(this);
		int clickTimes = appContext.getApiClient().getAdCount(productId,
				merchantId, positionId,
				2);
			clickTimes++;
			appContext.getApiClient().saveAdCount(productId, merchantId,
					positionId, clickTimes, 2);

	}

	private void fetchAdExposureTimes() {
		// The request carries the current time in whole seconds, so 5000 ms becomes "5". On error
		// nothing is changed, and the LockType limits keep their earlier values.
		long time = System.currentTimeMillis() / 1000;
		HttpClient.get().url(ApiUrls.adExposureTimesUrl)
				.addParam("time", String.valueOf(time)).build()
				.execute(new JsonResponseCallback(this, AdExposureTimes.class) {

			@Override
			public void onError(Call call, Exception e, int id) {

			}

			@Override
			public void onResponse(Object bean, int id) {
				AdExposureTimes times = (AdExposureTimes) bean;
				applyExposureTimes(times, id);
			}

			// Copies the six per-placement exposure limits into static LockType fields, then
			// records one splash impression.
			public void applyExposureTimes(AdExposureTimes times, int id) {
				LockType.splashScreenTimes = times.getSplash_screen();
				LockType.bannerTimes = times.getBanner();
				LockType.subjectTimes = times.getSubject();
				LockType.caricatureContentTimes = times.getCaricature_content();
				LockType.caricatureBottomTimes = times.getCaricature_bottom();
				LockType.stripCaricatureBottomTimes = times.getStrip_caricature_bottom();
				recordAdImpression();
			}

		});

	}

	/**
	 * The shared ApiUrls.serverListLoaded flag ends true only after a successful result, and false
	 * after an error response or an exception.
	 */
	private void loadSplashConfig() {
		ServerListRequest request = new ServerListRequest(this, 0, 1, logTag);
		request.setCallback(new RequestTask.ResultCallback2() {

			@Override
			public void onResult(Object result, Map<String, Object> params,
					Map<String, File> files) {
				ApiUrls.serverListLoaded = true;
			}

			@Override
			public void onResponse(RequestError error,
					Map<String, Object> params, Map<String, File> files) {
				ApiUrls.serverListLoaded = false;
			}

			@Override
			public void onError(ApiException exception, Map<String, Object> params,
					Map<String, File> files) {
				ApiUrls.serverListLoaded = false;
			}

			@Override
			public void onFinished() {

			}
		});
		request.start();
	}

	protected void tryEnterApp(boolean force, int type, String value) {
		// force skips the gate. The animation-end path (force false) enters only while
		// splashActive and splashShown are both true.
		if (force) {

			autoLoginAndEnter(type, value);
		} else {
			if (splashActive && splashShown) {
				autoLoginAndEnter(type, value);
			}
		}

	}

	protected void finishWithTransition() {
		// Finishes through AppUtils and applies the same close/open transition pair that
		// routeToTarget uses.
		AppUtils.finishActivity(StartApp.this);
		overridePendingTransition(R.anim.activity_close_in_anim,
				R.anim.activity_open_out_anim);
	}

	/**
	 * Starts at most one login request, records a session if a user is already logged in, then
	 * navigates at once without waiting for the login callback.
	 */
	private void autoLoginAndEnter(int type, String value) {
		final AppContext appContext = (AppContext) getApplication();
		final Map<String, String> platMap = ThirdPartyLoginRequest
				.getPlatformInfo(StartApp.this);
		// Third-party login is used when the saved platform info is valid; the stored account is
		// tried only otherwise.
		if (ThirdPartyLoginRequest.isValid(platMap)) {
			Log.d("是否自动登录 " + appContext.isAutoLogin() + "   start", "account:"
					+ platMap.get("platform_uid") + ",pwd:"
					+ platMap.get("platform_name"));
			if (platMap != null
					&& !StringUtils.isEmpty(platMap.get("platform_name"))
					&& !StringUtils.isEmpty(platMap.get("platform_uid"))) {
				Log.d("是否自动登录 " + appContext.isAutoLogin() + "   start", "account:"
						+ platMap.get("platform_uid") + ",pwd:"
						+ platMap.get("platform_name"));
				String url = ApiUrls.thirdLoginUrl;
				// Posts the saved platform, uid, head and name as a signed request; errors are
				// ignored, and the response is parsed below.
				HttpClient.post().url(url)
						.addParam("platform", platMap.get("platform_from"))
						.addParam("uid", platMap.get("platform_uid"))
						.addParam("head", platMap.get("platform_head"))
						.addParam("name", platMap.get("platform_name"))
						.sign(true, null).build()
						.execute(new ResultCallback2() {

							@Override
							public void onResponse(Object response, int id) {
								parseAutoLoginResponse((String) response, id);
							}

							@Override
							public void onError(Call call, Exception e, int id) {
							}

							/**
							 * 解析第三方自动登录数据
							 */
							public void parseAutoLoginResponse(String res, int id) {
								UserInfo2 bean = null;

								// The member type is set from data.work_num before the success
								// check, so it is updated even for a failed response that carries
								// data.
								if (!TextUtils.isEmpty(res)) {
									JsonUtils jsonUtils = new JsonUtils();
									String jsonData = jsonUtils.getJsonStringValue(res,
											"data");
									if (!TextUtils.isEmpty(jsonData)) {
										int work_num = jsonUtils.getJsonIntValue(jsonData,
												"work_num");
										appContext.setMemberType(work_num);
									}
								}

								ApiResponse2.ResponseHolder holder = null;
								try {
									holder = ApiResponse2.parse(res);
									// Only a successful response that has a "data" object creates
									// the user; otherwise bean stays null and the method returns
									// after reset.
									if (holder == null
											|| holder.getResponse() == null
											|| !holder.getResponse().isSuccess()) {
									} else {
										JSONObject json = holder.getJson();

										if (json.has("data")) {
											JSONObject data = json
													.getJSONObject("data");
											bean = new UserInfo2();
											UserInfo2.fill(bean, data);

											bean.setRepeat(false);
											// The password field returned by the server is also
											// stored as the token.
											String token = bean.getPassword();
											bean.setToken(token);
											AppContext myAppContext = AppUtils
													.getAppContext(StartApp.this);
											myAppContext.updateUserInfoFrom(bean);

											AppContext clientAppContext = AppUtils
													.getAppContext(StartApp.this);
											clientAppContext.reportDevice();
											if (!clientAppContext.isBound()) {
												// 绑定积分系统
												clientAppContext.bindScore();
											}

											// A missing "bind" key defaults to "0" when the
											// third-party login is saved.
											String bind_nickname = data
													.has("bind") ? data.getString("bind") : "0";
											showRewardDialog(bean);
											CollectFragment.needRefresh = true;
											// 保存第三方登录返回信息
											ThirdPartyLoginRequest.saveLogin(StartApp.this,
													platMap.get("platform_from"),
													platMap.get("platform_uid"),
													platMap.get("platform_head"),
													platMap.get("platform_name"),
													bind_nickname);

										}

									}
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (ApiException e) {
									e.printStackTrace();
								}
								// Runs after the try whether or not an exception was caught,
								// whenever parsing produced a holder.
								if (holder != null) {
									holder.reset();
								}
								if (bean == null) {
									return;
								}
								// Payments stored as failed for this user are resent one by one
								// through retryFailedPay.
								ArrayList<FailPayBean> failPayBeans = ((AppContext) StartApp.this
										.getApplicationContext())
										.getApiClient().getFailPays(bean.getUserId());
								if (failPayBeans != null
										&& failPayBeans.size() != 0) {
									for (int i = 0; i < failPayBeans.size(); i++) {
										FailPayBean failPayBean = failPayBeans
												.get(i);
										retryFailedPay(failPayBean, StartApp.this);
									}
								}


							}

						});
			}

		} else {


			UserInfo2 userInfo = null;
			userInfo = appContext.buildUserBean();
			// The stored account is used only when auto-login is on and both account and password
			// are non-empty. from is 2, so on success performLogin finishes this activity instead
			// of routing again.
			if (userInfo != null
					&& appContext.isAutoLogin()
					&& (!StringUtils.isEmpty(userInfo.getAccount()) && !StringUtils
							.isEmpty(userInfo.getPassword()))) {
				Log.d("start", " 是否自动登录  " + appContext.isAutoLogin()
						+ " account:" + userInfo.getAccount());
				loginAccount(this, userInfo.getAccount(), userInfo.getPassword(),
						userInfo.getAreaCode(), userInfo.isRepeat(),
						2);
			}
		}

		// The session recorder uses the user known at this moment, not the result of the login
		// requests just started.
		UserInfo2 userInfo = appContext.buildUserBean();
		if (appContext.isUserLogged()) {
			SessionRecorder recorder = new SessionRecorder(this,
					userInfo.getUserId(), AppUtils.getClientInfo(this));
			recorder.setTag("StartApp");
			recorder.start();
		}

		// splashActive is false only after a tap on the ad image, so only that path opens the ad's
		// target; the countdown and the animation end open the main screen.
		if (!splashActive) {
			routeToTarget(type, value);
		} else {
			routeToTarget(0, null);
		}
	}

	private void routeToTarget(int type, String value) {
		// Type 0 opens MainActivity with no extras, and types 1 to 5 add the jump type, value and
		// "isone". Any other type only finishes this activity without opening another.
		if (type == 0) {
			overridePendingTransition(R.anim.activity_close_in_anim,
					R.anim.activity_open_out_anim);
			AppUtils.startActivity(this, MainActivity.class, true);
		} else if (type == 1) {

			Intent intent = new Intent(this, MainActivity.class);
			// For type 1 the value must be an integer string; Integer.valueOf throws
			// NumberFormatException for anything else, null included.
			intent.putExtra("id", Integer.valueOf(value));
			intent.putExtra(LockType.KEY_JUMP_TYPE, 1);
			intent.putExtra(LockType.KEY_JUMP_VALUE, value);
			intent.putExtra("isone", true);
			AppUtils.startActivity(this, MainActivity.class, intent, true);
		} else if (type == 2) {
			Intent intent = new Intent(this, MainActivity.class);
			// Type 2 passes the value unparsed as "bookid".
			intent.putExtra("bookid", value);
			intent.putExtra(LockType.KEY_JUMP_TYPE, 2);
			intent.putExtra(LockType.KEY_JUMP_VALUE, value);
			intent.putExtra("isone", true);
			AppUtils.startActivity(this, MainActivity.class, intent, true);
		} else if (type == 3) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra(LockType.KEY_JUMP_TYPE, 3);
			intent.putExtra(LockType.KEY_JUMP_VALUE, value);
			intent.putExtra("isone", true);
			AppUtils.startActivity(this, MainActivity.class, intent, true);
		} else if(type == 4){
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra(LockType.KEY_JUMP_TYPE, 4);
			intent.putExtra(LockType.KEY_JUMP_VALUE, value);
			intent.putExtra("isone", true);
			AppUtils.startActivity(this, MainActivity.class, intent, true);
		} else if(type == 5){
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra(LockType.KEY_JUMP_TYPE, 5);
			intent.putExtra(LockType.KEY_JUMP_VALUE, value);
			intent.putExtra("isone", true);
			AppUtils.startActivity(this, MainActivity.class, intent, true);
		} else {
			AppUtils.finishActivity(StartApp.this);
			overridePendingTransition(R.anim.activity_close_in_anim,
					R.anim.activity_open_out_anim);
		}
	}

	/**
	 * 
	 * @param context
	 *            上下文环境
	 * @param userName
	 *            账号
	 * @param userPsw
	 *            密码
	 * @param AreaCode
	 *            区号
	 * @param isRepeat
	 *            是否是自动登录
	 * @param from
	 *            为1时跳转到主页面
	 */
	private void loginAccount(Context context, String userName, String userPsw,
			String AreaCode, boolean isRepeat, int from) {
		performLogin(context, userName, userPsw, AreaCode, isRepeat, from);
	}

	/**
	 * 登录
	 */

	private void performLogin(final Context context, final String userName,
			final String userPsw, final String AreaCode, final boolean isRepeat,
			final int from) {
		final AppContext appContext = AppUtils.getAppContext(context);
		String url = ApiUrls.loginUrl;
		// The password is trimmed and then encrypted with CryptoUtils2; the plain value is still
		// passed to UserInfo2.parse below.
		final String pwd = CryptoUtils2.encrypt(userPsw.trim());
		HttpClient.post().url(url).addParam("username", userName).addParam("pwd", pwd)
				.addParam("area", AreaCode).signExclude(true, "area")
				.sign(true, null).build()
				.execute(new ResultCallback2() {

					@Override
					public void onResponse(Object response, int id) {
						parseLoginResponse((String) response, id);
					}

					@Override
					public void onError(Call call, Exception e, int id) {

					}

					/**
					 * 解析登录数据
					 */
					public void parseLoginResponse(String res, int id) {
						if (!TextUtils.isEmpty(res)) {
							JsonUtils jsonUtils = new JsonUtils();
							String jsonData = jsonUtils.getJsonStringValue(res,
									"data");
							if (!TextUtils.isEmpty(jsonData)) {
								int work_num = jsonUtils.getJsonIntValue(jsonData,
										"work_num");
								appContext.setMemberType(work_num);
							}
						}
						// UserInfo2.parse builds the user from the raw response; a null result,
						// like an unsuccessful response, clears the session with argument false.
						UserInfo2 bean = UserInfo2.parse(context, res, userName,
								userPsw, AreaCode, isRepeat);// 解析的结果集
						if (bean != null) {
							ApiResponse2 Responseinfo = bean
									.getResponse();
							appContext.reportDevice();
							if (Responseinfo.isSuccess()) {
								AppUtils.saveLoginData(context,
										bean.getLoginData());
								showRewardDialog(bean);
								CollectFragment.needRefresh = true;
								// from is 1 only when routing is still needed. The start-up call
								// passes 2, so a successful auto-login finishes this activity,
								// which requires context to be an Activity.
								if (from == 1) {
									routeToTarget(0, null);
								} else {
									((Activity) context).finish();
								}
								// After a password login succeeds, saved third-party login data is
								// cleared through ThirdPartyLoginRequest.logout.
								ThirdPartyLoginRequest.logout(context);
								if (!appContext.isBound()) {
									// 绑定积分系统
									appContext.bindScore();
								}
								ArrayList<FailPayBean> failPayBeans = ((AppContext) context
										.getApplicationContext()).getApiClient()
										.getFailPays(bean.getUserId());
								if (failPayBeans != null
										&& failPayBeans.size() != 0) {
									for (int i = 0; i < failPayBeans.size(); i++) {
										FailPayBean failPayBean = failPayBeans
												.get(i);
										retryFailedPay(failPayBean, context);
									}
								}
							} else {
								appContext.clearSession(false);
							}
						} else {
							appContext.clearSession(false);
						}
					}

				});

	}

	/**
	 * Resends one stored failed payment and deletes the stored record when the request succeeds;
	 * failures are handled by the error callback below.
	 */
	private void retryFailedPay(final FailPayBean failPayBean,
			final Context context) {

		HttpRequest2.SuccessCallback callBack = new HttpRequest2.SuccessCallback() {

			@Override
			public void onSuccess(Object data) {
				((AppContext) context.getApplicationContext()).getApiClient()
						.deleteFailPay(failPayBean.getOrder());
			}

		};
		// Built with the four-argument constructor and the value 1, unlike retryFailedPayQuiet.
		HttpRequest2 request = new HttpRequest2(context, StartApp.class,
				1, callBack);
		request.setOnDataListener(new HttpRequest2.OnDataListener() {
			@Override
			public void onData(String data) {
			}

		});

		request.setErrorCallback(new HttpRequest2.ErrorCallback() {

			@Override
			public void onError(HttpResponse response) {
				// An error whose code is 53 also deletes the record. Any other error leaves it
				// stored.
				if (response.getCode() == 53) {
					((AppContext) context.getApplicationContext())
							.getApiClient().deleteFailPay(failPayBean.getOrder());
				}
			}

		});

		request.setApi(UrlConfig.failPayAction);
		request.setPost(true);
		request.setSecure(true);
		request.addParam("userid", failPayBean.getUserid());
		request.addParam("preid", failPayBean.getPreid());
		request.addParam("order", failPayBean.getOrder());
		request.addParam("receipt", failPayBean.getOrder());
		request.addParam("pay_type", failPayBean.getType());
		// support_order is always sent as an empty string.
		request.addParam("support_order", "");
		request.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.start_app, menu);
		return true;
	}

	/**
	 * Sends the same request as retryFailedPay, built with the three-argument constructor; every
	 * error leaves the stored record in place.
	 */
	private void retryFailedPayQuiet(final FailPayBean failPayBean) {

		HttpRequest2.SuccessCallback callBack = new HttpRequest2.SuccessCallback() {

			@Override
			public void onSuccess(Object data) {
				((AppContext) getApplicationContext()).getApiClient().deleteFailPay(
						failPayBean.getOrder());
			}

		};
		HttpRequest2 request = new HttpRequest2(this, StartApp.class, callBack);
		request.setOnDataListener(new HttpRequest2.OnDataListener() {
			@Override
			public void onData(String data) {
			}

		});

		request.setErrorCallback(new HttpRequest2.ErrorCallback() {

			@Override
			public void onError(HttpResponse res) {
			}

		});

		request.setApi(UrlConfig.failPayAction);
		request.setPost(true);
		request.setSecure(true);
		request.addParam("userid", failPayBean.getUserid());
		request.addParam("preid", failPayBean.getPreid());
		request.addParam("order", failPayBean.getOrder());
		request.addParam("receipt", failPayBean.getOrder());
		request.addParam("pay_type", failPayBean.getType());
		request.addParam("support_order", "");
		request.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared first, so a late animation end cannot pass tryEnterApp's gate.
		splashActive = false;

		if (logoImage != null) {
			logoImage.clearAnimation();
		}
		if (countdownProgress != null) {
			countdownProgress.cancelTimer();
			countdownProgress.clearAnimation();
			countdownProgress = null;
		}
		if (splashAnimation != null) {
			splashAnimation.cancel();
			splashAnimation = null;
		}

		// Drops the pending showSplash call if its one-second delay has not passed; when onCreate
		// finished early the task is null and nothing is removed.
		uiHandler.removeCallbacks(hideSplashTask);

		if (launchHelper != null) {
			launchHelper.detach(false);
			launchHelper = null;
		}
		ActivityStack.getInstance().removeActivity(this);
	}

	/**
	 * 应用启动的时候上传安装信息
	 */
	private void reportGdtInstall() {
		// The install report is sent once per install. The "gdtapi_tag" flag is stored after any
		// response, whatever it contains, while an error leaves it false so the next launch tries
		// again.
		SharedPreferences sp = getSharedPreferences("gdtapi", Context.MODE_PRIVATE);
		gdtApiTagged = sp.getBoolean("gdtapi_tag", false);
		if (!gdtApiTagged) {
			AppContext appContext = (AppContext) getApplicationContext();
			// The device id is encrypted with CryptoUtils2 before it is sent as muid.
			HttpClient.get().url(ApiUrls.gdtActivateUrl)
					.addParam("ui", "0").addParam("ui_id", "0")
					.addParam("conv_type", "MOBILEAPP_ACTIVITE")
					.addParam("muid", CryptoUtils2.encrypt(appContext.getAppDeviceId()))
					.sign(true, null).build().execute(new ResultCallback2() {
				@Override
				public void onResponse(Object response, int id) {
					markGdtInstalled((String) response, id);
				}
				@Override
				public void onError(Call call, Exception e, int id) {
				}
				/**
				 * 更新标识
				 */
				public void markGdtInstalled(String response, int id) {
					SharedPreferences.Editor editor = StartApp.this.getSharedPreferences("gdtapi", Context.MODE_PRIVATE).edit();
					editor.putBoolean("gdtapi_tag", true);
					editor.commit();
				}
			});
		}
	}

	/**
	 * Uploads stored ad posts of kinds 1 and 2 through separate AdUploader methods, skipping a
	 * null or empty list.
	 */
	private void uploadAdPosts() {
		AppContext appContext = AppUtils.getAppContext(this);
		ArrayList<AdPostInfo> adPostInfos = appContext.getApiClient().getAdPosts(
				1);
		if (adPostInfos != null && adPostInfos.size() > 0) {
			AdUploader.uploadPrimaryAds(StartApp.this, adPostInfos);
		}
		adPostInfos = appContext.getApiClient().getAdPosts(2);
		if (adPostInfos != null && adPostInfos.size() > 0) {
			AdUploader.uploadSecondaryAds(StartApp.this, adPostInfos);
		}
	}
	private void showRewardDialog(UserInfo2 bean) {
		// Starts ShowDialogService with the reward list only when the login returned at least one
		// reward.
		if (bean.getRewards() != null&&bean.getRewards().size()>0) {
			Intent intent = new Intent(this, ShowDialogService.class);
			intent.putExtra("reward", (Serializable)bean.getRewards());
			startService(intent);
		}
	}
}
