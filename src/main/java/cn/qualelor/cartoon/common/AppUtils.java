/*
 * Static helpers shared by many screens; most are thin aliases that forward to one implementation
 * each. These are getAppContext for the application object, toastText and showCenterToast for
 * toasts, the four-argument startActivity for navigation, checkLogin for login gates,
 * promptBindPhone for phone binding, and formatCount for numbers. All toasts share the static
 * lastToast, so each new toast cancels the one before it and hideLoading can cancel it. The login
 * and phone-binding prompts both go through showPrompt, which wraps an optional outer PromptDialog
 * listener and runs a confirm action after it. Instances come only from getInstance and wrap
 * AppContext for the user id, API client, network state and the editor-mask flag.
 */
package cn.qualelor.cartoon.common;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.UUID;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api.ApiClient;
import cn.qualelor.cartoon.bean.GetScoreBean;
import cn.qualelor.cartoon.bean.ShareSuccessBean;
import cn.qualelor.cartoon.bean.GetScoreInfo;
import cn.qualelor.cartoon.ui.MainActivity;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.login.RegistPhoneUI;
import cn.qualelor.cartoon.ui.mine.SelectAttrActivity;
import cn.qualelor.cartoon.umeng.UmengAccountHelper;
import cn.qualelor.cartoon.widget.PromptDialog;

/**
 * 应用级工具: 取 AppContext、打开界面、提示、登录与绑定手机检查、软键盘、剪贴板、设备标识、数字格式化。
 */
public class AppUtils {

	/**
	 * The most recent toast from any helper here, shared across all contexts. A new toast
	 * therefore replaces the previous one instead of queuing behind it, and hideLoading can cancel
	 * it.
	 */
	private static Toast lastToast;
	/**
	 * The application object this instance wraps; every instance method delegates to it.
	 */
	private final AppContext app;

	/**
	 * Private, so instances come only from getInstance, which builds a fresh wrapper on every call
	 * instead of caching one.
	 */
	private AppUtils(AppContext app) {
		this.app = app;
	}

	/** 内容审核的结果回调(在后台线程回调) */
	public static abstract class ChatSendCallback {
		public void onPassed(String content) {
		}

		public void onSendSuccess(String content) {
		}

		public void onViolation(String content) {
		}

		public void onRejected(String content) {
		}

		public void onBlocked(String content) {
		}

		public void onNetworkError(IOException e) {
		}
	}

	// ---- AppContext ----

	public static AppContext getAppContext(Context context) {
		// The cast assumes the application class is AppContext; any other Application class throws
		// ClassCastException here.
		return (AppContext) context.getApplicationContext();
	}

	/**
	 * This alias and those down to getUserManager all return the same object that getAppContext
	 * returns.
	 */
	public static AppContext getApplication(Context context) {
		return getAppContext(context);
	}

	public static AppContext getApplicationContext(Context context) {
		return getAppContext(context);
	}

	public static AppContext getApp(Context context) {
		return getAppContext(context);
	}

	public static AppContext getUser(Context context) {
		return getAppContext(context);
	}

	public static AppContext getUserInfo(Context context) {
		return getAppContext(context);
	}

	public static AppContext getUserManager(Context context) {
		return getAppContext(context);
	}

	/**
	 * Returns the plain application Context, without the cast to AppContext.
	 */
	public static Context getOssContext(Context context) {
		return context.getApplicationContext();
	}

	/**
	 * Builds a new wrapper on every call; keeping one is cheap because it holds only the
	 * application reference.
	 */
	public static AppUtils getInstance(Context context) {
		return new AppUtils(getAppContext(context));
	}

	public int getUserId() {
		return app.getUserId();
	}

	public ApiClient getApiClient() {
		return app.getApiClient();
	}

	public boolean isMaskDismissed() {
		// Reads the editor-mask flag from AppContext. setMaskDismissed sets the flag, and nothing
		// here clears it.
		return app.isEditorMaskSaved();
	}

	public void setMaskDismissed() {
		app.markEditorMaskSaved();
	}

	public boolean isNetworkConnected() {
		return app.isNetworkConnected();
	}

	/** 按用户区分的缓存键 */
	public String getCacheKey() {
		// The user id as text, so id 42 gives the key 42 and each account's cached data stays
		// apart.
		return String.valueOf(app.getUserId());
	}

	public static LayoutInflater getInflater(Context context) {
		return LayoutInflater.from(context);
	}

