/*
 * Drives a home-screen widget that pages through positions 0 to 9, stored in default shared
 * preferences under "geowidget_pos", and hands all drawing to UpdateGeoWidgetService. System
 * updates and the refresh action start that service for every placed instance of this provider.
 * The forward and back actions move the stored position by one and restart the service with a
 * "frombutton" extra. The go-app action opens TotalAppDrawer. The position is committed before the
 * service is started.
 */
package uk.co.jalrolix.wikiapp;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class NearyouWidgetProvider extends AppWidgetProvider {

	private static final String LOG = "geowidget";

	public static final String NEARYOU_UPDATE = "geowidget_update";
	public static final String NEARYOU_FF = "geowidget_ff";
	public static final String NEARYOU_RR = "geowidget_rr";
	public static final String NEARYOU_GOAPP = "geowidget_goapp";

	int[] allWidgetIds;


	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.w(LOG, "onUpdate method called");

		ComponentName thisWidget = new ComponentName(context, NearyouWidgetProvider.class);

		// Asks for every id of this provider rather than using the passed appWidgetIds, so every
		// placed instance is refreshed, not only the ones named in this update.
		allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

		// Build the intent to call the service
		Intent intent = new Intent(context.getApplicationContext(),
				UpdateGeoWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);

		// Update the widgets via the service
		context.startService(intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class runs first, so standard update broadcasts still reach onUpdate before the
		// custom actions are checked.
		super.onReceive(context, intent);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sp.edit();

		if (NEARYOU_FF.equals(intent.getAction())) {
			int pos = sp.getInt("geowidget_pos", 0);

			// Forward stops at 9: from 8 the position becomes 9, and at 9 the tap is ignored and
			// no refresh starts.
			if (pos < 9) {
				edit.putInt("geowidget_pos", pos + 1);
				edit.commit();

				startUpdateServiceWithoutLocFetch(context, false);
			}
		}
		if (NEARYOU_RR.equals(intent.getAction())) {
			int pos = sp.getInt("geowidget_pos", 0);

			// Back only moves from 1..9; at 0 the tap is ignored.
			if (pos <= 9 && pos > 0) {
				edit.putInt("geowidget_pos", pos - 1);
				edit.commit();
				startUpdateServiceWithoutLocFetch(context, false);
			}
		}
		if (NEARYOU_UPDATE.equals(intent.getAction())) {
			// Refresh always returns to the first position and starts the service without the
			// "frombutton" extra.
			edit.putInt("geowidget_pos", 0);
			edit.commit();
			startUpdateServiceWithoutLocFetch(context, true);
		}
		if (NEARYOU_GOAPP.equals(intent.getAction())) {

			Intent goapp = new Intent(context, TotalAppDrawer.class);
			goapp.putExtra("source", "geowidget");

			// NEW_TASK is required because the activity is started from a receiver context, not
			// from an activity.
			goapp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

			context.startActivity(goapp);

		}
	}

	/**
	 * A false withLoca adds the "frombutton" extra; true leaves it out.
	 */
	private void startUpdateServiceWithoutLocFetch(Context context, Boolean withLoca) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
		ComponentName thisWidget = new ComponentName(context, NearyouWidgetProvider.class);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		// Build the intent to call the service
		Intent intent = new Intent(context.getApplicationContext(),
				UpdateGeoWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		if (!withLoca)
			intent.putExtra("frombutton", true);
		context.startService(intent);
	}
}
