/*
 * Reads the default preferences first and returns early when an offline wiki is recorded;
 * otherwise it builds a pending intent back into TotalAppDrawer and a notification, creating the
 * notification channel first on API 26 and later, and posts it under the ONEWEEKLATER id.
 */
package uk.co.jalrolix.wikiapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Fired by the alarm set one week after the first launch (TotalAppDrawer, re-armed on boot by
 * NotificationOnBootReceiver). When no offline wiki is owned yet it posts a notification that
 * opens TotalAppDrawer with the offline_update action and "oneweeklater", which leads to the
 * purchase screen.
 */
public class OneWeekLaterReceiver extends BroadcastReceiver {

	private static final String TAG = "OneWeekLaterReceiver";
	public static final String CHANNEL_ID = "wikiapp";

	@Override
	public void onReceive(Context ctx, Intent intent) {
		Log.w(TAG, "Alarm Received");

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		// A missing "hasoffline" key reads as 0, so a user with no recorded purchase is treated as
		// not owning an offline wiki and gets the notification.
		if (sp.getInt("hasoffline", 0) > 0) {
			Log.w(TAG, "offline wiki owned: no notification");
			return;
		}

		Intent notificationIntent = new Intent(ctx, TotalAppDrawer.class);
		notificationIntent.setAction(TotalAppDrawer.NOTIFICATION_OFFLINE_UPDATE);
		notificationIntent.putExtra("oneweeklater", true);
		// FLAG_IMMUTABLE keeps the action and the "oneweeklater" extra fixed, so the tap always
		// opens TotalAppDrawer on the offline update path.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent,
				PendingIntent.FLAG_IMMUTABLE);

		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Notification channels exist only from API 26, where a builder without a channel id would
		// not be shown; creating a channel whose id already exists does not add a second one, so
		// doing it on every alarm is harmless.
		if (Build.VERSION.SDK_INT >= 26) {
			mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(ctx, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(ctx);
		}
		Notification notification = builder
				.setSmallIcon(R.drawable.notification)
				.setContentTitle(ctx.getString(R.string.app_name))
				.setContentText(ctx.getString(R.string.drawer_download_wikioffline))
				.setWhen(System.currentTimeMillis())
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();

		// Posting again under the same id replaces an earlier notification instead of stacking a
		// second one, and setAutoCancel removes it once it is tapped.
		mNotificationManager.notify(NotificationStartAlarm.ONEWEEKLATER, notification);
		Log.w(TAG, "oneweeklater notification sent");
	}
}
