package cn.qualelor.cartoon.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import cn.qualelor.cartoon.api2.UserInfo2;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.login.LoginHelper;

/**
 * Base of the other-version screens in this package: the current base screen plus the members
 * they use (the activity as a context, the "ui" value their requests send, a refresh hook, the
 * login listener they override and a hook run when they finish).
 */
public class BaseActivity extends cn.qualelor.cartoon.ui.base.BaseActivity implements LoginHelper.CommentListener {

	protected Activity activityContext;
	/** The screen as a context (the same object as activityContext). */
	protected Context baseContext;
	/** Sent as the "ui" parameter; 0 = the plain page. */
	protected int uiType;
	/** The user id seen when the screen was last shown; null before the first time. */
	private Integer shownUserId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityContext = this;
		baseContext = this;
	}

	/** Reloads the page; screens that can reload override it. */
	protected void refresh() {
	}

	/** A user who signed in while this screen was hidden (the login screen) is told to it here. */
	@Override
	protected void onResume() {
		super.onResume();
		int userId = AppUtils.getAppContext(this).getUserId();
		if (shownUserId != null && shownUserId <= 0 && userId > 0) {
			onLoginSuccess(AppUtils.getAppContext(this).buildUserBean());
		}
		shownUserId = userId;
	}

	@Override
	public void finish() {
		super.finish();
		onFinish();
	}

	/** Runs when the screen is finished. */
	protected void onFinish() {
	}

	@Override
	public void onLoginSuccess(UserInfo2 userInfo) {
	}

	@Override
	public void onLoginFail(Message msg) {
	}
}
