/*
 * Builds Android status-bar notifications through NotificationCompat and keeps progress
 * notifications in a static map keyed by id so that their custom RemoteViews can be refreshed in
 * place. init must run first, because posting and cancelling go through the NotificationManager it
 * stores. showProgressNotification builds a notification from the down_progress_notify layout,
 * registers it under its id, and hands off to updateProgress. updateProgress fills in the texts
 * and the bar, then reposts the notification under the same id. All state is static, so every
 * caller in the process shares one manager and one map.
 */
package cn.qualelor.cartoon.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.FileUtils;

import java.util.HashMap;

public class NotificationHelper {
	public static final int MODE_DEFAULT = 0;
	public static final int MODE_SILENT = 1;
	public static final int MODE_VIBRATE = 2;
	public static final int MODE_SOUND_ONLY = 3;
	public static final int MODE_ONGOING = 4;

	/**
	 * Assigned only by init; until then cancelNotification and postNotification dereference null
	 * and throw.
	 */
	protected static NotificationManager notificationManager;

	/**
	 * Holds only the notifications registered by showProgressNotification, and updateProgress
	 * ignores any id not present here. Entries leave the map only through removeNotification or
	 * init.
	 */
	private static HashMap<Integer, Notification> notifications = new HashMap<Integer, Notification>();

	/**
	 * Clearing the map forgets stored progress notifications but does not cancel any that are
	 * already on screen.
	 */
	public static void init(Context context) {
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications.clear();
	}

