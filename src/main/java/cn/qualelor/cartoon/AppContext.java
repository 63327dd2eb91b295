/*
 * Acts as the process-wide application object. On start it sets up third-party SDKs, the HTTP
 * client, the image pipelines and local storage, then restores the signed-in user from stored
 * preferences and reconnects chat. The current user's profile lives in instance fields that mirror
 * a key-value preference store (keys starting with "user."), plus a "LOGIN" flag in
 * SharedPreferences. saveUserInfo writes both, buildUserBean reads the store back, and
 * clearSession and clearUserData reset them. Most other methods are typed wrappers over
 * preferences with defaults for empty values, network checks that show a toast, and cache-clearing
 * helpers.
 */
package cn.qualelor.cartoon;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.widget.Toast;

import cn.qualelor.cartoon.api.ApiClient;
import cn.qualelor.cartoon.api.CacheManager;
import cn.qualelor.cartoon.api.NotificationHelper;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.SelectorModel;
import cn.qualelor.cartoon.api2.CooldownTimer;
import cn.qualelor.cartoon.api2.UserInfo2;
import cn.qualelor.cartoon.api2.UserTaskState;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.CryptoUtils;
import cn.qualelor.cartoon.common.CryptoUtils2;
import cn.qualelor.cartoon.common.FaceNameResolver;
import cn.qualelor.cartoon.common.FileUtils2;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.presenter.ChatManager;
import cn.qualelor.cartoon.request.AdUploader;
import cn.qualelor.cartoon.request.HttpRequests;
import cn.qualelor.cartoon.ui.helper.TencentManager;
import cn.qualelor.cartoon.ui.pay.HuaweiPayManager;
import cn.qualelor.cartoon.umeng.UmengAccountHelper;
import cn.qualelor.cartoon.util2.FrescoConfigUtils;
import cn.qualelor.cartoon.util2.GsonUtils;
import cn.qualelor.cartoon.widget.giftext.GifDrawalbe;
import cn.shuzilm.core.Main;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.http.HttpClient;
import com.http.builder.PostFormBuilder;
import com.http.callback.ResultCallback2;
import com.http.log.LoggerInterceptor;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class AppContext extends Application {
    /**
     * One hour in milliseconds (60 * 60 * 1000 = 3,600,000). isCacheExpired treats a cache file
     * last modified longer ago than this as stale.
     */
    private static final int SESSION_TIMEOUT_MS = 60 * 60 * 1000;
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int MODE_THREE = 3;
	public static final String APP_KEY_ONE = "YOUR_APP_KEY";
	public static final String SHUMEI_KEY = "YOUR_SHUMEI_ORGANIZATION";
	public static final String RSA_PUBLIC_KEY = "YOUR_PUBLIC_KEY";
	public static final int STATE_ZERO = 0;
	public static final int STATE_ONE = 1;
	public static final int STATE_TWO = 2;
	public static final int STATE_THREE = 3;
	public static final int STATE_FOUR = 4;
	/**
	 * Assigned in onCreate after the main-process SDK block. getInstance returns it, so anything
	 * that runs before that assignment gets null.
	 */
	public static AppContext sInstance;
	protected ApiClient apiClient;
	/**
	 * In-memory login flag, read by isUserLogged. isLoggedIn instead reads the persisted copy in
	 * the "USER" SharedPreferences file, and saveLoginState copies this value there.
	 */
	private boolean loggedIn = false;
	private int userId = 0;
	private String mobile = "";
	/**
	 * Taken from the last UserInfo2 passed to saveUserInfo. When it is false, clearSession also
	 * removes the stored user.* keys.
	 */
	private boolean rememberMe = true;
	/**
	 * Set true by a logged-in save and false by clearUserData. buildUserBean reloads it from
	 * "user.autologin", and a missing key means true.
	 */
	private boolean autoLogin = true;
	private String userName;
	private String userAuthUrl;
	private String userFace;
	private String userAccount;
	private String userPwd;
	private int sex;
	private String email;
	private String phoneCode;
	private String registerCode = "";
	private boolean mPendingFlag;
	private String nickname = "";
	private String signature = "";
	private String remark = "";
	private int vipLevel = 0;
	private int amount = 0;
	private int mFlag;
	private String mLabelOne;
	private String mLabelTwo;
	protected com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
	private UserTaskState scoreTask = new UserTaskState();
	/**
	 * Handler that other classes get through getLoginHandler. It is created with the looper of the
	 * constructing thread, which for the application object is the main thread. A message with
	 * what == 1 must carry an ApiResponse2 in obj. Its message is appended to the login-error
	 * toast, and then the user is sent to the login screen. Other what values are ignored.
	 */
	private Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// Any obj that is not an ApiResponse2 throws ClassCastException at this cast.
				ApiResponse2 res = (ApiResponse2) msg.obj;
				AppUtils.showErrorToast(AppContext.this,
						getString(R.string.msg_login_error) + " "
								+ res.getMessage());
				AppUtils.gotoLogin(AppContext.this);
			}
		}
	};
	private String deviceId;
	private String shumeiDeviceId;
	private com.ishumei.smantifraud.SmAntiFraud.SmOption shumeiManager = null;
	public static int sCounter;
	/**
	 * Self-rescheduling loop. Once message 1000 has been sent, each handling uploads ads and posts
	 * the same message again 60,000 ms later. It therefore repeats every minute until message 1000
	 * is removed from the handler.
	 */
	public Handler timerHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1000) {
				AdUploader.uploadAds(AppContext.this);
				timerHandler.sendEmptyMessageDelayed(1000, 60000);
			}
		}
	};

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * accountEmail is declared further down. saveUserInfo fills it from UserInfo2 and clearSession
	 * blanks it.
	 */
	public String getAccountEmail() {
		return accountEmail;
	}

	public void setAccountEmail(String accountEmail) {
		this.accountEmail = accountEmail;
	}

	private String birthday;
	private String loginIdent;
	public boolean mReady;
	/**
	 * Filled on a background thread by loadGifDrawables and set to null by clearGifCache.
	 * getGifCache can therefore return null, or a partly filled table while loading runs.
	 * Hashtable makes each individual put synchronized.
	 */
	Hashtable<String, GifDrawalbe> gifCache;
	private static OSSClient ossClient;
	public static boolean sInitialized;
	private int memberType = 0;
	/**
	 * Read from manifest meta-data in initStorage. It stays null if that lookup throws.
	 */
	private String channel;
	private String saveImagePath;
	/**
	 * mWidth, mHeight and the two labels are always written together by setScreenInfo.
	 */
	private int mWidth;
	private int mHeight;
	private String accountEmail;
	private cn.qualelor.cartoon.ui.pay.HuaweiPayManager payHelper;
	private OkHttpClient okHttpClient;

	public static AppContext getInstance() {

		return sInstance;
	}

	/**
	 * The order of steps matters. The device id is read first because the analytics call in the
	 * main process uses it. sInstance and apiClient are assigned after the SDK block, then the
	 * event bus, HTTP client and Fresco are set up. initStorage then restores the user, so
	 * reportDevice at the end sees the restored login state.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		UMShareAPI.get(this);
		Config.DEBUG =true;
		deviceId = AppUtils.getDeviceId(this);

		// Resolves this process's name from its pid. Processes whose names contain ":ipc" or
		// ":push" skip the SDK set-up below but still run the rest of onCreate. A name that can't
		// be found (null) skips every branch.
		String processName = findProcessName(this, android.os.Process.myPid());
		if (processName != null) {
            // Only the main process, whose name equals the package name, starts the device
            // fingerprint and anti-fraud SDKs.
            if (processName.equals("cn.qualelor.cartoon")) { // main process
				// Any exception here is printed and startup continues.
				try {
					Main.init(this, null);
					Main.go(this, AnalyticsConfig.getChannel(this),"AndroidId_"+deviceId);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// shumeiManager is null on first creation, so this runs once per process. The
				// device id it yields is exposed by getAndroidId. If any step throws, the empty
				// catch leaves shumeiDeviceId null.
				if (shumeiManager == null) {
					try {
						shumeiManager = new com.ishumei.smantifraud.SmAntiFraud.SmOption();
						shumeiManager.setOrganization(SHUMEI_KEY);
						shumeiManager.setChannel(AnalyticsConfig.getChannel(this));
						com.ishumei.smantifraud.SmAntiFraud.create(this, shumeiManager);

						shumeiDeviceId = com.ishumei.smantifraud.SmAntiFraud.getDeviceId();
					} catch (Exception e) {

					}
				}

            } else if (processName.contains(":ipc")) {

            } else if (processName.contains(":push")) {

            }
        }

		// From here on getInstance returns this object. initPlatformConfig and other code reached
		// through initStorage rely on that.
		sInstance = this;
		apiClient = new ApiClient(this);
		final AppContext appContext = this;
		// The anonymous Runnable is called directly with run(), not posted or started on a thread.
		// Everything in it therefore finishes on the calling thread before initStorage runs.
		new Runnable() {
			@Override
			public void run() {
				try {
					// installDefaultEventBus throws EventBusException when a default bus already
					// exists. That error is printed and startup continues.
					org.greenrobot.eventbus.EventBus.builder()
							.addIndex(new EventBusIndex()).installDefaultEventBus();
				} catch (org.greenrobot.eventbus.EventBusException e) {
					e.printStackTrace();
				}

				ImagePipelineConfig config = ImagePipelineConfig.newBuilder(appContext)
						.setDownsampleEnabled(true)
						.build();

				// Connect and read timeouts are both 10,000 ms. The same client is handed to
				// HttpClient and returned by getOkHttpClient.
				okHttpClient = new OkHttpClient.Builder()
						.addInterceptor(new LoggerInterceptor("TAG"))
						.connectTimeout(10000L, TimeUnit.MILLISECONDS)
						.readTimeout(10000L, TimeUnit.MILLISECONDS)
						.build();
				HttpClient.initClient(okHttpClient);
				HttpClient.setSigner(QuickAsy::getSign);

				// Fresco is initialised with the pipeline configuration built by
				// FrescoConfigUtils.
				Fresco.initialize(appContext, FrescoConfigUtils.getImagePipelineConfig(appContext));
			}
		}.run();
		// Must follow the block above. initStorage restores the user, reads the channel, registers
		// share platforms and creates the image cache manager.
		initStorage();

		// LinkedME set-up failures are logged and ignored so they don't stop startup.
		try {
			com.microquation.linkedme.android.LinkedME.getInstance(this);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(AppContext.class.getSimpleName(), "LinkedME,初始化错误");
		}
		// Runs last so isUserLogged reflects a user restored from preferences in initStorage.
		reportDevice();
	}

	public OkHttpClient getOkHttpClient(){
		return  okHttpClient;
	}
	/**
	 * Connects the chat user only when the in-memory login flag is true. The numeric id is passed
	 * as text, so 42 becomes "42".
	 */
	public void reportDevice(){
		if (getInstance().isUserLogged()) {
			new ChatManager().connectChatUser(this,getUserId()+"");
		}
	}
	/**
	 * Creates the pay manager only when the channel equals one exact string. For any other
	 * channel, or a null or empty one, payHelper stays null.
	 */
	public void initPayHelper(){
		String channelName = getChannel();
		if (!TextUtils.isEmpty(channelName)){
			if (channelName.equals("huawei")){
				if (payHelper == null){
					payHelper = HuaweiPayManager.getInstance(this);
				}
			}
		}
	}

	/**
	 * Lazy accessor that retries initPayHelper on each call while payHelper is null. Callers on
	 * other channels therefore get null.
	 */
	public HuaweiPayManager getPayHelper(){
		if (payHelper == null){
			initPayHelper();
		}
		return payHelper;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		android.support.multidex.MultiDex.install(this);
	}

	/**
	 * Persists only the in-memory loggedIn flag, under "LOGIN" in the "USER" file. commit writes
	 * synchronously.
	 */
	public void saveLoginState() {
		SharedPreferences ps = getSharedPreferences("USER", MODE_PRIVATE);
		SharedPreferences.Editor editor = ps.edit();
		editor.putBoolean("LOGIN", loggedIn);
		editor.commit();
	}

	/**
	 * Reads the persisted flag, not the field. initStorage checks this at startup to decide
	 * whether to restore the user. A missing key means false.
	 */
	public boolean isLoggedIn() {
		SharedPreferences shareLogin = getSharedPreferences("USER",
				MODE_PRIVATE);
		if (shareLogin != null) {
			return shareLogin.getBoolean("LOGIN", false);
		} else {
			return false;
		}
	}

	/**
	 * Records that bindScore succeeded. Nothing in this class sets the flag back to false.
	 */
	public void saveBindState() {
		SharedPreferences ps = getSharedPreferences("bindscore", MODE_PRIVATE);
		SharedPreferences.Editor editor = ps.edit();
		editor.putBoolean("bind", true);
		editor.commit();
	}

	public boolean isBound() {
		SharedPreferences shareLogin = getSharedPreferences("bindscore",
				MODE_PRIVATE);
		if (shareLogin != null) {
			return shareLogin.getBoolean("bind", false);
		} else {
			return false;
		}
	}

	/**
	 * Posts the current user id to the bind endpoint asynchronously. Only a response whose parsed
	 * code is 0 sets the persisted bind flag. onError does nothing, so a failed request leaves
	 * isBound unchanged.
	 */
	public void bindScore() {
		AppContext appContext = AppContext.getInstance();
		String url = ApiUrls.BIND_SCORE;
		PostFormBuilder builder = HttpClient.post()
				.url(url);
		builder.addParam("userid",appContext.getUserId()+"")
				.sign(true, null)
				.build()
				.execute(new ResultCallback2() {
						@Override
						public void onResponse(Object response, int id) {
							// onResponse receives the body as an Object and casts it to String
							// before parsing it.
							onBindResponse((String)response,id);
						}

						@Override
						public void onError(Call call, Exception e,
								int id) {

						}

						public void onBindResponse(String response,
								int id) {
							BaseBean baseBean = GsonUtils
									.fromJsonToBean(response,
											BaseBean.class);
							if (baseBean.getCode() == 0) {// 请求成功
								saveBindState();
							}
						}
					});
	}

	/**
	 * Prepares storage and restores state in a fixed order: save directory and .nomedia marker,
	 * default save path, notification and account helpers, user restore, version check, channel,
	 * share-platform keys, and last the image cache manager. The version check runs after the
	 * marker is created and deletes it on an upgrade. After an upgrade the marker is therefore
	 * absent until initStorage runs again.
	 */
	private void initStorage() {
		// mkdirs also creates missing parent folders. A failure leaves the directory absent, and
		// the exists() check below then skips the marker step.
		File f = new File(AppConstants.SAVE_DIR);
		if (!f.exists()) {
			try {
				f.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (f.exists()) {
			// A .nomedia file makes the media scanner skip this folder, which keeps saved images
			// out of gallery apps.
			File no_media_file = new File(f, ".nomedia");
			if (no_media_file.exists() == false) {
				try {
					no_media_file.createNewFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// A missing or empty stored path is replaced by SAVE_DIR and written back, so the
		// preference is set once this block finishes.
		saveImagePath = getPreference("save_image_path");
		if (StringUtils.isEmpty(saveImagePath)) {
			putPreference("save_image_path", AppConstants.SAVE_DIR);
			saveImagePath = AppConstants.SAVE_DIR;
		}

		NotificationHelper.init(this);
		UmengAccountHelper.init(this);

		// Uses the persisted LOGIN flag. restoreUserFromPrefs either fills the fields back in or,
		// if the stored user id is not positive, clears everything.
		if (isLoggedIn()) {
			restoreUserFromPrefs();
		}

		checkVersionUpgrade();

		try {
			// Looks up the application info with GET_META_DATA so that metaData is filled in.
			ApplicationInfo appInfo = this.getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			// Reads UMENG_CHANNEL from manifest meta-data, defaulting to "qualelor". If metaData
			// is null, the exception is caught and channel stays null.
			channel = appInfo.metaData.getString("UMENG_CHANNEL", "qualelor");
		} catch (Exception e) {
			e.printStackTrace();
		}

		initPlatformConfig();
		// Init Image Manager

		imageManager = new CacheManager(this);
	}

	/**
	 * Registers the app id and secret pairs for each share platform, then initialises
	 * TencentManager with the singleton. onCreate sets sInstance before it calls initStorage,
	 * which calls this method.
	 */
	public void initPlatformConfig() {

		PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
		//微信 appid appsecret
		PlatformConfig.setSinaWeibo("YOUR_WEIBO_APP_KEY","YOUR_WEIBO_APP_SECRET","http://sns.whalecloud.com/sina2/callback");
		//微博   appid   appsecret
		PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		//QQ空间  appid     appsecret


		TencentManager.init(AppContext.getInstance());
	}

	private CacheManager imageManager;

	public CacheManager getImageManager() {
		return imageManager;
	}

	/**
	 * Compares the installed versionCode with the one stored under V_CODE. The stored default is
	 * 0, so any real version counts as newer on first run. Example: stored 12, installed 13 means
	 * 13 is written and the cache directory is wiped. On the next start with 13 installed, nothing
	 * happens.
	 */
	public void checkVersionUpgrade() {
		// getPackageInfo never returns null. If the lookup fails, versionCode is 0, and then no
		// upgrade is ever detected.
		int code = getPackageInfo().versionCode;
		SharedPreferences shareVersion = getSharedPreferences("VERSION",
				MODE_PRIVATE);
		if (shareVersion != null) {
			int storedCode = shareVersion.getInt("V_CODE", 0);
			if (code > storedCode) {
				SharedPreferences.Editor editor = shareVersion.edit();
				editor.putInt("V_CODE", code);
				// The new code is committed before the wipe. A failure during deletion is
				// therefore not retried on the next start.
				editor.commit();

				String cacheDir = AppConstants.CACHE_DIR;
				File f = new File(cacheDir);
				try {
					deleteRecursively(f);
					removeNoMediaFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void removeNoMediaFile() {
		File no_media_file = new File(AppConstants.SAVE_DIR, ".nomedia");
		if (no_media_file.exists()) {
			try {
				no_media_file.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Depth-first delete: children go before their directory, because File.delete fails on a
	 * non-empty directory. Return values of delete are not checked, so entries that can't be
	 * removed are left in place. A path that is neither a file nor a directory, such as a missing
	 * one, is left alone.
	 */
	public void deleteRecursively(File f) throws IOException {
		if (f.isFile()) {
			f.delete();
		} else if (f.isDirectory()) {
			File[] fs = f.listFiles();
			// listFiles returns null on an I/O error or when the folder can't be read. That case
			// and an empty folder both go straight to deleting the directory itself.
			if (fs == null || fs.length == 0) {
				f.delete();
			} else {
				for (File subf : fs) {
					deleteRecursively(subf);
				}
				f.delete();
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		// imageManager is null if onLowMemory arrives before initStorage has finished.
		if (imageManager != null) {
			imageManager.clearMemory();
		}
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	/**
	 * Device id from AppUtils, read at the top of onCreate in every process.
	 */
	public String getAppDeviceId() {
		return deviceId;
	}

	/**
	 * Returns the anti-fraud SDK's device id captured in onCreate. It is null in non-main
	 * processes or when that SDK set-up threw.
	 */
	public String getAndroidId() {
		return shumeiDeviceId;
	}

	public String getChannel() {
		return channel;
	}

	public com.nostra13.universalimageloader.core.ImageLoader getImageLoader() {
		return imageLoader;
	}

	/**
	 * Only the first configuration takes effect. Once the loader is initialised, later calls do
	 * nothing.
	 */
	public void initImageLoader(com.nostra13.universalimageloader.core.ImageLoaderConfiguration config) {
		if (!imageLoader.isInited()) {
			imageLoader.init(config);
		}
	}

	/**
	 * True only for RINGER_MODE_NORMAL; silent and vibrate both give false.
	 */
	public boolean isRingerNormal() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		return am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
	}

	/**
	 * Sound is audible only when both the ringer mode and the perf_voice preference allow it.
	 */
	public boolean isVoiceAudible() {
		return isRingerNormal() && isVoiceEnabled();
	}

	/**
	 * 检查网络是否可用
	 */
	public boolean isNetworkConnected() {
		// With no active network the result is false. A network that is still connecting counts as
		// available.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnectedOrConnecting();
	}

	/**
	 * 获取当前网络类型
	 * 
	 * @return 0：没有网络 1：WIFI网络 2：WAP网络 3：NET网络
	 */
	public int getNetworkType() {
		int netType = 0;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			return netType;
		}
		int nType = ni.getType();
		if (nType == ConnectivityManager.TYPE_MOBILE) {
			String extraInfo = ni.getExtraInfo();
			if (!StringUtils.isEmpty(extraInfo)) {
				if (extraInfo.toLowerCase().equals("cmnet")) {
					netType = 3;
				} else {
					netType = 2;
				}
			}
		} else if (nType == ConnectivityManager.TYPE_WIFI) {
			netType = 1;
		}
		return netType;
	}

	/**
	 * The result is inverted compared with isNetworkConnected. It returns true when there is no
	 * network (after showing the error) and false when connected.
	 */
	public boolean checkNetworkAndTip() {
		if (!isNetworkConnected()) {
			showNetworkError();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Wraps a new ConnectException in an ApiException so that show() displays the message for a
	 * connection failure.
	 */
	private void showNetworkError() {
		ConnectException e = new ConnectException();
		ApiException ae = ApiException.fromThrowable(e);
		ae.show(this);
	}

	/**
	 * Returns false only when getNetworkType gives 0. Wi-Fi (1) passes quietly, and 2, 3 or any
	 * other value passes with a warning toast. A mobile network with empty APN text maps to 0, so
	 * here it is treated as no network.
	 */
	public boolean checkNetworkFor2G() {
		int nType = getNetworkType();

		switch (nType) {
		case 0:
			showNetworkError();
			return false;
		case 1:
			// Not tip when it's WIFI
			break;
		case 2:
		case 3:
		default:
			AppUtils.showToast(this, R.string.using_2G);
			break;
		}
		return true;
	}

	/**
	 * Same decision as checkNetworkFor2G. The download warning toast shows only when showTip is
	 * true, while the no-network error is shown either way.
	 */
	public boolean checkNetworkFor2GDownload(boolean showTip) {
		int nType = getNetworkType();

		switch (nType) {
		case 0:
			showNetworkError();
			return false;
		case 1:
			// Not tip when it's WIFI
			break;
		case 2:
		case 3:
		default:
			if (showTip) {
				AppUtils.showToast(this, R.string.using_2G_download);
			}
			break;
		}
		return true;
	}

	public static boolean isSdkAtLeast(int level) {
		return Build.VERSION.SDK_INT >= level;
	}

	/**
	 * On a failed lookup it falls back to an empty PackageInfo, so versionCode reads 0 and
	 * versionName reads null.
	 */
	public PackageInfo getPackageInfo() {
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(System.err);
		}
		if (info == null)
			info = new PackageInfo();
		return info;
	}

	public int getVersionCode() {
		return getPackageInfo().versionCode;
	}

	public String getVersionName() {
		return getPackageInfo().versionName;
	}

	/**
	 * In-memory flag. isLoggedIn reads the persisted copy instead.
	 */
	public boolean isUserLogged() {
		return loggedIn;
	}

	public int getUserId() {
		return userId;
	}

	public int getAmount() {
		return amount;
	}

	public int getMemberType() {
		return memberType;
	}

	public void setMemberType(int memberType) {
		this.memberType = memberType;
	}

	public String getUserName() {
		// The stored name is already decoded when it is set. A null name is returned
		// as "".
		return userName == null ? "" : userName;
	}

	public String getUserAuthUrl() {
		return userAuthUrl;
	}

	/**
	 * Also persists the value under user.user_auth_url, so a later buildUserBean and re-save keep
	 * it.
	 */
	public void setUserAuthUrl(String authUrl) {
		putPreference("user.user_auth_url", authUrl);
		userAuthUrl = authUrl;
	}

	public String getUserFace() {
		return userFace;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public boolean hasUserAccount() {
		return StringUtils.isNotEmpty(userAccount);
	}

	public String getUserPwd() {
		return userPwd;
	}

	public String getDecryptedPwd() {
		return CryptoUtils2.decrypt(userPwd);
	}

	public int getSex() {
		return sex;
	}

	/**
	 * Reads the preference on every call, not the birthday field. clearUserData's blank write to
	 * that key is therefore what callers see afterwards.
	 */
	public String getBirthday() {
		return getPreference("user.birthday");
	}

	public void setBirthday(String birthday_date) {
		birthday = birthday_date;
		putPreference("user.birthday", birthday_date);
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		// new String(mobile) throws NullPointerException for a null argument, so callers such as
		// updateUserInfoFrom must pass a non-null mobile.
		this.mobile = new String(mobile);

		putPreference("user.mobile", this.mobile);
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
		putPreference("user.email", email);
	}

	public String getRegisterCode() {
		return registerCode;
	}

	public void setRegisterCode(String code) {
		registerCode = code;
	}

	public String getCode() {
		return phoneCode;
	}

	public boolean hasMobile() {
		return !StringUtils.isEmpty(mobile);
	}

	public int getVipLevel() {
		return vipLevel;
	}

	/**
	 * Level 5 and above may comment. Lower levels get a toast and false; for example, vipLevel 4
	 * gives the toast and false.
	 */
	public boolean checkVipForComment() {
		boolean flag = false;
		if (vipLevel >= 5) {
			flag = true;
		} else {
			Toast.makeText(this, "用户等级低于5级,不能评论图片", Toast.LENGTH_SHORT).show();
		}
		return flag;
	}

	/**
	 * Full sign-out. It first re-saves the stored profile with logged = false and autoLogin false,
	 * so "user.autologin" is written as false. It then clears the HTTP cache, the session fields
	 * and the cookie key, and resets the rest: birthday preference, screen info, register code,
	 * score task and VIP level.
	 */
	public void clearUserData() {
		// Reads back what is stored so the re-save writes the stored profile rather than fields
		// that may already be blank.
		UserInfo2 clearBean = buildUserBean();
		autoLogin = false;
		saveUserInfo(clearBean, false);

		HttpRequests.clearCache();
		// saveUserInfo just set rememberMe from the stored isRememberMe value, and that flag
		// decides whether clearSession deletes the user.* keys.
		clearSession(false);

		clearCookies();

		loggedIn = false;
		saveLoginState();

		userId = 0;
		loginIdent = "";
		amount = 0;
		userName = "";
		userAuthUrl = "";
		userFace = "";
		userAccount = "";
		userPwd = "";
		sex = 0;
		memberType = 0;
		putPreference("user.birthday", "");
		mobile = "";
		// Resets width, height and both labels to 0 and "".
		setScreenInfo(0, 0, "", "");
		setRegisterCode("");
		scoreTask.reset();

		vipLevel = 0;
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}

	public Handler getLoginHandler() {
		return loginHandler;
	}

	/**
	 * Builds the user from preferences. buildUserBean parses absent keys as 0, and a non-positive
	 * user id means no usable session, so everything is cleared. Otherwise the fields are copied
	 * back and LOGIN is rewritten as true. Unlike saveUserInfo, this path does not fill the email,
	 * accountEmail or birthday fields.
	 */
	public void restoreUserFromPrefs() {
		UserInfo2 userInfo = buildUserBean();
		if (userInfo == null || userInfo.getUserId() <= 0) {
			clearUserData();
		} else {
			userId = userInfo.getUserId();
			loginIdent = userInfo.getLoginIdent();
			amount = userInfo.getAmount();
			userName = StringUtils.decode(userInfo.getUserName());
			userAuthUrl = userInfo.getUserAuthUrl();
			userFace = userInfo.getUserFace();
			userAccount = userInfo.getUserAccount();
			userPwd = userInfo.getUserPwd();
			phoneCode = userInfo.getPhoneCode();
			sex = userInfo.getSex();
			loggedIn = true;
			mobile = userInfo.getMobile();
			vipLevel = userInfo.getVipLevel();

			saveLoginState();
		}
	}

	public ApiClient getApiClient() {
		return apiClient;
	}

	/**
	 * Saves with logged = true, which also sets autoLogin to true.
	 */
	public void updateUser(UserInfo2 user) {
		saveUserInfo(user, true);
	}

	/**
	 * Copies the bean into the fields and replaces null strings with "" (empty birthday and
	 * loginIdent too). It sets loggedIn from the argument, persists LOGIN, writes all user.* keys
	 * in one batch, then saves the score task. The password preference is encrypted with
	 * CryptoUtils under a fixed key, while the field keeps the value the bean returned.
	 */
	public void saveUserInfo(final UserInfo2 user, boolean logged) {

		userId = user.getUserId();
		amount = user.getAmount();
		if (userName == null) {
			userName = "";
		}
		userName = StringUtils.decode(user.getUserName());
		userAuthUrl = user.getUserAuthUrl();
		if (userAuthUrl == null) {
			userAuthUrl = "";
		}
		userFace = user.getUserFace();
		if (userFace == null) {
			userFace = "";
		}
		userAccount = user.getUserAccount();
		if (userAccount == null) {
			userAccount = "";
		}
		userPwd = user.getUserPwd();
		if (userPwd == null) {
			userPwd = "";
		}
		phoneCode = user.getPhoneCode();
		if (phoneCode == null) {
			phoneCode = "";
		}
		sex = user.getSex();
		// logged = false leaves autoLogin as it was. That is how clearUserData keeps it false.
		loggedIn = logged;
		if (logged) {
			autoLogin = true;
		}

		vipLevel = user.getVipLevel();

		email = user.getEmail();
		if (email == null) {
			email = "";
		}
		accountEmail = user.getAccountEmail();
		if (accountEmail == null) {
			accountEmail = "";
		}
		birthday = user.getBirthday();
		if (TextUtils.isEmpty(birthday)) {
			birthday = "";
		}

		loginIdent = user.getLoginIdent();
		if (TextUtils.isEmpty(loginIdent)) {
			loginIdent = "";
		}

		saveLoginState();
		// The anonymous Properties subclass fills itself in an instance initializer. Because it
		// runs inside this method, it sees the fields assigned just above, and it also sets
		// rememberMe as a side effect.
		savePreferences(new Properties() {
			{
				setProperty("user.userid",
						String.valueOf(user.getUserId()));
				setProperty("user.uid", String.valueOf(user.getUid()));
				setProperty("user.djc_id",
						String.valueOf(user.getAmount()));
				setProperty("user.name", userName);
				setProperty("user.sex", String.valueOf(user.getSex()));
				setProperty("user.face", userFace);
				setProperty("user.account", userAccount);
				setProperty("user.pwd",
						CryptoUtils.encrypt("ksCartoonApp", userPwd));
				setProperty("user.phoneCode", phoneCode);
				setProperty("user.email", email);
				setProperty("user.birthday", birthday);
				setProperty("user.login_ident", loginIdent);
				setProperty("user.vip",
						String.valueOf(user.getVipLevel()));
				setProperty("user.isRememberMe",
						String.valueOf(user.isRememberMe()));
				setProperty("user.amount",
						String.valueOf(user.getCoins()));
				setProperty("user.autologin", String.valueOf(autoLogin));
				setProperty("user.user_auth_url", userAuthUrl);
				setProperty("user.account_email", accountEmail);

				rememberMe = user.isRememberMe();
			}
		});

		// Runs after userId has been assigned above, so the saved task is recorded under the new
		// user's id.
		saveScoreTask();
	}

	/**
	 * Each update* helper reads the stored profile, changes one value and re-saves it under the
	 * current loggedIn flag. In-memory values of the other fields are replaced by the stored ones.
	 */
	public void updateUserPassword(String password) {
		UserInfo2 old = buildUserBean();
		old.setPassword(password);
		saveUserInfo(old, loggedIn);
	}

	public void updateUserNickname(String nickname) {
		UserInfo2 old = buildUserBean();
		old.setNickname(nickname);
		saveUserInfo(old, loggedIn);
	}

	public void updateVipLevel(int vipLevel) {
		UserInfo2 old = buildUserBean();
		old.setVip(vipLevel);
		saveUserInfo(old, loggedIn);
	}

	public void updateSex(int sex) {
		UserInfo2 old = buildUserBean();
		old.setSex(sex);
		saveUserInfo(old, loggedIn);
	}

	/**
	 * Resets the in-memory session and persists LOGIN = false. The listed preference keys are
	 * removed only when forceClear is set or the last saved profile had rememberMe false.
	 * autoLogin, the score task, the cookie key and the screen info are not touched here.
	 */
	public void clearSession(boolean forceClear) {
		userId = 0;
		loginIdent = "";
		amount = 0;
		userName = "";
		userAuthUrl = "";
		userFace = "";
		userAccount = "";
		userPwd = "";
		phoneCode = "";
		sex = 0;
		memberType = 0;

		loggedIn = false;
		saveLoginState();
		mobile = "";

		accountEmail = "";
		mPendingFlag = false;
		vipLevel = 0;
		email = "";
		if (forceClear || rememberMe == false) {
			removePreferences("user.userid", "user.uid", "user.name",
					"user.sex", "user.face", "user.account", "user.birthday",
					"user.login_ident", "user.pwd", "user.isRememberMe",
					"user.amount", "user.autologin", "user.mobile",
					"user.email", "user.user_auth_url", "user.account_email");
		}
	}

	/**
	 * Rebuilds a UserInfo2 from the preference store. Absent numeric keys become 0 and phoneCode
	 * defaults to "86". rememberMe and autoLogin default to true when their keys are missing. It
	 * also overwrites the autoLogin field, so every caller, including the update* helpers,
	 * refreshes that flag.
	 */
	public UserInfo2 buildUserBean() {
		UserInfo2 users = new UserInfo2();
		users.setUid(StringUtils.toInt(getPreference("user.uid"), 0));
		users.setUserId(StringUtils.toInt(getPreference("user.userid"), 0));
		users.setDjcId((StringUtils.toInt(getPreference("user.djc_id"), 0)));
		users.setNickname(getPreference("user.name"));
		users.setSex(StringUtils.toInt(getPreference("user.sex"), 0));
		users.setVip(StringUtils.toInt(getPreference("user.vip"), 0));
		users.setEmail(getPreference("user.email"));
		users.setUserAuthUrl(getPreference("user.user_auth_url"));
		String birthday = getPreference("user.birthday");
		// Birthday, login ident and face are set only when non-empty; otherwise the bean keeps its
		// own default.
		if (!TextUtils.isEmpty(birthday)) {
			users.setBirthday(birthday);
		}
		String loginIdent = getPreference("user.login_ident");
		if (!TextUtils.isEmpty(loginIdent)) {
			users.setLoginIdent(loginIdent);
		}

		String face = getPreference("user.face");
		if (face != null && !face.isEmpty()) {
			users.setFace(face);
		}

		users.setAccount(getPreference("user.account"));

		String phoneCode = getPreference("user.phoneCode");
		if (TextUtils.isEmpty(phoneCode)) {
			phoneCode = "86";
		}
		users.setPhoneCode(phoneCode);

		// Reverses the CryptoUtils encryption done in saveUserInfo, using the same key.
		users.setPassword(CryptoUtils.decrypt("ksCartoonApp",
				getPreference("user.pwd")));

		users.setAmount(StringUtils.toInt(getPreference("user.amount"), 0));

		String remember = getPreference("user.isRememberMe");
		if (remember == null) {
			remember = "true";
		}
		users.setRememberMe(StringUtils.toBoolean(remember));

		String auto = getPreference("user.autologin");
		if (auto == null) {
			auto = "true";
		}
		// Sets this class's field, not the bean.
		autoLogin = StringUtils.toBoolean(auto);
		users.setMobile(getPreference("user.mobile"));

		users.setAccountEmail(getPreference("user.account_email"));
		return users;
	}

	public boolean isVoiceEnabled() {
		// Voice defaults to on when unset, while perf_scroll and perf_httpslogin below default to
		// off.
		String perf_voice = getPreference("perf_voice");
		// 默认是开启提示声音
		return StringUtils.isEmpty(perf_voice) ? true : StringUtils
				.toBoolean(perf_voice);
	}

	public boolean isScrollEnabled() {
		String perf_scroll = getPreference("perf_scroll");
		return StringUtils.isEmpty(perf_scroll) ? false : StringUtils
				.toBoolean(perf_scroll);
	}

	public boolean isHttpsLoginEnabled() {
		String perf_httpslogin = getPreference("perf_httpslogin");
		return StringUtils.isEmpty(perf_httpslogin) ? false : StringUtils
				.toBoolean(perf_httpslogin);
	}

	public void setHttpsLogin(boolean b) {
		putPreference("perf_httpslogin", String.valueOf(b));
	}

	public void clearCookies() {
		// A one-element array, equivalent to removePreferences("cookie") through the varargs
		// signature.
		removePreferences(new String[] { "cookie" });
	}

	/**
	 * A file counts only if it deserializes. A corrupt file gives false, and it is deleted when
	 * the failure is an InvalidClassException.
	 */
	private boolean hasCacheFile(String filename) {
		return readSerializable(filename) != null;
	}

	private boolean cacheFileExists(String filename) {
		boolean isExist = false;
		File data = getFileStreamPath(filename);
		if (data.exists()) {
			isExist = true;
		}
		return isExist;
	}

	/**
	 * && binds tighter than ||, so this reads as (exists and older than an hour) or missing.
	 * Examples: modified 3,700,000 ms ago is expired, 10 minutes ago is not, and no file at all is
	 * expired.
	 */
	public boolean isCacheExpired(String filename) {
		boolean res = false;
		File data = getFileStreamPath(filename);
		if (data.exists()
				&& System.currentTimeMillis() - data.lastModified() > SESSION_TIMEOUT_MS
				|| !data.exists()) {
			res = true;
		}
		return res;
	}

	/**
	 * Deletes the WebView database files. It then deletes every entry in the internal files,
	 * internal cache and external cache directories, because passing the current time matches
	 * everything modified before now. Last it removes preference keys starting with "temp".
	 */
	public void clearWebCache() {
		// delete webview cache databases
		deleteDatabase("webview.db");
		deleteDatabase("webview.db-shm");
		deleteDatabase("webview.db-wal");
		deleteDatabase("webviewCache.db");
		deleteDatabase("webviewCache.db-shm");
		deleteDatabase("webviewCache.db-wal");

		deleteOldFiles(getFilesDir(), System.currentTimeMillis());
		deleteOldFiles(getCacheDir(), System.currentTimeMillis());
		// FROYO is API level 8.
		if (isSdkAtLeast(Build.VERSION_CODES.FROYO)) {
			deleteOldFiles(FileUtils2.getExternalCacheDir(this),
					System.currentTimeMillis());
		}

		Properties props = getPreferences();
		for (Object key : props.keySet()) {
			String property = key.toString();
			if (property.startsWith("temp"))
				removePreferences(new String[] { property });
		}
	}

	/**
	 * Recurses into a subdirectory before trying to delete it, so its contents are already gone.
	 * Each successful delete adds 1 to the count. Example: a folder holding a.txt and sub/b.txt,
	 * all older than newTime, loses b.txt, sub and a.txt and returns 3. The directory passed in is
	 * not deleted.
	 */
	private int deleteOldFiles(File fileOrDirectory, long newTime) {
		int count = 0;
		if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
			try {
				File[] list = fileOrDirectory.listFiles();
				if (list != null) {
					for (File child : list) {
						if (child.isDirectory()) {
							count += deleteOldFiles(child, newTime);
						}
						if (child.lastModified() < newTime) {
							if (child.delete()) {
								count++;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return count;
	}

	/**
	 * Returns null for a missing file, a failed read or any exception. An InvalidClassException,
	 * where the stored class no longer matches, also deletes the file so the next read starts
	 * clean. The finally block closes both streams and swallows any error, including when a stream
	 * was never opened.
	 */
	public Serializable readSerializable(String file) {
		Serializable data = null;
		boolean isExists = cacheFileExists(file);
		if (!isExists) {
			return null;
		}

		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = openFileInput(file);
			ois = new ObjectInputStream(fis);
			data = (Serializable) ois.readObject();
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			e.printStackTrace();
			// 反序列化失败 - 删除缓存文件
			if (e instanceof InvalidClassException) {
				File dataFile = getFileStreamPath(file);
				dataFile.delete();
			}
		} finally {
			try {

				ois.close();
			} catch (Exception e) {
			}
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
		return data;
	}

	public boolean hasPreference(String key) {
		return getPreferences().containsKey(key);
	}

	/**
	 * All preference access below goes through AppConstants.getPrefManager, the key-value store
	 * that holds the user.* keys.
	 */
	public void savePreferences(Properties properties) {
		AppConstants.getPrefManager(this).putAll(properties);
	}

	public Properties getPreferences() {
		return AppConstants.getPrefManager(this).getAll();
	}

	public void putPreference(String key, String value) {
		AppConstants.getPrefManager(this).put(key, value);
	}

	public String getPreference(String key) {
		return AppConstants.getPrefManager(this).get(key);
	}

	/** 引导页选的性别(0 跳过, 1 男, 2 女)与喜好类型 */
	public void saveGuidePreference(int sex, Map<Integer, Integer> types) {
		// The sex goes to the API client, not to this class's sex field. Only the map's keys are
		// stored, joined with commas in the map's iteration order. For example, keys 3 and 7
		// become "3,7", and the values are ignored.
		getApiClient().setSex(sex);
		putPreference("guide.types", TextUtils.join(",", types.keySet()));
	}

	/**
	 * Held only in memory, so it is empty again after the process restarts.
	 */
	private final Map<Integer, String> tagNames = new HashMap<Integer, String>();

	/** 用户所选标签的名字, 逗号分隔; type 同 SelectAttrActivity (0 兴趣, 1 属性, 2 漫画偏好); 未加载时为 null */
	public String getTagNames(int type) {
		return tagNames.get(type);
	}

	public void setTagNames(int type, String names) {
		tagNames.put(type, names);
	}

	public void removePreferences(String... keys) {
		AppConstants.getPrefManager(this).remove(keys);
	}

	public String getSaveImagePath() {
		return saveImagePath;
	}

	public void setSaveImagePath(String saveImagePath) {
		this.saveImagePath = saveImagePath;
	}

	/**
	 * On first use this configures the shared image loader. Each cached bitmap is kept within
	 * 768x1280. Two FIFO executors run 3 threads each at priority 4, with a weak-reference memory
	 * cache and an unlimited disk cache in the folder named by id, with MD5-hashed file names.
	 * Later calls leave the configuration alone, so only the first id ever used picks the disk
	 * folder.
	 */
	public static com.nostra13.universalimageloader.core.DisplayImageOptions buildDisplayOptions(
			Context context, String id) {

		AppContext appContext = AppUtils
				.getApplication(context);

		if (!appContext.getImageLoader().isInited()) {

			com.nostra13.universalimageloader.core.ImageLoaderConfiguration config = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(
					appContext)
					.memoryCacheExtraOptions(768, 1280)
					.taskExecutor(
							com.nostra13.universalimageloader.core.DefaultConfigurationFactory.createExecutor(
									3, 4,
									com.nostra13.universalimageloader.core.assist.QueueProcessingType.FIFO))
					.taskExecutorForCachedImages(
							com.nostra13.universalimageloader.core.DefaultConfigurationFactory.createExecutor(
									3, 4,
									com.nostra13.universalimageloader.core.assist.QueueProcessingType.FIFO))
					.tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.FIFO)
					.denyCacheImageMultipleSizesInMemory()
					.memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache())
					.diskCache(
                            new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(
                                    com.nostra13.universalimageloader.utils.StorageUtils.getOwnCacheDirectory(
                                            appContext, id)))
					.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator()).build();
			appContext.initImageLoader(config);

		}

		// Builds new options on every call. Empty and failed URIs show a placeholder, and views
		// are reset before loading. Images go to disk, EXIF orientation is applied, scaling is
		// exact, and RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888. Images fade in over
		// 300 ms.
		com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.no_net_small)
				.showImageOnFail(R.drawable.no_net_small).resetViewBeforeLoading(true).cacheOnDisk(true).considerExifParams(true)
				.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
				.build();
		return options;
	}

	/**
	 * Created once per process from the first call's arguments. Later calls return that same
	 * client and ignore their endpoint and credentials.
	 */
	public static OSSClient getOssClient(Context context, String endpoint,
			OSSCredentialProvider credentialProvider) {
		if (ossClient == null) {
			ossClient = new OSSClient(context, endpoint, credentialProvider);
		}
		return ossClient;
	}

	public static com.nostra13.universalimageloader.core.DisplayImageOptions getDisplayOptions(Context context) {
		// The disk folder id is BASE_DIR plus "images".
		return buildDisplayOptions(context, AppConstants.BASE_DIR + "images");
	}

	public void setSaveDownTip(boolean show) {
		putPreference("save_down_tip", String.valueOf(show));
	}

	public boolean isSaveDownTip() {
		// An unset or empty value means true. The same holds for danmaku display, book updates,
		// the net tip and the value page, while watermark and clip colour default to false.
		String save_down_tip = getPreference("save_down_tip");
		if (save_down_tip == null || save_down_tip.isEmpty()) {
			return true;
		} else {
			return StringUtils.toBoolean(save_down_tip);
		}
	}

	public void setSaveDanmaShow(boolean show) {
		putPreference("save_danma_show", String.valueOf(show));
	}

	public void setSaveWaterMark(boolean show) {
		putPreference("save_water_mark", String.valueOf(show));
	}

	public boolean isSaveDanmaShow() {
		String save_down_danma_show = getPreference("save_danma_show");
		if (save_down_danma_show == null || save_down_danma_show.isEmpty()) {
			return true;
		} else {
			return StringUtils.toBoolean(save_down_danma_show);
		}
	}

	public boolean isSaveWaterMark() {
		String save_water_mark = getPreference("save_water_mark");
		if (save_water_mark == null || save_water_mark.isEmpty()) {
			return false;
		} else {
			return StringUtils.toBoolean(save_water_mark);
		}
	}

	public void setClipDanmaColor(boolean set) {
		putPreference("clip_danma_color", String.valueOf(set));
	}

	public boolean isClipDanmaColor() {
		String clip_danma_color = getPreference("clip_danma_color");
		if (clip_danma_color == null || clip_danma_color.isEmpty()) {
			return false;
		} else {
			return StringUtils.toBoolean(clip_danma_color);
		}
	}

	public void setSaveBookUpdate(boolean show) {
		putPreference("save_book_update", String.valueOf(show));
	}

	public boolean isSaveBookUpdate() {
		String save_book_update = getPreference("save_book_update");
		if (save_book_update == null || save_book_update.isEmpty()) {
			return true;
		} else {
			return StringUtils.toBoolean(save_book_update);
		}
	}

	public void setSaveNetTip(boolean show) {
		putPreference("save_net_tip", String.valueOf(show));
	}

	public boolean isSaveNetTip() {
		String save_net_tip = getPreference("save_net_tip");
		if (save_net_tip == null || save_net_tip.isEmpty()) {
			return true;
		} else {
			return StringUtils.toBoolean(save_net_tip);
		}
	}

	public void setSaveValuePage(boolean show) {
		putPreference("save_value_page", String.valueOf(show));
	}

	public boolean isSaveValuePage() {
		String save_value_page = getPreference("save_value_page");
		if (save_value_page == null || save_value_page.isEmpty()) {
			return true;
		} else {
			return StringUtils.toBoolean(save_value_page);
		}
	}

	public void setSaveAutoPage(int num) {
		putPreference("save_auto_page", String.valueOf(num));
	}

	/**
	 * Unset, empty or a stored zero all give 5. For example, "8" gives 8 and "0" gives 5.
	 */
	public int getSaveAutoPage() {
		String save_auto_page = getPreference("save_auto_page");
		if (save_auto_page == null || save_auto_page.isEmpty()) {
			return 5;
		} else {
			int num = StringUtils.toInt(save_auto_page);
			return num != 0 ? num : 5;
		}
	}

	public void setSaveWifiQuality(int num) {
		putPreference("save_wifi_quality", String.valueOf(num));
	}

	public int getSaveWifiQuality() {
		// When unset, Wi-Fi quality defaults to 0, while download and mobile quality default to 1.
		String save_wifi_quality = getPreference("save_wifi_quality");
		if (save_wifi_quality == null || save_wifi_quality.isEmpty()) {
			return 0;
		} else {
			return StringUtils.toInt(save_wifi_quality);
		}
	}

	public void setSaveDownQuality(int num) {
		putPreference("save_down_quality", String.valueOf(num));
	}

	public int getSaveDownQuality() {
		String save_down_quality = getPreference("save_down_quality");
		if (save_down_quality == null || save_down_quality.isEmpty()) {
			return 1;
		} else {
			return StringUtils.toInt(save_down_quality);
		}
	}

	/**
	 * Register, bind and forget cooldowns each use their own SharedPreferences file with the same
	 * two long keys, so they count down separately. The getters return a timer of zeros when
	 * nothing has been saved.
	 */
	public void saveRegistCooldown(CooldownTimer cTimer) {
		SharedPreferences ps = getSharedPreferences("regist_cd", MODE_PRIVATE);
		SharedPreferences.Editor editor = ps.edit();
		editor.putLong("save_cd_curtime", cTimer.getCurTime());
		editor.putLong("save_cd_time", cTimer.getTime());
		editor.commit();
	}

	public CooldownTimer getRegistCooldown() {
		SharedPreferences shareCd = getSharedPreferences("regist_cd",
				MODE_PRIVATE);
		CooldownTimer cTimer = new CooldownTimer();
		if (shareCd != null) {
			cTimer.setCurTime(shareCd.getLong("save_cd_curtime", 0));
			cTimer.setTime(shareCd.getLong("save_cd_time", 0));
		}
		return cTimer;
	}

	public void saveBindCooldown(CooldownTimer cTimer) {
		SharedPreferences ps = getSharedPreferences("bind_cd", MODE_PRIVATE);
		SharedPreferences.Editor editor = ps.edit();
		editor.putLong("save_cd_curtime", cTimer.getCurTime());
		editor.putLong("save_cd_time", cTimer.getTime());
		editor.commit();
	}

	public CooldownTimer getBindCooldown() {
		SharedPreferences shareCd = getSharedPreferences("bind_cd",
				MODE_PRIVATE);
		CooldownTimer cTimer = new CooldownTimer();
		if (shareCd != null) {
			cTimer.setCurTime(shareCd.getLong("save_cd_curtime", 0));
			cTimer.setTime(shareCd.getLong("save_cd_time", 0));
		}
		return cTimer;
	}

	public void saveForgetCooldown(CooldownTimer cTimer) {
		SharedPreferences ps = getSharedPreferences("forget_cd", MODE_PRIVATE);
		SharedPreferences.Editor editor = ps.edit();
		editor.putLong("save_cd_curtime", cTimer.getCurTime());
		editor.putLong("save_cd_time", cTimer.getTime());
		editor.commit();
	}

	public CooldownTimer getForgetCooldown() {
		SharedPreferences shareCd = getSharedPreferences("forget_cd",
				MODE_PRIVATE);
		CooldownTimer cTimer = new CooldownTimer();
		if (shareCd != null) {
			cTimer.setCurTime(shareCd.getLong("save_cd_curtime", 0));
			cTimer.setTime(shareCd.getLong("save_cd_time", 0));
		}
		return cTimer;
	}

	public void setSaveMobileQuality(int num) {
		putPreference("save_mobile_quality", String.valueOf(num));
	}

	public int getSaveMobileQuality() {
		String save_mobile_quality = getPreference("save_mobile_quality");
		if (save_mobile_quality == null || save_mobile_quality.isEmpty()) {
			return 1;
		} else {
			return StringUtils.toInt(save_mobile_quality);
		}
	}

	public String getAvailableMemory() {// 获取android当前可用内存大小

		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);

		// availMem is in bytes and formatFileSize turns it into a short readable size for the
		// current locale.
		return Formatter.formatFileSize(getBaseContext(), mi.availMem);// 将获取的内存大小规格化
	}

	/**
	 * The first line of /proc/meminfo has a form like "MemTotal: 3881252 kB". Splitting on
	 * whitespace puts the number at fields[1], which is in kB and multiplied by 1024 to get bytes:
	 * 3881252 kB becomes 3,974,402,048 bytes. An IOException leaves the value at 0.
	 */
	public String getTotalMemory() {
		String path = "/proc/meminfo";
		String firstLine;
		String[] fields;
		long initial_memory = 0;
		try {
			FileReader fileReader = new FileReader(path);
			BufferedReader reader = new BufferedReader(
					fileReader, 8192);
			firstLine = reader.readLine();// 读取meminfo第一行，系统总内存大小

			if (firstLine != null) {
				fields = firstLine.split("\\s+");
				for (String num : fields) {
					// Debug-logs each field with the whole line as the tag.
					Logger.d(firstLine, num + "\t");
				}

				initial_memory = Long.valueOf(fields[1]).longValue() * 1024L;// 获得系统总内存，单位是KB，乘以1024转换为Byte
				reader.close();
			}

		} catch (IOException e) {
		}
		return Formatter.formatFileSize(getBaseContext(), initial_memory);
	}

	public void setScreenInfo(int width, int height, String labelOne,
			String labelTwo) {
		mWidth = width;
		mHeight = height;
		mLabelOne = labelOne;
		mLabelTwo = labelTwo;
	}

	public int getScreenWidth() {
		return mWidth;
	}

	public int getScreenHeight() {
		return mHeight;
	}

	public String getLabelOne() {
		return mLabelOne;
	}

	public String getLabelTwo() {
		return mLabelTwo;
	}

	/** 分类页(ClassifyActivity)的筛选组: 题材, 由资源数组组成 */
	public List<SelectorModel> getCategories() {
		// A new list is built on every call, holding one single-select group made from resource
		// arrays.
		List<SelectorModel> categories = new ArrayList<SelectorModel>();
		categories.add(new SelectorModel(getResources().getStringArray(R.array.classify_titles), 0,
				SelectorModel.MODE_SINGLE, R.array.classify_theme, R.array.classify_theme_colors, this));
		return categories;
	}

	/**
	 * Copies into the existing scoreTask rather than replacing it, so references handed out
	 * earlier by getScoreTask see the new values. A null task is ignored.
	 */
	public void setScoreTask(UserTaskState task) {
		if (task != null) {
			this.scoreTask.copyFrom(task);
		}
	}

	public UserTaskState getScoreTask() {
		return this.scoreTask;
	}

	/**
	 * Applies the extra fields first, then saves the whole bean as logged in. That final save also
	 * persists the score task set here. A null mobile in the bean throws in setMobile before
	 * anything else changes.
	 */
	public void updateUserInfoFrom(UserInfo2 bean) {
		setMobile(bean.getMobile());
		setScreenInfo(bean.getScreenSize(0), bean.getScreenSize(1),
				bean.getScreenLabel(0), bean.getScreenLabel(1));
		setRegisterCode(bean.getRegisterCode());
		setScoreTask(bean.getScoreTask());
		setPendingFlag(bean.isAutoLoginFlag());
		setEmail(bean.getEmail());
		setUserAuthUrl(bean.getUserAuthUrl());

		updateUser(bean);
	}

	public String getLoginIdent() {
		return loginIdent;
	}

	public void setLoginIdent(String loginIdent) {
		this.loginIdent = loginIdent;
	}

	/**
	 * Stores the task JSON in SCORE_TASK together with the user id it belongs to.
	 */
	public void saveScoreTask() {
		SharedPreferences ps = getSharedPreferences("SCORE_TASK", MODE_PRIVATE);
		SharedPreferences.Editor editor = ps.edit();
		String json = getScoreTask().toJson();
		editor.putInt("userid", getUserId());
		editor.putString("score", json);
		editor.commit();
	}

	public boolean isPendingFlag() {
		return mPendingFlag;
	}

	public void setPendingFlag(boolean mPendingFlag) {
		this.mPendingFlag = mPendingFlag;
	}

	/**
	 * Rotation count, square tips, editor mask and exposure times each keep one key in their own
	 * SharedPreferences file.
	 */
	public void setOrientationCount(int count) {
		SharedPreferences ps = getSharedPreferences("ChangeOrientation",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = ps.edit();
		editor.putInt("count", count);
		editor.commit();
	}

	public int getOrientationCount() {
		SharedPreferences share = getSharedPreferences("ChangeOrientation",
				MODE_PRIVATE);
		return share.getInt("count", 0);
	}

	public void markSquareTipsShown() {
		SharedPreferences ps = getSharedPreferences("SquareCircleDetailsTips",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = ps.edit();
		editor.putBoolean("tips", true);
		editor.commit();
	}

	public boolean isSquareTipsShown() {
		SharedPreferences share = getSharedPreferences("SquareCircleDetailsTips",
				MODE_PRIVATE);
		return share.getBoolean("tips", false);
	}

	public boolean isEditorMaskSaved() {
		SharedPreferences share = getSharedPreferences("EditorMask", MODE_PRIVATE);
		return share.getBoolean("isSaved", false);
	}

	public void markEditorMaskSaved() {
		SharedPreferences ps = getSharedPreferences("EditorMask", MODE_PRIVATE);
		SharedPreferences.Editor editor = ps.edit();
		editor.putBoolean("isSaved", true);
		editor.commit();
	}

	public void setExposureTimes(int count) {
		SharedPreferences ps = getSharedPreferences("ExposureTimes", MODE_PRIVATE);
		SharedPreferences.Editor editor = ps.edit();
		editor.putInt("count", count);
		editor.commit();
	}

	/**
	 * Builds a new table on a background thread and assigns it to gifCache before filling it, so
	 * readers can see it partly filled. Faces load first, then stickers, and a sticker with the
	 * same key replaces the face entry. Each call starts another thread and another table.
	 */
	public void loadGifDrawables() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				gifCache = new Hashtable<String, GifDrawalbe>();

				HashMap<String, String> faceNames = FaceNameResolver.FACE_NAMES;

				HashMap<String, String> stickerNames = FaceNameResolver.STICKER_NAMES;

				Iterator entries = faceNames.entrySet().iterator();

				while (entries.hasNext()) {
					Map.Entry entry = (Map.Entry) entries.next();

					String key = (String) entry.getKey();
					GifDrawalbe gifDrawalbe = new GifDrawalbe(AppContext.this,
							key);
					if (gifDrawalbe != null && key != null)
						gifCache.put(key, gifDrawalbe);
				}

				entries = stickerNames.entrySet().iterator();

				while (entries.hasNext()) {
					Map.Entry entry = (Map.Entry) entries.next();

					String key = (String) entry.getKey();
					GifDrawalbe gifDrawalbe = new GifDrawalbe(AppContext.this,
							key);
					if (gifDrawalbe != null && key != null)
						gifCache.put(key, gifDrawalbe);
				}
			}
		}).start();
	}

	public Hashtable<String, GifDrawalbe> getGifCache() {
		return gifCache;
	}

	/**
	 * Drops the table so getGifCache returns null, then asks the VM to run a collection.
	 */
	public void clearGifCache() {
		if (gifCache != null) {
			gifCache.clear();
			gifCache = null;
			System.gc();
		}
	}

	public void saveLockTime(long millis) {
		SharedPreferences ps = getSharedPreferences("LockTime", MODE_PRIVATE);
		SharedPreferences.Editor editor = ps.edit();
		editor.putLong("time", millis);
		editor.commit();
	}

	/**
	 * Returns 0 when no lock time has been saved.
	 */
	public long getLockTime() {
		SharedPreferences shareLog = getSharedPreferences("LockTime",
				MODE_PRIVATE);
		if (shareLog != null) {
			return shareLog.getLong("time", 0);
		} else {
			return 0;
		}
	}

	/**
	 * TelephonyManager.getDeviceId needs the READ_PHONE_STATE permission and may return null.
	 */
	private String readDeviceImei() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String szImei = tm.getDeviceId();
		Logger.d("getDeviceID", "--------->   szImei=" + szImei);
		return szImei;
	}

	/**
	 * Reads device_id from the file named after the package plus "_dna". If the first read gives
	 * the default and timeout is at least 0, it sleeps timeout ms once and reads again. An
	 * interrupt during the sleep returns the empty result.
	 */
	private String readDeviceIdFromPrefs(int timeout) {
		SharedPreferences pref = getSharedPreferences(getPackageName()
				+ "_dna", MODE_PRIVATE);
		String result = "";
		if (pref == null) {
			return result;
		}
		result = pref.getString("device_id", "");
		if (result == "" && timeout >= 0) {
			try {
				Thread.sleep(timeout);
				result = pref.getString("device_id", "");
			} catch (InterruptedException e) {
			}
		}
		return result;
	}

	/**
	 * Scans the running app processes for the pid. It returns null when the list is null or
	 * nothing matches.
	 */
	public static String findProcessName(Context context, int pid) {
		ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			Iterator<ActivityManager.RunningAppProcessInfo> i = processes.iterator();
			while (i.hasNext()) {
				ActivityManager.RunningAppProcessInfo info = i.next();
				if (info.pid == pid) {
					return info.processName;
				}
			}
		}
		return null;
	}

	public void setNightMode(boolean nightMode) {
		SharedPreferences ps = getSharedPreferences("AppBrightness",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = ps.edit();
		editor.putBoolean("night", nightMode);
		editor.commit();
	}

	public boolean isNightMode() {
		SharedPreferences share = getSharedPreferences("AppBrightness",
				MODE_PRIVATE);
		if (share != null) {
			return share.getBoolean("night", false);
		} else {
			return false;
		}
	}

	/**
	 * A missing or non-numeric book_notice gives 2, because parseInt throws on null or bad text
	 * and the catch keeps the default.
	 */
	public int getBookNoticeType() {
		int type = 2;
		try {
			type = Integer.parseInt(getPreference("book_notice"));
		} catch (Exception e) {
		}
		return type;
	}

	/**
	 * The do-not-disturb window defaults to 00:00 to 08:00 when unset. Stored values are returned
	 * as text, unchecked.
	 */
	public String getDndStart() {
		if (TextUtils.isEmpty(getPreference("dndst_start"))) {
			return "00:00";
		}
		return getPreference("dndst_start");
	}

	public String getDndEnd() {
		if (TextUtils.isEmpty(getPreference("dndst_end"))) {
			return "08:00";
		}
		return getPreference("dndst_end");
	}

	// ---- Used by the other-version screens (ui/*.java) ----

	/** Set by those screens once they have called init() in this process. */
	public boolean initialized;

	/** The storage set-up of onCreate again (folders, save path); safe to repeat. */
	public void init() {
		// Repeats the storage and state set-up from onCreate, including the user restore and
		// version check.
		initStorage();
	}

	/** This version has no guest mode: anyone may read and collect (signed out = user 0). */
	public boolean isVisitor() {
		return false;
	}

	/** This version has no free-reading-only mode. */
	public boolean isRestricted() {
		return false;
	}

	public boolean canReadFree() {
		return true;
	}
}
