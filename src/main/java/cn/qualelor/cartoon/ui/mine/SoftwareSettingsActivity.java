/*
 * Builds the settings screen: onCreate looks up the rows, wires click handlers, then calls
 * initSettingListeners and fills each switch, checkbox and label from values kept on AppContext.
 * Toggle and selection handlers write straight back through AppContext setters, so each change is
 * stored when it is made, with no separate save step. Network calls refresh the feedback badge on
 * each resume and, for a logged-in user, pull reminder settings into preferences before the
 * reminder row is redrawn. Storage-path selection and logout change shared state: the first
 * rewrites AppConstants paths and moves files on a background thread, the second clears the
 * session and closes the screen.
 */
package cn.qualelor.cartoon.ui.mine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.StoragePathAdapter;
import cn.qualelor.cartoon.api.ApiCache;
import cn.qualelor.cartoon.api.ExtraTableSchema;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.SettingInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.event.LoginEvent;
import cn.qualelor.cartoon.presenter.ChatManager;
import cn.qualelor.cartoon.request.ThirdPartyLoginRequest;
import cn.qualelor.cartoon.request.ReportRequest;
import cn.qualelor.cartoon.UserLevelUtil;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.util2.GsonUtils;
import cn.qualelor.cartoon.ui.AdvertiseWebActivity;
import cn.qualelor.cartoon.ui.collect.CollectManager;
import cn.qualelor.cartoon.ui.login.huawei.HuaweiSignOutHelper;
import cn.qualelor.cartoon.ui.login.huawei.SignOutCallback;
import cn.qualelor.cartoon.ui.newsquare.ZpBlockedList;
import cn.qualelor.cartoon.ui.pay.HuaweiPayManager;
import cn.qualelor.cartoon.umeng.UmengAccountHelper;
import cn.qualelor.cartoon.umeng.UmengCache;
import cn.qualelor.cartoon.umeng.UmengPageStats;
import cn.qualelor.cartoon.update.UpdateChecker;
import cn.qualelor.cartoon.update.UpdateChecker.UpdateCallback;
import cn.qualelor.cartoon.widget.CollapsingToolbarActivity;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog;
import cn.qualelor.cartoon.widget.PromptSelectTextDialog.OnPromptSelectDialogListener;
import cn.qualelor.cartoon.widget.WiperSwitch;
import cn.qualelor.cartoon.widget.WiperSwitch.OnChangedListener;

import com.netlib.http.core.RequestQueue;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.http.HttpClient;
import com.http.builder.GetRequestBuilder;
import com.http.builder.RequestBuilder;
import com.http.callback.ResultCallback2;
import com.huawei.hms.support.api.hwid.SignOutResult;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.Call;

/**
 * 软件设置页
 * 
 */
public class SoftwareSettingsActivity extends CollapsingToolbarActivity {

	/**
	 * Labels for the auto-change dialog; the handlers in initSettingListeners map index 0, 1 and 2
	 * to 5, 10 and 15 seconds, so this order must match that mapping.
	 */
	private static final String[] lockDelayOptions = { "5秒", "10秒", "15秒" };

	/**
	 * Built in onCreate only when getWritableStoragePaths returns a list; it stays null when the
	 * storage lookup throws, and the download-path row then ignores taps.
	 */
	private PromptSelectTextDialog  downloadPathDialog;
	/**
	 * Created on the first tap of the auto-change row and reused afterwards, with its selection
	 * refreshed from the stored delay each time.
	 */
	private PromptSelectTextDialog  autoChangeDialog;
	private View cacheClearView;
	private TextView autoChangeText;
	LinearLayout downloadPathLayout;
	private LinearLayout logoutLayout;
	private LinearLayout autoLockSoundLayout;
	private LinearLayout blockedListLayout;
	private LinearLayout waterMarkLayout;
	/**
	 * Created on the first update tap and kept, so its callback is attached only once.
	 */
	private UpdateChecker updateChecker;
	private CheckBox downloadCheckBox;
	private TextView logoutButton;
	private CheckBox networkCheckBox;

	private RequestQueue dataHelper;
	private AppContext appContext;
	private EventTracker2 tracker;