	public static LayoutInflater getLayoutInflater(Context context) {
		return LayoutInflater.from(context);
	}

	public static Display getDisplay(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	public static Display getDefaultDisplay(Context context) {
		return getDisplay(context);
	}

	/**
	 * getDimensionPixelSize rounds to whole pixels and gives at least 1 for a nonzero size.
	 */
	public static int getDimensionPx(Context context, int resId) {
		return context.getResources().getDimensionPixelSize(resId);
	}

	/**
	 * These three names, and dip2px and dipToPx below, run the same DensityUtils conversion.
	 */
	public static int dpToPx(Context context, float dp) {
		return DensityUtils.dpToPx(context, dp);
	}

	public static int dip2px(Context context, float dp) {
		return DensityUtils.dpToPx(context, dp);
	}

	public static int dipToPx(Context context, float dp) {
		return DensityUtils.dpToPx(context, dp);
	}

	public static boolean isNetworkAvailable(Context context) {
		return NetworkUtils.isNetworkAvailable(context);
	}

	// ---- 设备标识 ----

	/** 设备 id: 首次取 ANDROID_ID(取不到时随机生成), 存在 "<包名>_dna" 的 device_id 中 */
	public static String getDeviceId(Context context) {
		SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_dna",
				Context.MODE_PRIVATE);
		// The stored id is read first, so ANDROID_ID is looked up only once; later calls return
		// the stored value even if ANDROID_ID changes.
		String id = pref.getString("device_id", "");
		if (TextUtils.isEmpty(id)) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (TextUtils.isEmpty(id)) {
				// Fallback when ANDROID_ID is empty: a random UUID with its dashes removed, which
				// is 32 hex characters.
				id = UUID.randomUUID().toString().replace("-", "");
			}
			// commit writes to disk before returning, so the id is kept even if the process ends
			// right after.
			pref.edit().putString("device_id", id).commit();
		}
		return id;
	}

	public static String getClientInfo(Context context) {
		return getDeviceId(context);
	}

	public static String getUserToken(Context context) {
		return getDeviceId(context);
	}

	public static String getDeviceInfo(Context context) {
		// Joins manufacturer, model and release with spaces and puts the word Android before the
		// release number.
		return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
	}

	public static String getDevice(Context context) {
		return getDeviceInfo(context);
	}

	// ---- 提示 ----

	private static void toastText(Context context, CharSequence text, int duration) {
		// A null context or null text is ignored instead of throwing, so callers need no null
		// checks.
		if (context == null || text == null) {
			return;
		}
		// Cancels the previous toast, so rapid calls show only the newest text.
		if (lastToast != null) {
			lastToast.cancel();
		}
		lastToast = Toast.makeText(context, text,
				duration == Toast.LENGTH_LONG || duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		lastToast.show();
	}

	/**
	 * Every CharSequence and resource overload and alias down to showLoadingTip ends in toastText.
	 */
	public static void showToast(Context context, CharSequence text) {
		toastText(context, text, Toast.LENGTH_SHORT);
	}

	public static void showToast(Context context, int resId) {
		// The string is looked up before toastText runs, so a null context throws here instead of
		// being ignored.
		toastText(context, context.getString(resId), Toast.LENGTH_SHORT);
	}

	public static void showToast(Context context, CharSequence text, int duration) {
		toastText(context, text, duration);
	}

	public static void showToast(Context context, int resId, int duration) {
		toastText(context, context.getString(resId), duration);
	}

	public static void showMessage(Context context, CharSequence text) {
		showToast(context, text);
	}

	public static void showMessage(Context context, int resId) {
		showToast(context, resId);
	}

	public static void showMessage(Context context, CharSequence text, int duration) {
		showToast(context, text, duration);
	}

	public static void showToastRes(Context context, int resId) {
		showToast(context, resId);
	}

	public static void toast(Context context, CharSequence text) {
		showToast(context, text);
	}

	public static void toast(Context context, int resId) {
		showToast(context, resId);
	}

	public static void toast(Context context, CharSequence text, int duration) {
		showToast(context, text, duration);
	}

	public static void makeToast(Context context, CharSequence text, int duration) {
		showToast(context, text, duration);
	}

	public static void showToastText(Context context, CharSequence text) {
		showToast(context, text);
	}

	public static void showTextToast(Context context, CharSequence text) {
		showToast(context, text);
	}

	public static void showShortToast(Context context, CharSequence text) {
		showToast(context, text);
	}

	public static void showShortMessage(Context context, CharSequence text) {
		showToast(context, text);
	}

	public static void showErrorToast(Context context, CharSequence text) {
		showToast(context, text);
	}

	/**
	 * Centred toast used for rewards. It bypasses toastText, so its duration is always short and
	 * only the context is checked for null.
	 */
	public static void showCenterToast(Context context, CharSequence text) {
		if (context == null) {
			return;
		}
		if (lastToast != null) {
			lastToast.cancel();
		}
		lastToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		lastToast.setGravity(android.view.Gravity.CENTER, 0, 0);
		lastToast.show();
	}

	public static void showTip(Context context, CharSequence text) {
		showToast(context, text);
	}

	public static void showTip(Context context, CharSequence text, int duration) {
		showToast(context, text, duration);
	}

	public static void showTipFor(Context context, CharSequence text, int duration) {
		showToast(context, text, duration);
	}

	public static void showToastWithDuration(Context context, CharSequence text, int duration) {
		showToast(context, text, duration);
	}

	public static void showNotice(Context context, CharSequence text) {
		showToast(context, text);
	}

	public static void showResultTip(Context context, CharSequence text) {
		showToast(context, text);
	}

	public static void showLoadingTip(Context context, CharSequence text) {
		showToast(context, text);
	}

	/** 收起最近一次的提示 */
	public static void hideLoading() {
		// The field is set to null after cancelling, so a second call does nothing.
		if (lastToast != null) {
			lastToast.cancel();
			lastToast = null;
		}
	}

	public static void dismissLoading() {
		hideLoading();
	}

	public static void showRewardSuccess(String author, Context context) {
		// For author A, the toast reads 打赏成功，感谢您对A的支持.
		showToast(context, "打赏成功，感谢您对" + author + "的支持");
	}

	public static void showRewardDone(String author, Context context) {
		showRewardSuccess(author, context);
	}

	public static void onCommentSuccess(Context context) {
		showToast(context, "评论成功");
	}

	// ---- 积分/经验奖励 ----

	private static String scoreText(String record, String score, String exp, int coins) {
		// Builds the reward line from the record text followed by each nonzero part. Example:
		// record 签到, score 5, exp 0 and coins 2 give 签到 积分+5 书币+2.
		StringBuilder b = new StringBuilder(record == null ? "" : record);
		// Score and exp are strings, so only null, empty or exactly 0 is skipped; 00 or 0.0 would
		// still be printed.
		if (!TextUtils.isEmpty(score) && !"0".equals(score)) {
			b.append(" 积分+").append(score);
		}
		if (!TextUtils.isEmpty(exp) && !"0".equals(exp)) {
			b.append(" 经验+").append(exp);
		}
		if (coins > 0) {
			b.append(" 书币+").append(coins);
		}
		// trim removes the leading space left when the record is empty; for example, only coins 3
		// gives 书币+3.
		return b.toString().trim();
	}

	/** 任务奖励提示: "记录 积分+x 经验+y 书币+z" */
	public static void showScoreReward(GetScoreInfo info, int coins, Context context) {
		if (info == null || context == null) {
			return;
		}
		String text = scoreText(info.getRecord(), info.getAdd_score(), info.getAdd_exp(), coins);
		// Nothing is shown when the record is empty and every amount is zero.
		if (text.length() > 0) {
			showCenterToast(context, text);
		}
	}

	/** 分享奖励提示: "分享成功 书币+z" */
	public static void showShareReward(ShareSuccessBean.ShareSuccess success, int coins, Context context) {
		// Only the coins feed the text; with coins 0 the toast reads just 分享成功.
		showCenterToast(context, scoreText("分享成功", null, null, coins));
	}

	public static void showScoreInfo(GetScoreInfo info, Context context) {
		showScoreReward(info, 0, context);
	}

	public static void showScore(GetScoreInfo info, Context context) {
		showScoreReward(info, 0, context);
	}

	public static void showScoreTip(GetScoreInfo info, Context context) {
		showScoreReward(info, 0, context);
	}

	public static void showScoreTip(GetScoreInfo info, int coins, Context context) {
		showScoreReward(info, coins, context);
	}

	public static void showScoreToast(GetScoreInfo info, int coins, Context context) {
		showScoreReward(info, coins, context);
	}

	public static void showTaskScoreDialog(GetScoreInfo info, int coins, Context context) {
		showScoreReward(info, coins, context);
	}

	public static void showScoreDialog(GetScoreBean bean, Context context) {
		if (bean == null || context == null) {
			return;
		}
		String text = scoreText(bean.getRecord(), bean.getAdd_score(), bean.getAdd_exp(), 0);
		if (text.length() > 0) {
			showCenterToast(context, text);
		}
	}

	public static void showScoreDialog(GetScoreInfo info, Context context) {
		showScoreReward(info, 0, context);
	}

	public static void showScore(GetScoreBean bean, Context context) {
		showScoreDialog(bean, context);
	}

	/** 接口返回的奖励数据(GetScoreInfo)时提示 */
	public static void handleResponseData(Object data, Context context) {
		// Responses of any other type are ignored without a message.
		if (data instanceof GetScoreInfo) {
			showScoreReward((GetScoreInfo) data, 0, context);
		}
	}

	public static void showTaskTip(Object data, Context context) {
		handleResponseData(data, context);
	}

	/** 升级提示 */
	public static void showLevelDialog(Object levelInfo, int coins, Context context) {
		if (levelInfo instanceof GetScoreInfo) {
			GetScoreInfo info = (GetScoreInfo) levelInfo;
			String text = scoreText(info.getRecord(), info.getAdd_score(), info.getAdd_exp(), coins);
			// A positive level id is put in front; for example, level 3 with score 10 and no
			// record gives 等级 Lv.3 积分+10.
			if (info.getExp_lv_id() > 0) {
				text = ("等级 Lv." + info.getExp_lv_id() + " " + text).trim();
			}
			showCenterToast(context, text);
		}
	}

	// ---- 打开/关闭界面 ----

	/** intent 为 null 时新建; finish 为 true 时关闭当前界面 */
	public static void startActivity(Context context, Class<?> cls, Intent intent, boolean finish) {
		// When the caller passes an intent, cls is not used and the intent's own target opens.
		if (intent == null) {
			intent = new Intent(context, cls);
		}
		if (!(context instanceof Activity)) {
			// Starting a screen from a context that is not an Activity, such as the application,
			// needs NEW_TASK or startActivity throws. The flag is added to the caller's own intent
			// object.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
		// finish runs after startActivity, so the new screen is already launching; it is skipped
		// for contexts that are not an Activity.
		if (finish && context instanceof Activity) {
			((Activity) context).finish();
		}
	}

	/**
	 * The overloads and aliases down to jumpTo fill in a null intent and finish false unless they
	 * take those values.
	 */
	public static void startActivity(Context context, Class<?> cls) {
		startActivity(context, cls, null, false);
	}

	public static void startActivity(Context context, Class<?> cls, Intent intent) {
		startActivity(context, cls, intent, false);
	}

	public static void startActivity(Context context, Class<?> cls, boolean finish) {
		startActivity(context, cls, null, finish);
	}

	public static void openActivity(Context context, Class<?> cls) {
		startActivity(context, cls, null, false);
	}

	public static void openActivity(Context context, Class<?> cls, Intent intent) {
		startActivity(context, cls, intent, false);
	}

	public static void openActivity(Context context, Class<?> cls, boolean finish) {
		startActivity(context, cls, null, finish);
	}

	public static void openActivity(Context context, Class<?> cls, Intent intent, boolean finish) {
		startActivity(context, cls, intent, finish);
	}

	public static void launchActivity(Context context, Class<?> cls) {
		startActivity(context, cls, null, false);
	}

	public static void launchActivity(Context context, Class<?> cls, Intent intent) {
		startActivity(context, cls, intent, false);
	}

	public static void launchActivity(Context context, Class<?> cls, Intent intent, boolean finish) {
		startActivity(context, cls, intent, finish);
	}

	public static void launchActivityWithFlag(Context context, Class<?> cls, Intent intent, boolean finish) {
		startActivity(context, cls, intent, finish);
	}

	public static void startActivityWithIntent(Context context, Class<?> cls, Intent intent) {
		startActivity(context, cls, intent, false);
	}

	public static void startActivityChecked(Context context, Class<?> cls, Intent intent) {
		startActivity(context, cls, intent, false);
	}

	public static void startActivityAndFinish(Context context, Class<?> cls, Intent intent, boolean finish) {
		startActivity(context, cls, intent, finish);
	}

	public static void startLoggedActivity(Context context, Class<?> cls, Intent intent, boolean finish) {
		startActivity(context, cls, intent, finish);
	}

	public static void startActivityWithFlag(Context context, Class<?> cls, boolean finish) {
		startActivity(context, cls, null, finish);
	}

	public static void startActivityByClass(Context context, Class<?> cls) {
		startActivity(context, cls, null, false);
	}

	public static void switchActivity(Context context, Class<?> cls, boolean finish) {
		startActivity(context, cls, null, finish);
	}

	public static void jumpToActivity(Context context, Class<?> cls, boolean finish) {
		startActivity(context, cls, null, finish);
	}

	public static void returnToActivity(Context context, Class<?> cls, boolean finish) {
		startActivity(context, cls, null, finish);
	}

	public static void openPage(Context context, Class<?> cls, Intent intent) {
		startActivity(context, cls, intent, false);
	}

	public static void openActivityWithIntent(Context context, Class<?> cls, Intent intent) {
		startActivity(context, cls, intent, false);
	}

	public static void openActivityWithIntent(Context context, Class<?> cls, Intent intent, boolean finish) {
		startActivity(context, cls, intent, finish);
	}

	public static void openActivityWithFlag(Context context, Class<?> cls, boolean finish) {
		startActivity(context, cls, null, finish);
	}

	public static void showActivity(Context context, Class<?> cls) {
		startActivity(context, cls, null, false);
	}

	public static void showActivityWithIntent(Context context, Class<?> cls, Intent intent) {
		startActivity(context, cls, intent, false);
	}

	public static void jumpTo(Context context, Class<?> cls) {
		startActivity(context, cls, null, false);
	}

	/** 回到主界面并关闭当前界面 */
	public static void openMain(Activity activity) {
		// Opens MainActivity and finishes the calling screen; goHome and exitApp do only this, and
		// neither ends the process.
		startActivity(activity, MainActivity.class, null, true);
	}

	public static void goHome(Activity activity) {
		openMain(activity);
	}

	public static void exitApp(Activity activity) {
		openMain(activity);
	}

	public static void finishActivity(Activity activity) {
		activity.finish();
	}

	public static void closeActivity(Activity activity) {
		activity.finish();
	}

	public static void closePage(Activity activity) {
		activity.finish();
	}

	public static void goBack(Activity activity) {
		activity.finish();
	}

	/** 界面销毁时移出界面栈 */
	public static void releaseActivity(Activity activity) {
		// All three names forward to ActivityStack.remove with the same activity.
		ActivityStack.getInstance().remove(activity);
	}

	public static void removeActivity(Activity activity) {
		ActivityStack.getInstance().remove(activity);
	}

	public static void onActivityDestroyed(Activity activity) {
		ActivityStack.getInstance().remove(activity);
	}

	/** 返回按钮: 关闭该界面 */
	public static View.OnClickListener getBackListener(final Activity activity) {
		// The listener keeps a reference to the activity and finishes it on any click.
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		};
	}

	public static View.OnClickListener getBackClickListener(Activity activity) {
		return getBackListener(activity);
	}

	public static View.OnClickListener createBackListener(Activity activity) {
		return getBackListener(activity);
	}

	public static View.OnClickListener createBackClickListener(Activity activity) {
		return getBackListener(activity);
	}

	public static View.OnClickListener backClickListener(Activity activity) {
		return getBackListener(activity);
	}

	public static View.OnClickListener createCloseListener(Activity activity) {
		return getBackListener(activity);
	}

	public static View.OnClickListener getCloseListener(Activity activity) {
		return getBackListener(activity);
	}

	public static View.OnClickListener finishOnClick(Activity activity) {
		return getBackListener(activity);
	}

	// ---- 登录 ----

	public static boolean isLoggedIn(Context context) {
		// Login state is read from AppContext.isUserLogged each time it is called.
		return getAppContext(context).isUserLogged();
	}

	/** 打开登录界面 */
	public static void gotoLogin(Context context) {
		// Opens LoginUI without finishing the caller, which stays on the back stack beneath it.
		startActivity(context, LoginUI.class, null, false);
	}

	public static void goToLogin(Context context) {
		gotoLogin(context);
	}

	public static void toLogin(Context context) {
		gotoLogin(context);
	}

	public static void goLogin(Context context) {
		gotoLogin(context);
	}

	public static void showLogin(Context context) {
		gotoLogin(context);
	}

	public static void startLogin(Context context) {
		gotoLogin(context);
	}

	public static void showLoginDialog(Context context) {
		gotoLogin(context);
	}

	public static void showLoginPrompt(Context context) {
		gotoLogin(context);
	}

	/** 已登录返回 true; 未登录时打开登录界面并返回 false */
	public static boolean checkLogin(Context context) {
		// Callers use a false result to stop their action; the login screen has already been
		// started.
		if (isLoggedIn(context)) {
			return true;
		}
		gotoLogin(context);
		return false;
	}

	/**
	 * This alias and those down to checkCommentPermission all return checkLogin's result, with the
	 * same side effect of opening login.
	 */
	public static boolean ensureLogin(Context context) {
		return checkLogin(context);
	}

	public static boolean ensureLoggedIn(Context context) {
		return checkLogin(context);
	}

	public static boolean isLoginValid(Context context) {
		return checkLogin(context);
	}

	public static boolean canProceed(Context context) {
		return checkLogin(context);
	}

	public static boolean isActionAllowed(Context context) {
		return checkLogin(context);
	}

	public static boolean canOpenReport(Context context) {
		return checkLogin(context);
	}

	public static boolean isReportAllowed(Context context) {
		return checkLogin(context);
	}

	public static boolean checkCommentPermission(Context context) {
		return checkLogin(context);
	}

	/**
	 * 已登录返回 true; 未登录时弹出"请先登录"对话框(确定后打开登录界面)并返回 false。
	 * listener 为 PromptDialog.OnPromptListener 时接收对话框的回调。
	 */
	public static boolean checkLogin(final Context context, Object listener) {
		if (isLoggedIn(context)) {
			return true;
		}
		// Any other listener type, null included, is dropped, so only a
		// PromptDialog.OnPromptListener receives the dialog events.
		final PromptDialog.OnPromptListener outer = listener instanceof PromptDialog.OnPromptListener
				? (PromptDialog.OnPromptListener) listener : null;
		showPrompt(context, "您还没有登录，是否现在登录？", "去登录", new Runnable() {
			@Override
			public void run() {
				gotoLogin(context);
			}
		}, outer);
		// Returns false at once while the dialog is still showing; login opens only if the user
		// confirms.
		return false;
	}

	public static boolean ensureLogin(Context context, Object listener) {
		return checkLogin(context, listener);
	}

	public static boolean checkUserState(Context context, Object listener) {
		return checkLogin(context, listener);
	}

	public static boolean checkWithPrompt(Context context, Object listener) {
		return checkLogin(context, listener);
	}

	public static boolean checkLoginWithPrompt(Context context, Object listener) {
		return checkLogin(context, listener);
	}

	private static void showPrompt(Context context, String text, String confirm, final Runnable onConfirm,
			final PromptDialog.OnPromptListener outer) {
		// The title and cancel text are fixed; only the body text and the confirm label change per
		// caller.
		PromptDialog dialog = new PromptDialog(context);
		dialog.setPromptTitle("提示");
		dialog.setPromptText(text);
		dialog.setCancelText("取消");
		dialog.setConfirmText(confirm);
		dialog.setOnPromptListener(new PromptDialog.OnPromptListener() {
			@Override
			public void confirm(PromptDialog d) {
				if (outer != null) {
					outer.confirm(d);
				}
				// The outer confirm runs first and the action second, so the outer listener reacts
				// before the login or binding screen opens.
				onConfirm.run();
			}

			@Override
			public void cancel(PromptDialog d) {
				if (outer != null) {
					outer.cancel(d);
				}
			}

			@Override
			public void dismiss(PromptDialog d) {
				if (outer != null) {
					outer.dismiss(d);
				}
			}

			@Override
			public void createDialog(PromptDialog d) {
				if (outer != null) {
					outer.createDialog(d);
				}
			}
		});
		dialog.show();
	}

	// ---- 登录/注册结果 ----

	/** 登录/注册成功后记下账号, 供统计按用户归档 */
	public static void saveLoginUser(Context context, Object userId, String account) {
		// Writes the user id, an optional account and the current time in milliseconds to
		// login_record. A null account keeps whatever account was stored before.
		SharedPreferences.Editor e = context.getSharedPreferences("login_record", Context.MODE_PRIVATE).edit();
		// String.valueOf accepts an id of any type; a null id is stored as the text null.
		e.putString("userid", String.valueOf(userId));
		if (account != null) {
			e.putString("account", account);
		}
		e.putLong("time", System.currentTimeMillis());
		e.commit();
		// Binding happens after the local write, so the record is saved even if bindAccount
		// throws.
		UmengAccountHelper.bindAccount(getAppContext(context), userId);
	}

	public static void saveLoginAccount(Context context, Object userId, String account) {
		saveLoginUser(context, userId, account);
	}

	public static void onRegistered(Context context, int userId, String account, String name) {
		saveLoginUser(context, userId, account);
	}

	public static void onUserRegistered(Context context, int userId, String account, String name) {
		saveLoginUser(context, userId, account);
	}

	/** 保存服务端返回的登录会话数据 */
	public static void saveSession(Context context, Object session) {
		// Stores the session's string form, with null saved as empty text, and overwrites any
		// earlier session in the same login_record file.
		context.getSharedPreferences("login_record", Context.MODE_PRIVATE).edit()
				.putString("session", session == null ? "" : String.valueOf(session)).commit();
	}

	public static void saveLoginData(Context context, Object loginData) {
		saveSession(context, loginData);
	}

	public static void handleLoginResult(Context context, Object loginData) {
		saveSession(context, loginData);
	}

	// ---- 绑定手机 ----

	/** 提示绑定手机, 确定后打开绑定手机界面 */
	public static void promptBindPhone(final Context context) {
		// Confirm opens the binding screen; there is no outer listener, so cancel and dismiss have
		// no effect.
		showPrompt(context, "为了您的账号安全，请先绑定手机号", "去绑定", new Runnable() {
			@Override
			public void run() {
				goToBindPhone(context);
			}
		}, null);
	}

	public static void goToBindPhone(Context context) {
		Intent intent = new Intent(context, RegistPhoneUI.class);
		// Sets regist_from to 1 on the intent, which startActivity then uses as given.
		intent.putExtra("regist_from", 1);
		startActivity(context, RegistPhoneUI.class, intent, false);
	}

	public static void showBindPhone(Context context) {
		promptBindPhone(context);
	}

	public static void showBindTip(Context context) {
		promptBindPhone(context);
	}

	public static void showBindPhoneDialog(Context context) {
		promptBindPhone(context);
	}

	public static void showVerifyPrompt(Context context) {
		promptBindPhone(context);
	}

	public static void promptProfile(Context context) {
		promptBindPhone(context);
	}

	public static void showAccountPrompt(Context context) {
		promptBindPhone(context);
	}

	public static void showAuthPrompt(Context context) {
		promptBindPhone(context);
	}

	public static void showPostVerifyDialog(Context context) {
		promptBindPhone(context);
	}

	public static void handleEmptyToken(Context context) {
		promptBindPhone(context);
	}

	public static void showLoginTip(Context context) {
		promptBindPhone(context);
	}

	/** 发帖要求的资料(AppContext.getNickname, 由性别页保存)未填时, 打开性别页去填 */
	public static void toCompleteInfo(Context context) {
		// Calls context.startActivity directly, so, unlike startActivity in this class, it adds no
		// NEW_TASK flag for a context that is not an Activity.
		context.startActivity(new Intent(context, SelectAttrActivity.class)
				.putExtra(SelectAttrActivity.EXTRA_FROM_TYPE, SelectAttrActivity.TYPE_SEX));
	}

	public static void toSetNickName(Context context) {
		toCompleteInfo(context);
	}

	// ---- 内容审核 ----

	/**
	 * 发送前的内容审核。审核服务在本机不可用, 非空内容直接放行, 空内容拒绝;
	 * 回调在一个新的后台线程上(调用方会在其中 Looper.prepare)。
	 */
	public static void checkChatContent(Context context, int userId, String userName, final String content,
			final ChatSendCallback callback) {
		// Uses a new thread for every call, so callbacks never run on the main thread and any UI
		// work in them must be posted back.
		new Thread() {
			@Override
			public void run() {
				// Text made only of spaces counts as empty; for example, three spaces is rejected.
				if (content == null || content.trim().length() == 0) {
					callback.onRejected(content);
				} else {
					callback.onPassed(content);
				}
			}
		}.start();
	}

	public static void checkContent(Context context, int userId, String userName, String content,
			ChatSendCallback callback) {
		checkChatContent(context, userId, userName, content, callback);
	}

	public static void sendChatMessage(Context context, int userId, String userName, final String content,
			final ChatSendCallback callback) {
		// Runs the same empty check as checkChatContent but reports success through onSendSuccess;
		// nothing is sent over the network in this method.
		new Thread() {
			@Override
			public void run() {
				if (content == null || content.trim().length() == 0) {
					callback.onRejected(content);
				} else {
					callback.onSendSuccess(content);
				}
			}
		}.start();
	}

	// ---- 软键盘 ----

	public static void hideSoftInput(Activity activity) {
		// With no focused view, the decor view's window token is used, so the keyboard still
		// hides.
		View focus = activity.getCurrentFocus();
		if (focus == null) {
			focus = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	public static void resetReplyState(Activity activity) {
		hideSoftInput(activity);
	}

	public static void hideKeyboard(Activity activity) {
		hideSoftInput(activity);
	}

	public static void hideSoftKeyboard(Activity activity) {
		hideSoftInput(activity);
	}

	public static void dismissKeyboard(Activity activity) {
		hideSoftInput(activity);
	}

	public static void showKeyboard(EditText editText) {
		// Focus is requested first because showSoftInput works on the view that has focus.
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) editText.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void showSoftKeyboard(final EditText editText, long delayMillis) {
		// Posts to the main looper, so it can be called from any thread; the delay gives the view
		// time to attach to a window before the keyboard is requested.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				showKeyboard(editText);
			}
		}, delayMillis);
	}

	public static void showSoftInput(EditText editText, long delayMillis) {
		showSoftKeyboard(editText, delayMillis);
	}

	/** 搜索框: 单行, 回车键为"搜索" */
	public static void setupSearchEdit(EditText editText) {
		editText.setSingleLine(true);
		// Only the action key's label changes to Search; the caller must set an
		// OnEditorActionListener to handle the key.
		editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
	}

	/** 放在 ScrollView 中的多行输入框: 自身可滚动时不让父视图拦截触摸 */
	public static void initEditText(final EditText editText) {
		editText.setVerticalScrollBarEnabled(true);
		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The field takes over the gesture only when its text can scroll up or down; a
				// short field leaves scrolling to the parent.
				if (editText.canScrollVertically(1) || editText.canScrollVertically(-1)) {
					// The parent is blocked from intercepting on every event except ACTION_UP,
					// which releases the block so the parent can intercept again.
					v.getParent().requestDisallowInterceptTouchEvent(event.getAction() != MotionEvent.ACTION_UP);
				}
				// Returning false lets the EditText still handle the touch itself, including
				// placing the cursor.
				return false;
			}
		});
	}

	// ---- 剪贴板 ----

	public static void copyToClipboard(Context context, CharSequence text) {
		copyToClipboard(context, text, true);
	}

	public static void copyToClipboard(Context context, CharSequence text, boolean showTip) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// Null text is copied as an empty string, and the clip label is always text.
		cm.setPrimaryClip(ClipData.newPlainText("text", text == null ? "" : text));
		if (showTip) {
			showToast(context, "已复制到剪贴板");
		}
	}

	public static void copyText(Context context, CharSequence text) {
		copyToClipboard(context, text, true);
	}

	// ---- 数字格式化 ----

	/** 过万显示为 "1.2万", 过亿显示为 "1.2亿" */
	public static String formatCount(long count) {
		// Example: 123456789 gives 1.2亿, 15000 gives 1.5万, and 20000 gives 2万 after trimZero drops
		// the .0.
		if (count >= 100000000L) {
			return trimZero(count / 100000000.0) + "亿";
		}
		if (count >= 10000L) {
			return trimZero(count / 10000.0) + "万";
		}
		// Counts below 10000, negatives included, are returned as plain digits.
		return String.valueOf(count);
	}

	private static String trimZero(double v) {
		// Keeps one decimal with DecimalFormat's default HALF_EVEN rounding; for example, 19990
		// becomes 2.0 and then 2.
		String s = new java.text.DecimalFormat("0.0").format(v);
		return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
	}

	public static String formatCount(String count) {
		try {
			// Trimming lets padded input parse; null or non-numeric input falls into the catch.
			return formatCount(Long.parseLong(count.trim()));
		} catch (Exception e) {
			// Text that cannot be parsed is returned unchanged, so abc stays abc, while null
			// becomes 0.
			return count == null ? "0" : count;
		}
	}

	public static String formatNumber(long count) {
		return formatCount(count);
	}

	public static String formatNumber(String count) {
		return formatCount(count);
	}

	public static String formatViews(long count) {
		return formatCount(count);
	}

	public static String formatViews(String count) {
		return formatCount(count);
	}

	public static String formatPower(long count) {
		return formatCount(count);
	}

	public static String formatPower(String count) {
		return formatCount(count);
	}
}