	/**
	 * DEFAULT_ALL turns on the default sound, vibration and lights for this builder, and the
	 * timestamp is the moment of the call.
	 */
	public static NotificationCompat.Builder createBuilder(Context context,
			String title, String text, String ticker) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		builder.setWhen(System.currentTimeMillis()).setOngoing(false)
				.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(R.mipmap.umeng_push_notification_default_small_icon)
				.setContentTitle(title).setContentText(text).setTicker(ticker);
		return builder;
	}

	/**
	 * The notification id becomes the PendingIntent request code, and the wrapped Intent is empty.
	 */
	public static NotificationCompat.Builder applyContentIntent(
			NotificationCompat.Builder builder, Context context,
			int notificationId) {
		builder.setContentIntent(createPendingIntent(context, notificationId));
		return builder;
	}

	/**
	 * Each message becomes one line of the expanded view; a null array throws in the loop.
	 */
	public static NotificationCompat.Builder applyInboxStyle(NotificationCompat.Builder builder, String[] messages,
			String title) {
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		inboxStyle.setBigContentTitle(title);
		for (String tmp : messages) {
			inboxStyle.addLine(tmp);
		}
		builder.setStyle(inboxStyle);
		return builder;
	}

	public static NotificationHolder showProgressNotification(Context context,
			int id, String ticker, String progressInfo, int max, int progress,
			boolean resetCurrentProgress, Intent intent) {

		// Cancelling first makes the new notification appear fresh rather than silently replacing
		// the one already shown.
		if (resetCurrentProgress) {
			cancelNotification(id);
		}
		RemoteViews progressView = new RemoteViews(context.getPackageName(),
				R.layout.down_progress_notify);
		NotificationCompat.Builder builder = createBuilder(context,
				progressInfo, "", ticker);
		NotificationHolder holder = new NotificationHolder();
		holder.builder = builder;
		if (intent != null) {
			applyIntent(context, intent, builder);
		} else {
			// With no intent given, the content intent wraps an empty Intent under request code 0.
			builder.setContentIntent(createPendingIntent(context, 0));
		}

		Notification notification = builder.setContent(progressView).build();
		// Assigning rather than OR-ing replaces whatever flags build() set, leaving only the
		// ongoing flag.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		holder.notification = notification;
		// Storing the view on contentView is what lets updateProgress read it back later.
		notification.contentView = progressView;

		if (notifications.containsKey(id)) {
			notifications.remove(id);
		}
		notifications.put(id, notification);
		// Mode 0 is MODE_DEFAULT, so this first fill sets defaults to DEFAULT_SOUND and posts the
		// notification.
		updateProgress(id, progressInfo, max, progress, 0);

		return holder;
	}

	public static NotificationHolder showProgressNotification(Context context,
			int id, String ticker, String progressInfo, int max, int progress,
			boolean resetCurrentProgress) {
		return showProgressNotification(context, id, ticker, progressInfo,
				max, progress, resetCurrentProgress, null);
	}

	/**
	 * The request code is always 0, so every call targets the same PendingIntent slot for an equal
	 * Intent.
	 */
	public static void applyIntent(Context context, Intent intent,
			NotificationCompat.Builder builder) {

		builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT
						| PendingIntent.FLAG_UPDATE_CURRENT));
	}

	public static Notification getNotification(int notifyId) {

		return notifications.get(notifyId);
	}

	/**
	 * Drops the entry from the map only; the notification stays on screen, and later updates for
	 * this id do nothing.
	 */
	public static Notification removeNotification(int notifyId) {
		return notifications.remove(notifyId);
	}

	/**
	 * Example: max 2048 and progress 512 give 512*100/2048 = 25, shown as "25%" with the bar at 25
	 * of 100. MODE_SILENT and MODE_SOUND_ONLY set defaults to DEFAULT_LIGHTS, and every other mode
	 * sets DEFAULT_SOUND. MODE_VIBRATE also replaces the flags with FLAG_AUTO_CANCEL, which
	 * removes the ongoing flag.
	 */
	public static void updateProgress(int notifyId, String progressInfo,
			long max, long progress, int updateMode) {

		Notification notification = getNotification(notifyId);
		if (notification == null)
			return;

		switch (updateMode) {
		case MODE_SILENT:
		case MODE_SOUND_ONLY:
			notification.defaults = Notification.DEFAULT_LIGHTS;
			break;
		default:
			notification.defaults = Notification.DEFAULT_SOUND;
			if (updateMode == MODE_VIBRATE) {
				notification.flags = Notification.FLAG_AUTO_CANCEL;
			}
			break;
		}

		RemoteViews progressView = notification.contentView;
		// A null progressInfo keeps the previous title text.
		if (progressInfo != null) {
			progressView.setTextViewText(R.id.title_txt, progressInfo);
		}
		// MODE_SOUND_ONLY leaves the size, bar and percentage untouched.
		if (updateMode != MODE_SOUND_ONLY) {
			String total_progress = FileUtils.formatFileSize(max);
			String current_progress = FileUtils.formatFileSize(progress);
			progressView
					.setTextViewText(R.id.down_txt,
							(current_progress + "/" + total_progress));
			// Integer division truncates, so 999 of 1000 shows 99. A max of 0 or below shows 0,
			// and values past max are capped at 100.
			long progress_ratio = max > 0 ? progress * 100 / max : 0;
			if (progress_ratio > 100) {
				progress_ratio = 100;
			}
			progressView.setProgressBar(R.id.progress, 100,
					(int) progress_ratio, false);
			progressView
					.setTextViewText(R.id.down_ratio_txt, progress_ratio + "%");
		}

		// Reposting under the same id updates the visible notification in place.
		postNotification(notifyId, notification);
	}

	public static void cancelNotification(int notifyId) {
		notificationManager.cancel(notifyId);
	}

	/**
	 * Cancels only ids held in the map and leaves those entries in place.
	 */
	public static void cancelAll() {
		for (Integer id : notifications.keySet()) {
			cancelNotification(id);
		}
	}

	public static void postNotification(int notificationid, Notification notify) {
		notificationManager.notify(notificationid, notify);
	}

	/**
	 * The notification id serves as the request code, so different ids get distinct
	 * PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent that
	 * already exists.
	 */
	public static PendingIntent createPendingIntent(Context context,
			int notificationId, Intent intent) {
		return PendingIntent.getActivity(context, notificationId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static PendingIntent createPendingIntent(Context context,
			int notificationId) {
		return createPendingIntent(context, notificationId, new Intent());
	}

	/**
	 * Returned by showProgressNotification so the caller gets both the builder and the
	 * notification built from it.
	 */
	public static class NotificationHolder {
		public NotificationCompat.Builder builder;
		public Notification notification;
		public NotificationHolder() {
		}
	}

}
