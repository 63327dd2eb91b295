// Stand-in for the Shumei anti-fraud SDK (com.ishumei), an outside device-fingerprint service: it
// sends nothing. The device id it gives is a random id made on this device the first time and kept
// in the app's preferences.
package com.ishumei.smantifraud;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class SmAntiFraud {

	private static String deviceId;

	public static class SmOption {

		private String organization;
		private String channel;

		public void setOrganization(String organization) {
			this.organization = organization;
		}

		public void setChannel(String channel) {
			this.channel = channel;
		}
	}

	public static synchronized void create(Context context, SmOption option) {
		SharedPreferences prefs = context.getSharedPreferences("smantifraud", Context.MODE_PRIVATE);
		deviceId = prefs.getString("device_id", null);
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("device_id", deviceId).apply();
		}
	}

	/** The id made by create, or null before create has run. */
	public static synchronized String getDeviceId() {
		return deviceId;
	}
}
