/*
 * Fetches a remote notification feed and posts at most one system notification from each download.
 * onHandleIntent first re-arms the daily alarm. When the intent carries "getnotif", a network is
 * connected and the "notif" preference is on, it builds a query URL from the package name,
 * language and offline count and downloads it with AsyncQuery. The text goes to
 * NotificationsParser, whose SAX handler keeps the last complete notif element as a MyNota. That
 * notification is shown only if its id is above the one stored under "id_notification". A
 * cancelled download, a failed parse or an empty result each call setNewAlarm again.
 */
package uk.co.jalrolix.wikiapp;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import uk.co.jalrolix.tools.AsyncDBQuery;
import uk.co.jalrolix.wikiapp.offline.WikiInternalDbHandler;

public class NotificationIntentService extends IntentService {

	/**
	 * Gates only the debug and info logging; the Log.w calls below run regardless.
	 */
	private boolean logs = true;
	private AsyncQuery notifquery = null;
	private NotificationsParser NOTPARSE = null;
	private String url = "https://data.notify.example/notifications/n.php";

	private NotificationManager mNotificationManager;
	public static final String START_APP_FROM_NOTIFICATION = "start_from_notif";

	private boolean isBound;
	private IBinder mBinder;

	/**
	 * Fixed id for the plain open-the-app notification; all other types post under id 0, so a new
	 * one of those replaces the previous one.
	 */
	private int NOTA_ID = 342;

