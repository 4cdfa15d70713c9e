/*
 * Runs tell-a-friend referral work on the service's worker thread when a network is available.
 * Each intent turns into at most one request on an AsyncDBQuery, or into a purely local preference
 * change or notification. The string that query hands to its listener is parsed by TAFParser with
 * HandlerXmlTellAFriend. TAFParser's onPostExecute stores the user id, friend count and reported
 * flag in the default SharedPreferences, shows the prize notification once, and broadcasts the id
 * when one was requested. The fields getuserid and do_notification, set while handling the intent,
 * are read later by that post-execute step; without a connection the service only broadcasts a
 * no-connection flag.
 */
package uk.co.jalrolix.wikiapp.offline;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.io.StringReader;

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
import uk.co.jalrolix.wikiapp.R;
import uk.co.jalrolix.wikiapp.TotalAppDrawer;

public class TellAFriendService extends IntentService {

	private static String TAG="TellAFriendService";
	
	private boolean _logs=true;
	/**
	 * Base endpoint; requests append a userid, referrer or id query parameter, and the bare
	 * address is used when a new user id is wanted.
	 */
	public static String url="http://data.example/tellafriend/tellafriend.php";
	
	
	/**
	 * Keys shared by intent extras and default SharedPreferences entries; USERID, NUMFRIENDS,
	 * REFERRAL_REPORTED, PRIZE_RETIRED and DELETENOTIFICATIONWON are also stored as preferences.
	 */
	public static final String REFERRING_USERID="referring_userid";
	public static final String REFERRAL_REPORTED="referral_reported";
	public static final String USERID ="userId";
	public static final String GET_NEW_USERID ="getuserid";
	public static final String NUMFRIENDS="numfriends";
	public static final String START_TELLAFRIEND="start_tell-a-friend";
	public static final String PRIZE_RETIRED="prize_retired";
	public static final String PRIZE_WON="uk.co.jalrolix.wikiapp.prize_won";
	public static final String DELETENOTIFICATIONWON="notificationWonDelete";
	public static final String JOUNCE="jounce";
	public static final String UPDATE_TELLAFRIEND="uk.co.jalrolix.wikiapp.update_tellafriend";
	
	
	private AsyncDBQuery idQueryAsync;
	private String _userId;
	private int _numfriends;
	private boolean _reported;
	/**
	 * Notification id, used both to post the prize notification, so a repeat replaces it, and as
	 * the notificationId extra of the intent it opens.
	 */
	private int TELLAFRIEND_ID=987;
	private NotificationManager mNotificationManager;
	/**
	 * These flags are instance fields, so when one service instance handles several intents a
	 * value carries over: do_notification stays false once an intent turns it off, and getuserid
	 * is never reset to false.
	 */
	private boolean do_notification=true;
	private boolean getuserid = false;
	private TAFParser tafp;
	
