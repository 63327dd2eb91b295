// Stand-in for Umeng analytics' AnalyticsConfig (com.umeng.analytics), an outside analytics service:
// records nothing; the channel is read from the UMENG_CHANNEL meta-data of the app's manifest.
package com.umeng.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AnalyticsConfig {

	/** The UMENG_CHANNEL meta-data value, or null when the manifest has none. */
	public static String getChannel(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null) {
				return String.valueOf(info.metaData.get("UMENG_CHANNEL"));
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return null;
	}
}
