/*
 * Re-arms both scheduled alarms when the broadcast arrives. The daily notification alarm is
 * rescheduled through NotificationStartAlarm. If a positive time is stored under "oneweeklater", a
 * one-shot OneWeekLaterReceiver broadcast is also set.
 */
package uk.co.jalrolix.wikiapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class NotificationOnBootReceiver extends BroadcastReceiver {
	Context mCtx;
	@Override
    public void onReceive(Context context, Intent intent) {
		

		 
        Intent alarm = new Intent(context, NotificationStartAlarm.class);
        context.startService(alarm);
		
		//if I miss the alarm, then just set an alarm again.
		mCtx = context;
		setAlarmToNotifyOffline();
		
	}
	
	private void setAlarmToNotifyOffline() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(mCtx);
		long trigger = sp.getLong("oneweeklater", -1);
		AlarmManager alarmnotif = (AlarmManager) mCtx.getSystemService(Context.ALARM_SERVICE);
		Intent intentalarm = new Intent(mCtx, OneWeekLaterReceiver.class);
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(mCtx, NotificationStartAlarm.ONEWEEKLATER, intentalarm, 0);
	    // A stored value of 0 or less, including the default -1 when nothing is stored, schedules
	    // nothing.
	    if (trigger > 0) {
	    	if (trigger < System.currentTimeMillis()) {
	    		// A trigger already in the past is moved to now plus 2000*60*60 ms, that is two
	    		// hours.
	    		trigger = System.currentTimeMillis() + (2000 * 60  * 60 * 1);
	    		alarmnotif.set(AlarmManager.RTC_WAKEUP, trigger, pendingIntent);
	    	} else {
	    		alarmnotif.set(AlarmManager.RTC_WAKEUP, trigger, pendingIntent);
	    	}
	    }
	}

}
