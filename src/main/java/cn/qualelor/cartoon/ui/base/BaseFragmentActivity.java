/*
 * Abstract tab-based activity base that handles brightness, activity tracking and statistics, and
 * builds a TabHost from its content layout. setContentView must be given a layout containing
 * android.R.id.tabhost, because initTabHost looks it up and calls setup straight away. createTab
 * fills a TabInfo, adds a spec whose indicator is its tag, and notifies the subclass through
 * onTabSelected. selectTab asks the subclass for a TabInfo, runs the onTabInfo hook and then
 * switches tabs by tag.
 */
package cn.qualelor.cartoon.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TabHost;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.service.BrightnessReceiver;
import cn.qualelor.cartoon.umeng.UmengAccountHelper;
import cn.qualelor.cartoon.umeng.UmengEventStats;
import cn.qualelor.cartoon.umeng.UmengPageStats;
import cn.qualelor.cartoon.imagepages.BrightnessHelper;

public abstract class BaseFragmentActivity extends FragmentActivity {
	/**
	 * Set to this activity in onCreate and cast back to Activity when brightness changes.
	 */
	protected Context context;
	protected TabHost tabHost;
	protected BrightnessHelper nightMode;
	private BrightnessReceiver brightnessReceiver;
	protected String pageName = "BaseFragmentActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		ActivityStack.getInstance().addActivity(this);
		nightMode = new BrightnessHelper();
		nightMode.applyBrightness(this, false, false);
		brightnessReceiver = new BrightnessReceiver();
		brightnessReceiver.setBrightnessListener(new BrightnessReceiver.BrightnessListener() {

			@Override
			public void onBrightnessChanged(int brightness) {
				if (nightMode != null) {
					nightMode.applyBrightness((Activity) context, false, false);
				}
			}
		});
		IntentFilter filter = new IntentFilter();
		filter.addAction("changeBrightness");
		registerReceiver(brightnessReceiver, filter);
	}

	protected void setPageName(String pageName) {
		this.pageName = pageName;
	}

	/**
	 * Only this overload sets up the tab host; setContentView with a View does not.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initTabHost();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (nightMode != null) {
			nightMode.release(false);
			nightMode = null;
		}
		if (brightnessReceiver != null) {
			unregisterReceiver(brightnessReceiver);
			brightnessReceiver = null;
		}
		ActivityStack.getInstance().removeActivity(this);
	}

	/**
	 * Invoked during init to give the Activity a chance to initial the tab
	 * host.
	 */
	protected void initTabHost() {
		tabHost = ((TabHost) findViewById(android.R.id.tabhost));
		tabHost.setup();
	}

	/**
	 * onTabSelected is called for each tab as it is created, not only when the user picks it.
	 */
	protected TabInfo createTab(String tag, int contentId,int index) {		
		TabInfo tabInfo = newTabInfo();
		fillTabInfo(tabInfo, tag, contentId,index);
		addTabToHost(tag, contentId);
		onTabSelected(index, tabInfo);
		return tabInfo;
	}
	
	protected TabInfo newTabInfo() {
		return new TabInfo();
	}
	
	protected void fillTabInfo(TabInfo tabInfo, String tag, int contentId, int index) {
		tabInfo.tag = tag;
		tabInfo.contentId = contentId;
		tabInfo.index=index;
	}
	
	protected void addTabToHost(String tag, int contentId) {
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(tag)
		.setContent(contentId);
		tabHost.addTab(tabSpec);
	}
	
	protected void selectTab(int index) {
		TabInfo tabInfo = createTabInfo(index);
		onTabInfo(tabInfo);
		switchTab(tabInfo);
	}
	
	protected void onTabInfo(TabInfo tabInfo) {
	}

	protected void switchTab(TabInfo tabInfo) {
		// A null TabInfo from createTabInfo leaves the current tab unchanged.
		if(tabInfo!=null){			
			tabHost.setCurrentTabByTag(tabInfo.tag);
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
        UmengPageStats.onResume(context);
        UmengEventStats.onResume(context);
        UmengAccountHelper.onResume(context, pageName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UmengPageStats.onPause(context);
        UmengEventStats.onPause(context);
    }

	protected abstract void onTabSelected(int index, TabInfo tabInfo);
	
	protected abstract TabInfo createTabInfo(int index);
	
	/**
	 * An inner, non-static class, so instances need an enclosing activity; newTabInfo is the
	 * factory that subclasses can override.
	 */
	public class TabInfo {
		public String tag;
		public int contentId;
		public int index;
		
		protected TabInfo() {
		}
	}
}