	/**
	 * The arrow and reportNewBadge share one slot; showReportBadge keeps exactly one of them
	 * visible.
	 */
	private ImageView reportArrow;
	private View reportNewBadge;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("SoftwareSettingsActivity");
		setContentView(R.layout.softwaresettings);
		hideCollToolBarLine();
		// Must be set before the path dialog callback runs, because that callback writes the
		// chosen download root under the key down_path.
		if (preferences == null) {
			preferences = AppConstants.getPreferences(this);
		}
		dataHelper = new RequestQueue(SoftwareSettingsActivity.this);

		setTitle("设置");

		appContext = AppUtils.getAppContext(this);
		tracker = new EventTracker2(this);

		bookUpdateHintSwitch = (WiperSwitch) findViewById(R.id.book_updatehint);
		networkCheckBox = (CheckBox) findViewById(R.id.network_setting);
		logoutLayout = (LinearLayout) findViewById(R.id.logout_btn_layout);
		downloadCheckBox = (CheckBox)findViewById(R.id.download_setting);
		danmaCheckBox = (CheckBox) findViewById(R.id.danma_setting);
		indianaCheckBox = (CheckBox) findViewById(R.id.indiana_setting);
		worksUpdateRemindLayout = (LinearLayout) findViewById(R.id.works_updata_remind_ll);
		worksUpdateRemindText = (TextView) findViewById(R.id.works_updata_remind_tv);
		// Opened with request code 1; onActivityResult redraws the reminder text on any return,
		// whatever the code or result.
		worksUpdateRemindLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    if(SoftwareSettingsActivity.this.tracker != null)
			        SoftwareSettingsActivity.this.tracker.trackEvent("设置收藏更新", 581);
				Intent intent = new Intent(SoftwareSettingsActivity.this, WorksUpdataRemindActivity.class);
                SoftwareSettingsActivity.this.startActivityForResult(intent, 1);
			}
		});
		// Final so the dialog callback can index into it; a null result means the reflection
		// lookup failed and no path dialog is built.
		final ArrayList<String> paths = SoftwareSettingsActivity.getWritableStoragePaths(this);
		if(paths != null)
		{
			StoragePathAdapter pathAdapter = new StoragePathAdapter(this, paths);
			  downloadPathDialog=new PromptSelectTextDialog(this,-1,pathAdapter,new OnPromptSelectDialogListener(){

				  //自动选择后回调
				  @Override
				  public void autoChangeSelected(int position) {
					  // With two or more volumes the tapped entry becomes the download root; with
					  // a single volume the current root is written back unchanged, whatever
					  // position is passed.
					  if(paths.size() > 1)
					  {
						  String oldPath = AppConstants.downRootPath;
						  String newPath = paths.get(position);

						  final Editor editor = preferences.edit();
							editor.putString("down_path",newPath);
							editor.commit();

						  // Paths and files are only touched when the root actually changes;
						  // picking the current entry just saves the preference again.
						  if(!oldPath.equals(newPath))
						  {

							  // The globals change before the copy thread starts, so new downloads
							  // go to the new root while old files may still be moving.
							  AppConstants.downRootPath = newPath;
							  // Old and new folders use the same suffixes: for a root of
							  // /storage/sd the upload folder is
							  // /storage/sd/ksPhone/uploadfile/cartoon/ and books go to
							  // /storage/sd/ksPhone/books/.
							  final String oldUploadPath = oldPath + File.separator + "ksPhone" + File.separator +"uploadfile" + File.separator + "cartoon" + File.separator;
							final String newUploadPath = AppConstants.downRootPath + File.separator + "ksPhone" + File.separator +"uploadfile" + File.separator + "cartoon" + File.separator;
							final String  oldBookPath = oldPath + File.separator + "ksPhone" + File.separator +"books" + File.separator;
							AppConstants.booksPath = AppConstants.downRootPath + File.separator + "ksPhone" + File.separator +"books" + File.separator;
							// The new upload folder is created up front so it exists even when the
							// copy below finds nothing to move.
							File dirFile = new File(newUploadPath);
							if(!dirFile.exists())
								dirFile.mkdirs();

							// Copying runs off the UI thread; each old folder is deleted only when
							// copyFolder returns 0, so a copy that does not return 0 leaves the
							// originals in place.
							new Thread(){
							    @Override
								public void run()
							    {
									//将上传文件移动到新的目录
							    	if(FileUtils.copyFolder(oldUploadPath, newUploadPath) == 0)
							    		FileUtils.deleteFile(new File(oldUploadPath));

							    	//将下载文件移动到新的目录
							    	if(FileUtils.copyFolder(oldBookPath, AppConstants.booksPath) == 0)
							    		FileUtils.deleteFile(new File(oldBookPath));
							    }
							  }.start();
						  }
					  }
					  else
					  {
						  Editor editor = preferences.edit();
							editor.putString("down_path",AppConstants.downRootPath);
							editor.commit();
					  }
				  }

				 //回退键回调
				@Override
				public void back() {
				}
			});
		}

		disclaimerLayout = (LinearLayout) findViewById(R.id.ll_bhsm);
		disclaimerLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SoftwareSettingsActivity.this,AgreementWebActivity.class);
				intent.putExtra("url", ApiUrls.disclaimerUrl);
				intent.putExtra("title", getResources().getString(R.string.bhsm));
				AppUtils.startActivityWithIntent(SoftwareSettingsActivity.this, AdvertiseWebActivity.class,
						intent);
			}
		});
		downloadPathLayout = (LinearLayout) findViewById(R.id.ll_downloadpath);
		downloadPathLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(downloadPathDialog != null)
				{
					downloadPathDialog.show();
				}
			}
		});

		autoLockSoundLayout = (LinearLayout) findViewById(R.id.ll_autolock_huanyin);
		autoLockSoundLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// This row and the blocked-list row below need a logged-in user; otherwise
				// checkLogin is called instead of opening the screen.
				if (appContext.isUserLogged())
					AppUtils.startActivity(SoftwareSettingsActivity.this,
									ZpFocusWelcomeActivity.class);
				else
					AppUtils.checkLogin(SoftwareSettingsActivity.this);
			}
		});

		blockedListLayout = (LinearLayout) findViewById(R.id.ll_blockedlist);
		blockedListLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (appContext.isUserLogged())
					AppUtils.startActivity(SoftwareSettingsActivity.this,
									ZpBlockedList.class);
				else
					AppUtils.checkLogin(SoftwareSettingsActivity.this);
			}
		});

		autoLockView = findViewById(R.id.ll_autolock);
		autoLockView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					AppUtils.startActivity(SoftwareSettingsActivity.this,
							AutoLockActivity.class);
			}
		});

		if (Integer.valueOf(Build.VERSION.SDK).intValue() == 19){
		}

		valueCheckBox = (CheckBox) findViewById(R.id.value_setting);
		bookUpdateView = findViewById(R.id.bookcartoon_update);
		// Tapping the whole row flips the switch, and the switch listener set in
		// initSettingListeners stores the new state.
		bookUpdateView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean checked = bookUpdateHintSwitch.getChecked();
				bookUpdateHintSwitch.setChecked(!checked);
			}
		});

		// Same pattern for the rows that follow: the row click toggles its checkbox and the
		// checkbox listener saves the value.
		networkSettingView = findViewById(R.id.networksetting);
		networkSettingView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean checked = networkCheckBox.isChecked();
				networkCheckBox.setChecked(!checked);
			}
		});

		downloadSettingView = findViewById(R.id.downloadsetting);
		downloadSettingView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean checked = downloadCheckBox.isChecked();
				downloadCheckBox.setChecked(!checked);
			}
		});

		valueSettingView = findViewById(R.id.valuesetting);
		valueSettingView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean checked = valueCheckBox.isChecked();
				valueCheckBox.setChecked(!checked);
			}
		});

		danmaSettingView = findViewById(R.id.danmasetting);
		danmaSettingView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean checked = danmaCheckBox.isChecked();
				danmaCheckBox.setChecked(!checked);
			}
		});

		adviceReportView = findViewById(R.id.advice_report);
		adviceReportView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The help screen opens only when checkLogin reports a logged-in user.
				if(AppUtils.checkLogin(mThis)){
				AppUtils.startActivity(SoftwareSettingsActivity.this,
						ZpCommonProblemsActivity.class);
				}
			}
		});

		cacheClearView = findViewById(R.id.cache_clear);
		// Clears Fresco memory and disk caches and the app image loader, then calls clear on
		// UmengCache, ApiCache and ExtraTableSchema and the API client's cache, then deletes the
		// cache and temp folders; the toast shows once all of these return.
		cacheClearView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ImagePipeline imagePipeline = Fresco.getImagePipeline();
				imagePipeline.clearMemoryCaches();
				imagePipeline.clearDiskCaches();
				// 清理到imageloader缓存
				AppContext appContext = AppUtils
						.getAppContext(SoftwareSettingsActivity.this);
				AppContext.getDisplayOptions(SoftwareSettingsActivity.this);

				appContext.getImageLoader().clearMemoryCache();
				appContext.getImageLoader().clearDiskCache();

				UmengCache.clear(SoftwareSettingsActivity.this);
				ApiCache.clear(appContext.getApiClient());
				ExtraTableSchema.clear(appContext.getApiClient());

				// 清理接口缓存
				appContext.getApiClient().clearCache();

				// Folders are deleted only when present, so tapping again on an already empty
				// cache does no file work.
				File file = new File(AppConstants.cacheDirPath);
				if (file.exists()) {
					FileUtils.deleteFile(file);
				}

				File temp = new File(AppConstants.tempDirPath);

				if (temp.exists()) {
					FileUtils.deleteFile(temp);
				}

				AppUtils.showShortToast(SoftwareSettingsActivity.this, "清理缓存成功");
			}
		});

		softwareUpdateView = findViewById(R.id.softwareupdate);
		softwareUpdateView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppContext appContext = AppUtils
						.getAppContext(SoftwareSettingsActivity.this);
				// A null AppContext skips the connectivity check and goes straight to the update
				// check.
				if (appContext != null && !appContext.isNetworkConnected()) {
					AppUtils.showToast(SoftwareSettingsActivity.this,
							R.string.network_not_connected);
					return;
				}
				// One checker is kept for the life of the activity, so repeated taps call
				// checkForUpdate on the same instance and callback.
				if (updateChecker == null) {
					updateChecker = new UpdateChecker(SoftwareSettingsActivity.this);
					updateChecker
							.setCallback(new UpdateCallback() {
								@Override
								public void onNoUpdate() {
									AppUtils.showToast(SoftwareSettingsActivity.this,
											R.string.already_new_version);
								}

								//下载失败回调
								@Override
								public void onDownloadFailed() {
									AppUtils.showToast(SoftwareSettingsActivity.this,
											R.string.down_version_failed);

								}

								@Override
								public void onChecking() {
								}

								@Override
								public void onDownloadCancelled() {
								}

								@Override
								public void onAlreadyChecking() {
									// 当前软件正在升级中...
									AppUtils.showToast(SoftwareSettingsActivity.this,
											R.string.update_oping);
								}

							});
				}
				updateChecker.checkForUpdate();
			}
		});

		aboutUsView = findViewById(R.id.aboutus);
		aboutUsView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.startActivity(SoftwareSettingsActivity.this,
						AboutActivity.class);
			}
		});

		waterMarkLayout = (LinearLayout) findViewById(R.id.ll_water_mark);
		waterMarkLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.startActivity(SoftwareSettingsActivity.this,
						WaterMarkActivity.class);
			}
		});

		autoChangeText = (TextView) findViewById(R.id.autochange_txt);
		autoChangeView = findViewById(R.id.autochangesetting);

		logoutButton = (TextView) findViewById(R.id.logout_btn);

		wifiQualityView = findViewById(R.id.wifi_quality_settings);
		wifiQualityText = (TextView) findViewById(R.id.wifi_quality_txt);
		mobileQualityView = findViewById(R.id.mobile_quality_settings);
		mobileQualityText = (TextView) findViewById(R.id.mobile_quality_txt);

		// Must run after every findViewById above, because it dereferences those view fields. Its
		// listeners are attached before the setChecked calls below, so any state change those
		// calls cause is written back through the matching AppContext setter with the value just
		// read.
		initSettingListeners();
		boolean isBookUpdate = appContext.isSaveBookUpdate();
		bookUpdateHintSwitch.setChecked(isBookUpdate);

		boolean isSaveDown = appContext.isSaveDownTip();
		downloadCheckBox.setChecked(isSaveDown);

		boolean isSaveNet = appContext.isSaveNetTip();
		networkCheckBox.setChecked(isSaveNet);

		boolean isSaveValue = appContext.isSaveValuePage();
		valueCheckBox.setChecked(isSaveValue);

		boolean isSaveDanma = appContext.isSaveDanmaShow();
		danmaCheckBox.setChecked(isSaveDanma);
		// The label shows the stored delay as is, e.g. 10 gives 10秒, even for a value that is not
		// one of the three dialog options.
		int delaySeconds = appContext.getSaveAutoPage();
		autoChangeText.setText(delaySeconds + "秒");

		reportArrow = (ImageView) findViewById(R.id.icon_report_arrowRight);
		reportNewBadge = findViewById(R.id.report_new);

		// The direct refresh below draws the locally stored reminder state at once;
		// loadSettingInfo may later overwrite those preferences and refresh again.
		loadSettingInfo();
		refreshWorksRemindText();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Polled on every resume so the badge reflects replies that arrived while another screen
		// was open.
		fetchReportStatus();
	}


	/**
	 * 获取反馈是否有回复
	 */
	private  void  fetchReportStatus(){
		((RequestBuilder)HttpClient.get().url(ApiUrls.feedbackStatusUrl))
		.addParam("userid",appContext.getUserId()+"")
		.build()
		.execute(new ResultCallback2() {

			@Override
			public void onResponse(String response, int id) {
				// The badge shows only when code is 0 and data.main_status is non-zero, e.g.
				// main_status 1 shows it and 0 hides it; any other code hides it, while onError
				// leaves the current state as it is.
				if(JsonUtils.getJsonInt(response, "code") == 0){
					String str = JsonUtils.getJsonString(response,"data");
					int status = JsonUtils.getJsonInt(str, "main_status");
					if(status != 0){
						showReportBadge(true);
					}
					else{
						showReportBadge(false);
					}
				}
				else{
					showReportBadge(false);
				}
			}
			
			@Override
			public void onError(Call call, Exception ex, int id) {
			}
		});
	}



	/**
	 * 设置反馈提示点
	 */
	private void showReportBadge(boolean isNew){
		// Visibility is changed only where it differs: isNew true hides the arrow and shows the
		// badge, false does the reverse.
		if(isNew){
			if(reportArrow.getVisibility()==View.VISIBLE)reportArrow.setVisibility(View.GONE);
			if(reportNewBadge.getVisibility()==View.GONE)reportNewBadge.setVisibility(View.VISIBLE);
		}
		else{
			if(reportArrow.getVisibility()==View.GONE)reportArrow.setVisibility(View.VISIBLE);
			if(reportNewBadge.getVisibility()==View.VISIBLE)reportNewBadge.setVisibility(View.GONE);
		}
	}

	/**
	 * 通过反射读取存储卷列表，返回可写的存储路径
	 */
	public static ArrayList<String> getWritableStoragePaths(Context context)
	{
		ArrayList<String> paths = new ArrayList<String>();
		StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		Class<?> storageVolumeClazz = null;
			try {
				storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
				// getVolumeList and the StorageVolume getters are reached by reflection; any
				// failure in lookup or invocation jumps to the catch and the method returns null
				// instead of a partial list.
				Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
				Method getPath = storageVolumeClazz.getMethod("getPath");
				Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
				Object result = getVolumeList.invoke(storageManager);
				int length = Array.getLength(result);
				for (int i=0; i<length; i++) {
					Object storageVolumeElement = Array.get(result, i);
					String path = (String) getPath.invoke(storageVolumeElement);
					boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);
					File file = new File(path);
					// Volumes whose path is not a directory are skipped; when nothing qualifies
					// the list is empty but still non-null.
					if(file.isDirectory())
					{
						if(removable)
						{
							// From KitKat on, a removable volume is offered only through this
							// app's Android/data folder on it, and only when that folder already
							// exists and is writable; earlier versions offer the volume root under
							// the same checks.
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
								String allPath = file.getAbsolutePath()+"/Android/data/cn.qualelor.cartoon";
								File storgefile = new File(allPath);

								if(storgefile.isDirectory() && storgefile.canWrite()) {
									paths.add(allPath);
								}

								System.out.println("--------------1");
							}
							else
							{
								String allPath = file.getAbsolutePath();
								File storgefile = new File(allPath);
								if(storgefile.isDirectory() && storgefile.canWrite()) {
									paths.add(allPath);
								}

								System.out.println("--------------3");
							}
						}
						else
						{
							// Non-removable volumes are offered at their root when writable.
							if(file.canWrite())
								paths.add(file.getAbsolutePath());
						}
					}

				}
				return paths;
			} catch (Exception e) {
				e.printStackTrace();
			}

		return null;
	}

	/**
	 * Attaches the saving listeners and selection dialogs and sets the logout and quality labels;
	 * it reads the view fields filled in onCreate, so it must run after them.
	 */
	public void initSettingListeners() {
		logoutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {


				//华为登陆者自动退出华为账号功能
				signOutHuawei();
				if (appContext.isUserLogged()) {
					// The id is read before clearUserData so ReportRequest and
					// UmengAccountHelper.onLogout get the account that is being signed out.
					int uid = appContext.getUserId();
					appContext.clearUserData();
					ReportRequest reportRequest = new ReportRequest(
							mThis, uid);
					reportRequest.setUiType(mPageName);
					reportRequest.start();
					UmengAccountHelper.onLogout(appContext, uid);
					UmengPageStats.reset();

					CollectManager.syncCollects(mThis);

					ChatManager manager = new ChatManager();
					manager.logout();

					UserLevelUtil.reset();

					// The screen closes and LoginEvent(false) is posted on the EventBus so
					// subscribers elsewhere can react to the logout.
					finish();
					EventBus.getDefault().post(new LoginEvent(false));
				}
			}
		});

		// INVISIBLE rather than GONE keeps the logout area's space in the layout while logged out.
		if (appContext.isUserLogged()) {
			logoutButton.setVisibility(View.VISIBLE);
			logoutLayout.setVisibility(View.VISIBLE);
		} else {
			logoutButton.setVisibility(View.INVISIBLE);
			logoutLayout.setVisibility(View.INVISIBLE);
		}

		bookUpdateHintSwitch.setOnChangedListener(new OnChangedListener() {
			@Override
			public void OnChanged(WiperSwitch wiperSwitch, boolean checkState) {
				appContext.setSaveBookUpdate(checkState);
			}
		});

		networkCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				appContext.setSaveNetTip(isChecked);
			}
		});

		downloadCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				appContext.setSaveDownTip(isChecked);
			}
		});

		danmaCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				appContext.setSaveDanmaShow(isChecked);
			}
		});

		indianaCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
			}
		});

		valueCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				appContext.setSaveValuePage(isChecked);
			}
		});

		autoChangeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Maps the stored delay to a dialog index: 10 gives 1, 15 gives 2, and any other
				// value, 5 included, gives 0.
				int selected = 0;
				int delaySeconds = appContext.getSaveAutoPage();
				if (delaySeconds == 10) {
					selected = 1;
				} else if (delaySeconds == 15) {
					selected = 2;
				}
				// Built once with the current selection; later opens call refreshChoose so the
				// dialog matches the stored value.
				if (autoChangeDialog == null) {
					autoChangeDialog = new PromptSelectTextDialog(
							SoftwareSettingsActivity.this, selected,
							lockDelayOptions,
							new OnPromptSelectDialogListener() {
								@Override
								public void autoChangeSelected(int selected) {
									// Inverse of the mapping above; an index other than 1 or 2 is
									// saved as 5 seconds.
									int seconds = 5;
									if (selected == 1) {
										seconds = 10;
									} else if (selected == 2) {
										seconds = 15;
									}
									appContext.setSaveAutoPage(seconds);
									autoChangeText.setText(seconds + "秒");
								}

								@Override
								public void back() {
								}
							});
				} else {
					autoChangeDialog.refreshChoose(selected);
				}
				autoChangeDialog.show();
			}

		});

		wifiQualityView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int wifiQuality = appContext.getSaveWifiQuality();
				// picQualityNames is assigned after this listener is attached but still inside
				// onCreate, so it is set before any tap can arrive.
				if (wifiQualityDialog == null) {
					wifiQualityDialog = new PromptSelectTextDialog(mThis, wifiQuality, picQualityNames,
							new OnPromptSelectDialogListener() {
								@Override
								public void autoChangeSelected(int selected) {
									wifiQualityText.setText(picQualityNames[selected]);
									appContext.setSaveWifiQuality(selected);
								}

								@Override
								public void back() {}
							});
					wifiQualityDialog.setTitleTxt(R.string.wifi_quality_txt);
				} else {
					wifiQualityDialog.refreshChoose(wifiQuality);
				}
				wifiQualityDialog.show();
			}
		});

		picQualityNames = getResources().getStringArray(R.array.pic_quality);
		int counts = picQualityNames.length;
		int quality = appContext.getSaveWifiQuality();
		// The stored index is checked against the array length; e.g. with three names a stored 3
		// or -1 falls back to entry 0 for Wi-Fi.
		if (quality > -1 && quality < counts) {
			wifiQualityText.setText(picQualityNames[quality]);
		} else {
			wifiQualityText.setText(picQualityNames[0]);
		}

		mobileQualityView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same flow as the Wi-Fi row, but reading and saving the mobile-network quality
				// index.
				int wifiQuality = appContext.getSaveMobileQuality();
				if (mobileQualityDialog == null) {
					mobileQualityDialog = new PromptSelectTextDialog(
							mThis, wifiQuality, picQualityNames,
							new OnPromptSelectDialogListener() {
								@Override
								public void autoChangeSelected(int selected) {
									mobileQualityText.setText(picQualityNames[selected]);
									appContext.setSaveMobileQuality(selected);
								}

								@Override
								public void back() {
								}
							});
					mobileQualityDialog.setTitleTxt(R.string.mobile_quality_txt);
				} else {
					mobileQualityDialog.refreshChoose(wifiQuality);
				}
				mobileQualityDialog.show();
			}
		});

		quality = appContext.getSaveMobileQuality();
		// Out-of-range mobile values fall back to entry 1 instead of 0, so Wi-Fi and mobile have
		// different defaults.
		if (quality > -1 && quality < counts) {
			mobileQualityText.setText(picQualityNames[quality]);
		} else {
			mobileQualityText.setText(picQualityNames[1]);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Refreshes for any request and result code, since the reminder screen may have changed
		// the stored notice type.
		refreshWorksRemindText();
	}

	/**
	 * Sends the push flag for the current user as 1 when enabled and 0 when disabled; the response
	 * is not read and no local state changes here.
	 */
	public void setPushEnabled(final boolean enabled) {
		int param = enabled ? 1 : 0;
		((GetRequestBuilder)HttpClient.get().url(ApiUrls.pushSettingUrl))
				.addParam("userid", AppUtils.getAppContext(this).getUserId()+"")
				.addParam("push", "" + param)
				.build()
				.execute(new ResultCallback2() {

					@Override
					public void onResponse(String response, int id) {
					}

					@Override
					public void onError(Call call, Exception ex, int id) {
						if (!NetworkUtils.isNetworkAvailable(SoftwareSettingsActivity.this)) {
						}
					}
				});
	}


	private void loadSettingInfo() {
		// Skipped offline or when logged out, leaving the locally stored reminder values
		// untouched.
		if (appContext.isNetworkConnected() && appContext.isUserLogged()) {
			((GetRequestBuilder)HttpClient.get().url(ApiUrls.userSettingUrl))
					.addParam("userid", String.valueOf(appContext.getUserId()))
					.sign(true, "")
					.build()
					.execute(new ResultCallback2() {
						@Override
						public void onResponse(String response, int id) {
							if (response != null) {
								@SuppressWarnings("unchecked")
								BaseBean<SettingInfo> bean = GsonUtils.fromJsonToBean(response,
										SettingInfo.class);
								// Only a non-null bean with code 0 and data updates preferences:
								// book_notice is stored as a string and both quiet-hour times in
								// HH:mm form, then the row is redrawn.
								if (bean != null && bean.getCode() == 0 && bean.getData() != null) {
									SettingInfo info = bean.getData();
									appContext.putPreference("book_notice", String.valueOf(info.getBook_notice()));
									appContext.putPreference("dndst_start", formatDndTime(info.getDndst_start()));
									appContext.putPreference("dndst_end", formatDndTime(info.getDndst_end()));
									refreshWorksRemindText();
								}
							}
						}
						@Override
						public void onError(Call call, Exception e, int id) {
						}
					});
		}
	}

	/**
	 * Hides the reminder row when logged out; otherwise labels it by notice type: 2 shows the
	 * quiet-hour range, e.g. 22:00 - 08:00 免打扰, 1 shows on, anything else shows off.
	 */
	private void refreshWorksRemindText() {
		if (appContext.isUserLogged()) {
			if (worksUpdateRemindLayout.getVisibility() == View.GONE) {
				worksUpdateRemindLayout.setVisibility(View.VISIBLE);
			}
			if (appContext.getBookNoticeType() == 2) {
				worksUpdateRemindText.setText(appContext.getDndStart() + " - " + appContext.getDndEnd() + " 免打扰");
			} else if (appContext.getBookNoticeType() == 1) {
				worksUpdateRemindText.setText("已开启");
			} else {
				worksUpdateRemindText.setText("已关闭");
			}
		} else {
			if (worksUpdateRemindLayout.getVisibility() == View.VISIBLE) {
				worksUpdateRemindLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 将秒数格式化为 HH:mm，-1 原样返回
	 */
	private String formatDndTime(long dnd) {
		String h, m;
		// -1 is kept as the literal string -1 instead of being formatted as a time.
		if (dnd == -1) {
			return "-1";
		}
		
		// Seconds within the minute are dropped: 3661 gives mm = 61 / 60 = 1 and hh = (3661 - 60)
		// / 3600 = 1, formatted as 01:01.
		long mm = (dnd % 3600) / 60;
		long hh = (dnd - mm * 60) / 3600;
		
		// Each part is padded to two digits, e.g. 9 hours and 5 minutes gives 09:05.
		if (hh < 10) h = "0" + hh;
		else h = "" + hh;
		
		if (mm < 10) m = ":0" + mm;
		else m = ":" + mm;
		
		return h + m;
	}
	
	
	/**
	 * 如果华为登陆者，尝试调用华为注销接口
	 * */
	private void signOutHuawei() {
		AppContext appContext = AppUtils.getAppContext(this);
		// Both the app channel and the stored third-party login source must equal huawei; only
		// then is the HMS sign-out sent with the pay helper's client.
		if (!TextUtils.isEmpty(appContext.getChannel())
				&& appContext.getChannel().equals("huawei")) {
			Map<String, String> info = ThirdPartyLoginRequest.getPlatformInfo(this);
			if (info != null && info.containsKey("platform_from")) {
				String fromWhere = info.get("platform_from");

				if (!TextUtils.isEmpty(fromWhere)
						&& fromWhere.equals("huawei")) {
					 HuaweiPayManager payHelper = appContext.getPayHelper();
					 HuaweiSignOutHelper signOutHelper = new HuaweiSignOutHelper(
							new SignOutCallback() {
								@Override
								public void onSignOutResult(int result_code,
										SignOutResult result) {
									// The sign-out outcome is only logged; the logout handler does
									// not wait for it.
									Logger.log("华为--------", result_code + ":注销状态");
								}
							});
					signOutHelper.signOut(-1, payHelper.getClient());
				}
			}
		}

	}

	/**
	 * Holds the down_path key written by the download-path dialog; assigned in onCreate when not
	 * already set.
	 */
	private SharedPreferences preferences;
	LinearLayout disclaimerLayout;
	private LinearLayout worksUpdateRemindLayout;
	private TextView worksUpdateRemindText;
	private CheckBox danmaCheckBox;
	private View bookUpdateView;
	private View networkSettingView;
	private View downloadSettingView;
	private View valueSettingView;
	private View danmaSettingView;
	private View adviceReportView;
	private View softwareUpdateView;
	private View autoLockView;
	private View aboutUsView;
	private View autoChangeView;
	private View wifiQualityView;
	private TextView wifiQualityText;
	private View mobileQualityView;
	private TextView mobileQualityText;
	/**
	 * Names loaded from R.array.pic_quality and shared by both quality dialogs; stored quality
	 * values are indexes into this array.
	 */
	private String[] picQualityNames;
	private PromptSelectTextDialog wifiQualityDialog;
	private PromptSelectTextDialog mobileQualityDialog;
	private WiperSwitch bookUpdateHintSwitch;

	CheckBox indianaCheckBox;
	private CheckBox valueCheckBox;

}
