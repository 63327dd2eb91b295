/*
 * Base for the app's activities that handles shared lifecycle work: deep-link SDK lifecycle calls,
 * page and account statistics, screen brightness and home-key watching. onCreate applies
 * brightness, registers a receiver that reapplies it on the "changeBrightness" broadcast, and adds
 * the activity to ActivityStack; onDestroy undoes each of these. A new home-key watcher is created
 * and started on every resume and stopped on every pause, so onPause relies on onResume having run
 * first.
 */
package cn.qualelor.cartoon.ui.base;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.api.ApiClient2;
import cn.qualelor.cartoon.service.BrightnessReceiver;
import cn.qualelor.cartoon.umeng.UmengAccountHelper;
import cn.qualelor.cartoon.umeng.UmengEventStats;
import cn.qualelor.cartoon.umeng.UmengPageStats;
import cn.qualelor.cartoon.imagepages.BrightnessHelper;

import com.umeng.socialize.UMShareAPI;

public class BaseActivity extends FragmentActivity implements ApiClient2.HomeKeyListener {

	protected Activity mThis;
	/**
	 * Page name sent to statistics on resume and pause. Subclasses change it through setPageName,
	 * and it must be set before onResume to be reported.
	 */
	protected String mPageName = "BaseActivity";
	private AppContext appContext;
	public BrightnessHelper zpNightMode;
	private BrightnessReceiver brightnessReceiver;//监听手机系统
	private ApiClient2 mHomeWatcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        com.microquation.linkedme.android.LinkedME.getInstance().onActivityCreated(this);
		super.onCreate(savedInstanceState);
		mThis = this;
		//监听手机系统
		zpNightMode = new BrightnessHelper();
		// Applied once at creation, then again each time the brightness receiver fires.
		zpNightMode.applyBrightness(mThis, false, false);
		brightnessReceiver = new BrightnessReceiver();
		brightnessReceiver.setBrightnessListener(new BrightnessReceiver.BrightnessListener() {

			@Override
			public void onBrightnessChanged(int brightness) {
				if (zpNightMode != null) {
					zpNightMode.applyBrightness(mThis, false, false);
				}
			}
		});
		// The receiver only hears broadcasts with the custom "changeBrightness" action.
		IntentFilter filter = new IntentFilter();
		filter.addAction("changeBrightness");
		registerReceiver(brightnessReceiver, filter);

		ActivityStack.getInstance().addActivity(this);
		appContext = AppContext.getInstance();
        UmengAccountHelper.onCreate(appContext);
	}

	protected void setPageName(String pageName) {
		mPageName = pageName;
	}

	@Override
	protected void onDestroy() {
        com.microquation.linkedme.android.LinkedME.getInstance().onActivityDestroyed(this);
		super.onDestroy();
		UMShareAPI.get(this).release();
		if (brightnessReceiver != null) {
			unregisterReceiver(brightnessReceiver);
			brightnessReceiver = null;
		}
		if (zpNightMode != null) {
			zpNightMode.release(false);
			zpNightMode = null;
		}
		ActivityStack.getInstance().removeActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Runs for every key press, whatever the keyCode, before the default handling.
		onBackKeyDown();
		return super.onKeyDown(keyCode, event);
	}

	protected void onBackKeyDown() {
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
        UmengPageStats.onPageResume(appContext, mPageName);
		UmengAccountHelper.onResume(appContext, mPageName);
		//home键监听
		mHomeWatcher = new ApiClient2(appContext);
		//设置监听
		mHomeWatcher.setHomeKeyListener(this);
		//开始监听
		mHomeWatcher.startWatch();


	}
	@Override
	protected void onPause() {
        com.microquation.linkedme.android.LinkedME.getInstance().onActivityPaused(this);
		super.onPause();
        UmengPageStats.onPagePause(appContext, mPageName);
        UmengEventStats.onPagePause(appContext, mPageName);
		//关闭home监听
		mHomeWatcher.setHomeKeyListener(null);
		mHomeWatcher.stopWatch();
	}

	@Override
	public void onHomePressed() {
		final AppContext appContext = (AppContext) getApplicationContext();
		// Clears pending messages with what 1000 from the application's timer handler when home is
		// pressed.
		appContext.timerHandler.removeMessages(1000);
	}

	@Override
	public void onHomeLongPressed() {

	}
}
