package uk.co.jalrolix.wikiapp;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reports the ad click id (gclid) that came with the install referrer. The id is sent as the
 * "gclid" parameter of url; the server answers "ok" when it has stored it. Until then the id
 * stays in the default preferences under "gclid", and TotalAppDrawer starts this service again
 * with it on every launch.
 */
public class GclidReportIntentService extends IntentService {

	private static String TAG = "GclidReportIntentService";

	public static String url = "http://data.example/gclid/gclid.php";

	public static final String GCLID = "gclid";

	public GclidReportIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String gclid = intent.getStringExtra(GCLID);

		Uri.Builder ub = Uri.parse(url).buildUpon();
		ub.appendQueryParameter(GCLID, gclid);
		String report = ub.build().toString();
		Log.d(TAG, report);

		boolean reported = false;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(report).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			try {
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
					String line = in.readLine();
					in.close();
					reported = line != null && line.trim().equals("ok");
				}
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor edit = sp.edit();
		if (reported) {
			// reported: nothing left to send
			edit.remove(GCLID);
		} else {
			// kept for the next launch
			edit.putString(GCLID, gclid);
		}
		edit.commit();
		Log.d(TAG, "gclid " + gclid + (reported ? " reported" : " not reported"));
	}
}
