/*
 * Builds the settings screen: onCreate finds each widget, builds a storage-location dialog from
 * the writable volumes, wires rows that flip their check box or open other screens, then calls
 * initSettingViews, and only after that loads the stored values from AppContext into the widgets.
 * Each check box change listener writes its value straight back to AppContext, except the square
 * comment box, which goes through updatePushSetting and is put back by onPushSettingFailed when
 * the server call fails. The shared revertingSquareComment flag keeps that revert from sending
 * another request. Choosing a storage location rewrites the global AppPaths roots before the files
 * are moved on a background thread.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.AppPaths;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.PathAdapter;
import cn.qualelor.cartoon.api.ApiCacheCleaner;
import cn.qualelor.cartoon.api.ApiDataCleaner;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.loader.LogoutRequest;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.umeng.SocialEventTracker;
import cn.qualelor.cartoon.umeng.SocialStatistics;
import cn.qualelor.cartoon.umeng.UmengAgent;
import cn.qualelor.cartoon.update.UpdateChecker;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.util.FileUtils;
import cn.qualelor.cartoon.widget.ReportDialog;
import cn.qualelor.cartoon.widget.WiperSwitch;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SoftwareSettingsActivity extends BaseActivity {
	private AppContext appContext;
	private View backLayout;
	LinearLayout downloadPathRow;
	CheckBox indianaSettingBox;
	LinearLayout disclaimerRow;
	private TextView titleText;
	private WiperSwitch bookUpdateHintSwitch;
	private View bookUpdateRow;
	private View networkSettingRow;
	private CheckBox networkSettingBox;
	private View downloadSettingRow;
	private CheckBox downloadSettingBox;
	private View valueSettingRow;
	private View danmaSettingRow;
	private CheckBox valueSettingBox;
	private CheckBox danmaSettingBox;
	private RequestQueue requestQueue;
	private View squareCommentRow;
	private CheckBox squareCommentBox;
	/**
	 * True only while onPushSettingFailed resets the square comment box, so that box's change
	 * listener skips the server call for that programmatic change.
	 */
	private boolean revertingSquareComment;
	private View adviceReportRow;
	private View cacheClearRow;
	private View softwareUpdateRow;
	private View aboutUsRow;
	private TextView autoChangeText;
	private View autoChangeRow;
	private View autoLockRow;

	/**
	 * Labels for the auto-change dialog; their indexes 0, 1 and 2 match the 5, 10 and 15 second
	 * values mapped in the autoChangeRow click handler.
	 */
	private static final String[] timeOptions = new String[] { "5秒", "10秒",
			"15秒" };
	/**
	 * Created on the first auto-change click and reused afterwards, with only its checked index
	 * refreshed on later opens.
	 */
	private ReportDialog autoChangeDialog;
	private Button logoutButton;
	private View wifiQualityRow;
	private TextView wifiQualityText;
	private ReportDialog wifiQualityDialog;
	private ReportDialog mobileQualityDialog;
	private View mobileQualityRow;
	private TextView mobileQualityText;
	/**
	 * Loaded from the pic_quality array resource in initSettingViews; a stored WiFi or mobile
	 * quality is an index into it.
	 */
	private String[] qualityOptions;
	/**
	 * Created lazily on the first update click, so later clicks reuse the same checker and
	 * listener.
	 */
	private UpdateChecker updateChecker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trackPage("SoftwareSettingsActivity");
		setContentView(R.layout.softwaresettings);
		// Queue owned by this screen and used by updatePushSetting for the push request.
		requestQueue = new RequestQueue(this);
		backLayout = this.findViewById(R.id.back_layout);
		titleText = (TextView) this.findViewById(R.id.title_txt);
		appContext = AppUtils.getAppContext(this);

		bookUpdateHintSwitch = (WiperSwitch) this
				.findViewById(R.id.book_updatehint);
		networkSettingBox = (CheckBox) findViewById(R.id.network_setting);
		downloadSettingBox = (CheckBox) findViewById(R.id.download_setting);
		danmaSettingBox = (CheckBox) findViewById(R.id.danma_setting);
		indianaSettingBox = (CheckBox) findViewById(R.id.indiana_setting);

		// The dialog listener below captures this list, so a selected position indexes the same
		// paths the adapter shows.
		final ArrayList<String> paths = listWritableStoragePaths(this);
		PathAdapter storagePathAdapter = new PathAdapter(this, paths);
		final ReportDialog pathDialog = new ReportDialog(this, -1,
				storagePathAdapter, new ReportDialog.ReportListener() {
					@Override
					public void onSelect(int position) {
						// With a single volume there is nothing to switch to, and choosing the
						// root already in use does nothing.
						if (paths.size() > 1) {
							String oldPath = AppPaths.storagePath;
							String currentPath = paths.get(position);
							if (!oldPath.equals(currentPath)) {
								// The globals change before the move starts, so code reading
								// AppPaths during the copy already sees the new root.
								AppPaths.storagePath = currentPath;
								// For an old root of /storage/a this gives
								// /storage/a/ksPhone/uploadfile/cartoon/, and the new path is the
								// same tail under the chosen root.
								final String oldUploadPath = oldPath
										+ File.separator + "ksPhone"
										+ File.separator + "uploadfile"
										+ File.separator + "cartoon"
										+ File.separator;
								final String newUploadPath = AppPaths.storagePath
										+ File.separator
										+ "ksPhone"
										+ File.separator
										+ "uploadfile"
										+ File.separator
										+ "cartoon" + File.separator;

								final String oldBookPath = oldPath
										+ File.separator + "ksPhone"
										+ File.separator + "books"
										+ File.separator;
								AppPaths.booksPath = AppPaths.storagePath
										+ File.separator + "ksPhone"
										+ File.separator + "books"
										+ File.separator;

								// Only the upload target folder is created up front.
								File newUploadFile = new File(newUploadPath);
								if (!newUploadFile.exists()) {
									newUploadFile.mkdirs();
								}
								// Move uploads and books to the new storage root; old folders are deleted only after a successful copy
								new Thread() {
									@Override
									public void run() {
										int result = FileUtils.copyFolder(
												oldUploadPath, newUploadPath);
										// copyFolder returning 0 counts as success; any other
										// value leaves the old upload folder in place.
										if (result == 0) {
											File oldFile = new File(
													oldUploadPath);
											FileUtils.deleteFile(oldFile);
										}
										// The books copy runs even when the upload copy failed;
										// each folder is deleted or kept on its own result.
										int bookResult = FileUtils.copyFolder(
												oldBookPath,
												AppPaths.booksPath);
										if (bookResult == 0) {
											File oldFile = new File(oldBookPath);
											FileUtils.deleteFile(oldFile);
										}
									}
								}.start();
							}
						}
					}

					@Override
					public void onCancel() {

					}
				});
		disclaimerRow = (LinearLayout) this.findViewById(R.id.ll_bhsm);
		disclaimerRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent mIntent = new Intent(SoftwareSettingsActivity.this,
						AgreementWebActivity.class);
				// The agreement screen receives the page address and its title through these two
				// extras.
				mIntent.putExtra("url", ApiUrls2.PRIVACY_URL);
				mIntent.putExtra("title", getResources().getString(R.string.bhsm));
				AppUtils.startActivity(SoftwareSettingsActivity.this,
						AdvertiseWebActivity.class, mIntent);
			}
		});
		
		downloadPathRow = (LinearLayout) this
				.findViewById(R.id.ll_downloadpath);
		downloadPathRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pathDialog.show();
			}
		});

		autoLockRow = findViewById(R.id.ll_autolock);
		autoLockRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AppUtils.startActivity(SoftwareSettingsActivity.this,
						AutoLockActivity.class);
			}
		});

		// Build.VERSION.SDK is the API level as a string; on level 19 the storage-location row is
		// hidden, so the path dialog cannot be opened.
		if (Integer.valueOf(Build.VERSION.SDK) == 19) {
			downloadPathRow.setVisibility(View.GONE);
		}

		valueSettingBox = (CheckBox) findViewById(R.id.value_setting);

		squareCommentBox = (CheckBox) this
				.findViewById(R.id.square_comment_setting);

		// Each of these rows only flips its widget; the value is saved by the change listeners set
		// in initSettingViews, so a row tap and a direct tap on the box behave alike.
		bookUpdateRow = findViewById(R.id.bookcartoon_update);
		bookUpdateRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				boolean check = bookUpdateHintSwitch.getChecked();
				bookUpdateHintSwitch.setChecked(!check);
			}
		});

		networkSettingRow = findViewById(R.id.networksetting);
		networkSettingRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean check = networkSettingBox.isChecked();
				networkSettingBox.setChecked(!check);
			}
		});

		downloadSettingRow = findViewById(R.id.downloadsetting);
		downloadSettingRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean check = downloadSettingBox.isChecked();
				downloadSettingBox.setChecked(!check);
			}
		});

		valueSettingRow = findViewById(R.id.valuesetting);
		valueSettingRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean check = valueSettingBox.isChecked();
				valueSettingBox.setChecked(!check);
			}
		});

		squareCommentRow = findViewById(R.id.squarecommentsetting);
		squareCommentRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean check = squareCommentBox.isChecked();
				squareCommentBox.setChecked(!check);
			}
		});

		danmaSettingRow = findViewById(R.id.danmasetting);
		danmaSettingRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean check = danmaSettingBox.isChecked();
				danmaSettingBox.setChecked(!check);
			}
		});

		adviceReportRow = findViewById(R.id.advice_report);
		adviceReportRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppUtils.startActivity(SoftwareSettingsActivity.this,
						ReportActivity.class);
			}
		});

		// Runs on the UI thread: image pipeline caches, app data, the cache manager, analytics
		// data and API caches are cleared, then the cache and image folders under AppPaths are
		// deleted when present, and the toast follows without checking any result.
		cacheClearRow = findViewById(R.id.cache_clear);
		cacheClearRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ImagePipeline imagePipeline = Fresco.getImagePipeline();
				imagePipeline.clearMemoryCaches();
				imagePipeline.clearDiskCaches();
				AppContext appContext = AppUtils
						.getAppContext(SoftwareSettingsActivity.this);
				AppContext.clearAppData(SoftwareSettingsActivity.this);
				appContext.getCacheManager().clearMemory();
				appContext.getCacheManager().clearDisk();
				UmengAgent.clear(SoftwareSettingsActivity.this);
				ApiCacheCleaner.clean(appContext.getApiRequest());
				ApiDataCleaner.clean(appContext.getApiRequest());
				appContext.getApiRequest().clearCache();
				File dataF = new File(AppPaths.cachePath);
				if (dataF.exists()) {
					FileUtils.deleteFile(dataF);
				}
				File imageF = new File(AppPaths.imagePath);
				if (imageF.exists()) {
					FileUtils.deleteFile(imageF);
				}
				AppUtils.showToast(SoftwareSettingsActivity.this, "清理缓存成功");
			}
		});

		softwareUpdateRow = findViewById(R.id.softwareupdate);
		softwareUpdateRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppContext appContex = AppUtils
						.getAppContext(SoftwareSettingsActivity.this);
				// A missing AppContext does not block the check; only a network known to be
				// disconnected stops it with a toast.
				if (appContex != null && !appContex.isNetworkConnected()) {
					AppUtils.showToast(SoftwareSettingsActivity.this,
							R.string.network_not_connected);
					return;
				}
				if (updateChecker == null) {
					updateChecker = new UpdateChecker(SoftwareSettingsActivity.this);
					updateChecker
							.setUpdateListener(new UpdateChecker.UpdateListener() {
								@Override
								public void onStart() {
								}

								@Override
								public void onAlreadyNewest() {
									AppUtils.showToast(
											SoftwareSettingsActivity.this,
											R.string.already_new_version);
								}

								@Override
								public void onDownloadStart() {

								}

								@Override
								public void onDownloadFailed() {
									AppUtils.showToast(
											SoftwareSettingsActivity.this,
											R.string.down_version_failed);
								}

								@Override
								public void onUpdating() {
									AppUtils.showToast(
											SoftwareSettingsActivity.this,
											R.string.update_oping);
								}
							});
				}
				updateChecker.check();
			}
		});

		aboutUsRow = findViewById(R.id.aboutus);
		aboutUsRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppUtils.startActivity(SoftwareSettingsActivity.this,
						AboutActivity.class);
			}
		});

		autoChangeText = (TextView) findViewById(R.id.autochange_txt);
		autoChangeRow = findViewById(R.id.autochangesetting);

		logoutButton = (Button) findViewById(R.id.logout_btn);
		wifiQualityRow = findViewById(R.id.wifi_quality_settings);
		wifiQualityText = (TextView) findViewById(R.id.wifi_quality_txt);
		mobileQualityRow = findViewById(R.id.mobile_quality_settings);
		mobileQualityText = (TextView) findViewById(R.id.mobile_quality_txt);

		// Must run before the stored values are applied below, since it attaches the change
		// listeners and fills qualityOptions.
		initSettingViews();

		boolean bookUpdate = appContext.isBookUpdateHint();
		bookUpdateHintSwitch.setChecked(bookUpdate);

		boolean downloadStatus = appContext.isDownloadSetting();
		downloadSettingBox.setChecked(downloadStatus);

		boolean networkSetting = appContext.isNetworkSetting();
		networkSettingBox.setChecked(networkSetting);

		boolean valueSetting = appContext.isValueSetting();
		valueSettingBox.setChecked(valueSetting);

		// CheckBox.setChecked calls the listener attached in initSettingViews when the state
		// actually changes, so a stored true here goes through updatePushSetting and sends a push
		// request.
		boolean squareSetting = appContext.isSquareComment();
		squareCommentBox.setChecked(squareSetting);

		boolean danmaSetting = appContext.isDanmaSetting();
		danmaSettingBox.setChecked(danmaSetting);

		// The label is built from the stored number, so 10 shows as "10秒".
		int seconds = appContext.getAutoChangeSeconds();
		autoChangeText.setText(seconds + "秒");

	}

	// Collects the writable storage volume roots through the hidden StorageManager API
	static private ArrayList<String> listWritableStoragePaths(Context context) {
		ArrayList<String> paths = new ArrayList<String>();
		StorageManager storageManager = (StorageManager) context
				.getSystemService(Context.STORAGE_SERVICE);
		try {
			Class<?> c;

			c = Class.forName("android.os.storage.StorageVolume");

			Method getVolumeList = storageManager.getClass().getMethod(
					"getVolumeList", new Class[] {});
			Method getPath = c.getMethod("getPath", new Class[] {});
			Object invoke = getVolumeList.invoke(storageManager, new Object[] {});
			// getVolumeList returns an array of StorageVolume, read through
			// java.lang.reflect.Array because that type is not referenced directly.
			final int length = Array.getLength(invoke);
			for (int i = 0; i < length; i++) {
				Object storageVolumeElement = Array.get(invoke, i);
				String path = (String) getPath.invoke(storageVolumeElement,
						new Object[] {});
				File file = new File(path);
				// Only directories this process can write are kept; other volumes are skipped.
				if (file.isDirectory() && file.canWrite()) {
					paths.add(file.getAbsolutePath());
				}
				// The return sits on the last index, so an empty volume list never reaches it and
				// falls through to null, as does any reflective failure caught below.
				if (i == length - 1) {
					return paths;
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Attaches the back, logout and change listeners and the auto-change and quality dialogs, and
	 * shows the stored quality labels; onCreate calls it before loading the other stored values.
	 */
	public void initSettingViews() {

		backLayout.setOnClickListener(AppUtils.getBackClickListener(this));

		titleText.setText(R.string.setting_text);

		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing when not logged in. The user id is read before clearLoginInfo wipes
				// the login, and that saved id goes to the logout request and the statistics
				// before the screen closes.
				if (appContext.isLogin()) {
					int userId = appContext.getUserId();
					appContext.clearLoginInfo();
					LogoutRequest request = new LogoutRequest(context, userId);
					request.setCallback(requestCallback);
					request.execute();
					SocialStatistics.recordLogout(appContext, userId);
					SocialEventTracker.trackLogout();
					AppUtils.showToast(SoftwareSettingsActivity.this,
							"退出登录成功");
					CollectLoader.clearLocal(context);
					finish();
				}
			}
		});

		if (appContext.isLogin()) {
			logoutButton.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the button's space in the layout, unlike GONE.
			logoutButton.setVisibility(View.INVISIBLE);
		}

		bookUpdateHintSwitch
				.setOnChangedListener(new WiperSwitch.OnChangedListener() {
					@Override
					public void onChanged(WiperSwitch wiperSwitch,
							boolean checkState) {
						appContext.setBookUpdateHint(checkState);
					}
				});

		networkSettingBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						appContext.setNetworkSetting(isChecked);
					}
				});

		downloadSettingBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						appContext.setDownloadSetting(isChecked);
					}
				});

		danmaSettingBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						appContext.setDanmaSetting(isChecked);
					}
				});
				
		indianaSettingBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
			}
		});

		valueSettingBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						appContext.setValueSetting(isChecked);
					}
				});

		squareCommentBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Skips the server call while onPushSettingFailed restores the previous
						// state.
						if (!revertingSquareComment) {
							updatePushSetting(isChecked);
						}
					}
				});

		autoChangeRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int seconds = appContext.getAutoChangeSeconds();
				// Maps stored seconds to a dialog index: 10 gives 1, 15 gives 2, and 5 or any
				// other value gives 0.
				int checkedIndex = 0;
				if (seconds == 10) {
					checkedIndex = 1;
				} else if (seconds == 15) {
					checkedIndex = 2;
				}

				// The dialog is built once; later opens only move its checked index to the stored
				// value.
				if (autoChangeDialog == null) {
					autoChangeDialog = new ReportDialog(
							SoftwareSettingsActivity.this, checkedIndex,
							timeOptions, new ReportDialog.ReportListener() {
								@Override
								public void onSelect(int position) {
									// Reverse mapping: position 2 stores 15 and shows "15秒",
									// position 1 stores 10, and any other position stores 5.
									int time = 5;
									if (position == 1) {
										time = 10;
									} else if (position == 2) {
										time = 15;
									}
									appContext.setAutoChangeSeconds(time);
									autoChangeText.setText(time + "秒");
								}

								@Override
								public void onCancel() {
								}
							});
				} else {
					autoChangeDialog.setCheckedIndex(checkedIndex);
				}
				autoChangeDialog.show();
			}
		});

		wifiQualityRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The stored quality is used directly as the dialog's checked index.
				int checkedIndex = appContext.getWifiQuality();
				if (wifiQualityDialog == null) {
					wifiQualityDialog = new ReportDialog(context, checkedIndex,
							qualityOptions, new ReportDialog.ReportListener() {
								@Override
								public void onSelect(int position) {
									// qualityOptions is read at selection time; it is set further
									// down in this method, before any click can reach here.
									wifiQualityText
											.setText(qualityOptions[position]);
									appContext.setWifiQuality(position);
								}

								@Override
								public void onCancel() {
								}
							});
					wifiQualityDialog.setTitleRes(R.string.wifi_quality_txt);
				} else {
					wifiQualityDialog.setCheckedIndex(checkedIndex);
				}
				wifiQualityDialog.show();
			}
		});
		// Loaded here so the labels below can be filled; the click handlers above only read it
		// later.
		qualityOptions = getResources().getStringArray(R.array.pic_quality);
		int Length = qualityOptions.length;
		int wifiQuality = appContext.getWifiQuality();
		// Only an index in [0, length) is shown as stored; anything else, such as -1, shows option
		// 2, so the array needs at least three entries.
		if (wifiQuality > -1 && wifiQuality < Length) {
			wifiQualityText.setText(qualityOptions[wifiQuality]);
		} else {
			wifiQualityText.setText(qualityOptions[2]);
		}

		mobileQualityRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int checkedIndex = appContext.getMobileQuality();
				if (mobileQualityDialog == null) {
					mobileQualityDialog = new ReportDialog(context, checkedIndex,
							qualityOptions, new ReportDialog.ReportListener() {
								@Override
								public void onSelect(int position) {
									mobileQualityText
											.setText(qualityOptions[position]);
									appContext.setMobileQuality(position);
								}

								@Override
								public void onCancel() {
								}
							});
					mobileQualityDialog.setTitleRes(R.string.mobile_quality_txt);
				} else {
					mobileQualityDialog.setCheckedIndex(checkedIndex);
				}
				mobileQualityDialog.show();
			}
		});
		// Same range rule as for WiFi: with a three-item array, a stored 3 falls back to showing
		// option 2.
		int mobileQuality = appContext.getMobileQuality();
		if (mobileQuality > -1 && mobileQuality < Length) {
			mobileQualityText.setText(qualityOptions[mobileQuality]);
		} else {
			mobileQualityText.setText(qualityOptions[2]);
		}
	}

	/**
	 * Sends the push flag to the server. On failure the stored push setting keeps its old value,
	 * the check box is put back to it and the user is told.
	 */
	public void updatePushSetting(final boolean pushSetting) {
		// ui and ui_id are sent as 0 on every call; push is 1 when enabled and 0 otherwise, next
		// to the current user id.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ui", 0);
		params.put("ui_id", 0);
		params.put("userid", AppUtils.getAppContext(this).getUserId());
		params.put("push", (pushSetting) ? 1 : 0);
		// The response is parsed as BaseBean, but its contents are not read; success alone updates
		// the stored setting.
		Type type = new TypeToken<BaseBean>() {
		}.getType();
		HttpRequest2 request = new HttpRequest2(requestQueue, this,
				ApiUrls2.PUSH_SETTING_URL, 2, params,
				type, false, new HttpRequest2.HttpCallback() {

					@Override
					public void onHttpError(HttpResponse responseInfo) {
						// HTTP errors and request errors go through the same revert path.
						onPushSettingFailed(pushSetting);
					}

					@Override
					public void onRequestError(RequestError error) {
						onPushSettingFailed(pushSetting);
					}

					@Override
					public void onSuccess(Object response, String message,
							int status, int isHit, int page) {
						appContext.setPushSetting(pushSetting);
					}
				});
		request.setPriority(1);
		request.execute();
	}

	/**
	 * Restores the box to its value before the toggle: a failed request to enable (true) sets it
	 * back to unchecked. The flag is raised around setChecked so the change listener does not send
	 * a new request.
	 */
	private void onPushSettingFailed(boolean pushSetting) {
		revertingSquareComment = true;
		squareCommentBox.setChecked(!pushSetting);
		revertingSquareComment = false;
		AppUtils.showToast(this, "设置失败");
	}
}
