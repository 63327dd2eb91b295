/*
 * Base screen that ties each activity's lifecycle to app-wide services. It pushes itself onto the
 * shared ActivityStack on create and pops itself on destroy. It forwards every lifecycle step to
 * the LinkedME instance. While resumed, it reports `pageName` to the stats helpers and runs an
 * ApiClient2 watcher that calls back into this class as its home-key listener.
 */
package cn.qualelor.cartoon.tiaoman;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api.ApiClient2;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.umeng.UmengAccountHelper;
import cn.qualelor.cartoon.umeng.UmengEventStats;
import cn.qualelor.cartoon.umeng.UmengPageStats;

public class BaseActivity extends FragmentActivity implements ApiClient2.HomeKeyListener {
	private AppContext appContext;
	protected Activity activity;
	private ApiClient2 apiClient;
	/**
	 * Label sent to the stats helpers in onResume and onPause; subclasses must call setPageName
	 * before onResume for the new label to be used.
	 */
	protected String pageName = "BaseActivity";

	@Override
	protected void onCreate(Bundle bundle) {
		com.microquation.linkedme.android.LinkedME.getInstance().onActivityCreated(this);
		super.onCreate(bundle);
		activity = this;
		ActivityStack.getInstance().push(this);
		appContext = AppContext.getInstance();
		UmengAccountHelper.init(appContext);
	}

	protected void setPageName(String name) {
		pageName = name;
	}

	@Override
	protected void onDestroy() {
		com.microquation.linkedme.android.LinkedME.getInstance().onActivityDestroyed(this);
		super.onDestroy();
		AppUtils.releaseActivity(BaseActivity.this);
		ActivityStack.getInstance().pop(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Runs the subclass hook for every key code, then falls through to the default handling,
		// so Back still finishes the activity.
		onKeyPressed();
		return super.onKeyDown(keyCode, event);
	}

	protected void onKeyPressed() {

	}

	@Override
	protected void onStart() {
		com.microquation.linkedme.android.LinkedME.getInstance().onActivityStarted(this);
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStop() {
		com.microquation.linkedme.android.LinkedME.getInstance().onActivityStopped(this);
		super.onStop();
	}

	@Override
	protected void onResume() {
		com.microquation.linkedme.android.LinkedME.getInstance().onActivityResumed(this);
		super.onResume();
		UmengPageStats.onResume(appContext, pageName);
		UmengAccountHelper.onResume(appContext, pageName);
		// A fresh client is built on each resume; onPause stops and detaches it, which relies on
		// onResume always having run first.
		apiClient = new ApiClient2(appContext);
		apiClient.setHomeKeyListener(this);
		apiClient.startWatch();
	}

	@Override
	protected void onPause() {
		com.microquation.linkedme.android.LinkedME.getInstance().onActivityPaused(this);
		super.onPause();
		UmengPageStats.onPause(appContext, pageName);
		UmengEventStats.onPause(appContext, pageName);
		apiClient.setHomeKeyListener(null);
		apiClient.stopWatch();
	}

	@Override
	public void onHomePressed() {
		((AppContext) getApplicationContext()).timerHandler.removeMessages(1000);
	}

	@Override
	public void onHomeLongPressed() {

	}
}
