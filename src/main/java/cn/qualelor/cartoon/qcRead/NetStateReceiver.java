/*
 * On each connectivity broadcast, checks the active network through the reader activity and shows
 * a no-network icon on the bottom bar when there is no connection, or hides it otherwise.
 */
package cn.qualelor.cartoon.qcRead;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;

import cn.qualelor.cartoon.R;

/**
 * 阅读页底栏的网络状态：没有网络时显示断网图标，有网络时隐藏
 */
public class NetStateReceiver extends BroadcastReceiver {

	private final ImageView stateView;
	private final ReadActivity activity;

	public NetStateReceiver(ImageView stateView, ReadActivity activity) {
		this.stateView = stateView;
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent's extras are not read. The current state is queried again each time, so a
		// stale broadcast still shows the live state.
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			stateView.setVisibility(View.GONE);
		} else {
			stateView.setImageResource(R.drawable.no_net_small);
			stateView.setVisibility(View.VISIBLE);
		}
	}
}
