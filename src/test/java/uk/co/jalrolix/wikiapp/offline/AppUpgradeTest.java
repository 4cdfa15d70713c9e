package uk.co.jalrolix.wikiapp.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.jalrolix.wikiapp.offline.OfflineHost.*;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import uk.co.jalrolix.wikiapp.Host;
import uk.co.jalrolix.wikiapp.NotificationReceiver;
import uk.co.jalrolix.wikiapp.OnUpgradeReceiver;

@RunWith(RobolectricTestRunner.class)
public class AppUpgradeTest {

	@Before
	public void up() {
		Host.up();
	}

	static void upgraded() {
		new OnUpgradeReceiver().onReceive(app(), new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app().getPackageName())));
	}

	@Test
	public void appUpgradeRearmsTheDailyNotificationAlarm() {
		// the system's broadcast after this app was replaced by a new version, handed to the manifest's receiver
		// (Robolectric registers manifest receivers without their data scheme, so sendBroadcast would not reach it)
		upgraded();
		Host.settle(3000); // runs NotificationStartAlarm, which the receiver started

		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
		assertEquals(1, alarms.size());
		ShadowAlarmManager.ScheduledAlarm a = alarms.get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
		Intent fired = shadowOf(a.operation).getSavedIntent();
		assertEquals(NotificationReceiver.class.getName(), fired.getComponent().getClassName());
		assertEquals(0, fired.getIntExtra("getnotif", -1));
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(a.getTriggerAtMs());
		assertEquals(17, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));

		// a second upgrade replaces the alarm rather than adding one
		upgraded();
		Host.settle(3000);
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
	}
}
