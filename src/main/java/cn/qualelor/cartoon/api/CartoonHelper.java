/*
 * Static helpers for the comic app: account and category requests through HttpRequests, file and
 * bitmap storage under the save path, chapter download setup, push-permission prompts, popup
 * menus, time and count formatting, and opening detail screens. For downloads, addDownloadTask and
 * createDownloadTask build an ImagePageLoader through newBookPageView. Its initDownloadTask sets a
 * load callback that caches the chapter JSON and passes the page list to the DownCartoonWaitQueue.
 * checkPushNotify reads the stored prompt record and, through showPushNotify, saves a new record
 * before showing the dialog. The only shared state is the lazily loaded preferences and a
 * per-thread date parser.
 */
package cn.qualelor.cartoon.api;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.TextIconAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.CartoonDownloadData;
import cn.qualelor.cartoon.api2.DownloadGroup;
import cn.qualelor.cartoon.api2.DownloadParams;
import cn.qualelor.cartoon.api2.DownloadTask;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.bean.PushRecordBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.BitmapSaver;
import cn.qualelor.cartoon.common.DateUtils;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.dialog.PushPermissionDialog;
import cn.qualelor.cartoon.imagepages.ImagePageLoader;
import cn.qualelor.cartoon.imagepages.ListImageLoader;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.request.HttpRequests;
import cn.qualelor.cartoon.tiaoman.TiaomanNewDetailActivity;
import cn.qualelor.cartoon.ui.download.DownCartoonWaitQueue;
import cn.qualelor.cartoon.ui.login.RegistPassword;
import cn.qualelor.cartoon.ui.novel.NovelNewDetailActivity;
import cn.qualelor.cartoon.util2.BookNavigator;
import cn.qualelor.cartoon.util2.EventTracker;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * APP工具类
 */
public class CartoonHelper {


	/**
	 * Receives the start, repeat and end events of an animation built by createTranslateAnimation,
	 * together with the view being moved, so callers can react without writing their own
	 * AnimationListener.
	 */
	public static interface AnimationCallback {
		public void onStart(Animation animation, View target);
		public void onRepeat(Animation animation, View target);
		public void onEnd(Animation animation, View target);
	}

	private CartoonBookChapterInfo chapterInfo;
	/**
	 * Loaded from the first non-null Context given to saveBitmap and then reused by every later
	 * call, so the "down_path" setting is read from this one instance.
	 */
	private static SharedPreferences prefs;
	/**
	 * SimpleDateFormat is not thread-safe, so getDateFormat keeps one parser per thread here
	 * rather than sharing a single static instance.
	 */
	private static ThreadLocal<SimpleDateFormat> dateFormatHolder = new ThreadLocal<SimpleDateFormat>();

	/**
	 * 用户登录验证
	 *
	 * @param username
	 * @param pwd
	 */
	public static String login(AppContext appContext, String username,
			String pwd) throws ApiException {
		// keep_login is always sent as 1. Any failure other than ApiException is wrapped, so
		// callers of this and the other request helpers only need to catch ApiException.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", username);
		params.put("pwd", pwd);
		params.put("keep_login", 1);
		String url = ApiUrls.LOGIN_URL;
		Log.d("Login", "url:" + url);
		try {
			return HttpRequests.post(url, params, null, appContext);
		} catch (Exception e) {
			if (e instanceof ApiException) {
				throw (ApiException) e;
			}
			throw ApiException.wrap(e);
		}
	}

	//请求手机短信验证码
	public static String requestPhoneCode(AppContext appContext, String phone_area,
									  String phone_num) throws ApiException {
		// Posts the phone number and area code. Errors follow the same rethrow-or-wrap rule as
		// login.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone_num", phone_num);
		params.put("phone_area", phone_area);
		String url = ApiUrls.PHONE_CODE_URL;
		try {
			return HttpRequests.post(url, params, null, appContext);
		} catch (Exception e) {
			if (e instanceof ApiException) {
				throw (ApiException) e;
			}
			throw ApiException.wrap(e);
		}
	}

	/**
	 * 验证验证码是否有效
	 *
	 * @param appContext
	 * @param phone_area
	 * @param phone_num
	 * @param phone_key
	 * @param type
	 * @return
	 * @throws ApiException
	 */
	public static String checkPhoneKey(AppContext appContext,
									String phone_area, String phone_num, String phone_key, int type)
			throws ApiException {
		// Sends the number, area, the code the user entered and the type flag in a single post.
		// The server response is returned unparsed.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone_num", phone_num);
		params.put("phone_area", phone_area);
		params.put("phone_key", phone_key);
		params.put("type", type);
		String url = ApiUrls.CHECK_PHONE_KEY_URL;
		try {
			return HttpRequests.post(url, params, null, appContext);
		} catch (Exception e) {
			if (e instanceof ApiException) {
				throw (ApiException) e;
			}
			throw ApiException.wrap(e);
		}
	}

