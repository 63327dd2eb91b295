/*
 * A started service that opens UserRecallDialog with the "reward" extra when the intent carries
 * one, then stops itself. It does not support binding.
 */
package cn.qualelor.cartoon.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.qualelor.cartoon.dialog.UserRecallDialog;

/**
 * 登录后展示激励奖励: 把 "reward" 列表交给召回礼包弹窗, 然后结束自己。
 */
public class ShowDialogService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.hasExtra("reward")) {
			Intent dialog = new Intent(this, UserRecallDialog.class);
			// A Service is not an Activity context, so starting an Activity from it needs
			// NEW_TASK.
			dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			dialog.putExtra("reward", intent.getSerializableExtra("reward"));
			startActivity(dialog);
		}
		stopSelf(startId);
		// NOT_STICKY: if the process is killed, the system does not restart the service.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
