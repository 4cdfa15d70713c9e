package uk.co.jalrolix.wikiapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import uk.co.jalrolix.stubserver.StubServer;
import uk.co.jalrolix.wikiapp.geo.Geoloc_service2;
import uk.co.jalrolix.wikiapp.util.IabHelper;

/**
 * The host's part that Android plays on a device: the stand-in server is up, started services
 * run, and the main looper and background tasks are let to finish.
 */
public class Host {
	/** Services that are up: a started service that is already bound or running gets the intent itself. */
	static final Map<String, Service> running = new HashMap<String, Service>();

	/** The stand-in server is up and the device is on Wi-Fi, with the app's bound service reachable. */
	public static void up() {
		StubServer.start();
		// A fresh process: no purchase that an earlier test armed in the billing stand-in is left over.
		((java.util.Set<?>) ReflectionHelpers.getStaticField(IabHelper.class, "sOwnedAtNextQuery")).clear();
		((java.util.Set<?>) ReflectionHelpers.getStaticField(IabHelper.class, "sPaidAtNextFlow")).clear();
		// nor a connection to an earlier test's wiki list that the app's handler keeps in static fields
		ReflectionHelpers.setStaticField(uk.co.jalrolix.wikiapp.offline.WikiInternalDbHandler.class, "mDbHelper", null);
		ReflectionHelpers.setStaticField(uk.co.jalrolix.wikiapp.offline.WikiInternalDbHandler.class, "mDb", null);
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric's network infos carry no type name; a device's say WIFI and MOBILE.
		for (NetworkInfo ni : cm.getAllNetworkInfo())
			ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		// bindService hands the activity the service's own binder, as the system does.
		Intent geo = new Intent(app, Geoloc_service2.class);
		Geoloc_service2 service = Robolectric.buildService(Geoloc_service2.class, geo).create().get();
		running.clear();
		running.put(Geoloc_service2.class.getName(), service);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Geoloc_service2.class), service.onBind(geo));
		// the user taps the screen: windows are in touch mode, as on a device
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
	}

	/** A second of frames drawn, as a device's screen does: animations driven by drawing (a closing drawer) end. */
	public static void frames(android.app.Activity a) {
		android.graphics.Bitmap screen = android.graphics.Bitmap.createBitmap(320, 480, android.graphics.Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
			a.getWindow().getDecorView().draw(new android.graphics.Canvas(screen));
		}
	}

	/** Runs the main looper, pending background tasks and started services until all is quiet. */
	public static void settle(long maxMillis) {
		long end = System.currentTimeMillis() + maxMillis;
		int quiet = 0;
		while (System.currentTimeMillis() < end && quiet < 5) {
			shadowOf(Looper.getMainLooper()).idle();
			if (runStartedServices()) { quiet = 0; continue; }
			ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) quiet = 0; else quiet++;
			try { Thread.sleep(100); } catch (InterruptedException e) { return; }
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Creates each service the app started and hands it its intent, as the system would. */
	@SuppressWarnings("unchecked")
	static boolean runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		boolean ran = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ComponentName cn = intent.getComponent();
			if (cn == null) continue;
			try {
				Class<? extends Service> c = (Class<? extends Service>) Class.forName(cn.getClassName());
				if (IntentService.class.isAssignableFrom(c)) {
					Robolectric.buildIntentService((Class<? extends IntentService>) c, intent).create().handleIntent();
				} else {
					Service s = running.get(c.getName());
					if (s == null) running.put(c.getName(), s = Robolectric.buildService(c, intent).create().get());
					s.onStartCommand(intent, 0, 1);
				}
				ran = true;
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return ran;
	}
}
