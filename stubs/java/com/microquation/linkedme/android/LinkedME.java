// Stand-in for the LinkedME deep-link SDK (com.microquation.linkedme.android), an outside
// attribution service: it accepts the app's lifecycle calls, records nothing and never delivers a
// deep link.
package com.microquation.linkedme.android;

import android.app.Activity;
import android.content.Context;

public class LinkedME {

	private static final LinkedME INSTANCE = new LinkedME();

	/** Sets the SDK up for the app; the stand-in has nothing to set up. */
	public static LinkedME getInstance(Context context) {
		return INSTANCE;
	}

	public static LinkedME getInstance() {
		return INSTANCE;
	}

	public void onActivityCreated(Activity activity) {
	}

	public void onActivityStarted(Activity activity) {
	}

	public void onActivityResumed(Activity activity) {
	}

	public void onActivityPaused(Activity activity) {
	}

	public void onActivityStopped(Activity activity) {
	}

	public void onActivityDestroyed(Activity activity) {
	}
}