	public TellAFriendService() {
		super(TAG);
		
		if(_logs) Log.d(TAG,"Start service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if(areWeConnected()){

			idQueryAsync = new AsyncDBQuery();
			// Each result string handed to this listener goes to a new TAFParser, whose
			// onPostExecute applies it.
			idQueryAsync.setOnPostExecuteListener(new AsyncDBQuery.OnPostExecuteListener() {
				@Override
				public void executeOnPostExecute(String stream) {
					tafp = new TAFParser();
					tafp.execute(stream);
				}
			});

			// intent is null throughout this branch, so the GET_NEW_USERID test inside it is
			// false: a stored id always leads to the referral query with the userid parameter, and
			// no stored id requests a new one.
			if(intent==null){

				// Get from preferences
				String userid = getUserId_2();

				if (userid.equals("")){
					// Query new one
					idQueryAsync.execute(url);
					getuserid=true;
				}
				else{

					if (intent!=null && intent.getExtras().containsKey(GET_NEW_USERID)){
						// Get new userid from server
						idQueryAsync.execute(url);
						getuserid=true;
					}
					else{
						// Query referrals
						Uri.Builder ub = Uri.parse(url).buildUpon();
						ub.appendQueryParameter("userid", getUserId_2());
						idQueryAsync.execute(ub.build().toString());
					}
				}
			}

			else{

				// Get from intent
				Bundle extras=intent.getExtras();

				// Extras are tested in a fixed order and only the first matching branch runs;
				// REFERRING_USERID wins over any USERID keys, and an intent with USERID, JOUNCE
				// and PRIZE_RETIRED takes the PRIZE_RETIRED branch.
				if (extras!=null){

					// Tell A Friend
					if (extras.containsKey(REFERRING_USERID)){
						// 	User reports friend

						// only if not reported
						String referring = extras.getString(REFERRING_USERID);
						boolean reported =false;

						if(extras.containsKey(REFERRAL_REPORTED)){
							reported=extras.getBoolean(REFERRAL_REPORTED);

						}	

						// An absent REFERRAL_REPORTED counts as not reported, so the server call
						// is skipped only when the extras say true.
						if(!reported){

							// Report friend to server
							Uri.Builder ub = Uri.parse(url).buildUpon();
							ub.appendQueryParameter("referrer", referring);

							// Make request
							idQueryAsync.execute(ub.build().toString());
						}

					}
					else if (extras.containsKey(GET_NEW_USERID)){

						// remove prize retired flag
						SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor edit=sp.edit();
						edit.putBoolean(PRIZE_RETIRED, false);

						// If previous id is obsolete
						if (!getUserId_2().equals(""))
							edit.putString(USERID, "");	// remove old
						edit.commit();

						// Get new userid
						idQueryAsync.execute(url); // Get new userid from server
						getuserid=true;

					}
					else if (extras.containsKey(USERID)&&!extras.containsKey(JOUNCE)&&!extras.containsKey(PRIZE_RETIRED)){

						if (extras.containsKey("do_notification"))
							do_notification=extras.getBoolean("do_notification",true);
						SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						String userid=sp.getString(USERID, null);

						// Query referrals
						if (userid!=null){
							Uri.Builder ub = Uri.parse(url).buildUpon();
							ub.appendQueryParameter("id", userid);
							idQueryAsync.execute(ub.build().toString());
						}
					}
					else if (extras.containsKey(USERID)&&extras.containsKey(PRIZE_RETIRED)){
						// get prize has been retired
						SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						// Handled without a request: clears the prize-retired flag and blanks the
						// stored id, so the next successful response saves a fresh one.
						SharedPreferences.Editor edit=sp.edit();
						edit.putBoolean(PRIZE_RETIRED, false);
						edit.putString(USERID, ""); // remove old
						edit.commit();
					}
					else if (extras.containsKey(USERID)&&extras.containsKey(JOUNCE)){

						SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						// DELETENOTIFICATIONWON records that the prize notification was shown;
						// this branch and onPostExecute both set it, so while it stays set neither
						// shows the notification again.
						Boolean deleted = sp.getBoolean(DELETENOTIFICATIONWON, false);
						if(!deleted) {
							notifyUser(getResources().getString(R.string.app_name),getResources().getString(R.string.tell_a_friend_prize_won));
							SharedPreferences.Editor edit=sp.edit();
							edit.putBoolean(DELETENOTIFICATIONWON, true);
							edit.commit();	
						}
					}
				}
			}
		}
		else {

			// Connect error intent
			Intent noConnection=new Intent();
			noConnection.setAction("uk.co.jalrolix.wikiapp.TELLAFRIEND");
			noConnection.putExtra("noconnection", true);
			sendBroadcast(noConnection);
		}
	}

	/**
	 * A null active network from getActiveNetworkInfo counts as disconnected.
	 */
	private boolean areWeConnected(){
		boolean connected = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connectivity = cm.getActiveNetworkInfo();

		if (connectivity != null) {
			connected = connectivity.isConnected();
		}

		return connected;
	}


	/**
	 * Parses one result string in the background, then in onPostExecute on the main thread writes
	 * the results to preferences and triggers the notification and id broadcast.
	 */
	private class TAFParser extends AsyncTask<String, Void, Void>{

		private HandlerXmlTellAFriend handler;

		@Override
		protected Void doInBackground(String... params) {
			try {
				parseXML(params[0]);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			return null;
		}

		public void parseXML(String stream) throws ParserConfigurationException, SAXException {

			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			// Never resolve external entities
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Every external entity or DTD is read from an empty string instead of from
					// its system id.
					return new InputSource(new StringReader(""));
				}
			});

			handler = new HandlerXmlTellAFriend();
			xr.setContentHandler(handler);

