/*
 * Settings screen for collection-update reminders, with a master switch, a do-not-disturb switch
 * and a start/end time row. onCreate binds the views, sets both switches from the notice type
 * stored in AppContext, and only then attaches listeners, so the startup state fires no tracking
 * events. The switches cascade: the master switch shows or hides the do-not-disturb row, and that
 * switch shows or hides the time row. Tapping the time row opens DontDisturbActivity for a result,
 * and the returned times are written into the two text views. Pressing back writes the choices to
 * preferences, posts them to the server and finishes with RESULT_OK.
 */
package cn.qualelor.cartoon.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.util2.GsonUtils;
import cn.qualelor.cartoon.ui.collect.CollectFragment;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import okhttp3.Call;

/**
 * 
 * 作品更新提醒（收藏更新提醒）
 */
public class WorksUpdataRemindActivity extends BaseActivity implements
		OnClickListener {

	private CheckBox remindCheckBox = null;// 作品更新开关
	private RelativeLayout backLayout = null;
	private LinearLayout dontDisturbLayout;
	private CheckBox dontDisturbCheckBox = null;

	private LinearLayout timeLayout;// 时间段
	private TextView timeFromText = null;
	private TextView timeToText = null;

	private boolean remindEnabled = true;// 提醒总开关--默认打开
	private boolean dontDisturbEnabled = true;// 勿扰开关--默认打开
	/**
	 * Set once the stored start and end times have been copied into the text views. After that,
	 * toggling do-not-disturb off and on keeps the times picked in DontDisturbActivity instead of
	 * reloading the stored ones.
	 */
	private boolean dndTimesLoaded = false;

	private AppContext appContext = null;
	private EventTracker2 tracker = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	 		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_works_updata_remind);
		tracker = new EventTracker2(this);
		initViews();
		initState();
		initListeners();
	
	}
	
	private void initViews() {
		backLayout = (RelativeLayout) findViewById(R.id.back_layout);
		remindCheckBox = (CheckBox) findViewById(R.id.works_updata_remind_cb);
		dontDisturbLayout = (LinearLayout) findViewById(R.id.dont_disturb_ll);
		dontDisturbCheckBox = (CheckBox) findViewById(R.id.dont_disturb_cb);
		timeLayout = (LinearLayout) findViewById(R.id.time_ll);
		timeFromText = (TextView) findViewById(R.id.time_from_tv);
		timeToText = (TextView) findViewById(R.id.time_to_tv);
	}
	
	private void initState() {
		appContext = AppContext.getInstance();
		// The stored notice type maps as follows: 0 means reminders are off, 1 means on without
		// do-not-disturb, and any other value means on with it. These match the "0", "1" and "2"
		// that saveSettings writes. For type 0, dontDisturbEnabled keeps its default of true, but
		// its row stays hidden.
		if (appContext.getBookNoticeType() == 0) {
			remindEnabled = false;
			remindCheckBox.setChecked(remindEnabled);
			updateRemindViews(remindEnabled);
		} else {
			remindEnabled = true;
			if(appContext.getBookNoticeType() == 1){
				dontDisturbEnabled = false;
			}else{
				dontDisturbEnabled = true;
			}
			 
			// The listeners are not attached yet, so setChecked triggers nothing here;
			// updateRemindViews is called explicitly to lay out the rows.
			remindCheckBox.setChecked(remindEnabled);
			updateRemindViews(remindEnabled);
		}
	}
	
	private void initListeners() {
		backLayout.setOnClickListener(this);
		timeLayout.setOnClickListener(this);
		remindCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Only switching off is tracked. Switching on just records the flag and
						// rebuilds the dependent rows.
						remindEnabled = isChecked;

						if (!isChecked) {
							if (tracker != null) {
								tracker.trackSettingEvent("设置收藏更新_关", 582);
							}
						}

						updateRemindViews(isChecked);
					}
				});
		dontDisturbCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						dontDisturbEnabled = isChecked;

						if (!isChecked) {
							if (tracker != null) {
								tracker.trackSettingEvent("设置免打扰时段_关", 583);
							}
						}

						updateDndViews(isChecked);
					}
				});
	}
	
	/**
	 * 
	 * 提醒总开关开或者打开视图
	 */
	private void updateRemindViews(boolean isChecked) {
		if (isChecked) {
			if (dontDisturbLayout.getVisibility() == View.GONE) {
				dontDisturbLayout.setVisibility(View.VISIBLE);
			}
			// setChecked only fires the do-not-disturb listener when the state actually changes.
			// The explicit updateDndViews call covers the case where it does not change, so the
			// time row still matches the flag.
			dontDisturbCheckBox.setChecked(dontDisturbEnabled);
			updateDndViews(dontDisturbEnabled);
		} else {
			if (dontDisturbLayout.getVisibility() == View.VISIBLE) {
				dontDisturbLayout.setVisibility(View.GONE);
			}

			// The time row is a separate view, so it is hidden here as well. Hiding only the
			// do-not-disturb row would leave the times visible under a disabled master switch.
			if (timeLayout.getVisibility() == View.VISIBLE) {
				timeLayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * 
	 * 勿扰开关打开或者关闭视图
	 */
	private void updateDndViews(boolean isChecked) {
		if (isChecked) {
			if (timeLayout.getVisibility() == View.GONE) {
				timeLayout.setVisibility(View.VISIBLE);
			}
 
			if (!dndTimesLoaded) {
				timeFromText.setText(appContext.getDndStart());
				timeToText.setText(appContext.getDndEnd());
				dndTimesLoaded = true;
			}

		 
		} else {

			if (timeLayout.getVisibility() == View.VISIBLE) {
				timeLayout.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_layout:
			// The flag on CollectFragment is raised before saving. saveSettings returns early when
			// there is no network and writes nothing, yet the page still finishes with RESULT_OK.
			CollectFragment.needRefresh=true;
			saveSettings();
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.time_ll:
			Intent timeSetIntent = new Intent(this, DontDisturbActivity.class);
			
			try {
				timeSetIntent.putExtra("startTime", timeFromText.getText().toString());
				timeSetIntent.putExtra("endTime", timeToText.getText().toString());
			} catch (Exception e) {
			}

			// Request code 1. The picker receives the current texts under "startTime" and
			// "endTime" and is read back by the same keys in onActivityResult.
			startActivityForResult(timeSetIntent, 1);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled picker, or a result without data, leaves the shown times unchanged. The
		// result handler does not check the request code.
		if (resultCode == Activity.RESULT_OK && data != null) {
			String startTime = data.getStringExtra("startTime");
			String endTime = data.getStringExtra("endTime");

	 
			timeFromText.setText(startTime);
			timeToText.setText(endTime);
		}
	}
	 
 
	private void saveSettings() {
		if (!appContext.isNetworkConnected()) {
			AppUtils.showToast(WorksUpdataRemindActivity.this,"网络连接失败，请检查网络设置", Toast.LENGTH_SHORT);
			return;
		}
		String startTimeText = timeFromText.getText().toString();
		String endTimeText = timeToText.getText().toString();
		// The server gets seconds since midnight, while preferences keep the raw time text. An
		// empty text becomes -1 (see parseTimeToSeconds).
		final long dndst_start = parseTimeToSeconds(startTimeText);
		final long dndst_end = parseTimeToSeconds(endTimeText);
		String bookNoticeType = "";
		// Examples: master on with do-not-disturb off gives "1"; both on gives "2"; master off
		// gives "0" whatever the do-not-disturb box shows.
		bookNoticeType = remindCheckBox.isChecked() ? (dontDisturbCheckBox.isChecked() ? "2" : "1") : "0";
	 
		final String value = bookNoticeType;
		// Preferences are written before the request, so the local setting is kept even when the
		// server call fails.
		appContext.putPreference("book_notice", value.toString());
		appContext.putPreference("dndst_start", String.valueOf(startTimeText));
		appContext.putPreference("dndst_end", String.valueOf(endTimeText));
		// 请求服务器
		HttpClient.post().url(ApiUrls.SET_BOOK_NOTICE)
				.addParam("userid", String.valueOf(appContext.getUserId()))
				.addParam("book_notice", value)
				.addParam("dndst_start", String.valueOf(dndst_start))
				.addParam("dndst_end", String.valueOf(dndst_end)).sign(true, "").build()
				.execute(new ResultCallback2() {
					@Override
					public void onResponse(Object response, int id) {
						handleResponse((String) response, id);
					}

					@Override
					public void onError(Call request, Exception e, int id) {
						AppUtils.showToast(WorksUpdataRemindActivity.this,
								"设置失败  e=" + e.toString(), Toast.LENGTH_SHORT);
					}

					// Success means only a response that parses into a bean with code 0. A null
					// body, an unparseable body or any other code shows the failure toast.
					public void handleResponse(String response, int id) {
						if (response != null) {
							BaseBean bean = GsonUtils.fromJsonToBean(response,
									null);
							if (bean != null) {
								if (bean.getCode() == 0) {
									return;
								}
							}
						}
						AppUtils.showToast(WorksUpdataRemindActivity.this,
								"设置失败", Toast.LENGTH_SHORT);
					}
				});

	}
	
	/**
	 * Turns "H:M" text into seconds. For example, "22:30" gives 22*3600 + 30*60 = 81000. Empty
	 * text or "-1" gives -1, and text without exactly one colon gives 0. A non-numeric part throws
	 * NumberFormatException from Integer.parseInt.
	 */
	public long parseTimeToSeconds(String time) {
		long timeInSeconds = -1;
		if (TextUtils.isEmpty(time)) {
			return timeInSeconds;
		}
		if (time.equals("-1")) {
			return -1;
		}
		String[] times = time.split(":");
		int hour = 0;
		int minute = 0;
		if (times.length == 2) {

			hour = Integer.parseInt(times[0]);
			minute = Integer.parseInt(times[1]);
		}
		timeInSeconds = 0 + minute * 60 + hour * 60 * 60;
		return timeInSeconds;
	}
}