	public NotificationIntentService() {
		super("NotificationIntentService");

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Re-armed before any other work, so the next alarm exists even when the fetch below is
		// skipped or fails.
		setNewAlarm();

		if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("getnotif")) {
			if (areWeConnected()) { //If I'm connect, get the notifications
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				Boolean notifenabled = sp.getBoolean("notif", true);
				Uri.Builder ub = Uri.parse(url).buildUpon();
				ub.appendQueryParameter("id", getPackageName());
				ub.appendQueryParameter("hl", getDefaultLanguage());
				// The server receives the stored offline count as the single value "hasoffline=N",
				// with N 0 when never set; appendQueryParameter encodes the inner "=".
				String prefs = "hasoffline=" + Integer.toString(sp.getInt("hasoffline", 0));
				ub.appendQueryParameter("prefs", prefs);
				// With notifications turned off, no request is made at all.
				if (notifenabled) {
					String ll = ub.build().toString();
					if (logs)
						Log.d("NotificationIntentService", ll);
					notifquery = new AsyncQuery();
					// A cancelled download re-arms the alarm.
					notifquery.setOnCancelledListener(new AsyncDBQuery.OnCancelledListener() {
						@Override
						public void executeOnCancelled(String streamtostring) {
							setNewAlarm();
						}
					});
					notifquery.execute(ub.build().toString());
				}
			}
		}

	}

	private void setNewAlarm() {
		Context context = getApplicationContext();
		Intent alarm = new Intent(context, NotificationStartAlarm.class);
		alarm.putExtra("tomorrow", true);
		context.startService(alarm);
	}

	public class AsyncQuery extends AsyncDBQuery {
		private String TAG = "AsyncDBQuery";

		@Override
		protected void onPostExecute(String streamtostring) {//at the end of the doingbackground (the asynk class)
			if (logs)
				Log.i(TAG, "onpostexecute:" + streamtostring);
			if (streamtostring != null) {
				// Responses of 10 characters or fewer are dropped without parsing.
				if (streamtostring.length() > 10) {//correct load
					// Every "&" is escaped so bare ampersands in the feed do not break the XML; an
					// existing entity such as "&lt;" becomes "&amp;lt;" and survives as literal
					// text.
					new NotificationsParser().execute(streamtostring.replace("&", "&amp;"));
					if (logs)
						Log.i(TAG, "stop loading asynk");
				} else {//problem
					if (streamtostring.length() < 10)
						if (logs)
							Log.i(TAG, "problems, string < 10");
				}
			} else {
				if (logs)
					Log.d(TAG, "nothing downloaded.");
			}

		}
	}

	/**
	 * The id is stored before any type check, so a notification skipped below (package already
	 * installed, no newer offline version) is still marked as seen.
	 */
	private void notifyUser(MyNota data) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt("id_notification", data.getId());
		edit.commit();

		// An empty type, which also covers a notif with no type attribute, opens the app with
		// START_APP_FROM_NOTIFICATION and passes the notification id as "notid".
		if (data.getType().equals("")) {//simple status notification that opens the app
			Notification notification = new Notification();
			notification.icon = R.drawable.notification;
			notification.tickerText = data.getText();
			notification.when = System.currentTimeMillis();
			notification.sound = Settings.System.DEFAULT_NOTIFICATION_URI;

			Intent notificationIntent = new Intent(getApplicationContext(), TotalAppDrawer.class);
			notificationIntent.setAction(START_APP_FROM_NOTIFICATION);
			notificationIntent.putExtra("notid", this.NOTA_ID);

			PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
			// Builds a notification from the fields set above, then adds the app name as title,
			// the feed text and the tap target.
			notification = Notification.Builder.recoverBuilder(getApplicationContext(), notification).setContentTitle(getResources().getString(R.string.app_name)).setContentText(data.getText()).setContentIntent(contentIntent).build();

			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Auto-cancel is set after build, so tapping the notification dismisses it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			mNotificationManager.notify(this.NOTA_ID, notification);
			Log.w("NotificationParser", "EMPTY ACTION");

		} else if (data.getType().equals("intentaction")) {
			Notification notification = new Notification();
			notification.icon = R.drawable.notification;
			notification.tickerText = data.getText();
			notification.when = System.currentTimeMillis();
			notification.sound = Settings.System.DEFAULT_NOTIFICATION_URI;

			Intent notificationIntent = new Intent(getApplicationContext(), TotalAppDrawer.class);
			// TotalAppDrawer receives the feed's action text as its intent action.
			notificationIntent.setAction(data.getAction());
			PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
			notification = Notification.Builder.recoverBuilder(getApplicationContext(), notification).setContentTitle(getResources().getString(R.string.app_name)).setContentText(data.getText()).setContentIntent(contentIntent).build();

			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// Actions such as "offline_update.5" carry a version after the first dot;
			// split("\\.")[1] yields 5.
			if (data.getAction().startsWith("offline_update")) {
				boolean hasoffline = sp.getInt("hasoffline", 0) > 0 ? true : false;
				if (hasoffline) {
					// notify only if the announced version is newer than an installed offline wiki
					WikiInternalDbHandler internalDb = new WikiInternalDbHandler(getApplicationContext());
					// The database is opened explicitly only below API 11.
					if (Build.VERSION.SDK_INT<11)
						internalDb.open();
					Cursor c = internalDb.fetchAllWorkingWiki();
					int i = 0;
					try {
					// The first working wiki with an older version triggers the notification, and
					// then the loop stops. With versions 3 and 6 and "offline_update.5", the row
					// with 3 triggers it; if every version is 5 or more, nothing is shown.
					if (c.moveToFirst()) {
						do {
							int version = c.getInt(c.getColumnIndexOrThrow("version"));
							int newversion = Integer.parseInt(data.getAction().split("\\.")[1]);
							if (newversion > version) {
								mNotificationManager.notify(0, notification);
								Log.w("NotificationIntentService", "offline_update SHOULD SEND NOTIFICATION " + data.getText() + " user with offline");
								break;
							}
							i++;
						} while (c.moveToNext());
					}
					} finally {
						// The cursor is closed even if reading a row or parsing the version
						// throws.
						c.close();
					}
				} else {
					// Users without offline content see the update announcement without a version
					// check.
					mNotificationManager.notify(0, notification);
					Log.w("NotificationIntentService", "offline_update" + "SHOULD SEND NOTIFICATION " + data.getText() + " user without offline");
				}
			} else {
				mNotificationManager.notify(0, notification);
				Log.w("NotificationIntentService", "SHOULD SEND NOTIFICATION " + data.getText() + " other intentaction");
			}
		} else if (data.getType().equals("packageformarket")) {
			// For this type the action is a package name, and the notification is offered only
			// when that package is not installed.
			boolean appinstalled = appInstalledOrNot(data.getAction());
			if (!appinstalled) {
				Notification notification = new Notification();
				notification.icon = R.drawable.notification;
				notification.tickerText = data.getText();
				notification.when = System.currentTimeMillis();
				notification.sound = Settings.System.DEFAULT_NOTIFICATION_URI;

				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The market: scheme opens the store page for that package.
				intent.setData(Uri.parse("market://details?id=" + data.getAction()));
				PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
				notification = Notification.Builder.recoverBuilder(getApplicationContext(), notification).setContentTitle(getResources().getString(R.string.app_name)).setContentText(data.getText()).setContentIntent(contentIntent).build();

				mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				mNotificationManager.notify(0, notification);
				// For this one package, the shouldRecoverPurchases preference is also set.
				if (data.getAction().equals("uk.co.jalrolix.wikiplatinum")) {
					edit.putBoolean("shouldRecoverPurchases", true);
					edit.commit();
				}

			}
		} else if (data.getType().equals("urlweb")) {
			Notification notification = new Notification();
			notification.icon = R.drawable.notification;
			notification.tickerText = data.getText();
			notification.when = System.currentTimeMillis();
			notification.sound = Settings.System.DEFAULT_NOTIFICATION_URI;

			// For this type the action is a URL, opened with ACTION_VIEW.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getAction()));
			PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
			notification = Notification.Builder.recoverBuilder(getApplicationContext(), notification).setContentTitle(getResources().getString(R.string.app_name)).setContentText(data.getText()).setContentIntent(contentIntent).build();

			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			mNotificationManager.notify(0, notification);

		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException for an absent package, which is turned into
	 * false.
	 */
	private boolean appInstalledOrNot(String uri) {
		PackageManager packageManager = getPackageManager();
		boolean app_installed = false;
		try {
			packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	/**
	 * Returns true only when an active network exists and reports connected; no active network
	 * gives false.
	 */
	private boolean areWeConnected () {
		boolean connected = false;
		ConnectivityManager connectivityManager = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo connectivity = connectivityManager.getActiveNetworkInfo();
		if (connectivity != null) {
			connected = connectivity.isConnected();
		}
		return connected;
	}
	/**
	 * Returns the device language if it is one of the five listed codes, else "en": "pt" gives
	 * "en", "de" gives "de".
	 */
	public String getDefaultLanguage() {
		String defaultlang = "en";
		String locale = Locale.getDefault().getLanguage();
		String[] mioarray = {"en", "de", "fr", "es", "it"};
		if (Arrays.asList(mioarray).contains(locale))
			defaultlang = locale;
		return defaultlang;
	}

	/**
	 *
	 * Nota PARSER
	 */
	private class NotificationsParser extends AsyncTask<String, Void, Void> {
		/**
		 * Set in parseXML and read in onPostExecute.
		 */
		private HandlerXmlNotifications handler;

		public NotificationsParser() {

		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				parseXML(params[0]);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				// cancel makes AsyncTask call onCancelled instead of onPostExecute, which re-arms
				// the alarm.
				cancel(true);
			} catch (SAXException e) {
				e.printStackTrace();
				cancel(true);
			}
			return null;
		}

		public void parseXML(String stream) throws ParserConfigurationException, SAXException {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();

			XMLReader xr = sp.getXMLReader();
			// never resolve external entities from downloaded data
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});

			handler = new HandlerXmlNotifications();
			xr.setContentHandler(handler);

			try {
				xr.parse(new InputSource(new StringReader(stream)));
			} catch (Exception e) {
				e.printStackTrace();
				// Errors during the parse itself also cancel the task and lead to onCancelled.
				cancel(true);
			}
		}

		@Override
		protected void onCancelled(Void result) {
			setNewAlarm();
		}

		@Override
		protected void onPostExecute(Void v) {
			Log.w("NotificationParser", "Notification parsed");
			MyNota data = handler.getData();
			if (data != null) {
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				// Last id shown, defaulting to 0.
				Integer id_frompref = sp.getInt("id_notification", 0);
				Boolean sendNota = false;
				// The first feed ever received notifies whatever its id.
				if (!sp.contains("id_notification")) {//Send Notification
					sendNota = true;
				} else {
					if (data.getId() > 0) {//should always be true
						// Only strictly higher ids notify: with 7 stored, id 7 is ignored and id 8
						// is shown.
						if (data.getId() > id_frompref) {//se il nuovo e' superiore
							sendNota = true;
						}
					}
				}
				Log.w("NotificationParser", "SHOULD SEND NOTIFICATION: " + (sendNota ? "true" : "false"));
				if (sendNota) {//notify like sound etc..
					notifyUser(data);
				}
			} else {
				// No usable notif in the feed re-arms the alarm.
				setNewAlarm();
			}
		}
	}

	/**
	 * Collects id, text and action, plus the type attribute of action, from notif elements. Each
	 * completed notif with a non-empty id and text replaces nota, so the last one in the document
	 * wins.
	 */
	public class HandlerXmlNotifications extends DefaultHandler{

		Boolean currentElement = false;
		String currentValue = null;
		Boolean inNotif = false;

		String id = "";
		String text = "";
		String action = "";
		String type = "";
		public Integer count = 0;

		MyNota nota = null;

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			currentElement = true;
			// Text is gathered only since the most recent start tag.
			currentValue = "";
			if (qName.equals("notif")) {
				inNotif = true;
			}
			if (qName.equals("action")) {
				// A missing type attribute becomes "".
				type = attributes.getValue("type") != null ? attributes.getValue("type") : "";
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			currentElement = false;

			if (qName.equals("id") && inNotif) {
				id = currentValue;
			}
			if (qName.equals("text") && inNotif) {
				text = currentValue;
			}
			if (qName.equals("action") && inNotif) {
				action = currentValue;
			}
			if (qName.equals("notif") && inNotif) {
				// Fields are not reset between notif elements, so a later notif without an action
				// keeps the previous one's action and type.
				if (id.length() > 0 && text.length() > 0) {
					nota = new MyNota(id, text, action, type);
				}
				inNotif = false;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (currentElement) {
				// The parser may deliver text in several chunks, so they are joined.
				currentValue = currentValue + new String(ch, start, length);
			}
		}

		/**
		 * Returns null unless a notif was captured with a positive integer id.
		 */
		public MyNota getData() {
			MyNota retval = null;
			if (nota != null) {
				if (nota.getId() > 0) {
					retval = nota;
				}
			}
			return retval;
		}


	}

	/**
	 * Holds one parsed notification. The id stays 0 when the given id is empty and becomes -1 when
	 * it is not a number.
	 */
	public class MyNota {

		int id;
		String text;
		String type;
		String action;

		public MyNota(String _id, String _text, String _action, String _type) {
			// The id is trimmed before parsing: " 12 " gives 12, while "abc" gives -1.
			if (_id.length() > 0) {
				String s = _id.trim();
				try {
					id = Integer.parseInt(s);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					id = -1;
				}
			}
			text = _text;
			type = _type;
			action = _action;
		}

		/**
		 * Ids of 0 or below are reported as -1.
		 */
		public int getId() {
			int retval = -1;
			if (id > 0) {
				retval = id;
			}
			return retval;
		}

		public String getText() {
			String retval = null;
			if (text.length() > 0) {
				retval = text;
			}
			return retval;
		}

		/**
		 * An empty action is returned as null.
		 */
		public String getAction() {
			String retval = null;
			if (action.length() > 0) {
				retval = action;
			}
			return retval;
		}

		/**
		 * Never returns null: an empty type comes back as "", which selects the plain-notification
		 * branch.
		 */
		public String getType() {
			String retval = "";
			if (type.length() > 0) {
				retval = type;
			}
			return retval;
		}

	}

}