	/**
	 * 手机号注册或找回密码
	 *
	 * @param appContext
	 * @param phone_area
	 * @param phone_num
	 * @return
	 * @throws ApiException
	 */
	public static String requestPhoneRegister(AppContext appContext,
											String phone_area, String phone_num, String pwd, int type)
			throws ApiException {
		// The password goes under the key defined by RegistPassword, so the form key here and on
		// the registration screen stay the same.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone_num", phone_num);
		params.put("phone_area", phone_area);
		params.put(RegistPassword.KEY_PHONE_PASSWORD, pwd);
		params.put("type", type);
		String url = ApiUrls.PHONE_REGISTER_URL;
		try {
			return HttpRequests.post(url, params, null, appContext);
		} catch (Exception e) {
			if (e instanceof ApiException) {
				throw (ApiException) e;
			}
			throw ApiException.wrap(e);
		}
	}

	public static String formatPhoneNumber(String phoneArea, String phone_num) {
		// For example, area "86" and number "12345" give "+86 12345". Neither part is checked or
		// trimmed.
		return "+" + phoneArea + " " + phone_num;
	}

	public static String getCategoryInfo(AppContext appContext, int tag) throws ApiException {
		// The category id travels as the cid query parameter of a GET request. appContext is not
		// passed on to the request.
		String url = ApiUrls.CATEGORY_INFO_URL + "?cid=" + tag;
		try {
			return HttpRequests.get(url);
		} catch (Exception e) {
			if (e instanceof ApiException) {
				throw (ApiException) e;
			}
			throw ApiException.wrap(e);
		}
	}

