package cn.qualelor.cartoon.common;

import android.content.Context;

/**
 * Guards actions that need a signed-in user: check() is true when someone is signed in,
 * otherwise it opens the sign-in screen and is false.
 */
public class LoginChecker {

	public boolean check(Context context) {
		return AppUtils.checkLogin(context);
	}
}
