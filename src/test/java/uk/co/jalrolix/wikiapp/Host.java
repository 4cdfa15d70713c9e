package uk.co.jalrolix.wikiapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import uk.co.jalrolix.stubserver.StubServer;

/**
 * The host's part that Android plays on a device: the stand-in server is up, started services
 * run, and the main looper and background tasks are let to finish.
 */
public class Host {

	public static void up() {
		StubServer.start();
	}

	/** Runs the main looper, pending background tasks and started services until all is quiet. */
	public static void settle(long maxMillis) {
		long end = System.currentTimeMillis() + maxMillis;
		int quiet = 0;
		while (System.currentTimeMillis() < end && quiet < 5) {
			shadowOf(Looper.getMainLooper()).idle();
			if (runStartedServices()) { quiet = 0; continue; }
			quiet++;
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
					Robolectric.buildService(c, intent).create().startCommand(0, 1);
				}
				ran = true;
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return ran;
	}
}
