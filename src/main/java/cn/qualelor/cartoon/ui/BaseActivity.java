package cn.qualelor.cartoon.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the other-version screens in this package: the current base screen plus the members
 * they use (the activity as a context, the "ui" value their requests send, a refresh hook).
 */
public class BaseActivity extends cn.qualelor.cartoon.ui.base.BaseActivity {

	protected Activity activityContext;
	/** Sent as the "ui" parameter; 0 = the plain page. */
	protected int uiType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityContext = this;
	}

	/** Reloads the page; screens that can reload override it. */
	protected void refresh() {
	}
}
