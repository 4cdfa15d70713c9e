/*
 * Schedules or cancels the daily 17:30 wake-up that broadcasts to NotificationReceiver with
 * "getnotif". When the "notif" preference is on, it takes today's 17:30 and moves it one day ahead
 * if the intent asks for "tomorrow" or that time has passed. It then sets an RTC_WAKEUP alarm and
 * records the time as text under "alarm". When notifications are off, it cancels the matching
 * PendingIntent and records "removed".
 */
package uk.co.jalrolix.wikiapp;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class NotificationStartAlarm extends IntentService{
	/**
	 * Shared request code for the set and cancel paths, so both refer to the same PendingIntent.
	 */
	public static int PUSHNOTIF = 210476;
	public static int ONEWEEKLATER = 2514;
	public NotificationStartAlarm() {
		super("NotificationStartAlarm");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// every day at 17:30
		int hour = 17;
		int minute = 30;
		int sec = 00;
		boolean setTomorrow = false;
		
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		Boolean notifenabled = sp.getBoolean("notif", true);
		if (notifenabled) {
			
			
			AlarmManager alarmnotif = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		    Intent intentalarm = new Intent(this, NotificationReceiver.class);
			intentalarm.putExtra("getnotif", 0);
		    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, PUSHNOTIF, intentalarm, 0);
		    
		    Calendar timeStart = Calendar.getInstance();
			timeStart.set(Calendar.HOUR_OF_DAY, hour);
			timeStart.set(Calendar.MINUTE, minute);
			// Milliseconds are not cleared, so the trigger keeps the current millisecond.
			timeStart.set(Calendar.SECOND, sec);
			if (intent != null && intent.hasExtra("tomorrow") && 
				intent.getBooleanExtra("tomorrow", false)) {
				setTomorrow = true;
			}
		    Calendar now = Calendar.getInstance();
		    // At 17:30:00 or later the alarm moves to the next day: at 18:00 it fires at 17:30
		    // tomorrow, while at 09:00 without "tomorrow" it fires today.
		    if (now.getTimeInMillis() >= timeStart.getTimeInMillis())
		    	setTomorrow = true;
		    
		    if (setTomorrow) {
		    	// Adds exactly 24 hours of milliseconds instead of a calendar day, so on a
		    	// daylight-saving change the wall time shifts by the change.
		    	long t = (timeStart.getTimeInMillis() + 24L * 60L * 60L * 1000L); 
		    	timeStart.setTimeInMillis(t);
		    }
		    
		    // Setting an alarm with an equal PendingIntent replaces the one already scheduled, so
		    // repeated calls keep a single alarm.
		    alarmnotif.set(AlarmManager.RTC_WAKEUP, timeStart.getTimeInMillis(), pendingIntent);
		    
		    SharedPreferences.Editor edit = sp.edit();
		    // MONTH is zero-based, hence the +1; fields are not zero-padded.
		    edit.putString("alarm", String.format("%d/%d/%d %d:%d:%d", timeStart.get(Calendar.DAY_OF_MONTH), timeStart.get(Calendar.MONTH)+ 1, timeStart.get(Calendar.YEAR), timeStart.get(Calendar.HOUR_OF_DAY), timeStart.get(Calendar.MINUTE), timeStart.get(Calendar.SECOND)));
		    edit.commit();
		} else {//remove the scheduler. next time we won't receive anything anymore.
			try {
			AlarmManager alarmnotif = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		    Intent intentalarm = new Intent(this, NotificationReceiver.class);
			intentalarm.putExtra("getnotif", 0);
		    // Cancelling needs no stored reference: PendingIntents match on request code and
		    // target, and extras take no part in the match.
		    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, PUSHNOTIF, intentalarm, 0);
		    
		    Calendar timeStart = Calendar.getInstance();
			timeStart.set(Calendar.HOUR_OF_DAY, hour);
			timeStart.set(Calendar.MINUTE, minute);
			timeStart.set(Calendar.SECOND, sec);
			alarmnotif.cancel(pendingIntent);
			SharedPreferences.Editor edit = sp.edit();
			edit.putString("alarm", "removed");
			edit.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
