/*
 * Reports whether any network is connected or connecting, and shows short toasts for network or
 * request failures; checkNetwork and showRequestError combine the check with a toast.
 */
package cn.qualelor.cartoon.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * 网络状态检查与网络错误提示。
 */
public class NetworkUtils {

	private static final String NETWORK_ERROR = "网络连接失败，请检查网络设置";

	public static boolean isNetworkAvailable(Context context) {
		// The connectivity service is fetched through the application context; a missing service
		// counts as no network.
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as available, so the check can pass before the
		// link is fully up.
		return ni != null && ni.isConnectedOrConnecting();
	}

	public static boolean isNetworkConnected(Context context) {
		return isNetworkAvailable(context);
	}

	public static boolean isConnected(Context context) {
		return isNetworkAvailable(context);
	}

	/** 无网络时提示, 返回是否有网络 */
	public static boolean checkNetwork(Context context) {
		if (isNetworkAvailable(context)) {
			return true;
		}
		showNetworkError(context);
		return false;
	}

	public static void showNetworkError(Context context) {
		Toast.makeText(context, NETWORK_ERROR, Toast.LENGTH_SHORT).show();
	}

	public static void notifyNetworkError(Context context) {
		showNetworkError(context);
	}

	/**
	 * A fresh connectivity check picks the toast: with a network the failure is shown as a request
	 * error, without one as a network error.
	 */
	public static void showRequestError(Context context) {
		if (isNetworkAvailable(context)) {
			Toast.makeText(context, "请求失败，请稍后重试", Toast.LENGTH_SHORT).show();
		} else {
			showNetworkError(context);
		}
	}
}