		    // Malformed input is only printed; the handler keeps whatever it captured before the
		    // error, so onPostExecute still runs with a null id, zero friends and not reported for
		    // anything missing.
		    try {
				xr.parse(new InputSource(new StringReader(stream)));
			} catch (Exception e) {
				e.printStackTrace();
			}  

		}

		@Override
		protected void onPostExecute(Void result) {
			_userId = handler.getUserId();
			_numfriends = handler.getNumFriends();
			_reported = handler.getHasReported(); 
			if(_logs) Log.d(TAG,"user: "+_userId +"numfriends "+_numfriends+"reported "+_reported);

			SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			int current_numfriends=sp.getInt(NUMFRIENDS, 0);
			// The friend count and reported flag overwrite the stored values on every parse, while
			// saveUserId keeps an existing id and only fills in a missing one.
			SharedPreferences.Editor edit=sp.edit();

			// Check if new user, if so save the id
			saveUserId(_userId);

			// Save numfriends and reported in shared pref
			edit.putInt(NUMFRIENDS, _numfriends);
			edit.putBoolean(REFERRAL_REPORTED, _reported);
			edit.commit();	

			// Plot the notification
			if(_numfriends==3&&do_notification) {
				// Reached only when the parsed count is exactly 3 (2 or 4 skip it) and
				// do_notification is true; the stored flag then limits the notification to one
				// showing.
				Boolean deleted = sp.getBoolean(DELETENOTIFICATIONWON, false);
				if(!deleted){
					notifyUser(getResources().getString(R.string.app_name),getResources().getString(R.string.tell_a_friend_prize_won));
					edit.putBoolean(DELETENOTIFICATIONWON, true);
					edit.commit();
				}

			}

			// Only requests that asked for a new id broadcast it, as the userid extra on the
			// TELLAFRIEND action.
			if(getuserid){
				Intent prize=new Intent();
				prize.setAction("uk.co.jalrolix.wikiapp.TELLAFRIEND");
				prize.putExtra("userid",_userId);
				sendBroadcast(prize);
			}

		}

	}

	/**
	 * Copies the attributes of each user element; with several of them the last one wins, and
	 * absent attributes leave null.
	 */
	public class HandlerXmlTellAFriend extends DefaultHandler{

		Boolean currentElement = false;
		String currentValue = null;
		Boolean inUser=false;
		String id=null;
		String numfriends=null;
		String reported=null;
		public Integer count = 0;	

		public String getUserId(){

			return id;
		}

		/**
		 * A missing or unparsable count yields 0: "3" gives 3, while "three" or null gives 0.
		 */
		public int getNumFriends(){
			int n=0;
			if (numfriends!=null) 
				try {
					n=Integer.parseInt(numfriends);
				} catch (NumberFormatException e) {

					e.printStackTrace();
				}

			return n;
		}
		/**
		 * Only the exact string "1" means reported; "true", "0" or a missing attribute all give
		 * false.
		 */
		public boolean getHasReported(){

			boolean ret=false;
			if (reported!=null){
				if(reported.equals("1")) ret=true;
			}
			return ret;
		}


		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {

			currentElement = true;


			if(qName.equals("user")){
				id=attributes.getValue("id");
				numfriends=attributes.getValue("numfriends");
				reported=attributes.getValue("reported");

			}


		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {

			currentElement = false;

			if(qName.equals("user")){
				inUser=false;
			}

		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if(currentElement){
				currentValue = new String(ch, start, length);
				currentElement = false;
			}

		}
	}

	
	/**
	 * Variant of AsyncDBQuery whose pre-execute step only logs.
	 */
	public class UniqueIdQuery extends AsyncDBQuery{

		private String TAG="AsyncDBQuery";
		private String loading="Loading";

		@Override
		protected void onPreExecute() {

			if (_logs) Log.i(TAG, "loading asynk");

		}
	}

	/**
	 * Sets icon, ticker, time and default sound on the notification fields, then recoverBuilder
	 * adds title, text and the tap intent; ticker and text are the title and message joined by a
	 * space.
	 */
	public void notifyUser(String contentTitle, String message){

		// Send Notification
		String notificationMsg = contentTitle+" "+message;
		String notificationTitle = contentTitle;
		Notification notification = new Notification();
		notification.icon = R.drawable.notification;
		notification.tickerText = notificationMsg;
		notification.when = System.currentTimeMillis();
		notification.sound = Settings.System.DEFAULT_NOTIFICATION_URI;


		// Tapping opens TotalAppDrawer with action START_TELLAFRIEND and the notification id as
		// the notificationId extra.
		Intent notificationIntent = new Intent(getApplicationContext(),TotalAppDrawer.class);
		notificationIntent.setAction(START_TELLAFRIEND);
		notificationIntent.putExtra("notificationId", TELLAFRIEND_ID);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification = Notification.Builder.recoverBuilder(getApplicationContext(), notification).setContentTitle(notificationTitle).setContentText(notificationMsg).setContentIntent(contentIntent).build();

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(TELLAFRIEND_ID, notification);
	}

	/**
	 * An empty string, not null, means no id is stored; callers compare with "" to decide whether
	 * to request a new id.
	 */
	public String getUserId_2(){

		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String _userid =sp.getString(USERID, "");
		return _userid;
	}

	/**
	 * Writes the field _userId rather than its parameter, which holds the same value at the one
	 * call in this class, and clears PRIZE_RETIRED together with storing the id.
	 */
	public void saveUserId(String _userId2) {

		// Check if new user, if so save the id	
		if(getUserId_2().equals("")){
			SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor edit=sp.edit();

			edit.putString(USERID, _userId);
			edit.putBoolean(PRIZE_RETIRED, false);
			edit.commit();	
		}
	}

}
