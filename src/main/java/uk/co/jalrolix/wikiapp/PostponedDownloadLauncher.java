package uk.co.jalrolix.wikiapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Target of the alarm DownloadObserverService.postponeDownloadBy sets after a failed download.
 * It starts DownloadObserverService again with the extras of the postponed download (language,
 * db_size, version, db_name), which the service turns into a NEW_DOWNLOAD broadcast.
 */
public class PostponedDownloadLauncher extends BroadcastReceiver {

	private static final String TAG = "PostponedDownloadLauncher";

	@Override
	public void onReceive(Context ctx, Intent intent) {
		Log.w(TAG, "Alarm Received: download launched again");
		Intent download = new Intent(ctx, DownloadObserverService.class);
		download.putExtras(intent.getExtras());
		ctx.startService(download);
	}
}
