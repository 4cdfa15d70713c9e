/*
 * When the broadcast carries data, cancels a "getnotif" alarm to NotificationReceiver and starts
 * NotificationStartAlarm to schedule the daily alarm afresh. Without data it only logs.
 */
package uk.co.jalrolix.wikiapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnUpgradeReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
		
		String TAG = "OnUpgradeReceived";
		Log.w(TAG, "Receive Broadcast");
		if (intent != null) {
			Log.w(TAG, "intent not null");
			if (intent.getData() != null) {
				intent.getData().toString();
				
				Log.w(TAG, "remove current alarm");
				AlarmManager alarmnotif = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			    Intent intentalarm = new Intent(context, NotificationReceiver.class);
				intentalarm.putExtra("getnotif", 0);
			    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentalarm, 0);
				alarmnotif.cancel(pendingIntent);
				
				
				Log.w(TAG, "start new alarm");
				// No "tomorrow" extra is passed, so today's 17:30 is used if it is still ahead.
				Intent alarm = new Intent(context, NotificationStartAlarm.class);
		        context.startService(alarm);		
			} else {
				Log.w(TAG, "getData null");
			}
		} else {
			Log.w(TAG, "intent null");
		}
		
    }
}
