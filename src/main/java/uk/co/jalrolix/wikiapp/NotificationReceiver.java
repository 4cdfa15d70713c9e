/*
 * Handles the daily alarm. When it carries "getnotif" it starts NotificationIntentService to fetch
 * notifications. In every case it then asks NotificationStartAlarm to schedule the next day.
 */
package uk.co.jalrolix.wikiapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context ctx, Intent intent) {
		Log.w("NotificationReceiver", "Alarm Received");
	
		if (intent.getExtras() != null) {
			if (intent.hasExtra("getnotif")) {
				Intent not = new Intent(ctx, NotificationIntentService.class);
				not.putExtra("getnotif", 0);
				ctx.startService(not);
			}
		}
		// schedule the next alarm for tomorrow
		Intent sa = new Intent(ctx, NotificationStartAlarm.class);
		// "tomorrow" forces the next day even when 17:30 has not yet passed today.
		sa.putExtra("tomorrow", true);
		ctx.startService(sa);
		
    }
}