	/**
	 * 保存文本信息
	 *
	 * @param text
	 */
	public static void saveTextFile(String path, String filename, String text) {
		// The directory is created first so the write does not fail on a new cache path. UTF-8 is
		// always available, so the catch only logs.
		FileUtils.createDirs(path);
		byte[] data;
		try {
			data = text.getBytes("UTF-8");
			FileUtils.writeFile(data, path, filename);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static File saveBitmap(String filepath, Bitmap bitmap, int quality, Context context) {
		String defPath = AppConstants.DEFAULT_SAVE_PATH + File.separator
				+ "ksPhone" + File.separator + filepath;
		if (prefs == null && context != null) {
			prefs = AppConstants.getPreferences(context);
		}
		// The target is the user's "down_path" setting, or DEFAULT_SAVE_PATH when it is not set,
		// followed by "ksPhone" and the caller's relative filepath.
		String path = prefs.getString("down_path", AppConstants.DEFAULT_SAVE_PATH) + File.separator
				+ "ksPhone" + File.separator + filepath;
		File file = null;
		try {
			// An IOException is only logged, and the method then returns null. Callers must
			// therefore null-check the File.
			file = BitmapSaver.saveBitmap(context, path, bitmap, quality);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	public static void deleteUploadFile(String name) {
		// Always resolves under DEFAULT_SAVE_PATH/ksPhone/uploadfile/cartoon, whatever the
		// "down_path" preference says.
		String path = AppConstants.DEFAULT_SAVE_PATH + File.separator
				+ "ksPhone" + File.separator + "uploadfile" + File.separator
				+ "cartoon" + File.separator + name;
		File file = new File(path);
		try {
			BitmapSaver.deleteFile(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String readStoredFile(String path) {
		String text = "";
		// Returns the empty string when external storage is not mounted or the directory lists no
		// files. Otherwise only the first listed file is read.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			List<String> files = FileUtils.listFiles(path);
			if (files.size() > 0) {
				text = FileUtils.readFile(path, files.get(0));
			}
		}
		return text;
	}

	/**
	 * 保存bitmap
	 *
	 * @param filepath
	 * @param bitmap
	 * @param quality
	 * @return
	 */
	public static File saveBitmap(String filepath, Bitmap bitmap, int quality) {
		return saveBitmap(filepath, bitmap, quality, null);
	}

	/**
	 * Delegates with the same arguments minus bookId, so the file lands at the same path as the
	 * four-argument form.
	 */
	public static File saveBitmap(String filepath, Bitmap bitmap, int quality, Context context, int bookId) {
		return saveBitmap(filepath, bitmap, quality, context);
	}

	/**
	 * 保存bitmap
	 *
	 * @param filepath
	 * @param bitmap
	 * @return
	 */
	public static File saveBitmap(String filepath, Bitmap bitmap) {
		// Saves at quality 100 with no Context, so it relies on prefs having been loaded by an
		// earlier call.
		return saveBitmap(filepath, bitmap, 100);
	}

	public static int getDownloadStatusText(int chapterId,
			DownCartoonWaitQueue mQueue, CartoonDownloadData downData) {
		// The result is a string resource id, or 0 when the chapter is neither queued nor
		// downloaded. The queued check comes first, so a chapter in both states reports
		// DOWN_LOADING.
		int resultStr = 0;
		if (downData.containsNormalItem(chapterId)) {
			// 如果已经在下载列表则显示正在下载
			resultStr = R.string.DOWN_LOADING;
		} else {
			// 如果还未加入下载列表，查询是否已经下载
			boolean isDowned = downData.containsDownloadItem(chapterId);
			if (isDowned) {
				resultStr = R.string.Have_down_loaded;
			}
		}
		return resultStr;
	}

	public static int getDownloadStatusText(int bookId, int chapterId,
			Context context) {
		DownCartoonWaitQueue mQueue = DownCartoonWaitQueue.getInstance();
		// When no download data can be obtained, the method reports DOWN_LOADING, which leaves
		// callers believing a download is in progress.
		CartoonDownloadData downData = mQueue.getOrCreateDownData(bookId, context);
		if (downData == null) {
			return R.string.DOWN_LOADING;
		}
		int resultStr = getDownloadStatusText(chapterId, mQueue, downData);
		// The data is handed back to removeIfIdle once the status has been read, because
		// getOrCreateDownData may have created it only for this lookup.
		mQueue.removeIfIdle(downData);
		return resultStr;
	}

	public static boolean addDownloadTask(DownloadParams params, CartoonBookChapterInfo chapter, CartoonBookDetailInfo book, int quality) {
		// 当前没下载任务就开始下载
		boolean resultFlag = false;
		// params.startIndex carries the chapter id here. A non-zero result means the chapter is
		// already queued or downloaded, so nothing new is added.
		int resultStr = getDownloadStatusText(params.startIndex, params.callback, params.downloadData);
		if (resultStr != 0) {
			// 已在下载列表或已下载，提示对应状态
			if (params.autoStart) {
				AppUtils.showToast(params.context, resultStr);
			}
		} else {
			String bookName = book.getTitle();
			String cartoonName = book.getThumb();
			int chapterCount = book.getChapterList().size();
			// The loader is built and wired by initDownloadTask before its fields are set. It is
			// then recorded in the download data before submission, so the load callback can find
			// the task by chapter id.
			ImagePageLoader pageView = newBookPageView(params);
			// 设置下载时参数
			pageView.setUrl(chapter.getName());
			pageView.setChapterTitle(bookName == null ? "" : bookName);
			pageView.setComicTitle(bookName);
			pageView.setPage(chapterCount);
			pageView.setPageSize(chapter.getChapterIndex());
			pageView.setExtraFlag(chapter.getPosition());
			pageView.setFlag(quality);
			// 保存下载数据
			params.downloadData.addDownloadTask(chapter, pageView, quality);
			DownloadGroup added = params.downloadData.getNormalGroup();
			// The new task is looked up in the normal group by chapter id to attach the cover and
			// view type. This needs addDownloadTask above to have stored it under
			// chapter.getCid().
			DownloadTask task = added.getItemAt(added.indexOfId(chapter.getCid()));
			task.setCoverUrl(cartoonName);
			task.setViewType(book.getView_type());
			// 提交下载任务
			params.callback.submitTask(params.context, pageView, new Integer[] { params.startIndex });
			resultFlag = true;
			if (params.autoStart) {
				AppUtils.showToast(params.context, R.string.BEGIN_DOWN_LOAD);
			}
		}
		return resultFlag;
	}

	public static ImagePageLoader createDownloadTask(Context context,
			DownloadTask task, DownCartoonWaitQueue callback,
			CartoonDownloadData downData) {
		// Rebuilds DownloadParams from a stored task. initDownloadTask reads endIndex as the book
		// id, startIndex as the chapter id, startTime as the last update time, tag as the base URL
		// and priority as the quality.
		DownloadParams params = new DownloadParams();
		params.context = context;
		params.autoStart = false;
		params.endIndex = task.getBookId();
		params.downloadData = downData;
		params.callback = callback;
		params.startIndex = task.getId();
		params.startTime = task.getTotalSize();
		params.tag = task.getUrl();
		params.priority = task.getRetryCount();
		// The stored image list, if any, is preloaded into a ListImageLoader.
		ImagePageLoader pageView = newBookPageView(params, task.getImages());
		// 设置下载时参数
		pageView.setUrl(task.getName());
		pageView.setChapterTitle(task.getTitle());
		pageView.setComicTitle(task.getBookTitle());
		pageView.setPage(task.getSortIndex());
		pageView.setPageSize(task.getChapterIndex());
		pageView.setExtraFlag(task.getSourceType());
		callback.submitTask(context, pageView, new Integer[] { task.getId() });
		// Submission to the queue comes first, then the task goes back into the download data's
		// queue, and the loader is returned to the caller.
		downData.enqueueTask(task);
		return pageView;
	}
	
	public static ImagePageLoader newBookPageView(DownloadParams parames) {
		AppContext appContext = AppUtils.getAppContext(parames.context);
		ImagePageLoader bookPageView = new ImagePageLoader(appContext);
		// 初始化下载相关设置
		initDownloadTask(parames, bookPageView);
		return bookPageView;
	}

	public static ImagePageLoader newBookPageView(DownloadParams parames,
			List<BookImageInfo> list) {
		AppContext appContext = AppUtils.getAppContext(parames.context);
		// When list is null, the ListImageLoader starts empty and behaves like the plain
		// overload's loader apart from its type.
		ImagePageLoader bookPageView = new ListImageLoader(appContext);
		if (list != null) {
			((ListImageLoader) bookPageView).setImages(list);
		}
		// 初始化下载相关设置
		initDownloadTask(parames, bookPageView);
		return bookPageView;
	}

	protected static void initDownloadTask(final DownloadParams params, ImagePageLoader bookPageView) {
		AppContext appContext = AppUtils.getAppContext(params.context);
		// Copied into finals because the anonymous callback below captures them after this method
		// returns.
		final int bookId = params.endIndex;
		final DownCartoonWaitQueue callback = params.callback;
		final long startTime = params.startTime;
		final int chapterId = params.startIndex;

		// 回调设置
		bookPageView.setListener(new ImagePageLoader.LoadCallback() {
			@Override
			public void onLoaded(ImagePageLoader view, JSONObject jsonData,
					List<BookImageInfo> list, int loadSource, boolean isFullData) {
				// 缓存漫画内容json数据
				cacheChapterJson(bookId, view.getChapterId(), jsonData);
				CartoonDownloadData downData = callback.getOrCreateDownData(view.getBookId(), appContext);
				// A missing or cancelled download, or a loader already marked done, ends the
				// callback without queueing any pages.
				if (downData == null || downData.isCancelled() || view.isDone()) {
					return;
				}
				int idx = downData.getNormalGroup().indexOfId(view.getChapterId());
				// idx is -1 when the chapter is no longer in the normal group. Its page count is
				// then left unchanged, but the pages are still enqueued.
				if (idx != -1) {
					// 更新下载章节的总页数
					downData.getNormalTaskAt(idx).setPageCount(list.size());
				}
				// 添加下载任务
				callback.enqueueTask(view, appContext, list, startTime,
						downData, callback);
			}

			@Override
			public void onNoData(ImagePageLoader view) {
				System.out.println("---------------");
			}

			@Override
			public void onPayRequired(PayDialogBean payInfo, int requiredBizType,
                                      int reqId, boolean fromReq, boolean isCheck) {
				System.out.println("---------------");
			}
		});
		// These setters run after setListener, and the values are only read once loading starts.
		bookPageView.setChapterId(chapterId);
		bookPageView.setBookId(bookId);
		bookPageView.setLastUpdateTime(startTime);
		bookPageView.setBaseUrl(params.tag);
		bookPageView.setQuality(params.priority);
		Log.d("addDownTask", "bid:" + bookId + ",cid:" + chapterId);
	}

	/**
	 * 缓存章节json数据
	 *
	 * @param bookId
	 * @param chapterId
	 * @param jsonData
	 */
	public static void cacheChapterJson(int bookId, int chapterId, JSONObject jsonData) {
		// For example, bookId 12 and chapterId 34 write under CHAPTER_CACHE_PATH + "12/34". The
		// file name is the MD5-based name generated from the key "book_12_chapter_34".
		String localPath=AppConstants.CHAPTER_CACHE_PATH + bookId + File.separator + chapterId;
		String cacheKey=String.format("book_%s_chapter_%s", bookId, chapterId);
		String fileName = new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator().generate(cacheKey);
		// A null JSON object writes nothing and leaves any earlier cache file in place.
		if (jsonData != null) {
			CartoonHelper.saveTextFile(localPath, fileName, jsonData.toString());
		}
	}

    public static void checkPushNotify(AppContext appContext, PushPermissionDialog dialog) {
        // android 4.4 以下不处理
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        SharedPreferences shared = appContext.getSharedPreferences("READ_CHAPTER", Context.MODE_PRIVATE);
        // The defaults allow 2 prompts in total, at least 168 hours apart, unless "READ_CHAPTER"
        // preferences hold other values.
        int notify_count = shared.getInt("notify_count", 2);
        int notify_again = shared.getInt("notify_again", 168);
        // 推送开关关闭状态下，弹出推送通知窗口
        if (!isNotificationEnabled(appContext)) {
            // 根据已弹出次数决定是否再次弹窗
            ApiClient apiClient = appContext.getApiClient();
            PushRecordBean pushRecordBean = apiClient.getPushRecord(appContext.getAppDeviceId());
            if (pushRecordBean != null) {
                if (pushRecordBean.getIndex() < notify_count) {
                    int index = pushRecordBean.getIndex();
                    long lasttime = (pushRecordBean.getLasttime());
                    // lasttime is in milliseconds and diff in seconds. With the default 168, a
                    // second prompt needs more than 604800 seconds (7 days), after which index 2
                    // reaches notify_count and stops further prompts.
                    long diff = (System.currentTimeMillis() - lasttime) / 1000;
                    // 两次弹出间隔 notify_again 小时
                    if (diff > notify_again * 3600) {
                        showPushNotify(appContext, apiClient, index + 1, dialog);
                    }
                }
            } else {
                // With no stored record, this is treated as the first prompt and recorded with
                // index 1.
                showPushNotify(appContext, apiClient, 1, dialog);
            }
        }
    }

    /**
     * 记录弹出信息并显示推送提示对话框
     * @param app
     * @param apiClient
     * @param index
     * @param dialog
     */
    private static void showPushNotify(AppContext app, ApiClient apiClient, int index, PushPermissionDialog dialog) {
        //记录用户弹出信息
        PushRecordBean pushRecordBean = new PushRecordBean();
        pushRecordBean.setDeviceNumber(app.getAppDeviceId());
        pushRecordBean.setUserid(app.getUserId());
        pushRecordBean.setIndex(index);
        pushRecordBean.setLasttime(System.currentTimeMillis());
        // The record is saved before the dialog is shown, so the next check sees the new index and
        // time even if the dialog is null or already open.
        apiClient.savePushRecord(pushRecordBean);
        showDialog(dialog);
        //统计自定义事件
        MobclickAgent.onEvent(app, "event_whether_push");
        EventTracker.onEvent(app, "event_whether_push", 0, null);
    }

    /**
     * 弹出对话框
     */
    private static void showDialog(final PushPermissionDialog dialog) {
        // A null dialog, or one already showing, is skipped so a second show call cannot stack
        // windows.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }
	/**
	 * 判断应用是否开启通知权限，即开关是否开启
	 *
	 * @param context
	 * @return
	 */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean isNotificationEnabled(Context context) {
        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        Class appOpsClass = null;
        try {
            // checkOpNoThrow and OP_POST_NOTIFICATION are reached by reflection. The op constant
            // is static, so the argument passed to Field.get is ignored.
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow",
                    Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
            int value = (Integer) opPostNotificationValue.get(Integer.class);
            return ((Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any reflection failure lands here and reports notifications as disabled, which makes
        // checkPushNotify go on to consider prompting.
        return false;
    }

	public static PopupWindow showPopupMenu(View source, Context context, String[] menuStr, int[] menuImgs, AdapterView.OnItemClickListener listener) {
		View menuList = AppUtils.getLayoutInflater(context).inflate(R.layout.pop_menu_dialog, null);
		ListView dialogMenu = (ListView) menuList.findViewById(R.id.lv_dialog);
		
		dialogMenu.setAdapter(new TextIconAdapter(context, R.layout.pop_menu_list_text, R.id.tv_text,
				R.id.tv_img, menuStr, menuImgs));
		// The menu is a quarter of the display width. Its height wraps the list.
		int menuWidth = AppUtils.getDisplay(context).getWidth() / 4;
		final PopupWindow menuWindow = new PopupWindow(menuList, menuWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		menuWindow.setOutsideTouchable(true);
		menuWindow.setFocusable(true);
		menuWindow.setAnimationStyle(R.style.GreenDroid_Animation_PopDown_Right);
		// A background drawable together with focusable and outside-touchable lets a touch outside
		// the window dismiss it.
		menuWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));// 背景可以设置为透明
		float yOffset = source.getContext().getResources().getDimension(R.dimen.space_10);
		float xOffset = source.getContext().getResources().getDimension(R.dimen.space_10);
		// Anchored below source, shifted left and down by space_10. The listener is attached after
		// showing; with a null listener the items do nothing when tapped.
		menuWindow.showAsDropDown(source, -(int)xOffset, (int)yOffset);
		if (listener != null) {
			dialogMenu.setOnItemClickListener(listener);
		}
		return menuWindow;
	}

	/**
	 * 格式化时间
	 *
	 * @param timestamp
	 * @return
	 */
	public static String formatTimestamp(long timestamp) {
		return DateUtils.formatRelativeSeconds(timestamp);
	}

	public static String formatTimestamp(long timestamp, boolean statFormat) {
		// statFormat does not change the output; both overloads return the same relative text.
		return DateUtils.formatRelativeSeconds(timestamp);
	}

	public static String formatChapterTime(long timestamp) {
		String dateFormat = "MM-dd HH:mm";
		// timestamp is in seconds. A time in the current year gives e.g. "03-15 09:30", and an
		// earlier year adds "yyyy-".
		if (!isSameYear(timestamp)) {
			dateFormat = "yyyy-MM-dd HH:mm";
		}
		return formatDate(timestamp, dateFormat);
	}

	public static String formatRelativeTime(long timestamp, boolean hasTime, String isToday) {
		long curTime = System.currentTimeMillis();
		// Seconds are converted to milliseconds. getDayOffset below receives this millisecond
		// value.
		long transTime = timestamp * 1000;
		Log.d("transfromTime", "transTime:" + transTime + ",curTime:" + curTime);
		Date curDate = new Date(curTime);
		Date transDate = new Date(transTime);
		SimpleDateFormat format;
		String result = null;
		try {
			long nHour = 1000 * 60* 60;
			// 1.先判断是否为今、昨、前日
			int offset = getDayOffset(transTime);
			if (offset == 0) {
				// 在同一天，则计算时间差
				if (curTime >= transTime) {
					long nSpace = curTime - transTime;
					Log.d("transfromTime", "nSpace:" + nSpace);
					Date spanDate = new Date(nSpace);
					if (nSpace < 1000 * 60) {
						// The Chinese characters are not pattern letters, so they print as literal
						// text.
						format = new SimpleDateFormat("刚刚");
						result = format.format(spanDate);
					} else if (nSpace < nHour) {
						// The minute field of the elapsed span is printed. For example, 5 min 30 s
						// elapsed gives "5分钟前".
						format = new SimpleDateFormat("m分钟前");
						result = format.format(spanDate);
					} else {
						long tmLong = curDate.getTime() - transDate.getTime();
						// On the same day day is always 0, so hours is the whole hours elapsed.
						// For example, 3.5 hours gives "3小时前".
						int day = (int)(tmLong / 1000 / 60 / 60 / 24);
						long hours = tmLong / 1000 / 60 / 60 - 24L * day;
						result = hours + "小时前";
					}
				}
			} else if (offset == 1) {
				format = new SimpleDateFormat("昨日HH:mm");
				result = format.format(transDate);
			} else if (offset == 2) {
				format = new SimpleDateFormat("前日HH:mm");
				result = format.format(transDate);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// A null result covers a same-day future time, offsets of -1, and a ParseException. The
		// caller's isToday pattern is then used, with " HH:mm" appended when hasTime is set.
		if (result == null) {
			if (hasTime) {
				format = new SimpleDateFormat(isToday + " HH:mm");
			} else {
				format = new SimpleDateFormat(isToday);
			}
			result = format.format(transDate);
		}
		return result;
	}

	/**
	 * 格式化消息时间
	 *
	 * @param timestamp
	 * @param hasTime
	 *            如果是的，同时显示时分
	 * @param isToday
	 *            日期格式
	 * @return
	 */
	public static String formatNewsTime(long timestamp, boolean hasTime, String isToday) {
		long curTime = System.currentTimeMillis();
		long transTime = timestamp * 1000;
		Log.d("transfromTime", "transTime:" + transTime + ",curTime:" + curTime);
		Date curDate = new Date(curTime);
		Date transDate = new Date(transTime);
		SimpleDateFormat format;
		String result = null;
		long nHour = 1000 * 60 * 60;
		// Unlike formatRelativeTime, this method has no yesterday cases. Anything older than an
		// hour either matches "today" under the isToday pattern or uses the fallback.
		if (curTime >= transTime) {
			long nSpace = curTime - transTime;
			Log.d("transfromTime", "nSpace:" + nSpace);
			Date spanDate = new Date(nSpace);
			if (nSpace < 1000 * 60) {
				format = new SimpleDateFormat("ss秒前");
				result = format.format(spanDate);
			} else if (nSpace < nHour) {
				format = new SimpleDateFormat("mm分钟前");
				result = format.format(spanDate);
			} else { // 超过一小时，判断是否为今日
				format = new SimpleDateFormat(isToday);
				String curText = format.format(curDate);
				format = new SimpleDateFormat(isToday);
				String transText = format.format(transDate);
				// "Today" means both times print the same under the caller's pattern. With
				// "yyyy-MM-dd" that is the same calendar day, so 2 hours ago gives e.g. "今日14:05".
				if (curText.equals(transText)) {
					format = new SimpleDateFormat("今日HH:mm");
					result = format.format(transDate);
				}
			}
		}
		if (result == null) {
			if (hasTime) {
				format = new SimpleDateFormat(isToday + " HH:mm");
			} else {
				format = new SimpleDateFormat(isToday);
			}
			result = format.format(transDate);
		}
		return result;
	}

	/**
	 * 得到给定时间和当前时间的天数偏移
	 *
	 * @param timestamp
	 * @return
	 * @throws ParseException
	 */
	public static int getDayOffset(long timestamp) throws ParseException {
		DateFormat bf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar today = Calendar.getInstance();
		long curTime = System.currentTimeMillis();
		Date date = new Date(curTime);
		today.setTime(date);
		Calendar tmpday = Calendar.getInstance();
		// The millisecond timestamp is printed in full and then parsed with the date-only pattern.
		// parse stops after the date, so tmpday holds midnight of that day.
		String time = bf.format(timestamp);
		tmpday.setTime(getDateFormat().parse(time));

		// Only same-year dates are compared. A date in the previous year gives -1 even when it was
		// yesterday, and so does any future date.
		if (tmpday.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
			int diff = tmpday.get(Calendar.DAY_OF_YEAR)
					- today.get(Calendar.DAY_OF_YEAR);
			if (diff == -1) {
				return 1; // 昨天
			} else if (diff == -2) {
				return 2; // 前天
			} else if (diff == 0) {
				return 0; // 今天
			}
		}
		return -1;
	}

	public static String formatDate(long timestamp, String dateFormat) {
		SimpleDateFormat format = new SimpleDateFormat(dateFormat);
		// The timestamp is in seconds. For example, 86400 is one day after the epoch, printed in
		// the device time zone.
		Date date = new Date(timestamp * 1000L);
		return format.format(date);
	}

	public static SimpleDateFormat getDateFormat() {
		if (dateFormatHolder.get() == null) {
			// Created on first use in each thread and reused afterwards. The pattern is date only,
			// which getDayOffset depends on.
			dateFormatHolder.set(new SimpleDateFormat("yyyy-MM-dd",
					Locale.CHINA));
		}
		return dateFormatHolder.get();
	}

	/**
	 * 是否是同一年
	 *
	 * @param timestamp
	 * @return
	 */
	public static boolean isSameYear(long timestamp) {

		long curTime = System.currentTimeMillis();
		Date curDate = new Date(curTime);

		// The timestamp is in seconds, like formatDate. Both years are taken in the device's
		// default calendar.
		Date date = new Date(timestamp * 1000L);

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		Calendar curCal = Calendar.getInstance();
		curCal.setTime(curDate);
		if (cal.get(Calendar.YEAR) == curCal.get(Calendar.YEAR)) {
			return true;
		} else {
			return false;
		}
	}

	public static Animation createTranslateAnimation(float toXValue,
			float toYValue, final int x, final int y, long duration,
			final View target, final AnimationCallback callback) {
		// The offsets are absolute pixel deltas from the view's current spot. The caller must
		// start the returned animation.
		TranslateAnimation parabolaAnimation = new TranslateAnimation(
				0.0F, toXValue, 0.0F, toYValue);

		parabolaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (callback != null) {
					callback.onStart(animation, target);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				if (callback != null) {
					callback.onRepeat(animation, target);
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (callback != null) {
					callback.onEnd(animation, target);
				}
				// At the end the view is moved for real by margins x and y, and the animation is
				// cleared so it does not snap back. The parent must accept
				// RelativeLayout.LayoutParams.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						target.getLayoutParams());
				lp.setMargins(x, y, 0, 0);
				target.setLayoutParams(lp);
				target.clearAnimation();
			}
		});
		parabolaAnimation.setDuration(duration);

		return parabolaAnimation;
	}

	/**
	 * 格式化阅读次数和点赞次数
	 */
	public static String formatCount(int count) {
		// Only counts above 99999 are shortened. For example, 123456 becomes 12.3456 and rounds
		// half-up to "12.3万", while 99999 is returned as "99999".
		if (count > 99999) {
			float result = count / 10000.0f;
			// Building the BigDecimal from the float's string form makes the rounding apply to the
			// printed decimal digits.
			BigDecimal b = new BigDecimal(String.valueOf(result));
			float floatResult = b.setScale(1, BigDecimal.ROUND_HALF_UP)
					.floatValue();
			return String.valueOf(floatResult) + "万";
		}
		return String.valueOf(count);
	}

	// 根据图片质量在文件名后追加后缀：1为"_n"，2为"_l"
	public static String getImageVariantPath(String path, int imageQuality) {
        // Quality 0 returns the path unchanged. Any value other than 1 or 2 gives an empty suffix,
        // which insertPathSuffix also leaves unchanged.
        if (imageQuality != 0) {
            String suffix = "";
            if (imageQuality == 1) {
                suffix = "_n";
            } else if (imageQuality == 2) {
                suffix = "_l";
            }
            path = insertPathSuffix(path, suffix);
        }
		return path;
	}

	public static String insertPathSuffix(String path, String suffix) {
		if (suffix == null || suffix.isEmpty()) {
			return path;
		}
		// The path must contain a '/', or substring(0, -1) throws. For example, "a/b.jpg" with
		// "_n" becomes "a/b_n.jpg", while a file name with no dot is returned unchanged.
		int idx = path.lastIndexOf('/');
        String url = path.substring(0, idx);
        String filename = path.substring(idx + 1);
        idx = filename.lastIndexOf('.');
        if (idx >= 0) {
            String ext = filename.substring(idx + 1);
            filename = filename.substring(0, idx) + suffix;
            path = url + "/" + filename + "." + ext;
        }
        return path;
	}

	public static void openBookDetail(Context context, int bookId, CartoonBookDetailInfo book) {
		openBookDetailEntry(context, bookId, false, book);
	}

	public static void openTiaomanDetail(Context context, int bookId, CartoonBookDetailInfo book) {
		startTiaomanDetail(context, bookId, false, book);
	}

	public static void openBookDetailEntry(Context context, int bookId, boolean from, CartoonBookDetailInfo cartoonBookDetail) {
		// A book known to be a strip (non-zero view type) opens the strip detail; from is not used.
		if (cartoonBookDetail != null && cartoonBookDetail.getView_type() != 0) {
			startTiaomanDetail(context, bookId, from, cartoonBookDetail);
			return;
		}
		// A null detail, or a view type of 0, opens the regular comic detail through
		// BookNavigator.
		BookNavigator.openCartoonDetail(context, bookId);
	}

	public static void startTiaomanDetail(Context context, int bookId, boolean from, CartoonBookDetailInfo cartoonBookDetail) {
		Intent intent = new Intent(context, TiaomanNewDetailActivity.class);
		// Only the book id is put into the intent, under "bookid". from and the detail object are
		// not forwarded.
		intent.putExtra("bookid", bookId);
		AppUtils.startActivity(context, TiaomanNewDetailActivity.class, intent);
	}

	public static void startTiaomanDetail(Context context, int bookId) {
		Intent intent = new Intent(context, TiaomanNewDetailActivity.class);
		intent.putExtra("bookid", bookId);
		AppUtils.startActivity(context, TiaomanNewDetailActivity.class, intent);
	}

	public static void openNovelDetail(Context ctx, String mBookId, NovelDetailInfo book) {
		 openNovelDetail(ctx, mBookId, false, book);
	}

	public static void openNovelDetail(Context ctx, String mBookId, boolean jump, NovelDetailInfo book) {
		Intent intent = new Intent(ctx, NovelNewDetailActivity.class);
		// The id is sent as a string extra. A null id becomes the text "null", and jump and book
		// are not forwarded.
		intent.putExtra("bookid", mBookId + "");

		ctx.startActivity(intent);
	}
}
