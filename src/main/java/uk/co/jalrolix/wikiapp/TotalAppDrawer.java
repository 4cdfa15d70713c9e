/*
 * Runs the main screen: a drawer activity that swaps web-view fragments for online Wikipedia, an
 * offline wiki database, Wiktionary and Wikitravel, plus welcome and search screens, into one
 * content frame. Searches, suggestion clicks, links and notification intents become
 * WikipediaUrlHandler requests or ACTION_SEARCH intents. These wait in the _goto* fields or
 * _offlineNewIntent until the target fragment's view-created callback takes them. onDisplayName,
 * compared with localized drawer_* strings, decides where input goes and which right-drawer menu
 * and language spinner are built. connectToDB moves offline wiki rows between OK, open and corrupt
 * statuses, while location, geo and random article services report back through broadcasts.
 */
package uk.co.jalrolix.wikiapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView.OnEditorActionListener;
import android.widget.TextView;
import android.widget.Toast;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import uk.co.jalrolix.wikiapp.geo.FetchGeoWiki_Service;
import uk.co.jalrolix.wikiapp.geo.GeoWiki;
import uk.co.jalrolix.wikiapp.geo.Geoloc_service2;
import uk.co.jalrolix.wikiapp.geo.InternalDbGeowiki;
import uk.co.jalrolix.wikiapp.news.NewsDbAdapter;
import uk.co.jalrolix.wikiapp.news.start;
import uk.co.jalrolix.wikiapp.offline.PreferenceHandler;
import uk.co.jalrolix.wikiapp.offline.PurchaseActivity_simple2;
import uk.co.jalrolix.wikiapp.offline.RecoverDb;
import uk.co.jalrolix.wikiapp.offline.TellAFriendService;
import uk.co.jalrolix.wikiapp.offline.WikiDBHandler;
import uk.co.jalrolix.wikiapp.offline.WikiInternalDbHandler;
import uk.co.jalrolix.wikiapp.offline.dBProvider_wikinews;

/**
 * The suppression covers the whole activity, so lint does not flag any call above the minimum API
 * level anywhere in this class.
 *
 * Hosts one content frame, R.id.content_frame, and swaps fragments into it from the left drawer
 * and from search requests. Content fragments are created lazily and kept for reuse.
 *
 * Single activity that hosts the online, offline, Wiktionary and Wikitravel web views behind a
 * drawer and routes searches, suggestions and incoming intents to whichever one should show them.
 *
 * Hosts the content fragments (online, offline, Wiktionary, Wikitravel, welcome) and a right
 * drawer whose entries depend on the displayed fragment. Entries are matched by their localized
 * text, not by their position.
 *
 * Activity hosting the online, offline, wiktionary, search and welcome fragments, and receiving
 * their callbacks through the implemented listener interfaces.
 *
 * The calls needing API 11 (string sets) are guarded by SDK_INT checks.
 *
 * This activity hosts the drawer and switches between welcome, search, settings, online, offline,
 * Wiktionary and Wikitravel screens. The current screen is identified by comparing onDisplayName
 * with the drawer_* strings.
 */
@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class TotalAppDrawer extends FragmentActivity implements
		WelcomeActivity.OnInteractionNeeded,
		SearchSuggestionFragment.OnSuggestionClickedListener,
		ProvaWebview.OnInteractionNeeded,
		SharedPreferences.OnSharedPreferenceChangeListener, LeftDrawerFragment.OnInteractionNeeded {

	// Caches
	private RandomArticleDBHanlder rah;

	/**
	 * Request codes for startActivityForResult. They must differ from each other, from 15 and from
	 * READING_LIST (66), since onActivityResult dispatches on them.
	 *
	 * These are request codes passed to startActivityForResult and must stay distinct from each
	 * other and from TELLAFRIEND.
	 */
	public static int PURCHASE_DB = 123;
	/**
	 * PURCHASE_PLATINUM replaces PURCHASE_DB when launchPurchaseActivity runs below API 9. In
	 * onActivityResult both codes reopen the purchase screen when the result code is 7.
	 */
	public static int PURCHASE_PLATINUM = 456;
	/**
	 * LAUNCH_NEWS is the request code used by startNews; onActivityResult accepts it without
	 * further action.
	 */
	public static int LAUNCH_NEWS = 132;
	/**
	 * RECOVER is the request code of the RecoverDb screen opened from the download options dialog;
	 * a result code of 7 reopens the purchase screen.
	 */
	public static int RECOVER = 687;
	/**
	 * RETURNPURCHASE is passed when the offline dialog's purchase button starts the purchase
	 * screen on API 9 and above.
	 */
	private static final Integer RETURNPURCHASE = 44;
	private static final Integer RETURNOFFLINE = 55;
	/**
	 * READING_LIST is used for every MyReadingListActivity launch. Its result may carry local_file
	 * and locator extras, which onActivityResult turns into a local file URL.
	 */
	private static final Integer READING_LIST = 66;
	/**
	 * Request code identifying the result from CampaingInstallMoreApps.
	 *
	 * Request code passed to startActivityForResult whenever TellAFriendActivity is launched.
	 */
	private static final Integer TELLAFRIEND = 77;

	private String TAG = "TotalAppDrawer";

	// drawer
	private DrawerLayout mDrawerLayout;

	private ListView mLeftDrawer;

	private LeftDrawerFragment newFragment;

	private ListView mRightDrawer;

	private ActionBarDrawerToggle mDrawerToggle;

	private CharSequence mTitle;
	private String[] mPlanetTitles;

	// content fragments
	private ProvaWebview fOnline = null;
	private ProvaWebview fOffline = null;
	private ProvaWebview fWiktionary = null;
	private ProvaWebview fWikitravel = null;
	private WelcomeActivity welcome = null;
	private SearchSuggestionFragment fSearch = null;
	private SettingsFragment fSettings = null;

	/**
	 * Drawer array index of the last selectItem(int) call, written at the end of every such call.
	 * Routing itself reads onDisplayName, not this value.
	 */
	private int onDisplay = 0;
	/**
	 * Holds the drawer string of the shown content. It starts empty, so the first selection always
	 * replaces the frame.
	 *
	 * Drawer title currently shown. Routing compares it with the drawer_* strings to decide
	 * whether to deliver a URL now or after switching drawers.
	 *
	 * Compared with the drawer_welcome string to tell whether the welcome screen is showing.
	 *
	 * Starts empty, so no drawer row is highlighted until a section has been chosen.
	 */
	private String onDisplayName = "";
	/**
	 * Wiki chosen for a download restart. It is set just before dialog POPUP_PLEASE_WAIT is shown,
	 * and the dialog's continue button clears it after sending the download broadcast.
	 */
	private WikiObject _dWiki;

	/**
	 * Created by AsyncSuggestion on its background thread the first time a suggestion query runs,
	 * then reused.
	 */
	private SuggestionProvider scp = null;
	private boolean logs = true;

	/**
	 * Drawer index most recently passed to selectItem(int). The back key uses it to return from
	 * the search or settings screen to the entry chosen before.
	 */
	private int leftSelected = 0;
	private int rightSelected = 0;

	/**
	 * Reads and writes the internal table of offline wikis (lang, size, status, version,
	 * downloadid). It is opened in onCreate, and several helpers create and open it again if it is
	 * null.
	 */
	private WikiInternalDbHandler wdbh;
	/**
	 * Checks integrity and version of the wiki file currently attached to the offline content
	 * provider; created on the first connectToDB call.
	 */
	private WikiDBHandler wh;
	private String online_language;
	/**
	 * offline_language holds the code of the wiki file last connected. offline_connected records
	 * whether a connection succeeded, and callers test it before calling connectToWikiDatabase
	 * again.
	 */
	private String offline_language;
	private boolean offline_connected = false;
	/**
	 * Either "m." or empty, as decided by SetMobileMode. It is copied into every URL handler built
	 * for the online sites through getMobilePrefix.
	 */
	private String mobileprefix;

	/**
	 * Local store of geo-located articles. Its service table is the near-me list, which is rebuilt
	 * from each FETCHDATASTART broadcast and after a language change on the welcome screen.
	 */
	InternalDbGeowiki geowikiDB = null;

	NewsDbAdapter newsdb = null;

	/**
	 * Set after the first tell-a-friend or more-apps tap, so only that first tap in this activity
	 * instance adds to the interaction counter.
	 */
	Boolean StopInteractionTellafriend = false;

	/**
	 * Created on first use by getSearchSuggestionHelper and reused afterwards; later changes only
	 * switch its search authority.
	 */
	private SearchSuggestionHelper _SearchHelper;

	private LeftDrawerAdapter leftAdapter;

	/**
	 * Broadcast action names. The receivers are registered with the same strings written as
	 * literals in onStart and onResume, so a change here must be made there too. LOCATION and
	 * GEOLOCSTART_INTENT carry the same value.
	 */
	public static final String IMPOSSIBLEFETCH_INTENT = "total.wiki.location.IMPOSSIBLEFETCH";

	public static final String GEOLOCSTART_INTENT = "total.wiki.location.LOCATION";
	public static final String GEOLOCSTOP_INTENT = "total.wiki.location.STOPLOCATION";
	public static final String GEOLOCIMPOSSIBLE_INTENT = "total.wiki.location.NOLOCALIZATION_AVAILABLE";
	public static final String GEOLOCLASTKNOW_INTENT = "total.wiki.location.LASTKNOW_LOCATION";

	public static final String NOTIFICATION_OFFLINE_UPDATE = "offline_update";

	/**
	 * Result of the last bindService call; onPause resets it after unbinding.
	 */
	private boolean mIsBound;

	private Geoloc_service2 mBoundService;

	private IntentFilter mIntentFilter;
	private IntentFilter mIntentReadingListFilter;
	public static final String LOCATION = "total.wiki.location.LOCATION";
	public static final String STOPLOCATION = "total.wiki.location.STOPLOCATION";

	public static final String FORCE_UPDATE_LOCATION = "total.wiki.location.FORCE_UPDATE_LOCATION";

	public static final String FETCHDATASTART = "total.wiki.location.FETCHDATASTART";

	public static final String UPDATE_GEOWIKIS = "total.wiki.location.UPDATE_PIPPOLI";
	public static final String CANCEL_GEOWIKIS = "total.wiki.location.CANCEL_PIPPOLI";
	public static final String CANCEL_RAT = "total.wiki.rat.CANCEL_RAT";
	public static final String START_RAT = "total.wiki.rat.START_RAT";

	/**
	 * Language codes of every working offline wiki row, one per row, so a language installed in
	 * two sizes appears twice. connectToWikiDatabase refreshes the list, and the spinner builders
	 * remove duplicates.
	 */
	private ArrayList<String> offline_installedWikis;

	/**
	 * Pending page requests per site. A handler stored here is applied by that fragment's
	 * view-created callback and then set to null, so callers can request a page before the
	 * fragment exists.
	 */
	private WikipediaUrlHandler _gotoOffline, _gotoOnline, _gotoWiktionary,
			_gotoWikitravel;

	/**
	 * Offline ACTION_SEARCH intent waiting for the offline fragment; onOfflineViewCreated delivers
	 * it and clears the field.
	 */
	private Intent _offlineNewIntent;

	Button searchme;
	Button overflowmore;
	Button clearText;
	public EditText searchText;

	/**
	 * Obtained on the first checkStatusOfDbInDownload call.
	 */
	private DownloadManager dm;

	/**
	 * Created in onWelcomeViewCreated for non-pro users. It is shown after a save to the reading
	 * list if _iAdReady is set.
	 */
	private InterstitialAd interstitial;

	public static final int CHANGE_SETTINGS = 15;
	/**
	 * Fires when the random article service reports that its cache holds an article. The welcome
	 * screen is refreshed only while it is the displayed screen and exists.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("ra BroadcastReceiver",
					"Random Article Received let's show it");
			if (getDisplayedFragment().equals(
					getResources().getString(R.string.drawer_welcome))
					&& welcome != null) {
				welcome.fillViewWithRandomArticle();
				welcome.showFrullino(false);
			}

		}
	};

	/**
	 * Version reported by the last wiki that passed the integrity check in connectToDB. It is -1
	 * until then and is passed on to the offline fragment.
	 */
	private int offline_dbversion = -1;

	/**
	 * Extension used when building wiki file names of the form size_lang.extension; size 500 and
	 * lang it give 500_it.wiki.
	 */
	String dbType = "wiki";
	/**
	 * Set by the web fragments and the suggestion helper. The online back key steps back inside
	 * the web view only while this is true.
	 */
	private Boolean browserCanGoBack = true;

	/**
	 * Wiki file name waiting to be diagnosed. diagnoseWikiProblem sets it, and
	 * onOfflineViewCreated hands it to the offline fragment and clears it.
	 */
	public String diagnoseWikiFile = null;
	/**
	 * Ids accepted by onCreateDialog. The code calls onCreateDialog directly and shows the result,
	 * so each use builds a new dialog.
	 */
	protected static final int POPUP_PLEASE_WAIT = 5;
	protected static final int DOWNLOAD_OPTIONS_DIALOG = 4;
	protected static final int DOWNLOAD_OFFLINE = 6;

	protected static final int RATEDIALOG = 3;

	private static final int LISTOFFLINEDB = 2;

	protected static final int OFFLINEDIALOG = 0;
	/**
	 * True from the moment the interstitial finishes loading until the next save to the reading
	 * list, which shows the ad and clears the flag.
	 */
	private boolean _iAdReady = false;

	/**
	 * Holds the name, language, size and version of a wiki database.
	 *
	 * Holds the name, language, size and version of a wiki; _dWiki keeps one for dialog 5.
	 */
	public class WikiObject {

		private String _name;
		private String _language;
		private Integer _size;
		private Integer _version;

		public WikiObject(String name, String language, Integer size,
				Integer version) {
			_name = name;
			_language = language; // lng
			_size = size; // size
			_version = version; // db number
		}

		public String getName() {
			return _name;
		}

		public String getLanguage() {
			return _language;
		}

		public Integer getSize() {
			return _size;
		}

		public Integer getVersion() {
			return _version;
		}
	}

	/**
	 * Connection to the in-process location service. doBindService uses it in onCreate and
	 * onResume, and onPause unbinds it.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service runs in our own process, so its IBinder can be
			// cast to the local binder to reach the service directly.
			if (logs)
				Log.d(TAG, "Service is bound");
			mBoundService = ((Geoloc_service2.LocalBinder) service)
					.getService();

			// now restore realtime location if still available
			Intent i = mBoundService.getLocalizationIntent();
			onLocationReceived(null, i);
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	};

	/**
	 * First location received. onLocationReceived sets it once, and later locations only trigger a
	 * geo refresh, so stored distances are measured from this point.
	 */
	private Location myloc = null;

	private Boolean firstLocdetected = false;

	/**
	 * A location broadcast is passed on only while a network is connected. Otherwise the
	 * NOLOCALIZATION_AVAILABLE action is broadcast, and receiveImpossible turns it into the
	 * welcome screen's no-data state.
	 */
	BroadcastReceiver receivelocation = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			if (logs)
				Log.d(TAG, "Map receive location from service.");
			if (isConnected()) {
				onLocationReceived(context, intent);
			} else {
				Intent i = new Intent();
				i.setAction(GEOLOCIMPOSSIBLE_INTENT);
				TotalAppDrawer.this.sendBroadcast(i);
			}
		}

	};

	BroadcastReceiver receiveImpossible = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(GEOLOCIMPOSSIBLE_INTENT)
					&& welcome != null) {
				try {
					welcome.impossibleToShowData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	};

	/**
	 * Handles the geo service's failed-fetch broadcast in the same way receiveImpossible handles a
	 * missing location.
	 */
	BroadcastReceiver impossible_receiveGeoWiki = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(IMPOSSIBLEFETCH_INTENT)
					&& welcome != null) {
				try {
					welcome.impossibleToShowData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	};

	/**
	 * Rebuilds the near-me list. Incoming items are sorted by descending ranking, the service
	 * table is emptied and refilled with each item plus its distance in metres from the stored
	 * location, and the welcome widget is refreshed. An empty list leaves the table untouched.
	 */
	BroadcastReceiver receiveGeoWiki = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals(FETCHDATASTART)) {
				ArrayList<GeoWiki> geomarkers = new ArrayList<GeoWiki>();
				geomarkers = intent.getParcelableArrayListExtra("listgeoitems");
				if (geomarkers.size() > 0) {
					Collections.sort(geomarkers, new RankingComparator());
					geowikiDB.deleteAllGeowikisInServiceTable();
					Integer appuse = getAppUsage();
					for (GeoWiki l : geomarkers) {
						// With no stored location, the exception from getMyLocation is caught and
						// the row is saved with distance 0.
						Float dist = 0.f;
						float[] distance = new float[5];
						try {
							Location.distanceBetween(l.getLat(), l.getLng(),
									getMyLocation().getLatitude(),
									getMyLocation().getLongitude(), distance);
							dist = distance[0];
						} catch (Exception e) {
							e.printStackTrace();
						}
						geowikiDB.insertGeowikiInServiceTable(l.getIdArticle(),
								l.getName(), l.getLat(), l.getLng(),
								l.getRanking(), l.getArticle(),
								l.getUrlImage(), appuse, dist);
					}

					// The count of the refilled table is read here; fillNearMeWidget then lets the
					// welcome screen load the rows.
					Integer geosearch_count = 0;
					Cursor c = geowikiDB.fetchAllGeowikisInServiceTable();
					if (c != null) {
						if (c.moveToFirst()) {
							geosearch_count = c.getCount();
						}
					}
					c.close();
					fillNearMeWidget();
				}
			}
		}

	};
	/**
	 * Set when the rate dialog appears at the 7th interaction, so it is not shown again at the
	 * 20th in the same activity instance.
	 */
	private Boolean rateShowInSameSession = false;

	/**
	 * Set by cencelAsynkInServices; the welcome fragment can read it through
	 * getAsynkWelcomeCancelled.
	 */
	Boolean AsynkWelcomeCancelled = false;

	/**
	 * Limits openandcloseLeftDrawer's open-and-close animation to one run per activity instance.
	 */
	private Boolean nomoreanimation = false;

	/**
	 * While false, onOnlineViewCreated clears the search box and hides the keyboard as the online
	 * view appears.
	 */
	private Boolean showKeyboard = false;

	/**
	 * Orders geo articles by ranking, highest first. o2 is compared with o1, so a ranking of 5
	 * sorts before 3.
	 */
	public class RankingComparator implements Comparator<GeoWiki> {
		public int compare(GeoWiki o1, GeoWiki o2) {
			return Integer.valueOf(o2.getRanking()).compareTo(
					Integer.valueOf(o1.getRanking()));
		}

	}
	
    @Override
    @SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {

        // Startup order matters. Databases and background services start first, then the layout
        // and drawers are built. SetMobileMode runs before any incoming link is turned into a URL
        // handler, and the first screen is chosen last.
        super.onCreate(savedInstanceState);   
        
	    // Loading AsyncTask here runs its static initialisation on the main thread before any
	    // background task is created; a missing class is ignored.
	    try {
	    	    Class.forName("android.os.AsyncTask");
	    } catch (ClassNotFoundException e1) {
	    }
        
        // A launch from a notification carries that notification's id, and the notification is
        // cancelled.
        if (getIntent()!=null)
        	if (getIntent().getExtras()!=null)
        		if (getIntent().getExtras().containsKey("notificationId")){
        			
        			Integer id = getIntent().getExtras().getInt("notificationId");
        			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        			nm.cancel(id);
        		}
        
        // DownloadObserverService is started only from API 9, the level at which DownloadManager
        // appeared.
        if (Build.VERSION.SDK_INT >= 9){
        Intent download = new Intent(getApplicationContext(), DownloadObserverService.class);
    	startService(download);
        }
        
        mIntentFilter = new IntentFilter();
        
        // Only the random-article-ready action is on this filter; mIntentReceiver is registered
        // with it on resume.
        mIntentFilter.addAction(RandomArticleUpdaterIntentService.AT_LEAST_ONE_ITEM_IN_RANDOM_ARTICLE_DB);
       
        
        //INITIALIZE News DB
        newsdb = new NewsDbAdapter(getApplication());
        // An open failure is printed and startup continues with the adapter as created.
        try{
            newsdb.open();
        }catch (SQLException e)
        {
        	e.printStackTrace();
        }
        
        geowikiDB = new InternalDbGeowiki(getApplication());
        try {
			geowikiDB.open();
			
			SharedPreferences sp =PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	        // One-time cleanup. Both geo tables are emptied while the flag is still true, and the
	        // flag is written false only when both deletions succeed, so a failed cleanup is tried
	        // again on the next launch.
	        if (sp.getBoolean("bugfix_geo_wrong_lang", true))
	        {
	        		boolean ret = geowikiDB.deleteAllGeowikisInServiceTable();
	        		if (ret && geowikiDB.deleteAllGeowikis()){
	        			ret = true;
	        		} else {
	        			ret = false;
	        		}
        		
	        		if (ret)
	        		{
	        			Editor edit = sp.edit();
		        		edit.putBoolean("bugfix_geo_wrong_lang", false);
		        		edit.commit();
	        		}
        	
	        	}
			
		} catch (SQLException e) {
			e.printStackTrace();
		} 
        
        rah = new RandomArticleDBHanlder(getApplication());     
        try {
            rah.open();
            // The mobile view history of the random article store is emptied on every creation of
            // the activity.
            rah.clearMobileviewHistory();
        }catch (SQLException e)
        {
        	e.printStackTrace();
        }
        
        //Start filling the cache if no article is saved in the cache for the current language
        if (rah.getCount(getLanguage())==0){
        // The updater service is asked to fetch (fetch = 1) only when the cache has no random
        // article for the current language.
        Intent RATservice = new Intent(getApplicationContext(), RandomArticleUpdaterIntentService.class);
		RATservice.putExtra("fetch",1);
        startService(RATservice);
        }
        
		// The location service is started with a forced update, then the geo fetch service, and
		// then the activity binds to the location service so its last stored location can be
		// replayed.
		Intent intent1 = new Intent(getApplicationContext(),Geoloc_service2.class);
		intent1.putExtra("total.wiki.location.FORCE_UPDATE_LOCATION", true);
		startService(intent1);
		if (logs)Log.d(TAG, "Start GeoWiki service");
		Intent intent2 = new Intent(getApplicationContext(),FetchGeoWiki_Service.class);
		startService(intent2);
		
		doBindService();
        
		Intent alarm = new Intent(getApplicationContext(),NotificationStartAlarm.class);
		startService(alarm);
		
		// Tell-a-friend reporting starts only for a user with a non-empty userId, and not when the
		// stored id is "0".
		if (isParticipating()){
		Intent taf = new Intent(getApplicationContext(),TellAFriendService.class);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String userid = sp.getString("userId", "");
		taf.putExtra("userId", userid);
		
		if (!userid.equals("0"))
			startService(taf);
		
		
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// If the key hasofflinle exists, hasoffline is set to 1. The drawer and search code read
		// hasoffline > 0 as an installed offline wiki.
		if (sp.contains("hasofflinle")){
			
			Editor edit = sp.edit();
			edit.putInt("hasoffline", 1);
			edit.commit();		
			
		}
		
		setContentView(R.layout.total_navigation_bar);
		
		// Below API 9 a shorter drawer array is used. positionToFragment picks the same array, so
		// positions and names stay aligned.
		if (Build.VERSION.SDK_INT < 9){
			mPlanetTitles = getResources().getStringArray(R.array.drawer_drawers_preginger);
		}
		
		else 
		mPlanetTitles = getResources().getStringArray(R.array.drawer_drawers);
	    mLeftDrawer = (ListView) findViewById(R.id.left_drawer);
	    mRightDrawer = (ListView) findViewById(R.id.right_drawer);
	    
	    LayoutInflater inflater = getLayoutInflater();
	  
	    ViewGroup header = (ViewGroup)inflater.inflate(R.layout.headerleftdrawer, mLeftDrawer, false);
	    
	    ViewGroup footer = (ViewGroup)inflater.inflate(R.layout.footerleftdrawer, mLeftDrawer, false);
	    
	    // Header and footer are added as non-selectable rows, so list row 1 is the first drawer
	    // entry. Click handling subtracts 1, and setItemChecked adds 1, for that reason.
	    mLeftDrawer.addHeaderView(header, null, false);
	    mLeftDrawer.addFooterView(footer, null, false);
	    
	    
	    // Set the adapter for the list view
	    Log.d("Total Drawer", "Start Setting adapter");     
	    leftAdapter = new LeftDrawerAdapter(this, R.layout.drawerleft_row, mPlanetTitles);
	    mLeftDrawer.setAdapter(leftAdapter);
	    Log.d("Total Drawer", "Done");
	    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	    mLeftDrawer.setOnItemClickListener(new LeftDrawerItemClickListener());
	    
	    // At this point onDisplayName is still empty, so no branch of setupLanguageSpinner
	    // matches; the spinner is filled by later calls once a screen is chosen.
	    this.setupLanguageSpinner(null, null);
	    
	    TextView tl = (TextView)findViewById(R.id.total_app_language_indicator);
	    // Tapping the language code opens the language spinner's dropdown through performClick.
	    tl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Spinner sl = (Spinner)findViewById(R.id.total_app_language_selector);
				
				try {
					sl.performClick();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	    
	    if (isPro()){
	    	
	    	TextView headertext = (TextView)header.findViewById(R.id.textheader);
	    	headertext.setText("Wiki Pro Menu");
	    	
	    }
	    
	    TextView tellafromdrawersx = (TextView)footer.findViewById(R.id.textfooter);
	    
	    if (Build.VERSION.SDK_INT < 9)
            tellafromdrawersx.setVisibility(View.INVISIBLE);
	    
	    // The footer opens the more-apps screen with the TELLAFRIEND request code; only the first
	    // tap in this activity instance counts as an interaction.
	    tellafromdrawersx.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// report the interaction only on the first click
				if (!StopInteractionTellafriend){
				setInteractionWithApp(1);
				StopInteractionTellafriend = true;
				}
				
				Intent intent = new Intent(getApplicationContext(), CampaingInstallMoreApps.class);
            	
            	startActivityForResult(intent, TELLAFRIEND);		
				
			}
		});
	    
		clearText = (Button)findViewById(R.id.total_app_cleartextbutton);
		// The clear button empties a non-empty box; on an empty box it collapses the search bar
		// instead.
		clearText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText searchme = (EditText)findViewById(R.id.total_app_searchtext);
				Editable intext = searchme.getText();
				if (intext.length()>0){
					searchme.setText("");
				} else {
					// hide the fake action bar
					hideFakeActionBar();
				}
			}
		});
		   
		
		searchText = (EditText)findViewById(R.id.total_app_searchtext);
		searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// The keyboard's search action clicks the search button only for non-empty text; otherwise
		// the event is returned unhandled.
		searchText.setOnEditorActionListener(new OnEditorActionListener() {

		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		           String query = v.getText().toString();
		           if (query.length()>0){
		           searchme.performClick();
		           handled = true;
		           }
		        }
		        return handled;
		    }
		});

		// With focus on the search screen, the activity switches to the screen matching the search
		// fragment's authority and submits any typed text. With focus elsewhere, it restores
		// banners on the online web screens and hides the offline one, expands the bar, pauses
		// suggestions and cancels service work. On losing focus, non-pro users get banners back on
		// every web screen.
		searchText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if (hasFocus){
					if (onDisplayName.equals(getResources().getString(R.string.drawer_search)))
					{

						hideFakeActionBar();	
					int sa = ProvaWebview.MODALITY_ONLINE;
					if (fSearch!=null){
					sa = fSearch.getContestualSearchAuthority(); // get the search authority
					
					// Maps the search fragment's authority to a drawer name: online, offline,
					// Wiktionary or Wikitravel. Any other value keeps the current screen.
					if (sa==ProvaWebview.MODALITY_ONLINE)
						selectItem(getResources().getString(R.string.drawer_online));
					else 
						if (sa==ProvaWebview.MODALITY_OFFLINE)
							selectItem(getResources().getString(R.string.drawer_offline));
						else 
							if (sa==ProvaWebview.MODALITY_WIKTIONARY)
								selectItem(getResources().getString(R.string.drawer_wiktionary));
							else 
								if (sa==ProvaWebview.MODALITY_WIKITRAVEL)
									selectItem(getResources().getString(R.string.drawer_wikitravel));
					}
					// if the search box has a text length > 0, submit a search
					if (searchText.getText().toString().length()>0)
					{
						onSearchSubmit(searchText.getText().toString(), sa);
						searchText.setText("");
					}
					
					} else {
						if (!isPro())
							{
							if (fOnline!=null)fOnline.showAdsOnWebview();
							if (fWikitravel!=null)fWikitravel.showAdsOnWebview();
							if (fWiktionary!=null)fWiktionary.showAdsOnWebview();
							if (fOffline!=null)fOffline.hideAdsOnWebview();
							}
					openFakeActionBar(false);
					getSearchSuggestionHelper().onPause();
					cencelAsynkInServices();
						
					}
				} else {
						if (!isPro()){
						if (fOnline!=null)fOnline.showAdsOnWebview();
						if (fWikitravel!=null)fWikitravel.showAdsOnWebview();
						if (fWiktionary!=null)fWiktionary.showAdsOnWebview();
						if (fOffline!=null)fOffline.showAdsOnWebview();
						}
				}
				
			}
		});

			// Suggestions start at two characters. Online, Wiktionary and Wikitravel authorities
			// need a network: without one only a toast appears, and with one, service work is
			// cancelled before the query is sent. Offline suggestions run without a network check.
			searchText.addTextChangedListener(new TextWatcher() {
	
				@Override
				public void onTextChanged(CharSequence s, int start, int b, int count) {
					if (s.length()>1)
					                {						
				
						if (getSearchSuggestionHelper().getContestualSearchAuthority()==ProvaWebview.MODALITY_ONLINE || getSearchSuggestionHelper().getContestualSearchAuthority()==ProvaWebview.MODALITY_WIKTIONARY||
								getSearchSuggestionHelper().getContestualSearchAuthority()==ProvaWebview.MODALITY_WIKITRAVEL
						)
						{

							if (!areWeConnected()) 
							{
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText(getApplicationContext(), getString(R.string.offline_check_network_connectivity), Toast.LENGTH_LONG).show();
										
									}
								});
								
							}
							else {
								// cancel asynk tasks if any is running
								cencelAsynkInServices();
							getSearchSuggestionHelper().launchAsyncSuggestion(s, count);
							}
						
						} 
						else 
						{
							getSearchSuggestionHelper().launchAsyncSuggestion(s, count);
						}
					             
					}
				}
	
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
				}
	
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		
		
		searchme = (Button)findViewById(R.id.total_app_searchbutton);
		// Both branches submit non-empty text with the helper's current authority and then clear
		// the box. The search screen collapses the bar first; other screens expand it with
		// keyboard focus.
		searchme.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onDisplayName.equals(getResources().getString(R.string.drawer_search)))
					{
					hideFakeActionBar();
					String testo = searchText.getText().toString();
					int sa = getSearchSuggestionHelper().getContestualSearchAuthority(); // get the search authority
					if (testo.length()>0)
					{
						onSearchSubmit(testo, sa);
						searchText.setText("");
					}
					} else {openFakeActionBar(true);
					
					String testo = searchText.getText().toString();
					int sa = getSearchSuggestionHelper().getContestualSearchAuthority(); // get the search authority
					if (testo.length()>0)
					{
						onSearchSubmit(testo, sa);
						searchText.setText("");
					}	
					}
			}
		});
		// The logo opens the left drawer; the overflow button opens the right one.
		ImageView logo = (ImageView)findViewById(R.id.total_app_logo);
		logo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(mLeftDrawer);
					
			}
		});
		
		overflowmore = (Button)findViewById(R.id.total_app_morebutton);
		overflowmore.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Open the right drawer
				try {
				mDrawerLayout.openDrawer(mRightDrawer);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		// The internal wiki table is opened before intent handling because routing to the offline
		// screen may connect to a wiki.
		wdbh = new WikiInternalDbHandler(getApplicationContext());
		wdbh.open();
		// SetMobileMode must run before handleIntent below, because the handlers it builds copy
		// getMobilePrefix. setAppUsage counts this start, and callRateDialogOnStart and infoDialog
		// test that count.
		SetMobileMode();
		setAppUsage();
		checkIfGclidReported();

        if (logs)Log.d(TAG, "Try to catch the ACTION_VIEW");
		// First screen. An ACTION_VIEW intent opens the linked article, and an intent with no
		// action but a source extra is routed by handleIntent. Anything else shows the welcome
		// screen with its right drawer menu.
		if (getIntent() != null){
			
			
			
			if (getIntent().getAction() != null){
				
				if (logs)Log.d(TAG, "Intent not null");
				if (logs)Log.d(TAG, "action " + getIntent().getAction());
			
			if (getIntent().getAction().equals(Intent.ACTION_VIEW))
				{
				if (logs)Log.d(TAG, "action View");
				 handleIntent(getIntent());
				 setIntent(null); // handled here, not again on the first resume
				}			

			 else {
				 selectItem(getResources().getString(R.string.drawer_welcome));
				 setContestualRightDrawer(getResources().getString(R.string.drawer_welcome));
				 
				 }
			}
			 else {
				 if (getIntent().hasExtra("source"))
				 {
						 handleIntent(getIntent());
						 setIntent(null); // handled here, not again on the first resume
				 }
				 else {
				 selectItem(getResources().getString(R.string.drawer_welcome));
				 setContestualRightDrawer(getResources().getString(R.string.drawer_welcome));
				 }
				 
			}
		}
		
		// Shown only once, from the second counted start on; see infoDialog.
		infoDialog();
		
		
		
		//check current status for notifications
		SharedPreferences spx = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Diagnostics: the last notification id and the alarm time are logged.
		// NotificationStartAlarm is started again when no alarm is recorded.
		if (spx.contains("id_notification"))
			Log.w(TAG, String.format("current Id notification %d",spx.getInt("id_notification", 0)));
		else 
			Log.w(TAG, "NO NOTIFICATION HAS BEEN RECEIVED");
		
		if (spx.contains("alarm"))
			Log.w(TAG, String.format("Alarm set to %s",spx.getString("alarm", "null")));
		else {
			Log.w(TAG, "ALARM NOT SET");
			Intent sa = new Intent(getApplicationContext(), NotificationStartAlarm.class);
			getApplicationContext().startService(sa);
			Log.w(TAG, "SETTING ALARM");
		}
		
		// turbo_boost is written false when missing. useMobileview falls back to true only while
		// the key is absent, so after this write mobile view stays off until the user enables it.
		if (!spx.contains("turbo_boost"))
		{
			Editor edit = spx.edit();
			edit.putBoolean("turbo_boost", false);
			edit.commit();
		}
		
    }        

	/**
	 * Collapses the search bar: clear button width 0, focus dropped, margins reset and keyboard
	 * hidden. The margins use integer division. At density 2, 26*2 = 52 and 52/40 = 1, giving left
	 * 15, top 5 and right 156 px. At density 1, 26/40 = 0, so left and top are 0 and right is 78.
	 */
	public void hideFakeActionBar() {
		EditText searchText = (EditText)findViewById(R.id.total_app_searchtext);
		clearText = (Button)findViewById(R.id.total_app_cleartextbutton);
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		LayoutParams params;
		params = clearText.getLayoutParams();
		params.width = 0;
		// Turning focusability off clears focus from the box; turning it back on lets the next tap
		// focus it again.
		searchText.setFocusableInTouchMode(false);
		searchText.setFocusable(false);
		searchText.setFocusableInTouchMode(true);
		searchText.setFocusable(true);
		RelativeLayout.LayoutParams rparams = (RelativeLayout.LayoutParams)searchText.getLayoutParams();
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int sessanta = (int)(26 * dm.density);
		rparams.setMargins(sessanta/40*15, sessanta/40*5, sessanta*3,0);
		searchText.setLayoutParams(rparams);
		
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}
    
	/**
	 * Expands the search bar, giving the clear button and the box's right margin 26 dp in pixels.
	 * At density 1.5, 26*1.5 = 39 and 39/40 = 0, so left and top margins are 0 while the right
	 * margin and button width are 39 px. The keyboard is requested only when withFocus is true and
	 * the box takes focus.
	 */
	protected void openFakeActionBar( Boolean withFocus ) {
		
    	AutoCompleteTextView searchText = (AutoCompleteTextView) findViewById(R.id.total_app_searchtext);
    	clearText = ( Button ) findViewById(R.id.total_app_cleartextbutton);
    	 
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int dispwidth = metrics.widthPixels;
		int fourty = (int) (26 * metrics.density); 
		int remaining = dispwidth - (4 * fourty) - 6;
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		RelativeLayout.LayoutParams layoutParams = 
				(RelativeLayout.LayoutParams)searchText.getLayoutParams();		
		layoutParams.setMargins( fourty / 40 * 15,fourty / 40 * 5 , fourty, 0);
		searchText.setLayoutParams(layoutParams); 
		clearText.getLayoutParams().width = fourty;
		
	    if ( withFocus == true && imm != null ) { if (searchText.requestFocus()) {imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT); }}	
	}
	
   	/**
   	 * Forwards to the search fragment when one exists; otherwise nothing happens.
   	 */
   	protected void launchAsyncSuggestion( CharSequence s, int count ) {
   		if ( fSearch != null ) { 
   			if ( logs == true ) Log.d(TAG,  "launchAsyncSuggestion" );
   			fSearch.launchAsyncSuggestion( s, count ); } 
   	}	
   	

	/**
	 * Names at index 1 or above in drawer_drawers go through selectItem(int). Index 0 and unknown
	 * names, for which getFragmentByName returns -1, go to selectItemOutOfDrawer, which only makes
	 * sure the suggestion helper exists.
	 */
	private void selectItem(String fragment) {
		
		int position = getFragmentByName( fragment );
		if ( position < 1 ) {
			selectItemOutOfDrawer( fragment); 
		} else {
			selectItem(  position );
		}
	}
   	
	private void selectItemOutOfDrawer( String fragment ) {	
		getSearchSuggestionHelper();
	}
	
	/**
	 * Opens the search fragment for an authority. An explicit authority is checked: offline needs
	 * an installed wiki, online falls back to offline when there is no network but a wiki exists,
	 * and Wiktionary needs a network. A failed check shows a toast and leaves the screen as it is.
	 * With -1, the authority is derived from the displayed screen and then checked against
	 * connectivity.
	 */
	private void selectItemOutOfDrawer( String fragment, int searchAuthority ) {		
			
		
		boolean hasoffline = false;
		if ( fragment.equals( getResources().getString( R.string.drawer_search ))) {
			
			SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
	        
	        // hasoffline is read only for the search screen; for any other name this method does
	        // nothing.
	        if ( sp.getInt("hasoffline", 0) > 0  ) hasoffline = true;
	        HideRightDrawer();
			
			if ( fSearch == null ) fSearch = new SearchSuggestionFragment(); 
	    
	    	if ( searchAuthority != -1 ) {
	    		
	    		// offline
	    		if ( searchAuthority == ProvaWebview.MODALITY_OFFLINE ) {
	    			if ( hasoffline == false  ) {	    				
    			 		Toast.makeText( getApplicationContext(),
						        "No network available and no offline wiki present",
						        Toast.LENGTH_LONG).show();	
    			 		return;
	    			}
	    		} else
	    		// online
	    		if ( searchAuthority == ProvaWebview.MODALITY_ONLINE ) {
	    			if ( areWeConnected() == false ) {
	    				if (  hasoffline == false ) {
	    					Toast.makeText( getApplicationContext(),
	   						        "No network available and no offline wiki present",
	   						        Toast.LENGTH_LONG).show();	
	    					return;
	    				}
	    				else{
	    					searchAuthority = ProvaWebview.MODALITY_OFFLINE;
	    				}
	    			}
	    			
	    		} else 
	    			// wiktionary	    			
		    		if ( searchAuthority == ProvaWebview.MODALITY_WIKTIONARY ) {
		    			if ( areWeConnected() == false ) {
		    				Toast.makeText( getApplicationContext(),
	   						        "No network available and no offline wiki present",
	   						        Toast.LENGTH_LONG).show();	
	    					return;		    					    				
		    			}
		    			
		    		}	    		
	    		
	            // Insert the fragment by replacing any existing fragment     	
	    		FragmentManager fragmentManager = getSupportFragmentManager();
	            FragmentTransaction ft = fragmentManager.beginTransaction();		            
	            ft.replace(R.id.content_frame, fSearch );
	            ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
	            ft.commit();    	
	        	onDisplayName = getResources().getString( R.string.drawer_search );
	        	fSearch.setContestualSearchRequest( searchAuthority );
	    		
	    	} else {
		
				// Example: called with -1 while the offline screen shows and no wiki can be
				// connected, the authority becomes online. If the network is then found down and
				// hasoffline is set, it becomes offline again.
				if ( getDisplayedFragment().equals( getResources().getString( R.string.drawer_online) ) )
					searchAuthority = ProvaWebview.MODALITY_ONLINE;
					
				else 
					
	            if ( getDisplayedFragment().equals( getResources().getString( R.string.drawer_offline) ) ) {
	            	searchAuthority = ProvaWebview.MODALITY_OFFLINE;
	            	if ( offline_connected == false ) {
	            		offline_connected = connectToWikiDatabase();
	            		if ( offline_connected == false ) searchAuthority = ProvaWebview.MODALITY_ONLINE;
	            	}	   
				}
	    		else
	    			if ( getDisplayedFragment().equals( getResources().getString( R.string.drawer_wiktionary) ) )
	    				searchAuthority = ProvaWebview.MODALITY_WIKTIONARY;	    			
	    			else
	    				if ( getDisplayedFragment().equals( getResources().getString( R.string.drawer_search) ) ) {
	    					if ( fSearch != null ) searchAuthority = fSearch.getContestualSearchAuthority();
	    				}			
				
				if ( areWeConnected() == false ) {        				
					if (  hasoffline  == false ) { 
						Toast.makeText( getApplicationContext(),
	   						        "No network available and no offline wiki present",
	   						        Toast.LENGTH_LONG).show();
						return;
					}
					 searchAuthority = ProvaWebview.MODALITY_OFFLINE;
				} else {
					if ( searchAuthority == -1 ) searchAuthority = ProvaWebview.MODALITY_ONLINE;
				}
	
	    		// Insert the fragment by replacing any existing fragment     	
	    		FragmentManager fragmentManager = getSupportFragmentManager();
	            FragmentTransaction ft = fragmentManager.beginTransaction();		            
	            ft.replace(R.id.content_frame, fSearch );
	            ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
	            ft.commit();    	
	        	onDisplayName = getResources().getString( R.string.drawer_search );
	        	fSearch.setContestualSearchRequest( searchAuthority );         				
	    	}
		}	
    
	}
	
	/**
	 * Linear search of drawer_drawers that returns the index, or -1 when the name is absent; the
	 * entry at index 3 yields 3. The do-while reads index 0 before testing the length, so the
	 * array must not be empty.
	 */
	private int getFragmentByName(String fragment) {		
		boolean found = false;
		int i = 0;
		String[] drawers = getResources().getStringArray(R.array.drawer_drawers);
		do{
			if ( drawers[i].equals( fragment ) ) { found = true; break; }
			i = i + 1;
		} while ( i < drawers.length );
		if ( found == false ) i = -1;
		return i;
	}	
	
    /** Swaps fragments in the main content view */
    private void selectItem(int position) {
    	
    	// leftSelected is updated even for entries that only start another activity, such as
    	// settings or news. Back from the search screen can therefore return to them, except for
    	// settings, which falls back to welcome.
    	leftSelected = position;
    	
    	String frag = positionToFragment( position );
    	boolean asynchOnSlowmode = false;
    	
    	// get default shared preferences
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        
        // hasoffline > 0 means an offline wiki has been installed; only the offline branch reads
        // it.
        boolean hasoffline = ( sp.getInt("hasoffline", 0) > 0 )? true : false;
    	
    	// Each branch compares frag with a localized drawer string, so the drawer strings must be
    	// distinct for exactly one branch to match.
    	if ( frag.equals( getResources().getString( R.string.drawer_welcome ) ) ) {

			hideFakeActionBar();
			HideRightDrawer();

			if ( welcome == null ) welcome = new WelcomeActivity();
			
    		Log.d( TAG, "Position " + Integer.toString( position ) );
    		FragmentManager fragmentManager = getSupportFragmentManager();
            // The welcome screen replaces the frame without a back stack entry.
            // commitAllowingStateLoss does not throw if the activity state has already been saved.
            fragmentManager.beginTransaction().replace(R.id.content_frame, welcome ).commitAllowingStateLoss();
    		
            // position + 1 accounts for the header row of the left list.
            if (position < getResources().getStringArray( R.array.drawer_drawers ).length ){
    		    // update selected item and title, then close the drawer    		
            	mLeftDrawer.setItemChecked( position + 1, true);
    		    setTitle(mPlanetTitles[position]);
    		    mDrawerLayout.closeDrawer(mLeftDrawer);
    		    setContestualRightDrawer( getResources().getString( R.string.drawer_welcome ) );
            }      
    		onDisplayName = frag;
    		
    	} else
	    
    	if ( frag.equals( getResources().getString( R.string.drawer_online ) ) ) {
    		
        	// The suggestion authority switches before the fragment appears, so the next typed
        	// text is searched on the online site.
        	getSearchSuggestionHelper().setContestualSearchRequest( ProvaWebview.MODALITY_ONLINE );
    		
    		if ( fOnline == null ) {
				if ( logs == true ) Log.d( TAG,  "initialize fOnline" );
				setInteractionWithApp(1);		
	    		fOnline = new ProvaWebview();
	    		// The first online fragment reads turbo_boost once: true gives the mobile view
	    		// modality, false the classic web view.
	    		if ( useMobileview() == true ) fOnline.setModality(ProvaWebview.MODALITY_ONLINE_MOBILEVIEW);
	    		else fOnline.setModality(ProvaWebview.MODALITY_ONLINE);
	    		
	            openFakeActionBar(true);
	    		
	            if ( asynchOnSlowmode == false ) {
	            	mLeftDrawer.setItemChecked( position + 1, true);
	            	setTitle(mPlanetTitles[position]);
	            	mDrawerLayout.closeDrawer(mLeftDrawer);  

	            	// The main page is queued only when nothing is pending, so a search or article
	            	// already in _gotoOnline is the page shown first.
	            	if ( _gotoOnline == null ) {            	
		                WikipediaUrlHandler wuh = new WikipediaUrlHandler();
		                wuh.setDomain( "wikipedia.org" );
		                wuh.setLanguage( getLanguage() );
		                wuh.setMobileprefix( getMobilePrefix( ));
		                wuh.setWAction( WikipediaUrlHandler.WAction.MAIN_PAGE );	         		                    
		                _gotoOnline = wuh;
	            	}
	            }   
			}
	            
            setupLanguageSpinner( null, null );
            
            if ( searchText != null ) {
	    		if ( searchText.length() > 0 ){
	    			// clear the search text
	    			hideFakeActionBar();
	    			searchText.setText( "" );
	    		}
	    	}  

    		// Reselecting the screen already displayed skips the transaction, so the fragment
    		// keeps its current page.
    		if ( onDisplayName.equals( frag ) == false ) {		
	    		
	    		Log.d( TAG, "Position " + Integer.toString( position ) );
	    		Log.d( TAG, "Position " + Integer.toString( position ) );	    		
	    		
	    		FragmentManager fragmentManager = getSupportFragmentManager();
	            FragmentTransaction ft = fragmentManager.beginTransaction();		            
	            ft.replace(R.id.content_frame, fOnline );
	            ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
	            // Web screens go on the back stack; the welcome screen does not.
	            ft.addToBackStack( null );
	            ft.commit();        	 	          		   
	        	onDisplayName = frag; 
	        	ShowRightDrawer();  
	            if (position < getResources().getStringArray( R.array.drawer_drawers ).length ){
	    		    // update selected item and title, then close the drawer    		
	            	mLeftDrawer.setItemChecked( position + 1, true);
	    		    setTitle(mPlanetTitles[position]);
	    		    mDrawerLayout.closeDrawer(mLeftDrawer);  
	    		    setContestualRightDrawer( getResources().getString( R.string.drawer_online ) ) ;  
	            }       	
    		}            	            	
    		
    	} else 
    		
        if ( frag.equals( getResources().getString( R.string.drawer_offline ) )  ) {

        	getSearchSuggestionHelper().setContestualSearchRequest( ProvaWebview.MODALITY_OFFLINE );
        	
        	// Order of the offline checks: recoverable old databases open the purchase screen, and
        	// no installed wiki opens the download options. Otherwise the offline fragment is
        	// prepared and shown.
        	boolean upgradeActivity = recoverOldDbs(); 
        	
			if ( upgradeActivity == true ) {
				Log.d( TAG, "Position " + Integer.toString( position ) );
				launchPurchaseActivity();  
				
			} else {
				// no offline wiki present: offer the download options
				if ( hasoffline == false ){
					if ( StopInteractionTellafriend == false ) {
						setInteractionWithApp( 1 );
						StopInteractionTellafriend = true;
					}
					popupDownloadOptions();
				} else {				
				
		    		// On the first visit this branch creates and configures fOffline and connects to
		    		// the database; the content frame is then replaced below, as on later selections.
		    		if ( fOffline == null ) {
		    			
		    			setInteractionWithApp(1);
		    			
		    			fOffline = new ProvaWebview();
		    			fOffline.setModality(ProvaWebview.MODALITY_OFFLINE);
		    			 
		    			openFakeActionBar(true);
		    			
			            setupLanguageSpinner( null , null );
			            
			    		if ( asynchOnSlowmode == false ) {
			    			mLeftDrawer.setItemChecked( position + 1, true);
			    			setTitle(mPlanetTitles[position]);
			    			mDrawerLayout.closeDrawer(mLeftDrawer);			   
			    		} 
			    		
		    			// If the first connection attempt fails, a second one is made.
		    			if ( offline_connected == false ) {
		    				offline_connected = connectToWikiDatabase();
		    				if ( offline_connected == false )
		    					offline_connected = connectToWikiDatabase();									
		    			}
		    			
			    		if ( offline_connected == true ) {
			    			
							Spinner languageSelector = (Spinner) findViewById( R.id.total_app_language_selector );
							TextView languageIndicator = ( TextView )findViewById( R.id.total_app_language_indicator );        
							languageIndicator.setText( offline_language );
							
							if ( offline_language != null ) {								
									int languagePosition= getLanguagePositionInOfflineInSpinner( offline_language );
									languageSelector.setSelection( languagePosition );
									// asynchOnSlowmode set here skips the fillLanguageSpinner call
									// at the end, so the spinner prepared for the offline language
									// is not rebuilt.
									asynchOnSlowmode = true;
							}
						}		    				
		    				 		
		    		}
		    		{
		    		
			    		if ( searchText != null ) {
				    		if ( searchText.length() > 0 ){
				    			// clear the search text
				    			this.hideFakeActionBar();
				    			searchText.setText( "" );
				    		}
				    	}
			    		
			    		if ( onDisplayName.equals( frag ) == false  ) {		
				    		
				    		Log.d( TAG, "Position " + Integer.toString( position ) );
				    		FragmentManager fragmentManager = getSupportFragmentManager();
				            FragmentTransaction ft = fragmentManager.beginTransaction();		            
				            ft.replace(R.id.content_frame, fOffline);
				            ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
				            ft.addToBackStack( null );
				            ft.commit();        	 	          		   
				        	onDisplayName = frag;     
				        	ShowRightDrawer();  		            
				            if (position < getResources().getStringArray( R.array.drawer_drawers ).length ){
				    		    // update selected item and title, then close the drawer    		
				            	mLeftDrawer.setItemChecked( position + 1, true);
				    		    setTitle(mPlanetTitles[position]);
				    		    mDrawerLayout.closeDrawer(mLeftDrawer); 
				    		    setContestualRightDrawer( getResources().getString( R.string.drawer_offline ) );
				            }       	
			    		}
		    		}
				}												
			}				
    		Log.d( TAG, "Position " + Integer.toString( position ) ); 		
    	
    	} else
        	
        if ( frag.equals( getResources().getString( R.string.drawer_maps ) ) ) {
        	    	
        	getSearchSuggestionHelper().setContestualSearchRequest( ProvaWebview.MODALITY_ONLINE );
        	
        	// Maps is only recorded as the displayed screen and given its right drawer menu; the
        	// content frame is not replaced.
        	onDisplayName = frag;   
			if (position < getResources().getStringArray( R.array.drawer_drawers ).length ){
				setContestualRightDrawer( getResources().getString( R.string.drawer_maps ) );
			}	    		
    		Log.d( TAG, "Position " + Integer.toString( position ) );
    		
        } else 
        
		if ( frag.equals( getResources().getString( R.string.drawer_news ) ) ) {
			
			// News runs as its own activity. The drawer closes and onDisplayName stays unchanged.
			Intent news = new Intent( getApplicationContext(), start.class );
			startActivity( news );  
			mDrawerLayout.closeDrawer( mLeftDrawer );
			
		    Log.d( TAG, "Position " + Integer.toString( position ) );	   
		    
		} else
		
	    if ( frag.equals( getResources().getString( R.string.drawer_download_wikioffline ) ) ) {			    	
	    			
	    	getSearchSuggestionHelper().setContestualSearchRequest( ProvaWebview.MODALITY_ONLINE );
	    	
	    	// The download entry applies the same old-database check as the offline screen before
	    	// offering downloads.
	    	boolean upgradeActivity = recoverOldDbs(); 
	    	
			if ( upgradeActivity == true ) {
				Log.d( TAG, "Position " + Integer.toString( position ) );
				launchPurchaseActivity();
			} else {
				popupDownloadOptions();
			}	    		    	

	    } else

	    if ( frag.equals( getResources().getString( R.string.drawer_random_article ) ) ) {
			
	    	Log.d( TAG, "Position " + Integer.toString( position ) );
	    	
	    } else 
	    	    
	    if ( frag.equals( getResources().getString( R.string.drawer_on_this_day ) ) ) {
	    	Log.d( TAG, "Position " + Integer.toString( position ) );
	    	
	    } else    
			
	    if ( frag.equals( getResources().getString( R.string.drawer_settings ) ) ) {		

	    	getSearchSuggestionHelper().setContestualSearchRequest( ProvaWebview.MODALITY_ONLINE );
			
			mDrawerLayout.closeDrawer(mLeftDrawer);
			setInteractionWithApp(1);
			
			// Settings is an activity; its result returns under CHANGE_SETTINGS and may reload the
			// displayed page.
			Intent settingsActivity = new Intent( getBaseContext(),preferences.class );
			startActivityForResult( settingsActivity, CHANGE_SETTINGS );  
			
	    } else
	    	
	    if ( frag.equals( getResources().getString( R.string.drawer_wiktionary ) ) ) {	
	    	
	    	getSearchSuggestionHelper().setContestualSearchRequest( ProvaWebview.MODALITY_WIKTIONARY );
	    	
	    	if ( fWiktionary == null ) {
	    		
				if ( logs == true ) Log.d( TAG,  "initialize fWiktionary" );
				
				setInteractionWithApp(1);
				
				fWiktionary = new ProvaWebview(); 
	    		fWiktionary.setModality(ProvaWebview.MODALITY_WIKTIONARY);
	            openFakeActionBar(true);
	    		
	            if ( asynchOnSlowmode == false ) {	            
	            	mLeftDrawer.setItemChecked( position + 1, true);
	            	setTitle(mPlanetTitles[position]);
	            	mDrawerLayout.closeDrawer(mLeftDrawer);
	            }
	            
                // The Wiktionary main page handler is built on first creation but stored only if
                // no search or title is already pending; Wikitravel below works the same way.
                WikipediaUrlHandler wuh = new WikipediaUrlHandler();
                wuh.setDomain( "wiktionary.org" );
                wuh.setLanguage( getLanguage() );
                wuh.setMobileprefix( getMobilePrefix( ));
                wuh.setWAction( WikipediaUrlHandler.WAction.MAIN_PAGE );	                                    
                if ( _gotoWiktionary == null ) _gotoWiktionary = wuh;
			}    	
	            
            setupLanguageSpinner( null, null );
            
            if ( searchText != null ) {
	    		if ( searchText.length() > 0 ){
	    			// clear the search text
	    			hideFakeActionBar();
	    			searchText.setText( "" );
	    		}
	    	}  
	    	
    		if ( onDisplayName.equals( frag ) == false ) {	

	    		Log.d( TAG, "Position " + Integer.toString( position ) );
	    		Log.d( TAG, "Position " + Integer.toString( position ) );
	    		FragmentManager fragmentManager = getSupportFragmentManager();
	            FragmentTransaction ft = fragmentManager.beginTransaction();		            
	            ft.replace(R.id.content_frame, fWiktionary);
	            ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
	            ft.addToBackStack( null );
	            ft.commit();        	 	          		   
	        	onDisplayName = frag; 
	        	ShowRightDrawer();  
	            if (position < getResources().getStringArray( R.array.drawer_drawers ).length ){
	    		    // update selected item and title, then close the drawer    		
	            	mLeftDrawer.setItemChecked( position + 1, true);
	    		    setTitle(mPlanetTitles[position]);
	    		    mDrawerLayout.closeDrawer(mLeftDrawer); 
	    		    setContestualRightDrawer( getResources().getString( R.string.drawer_wiktionary ) );
	            }      	  
    		}	    		   
    		
        } else 
		    
		    if ( frag.equals( getResources().getString( R.string.drawer_search ) ) ) {
		    	
		    	// Selecting search hides the right drawer and marks search as displayed. The frame
		    	// is not replaced here, since selectItemOutOfDrawer(String) only prepares the
		    	// helper.
		    	getSearchSuggestionHelper().setContestualSearchRequest( ProvaWebview.MODALITY_ONLINE );
		    	HideRightDrawer();
		    	selectItemOutOfDrawer( frag );
				mLeftDrawer.setItemChecked( position + 1, true);
		   		setTitle(mPlanetTitles[position]);
		   		mDrawerLayout.closeDrawer(mLeftDrawer);
		    	onDisplayName = frag;
		    	
		    } else 
		    	
		    if ( frag.equals( getResources().getString( R.string.drawer_quit ) ) ) {	

				// Quit clears the online, offline and Wiktionary caches before finishing.
				if ( fOnline != null ) { fOnline.clearCache(); }
				if ( fOffline != null ) { fOffline.clearCache(); }
				if ( fWiktionary != null ) { fWiktionary.clearCache(); }
				finish();
		    } else
		    	

		    	if ( frag.equals( getResources().getString( R.string.drawer_wikitravel ) ) ) {	
		    		
		    		getSearchSuggestionHelper().setContestualSearchRequest( ProvaWebview.MODALITY_WIKITRAVEL );
		    		
		    		if ( fWikitravel == null ) {
		    			
						if ( logs == true ) Log.d( TAG,  "initialize fWiktionary" );
						
						setInteractionWithApp(1);
						
						fWikitravel = new ProvaWebview(); 
			    		fWikitravel.setModality(ProvaWebview.MODALITY_WIKITRAVEL);
			            openFakeActionBar(true);
			    		
			            if ( asynchOnSlowmode == false ) {	            
			            	mLeftDrawer.setItemChecked( position + 1, true);
			            	setTitle(mPlanetTitles[position]);
			            	mDrawerLayout.closeDrawer(mLeftDrawer);
			            }

		                WikipediaUrlHandler wuh = new WikipediaUrlHandler();
		                wuh.setDomain( "wikitravel.org" );
		                wuh.setLanguage( getLanguage() );
		                wuh.setMobileprefix( getMobilePrefix( ));
		                wuh.setWAction( WikipediaUrlHandler.WAction.MAIN_PAGE );	                                    
		                if ( _gotoWikitravel == null ) _gotoWikitravel = wuh;
					}    	
			            
		            setupLanguageSpinner( null, null );
		            
		            if ( searchText != null ) {
			    		if ( searchText.length() > 0 ){
			    			// clear the search text
			    			hideFakeActionBar();
			    			searchText.setText( "" );
			    		}
			    	}  
			    	
		    		if ( onDisplayName.equals( frag ) == false ) {	

			    		Log.d( TAG, "Position " + Integer.toString( position ) );
			    		Log.d( TAG, "Position " + Integer.toString( position ) );
			    		FragmentManager fragmentManager = getSupportFragmentManager();
			            FragmentTransaction ft = fragmentManager.beginTransaction();		            
			            ft.replace(R.id.content_frame, fWikitravel);
			            ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
			            ft.addToBackStack( null );
			            ft.commit();        	 	          		   
			        	onDisplayName = frag;  
			        	ShowRightDrawer();  	
			        	
			            if (position < getResources().getStringArray( R.array.drawer_drawers ).length ){
			    		    // update selected item and title, then close the drawer    		
			            	mLeftDrawer.setItemChecked( position + 1, true);
			    		    setTitle(mPlanetTitles[position]);
			    		    mDrawerLayout.closeDrawer(mLeftDrawer); 
			    		    setContestualRightDrawer( getResources().getString( R.string.drawer_wikitravel ) );
			            }      	  
		    		}	    		   
		  		} else 
		    
    	if ( frag.equals( getResources().getString( R.string.drawer_search ) ) ) {
    	} 
		    
		// onDisplay is written on every path, including entries that start another activity.
		onDisplay = position;
		if ( asynchOnSlowmode == false )  try {	fillLanguageSpinner( onDisplayName ); } catch (Exception e) { e.printStackTrace(); } 

    }

	/**
	 * Defaults to true when turbo_boost is missing; onCreate writes false for a missing key, so
	 * the default applies only before that.
	 */
	public boolean useMobileview() {
        return PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext()).getBoolean(
                        "turbo_boost", true);
	}


    /**
     * Runs one SuggestionProvider query on a background thread per call, using the first parameter
     * as selection argument. It only logs whether the cursor had rows and then closes it.
     */
    private class AsyncSuggestion extends AsyncTask<String, Void, Void> {
		private Cursor c;

		@Override
		protected Void doInBackground(String... params) {
			if (scp == null) {
				scp = new SuggestionProvider();
			}
			String[] selectionArgs = { params[0] };
			c = scp.query(null, null, "", selectionArgs, "");
			if (c != null) {
				String count = "vuoto";
				if (c.getCount() > 0) {
					count = "pieno";
				}
				Log.d("AsyncSuggestion", "Received cursor " + count);
				c.close();
			} else {
				Log.d("AsyncSuggesion", "Cursor null");
			}
			return null;
		}
	}

	/**
	 * Maps a drawer index to its name, using the shorter array below API 9. An index past the end,
	 * such as 99, gives the welcome name.
	 */
	private String positionToFragment(int position) {
		String[] drawers = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			drawers = getResources().getStringArray(
					R.array.drawer_drawers_preginger);
		else
			drawers = getResources().getStringArray(R.array.drawer_drawers);
		return (position < drawers.length) ? drawers[position] : getResources()
				.getString(R.string.drawer_welcome);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Only the field is stored; super.setTitle is not called.
		mTitle = title;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		mDrawerLayout.isDrawerOpen(mLeftDrawer);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;

        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

	@Override
	public void onReadingListClicked() {
	}


	@Override
	public void onRandomArticleClicked(String articleid) {
		// Builds a page-id request on the online site. It applies at once if the online fragment
		// exists; otherwise it waits in _gotoOnline for onOnlineViewCreated. selectItem then shows
		// the online screen.
		WikipediaUrlHandler wuh = new WikipediaUrlHandler();
		wuh.setDomain("wikipedia.org");
		wuh.setMobileprefix(getMobilePrefix());
		wuh.setLanguage(getLanguage());
		wuh.setPageid(articleid);
		wuh.setWAction(WikipediaUrlHandler.WAction.PAGEID_ADDRESS);

        if (fOnline != null)
            fOnline.setUrlHandler(wuh);
        else
            _gotoOnline = wuh;


        selectItem(getResources().getString(R.string.drawer_online));
	}

	@Override
	public void onOnlineClicked(int articleid) {
	}

	@Override
	public void onOfflineClicked(int articleid) {
        selectItem(getResources().getString(R.string.drawer_offline));
	}

	@Override
	public void onNewsClicked() {
	}

	@Override
	public void onMapsClicked() {
		// The maps callback opens the tell-a-friend screen with the TELLAFRIEND request code.
		Intent tellafriend = new Intent(getApplicationContext(),
				TellAFriendActivity.class);

		startActivityForResult(tellafriend, TELLAFRIEND);
	}

	@Override
	public void onArticleOfTheDayClicked(String url) {
        // Creating fOnline before selectItem makes selectItem skip its first-time setup, so no
        // main page is queued; the article of the day handler is then set directly.
        if (fOnline == null) {
            fOnline = new ProvaWebview();
            fOnline.setModality(ProvaWebview.MODALITY_ONLINE);
        }

        selectItem(getResources().getString(R.string.drawer_online));

		WikipediaUrlHandler wuh = new WikipediaUrlHandler();
		wuh.setDomain("wikipedia.org");
		wuh.setMobileprefix(getMobilePrefix());
		wuh.setLanguage(getLanguage());
		wuh.setWAction(WikipediaUrlHandler.WAction.ARTICLE_OF_THE_DAY);

		fOnline.setUrlHandler(wuh);

	}

    @Override
	public void onSearchTextChangeClicked(String text) {

        Log.d("TotalAppContainer","Search text " + text);

        // FIXME in questo modo lancio una quantita' esagerata di threads
        // Modificare la soluzione in modo da condividere la stessa AsyncSuggestion
        AsyncSuggestion suggestion = (AsyncSuggestion) new AsyncSuggestion().execute(new String[] { text });

    }

	@Override
	public void onSearchSubmit(String query, int searchAuthority) {
		Log.d("TotalAppContainer", "query " + query);

        // Submitting pauses suggestions and drops focus from the search box by toggling
        // focusability.
        getSearchSuggestionHelper().onPause();

        searchText.setFocusableInTouchMode(false);
        searchText.setFocusable(false);
        searchText.setFocusableInTouchMode(true);
        searchText.setFocusable(true);

		WikipediaUrlHandler wuh ;

		// Routing by authority. Online builds a SEARCH handler; offline builds an ACTION_SEARCH
		// intent with query and user_query extras; Wiktionary and Wikitravel build SEARCH
		// handlers. Each is applied to the displayed fragment, or stored as pending while the
		// matching screen is selected.
		if (searchAuthority == ProvaWebview.MODALITY_ONLINE) {
			wuh = new WikipediaUrlHandler();
			wuh.setDomain("wikipedia.org");
			wuh.setWAction(WikipediaUrlHandler.WAction.SEARCH);
			wuh.setMobileprefix(getMobilePrefix());
			wuh.setLanguage(getLanguage());
			wuh.setSearchString(query);
			getDefaultSharedPreferences();
			if (onDisplayName.equals(getResources().getString(R.string.drawer_online))) {
                if (logs)
				    Log.d(TAG, "right fragment already loaded");
                if (fOnline != null) {
                    // In classic mode the search URL is loaded. In mobile view the helper opens
                    // its first suggestion and reruns the suggestion query with the full query
                    // length.
                    if (fOnline.getModality() == ProvaWebview.MODALITY_ONLINE)
                        fOnline.setUrlHandler(wuh);
                    else if (fOnline.getModality() == ProvaWebview.MODALITY_ONLINE_MOBILEVIEW) {
                        getSearchSuggestionHelper().clickFirst();
                        getSearchSuggestionHelper().launchAsyncSuggestion(query, query.length());
                    }
                } else {
                    _gotoOnline = wuh;
                    if (logs)
                        Log.d(TAG, "select fragment online");
                    selectItem(getResources().getString(R.string.drawer_online));
                }
			} else {
                _gotoOnline = wuh;
                selectItem(getResources().getString(R.string.drawer_online));
            }

		} else if (searchAuthority == ProvaWebview.MODALITY_OFFLINE) {
			wuh = new WikipediaUrlHandler();
			wuh.setDomain("offline");
			wuh.setWAction(WikipediaUrlHandler.WAction.SEARCH);
			wuh.setLanguage(getLanguage());
			wuh.setSearchString(query);

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEARCH);
			intent.putExtra("query", query);
			intent.putExtra("user_query", query);

			// On the offline screen without a fragment the intent is not delivered. From another
			// screen it waits in _offlineNewIntent for onOfflineViewCreated.
			if (onDisplayName.equals(getResources()
					.getString(R.string.drawer_offline))) {
				if (fOffline != null) {
					fOffline.onNewIntent(intent);
				} 
			} else {
                _offlineNewIntent = intent;
				selectItem(getResources().getString(R.string.drawer_offline));
			}
		} else if (searchAuthority == ProvaWebview.MODALITY_WIKTIONARY) {
            wuh = new WikipediaUrlHandler();
            wuh.setDomain("wiktionary.org");
            wuh.setWAction(WikipediaUrlHandler.WAction.SEARCH);
            wuh.setMobileprefix(getMobilePrefix());
            wuh.setLanguage(getLanguage());
            wuh.setSearchString(query);
            if (onDisplayName.equals(getResources().getString(R.string.drawer_wiktionary))) {
                if (fWiktionary != null) {
                    fWiktionary.setUrlHandler(wuh);
                }
            } else {
                _gotoWiktionary = wuh;
                selectItem(getResources().getString(R.string.drawer_wiktionary));
            }
        }

        // Wikitravel is tested after the chain above rather than as one of its else branches.
        if (searchAuthority == ProvaWebview.MODALITY_WIKITRAVEL) {
            wuh = new WikipediaUrlHandler();
            wuh.setDomain("wikitravel.org");
            wuh.setWAction(WikipediaUrlHandler.WAction.SEARCH);
            wuh.setMobileprefix(getMobilePrefix());
            wuh.setLanguage(getLanguage());
            wuh.setSearchString(query);
            if (onDisplayName.equals(getResources().getString(R.string.drawer_wikitravel))) {
                if (logs)
                    Log.d(TAG, "right fragment already loaded");
                if (fWikitravel != null)
                    fWikitravel.setUrlHandler(wuh);
                else {
                    _gotoWikitravel = wuh;
                    if (logs)
                        Log.d(TAG, "select fragment online");
                    selectItem(getResources().getString(R.string.drawer_wikitravel));
                }
            } else {
                _gotoWikitravel = wuh;
                selectItem(getResources().getString(R.string.drawer_wikitravel));
            }
        }
	}

	@Override
	public void onSearchActivatedClicked(String authority) {
        Log.d("TotalAppContainer",authority);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Storing the intent lets onResumeFragments, which follows, pass it to handleIntent.
		setIntent(intent);
		super.onNewIntent(intent);
	}
	
	
	/*
	 * Routes incoming intents: shared article links, tell-a-friend and
	 * welcome notifications, completed downloads, offline updates and
	 * widget launches.
	 */

	private void handleIntent(Intent intent) {
        if (logs)
		    Log.d(TAG, "handleIntent");
		if (intent != null) {
            if (logs)
			    Log.d(TAG, "intent not null");
			if (intent.getAction() != null) {
				if (intent.getAction().equals(Intent.ACTION_VIEW)) {
                    if (logs)
					    Log.d(TAG, "action view");
					if (intent.getData() != null) {
                        if (logs)
						    Log.d(TAG, "getData != null");
						Uri data = intent.getData();
						String authority = intent.getData().getAuthority();
						String p = intent.getData().getPath();
						Log.d(TAG, authority);
						Log.d(TAG, p);
						// If the URI cannot be parsed, an earlier pending online request is reused
						// if there is one; with none the intent is ignored.
						try {
							_gotoOnline = new WikipediaUrlHandler(data);
						} catch (URISyntaxException e1) {
							e1.printStackTrace();
							if (_gotoOnline == null) return;
						}
						_gotoOnline.setMobileprefix(getMobilePrefix()); 
						if (_gotoOnline.getPageid() != null)
							_gotoOnline.setWAction(WikipediaUrlHandler.WAction.PAGEID_ADDRESS);
						else {
							_gotoOnline.setWAction(WikipediaUrlHandler.WAction.TITLE_ADDRESS);
						}
						
						try{
							selectItem(getResources().getString(R.string.drawer_online));
						}catch(IllegalStateException e){
							Log.e(TAG,"cannot select the proper drawer");
							e.printStackTrace();
						}
					}
				} else if (intent.getAction().equals("start_tell-a-friend")) {
					// Tell-a-friend and download notifications are acted on only when they carry a
					// notificationId, and that notification is cancelled first.
					Bundle extras = intent.getExtras();
					if (extras != null && extras.containsKey("notificationId")) {
						NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						mNotificationManager.cancel(extras
								.getInt("notificationId"));
						Intent taf = new Intent(getApplicationContext(),
								TellAFriendActivity.class);
						startActivityForResult(taf, TELLAFRIEND);
					}

				} else if (intent.getAction().equals("start_from_notif")) {
					Bundle extras = intent.getExtras();
					if (extras != null && extras.containsKey("notid")) {
						selectItem(getResources().getString(R.string.drawer_welcome));
                        setContestualRightDrawer(getResources().getString(R.string.drawer_welcome));
					}

				} else if (intent.getAction().equals(
						"android.intent.action.DOWNLOAD_COMPLETE")) {
					Bundle extras = intent.getExtras();
					if (extras != null && extras.containsKey("notificationId")) {
						NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						mNotificationManager.cancel(extras
								.getInt("notificationId"));
						// A completed download is connected before the offline screen is selected,
						// so the new wiki is the one opened.
						offline_connected = connectToWikiDatabase();
						selectItem(getResources().getString(R.string.drawer_offline));
					}

				} else if (intent.getAction().startsWith("offline_update")) {
                    // Any action starting with offline_update opens the purchase screen. When
                    // oneweeklater is true, the stored weekly reminder time is reset to -1.
                    if (logs)
                        Log.w(TAG,"check oneweeklater");
                    if (intent.getBooleanExtra("oneweeklater", false) == true) {
                        if (logs)
                            Log.w(TAG, "check oneweeklater TRUE");
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                        SharedPreferences.Editor edit = sp.edit();
                        edit.putLong("oneweeklater", (long) -1);
                        edit.commit();
                    }
                    // handleIntent runs on every onResumeFragments with getIntent(), which clears
                    // it after; clearing it here too stops the purchase screen from opening again.
                    setIntent(null);

                    launchPurchaseActivity(intent.getBooleanExtra("oneweeklater", false));
				}
			} else if (intent.getExtras() != null && intent.hasExtra("source")) {
				// An intent with no action but a source extra is routed here. A widget launch
				// shows welcome and expands the search bar 1200 ms later. Any other source shows
				// welcome and, if geowidget_artid is stored, opens that article 1200 ms later
				// through onRandomArticleClicked.
				if (intent.getExtras().get("source")
						.equals("widget")) {
					selectItem(getResources().getString(R.string.drawer_welcome));
					setContestualRightDrawer(getResources().getString(R.string.drawer_welcome));
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							try {
								openFakeActionBar(true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 1200);
				} else {
					selectItem(getResources().getString(R.string.drawer_welcome));
                    setContestualRightDrawer(getResources().getString(R.string.drawer_welcome));
					SharedPreferences sp1 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					final String articleid = sp1.getString("geowidget_artid", "");
					Handler handler = new Handler();
					if (articleid.length() > 0)
						handler.postDelayed(new Runnable() {
							public void run() {
								try {
									onRandomArticleClicked(articleid);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, 1200);

				}

			}
		}
	}

    /**
     * Stored for onOnlineViewCreated, which clears the search box only while this is false.
     */
    public void showKeyboard(Boolean l) {
        this.showKeyboard = l;
    }

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// The random article receiver and the preference listener are registered each time
		// fragments resume.
		registerReceiver(mIntentReceiver, mIntentFilter);

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		sp.registerOnSharedPreferenceChangeListener(this);
        if (logs)
		    Log.w(TAG, "onResumeFragments");
		// A request left pending while another screen was up is shown now by switching to the
		// online screen.
		if (_gotoOnline != null) {
            if (logs)
			    Log.w(TAG, "_gotoOnline not null");
			selectItem(getResources().getString(R.string.drawer_online));
		}
		handleIntent(getIntent());
		// handled once: a resume (back from a started screen) must not act on it again
		setIntent(null);
	}

	private String getDisplayedFragment() {
		return onDisplayName;
	}

    private int getDisplayedFragmentId() {
        return onDisplay;
    }

	private void setDisplayedFragment(int position) {
		this.onDisplay = position;
	}

    private void setDisplayedFragment(String df) {
        this.onDisplayName = df;
    }

	@Override
	public void onSuggestionClicked(CharSequence query, int selectedProvider) {
		// Opens a suggestion by title on the provider's site. If that site is displayed but its
		// fragment is null, the request waits in the pending field without reselecting; otherwise
		// the site's screen is selected.
		hideFakeActionBar();
		clearSearchBarCloseSoftInput();
		if ( selectedProvider== ProvaWebview.MODALITY_ONLINE) {
			WikipediaUrlHandler wuh = new WikipediaUrlHandler();
			wuh.setDomain("wikipedia.org");
			wuh.setLanguage(getLanguage());
			wuh.setTitle((String) query);
			wuh.setMobileprefix(getMobilePrefix());
			wuh.setWAction(WikipediaUrlHandler.WAction.TITLE_ADDRESS);

            if (onDisplayName.equals(getResources().getString(R.string.drawer_online))) {
                if (fOnline != null)
                    fOnline.setUrlHandler(wuh);
                else
                    _gotoOnline = wuh;
            } else {
                _gotoOnline = wuh;
                selectItem(getResources().getString(R.string.drawer_online));
            }


		} else if ( selectedProvider== ProvaWebview.MODALITY_WIKTIONARY) {
            WikipediaUrlHandler wuh = new WikipediaUrlHandler();
            wuh.setDomain("wiktionary.org");
            wuh.setLanguage(getLanguage());
            wuh.setTitle((String) query);
            wuh.setMobileprefix(getMobilePrefix());
            wuh.setWAction(WikipediaUrlHandler.WAction.TITLE_ADDRESS);

            if (onDisplayName.equals(getResources().getString(R.string.drawer_wiktionary))) {
                if (fWiktionary != null)
                    fWiktionary.setUrlHandler(wuh);
                else
                    _gotoWiktionary = wuh;
            } else {
                _gotoWiktionary = wuh;
                selectItem(getResources().getString(R.string.drawer_wiktionary));
            }

        } else if ( selectedProvider== ProvaWebview.MODALITY_WIKITRAVEL) {
            WikipediaUrlHandler wuh = new WikipediaUrlHandler();
            wuh.setDomain("wikitravel.org");
            wuh.setLanguage(getLanguage());
            wuh.setTitle((String) query);
            wuh.setMobileprefix(getMobilePrefix());
            wuh.setWAction(WikipediaUrlHandler.WAction.TITLE_ADDRESS);

            if (onDisplayName.equals(getResources().getString(R.string.drawer_wikitravel))) {
                if (fWikitravel != null)
                    fWikitravel.setUrlHandler(wuh);
                else
                    _gotoWikitravel = wuh;
            } else {
                _gotoWikitravel = wuh;
                selectItem(getResources().getString(R.string.drawer_wikitravel));
            }

        }
	}

	@Override
	public void onOfflineSuggestionClicked(CharSequence query, String id) {
		hideFakeActionBar();
		clearSearchBarCloseSoftInput();
		// Offline suggestions become an ACTION_SEARCH intent. Its query extra is the article id,
		// and its intent_extra_data_key extra is the displayed title.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra("query", id);
		intent.putExtra("intent_extra_data_key",
				(String) query);

		if (onDisplayName.equals(getResources().getString(R.string.drawer_offline))) {
            if (fOffline != null)
                fOffline.onNewIntent(intent);
        } else {
            _offlineNewIntent = intent;
            selectItem(getResources().getString(R.string.drawer_offline));
        }
	}
	
	
	/**
	 * Empties the search box and hides the keyboard attached to its window.
	 */
	private void clearSearchBarCloseSoftInput(){
		EditText searchText=(EditText) findViewById(R.id.total_app_searchtext);
		searchText.setText("");
	    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}
	
	/**
	 * Returns true when any network whose type name is WIFI or MOBILE, ignoring case, is
	 * connected; other type names are ignored.
	 */
	public boolean areWeConnected(){
		boolean have_wifi = false;
		boolean have_mobile = false;

		getApplicationContext();
		ConnectivityManager cm = (ConnectivityManager)
				getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					have_wifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					have_mobile = true;
		}	
		return have_wifi || have_mobile ;	
	}

    /**
     * Right drawer rows: each getView call inflates a new row and sets its text; convertView is
     * not reused.
     */
    public class RightDrawerAdapter extends ArrayAdapter<String>{
 
        private final int ViewResourceId;
        private final Context context;
        private final String[] values;
 	
  	public RightDrawerAdapter(Context context , int ViewRes, String[] values) {
	    super(context, ViewRes, values);
	  	ViewResourceId = ViewRes;
	    this.context = context;
	    this.values = values;
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView = inflater.inflate(ViewResourceId, parent, false);
	    TextView textView = (TextView) rowView.findViewById(R.id.textrow);
	    textView.setText(values[position]);
	    return rowView;
	  }
	}

    /**
     * Forwards the clicked position to selectRightItem, which reads the entry text back from the
     * adapter.
     *
     * Unlike the left drawer, positions are passed unshifted.
     */
    private class RightDrawerItemClickListener implements ListView.OnItemClickListener {
     @Override
     public void onItemClick(AdapterView parent, View view, int position, long id) {
    	 selectRightItem(position);
     }
	}
  
   @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
	// Results by request code. For PURCHASE_DB, code 7 reopens the purchase screen with the
	// returned oneweeklater flag, and RECOVERED refreshes the welcome list. CHANGE_SETTINGS may
	// reload the displayed page, and READING_LIST opens a saved local copy. PURCHASE_PLATINUM and
	// RECOVER with code 7 reopen the purchase screen.
	if (logs ) {Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);}
	    if(requestCode==PURCHASE_DB) {
	    	if(resultCode==7){
    	    	launchPurchaseActivity(data.getBooleanExtra("oneweeklater", false));
    	    } else if(resultCode==PurchaseActivity_simple2.RECOVERED) {
            	if (onDisplayName.equals(getResources().getString(R.string.drawer_welcome))) {
			        if (welcome != null)  welcome.fillTheListView(null);
				}
    	    }
	    }else if (requestCode==CHANGE_SETTINGS) {
	    	if(resultCode==Activity.RESULT_OK && data!=null){
	    		Bundle extras=data.getExtras();
	    		if(extras==null) return;
	    		// When settings report preferencesSet on the online screen, a mobileview extra
	    		// switches the fragment's modality and reopens its current title in the new mode;
	    		// without it the page reloads. The offline and Wiktionary screens reload.
	    		if(extras.containsKey("preferencesSet") && extras.getBoolean("preferencesSet")) {
	    			if(getDisplayedFragment().equals(getResources().getString(R.string.drawer_online))) {
					if(fOnline!=null) {
						if(extras.containsKey("mobileview")){
							if(extras.getBoolean("mobileview")) {
								fOnline.setModality(ProvaWebview.MODALITY_ONLINE_MOBILEVIEW);
								if(fOnline.getTitle()!=null && !fOnline.getTitle().equals("")){
									WikipediaUrlHandler wuh=new WikipediaUrlHandler();
									wuh.setDomain("wikipedia.org");
									wuh.setTitle(fOnline.getTitle());
									wuh.setLanguage(getLanguage());
									wuh.setDomain("wikipedia.org");
									fOnline.openMobileview(wuh);
								}
							} else {
								fOnline.setModality(ProvaWebview.MODALITY_ONLINE);
								WikipediaUrlHandler wuh=new WikipediaUrlHandler();
									  wuh.setWAction(WikipediaUrlHandler.WAction.TITLE_ADDRESS);
	               		 	 		  wuh.setTitle(fOnline.getTitle());
	               		 	 		  wuh.setLanguage(getLanguage());
	               		 	 		  wuh.setDomain("wikipedia.org");
	               		 	 		  wuh.setMobileprefix(getMobilePrefix());
								fOnline.setUrlHandler(wuh);
	               	 		}
	               	 	} else {
	               	 		fOnline.reloadUrl();
	               	 	}
					}
				} else if(getDisplayedFragment().equals(getResources().getString(R.string.drawer_offline)))  {
	    	    		if(fOffline!=null) {
					 fOffline.reloadUrl();
				  }
	    	    } else	if(getDisplayedFragment().equals(getResources().getString(R.string.drawer_wiktionary)))  {
	    	    	if(fWiktionary!=null) {
					 fWiktionary.reloadUrl();
				  }
	    	    }
	    	} //preferences set
	    }
	} else if (requestCode==READING_LIST){
			if( resultCode==Activity.RESULT_OK) {
	    		if(getDisplayedFragment().equals(getResources().getString(R.string.drawer_online))){
           		  // The locator is turned into a file URL under external storage, for example
           		  // locator abc gives .../wikiencyclopedia/abc/index.html. On the online screen it
           		  // opens at once. On the welcome screen it is stored as a READING_LIST_FILE
           		  // request in _gotoOnline, and onResumeFragments then shows the online screen.
           		  if(data.getExtras()!=null && data.getExtras().getBoolean("local_file")){
		    	         String locator=data.getExtras().getString("locator");
		    	         String localUrl =String.format("file://%s/wikiencyclopedia/%s/index.html",
                   Environment.getExternalStorageDirectory(), locator);
		    	         Intent go=new Intent();
           		 	 	 go.setAction(Intent.ACTION_VIEW);
           		 		 go.setData(Uri.parse(localUrl));
           		 		 go.putExtra("localfile", true);
		    	         Log.i("Tagemi", "offline url "+localUrl);
		    	          if(fOnline != null){
			    	    	Log.v("ActivityResult", "offline url "+localUrl);
			    	    	fOnline.gotoNewUrl(go);
			    	     } else {
        			    Log.i("ActivityResult", "offline url "+localUrl);
        		 	 	 }
           		   }
           	    } else if(getDisplayedFragment().equals(getResources().getString(R.string.drawer_welcome))
           	    		&& data.getExtras()!=null && data.getExtras().getBoolean("local_file")){
           	    	String locator=data.getExtras().getString("locator");
		            String localUrl =String.format("file://%s/wikiencyclopedia/%s/index.html", 
                    Environment.getExternalStorageDirectory(), locator);
            		WikipediaUrlHandler wuh=new WikipediaUrlHandler();
		            wuh.setWAction(WikipediaUrlHandler.WAction.READING_LIST_FILE);
		            wuh.setLocalFile(localUrl);
		            wuh.setDomain("local_file");
		            Log.i("Tagemi", "offline url "+localUrl);
		            _gotoOnline=wuh;
           	    }		
			}
        } else if(requestCode==PURCHASE_PLATINUM){
        	if( resultCode==7){
        		launchPurchaseActivity();
        	}
		} else if (requestCode==LAUNCH_NEWS){
		} else if(requestCode==RECOVER) {
			if( resultCode==7){
        		launchPurchaseActivity();
        	}
		}
}

    /**
     * Fills the right drawer by screen: welcome and maps list the drawer entries, online and
     * offline get their own arrays, and Wiktionary and Wikitravel share the Wiktionary array. For
     * any other name the adapter is kept and only the click listener is set again.
     */
    public void setContestualRightDrawer(String openFragment){
		if(openFragment.equals(getResources().getString(R.string.drawer_welcome))){
        	String[] rightDrawerContent = getResources().getStringArray(R.array.drawer_drawers);
        	mRightDrawer.setAdapter(new RightDrawerAdapter(this, R.layout.drawerright_row,rightDrawerContent));
		} else if(openFragment.equals(getResources().getString(R.string.drawer_online))) {
		    String[] rightDrawerContent = getResources().getStringArray(R.array.contestual_online);
        	mRightDrawer.setAdapter(new RightDrawerAdapter(this, R.layout.drawerright_row,rightDrawerContent));
		} else if(openFragment.equals(getResources().getString(R.string.drawer_offline))) {
			String[] rightDrawerContent = getResources().getStringArray(R.array.contestual_offline);
        	mRightDrawer.setAdapter(new RightDrawerAdapter(this, R.layout.drawerright_row,rightDrawerContent));
        } else if(openFragment.equals(getResources().getString(R.string.drawer_maps))) {
        	String[] rightDrawerContent = getResources().getStringArray(R.array.drawer_drawers);
        	mRightDrawer.setAdapter(new RightDrawerAdapter(this, R.layout.drawerright_row,rightDrawerContent));
        } else if(openFragment.equals(getResources().getString(R.string.drawer_wikitravel))) {
			String[] rightDrawerContent = getResources().getStringArray(R.array.contestual_wiktionary);
        	mRightDrawer.setAdapter(new RightDrawerAdapter(this, R.layout.drawerright_row,rightDrawerContent));
        } else if(openFragment.equals(getResources().getString(R.string.drawer_wiktionary))) {
			String[] rightDrawerContent = getResources().getStringArray(R.array.contestual_wiktionary);
        	mRightDrawer.setAdapter(new RightDrawerAdapter(this, R.layout.drawerright_row,rightDrawerContent));
        }
        mRightDrawer.setOnItemClickListener(new RightDrawerItemClickListener());
	}
	
  /**
   * Dispatches on the displayed screen and on the clicked entry's text, read back from the
   * adapter. The right drawer closes at the end.
   */
  private void selectRightItem(int position) {
  	   if (logs ) {Log.d("Right drawer", Integer.toString(position));}
	   String activefragment=getDisplayedFragment();
	   String menuselected=(String)mRightDrawer.getAdapter().getItem(position);
	   if(activefragment.equals(getResources().getString(R.string.drawer_online))) {
	 	    if(menuselected.equals(getResources().getString(R.string.context_share))) {
		      // The shared text is the current page URL followed by a localized footer and a store
		      // link.
		      String urlnow=fOnline.getWebViewURL();
		      urlnow+="\n"+getString(R.string.share_article_footer)+ " <a href=\"https://play.google.com/store/apps/details?id=uk.co.jalrolix.wikiapp\">https://play.google.com/store/apps/details?id=uk.co.jalrolix.wikiapp</a>";
		     if (urlnow.length() > 0){ 
			    Intent b = new Intent(Intent.ACTION_SEND);
			  		if(b !=null) {
						b.setType("text/plain");
			  			b.putExtra(Intent.EXTRA_SUBJECT, "Sharing Wikipedia URL");
			  			b.putExtra(Intent.EXTRA_TEXT, urlnow);
			  			startActivity(Intent.createChooser(b, "Share URL"));
					}
			 } else {
		   	    Toast.makeText(getApplicationContext(), "Wikipedia URL is empty!", Toast.LENGTH_SHORT).show();
	  		 }
		 	} else if(menuselected.equals(getResources().getString(R.string.contestual_save_to_sd))) {
			    CharSequence text = "Saving article to reading list";
				fOnline.savePage("wiki");
				// Non-pro users see the loaded interstitial after saving. _iAdReady is cleared, so
				// the next save shows an ad only if one has loaded since.
				if(!isPro() && _iAdReady) {
		    	 	 	trackView("interstital Save to readinglist");
		    	 	 	_iAdReady=false;
		    	 	 	if (interstitial.isLoaded()) {
		    	 	 	interstitial.show();
	    	 	 		}
	    	 	 	}
            	int duration = Toast.LENGTH_LONG;
            	Toast toast = Toast.makeText(getApplicationContext(), text, duration);
            	toast.show();
       	    } else if(menuselected.equals(getResources().getString(R.string.contestual_search_on_page))) {
        	  if (Build.VERSION.SDK_INT >= 11){
        	    fOnline.searchOnPage();
        	  } else {
        		Toast.makeText(getApplicationContext(), "not supported on your phone!", Toast.LENGTH_LONG).show();
        	  }
       	   } else if(menuselected.equals(getResources().getString(R.string.contestual_saved_articles))) {
			Intent intentlist = new Intent(getApplication(), MyReadingListActivity.class);
			intentlist.putExtra("wikiornews", "wiki");
			startActivityForResult(intentlist,READING_LIST);
	  } else if(menuselected.equals(getResources().getString(R.string.contestual_next_random_article))) {
	  	// One cached row for the language is read and deleted. With a network, the cache is
	  	// refilled by starting the updater service when it is not running, or by broadcasting
	  	// START_RAT when it is. The page id then opens on the online or Wiktionary screen.
	  	if(rah==null) {rah=new RandomArticleDBHanlder(getApplicationContext());rah.open();}
					try{
                	Cursor c=rah.fetchRandomArticle(getLanguage());
                	if(c.moveToFirst()) {
                	  Long rowId=c.getLong(c.getColumnIndexOrThrow("_id"));
                	  String articleid=c.getString(c.getColumnIndexOrThrow("ra_pageid"));
                	  rah.deleteRandomArticleEntry(rowId);
				  	  if(areWeConnected()){
                	    if(!isMyServiceRunning(getPackageName()+".RandomArticleUpdaterIntentService")) {
           					 Log.e("Click Update", "Strange the service is down, relaunch");
						 	 Intent randomarticle=new Intent(this, RandomArticleUpdaterIntentService.class);
            				 randomarticle.putExtra("fetch", 1);
 	              			 startService(randomarticle);
           				} else {
						  	 Intent randomarticle=new Intent();
          				     randomarticle.setAction("total.wiki.rat.START_RAT");
          				     randomarticle.putExtra("fetch", 1);
	          				 sendBroadcast(randomarticle);
	         			}
           				}
					  WikipediaUrlHandler wuh=new WikipediaUrlHandler();
					  	    wuh.setLanguage(getLanguage());
            	 	 		wuh.setPageid(articleid);
						    wuh.setMobileprefix(getMobilePrefix());
	          				wuh.setWAction(WikipediaUrlHandler.WAction.PAGEID_ADDRESS);
	          				if(getDisplayedFragment().equals(getResources().getString(R.string.drawer_online))) {
	          				 wuh.setDomain("wikipedia.org");
                    		 fOnline.setUrlHandler(wuh);
                    	} else if(getDisplayedFragment().equals(getResources().getString(R.string.drawer_wiktionary))) {
                    	     wuh.setDomain("wiktionary.org");
                    		 fWiktionary.setUrlHandler(wuh);
                    	}
                	 }
            	} catch (SQLException e) {
                	e.printStackTrace();
            		}
	  } else if (menuselected.equals(getResources().getString(R.string.contestual_article_of_the_day))) {
	  		// The query is the zero-based day of year followed by the hour, joined as text. On 1
	  		// February at 09:00 the values are 31 and 9, so the query is 319.
	  		String url="http://"+getLanguage()+"."+mobileprefix+"wikipedia.org/";
		  	Calendar oggi = Calendar.getInstance();
		  	Integer mDay=oggi.get(Calendar.DAY_OF_YEAR)-1;
	  	    Integer hour=oggi.get(Calendar.HOUR_OF_DAY);
		  	String timedUrl = url +"?"+mDay + hour;
		  	Intent intent=new Intent();
		  	         intent.setAction(Intent.ACTION_VIEW);
		  	         intent.setData(Uri.parse(timedUrl));
		  	         intent.putExtra("mode", ProvaWebview.MODALITY_ONLINE);
			    	   fOnline.gotoNewUrl(intent);
	  } else if( menuselected.equals(getResources().getString(R.string.contestual_langlinks))) {
				if(fOnline!=null && onDisplayName.equals(getResources().getString(R.string.drawer_online))) {
					fOnline.launchLangLinks();
				}
	  } else if(menuselected.equals(getResources().getString(R.string.contestual_toc))) {
       				  if (fOnline != null && onDisplayName.equals(getResources().getString(R.string.drawer_online))) {
       				      fOnline.popupTOC();
					}
       	  }
	   } else if(activefragment.equals(getResources().getString(R.string.drawer_offline))) {
	  	   // The offline entries use separate ifs, so one click is compared against every entry.
	  	   if(menuselected.equals(getResources().getString(R.string.contestual_search_on_page))) {
        	  if (Build.VERSION.SDK_INT >= 11){
        	    fOffline.searchOnPage();
        	  } else {
        		Toast.makeText(getApplicationContext(), "not supported on your phone!", Toast.LENGTH_LONG).show();
        	  }
       	   }
       	   if(menuselected.equals(getResources().getString(R.string.contestual_history))) {
       	    	if(fOffline!=null) {fOffline.showHistory();}
       	   }
       	   // Update re-fetches the shown article, only when it has an id and a network is up, by
       	   // sending an ACTION_SEARCH intent with the update extra.
       	   if(menuselected.equals(getResources().getString(R.string.contestual_update))) {
       	    	if(fOffline!=null && fOffline.getArticleId()!=null && areWeConnected()) {
        	     Intent syncArticle = new Intent();
        	          syncArticle.putExtra("update", fOffline.getArticleId());
        	          syncArticle.setAction(Intent.ACTION_SEARCH);
        	          fOffline.onNewIntent(syncArticle);
       	    	}
       	   }
       	   // The next offline random article is requested through an ACTION_SEARCH intent with
       	   // nextrandom set to true.
       	   if(menuselected.equals(getResources().getString(R.string.contestual_next_random_article))) {
       	    	if(fOffline!=null){
       	    	 Intent nextrandom = new Intent();
       	    	 	    nextrandom.putExtra("nextrandom", true);
       	    	 	    nextrandom.setAction(Intent.ACTION_SEARCH);
       	    	 	    fOffline.onNewIntent(nextrandom);
       	    	}
       	   }
       	   if(menuselected.equals(getResources().getString(R.string.contestual_settings))) {
				
       	   } 
       	  if(menuselected.equals(getResources().getString(R.string.contestual_show_wiki_status))) {
       	    if (logs) Log.d(TAG,"launch wiki status dialog");
       	    if( fOffline!=null) {
				fOffline.showListInternalDB();
			}
       	  }
	   } else if(activefragment.equals(getResources().getString(R.string.drawer_welcome))){
	  
	   } else if(activefragment.equals(getResources().getString(R.string.drawer_wiktionary))){
	      if(menuselected.equals(getResources().getString(R.string.context_share))) {
		      String urlnow=fWiktionary.getWebViewURL();
		     if (urlnow.length() > 0){ 
			    Intent b = new Intent(Intent.ACTION_SEND);
			  		if(b !=null) {
						b.setType("text/plain");
			  			b.putExtra(Intent.EXTRA_SUBJECT, "Sharing Wiktionary URL");
				  		b.putExtra(Intent.EXTRA_TEXT, urlnow);
			  			startActivity(Intent.createChooser(b, "Share URL"));
					}
			 } else {
		   	    Toast.makeText(getApplicationContext(), "Wiktionary URL is empty!", Toast.LENGTH_SHORT).show();
	  		 }
		  }
	  	     if(menuselected.equals(getResources().getString(R.string.contestual_save_to_sd))) {
		       CharSequence text = "Saving article to reading list";
               fWiktionary.savePage("wiktionary");
	           int duration = Toast.LENGTH_LONG;
			   Toast toast = Toast.makeText(getApplicationContext(), text, duration);
			   toast.show();
		     }
		  			  	     
		  	   if(menuselected.equals(getResources().getString(R.string.contestual_search_on_page))) {
        	  if (Build.VERSION.SDK_INT >= 11){
        	    fWiktionary.searchOnPage();
        	  } else {
        		Toast.makeText(getApplicationContext(), "not supported on your phone!", Toast.LENGTH_LONG).show();
        	  }
       	   }
       	   if(menuselected.equals(getResources().getString(R.string.contestual_saved_articles))) {
			Intent intentlist = new Intent(getApplication(), MyReadingListActivity.class);
			intentlist.putExtra("wikiornews", "wiktionary");
			startActivityForResult(intentlist,READING_LIST);
	        } 
	  } else if(activefragment.equals(getResources().getString(R.string.drawer_wikitravel))){
	  
	   		      if(menuselected.equals(getResources().getString(R.string.context_share))) {
		      String urlnow=fWikitravel.getWebViewURL();
		     if (urlnow.length() > 0){ 
			    Intent b = new Intent(Intent.ACTION_SEND);
			  		if(b !=null) {
						b.setType("text/plain");
			  			b.putExtra(Intent.EXTRA_SUBJECT, "Sharing Wikitravel URL");
				  		b.putExtra(Intent.EXTRA_TEXT, urlnow);
			  			startActivity(Intent.createChooser(b, "Share URL"));
					}
			 } else {
		   	    Toast.makeText(getApplicationContext(), "Wikitravel URL is empty!", Toast.LENGTH_SHORT).show();
	  		 }
		  }
	  	     if(menuselected.equals(getResources().getString(R.string.contestual_save_to_sd))) {
		       CharSequence text = "Saving article to reading list";
               fWikitravel.savePage("wikitravel");
	           int duration = Toast.LENGTH_LONG;
			   Toast toast = Toast.makeText(getApplicationContext(), text, duration);
			   toast.show();
		     }
		  			  	     
		  	   if(menuselected.equals(getResources().getString(R.string.contestual_search_on_page))) {
        	  if (Build.VERSION.SDK_INT >= 11){
        	    fWikitravel.searchOnPage();
        	  } else {
        		Toast.makeText(getApplicationContext(), "not supported on your phone!", Toast.LENGTH_LONG).show();
        	  }
       	   }
       	   if(menuselected.equals(getResources().getString(R.string.contestual_saved_articles))) {
			Intent intentlist = new Intent(getApplication(), MyReadingListActivity.class);
			intentlist.putExtra("wikiornews", "wikitravel");
			startActivityForResult(intentlist,READING_LIST);
	        }
	  } 
	 mDrawerLayout.closeDrawer(mRightDrawer);
  	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Each call builds a new dialog for the id, and callers show the result; an unknown id
		// returns null.
		final Dialog dialog;
		switch (id) {
		case OFFLINEDIALOG:
			dialog = new Dialog(this,R.style.FullHeightDialog);
			dialog.setContentView(R.layout.welcome_nogold);
			dialog.setOwnerActivity(this);
			dialog.setCancelable(true);

			Button purchase = (Button) dialog.findViewById(R.id.purchasebutt);
			Button skip = (Button) dialog.findViewById(R.id.skip);

			//it performs the purchase.
			purchase.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//if the user is offline, this action is disabled
					ConnectivityManager conMgr = (ConnectivityManager)  getSystemService(Context.CONNECTIVITY_SERVICE);
					// Purchase needs an active network. Below API 9 the purchase screen is started
					// without a result code.
					NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
					if (activeNetwork == null) {
						Context context = getApplicationContext();
						CharSequence text = "This action requires an internet connection!";
						int duration = Toast.LENGTH_LONG;

						Toast toast = Toast.makeText(context, text, duration);
						toast.show();
					} else {

						//this is the system to perform the purchase
						// according to the Android version
						if (android.os.Build.VERSION.SDK_INT < 9) {
							Intent purchase = new Intent(getApplicationContext(), PurchaseActivity_simple2.class);
							startActivity(purchase);
						} else {
							Intent purchase = new Intent(getApplicationContext(), PurchaseActivity_simple2.class);
							startActivityForResult(purchase, RETURNPURCHASE);
						}
					}
				}
			});

			//if the user doesn't want to buy, it dismisses the dialog
			skip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			break;
		case LISTOFFLINEDB:
			dialog = new Dialog(this,R.style.FullHeightDialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = li.inflate(R.layout.offline_db_listview, null, false);
			dialog.setContentView(v);
			dialog.setOwnerActivity(this);
			dialog.setCancelable(true);
			ListView list = (ListView) dialog.findViewById(R.id.dblist);

			// Lists every wiki row with language name, size label and status text. The cursor is
			// managed by the activity and also serves the click handlers, which read rows by list
			// position.
			if (wdbh == null) {
				wdbh = new WikiInternalDbHandler(getApplicationContext());
				wdbh.open();
			}

			final Cursor dialogCursor = wdbh.fetchAllWikiInInternalDB();
			startManagingCursor(dialogCursor);
			// On an empty cursor no adapter is set, so the list stays empty and its click
			// listeners never fire.
			if (dialogCursor.moveToFirst()) {

				String[] from = new String[] { "lang", "size", "status", "version" };
				int[] to = new int[] { R.id.offline_row_lang, R.id.offline_row_size, R.id.offline_row_status, R.id.offline_row_version };
				SimpleCursorAdapter dialogAdapter = new SimpleCursorAdapter(getApplicationContext(), R.layout.offline_list_row, dialogCursor, from, to);

				dialogAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
					@Override
					public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
						// The binder reads all four columns for each bound view and fills only the
						// view being bound. Returning true stops the adapter's default binding.
						String lang = aCursor.getString(aCursor.getColumnIndexOrThrow("lang"));
						Integer size = aCursor.getInt(aCursor.getColumnIndexOrThrow("size"));
						String status = aCursor.getString(aCursor.getColumnIndexOrThrow("status"));
						Integer version = aCursor.getInt(aCursor.getColumnIndexOrThrow("version"));
						if (aColumnIndex == aCursor.getColumnIndexOrThrow("lang")) {
							TextView langtext = (TextView) aView;
							langtext.setText(code2language(lang));
						}
						if (aColumnIndex == aCursor.getColumnIndexOrThrow("size")) {
							TextView langtext = (TextView) aView;
							String msg ="";
							// Size codes map to labels: 200 mini, 500 basic, 1000 advanced, 2000
							// expert, 4000 einstein. Any other size shows an empty label.
							if(size == 200)
								msg= getResources().getString(R.string.offline_mini);
							if(size == 500)
								msg= getResources().getString(R.string.offline_basic);
							if(size == 1000)
								msg= getResources().getString(R.string.offline_advanced);
							if(size == 2000)
								msg= getResources().getString(R.string.offline_expert);
							if(size == 4000)
								msg= getResources().getString(R.string.offline_einstein);
							langtext.setText(msg);
						}
						if (aColumnIndex == aCursor.getColumnIndexOrThrow("status")) {
							TextView langtext = (TextView) aView;
							String text = "";
							// Open and OK both read OK, while downloading and failed get their own
							// text. Corrupt and any unknown status read as corrupt.
							if (status.equals(WikiInternalDbHandler.DB_OK))
								text = "OK";
							else if (status.equals(WikiInternalDbHandler.OPEN_DB))
								text = "OK";
							else if (status.equals(WikiInternalDbHandler.DB_DOWNLOADING))
								text = "Downloading!";
							else if(status.equals(WikiInternalDbHandler.DB_CORRUPT))
								text = "Wiki corrupt!";
							else if (status.equals(WikiInternalDbHandler.DB_DOWNLOAD_FAILED))
								text = "Download Failed";
							else
								text = "Wiki corrupt!";
							langtext.setText(text);
						}
						return true;
					}
				});
				list.setAdapter(dialogAdapter);
			}

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
					Toast.makeText(getApplicationContext(), "Checking status of your Wiki...", Toast.LENGTH_LONG).show();

					// A tap acts on the row's status: downloading checks the download, failed
					// offers a restart, and OK or open connects the wiki and starts an offline
					// search. The dialog closes afterwards.
					if(dialogCursor.moveToPosition(position)) {
						String lang = dialogCursor.getString(dialogCursor.getColumnIndexOrThrow("lang"));
						Integer size = dialogCursor.getInt(dialogCursor.getColumnIndexOrThrow("size"));
						String status = dialogCursor.getString(dialogCursor.getColumnIndexOrThrow("status"));
						if (status.equals(WikiInternalDbHandler.DB_DOWNLOADING)) {
							checkStatusOfDbInDownload(lang, size);
						} else if (status.equals(WikiInternalDbHandler.DB_DOWNLOAD_FAILED)) {
							onCreateDialog(POPUP_PLEASE_WAIT).show();
						} else if(status.equals(WikiInternalDbHandler.DB_OK) || status.equals(WikiInternalDbHandler.OPEN_DB)) {
							connectToOfflineWikiStartSearch(lang, size);
						}
					}
					dialog.dismiss();
				}
			});

			// longClickListener for the dialog: a corrupt Wiki is reconnected and marked as OK
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long itemId) {
					if(logs)
						Log.d(TAG, "Dialog longClick");
					// A long press on a corrupt row tries to open its file. If connectToDB
					// succeeds, the row is set back to OK.
					if(dialogCursor.moveToPosition(position)) {
						String lang = dialogCursor.getString(dialogCursor.getColumnIndexOrThrow("lang"));
						Integer size = dialogCursor.getInt(dialogCursor.getColumnIndexOrThrow("size"));
						String status = dialogCursor.getString(dialogCursor.getColumnIndexOrThrow("status"));
						if (!status.equals(WikiInternalDbHandler.DB_DOWNLOADING)) {
							if (status.equals(WikiInternalDbHandler.DB_CORRUPT)) {
								try {
									String dbFile = String.format(Locale.US, "%d_%s.%s", size, lang, dbType);
									connectToDB(dbFile);
									Cursor c = wdbh.fetchWikiDbByLangAndSize(lang, size);
									int rowid = c.getInt(c.getColumnIndexOrThrow("_id"));
									c.close();
									wdbh.updateWikiDbNoVersion(rowid, lang, size, -1, PreferenceHandler.DB_OK);
									dialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
									dialog.dismiss();
								}
							}
						}
					}
					return true;
				}
			});

			//close the dialog
			Button btn = (Button) v.findViewById(R.id.offlinelist_close);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			break;
		case RATEDIALOG:
			dialog = new Dialog(this,R.style.FullHeightDialog);
			dialog.setContentView(R.layout.rate);
			dialog.setOwnerActivity(this);
			dialog.setCancelable(true);

			final String subjecttext = getString(R.string.share_subject);
			final String sharetext = getString(R.string.share_text);

			final Button rate = (Button) dialog.findViewById(R.id.rate);
			final Button norate = (Button) dialog.findViewById(R.id.norate);
			final Button share = (Button) dialog.findViewById(R.id.share);
			final Button skip1 = (Button) dialog.findViewById(R.id.skip_rate);
			final Button notshowagain = (Button) dialog.findViewById(R.id.cancel_rate);

			// Don't show again stores norate true, and ShowRateDialogWithDelay checks it before
			// posting.
			notshowagain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setDontShowAgainRate(true);
					dialog.dismiss();
				}
			});

			rate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=uk.co.jalrolix.wikiapp"));
						startActivity(intent);
						dialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			norate.setOnClickListener(new View.OnClickListener() {

				// The feedback mail is a mailto URI built from localized address, subject and
				// body, each passed through Uri.encode.
				String email = getResources().getString(R.string.rate_email_canimprove);
				String subj = getResources().getString(R.string.rate_subj_canimprove);
				String messagemail = getResources().getString(R.string.rate_msg_canimprove);

				@Override
				public void onClick(View v) {
					Intent send = new Intent(android.content.Intent.ACTION_SENDTO);
					String uriText = "mailto:" + Uri.encode(email) +"?subject=" + Uri.encode(subj) + "&body=" + Uri.encode(messagemail);
					Uri uri = Uri.parse(uriText);
					send.setData(uri);
					startActivity(Intent.createChooser(send, "Send mail..."));
				}
			});

			share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_SUBJECT, subjecttext);
						intent.putExtra(Intent.EXTRA_TEXT, sharetext + "\n\n" + "http://market.android.com/details?id=uk.co.jalrolix.wikiapp&feature=search_result");

						Intent chooser = Intent.createChooser(intent, "Tell a friend about Wiki Encyclopedia");
						startActivity(chooser);
						dialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			skip1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			break;
		case DOWNLOAD_OPTIONS_DIALOG:
			dialog = new Dialog(this,R.style.FullHeightDialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.total_download_options_dialog);
			dialog.setOwnerActivity(this);
			dialog.setCancelable(true);

			//TextViews in the Dialog
			TextView pos0 = (TextView) dialog.findViewById(R.id.dialog_positive_button_line0);
			// Three choices: purchase, tell a friend (counted once as an interaction) and recover
			// a purchase through RecoverDb.
			pos0.setText(R.string.total_purchase);
			TextView pos1 = (TextView) dialog.findViewById(R.id.dialog_positive_button_line1);
			pos1.setText(getResources().getString(R.string.total_purchase_extra));
			//TextViews in the Dialog end

			//the ClickListener of each layout
			View.OnClickListener posClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchPurchaseActivity();
					dialog.dismiss();
				}
			};
			LinearLayout pos = (LinearLayout) dialog.findViewById(R.id.dialog_positive_button);
			pos.setOnClickListener(posClick );

			TextView neg0 = (TextView) dialog.findViewById(R.id.dialog_negative_button_line0);
			neg0.setText(R.string.tell_a_friend_title);
			TextView neg1 = (TextView) dialog.findViewById(R.id.dialog_negative_button_line1);
			neg1.setText(getResources().getString(R.string.tell_a_friend_explain));
			/** ClickListener of the negative button layout, which contains the title&explain*/
			View.OnClickListener negClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!StopInteractionTellafriend) {
						setInteractionWithApp(1);
						StopInteractionTellafriend = true;
					}
					Intent tella = new Intent(getApplicationContext(), TellAFriendActivity.class);
					startActivityForResult(tella, TELLAFRIEND);
					dialog.dismiss();
				}
			};
			LinearLayout neg = (LinearLayout) dialog.findViewById(R.id.dialog_negative_button);
			neg.setOnClickListener(negClick);

			TextView neu0 = (TextView) dialog.findViewById(R.id.dialog_neutral_button_line0);
			neu0.setText(R.string.total_recover_purchase);
			TextView neu1 = (TextView) dialog.findViewById(R.id.dialog_neutral_button_line1);
			neu1.setText(getResources().getString(R.string.total_recover_purchase_extra));
			/** ClickListener of the neutral button layout */
			View.OnClickListener neuClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//open RecoverDb activity
					Intent i = new Intent(getApplicationContext(),RecoverDb.class);
					startActivityForResult(i, RECOVER);
					dialog.dismiss();
				}
			};
			LinearLayout neu = (LinearLayout) dialog.findViewById(R.id.dialog_neutral_button);
			neu.setOnClickListener(neuClick );


			break;
			case POPUP_PLEASE_WAIT:
				// Download restart dialog. The Wi-Fi box is fixed and checked, and the 3G box
				// writes download3G as soon as it changes. Continue broadcasts NEW_DOWNLOAD with
				// the language, size, version and size name from _dWiki, clears _dWiki, and
				// refreshes the welcome list if it is showing.
				final SharedPreferences preferences = getDefaultSharedPreferences();
				final SharedPreferences.Editor editor = preferences.edit();
				boolean d3G = preferences.getBoolean("download3G", false);

				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				ab.setMessage(getResources().getString(R.string.offline_main_popupPleaseWait));
				ab.setTitle(getResources().getString(R.string.offline_main_popupPleaseWait_title));

				// Background part
				LinearLayout outerLayout= new LinearLayout(this);
				outerLayout.setOrientation(LinearLayout.VERTICAL);
				outerLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

				TextView textWifi = new TextView(this);
				textWifi.setText(R.string.offline_download_over_wifi);
				textWifi.setTextColor(getResources().getColor(R.color.body_text_2));
				CheckBox checkWifi = new CheckBox(this);
				checkWifi.setEnabled(false);
				checkWifi.setChecked(true);
				LinearLayout llW = new LinearLayout(new ContextThemeWrapper(this,android.R.style.Theme_DeviceDefault_Light_Dialog));
				llW.setOrientation(LinearLayout.HORIZONTAL);
				llW.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
				llW.addView(checkWifi);
				llW.addView(textWifi);
				outerLayout.addView(llW);

				TextView text3G = new TextView(this);
				text3G.setText(R.string.offline_download_over_3G);
				text3G.setTextColor(getResources().getColor(R.color.body_text_2));
				CheckBox check3G = new CheckBox(this);
				check3G.setEnabled(true);
				check3G.setChecked(d3G);
				check3G.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						editor.putBoolean("download3G", isChecked);
						editor.commit();
					}
				});

				LinearLayout ll3G = new LinearLayout(new ContextThemeWrapper(this,android.R.style.Theme_DeviceDefault_Light_Dialog));
				ll3G.setOrientation(LinearLayout.HORIZONTAL);
				ll3G.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
				ll3G.addView(check3G);
				ll3G.addView(text3G);
				outerLayout.addView(ll3G);

				ab.setView(outerLayout);
				// end of Background part

				ab.setPositiveButton(R.string.offline_continue_anyway, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (_dWiki != null) {
							Intent i = new Intent();
							i.setAction("uk.co.jalrolix.wikiapp.offline.NEW_DOWNLOAD");
							i.putExtra(PreferenceHandler.LANGUAGE, _dWiki.getLanguage());
							i.putExtra(PreferenceHandler.DB_SIZE, _dWiki.getSize());
							i.putExtra(PreferenceHandler.DB_VERSION, _dWiki.getVersion());
							i.putExtra(PreferenceHandler.DB_NAME, getNameFromSize(_dWiki.getSize()));
							sendBroadcast(i);

							_dWiki = null;
							if (onDisplayName.equals(getResources().getString(R.string.drawer_welcome)) && welcome != null) {
								welcome.fillTheListView(null);
							}
						} else {
							// Without a chosen wiki, continue shows only an error toast.
							Toast.makeText(getApplicationContext(), "Error 5678", Toast.LENGTH_LONG).show();
						}
					}
				});

				dialog= ab.create();
				break;
		case DOWNLOAD_OFFLINE:
			dialog = new Dialog(this,R.style.FullHeightDialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.welcome_nogold);
			dialog.setOwnerActivity(this);
			dialog.setCancelable(true);

			Button skip2 = (Button) dialog.findViewById(R.id.skip);
			Button gopurchase = (Button) dialog.findViewById(R.id.purchasebutt);

			skip2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			gopurchase.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchPurchaseActivity();
					dialog.dismiss();
				}
			});
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	
	public String getNameFromSize(Integer size){
		// Size code to name: 200 mini, 500 basic, 1000 advanced, 2000 expert, 4000 Einstein,
		// otherwise an empty string.
		String name = (size==200)?"mini":(size==500)?"basic":(size==1000)?"advanced":(size==2000)?"expert":(size==4000)?"Einstein":"";
		return name;
	}
	

	@Override
	public void popupDownloadOptions() {
		// With tris set to false this opens the purchase screen directly.
		boolean tris = false;
		if (!tris){
			launchPurchaseActivity();
		}else{
			onCreateDialog(DOWNLOAD_OPTIONS_DIALOG).show();
		}
	}
	
	public void popupPurchaseDb(){
		try{
			// Failures while building or showing the dialog are printed and ignored.
			onCreateDialog(DOWNLOAD_OFFLINE).show();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds the code in language_url and returns the name at the same index of the language array,
	 * or null when the code is absent. The two arrays must be parallel.
	 */
	protected String code2language(String code){
		List<String> lancode = Arrays.asList(getResources().getStringArray(R.array.language_url));
		List<String> langstring = Arrays.asList(getResources().getStringArray(R.array.language));
		String lang1 = null;
		if (lancode.contains(code)){
			Integer index = lancode.indexOf(code);
			lang1 = langstring.get(index);
		}
		return lang1;
	}

	/**
	 * Pro means the stored unlockapp value is above 0.
	 */
	public boolean isPro(){
		boolean ispro = false;
		SharedPreferences sharedPrefToPopupDisclaimer = PreferenceManager.getDefaultSharedPreferences(this);
		Integer unlock = sharedPrefToPopupDisclaimer.getInt("unlockapp", 0);
		if (unlock > 0){ ispro = true;}
		return ispro;
	}
	
	@Override
	protected void onResume() {
		// On resume the random article and location receivers are registered and the location
		// service is bound again.
		registerReceiver(mIntentReceiver, mIntentFilter);	    

	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
	    sp.registerOnSharedPreferenceChangeListener(this);		
		registerReceiver(receivelocation, new IntentFilter("total.wiki.location.LOCATION"));
		registerReceiver(receiveImpossible, new IntentFilter("total.wiki.location.NOLOCALIZATION_AVAILABLE"));
		
		registerReceiver(receiveGeoWiki, new IntentFilter("total.wiki.location.FETCHDATASTART"));
		registerReceiver(impossible_receiveGeoWiki, new IntentFilter("total.wiki.location.IMPOSSIBLEFETCH"));
		doBindService();
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		registerReceiver(receivelocation, new IntentFilter("total.wiki.location.LOCATION"));
		registerReceiver(receiveImpossible, new IntentFilter("total.wiki.location.NOLOCALIZATION_AVAILABLE"));
		registerReceiver(receiveGeoWiki, new IntentFilter("total.wiki.location.FETCHDATASTART"));
		registerReceiver(impossible_receiveGeoWiki, new IntentFilter("total.wiki.location.IMPOSSIBLEFETCH"));
		// EasyTracker activity tracking starts here and stops in onStop.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onPause() {
		// Every receiver registered on resume is unregistered here, and the location service is
		// unbound.
		unregisterReceiver(mIntentReceiver);
		SharedPreferences sp = getSharedPreferences("pref", MODE_PRIVATE);
		sp.unregisterOnSharedPreferenceChangeListener(this);	    

		unregisterReceiver(receivelocation);
		unregisterReceiver(receiveGeoWiki);
		unregisterReceiver(receiveImpossible);
		unregisterReceiver(impossible_receiveGeoWiki);

	    unbindService(mConnection);
	    mIsBound = false;
		
		getSearchSuggestionHelper().onPause();
		super.onPause();

	}


	/**
	 * Refreshes the installed languages and tries to attach the open wiki. On SQLException, a
	 * downloading or failed row leaves the result false when the offline fragment exists.
	 * Otherwise the first corrupt row is retried and marked open if it opens. A failing lookup
	 * shows the diagnosis dialog.
	 */
	private boolean connectToWikiDatabase(){
		offline_installedWikis = getListOfInstalledLanguages();
		boolean ret = false;
		try{
			String dbFile = getOpenDatabase();
			connectToDB(dbFile);
			ret = true;
		}catch (SQLException e) {
			e.printStackTrace();
			Cursor cDown;
			Cursor cFail;
			try{
				cDown = wdbh.fetchWikiDbWith(WikiInternalDbHandler.DB_DOWNLOADING);
				if(cDown.moveToFirst() && fOffline != null){
					ret = false;
				}else{
					cFail = wdbh.fetchWikiDbWith(WikiInternalDbHandler.DB_DOWNLOAD_FAILED);
					if(cFail.moveToFirst() && fOffline != null){
						ret = false;
					}else{
						// try to reopen a wiki previously marked as corrupt
						Cursor cCorrupt = wdbh.fetchWikiDbWith(WikiInternalDbHandler.DB_CORRUPT);
						if (cCorrupt.moveToFirst()){
							String lang = cCorrupt.getString(cCorrupt.getColumnIndexOrThrow("lang"));
							int size = cCorrupt.getInt(cCorrupt.getColumnIndexOrThrow("size"));
							Integer version = cCorrupt.getInt(cCorrupt.getColumnIndexOrThrow("version"));
							Integer id = cCorrupt.getInt(cCorrupt.getColumnIndexOrThrow("_id"));
							String filename = String.format(Locale.US, "%d_%s.%s",size,lang,dbType);
							try{
								connectToDB(filename);
								wdbh.updateWikiDbNoVersion(id, lang, size,-1, WikiInternalDbHandler.OPEN_DB);
								ret = true;
							}catch(SQLException exc){
								e.printStackTrace();
							}
						}
					}
				}
			}catch (SQLException ee){
				ee.printStackTrace();
				popupWikiDiagnosis("");
				ret = false;
			}
			
		} 
		return ret;
	}

	/**
	 * Chooses the wiki file from checkIfOneWikiDbIsOpen. -1 means none is open, so the first OK
	 * row is marked open. -2 means several are open: the first stays open and the rest go back to
	 * OK. Any other value reads the first open row. The name has the form size_lang.dbType, and
	 * the language is saved.
	 */
	public String getOpenDatabase() throws SQLException{
		
		PreferenceHandler ph = new PreferenceHandler(getApplicationContext());
		String filename = "";
		int n = wdbh.checkIfOneWikiDbIsOpen();
		if (n == -1){
			// no wiki is open: open the first working one
			Cursor mCursor = wdbh.fetchWikiDbWith(PreferenceHandler.DB_OK);
			// With no OK row, SQLException is thrown; connectToWikiDatabase handles it.
			if (mCursor.getCount()>0){
				mCursor.moveToFirst();
				if (mCursor.isFirst()){
					String lang;Integer size;Integer version;Integer id;
						lang = mCursor.getString(mCursor.getColumnIndexOrThrow("lang"));
						size = mCursor.getInt(mCursor.getColumnIndexOrThrow("size"));
						version = mCursor.getInt(mCursor.getColumnIndexOrThrow("version"));
						id = mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
					wdbh.updateWikiDb(id, lang, size,-1, PreferenceHandler.OPEN_DB, version, 0);
					filename = String.format(Locale.US, "%d_%s.%s",size,lang,dbType);
					ph.setPreference(PreferenceHandler.LANGUAGE, lang);
					offline_language = lang;
				}
			}
			else throw new SQLException("No database was found.");
			mCursor.close();
		}else if(n == -2){
			// several wikis are open: keep the first one open
			Cursor mCursor = wdbh.fetchWikiDbWith(PreferenceHandler.OPEN_DB);
			mCursor.moveToFirst();
			if (mCursor.isFirst()){
				String lang;Integer size;Integer version;Integer id;
				lang = mCursor.getString(mCursor.getColumnIndexOrThrow("lang"));
				size = mCursor.getInt(mCursor.getColumnIndexOrThrow("size"));
				version = mCursor.getInt(mCursor.getColumnIndexOrThrow("version"));
				id = mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
				wdbh.updateWikiDb(id, lang, size,-1, PreferenceHandler.OPEN_DB, version, 0);
				filename = String.format(Locale.US, "%d_%s.%s",size,lang,dbType);
				ph.setPreference(PreferenceHandler.LANGUAGE, lang);
				offline_language = lang;
				//First one left opened I close all others
				while (mCursor.moveToNext()){
					lang = mCursor.getString(mCursor.getColumnIndexOrThrow("lang"));
					size = mCursor.getInt(mCursor.getColumnIndexOrThrow("size"));
					version = mCursor.getInt(mCursor.getColumnIndexOrThrow("version"));
					id = mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
					Integer did = mCursor.getInt(mCursor.getColumnIndexOrThrow("downloadid"));
					wdbh.updateWikiDb(id, lang, size,did, PreferenceHandler.DB_OK, version, 0);
				}
			}
			mCursor.close();
		}else{
			Cursor mCursor = wdbh.fetchWikiDbWith(PreferenceHandler.OPEN_DB);
			mCursor.moveToFirst();
			if (mCursor.isFirst()){
				String lang;Integer size; Integer version;
				lang = mCursor.getString(mCursor.getColumnIndexOrThrow("lang"));
				size = mCursor.getInt(mCursor.getColumnIndexOrThrow("size"));
				version = mCursor.getInt(mCursor.getColumnIndexOrThrow("version"));
				filename = String.format(Locale.US, "%d_%s.%s",size,lang,dbType);
				ph.setPreference(PreferenceHandler.LANGUAGE, lang);
				if (logs) Log.d(TAG,"Open DB " + lang);
				offline_language = lang;
			}else throw new SQLException("Database not found");
			mCursor.close();
		}
		return filename;
	}

	/**
	 * try to open the wiki and, if it's ok, mark this file as open
	 * @param dbFile
	 * @throws SQLException when you want to connect to a non-existing or corrupted Wiki 
	 */
	@Override
	public void connectToDB(String dbFile) throws SQLException{

		// The name is parsed back into size and language: 500_it.wiki splits on the dot into
		// 500_it, then on the underscore into 500 and it. A name without an underscore, or with a
		// non-numeric size, throws before anything is changed.
		if (dbFile == null) throw new SQLException("Wiki file null");
		String[] db = dbFile.split("\\.");
		String[] db2 = db[0].split("_");
		String lang = db2[1];
		Integer size = Integer.valueOf(db2[0]);
		if (logs)
			Log.d(TAG,"Trying to open Wiki: " + lang + " of size "+ Integer.toString(size));
		// The provider is pointed at the file before the integrity check. A corrupt file marks its
		// row DB_CORRUPT and throws. A good file records its version and marks the row open. The
		// offline fragment, created if missing, then gets the version and language.
		ContentProviderClient client = getApplicationContext().getContentResolver().acquireContentProviderClient("uk.co.jalrolix.wikiapp.offline.dBProvider_wikinews");
		dBProvider_wikinews provider = (dBProvider_wikinews) client.getLocalContentProvider();
		provider.resetDatabase(dbFile);
		client.release();
		PreferenceHandler ph = new PreferenceHandler(getApplicationContext());
		ph.setPreference(PreferenceHandler.LANGUAGE, lang);

		if (wh == null) wh = new WikiDBHandler(getApplicationContext());
		if (!wh.checkIntegrity()){
			if (logs)
				Log.d(TAG,"Trying to open Wiki: Wiki is CORRUPT");
			Cursor c = wdbh.fetchWikiDbByLangAndSize(lang, size);
		    int rowid=c.getInt(c.getColumnIndexOrThrow("_id"));
		    c.close();
		    wdbh.updateWikiDbNoVersion(rowid, lang, size,-1, PreferenceHandler.DB_CORRUPT);
			throw new SQLException("DB corrupt");
		}else{
			offline_dbversion = wh.getDbVersion();
			Cursor c = wdbh.fetchWikiDbByLangAndSize(lang, size);
		    int rowid=c.getInt(c.getColumnIndexOrThrow("_id"));
		    c.close();
		    wdbh.updateWikiDbStatus(rowid, WikiInternalDbHandler.OPEN_DB);
			if(logs)
				Log.d(TAG,"Trying to open Wiki: Wiki is OK");
		}
		if(logs)
			Log.d(TAG,"dbVersion " + String.valueOf(offline_dbversion));

		if (fOffline == null ){
			fOffline = new ProvaWebview();
			fOffline.setModality(ProvaWebview.MODALITY_OFFLINE);
		}
		fOffline.setDbVersion(offline_dbversion);
		fOffline.setOfflineLanguage(lang);
	}

	@Override
	public int getDbVersion(){
		return offline_dbversion;
	}

	/**
	 * Collects the lang column of every working row in cursor order, duplicates included.
	 */
	private ArrayList<String> getListOfInstalledLanguages(){
		if (wdbh==null){
			wdbh  = new WikiInternalDbHandler(getApplicationContext());
			wdbh.open();
		}
		Cursor c = wdbh.fetchAllWorkingWiki();
		ArrayList<String> langs = new ArrayList<String>();
		if(c.moveToFirst()){
			langs.add(c.getString(c.getColumnIndexOrThrow("lang")));
			while(c.moveToNext()){
				langs.add(c.getString(c.getColumnIndexOrThrow("lang")));
			}
		}
		c.close();
		return langs;
	}
	
	/**
	 * Checks one wiki row. For status other than OK, open or corrupt, its download id is queried
	 * in DownloadManager. Success re-broadcasts ACTION_DOWNLOAD_COMPLETE; failure or an unknown id
	 * sets _dWiki and offers a restart; pending, running or paused show a toast. OK, open or
	 * corrupt rows are connected directly, and failure leads to diagnosis.
	 */
	@Override
	public void checkStatusOfDbInDownload(String lang, Integer size) {

		if (dm == null){
			dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		}

		try{

			Cursor downloading = wdbh.fetchWikiDbByLangAndSize(lang,size);
			if(downloading.moveToFirst()){

				String status = downloading.getString(downloading.getColumnIndexOrThrow("status"));
				Boolean mayDnl = true;
				if (status.equals(WikiInternalDbHandler.DB_OK)) mayDnl = false;
				else if (status.equals(WikiInternalDbHandler.OPEN_DB)) mayDnl = false;
				else if (status.equals(WikiInternalDbHandler.DB_CORRUPT)) mayDnl = false;
				else mayDnl = true;

				if (mayDnl){
					int downloadId = downloading.getInt(downloading.getColumnIndexOrThrow("downloadid"));
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(downloadId);

					Cursor c = dm.query(query);

					if (c.moveToFirst()) {
						int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
						// DOWNLOAD COMPLETE
						if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
							Intent sb = new Intent();
							sb.setAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
							sb.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) downloadId);
							sendBroadcast(sb);
						}
						// DOWNLOAD FAILED
						else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
							Integer version = downloading.getInt(downloading.getColumnIndexOrThrow("version"));
							_dWiki = new WikiObject(null,lang,size,version);
							onCreateDialog(POPUP_PLEASE_WAIT).show();
						}
						// DOWNLOAD STILL PENDING
						else if (DownloadManager.STATUS_PENDING == c.getInt(columnIndex)) {
							Toast.makeText(getApplicationContext(), "Your download is pending", Toast.LENGTH_LONG).show();
						}
						// DOWNLOAD STILL RUNNING
						else if (DownloadManager.STATUS_RUNNING == c.getInt(columnIndex)) {
							Toast.makeText(getApplicationContext(), "Your download is running", Toast.LENGTH_LONG).show();
						}
						// DOWNLOAD STILL PAUSED
						else if (DownloadManager.STATUS_PAUSED == c.getInt(columnIndex)) {
							Toast.makeText(getApplicationContext(), "Your download is paused", Toast.LENGTH_LONG).show();
						}
					}else{
						Integer version = downloading.getInt(downloading.getColumnIndexOrThrow("version"));
						_dWiki = new WikiObject(null,lang,size,version);
						onCreateDialog(POPUP_PLEASE_WAIT).show();
					}
					c.close();
				}else{//status is either DB_OK or OPEN or DB_CORRUPT
					boolean isok = true;
					try{
						String dbFile = String.format(Locale.US, "%d_%s.%s",size,lang,dbType);
						connectToDB(dbFile);
					} catch(Exception e){
						e.printStackTrace();
						isok=false;
						diagnoseWikiProblem(size, lang);
					}
					if (isok){
						PreferenceHandler ph = new PreferenceHandler(getApplicationContext());
						ph.setPreference(PreferenceHandler.LANGUAGE, lang);
						Toast.makeText(getApplicationContext(), "Your Wiki is OK", Toast.LENGTH_LONG).show();
					}
				}
			}
			downloading.close();
		}catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Switches to the offline screen and leaves the file name, such as 500_it.wiki, for
	 * onOfflineViewCreated to diagnose.
	 */
	private void diagnoseWikiProblem(Integer size, String lang){
		selectItem(getResources().getString(R.string.drawer_offline));
		diagnoseWikiFile = String.format(Locale.US, "%d_%s.%s",size,lang,"wiki");
	}

	@Override
	public boolean isConnected(){
		return areWeConnected();
	}

	/**
	 * Cycles the language for the displayed screen: online on the online and maps screens, offline
	 * on the offline screen, and on welcome online when connected, otherwise offline. It returns
	 * false in every case.
	 */
	private boolean switchNextLanguage(){
		String frag = getDisplayedFragment();
		if (frag.equals(getResources().getString(R.string.drawer_welcome))){ 
			if (areWeConnected()){
				switchNextLanguageOnline();
			}else{
				switchNextLanguageOffline();
			}
		}else if (frag.equals(getResources().getString(R.string.drawer_online))){
			switchNextLanguageOnline();
		}else if (frag.equals(getResources().getString(R.string.drawer_offline))){
			switchNextLanguageOffline();
		}
		if (frag.equals(getResources().getString(R.string.drawer_maps))){
			switchNextLanguageOnline();
		}
		return false;
	}

	@Override
	public void setupLanguageSpinner(String[] iso_languages, String[] titles){
		setupLanguageSpinner(iso_languages, titles, null );
	}
	
	/**
	 * Builds the language spinner for a screen. Offline-type contexts (offline, search or welcome
	 * with offline authority, search without network) list installed languages plus a get-more
	 * entry. Online-type screens list favourite languages after the first language_url entry.
	 * Other names leave the spinner unchanged.
	 */
	public void setupLanguageSpinner(String[] iso_languages, String[] titles, String fragment) {
		// With no list given, every code without the default entry is used. titles, if given, must
		// be parallel to it and supplies a page title per code.
		if (iso_languages == null) iso_languages = getResources().getStringArray(R.array.language_nodefault_url);
		final String frag = (fragment == null) ? getDisplayedFragment() : fragment;
		if (iso_languages != null) Log.d(TAG, "iso_languages " + java.lang.Integer.toString(iso_languages.length));
		boolean anybeingdisplayed = false;
		ArrayList<String[]> langs = null;
        if (frag.equals(getResources().getString(R.string.drawer_offline))
                || (frag.equals(getResources().getString(R.string.drawer_search)) && !areWeConnected() )
                || (frag.equals(getResources().getString(R.string.drawer_search)) && getSearchSuggestionHelper().getContestualSearchAuthority() == ProvaWebview.MODALITY_OFFLINE)
                || (frag.equals(getResources().getString(R.string.drawer_welcome)) && getSearchSuggestionHelper().getContestualSearchAuthority() == ProvaWebview.MODALITY_OFFLINE) ) {
			if (offline_connected == false) offline_connected = connectToWikiDatabase();
			
			langs = new ArrayList<String[]>();
			List installedWikisGrouped = new ArrayList();
			// Duplicates are dropped while keeping first-seen order, so two sizes of one language
			// give one row. A code with no name in the resource arrays leaves a null name.
			for (int i = 0; i< offline_installedWikis.size(); i++) {
				if (!installedWikisGrouped.contains(offline_installedWikis.get(i))) installedWikisGrouped.add(offline_installedWikis.get(i));
			}
			// installed language codes, with the get-more entry last
			String[] arr = (String[]) installedWikisGrouped.toArray(new String[installedWikisGrouped.size() + 1]);
			arr[arr.length - 1] = getResources().getString(R.string.total_get_wiki);
			langs.add(arr);
			// build a corresponding one with names
			String[] lext = new String[installedWikisGrouped.size() + 1];
			String[] lang_ext_string = getResources().getStringArray(R.array.language_no_default); // language names
			String[] lang_string = getResources().getStringArray(R.array.language_nodefault_url); // language codes
			for (int i = 0; i < lext.length - 1; i++) {
				for (int j = 0; j < lang_ext_string.length; j++) {
					if (lang_string[j].equals(installedWikisGrouped.get(i))) {
						lext[i] = lang_ext_string[j];
						break;
					}
				}
			}
			lext[lext.length - 1] = getResources().getString(R.string.total_get_wiki);
			langs.add(lext);
			anybeingdisplayed = true;

        } else if (frag.equals(getResources().getString(R.string.drawer_online))
                || frag.equals(getResources().getString(R.string.drawer_wiktionary))
                || frag.equals(getResources().getString(R.string.drawer_welcome))
                || frag.equals(getResources().getString(R.string.drawer_wikitravel)) ) {//online, wiktionary, wikitravel or welcome
				// build a spinner with logical names
				langs = getFavoriteLanguages(iso_languages);
				// Example: favourites de and the add-favourite label give codes [first
				// language_url entry, de, label] with the matching names. Index 0 comes from the
				// first entry of both resource arrays.
				String[] a = new String[langs.get(0).length + 1]; // 0 for logicals
				String[] b = new String[langs.get(0).length + 1]; // 1 for names
				a[0] = getResources().getStringArray(R.array.language_url)[0];
				b[0] = getResources().getStringArray(R.array.language)[0];
				for (int i = 1; i < a.length; i++) {
					a[i] = langs.get(0)[i-1]; // *0* logical language abbreviation
					b[i] = langs.get(1)[i-1]; // *1* language name
				}
				langs.clear();
				langs.add(a); //0
				langs.add(b); //1
				anybeingdisplayed = true;

		}
		  if (anybeingdisplayed) {
			final ArrayList<String[]> languages = langs;
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			final HashMap<String, String> map = new HashMap<String, String>();
			// Each code maps to a page title, empty when titles is null. The pre-API-11 branch
			// uses it to reopen the current page in the chosen language.
			for (int i=0; i<iso_languages.length; i++) {
				String title = "";
				if (titles != null) title = titles[i];
				map.put(iso_languages[i], title);
			}
	        Spinner s1;
	        s1 = (Spinner) findViewById(R.id.total_app_language_selector);
	       
	        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, languages.get(1));
	        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        s1.setAdapter(adapter1);
	        s1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,	long arg3) {
					Log.d("User select", String.format("someone %d %s", arg2, languages.get(0)[arg2]));
					
		            arg0.setSelection(arg2);
					// Only a code different from the current lang preference is acted on, so
					// selecting the language already in use does nothing.
					if (!getLanguage().equals(languages.get(0)[arg2]) ) {// only if the language changed
						if (Build.VERSION.SDK_INT >= 11) {
							// From API 11, the add-favourite entry opens settings and the get-more
							// entry opens download options. Any other code is stored as lang and
							// shown in the indicator.
							if (languages.get(0)[arg2].equals( getResources().getString(R.string.total_add_favorite_language) ) ) {
								Intent i = new Intent(getBaseContext(),preferences.class);
								startActivityForResult(i, CHANGE_SETTINGS );
							} else if (languages.get(0)[arg2].equals( getResources().getString(R.string.total_get_wiki) ) ) {
								
								popupDownloadOptions();   // more wiki
								
							} else {
								SharedPreferences.Editor edit = sp.edit();
								
								edit.putString("lang", languages.get(0)[arg2] );
								edit.commit();
								TextView ti = (TextView)findViewById(R.id.total_app_language_indicator);
								ti.setText(languages.get(0)[arg2] );
								// In offline contexts, the row returned by
								// fetchMoreSizeWikiDbByLang for the new code becomes the open row
								// after the old open row goes back to OK. If connecting throws,
								// the new row is marked corrupt and diagnosis is offered.
								if (frag.equals(getResources().getString(R.string.drawer_offline))
                                        || ( frag.equals(getResources().getString(R.string.drawer_welcome)) && getSearchSuggestionHelper().getContestualSearchAuthority() == ProvaWebview.MODALITY_OFFLINE)
                                        || ( frag.equals(getResources().getString(R.string.drawer_search)) && getSearchSuggestionHelper().getContestualSearchAuthority() == ProvaWebview.MODALITY_OFFLINE) ) {									
									String nextLanguage = languages.get(0)[arg2]; 
									// save user defined language
									PreferenceHandler ph = new PreferenceHandler(getApplicationContext());
									ph.getPreference(PreferenceHandler.LANGUAGE);
									int newRowId = -1;
									int size = 0;
									//get the new database
									Cursor c = wdbh.fetchMoreSizeWikiDbByLang(nextLanguage);
									// With no row found, newRowId stays -1 and size 0, so the file
									// name is built with size 0, for example 0_it.wiki.
									if (c != null && c.isFirst()) {
										newRowId = c.getInt(c.getColumnIndexOrThrow("_id"));
										size = c.getInt(c.getColumnIndexOrThrow("size"));

									}
									c.close();
									
									ph.setPreference(PreferenceHandler.LANGUAGE, nextLanguage);
									
									Cursor oc = wdbh.fetchWikiDbWith(WikiInternalDbHandler.OPEN_DB);
									if (oc.moveToFirst()) {
										int oldRowId = oc.getInt(oc.getColumnIndexOrThrow("_id"));
										oc.close();
										wdbh.updateWikiDbStatus(oldRowId, WikiInternalDbHandler.DB_OK);
										wdbh.updateWikiDbStatus(newRowId, WikiInternalDbHandler.OPEN_DB);
										final String dbFile = String.format(Locale.US, "%d_%s.%s", size ,nextLanguage, dbType);
										try{
										connectToDB(dbFile);
										offline_language = nextLanguage;
										} catch (SQLException e) {
											wdbh.updateWikiDbStatus(newRowId, WikiInternalDbHandler.DB_CORRUPT);
											if (fOffline != null) fOffline.popupWikiDiagnosis(dbFile);
											e.printStackTrace();
										}
									}
							        
								} else if ( (frag.equals(getResources().getString(R.string.drawer_welcome)) && getSearchSuggestionHelper().getContestualSearchAuthority() == ProvaWebview.MODALITY_ONLINE) ) {
									// On welcome with online authority, nearby articles in the new
									// language are copied from the local geo table (distance
									// argument 10) into the service table with fresh distances. If
									// any were copied, or the query could not run, the geo service
									// is also asked to refresh at the stored location.
									if (geowikiDB == null) {
										geowikiDB = new InternalDbGeowiki(getApplicationContext());
										geowikiDB.open();
									}	
									geowikiDB.deleteAllGeowikisInServiceTable();
									
									Integer appuse = getAppUsage();
									Cursor c = null;
									try {
										c = geowikiDB.fetchGeowikisByProximity(
												getMyLocation().getLatitude(),
												getMyLocation().getLongitude(),
												"10", getLanguage());
									} catch ( NullPointerException e) {
										e.printStackTrace();
									}
									
									int news = 0;
									if (c != null) {
										if ( c.moveToFirst() ) {
											do {
												Integer _idart = c.getInt(c.getColumnIndexOrThrow("idarticle"));
												String _name = c.getString(c.getColumnIndexOrThrow("name"));
												double _lat = c.getFloat(c.getColumnIndexOrThrow("lat"));
												double _lng = c.getFloat(c.getColumnIndexOrThrow("lng"));
												Integer _rank = c.getInt(c.getColumnIndexOrThrow("rank"));
												String _abs = c.getString(c.getColumnIndexOrThrow("abs"));
												String _urlimage = c.getString(c.getColumnIndexOrThrow("urlimage"));
												// update service table for this geopoint
												float[] distance = new float[5];
												Float dist = new Float(0);
												try {
													Location.distanceBetween(_lat, _lng, getMyLocation().getLatitude(), getMyLocation().getLongitude(), distance);
													dist = distance[0];
												}  catch (Exception e) {
													e.printStackTrace();
												}
												long idestesa = geowikiDB.insertGeowikiInServiceTable(_idart, _name, _lat, _lng, _rank, _abs, _urlimage, appuse, dist);
												if (idestesa != -1) news++;
											} while (c.moveToNext());
										}
										if (news != 0) {
											updateGeoWikisAt(getMyLocation());
										}
									} else {
										updateGeoWikisAt(getMyLocation());
									}
									if (welcome != null) welcome.updateUi();
								}
							}
						} else {
							// Below API 11 a changed choice is stored directly. The online or
							// Wiktionary page reopens by its title for that code, and the offline
							// screen switches wiki as above, letting a connection SQLException
							// propagate.
							SharedPreferences.Editor edit = sp.edit();
	
							edit.putString("lang", languages.get(0)[arg2] );
							edit.commit();
							TextView ti = (TextView)findViewById(R.id.total_app_language_indicator);
							ti.setText(languages.get(0)[arg2] );

							if (frag.equals(getResources().getString(R.string.drawer_online)) ) {
								WikipediaUrlHandler wuh = new WikipediaUrlHandler();
								wuh.setWAction(WikipediaUrlHandler.WAction.TITLE_ADDRESS);
								wuh.setMobileprefix(getMobilePrefix());
								wuh.setTitle( map.get( languages.get(0)[arg2]));
								wuh.setLanguage(getLanguage());
								wuh.setDomain("wikipedia.org");
								if (fOnline != null) fOnline.setUrlHandler(wuh);
							} else if (frag.equals(getResources().getString(R.string.drawer_wiktionary)) ) {
								WikipediaUrlHandler wuh = new WikipediaUrlHandler();
								wuh.setWAction(WikipediaUrlHandler.WAction.TITLE_ADDRESS);
								wuh.setMobileprefix(getMobilePrefix());
								wuh.setTitle( map.get( languages.get(0)[arg2]));
								wuh.setLanguage(getLanguage());
								wuh.setDomain("wiktionary.org");
								if (fWiktionary != null) fWiktionary.setUrlHandler(wuh);
							} else if (frag.equals(getResources().getString(R.string.drawer_offline)) ) {
								String nextLanguage = languages.get(0)[arg2]; 
								// save user defined language
								PreferenceHandler ph = new PreferenceHandler(getApplicationContext());
								ph.getPreference(PreferenceHandler.LANGUAGE);
								int newRowId = -1;
								int size = 0;
								//get the new database
								Cursor c = wdbh.fetchMoreSizeWikiDbByLang(nextLanguage);
								if (c != null && c.isFirst()) {
									newRowId = c.getInt(c.getColumnIndexOrThrow("_id"));
									size = c.getInt(c.getColumnIndexOrThrow("size"));

								}
								c.close();
								
								ph.setPreference(PreferenceHandler.LANGUAGE, nextLanguage);
								
								Cursor oc = wdbh.fetchWikiDbWith(WikiInternalDbHandler.OPEN_DB);
								if (oc.moveToFirst()) {
									int oldRowId = oc.getInt(oc.getColumnIndexOrThrow("_id"));
									oc.close();
									wdbh.updateWikiDbStatus(oldRowId, WikiInternalDbHandler.DB_OK);
									wdbh.updateWikiDbStatus(newRowId, WikiInternalDbHandler.OPEN_DB);
									final String dbFile = String.format(Locale.US, "%d_%s.%s", size ,nextLanguage, dbType);
									connectToDB(dbFile);
									offline_language = nextLanguage;
								}
	
							}
						}
					}
	
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
	        });
	        // select the current language and update the indicator
            int namePosition = 0;
	        // Initial selection: the current language, or offline_language on the offline screen,
	        // is looked up among the codes. A match selects its row and becomes the prompt;
	        // otherwise row 0 is selected. The indicator shows getLanguage either way.
	        String lang = getLanguage(); // which is lang default
	        boolean found = false;
            if (frag.equals(getResources().getString(R.string.drawer_offline))) {
        	    lang = offline_language;
            }
            if (lang != null) {
    	        for (int j=0; j<languages.get(0).length; j++) {
    	        	Log.d(TAG, "actual lang " + lang + " selected " + languages.get(0)[j]);
    				if (lang.equals(languages.get(0)[j]) ) {
    					found = true;
    					namePosition = j;
    					break;
    				}
    			} 
            }
			if (found) {
				Log.d(TAG, "actual lang " + lang + " " + languages.get(0)[namePosition]);
				s1.setSelection(namePosition);
				s1.setPrompt(languages.get(0)[namePosition]);
			} else {
				Log.d(TAG, "actual lang " + lang + " auto");
				s1.setSelection(0); // 0 is default auto language
			}
			TextView ti = (TextView)findViewById(R.id.total_app_language_indicator);
			ti.setText( getLanguage() );
		}
	}

	/**
	 * Rebuilds the offline code list as setupLanguageSpinner does and returns the index of the
	 * language. When it is absent, the loop ends at the list length, one past the get-more entry.
	 */
	private int getLanguagePositionInOfflineInSpinner(String language) {
			ArrayList<String[]> langs = new ArrayList<String[]>();
			List installedWikisGrouped = new ArrayList();
			for (int i = 0; i< offline_installedWikis.size(); i++) {
				if (!installedWikisGrouped.contains(offline_installedWikis.get(i))) installedWikisGrouped.add(offline_installedWikis.get(i));
			}
			// installed language codes, with the get-more entry last
			String[] arr = (String[]) installedWikisGrouped.toArray(new String[installedWikisGrouped.size() + 1]);
			arr[arr.length - 1] = getResources().getString(R.string.total_get_wiki);
			langs.add(arr);
			// build a corresponding one with names
			String[] lext = new String[installedWikisGrouped.size() + 1];
			String[] lang_ext_string = getResources().getStringArray(R.array.language_no_default); // language names
			String[] lang_string = getResources().getStringArray(R.array.language_nodefault_url); // language codes
			for (int i = 0; i < lext.length - 1; i++) {
				for (int j = 0; j < lang_ext_string.length; j++) {
					if (lang_string[j].equals(installedWikisGrouped.get(i))) {
						lext[i] = lang_ext_string[j];
						break;
					}
				}
			}
			lext[lext.length - 1] = getResources().getString(R.string.total_get_wiki);
			langs.add(lext);


          int j;
	      for (j=0; j<langs.get(0).length; j++) {
	       	Log.d(TAG, "actual lang " + language + " selected " + langs.get(0)[j]);
			   if (language.equals(langs.get(0)[j]) ) break;
			} 
		return j;
	}
	
	@Override
	public void popupWikiDiagnosis(String lang, Integer size) {
		// Builds size_lang.wiki; 2000 and en give 2000_en.wiki.
		String dbFile = String.format("%d_%s.wiki", size ,lang);
		popupWikiDiagnosis(dbFile);
	}

	/**
	 * An empty name diagnoses the first corrupt row, and without an installed wiki or a corrupt
	 * row the purchase screen opens. A given name is split into size and language. If the file
	 * exists under WikiApp on external storage, Diagnose reconnects it and sets the row to OK; a
	 * missing file offers a fresh download.
	 */
	private void popupWikiDiagnosis(String dbFile) {
		String wikifile = dbFile;
		if (dbFile.equals("")) {
			SharedPreferences sh = PreferenceManager
					.getDefaultSharedPreferences(this);
			if (sh.getInt("hasoffline", 0) != 1) {
				launchPurchaseActivity();
			} else {
				Cursor cDown = wdbh
						.fetchWikiDbWith(WikiInternalDbHandler.DB_CORRUPT);
				if (cDown.moveToFirst()) {
					String lang = cDown.getString(cDown
							.getColumnIndexOrThrow("lang"));
					final Integer size = cDown.getInt(cDown
							.getColumnIndexOrThrow("size"));
					final Integer version = cDown.getInt(cDown
							.getColumnIndexOrThrow("version"));
					File dbfile = new File(
							Environment.getExternalStorageDirectory()
									+ File.separator
									+ "WikiApp",
							new StringBuilder(String.valueOf(size.toString()))
									.append("_").append(lang).append(".wiki")
									.toString());

					android.app.AlertDialog.Builder ab = new android.app.AlertDialog.Builder(
							this);
					ab.setTitle(getResources()
							.getString(R.string.offline_warning));
					if (dbfile.exists()) {
						ab.setMessage(getResources().getString(
								R.string.offline_corrupt));
						ab.setPositiveButton(
								getResources().getString(
										R.string.offline_diagnose),
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											android.content.DialogInterface dialog,
											int which) {
										try {
											String wikifile = new StringBuilder(
													String.valueOf(size
															.toString()))
													.append("_").append(lang)
													.append(".wiki").toString();
											connectToDB(wikifile);
											Cursor c = wdbh
													.fetchWikiDbByLangAndSize(
															lang, size);
											int rowid = c.getInt(c
													.getColumnIndexOrThrow("_id"));
											c.close();
											wdbh.updateWikiDbNoVersion(rowid,
													lang, size, -1,
													PreferenceHandler.DB_OK);
											Toast.makeText(
													getApplicationContext(),
													getResources()
															.getString(
																	R.string.offline_your_wiki_is_ok),
													Toast.LENGTH_LONG).show();
										} catch (SQLException e) {
											e.printStackTrace();
										}
										dialog.dismiss();
									}
								});

					} else {
						ab.setMessage(getResources().getString(
								R.string.offline_file_not_found));
						ab.setPositiveButton(
								getResources().getString(
										R.string.offline_get_it_anew),
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											android.content.DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
					}
					ab.setNegativeButton(
							getResources().getString(R.string.offline_cancel),
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										android.content.DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					ab.create().show();
				} else {
					launchPurchaseActivity();
				}
			}
		} else {
			File externalFile = new File(
					Environment.getExternalStorageDirectory() + File.separator
							+ "WikiApp", dbFile);
			String[] db2 = dbFile.split("\\.")[0].split("_");
			final String lang = db2[1];
			final Integer size = Integer.valueOf(db2[0]);
			if (externalFile.exists()) {
				android.app.AlertDialog.Builder ab = new android.app.AlertDialog.Builder(
						this);
				ab.setMessage(getResources().getString(
						R.string.offline_corrupt));
				ab.setTitle(getResources()
						.getString(R.string.offline_warning));
				ab.setPositiveButton(
						getResources().getString(R.string.offline_diagnose),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									android.content.DialogInterface dialog,
									int which) {
								try {
									connectToDB(wikifile);
									Cursor c = wdbh.fetchWikiDbByLangAndSize(
											lang, size);
									int rowid = c.getInt(c
											.getColumnIndexOrThrow("_id"));
									c.close();
									if (rowid >= 0) {
										wdbh.updateWikiDbNoVersion(rowid, lang,
												size, -1,
												PreferenceHandler.DB_OK);
										Toast.makeText(
												getApplicationContext(),
												getResources()
														.getString(
																R.string.offline_your_wiki_is_ok),
												Toast.LENGTH_LONG).show();
									} else
										throw new SQLException();
								} catch (SQLException e) {
									// A failed diagnosis offers a new download of the same
									// language and size with version 3.
									_dWiki = new WikiObject(null, lang, size, 3);
									onCreateDialog(POPUP_PLEASE_WAIT)
											.show();
								}
								dialog.dismiss();
							}
						});
				ab.setNegativeButton(
						getResources().getString(R.string.offline_cancel),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									android.content.DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				ab.create().show();
			} else {
				android.app.AlertDialog.Builder ab = new android.app.AlertDialog.Builder(
						this);
				ab.setMessage(getResources().getString(
						R.string.offline_file_not_found));
				ab.setTitle(getResources()
						.getString(R.string.offline_warning));
				ab.setPositiveButton(
						getResources().getString(R.string.offline_get_it_anew),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									android.content.DialogInterface dialog,
									int which) {
								// A missing file is fetched again through the offline fragment's
								// please-wait dialog with version -1.
								fOffline.popupPleaseWait(lang, size, -1);
								dialog.dismiss();
							}

						});
				ab.setNegativeButton(
						getResources().getString(R.string.offline_cancel),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									android.content.DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				ab.create().show();
			}
		}
	}

	// genera array contenente le lingue abilitate con codici iso e standard
	private ArrayList<String[]> getFavoriteLanguages(String[] alliso) {
		// Returns two parallel arrays: codes at index 0 and names at index 1.
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String[] faviso;
		String[] favlangs;
		ArrayList<String[]> ret;
		java.util.Set<String> langs = null;
		// From API 11 favourites come from the allowed_languages set; a missing set counts as a
		// set holding only the add-favourite label.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			langs = sp.getStringSet("allowed_languages", null);
			if (langs == null) {
				langs = new HashSet<String>(Arrays.asList(getResources()
						.getString(R.string.total_add_favorite_language)));
			}
		}
		if (alliso != null) {
			int i, j;
			java.util.ArrayList<String> lingue = new ArrayList<String>(
					Arrays.asList(getResources().getStringArray(
							R.array.language_nodefault_url)));
			int diff = 0;
			if (langs != null) {
				// An empty set, or one containing the label, is replaced by the current language.
				// The result is that code plus the label, and the stored set then holds only the
				// code. Otherwise the stored codes follow in the set's iteration order, with the
				// label appended last.
				if (langs.size() < 1
						|| langs.contains(getResources().getString(
								R.string.total_add_favorite_language))) {
					faviso = new String[2];
					faviso[0] = getLanguage();
					faviso[1] = getResources().getString(
							R.string.total_add_favorite_language);
					Set<String> set = new HashSet<String>();
					set.add(getLanguage());
					SharedPreferences.Editor edit = sp.edit();
					edit.putStringSet("allowed_languages", set);
					edit.commit();
				} else {
					faviso = new String[langs.size() + 1];
					int n = langs.size();
					Iterator<String> it = langs.iterator();
					for (i = 0; i < n; i++) {
						String item = it.next();
						faviso[i] = item;
					}
					faviso[i] = getResources().getString(
							R.string.total_add_favorite_language);
				}
			} else {
				// Below API 11 every code is listed and there is no add-favourite entry.
				faviso = new String[lingue.size()];
				for (j = 0; j < lingue.size(); j++) {
					faviso[diff + j] = lingue.get(j);
				}
			}
			HashMap<String, String> all_langs = new HashMap<String, String>();
			String[] ilext = getResources().getStringArray(
					R.array.language_no_default);
			String[] ilc = getResources().getStringArray(
					R.array.language_nodefault_url);
			for (i = 0; i < ilext.length; i++)
				all_langs.put(ilc[i], ilext[i]);

			// From API 11 the label maps to itself, so its name is the label text; codes missing
			// from the resource arrays get null names.
			if (Build.VERSION.SDK_INT >= 11) {
				all_langs.put(getResources().getString(
						R.string.total_add_favorite_language), getResources()
						.getString(R.string.total_add_favorite_language));
			}

			favlangs = new String[faviso.length];
			for (i = 0; i < faviso.length; i++)
				favlangs[i] = all_langs.get(faviso[i]);
			ret = new ArrayList<String[]>();
			ret.add(faviso);
			ret.add(favlangs);
			return ret;
		} else { // alliso == null
			int i;
			HashMap<String, String> all_langs = new HashMap<String, String>();
			String[] ilext = getResources().getStringArray(
					R.array.language_no_default);
			if (alliso == null)
				alliso = getResources().getStringArray(
						R.array.language_nodefault_url);
			for (i = 0; i < ilext.length; i++)
				all_langs.put(alliso[i], ilext[i]);
			favlangs = new String[alliso.length];
			for (i = 0; i < alliso.length; i++)
				favlangs[i] = all_langs.get(alliso[i]);
			ret = new ArrayList<String[]>();
			ret.add(alliso);
			ret.add(favlangs);
			return ret;
		}
	}

	/**
	 * Removes every element equal to del and returns 1 if any was removed, else 0. The index steps
	 * back after each removal so the element shifted into place is checked too: [a, b, b] with del
	 * b becomes [a].
	 */
	public int deleteStringFromArrayList(String del, ArrayList<String> lista) {
		int found = 0;
		for (int i = 0; i < lista.size(); i++) {
			if (lista.get(i).equals(del)) {
				lista.remove(i);
				i--;
				found = 1;
			}
		}
		return found;
	}

	/**
	 * Moves the offline wiki to the next installed language in first-seen order, wrapping around.
	 * With en, it, fr installed and fr current, en is chosen; a current language missing from the
	 * list gives index -1, which also yields the first. Returns false when no row is open or
	 * connecting fails.
	 */
	private boolean switchNextLanguageOffline() {
		try {
			String nextLanguage = "";

			PreferenceHandler ph = new PreferenceHandler(getApplicationContext());
			String actualLanguage = ph.getPreference(PreferenceHandler.LANGUAGE);

			// get languages
			List installedWikisGrouped = new ArrayList();
			for (int i=0; i < offline_installedWikis.size(); i++) {
				if (!installedWikisGrouped.contains(offline_installedWikis.get(i))) {
					installedWikisGrouped.add(offline_installedWikis.get(i));
				}
			}

			if (installedWikisGrouped.size() > 0) {

				// find next
				int i = installedWikisGrouped.indexOf(actualLanguage);
				if (installedWikisGrouped.size() - 1== i) {
					nextLanguage = installedWikisGrouped.get(0).toString();
				} else {
					nextLanguage  = installedWikisGrouped.get(i + 1).toString();
				}
			}

			// get dbId of more size
			Cursor c;
			int newRowId = -1;
			int size = 0;
			c = wdbh.fetchMoreSizeWikiDbByLang(nextLanguage);
			if (c != null) {
				if (c.isFirst()) {
					newRowId = c.getInt(c.getColumnIndexOrThrow("_id"));
					size = c.getInt(c.getColumnIndexOrThrow("size"));
				}
			}
			c.close();

			// set preference
			ph.setPreference(PreferenceHandler.LANGUAGE, nextLanguage);

			Cursor oc = wdbh.fetchWikiDbWith(WikiInternalDbHandler.OPEN_DB);
			if (oc.moveToFirst()) {
				int oldRowId = oc.getInt(oc.getColumnIndexOrThrow("_id"));
				oc.close();

				// set actual db as ok
				wdbh.updateWikiDbStatus(oldRowId, WikiInternalDbHandler.DB_OK);

				// set open new db
				wdbh.updateWikiDbStatus(newRowId, WikiInternalDbHandler.OPEN_DB);

				// open new database
				String dbFile;
				dbFile = String.format(Locale.US, "%d_%s.%s", size, nextLanguage, dbType);
				connectToDB(dbFile);
				offline_language = nextLanguage;
			} else {
				return false;
			}

		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	// switches the online page to the next allowed language through its langlinks
	private boolean switchNextLanguageOnline() {
		// From API 11 with at most two allowed languages, the code after the current one in the
		// set's iteration order, wrapping around, is opened through the page's langlinks if the
		// online fragment has one for it. With more languages, no stored set or an older API,
		// popupSwitchToNextLanguage is used.
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			java.util.Set<String> langs = sp.getStringSet("allowed_languages",
					null);
			if (langs != null) {
				if (langs.size() <= 2) {
					String lang[] = null;
					int i = 0;
					String language = null;
					String actualLang = getLanguage();
					int n = langs.size();
					lang = new String[n];
					Iterator<String> it = langs.iterator();
					for (i = 0; i < n; i++) {
						String item = it.next();
						if (item.equals(actualLang)) {
							if (i == n - 1)
								it = langs.iterator();
							language = it.next();
							break;
						}
					}
					if (fOnline != null) {
						HashMap<String, String> lista = fOnline.getLanglinks();
						if (lista != null) {
							if (lang != null && lista.containsKey(language)) {
								String url = lista.get(language);
								Intent intent = new Intent();
								intent.setAction("android.intent.action.VIEW");
								intent.setData(Uri.parse(url));
								intent.putExtra("mode",
										ProvaWebview.MODALITY_ONLINE);
								fOnline.gotoNewUrl(intent);
							}
						}
					}
				} else {
					return popupSwitchToNextLanguage();
				}
			} else {
				return popupSwitchToNextLanguage();
			}
		} else {
			return popupSwitchToNextLanguage();
		}
		return true;
	}

	/**
	 * On the welcome screen from API 11, the next allowed code after the current lang is stored
	 * and shown in the indicator. Every path returns true.
	 */
	public boolean popupSwitchToNextLanguage() {
		if (getDisplayedFragment()
				.equals(getResources().getString(R.string.drawer_online))) {
			return true;
		} else if (getDisplayedFragment().equals(
				getResources().getString(R.string.drawer_welcome))) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor edit = sp.edit();
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				Set<String> langs = sp.getStringSet("allowed_languages", null);
				String lang[] = null;
				String actualLang = getLanguage();
				int i = 0;
				String language = null;
				int n = langs.size();
				lang = new String[n];
				Iterator<String> it = langs.iterator();
				for (i = 0; i < n; i++) {
					String item = it.next();
					if (item.equals(actualLang)) {
						if (i == n - 1)
							it = langs.iterator();
						language = it.next();
						edit.putString("lang", language);
						break;
					}
				}
				edit.commit();
				TextView bl = (TextView) findViewById(R.id.total_app_language_indicator);
				bl.setText(getLanguage());
			}
			return true;
		}else{
			return true;
		}
	}

	@Override
	public void updateLanguageSelector(String lang) {

	}

	@Override
	public void updateLanguageSelector(String lang, boolean savePreference) {
		// Shows the code and optionally stores it as lang. It then selects the spinner row whose
		// text equals that code's name in language_no_default. An unknown code stops after the
		// indicator update.
		TextView bl = (TextView) findViewById(R.id.total_app_language_indicator);
		bl.setText(lang);
		if (savePreference) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor edit = sp.edit();
			edit.putString("lang", lang);
			edit.commit();
		}
		Spinner sl = (Spinner) findViewById(R.id.total_app_language_selector);
		int i, j;
		Log.w("update language selector", "called on " + lang);
		String[] iso_languages, languages;
		iso_languages = getResources().getStringArray(
				R.array.language_nodefault_url);
		languages = getResources().getStringArray(R.array.language_no_default);
		for (j = 0; j < iso_languages.length; j++) {
			Log.w("update language selector", iso_languages[j]);
			if (iso_languages[j].equals(lang))
				break;
		}
		if (j == iso_languages.length) return;
		for (i = 0; i < sl.getAdapter().getCount(); i++) {
			Log.w("Update language selector",
					"try " + sl.getAdapter().getItem(i));
			if (sl.getAdapter().getItem(i).equals(languages[j])) {
				sl.setSelection(i);
				Log.w("update language selector", "selection " + i + " " + lang
						+ " " + sl.getAdapter().getItem(i));
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back by displayed screen. Welcome finishes the activity. Search returns to the last
		// drawer entry, or to welcome when that was settings or search. Web screens first close an
		// open drawer, otherwise step back in the page or fall back to welcome. Offline shows its
		// history.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(logs) Log.d(TAG,"pressed back. onDisplayName " + onDisplayName);
			if(onDisplayName.equals(getResources().getString(R.string.drawer_welcome)))
			{
				finish();
			}
			else if(onDisplayName.equals(getResources().getString(R.string.drawer_search)))
			{
				if(logs) Log.d(TAG,"WAS Search select what was before " +Integer.toString(leftSelected) );
				hideFakeActionBar();
				if(leftSelected == getFragmentByName(getResources().getString(R.string.drawer_settings)) ||
						leftSelected == getFragmentByName(getResources().getString(R.string.drawer_search)))
					selectItem(getResources().getString(R.string.drawer_welcome));
				else
					selectItem(leftSelected);
			}
			else if(onDisplayName.equals(getResources().getString(R.string.drawer_settings)))
			{
				if(logs) Log.d(TAG,"Was Settings select what was before " +Integer.toString(leftSelected) );
				if(leftSelected == getFragmentByName(getResources().getString(R.string.drawer_settings)))
				{
					selectItem(getResources().getString(R.string.drawer_welcome));
				}
				else
					selectItem(leftSelected);

			}
			else if(onDisplayName.equals(getResources().getString(R.string.drawer_online)))
			{
				if(!mDrawerLayout.isDrawerOpen(mLeftDrawer) && !mDrawerLayout.isDrawerOpen(mRightDrawer) )
				{
					if(fOnline.getModality() == ProvaWebview.MODALITY_ONLINE)
						if(fOnline.canGoBack() && browserCanGoBack)
							fOnline.goBack();
						else
							selectItem(getResources().getString(R.string.drawer_welcome));
					else if(fOnline.getModality() == ProvaWebview.MODALITY_ONLINE_MOBILEVIEW)
					{
						// In mobile view, back reopens the last visited article. back[1] is passed
						// as the language and also stored as lang, and back[0] is passed as the
						// article.
						String [] back = fOnline.getLastVisitedArticle();
						if(back != null)
						{
							Log.w("TotalAppDrawer", "want to go to " + back[0] + " " + back[1] );

							fOnline.setIsBack(true);
							fOnline.openMobileview(back[1], back[0]);
							updateLanguageSelector(back[1], true);
						}
						else
							selectItem(getResources().getString(R.string.drawer_welcome));

					}
				}
				else mDrawerLayout.closeDrawers();
			}
			else if(onDisplayName.equals(getResources().getString(R.string.drawer_offline)))
			{
				if(!mDrawerLayout.isDrawerOpen(mLeftDrawer) && !mDrawerLayout.isDrawerOpen(mRightDrawer) )
				{
					if(fOffline != null)
						fOffline.showHistory();
				}
				else mDrawerLayout.closeDrawers();
			}
			else if(onDisplayName.equals(getResources().getString(R.string.drawer_wiktionary)))
			{
				if(!mDrawerLayout.isDrawerOpen(mLeftDrawer) && !mDrawerLayout.isDrawerOpen(mRightDrawer) )
				{
					if(fWiktionary.canGoBack())
						fWiktionary.goBack();
					else
						selectItem(getResources().getString(R.string.drawer_welcome));
				}
				else mDrawerLayout.closeDrawers();
			}
			else if(onDisplayName.equals(getResources().getString(R.string.drawer_wikitravel)))
			{
				if(!mDrawerLayout.isDrawerOpen(mLeftDrawer) && !mDrawerLayout.isDrawerOpen(mRightDrawer) )
				{
					if(fWikitravel.canGoBack())
						fWikitravel.goBack();
					else
						selectItem(getResources().getString(R.string.drawer_welcome));
				}
				else mDrawerLayout.closeDrawers();

			}
		}
		// On the search screen the search key only closes the left drawer. Elsewhere it expands
		// the search bar, checks list row 1 and marks search as displayed without replacing the
		// frame.
		if(keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			if(onDisplayName.equals(getResources().getString(R.string.drawer_search)))
				mDrawerLayout.closeDrawer(mLeftDrawer);
			else
			{
				openFakeActionBar(true);
				mLeftDrawer.setItemChecked(1, true);
				setTitle(mPlanetTitles[1]);
				mDrawerLayout.closeDrawer(mLeftDrawer);
				onDisplayName = getResources().getString(R.string.drawer_search);
			}
		}
		// Back and search always count as handled here, so Back finishes the activity only from
		// the welcome screen. Other keys go to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH)
			return true;
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public String getLanguage()
	{
		// Example: with device locale de, which is listed in language_url, and no lang stored, the
		// result is de. A locale not in the list gives en, and any stored code other than auto is
		// returned as is.
		String defaultlang = "en";
		String locale = Locale.getDefault().getLanguage();
		String mioarray[] = getResources().getStringArray(R.array.language_url);
		if(Arrays.asList(mioarray).contains(locale)) defaultlang = locale;

		String lang = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("lang", "auto");
		if(lang.equals("auto"))
			lang = defaultlang;
		return lang;
	}

	/**
	 * Counts as a tablet only when the layout size bits equal extra large (4) and the density is
	 * one of the listed buckets.
	 */
	public Boolean isTabletDevice(Context activityContext) {
		// Verifies if the Generalized Size of the device is XLARGE to be
		// considered a Tablet
		boolean xlarge = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);

		// If XLarge, checks if the Generalized Density is one of the
		// densities listed below
		if (xlarge) {

			DisplayMetrics metrics = new DisplayMetrics();
			Activity activity = (Activity) activityContext;
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// MDPI=160, DEFAULT=160, DENSITY_HIGH=240, DENSITY_MEDIUM=160,
			// DENSITY_TV=213, DENSITY_XHIGH=320
			if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
					|| metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
					|| metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
					|| metrics.densityDpi == DisplayMetrics.DENSITY_TV
					|| metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {

				// Yes, this is a tablet!
				return true;
			}
		}

		// No, this is not a tablet!
		return false;
	}

	/**
	 * Tablets default to the full site: mobi is read with default false, and false is written back
	 * when it is not true. Other devices default to mobile: mobi defaults to true and true is
	 * written back. The prefix is "m." when mobi is true and empty otherwise.
	 */
	private void SetMobileMode()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if(isTabletDevice(this))
		{
			if(sp.getBoolean("mobi", false) == true) mobileprefix = "m.";
			else
			{
				SharedPreferences.Editor prefsEditor = sp.edit();
				prefsEditor.putBoolean("mobi", false);
				prefsEditor.commit();
				mobileprefix = "";
			}
		}
		else
		{
			boolean mobi = sp.getBoolean("mobi", true);
			if(mobi == true)
			{
				SharedPreferences.Editor prefsEditor = sp.edit();
				prefsEditor.putBoolean("mobi", true);
				prefsEditor.commit();
				mobileprefix = "m.";
			}
			if(mobi == true) mobileprefix = "m.";
			else
				mobileprefix = "";
		}
	}

	///////
	/////// INTERFACE
	//////


	@Override
	public String getMobilePrefix()
	{
		return mobileprefix;
	}

	@Override
	public void onCheckWikiStatusRequest() 
	{
		onCreateDialog(LISTOFFLINEDB).show();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Preference reactions. Usage or interaction counts may show the rate dialog, and
		// allowed_languages rebuilds the spinner. unlockapp hides ads on each existing screen, and
		// theme sets page backgrounds. turbo_boost switches the online fragment between mobile
		// view and classic and reopens its title.
		if(logs) Log.d(TAG,"Seems the preferences " + key +" has changed");
		if(key.equals("appusage") || key.equals("interaction"))
		{
			int appuse = getAppUsage();
			int interac = getInteractionWithApp();
			handleAppuseOrInteract(appuse, interac);
		}
		if(key.equals("allowed_languages"))
		{
			fillLanguageSpinner(onDisplayName);

		}
		if(key.equals("unlockapp"))
		{
			if(isPro())
			{
				if(welcome != null)
				{
					try {
						welcome.hideAds();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(fOnline != null)
				{
					try {
						fOnline.hideAds();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(fOffline != null)
				{
					try {
						fOffline.hideAds();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(fWikitravel != null)
				{
					try {
						fWikitravel.hideAds();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(fWiktionary != null)
				{
					try {
						fWiktionary.hideAds();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}


			}
		}
		else if(key.equals("theme"))
		{
			int color;
			// theme true gives opaque white (0xFFFFFFFF), false opaque black.
			boolean skin = sharedPreferences.getBoolean("theme", true);
			if(skin == true) color = (int)0xFFFFFFFF;
			else color = (int)0xFF000000;

			if(fOnline != null)
				fOnline.setWebviewBackroundColor(color);
			if(fWiktionary != null)
				fWiktionary.setWebviewBackroundColor(color);
			if(fWikitravel != null)
				fWikitravel.setWebviewBackroundColor(color);
		}
		else if(key.equals("turbo_boost"))
		{
			if(onDisplayName.equals(getResources().getString(R.string.drawer_online)))
			{
				if(fOnline == null)
				{
					return;
				}
				int modality;
				if(sharedPreferences.getBoolean(key, true) == true)
					modality =ProvaWebview.MODALITY_ONLINE_MOBILEVIEW;
				else
					modality = ProvaWebview.MODALITY_ONLINE;

				fOnline.setModality(modality);
				if(modality == ProvaWebview.MODALITY_ONLINE_MOBILEVIEW)
					fOnline.openMobileview(getLanguage(), fOnline.getTitle());
				else if(modality == ProvaWebview.MODALITY_ONLINE)
				{
					WikipediaUrlHandler wuh = new WikipediaUrlHandler();
					wuh.setWAction(WikipediaUrlHandler.WAction.TITLE_ADDRESS);
					wuh.setMobileprefix(getMobilePrefix());
					wuh.setTitle(fOnline.getTitle());
					wuh.setLanguage(getLanguage());
					wuh.setDomain("wikipedia.org");
					fOnline.setUrlHandler(wuh);
				}



			}
		}
		else if(key.equals("lang"))
		{
			Log.w("detect shared pref change", "lang " +sharedPreferences.getString(key,"stica"));
		}
	}

	@Override
	public int dip2pix(int dip)
	{
		// Converts dp to pixels by display density, truncating: 30 dp at density 1.5 gives 45 px.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int pix = (int) (dip * metrics.density);
		return pix;
	}

	@Override
	public void onOfflineViewCreated()
	{
		// A connected wiki gets the language spinner. Otherwise recoverable old databases open the
		// purchase screen, and anything else opens tell-a-friend. Then, in order, the pending
		// offline intent and handler, a pending online request and a file awaiting diagnosis are
		// handed over.
		if(offline_connected == true)
		{
			setupLanguageSpinner(null,null);
		}
		else if(recoverOldDbs()) launchPurchaseActivity();
		else
		{
			Intent intent = new Intent(this, TellAFriendActivity.class);
			startActivityForResult(intent, TELLAFRIEND);
		}
		if(_offlineNewIntent != null && fOffline != null)
		{
			fOffline.onNewIntent(_offlineNewIntent);
			_offlineNewIntent = null;
		}
		if(_gotoOffline != null && fOffline != null)
			fOffline.setUrlHandler(_gotoOffline);

		if(logs) Log.d(TAG,"onOfflineViewCreated ");
		if(_gotoOnline != null)
		{
			if(logs) Log.d(TAG,"onOfflineViewCreated _gotoOnline not null");
			selectItem(getResources().getString(R.string.drawer_online));
		}
		if(diagnoseWikiFile != null && fOffline != null)
		{
			fOffline.popupWikiDiagnosis(diagnoseWikiFile);
			diagnoseWikiFile = null;
		}
	}

	@Override
	public void onOnlineViewCreated()
	{
		// The pending online request is applied and cleared only when the fragment exists;
		// otherwise it stays for a later call.
		if(logs) Log.d(TAG,"onOnlineViewCreated");
		if(showKeyboard == false) clearSearchBarCloseSoftInput();
		if(_gotoOnline != null)
		{
			if(logs) Log.d(TAG,"onOnlineViewCreated _gotoOnline not null");
			if(fOnline != null)
			{
				if(logs) Log.d(TAG,"onOnlineViewCreated _gotoOnline && fOnline not null");
				fOnline.setUrlHandler(_gotoOnline);
				_gotoOnline = null;
			}
		}

	}

	@Override
	public void onWiktionaryViewCreated()
	{
		// Pending Wiktionary and Wikitravel requests are consumed in the same way after the search
		// box is cleared.
		clearSearchBarCloseSoftInput();
		if(logs) Log.d(TAG,"onWiktionaryViewCreated");
		if(_gotoWiktionary != null)
		{
			if(logs) Log.d(TAG,"onWiktionaryViewCreated _gotoOnline not null");
			if(fWiktionary != null)
			{
				fWiktionary.setUrlHandler(_gotoWiktionary);
				_gotoWiktionary = null;
			}
		}
	}

	@Override
	public void onWikitravelViewCreated()
	{
		clearSearchBarCloseSoftInput();
		if(logs) Log.d(TAG,"onWikitravelViewCreated");
		if(_gotoWikitravel != null)
		{
			if(logs) Log.d(TAG,"onWikitravelViewCreated _gotoOnline not null");
			if(fWikitravel != null)
			{
				fWikitravel.setUrlHandler(_gotoWikitravel);
				_gotoWikitravel = null;
			}
		}
	}



	public void launchPurchaseActivity()
	{
		launchPurchaseActivity(false);

	}

	/**
	 * From API 9 the purchase screen starts with PURCHASE_DB, and with the oneweeklater extra when
	 * autonotification is true. Below API 9 it uses PURCHASE_PLATINUM. Result code 7 on either
	 * reopens it.
	 */
	public void launchPurchaseActivity(boolean autonotification)
	{
		Log.w(TAG , "autonotification " + (autonotification ? "true" : "false"));
		if(Build.VERSION.SDK_INT >= 9)
		{
			Intent purchase = new Intent(getApplicationContext(), PurchaseActivity_simple2.class);
			if(autonotification == true)
			{
				Bundle extras = new Bundle();
				extras.putBoolean("oneweeklater", autonotification);
				purchase.putExtras(extras);
				Log.w(TAG , "autonotification" + (autonotification ? "true" : "false"));

			}
			startActivityForResult(purchase, PURCHASE_DB);
		}
		else
		{
			Intent purchase = new Intent(getApplicationContext(), PurchaseActivity_simple2.class);
			startActivityForResult(purchase, PURCHASE_PLATINUM);
		}
	}
	
	@Override
	public SharedPreferences getDefaultSharedPreferences()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		return sp;
	}

	@Override
	public void onFinishLoadingPage()
	{
		// The search hint reads loading while a page loads and returns to the search label
		// afterwards.
		searchText.setHint(getResources().getString(R.string.search_label));
	}

	@Override
	public void LoadingPage()
	{
		searchText.setHint("loading..");
	}

	/**
	 * The overflow button's visibility records whether the right drawer view is attached. The view
	 * is removed only while the button is visible and added only while it is invisible, so
	 * repeated calls do not remove or add it twice.
	 */
	public void HideRightDrawer()
	{
		if(overflowmore.getVisibility() == android.view.View.VISIBLE)
		{
			overflowmore.setVisibility(android.view.View.INVISIBLE);
			mDrawerLayout.removeView(mRightDrawer);
		}
	}

	public void ShowRightDrawer()
	{
		if(overflowmore.getVisibility() == android.view.View.INVISIBLE)
		{
			overflowmore.setVisibility(android.view.View.VISIBLE);
			if(mRightDrawer == null)
			{
				mRightDrawer = (ListView) findViewById(R.id.right_drawer);
				mDrawerLayout.addView(mRightDrawer);
			}
			else mDrawerLayout.addView(mRightDrawer);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// An extra key goes into the bundle before the superclass saves its state, so the saved
		// bundle is never empty.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void  onSearchFragmentViewCreated(int suggestionAuthority)
	{

		// The spinner is rebuilt for the search fragment's authority: offline lists installed
		// wikis, while online and Wiktionary use the online list.
		if(suggestionAuthority == ProvaWebview.MODALITY_OFFLINE)
		{

			setupLanguageSpinner(null,null, getResources().getString(R.string.drawer_offline));
		}
		else if(suggestionAuthority == ProvaWebview.MODALITY_ONLINE)
		{
			setupLanguageSpinner(null,null, getResources().getString(R.string.drawer_online));
		}
		else if(suggestionAuthority == ProvaWebview.MODALITY_WIKTIONARY)
		{
			setupLanguageSpinner(null,null, getResources().getString(R.string.drawer_online));
		}
		if(logs) Log.d(TAG,"onSearchViewCreated ");
		if(_gotoOnline != null)
			if(logs) Log.d(TAG,"onSearchViewCreated _gotoOnline not null");

	}

	@Override
	public void onWelcomeViewCreated()
	{
		if(logs) Log.d(TAG,"onWelcomeViewCreated");
		// Each time the welcome view is created, a pending online request switches to the online
		// screen. Non-pro users also get a new interstitial loading in the background, and
		// _iAdReady turns true once it has loaded.
		if(_gotoOnline != null)
		{
			if(logs) Log.d(TAG,"onWelcomeViewCreated _gotoOnline not null");
			selectItem(getResources().getString(R.string.drawer_online));

		}
		if(!isPro())
		{
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId("YOUR_AD_UNIT_ID");

			AdRequest adRequest = new AdRequest.Builder()
			.build();

			// Begin loading your interstitial.
			interstitial.loadAd(adRequest);
			interstitial.setAdListener(new AdListener (){
				@Override
				public void onAdLoaded() {
					_iAdReady = true;

				}});
		}

	}
	
	/**
	 * Stops DownloadObserverService when no wiki is downloading or the lookup fails, then stops
	 * the geo fetch, location and random article services.
	 */
	private void stopServiceIfNotNeeded()
	{

		if(wdbh == null) wdbh = new WikiInternalDbHandler(getApplicationContext());
		wdbh.open();
		try
		{
			Cursor c = wdbh.fetchWikiDbWith(WikiInternalDbHandler.DB_DOWNLOADING);
			if(c.getCount() == 0)
			{
				Intent downloadService = new Intent(getApplicationContext(), DownloadObserverService.class);
				stopService(downloadService);

			}		
		}
		catch(Exception e){e.printStackTrace(); Intent downloadService = new Intent(getApplicationContext(), DownloadObserverService.class);
		stopService(downloadService);}

		try
		{
			Intent fetchwiki = new Intent(getApplicationContext(), FetchGeoWiki_Service.class);
			stopService(fetchwiki);
		}catch(Exception e){e.printStackTrace();}
		try
		{
			Intent geoloc = new Intent(getApplicationContext(), Geoloc_service2.class);
			stopService(geoloc);
		}catch(Exception e){e.printStackTrace();}
		try
		{
			Intent RATservice = new Intent(getApplicationContext(), RandomArticleUpdaterIntentService.class);
			stopService(RATservice);
		}
		catch(Exception e){e.printStackTrace();}
	}

	@Override
	protected void onDestroy() {
		// The preference listener stays registered while paused, so changes made on other
		// screens still reach it; it is released here.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.unregisterOnSharedPreferenceChangeListener(this);
		// Services stop before the databases close. The four closes share one try block, so an
		// exception skips the ones after it.
		stopServiceIfNotNeeded();
		if(fOnline != null)fOnline.clearCache();
		if(fOffline != null)fOffline.clearCache();
		if(fWiktionary != null)fWiktionary.clearCache();
		try{
			if(wdbh != null) wdbh.close();
			if(newsdb != null) newsdb.close();
			if(geowikiDB != null) geowikiDB.close();
			if(rah != null) rah.close();
		}catch(Exception e){
			e.printStackTrace();
		}

		super.onDestroy();
	}

	/**
	 * A SecurityException while binding leaves mIsBound false.
	 */
	private void doBindService() {
		try{
			mIsBound = bindService(new Intent(this.getApplicationContext(),
					Geoloc_service2.class), mConnection, Context.BIND_AUTO_CREATE);
		}catch(java.lang.SecurityException e){
			e.printStackTrace();
			mIsBound = false;
		}

	}

	public Location getMyLocation(){
		return myloc;
	}

	/**
	 * Reads the lat and lng extras. Only the first location is kept in myloc, but every location
	 * asks the geo service for nearby articles. A null intent or missing extras do nothing.
	 */
	public void onLocationReceived(Context context, Intent intent) 
	{
		if(logs) Log.d(TAG, "onLocationReceived Called");
		if( intent != null && intent.getExtras() != null )
		{
			double lat = intent.getExtras().getDouble("lat");
			double lng = intent.getExtras().getDouble("lng");
			if(!firstLocdetected){
				myloc = new Location("myTag");
				myloc.setLatitude(lat);
				myloc.setLongitude(lng);
				firstLocdetected = true;
			}
			updateGeoWikis(lat,lng);
		}
	}

	/**
	 * Sends the location to the geo wiki service: by broadcast if the service is running, otherwise by starting it.
	 * @param lat
	 * @param lng
	 */
	private void updateGeoWikis(double lat, double lng) {
		//try to send if service is already started
		if(isMyServiceRunning("uk.co.jalrolix.wikiapp.geo.FetchGeoWiki_Service")){
			Intent i = new Intent(); 
			i.setAction("total.wiki.location.UPDATE_PIPPOLI"); 
			i.putExtra("lat", lat); 
			i.putExtra("lng", lng);
			i.putExtra("lang", getLanguageForGeoWiki());
			sendBroadcast(i); 
		}else{
			//start the service passing the datas
			Intent intentfetch = new Intent(this, FetchGeoWiki_Service.class);
			intentfetch.putExtra("lat", lat);
			intentfetch.putExtra("lng", lng);
			intentfetch.putExtra("lang", getLanguageForGeoWiki());
			startService(intentfetch);
		}
	}

	@SuppressWarnings("unused")
	private void updateGeoWikisAt(Location location){
		if(location != null){
			updateGeoWikis(location.getLatitude(),location.getLongitude());
		}
	}

	@SuppressWarnings("unused")
	private void fillNearMeWidget(){
		if(getDisplayedFragment().equals(this.getResources().getString(R.string.drawer_welcome))){
			if(welcome != null) welcome.fillNearMeFromHost();
		}
	}

	/**
	 * Compares the class name with every running service that ActivityManager reports.
	 */
	private boolean isMyServiceRunning(String serviceName) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceName.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Geo articles are fetched only in the listed languages; any other current language, for
	 * example ko, falls back to en.
	 */
	private String getLanguageForGeoWiki(){
		String langinuse = getLanguage();
		String lang = "en";
		String[] langsupported = {"en","de","fr","it","pl","es","ja","ru","nl","pt","sv","zh"};
		if(Arrays.asList(langsupported).contains(langinuse)){
			lang = langinuse;
		}
		return lang;
	}

	private void setDontShowAgainRate(Boolean dontShowAgain){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor putpref = preferences.edit();

		putpref.putBoolean("norate", dontShowAgain);
		putpref.commit();
	}

	private boolean getDontShowAgainRate(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Boolean dontShow = preferences.getBoolean("norate", false);
		return dontShow;
	}

	/**
	 * Adds one to appusage; onCreate calls it on every creation of the activity.
	 */
	public void setAppUsage(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor putpref = preferences.edit();

		int appusage = preferences.getInt("appusage", 0);
		appusage++;
		putpref.putInt("appusage", appusage);
		putpref.commit();

	}

	/**
	 * Starts the gclid report service when a gclid is stored
	 */
	@SuppressWarnings("unused")
	private void checkIfGclidReported(){
		// An empty or missing gclid starts nothing.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String gclid = preferences.getString("gclid", "");
		if(gclid.length() > 0){
			Intent i = new Intent(getApplicationContext(), GclidReportIntentService.class);
			i.putExtra("gclid", gclid);
			startService(i);
		}
	}

	public int getAppUsage(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		int appusage = preferences.getInt("appusage", 0); 
		return appusage;
	}

	/**
	 * At the 7th interaction the rate dialog is posted 10 ms later and the session flag is set. At
	 * the 20th it is posted only if not shown this session. Each showing adds an interaction,
	 * which calls the listener again with 8 or 21, values that match neither test.
	 */
	public void handleAppuseOrInteract(int appuse, int interact){
		if(interact == 7){
			ShowRateDialogWithDelay(10);
			rateShowInSameSession = true;
			setInteractionWithApp(1);
		}
		if(interact == 20 && !rateShowInSameSession) {
			ShowRateDialogWithDelay(10);
			setInteractionWithApp(1);
		}
	}

	/**
	 * Posts the rate dialog after delay milliseconds unless norate is stored as true.
	 */
	private void ShowRateDialogWithDelay(int delay){
		if(!getDontShowAgainRate()){
			//prepare dialog
			Handler handler = new Handler(); 
			handler.postDelayed(new Runnable() { 
		         public void run() { 
		        	 try{
							onCreateDialog(RATEDIALOG).show();
		        	 }catch(Exception e){
		        		 e.printStackTrace();
		        	 }
		         } 
		    }, delay); 	
		}

	}

	/**
	 * Adds num to the stored interaction count; zero or a negative num changes nothing. The write
	 * reaches onSharedPreferenceChanged while the listener is registered.
	 */
	public void setInteractionWithApp(int num){
		if(num > 0){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor putpref = preferences.edit();
			int interactionNum = preferences.getInt("interaction", 0);
			interactionNum = interactionNum + num;
			putpref.putInt("interaction", interactionNum);
			putpref.commit();
		}
	}

	public int getInteractionWithApp(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		int interactionNum = preferences.getInt("interaction", 0);
		return interactionNum;
	}

	@Override
	public void setBrowserCanGoBack(Boolean canGoBack) {
		browserCanGoBack = canGoBack;
	}

	@Override
	public void setBrowserCanGoBackFromSearch(Boolean canGoBack) {
		browserCanGoBack = canGoBack;
	}

	@SuppressWarnings("unused")
	private boolean isParticipating(){
		// A user takes part when a non-empty userId is stored.
		return !PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("userId", "").equals("");
	}	

	private boolean recoverOldDbs(){
		// Returns true when purchases should be recovered and the WikiApp folder on external
		// storage holds a file whose name contains an underscore, such as 500_it.wiki.
		// shouldRecoverPurchases defaults to true.
		boolean retval = false; 
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean shouldRecoverPurchases = preferences.getBoolean("shouldRecoverPurchases", true);
		// old apps count as installed whatever the check below finds
		boolean oldapps = true;
		if(appInstalledOrNot("uk.co.wikiapps.wikipro") || appInstalledOrNot("uk.co.exelentia.wikipedia") || appInstalledOrNot("uk.co.wikiapps.wikiprospecial")){
			oldapps = true;
		}
		shouldRecoverPurchases = (shouldRecoverPurchases && oldapps);
		boolean hasdb = false;
		File file = new File(Environment.getExternalStorageDirectory() + File.separator + "WikiApp"); 
		if(file.exists()){
			File[] listofdb = file.listFiles();
			for(File f:listofdb){
				if(f.getName().contains("_")){
					hasdb = true;
				}
			}
		}
		retval = (shouldRecoverPurchases && hasdb);
		return retval; 
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, and that is
	 * reported as false.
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

	@Override
	public boolean isMobileBrowser() {
		boolean mobi = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("mobi", true);
		return mobi;
	}

	@Override
	public float getDensity() {
		// Density times 100: 1.5 gives 150.
		final float scale = getResources().getDisplayMetrics().density;
		return scale*100;
	}

	@Override
	public void back2home() {
		selectItem(getResources().getString(R.string.drawer_welcome));	
	}

	@SuppressWarnings("unused")
	private void fillLanguageSpinner(String onDisplayName)
	{
		// Welcome, online, Wiktionary and offline rebuild the spinner from the displayed screen;
		// other names leave it unchanged.
		if(onDisplayName.equals(getResources().getString(R.string.drawer_welcome))){
			setupLanguageSpinner(null, null);
		}
		else if(onDisplayName.equals(getResources().getString(R.string.drawer_online))){
			setupLanguageSpinner(null, null);
		}
		else if(onDisplayName.equals(getResources().getString(R.string.drawer_wiktionary))){
			setupLanguageSpinner(null, null);
		}
		else if(onDisplayName.equals(getResources().getString(R.string.drawer_offline))){
			setupLanguageSpinner(null,null);
		}
	}

	@Override
	public void callRateDialogOnStart() {
		// appusage is 1 only on the first counted creation, since onCreate increments it before
		// this runs. On that start, the drawer is shown once and the weekly reminder alarm is set.
		if(getAppUsage() == 1) {
			openandcloseLeftDrawer();
			setAlarmToNotifyOffline();
		}
	}

	/**
	 * Sets a one-shot RTC_WAKEUP alarm for OneWeekLaterReceiver at 11:30:00 today plus seven days,
	 * so a call at any hour today fires at 11:30 a week later. The trigger time is stored in
	 * oneweeklater, which handleIntent resets to -1.
	 */
	private void setAlarmToNotifyOffline() {
		AlarmManager alarmnotif;
		alarmnotif = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intentalarm = new Intent(this, OneWeekLaterReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intentalarm, 0);
		// Calendar for today at 11:30
		Calendar timeStart = Calendar.getInstance();
		timeStart.set(Calendar.HOUR_OF_DAY, 11);
		timeStart.set(Calendar.MINUTE, 30);
		timeStart.set(Calendar.SECOND, 00);
		// Calendar for NOW
		Calendar now = Calendar.getInstance();
		long triggerTime = timeStart.getTimeInMillis()+ AlarmManager.INTERVAL_DAY * 7;
		timeStart.setTimeInMillis(triggerTime);
		alarmnotif.set(AlarmManager.RTC_WAKEUP,
				timeStart.getTimeInMillis(), pendingIntent);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor edit = sp.edit();
        edit.putLong("oneweeklater", timeStart.getTimeInMillis());
        edit.commit();
	}

	/**
	 * Cancels the background work of the geo wiki and random article services
	 */
	@SuppressWarnings("unused")
	private void cencelAsynkInServices(){
		//geo wiki service
		if(isMyServiceRunning("uk.co.jalrolix.wikiapp.geo.FetchGeoWiki_Service")){
			// Each service gets the cancel request by broadcast when it is running, or by being
			// started with a cancel extra when it is not.
			Intent i = new Intent(); 
			i.setAction("total.wiki.location.CANCEL_PIPPOLI"); 
			i.putExtra("cancel", true); 
			sendBroadcast(i); 
		}else{
			//start the service passing the datas
			Intent intentfetch = new Intent(this, FetchGeoWiki_Service.class);
			intentfetch.putExtra("cancel", true);
			startService(intentfetch);
		}
		
		//welcome asynk
		if(isMyServiceRunning(getPackageName()+".RandomArticleUpdaterIntentService")){
			Log.e("Click Update","Strange the service is down, relaunch");
			Intent randomarticle = new Intent(); 
			randomarticle.setAction("total.wiki.rat.CANCEL_RAT"); 
			randomarticle.putExtra("cancel",true);
			sendBroadcast(randomarticle);
		}else{
			Intent randomarticle = new Intent(this, RandomArticleUpdaterIntentService.class);
			randomarticle.putExtra("cancel", true);
			startService(randomarticle);
		}
		
		AsynkWelcomeCancelled = true;
	}


	public boolean getAsynkWelcomeCancelled(){
		return AsynkWelcomeCancelled;
	}
	
	/**
	 * Opens the drawer and animates the logo. After 6 seconds the drawer closes and, unless old
	 * databases can be recovered, the purchase dialog appears. After 12 seconds the animation is
	 * cleared. An exception still marks the animation as done.
	 */
	public void openandcloseLeftDrawer(){
		//open and close the drawer once
		if(!nomoreanimation){
			final ImageView logo = (ImageView) findViewById(R.id.total_app_logo);
			try{
				mDrawerLayout.openDrawer(mLeftDrawer);

				//start animation 
				Animation myFadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tween);
				logo.startAnimation(myFadeInAnimation);

				//clear animation	
				runOnUiThread(new Runnable(){
					  @Override
					  public void run() {
					     Handler handler = new Handler(); 
							handler.postDelayed(new Runnable() { 
						         public void run() { 
						        	 logo.clearAnimation();
								} }, 12000);     		
					  }
				});

				//close animation
				runOnUiThread(new Runnable(){
					  @Override
					  public void run() {
					     Handler handler = new Handler(); 
							handler.postDelayed(new Runnable() { 
						         public void run() { 
						        	mDrawerLayout.closeDrawer(mLeftDrawer);

									//show purchase db 
									if(!recoverOldDbs()){popupPurchaseDb();}  
						         } }, 6000);     		
					  }
				});
				nomoreanimation = true;
			}catch(Exception e){
				nomoreanimation = true;
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	private void setSearchSuggestionHelper(int searchAuthority){
		getSearchSuggestionHelper().setContestualSearchRequest(searchAuthority);
	}

	/**
	 * Created once. The initial authority is online on the online or welcome screen with a
	 * network. It is offline on the offline screen or without a network, falling back to online
	 * with a toast if no wiki connects. It is Wiktionary on its screen with a network, and online
	 * with a toast otherwise. The listener forwards helper events to this activity.
	 */
	private SearchSuggestionHelper getSearchSuggestionHelper(){
		if(_SearchHelper == null){
			AutoCompleteTextView atv = (AutoCompleteTextView) findViewById(R.id.total_app_searchtext);
			int searchAuthority;
			if(getDisplayedFragment().equals(this.getResources().getString(R.string.drawer_online)) && areWeConnected()){
				searchAuthority = ProvaWebview.MODALITY_ONLINE;
			} 
			else if(getDisplayedFragment().equals(this.getResources().getString(R.string.drawer_welcome)) && areWeConnected()){
				searchAuthority = ProvaWebview.MODALITY_ONLINE;
			}
			else if(getDisplayedFragment().equals(this.getResources().getString(R.string.drawer_offline)) || !areWeConnected()){
				searchAuthority = ProvaWebview.MODALITY_OFFLINE;
				if(!offline_connected){
					offline_connected = connectToWikiDatabase();
					if(!offline_connected){
						if(areWeConnected()){
							searchAuthority = ProvaWebview.MODALITY_ONLINE;
						}else{
							Toast.makeText(getApplicationContext(), "No network available and no offline wiki present", Toast.LENGTH_LONG).show();
							searchAuthority = ProvaWebview.MODALITY_ONLINE;
						}
					}
				}
			}
			else if(getDisplayedFragment().equals(this.getResources().getString(R.string.drawer_wiktionary)) && areWeConnected()){
				searchAuthority = ProvaWebview.MODALITY_WIKTIONARY;
			}
			else{
				searchAuthority = ProvaWebview.MODALITY_ONLINE;
				Toast.makeText(getApplicationContext(), "No network available and no offline wiki present", Toast.LENGTH_LONG).show();
			}
			_SearchHelper = new SearchSuggestionHelper(getApplicationContext(), atv, searchAuthority, new SearchSuggestionHelper.OnSuggestionClickedListener() {

				@Override
				public void setBrowserCanGoBackFromSearch(Boolean t) {
					TotalAppDrawer.this.setBrowserCanGoBack(t);	
				}

				@Override
				public void onSuggestionClicked(CharSequence query, int contestualSuggestion) {
					TotalAppDrawer.this.onSuggestionClicked(query, contestualSuggestion);
				}

				@Override
				public void onSearchFragmentViewCreated(int authority) {
					TotalAppDrawer.this.onSearchFragmentViewCreated(authority);
				}

				@Override
				public void onOfflineSuggestionClicked(CharSequence query, String id) {
					TotalAppDrawer.this.onOfflineSuggestionClicked(query, id);	
				}

				@Override
				public String getLanguage() {
					return TotalAppDrawer.this.getLanguage();
				}
			});
		}
		return _SearchHelper;
	}

	@Override
	public void onWikitravel() {
		selectItem(this.getResources().getString(R.string.drawer_wikitravel));
	}

	@Override
	public void onWiktionary() {
		selectItem(this.getResources().getString(R.string.drawer_wiktionary));	
	}

	@Override
	public void callPopUpDowloadOptions() {
		popupDownloadOptions();
	}

	@Override
	public void campaignInstallMoreApps() {
		if(!StopInteractionTellafriend){
			setInteractionWithApp(1);
			StopInteractionTellafriend = true;
		}
		Intent intent = new Intent(getApplicationContext(), CampaingInstallMoreApps.class);
		startActivityForResult(intent, TELLAFRIEND);
	}

	@Override
	public boolean connectToOfflineWikiStartSearch(String lang, Integer size) {
		// Connects size_lang.wiki, shows its code, expands the search bar and switches suggestions
		// to offline. Returns false if the connection throws.
		boolean connected = true;
		final String dbFile = String.format(Locale.US, "%d_%s.%s",size, lang, "wiki");		
		try {
			connectToDB(dbFile);
			offline_language = lang;
			TextView tv = (TextView) findViewById(R.id.total_app_language_indicator);
			tv.setText(offline_language);
			openFakeActionBar(true);
			if(getSearchSuggestionHelper() != null) 
				getSearchSuggestionHelper().setContestualSearchRequest(ProvaWebview.MODALITY_OFFLINE);
		} catch (SQLException e) {
			e.printStackTrace();
			connected = false;
		}
		return connected;
	}

	@Override
	public void showListInInternalDB() {
		onCreateDialog(LISTOFFLINEDB).show();
	}

	@Override
	public void startReadingList() {
		Intent intentlist = new Intent(getApplication(), MyReadingListActivity.class);
		intentlist.putExtra("wikiornews", "wiki");
		startActivityForResult(intentlist,READING_LIST);

	}

	@Override
	public String getOnDisplayFragment() {
		return onDisplayName;
	}


	@Override
	public void selectLeftDrawerItemFromFragment(int position) {
		// Same handling as a left drawer click, in list positions: row 1 opens search in place,
		// and any other row selects drawer index position - 1.
		if(logs) Log.d(TAG, "setItem Left Drawer " +Integer.toString(position));
		if (position == 1) {
			if (onDisplayName.equals(getResources().getString(
					R.string.drawer_search))) {
				mDrawerLayout.closeDrawer(mLeftDrawer);

			} else {
				openFakeActionBar(true);
				mLeftDrawer.setItemChecked(position, true);
				setTitle(mPlanetTitles[position]);
				mDrawerLayout.closeDrawer(mLeftDrawer);

				onDisplayName = getResources().getString(
						R.string.drawer_search);

			}
		} else {
			selectItem(position - 1);
		}
		
	}

	@Override
	public WikiInternalDbHandler getWikiInternalDbHandler() {
		return wdbh;
	}

	@Override
	public String getHighligthedRow() {
		return leftAdapter.getHighlightedRow();
	}

	/**
	 * List positions include the header, so row 1 is the first drawer entry and is handled as
	 * search in place; any other row n selects drawer index n - 1.
	 */
	private class LeftDrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {

			
			if (position == 1) {
				if (onDisplayName.equals(getResources().getString(
						R.string.drawer_search))) {
					mDrawerLayout.closeDrawer(mLeftDrawer);

				} else {
					openFakeActionBar(true);
					mLeftDrawer.setItemChecked(position, true);
					setTitle(mPlanetTitles[position]);

					mDrawerLayout.closeDrawer(mLeftDrawer);

					onDisplayName = getResources().getString(
							R.string.drawer_search);

				}
			} else {
				
				selectItem(position - 1);

			}

		}
	}

	/**
	 * Left drawer rows get an icon chosen by entry name and a blue bar on the entry matching
	 * onDisplayName. The name last highlighted is kept for getHighligthedRow.
	 */
	public class LeftDrawerAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final String[] values;
		private final int ViewResourceId;
		private String highlighted;

		public LeftDrawerAdapter(Context context, int ViewRes, String[] values) {
			super(context, ViewRes, values);
			ViewResourceId = ViewRes;
			this.context = context;
			this.values = values;
		}

		public String getHighlightedRow() {
			return highlighted;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(ViewResourceId, parent, false);
			TextView textView = (TextView) rowView.findViewById(R.id.textarow);
			ImageView imageView = (ImageView) rowView
					.findViewById(R.id.imagerow);
			ImageView selectrow = (ImageView) rowView
					.findViewById(R.id.selectrow);
			textView.setText(values[position]);

			// pick the row icon and highlight the section on display
			String s = values[position];
			if (s.equals(getResources().getString(R.string.drawer_search))) {
				imageView.setImageResource(R.drawable.search);
				if (onDisplayName.equals(getResources().getString(
						R.string.drawer_search))) {
					selectrow.setBackgroundColor(getResources().getColor(
							R.color.blue));
					highlighted = getResources().getString(
							R.string.drawer_search);
				}
			}
			if (s.equals(getResources().getString(R.string.drawer_welcome))) {
				imageView.setImageResource(R.drawable.home);
				if (onDisplayName.equals(getResources().getString(
						R.string.drawer_welcome))) {
					selectrow.setBackgroundColor(getResources().getColor(
							R.color.blue));
					highlighted = getResources().getString(
							R.string.drawer_welcome);
				}
			}
			if (s.equals(getResources().getString(R.string.drawer_online))) {
				imageView.setImageResource(R.drawable.online);
				if (onDisplayName.equals(getResources().getString(
						R.string.drawer_online))) {
					selectrow.setBackgroundColor(getResources().getColor(
							R.color.blue));
					highlighted = getResources().getString(
							R.string.drawer_online);
				}
			}
			if (s.equals(getResources().getString(R.string.drawer_offline))) {
				imageView.setImageResource(R.drawable.offline);
				if (onDisplayName.equals(getResources().getString(
						R.string.drawer_offline))) {
					selectrow.setBackgroundColor(getResources().getColor(
							R.color.blue));
					highlighted = getResources().getString(
							R.string.drawer_offline);
				}
			}
			if (s.equals(getResources().getString(R.string.drawer_wiktionary))) {
				imageView.setImageResource(R.drawable.wiktionary);
				if (onDisplayName.equals(getResources().getString(
						R.string.drawer_wiktionary))) {
					selectrow.setBackgroundColor(getResources().getColor(
							R.color.blue));
					highlighted = getResources().getString(
							R.string.drawer_wiktionary);
				}
			}
			if (s.equals(getResources().getString(R.string.drawer_wikitravel))) {
				imageView.setImageResource(R.drawable.wikitravel);
				if (onDisplayName.equals(getResources().getString(
						R.string.drawer_wikitravel))) {
					selectrow.setBackgroundColor(getResources().getColor(
							R.color.blue));
					highlighted = getResources().getString(
							R.string.drawer_wikitravel);
				}
			}
			
			if (s.equals(getResources().getString(R.string.drawer_news))) {
				imageView.setImageResource(R.drawable.news);
			} 
			
			if (s.equals(getResources().getString(R.string.drawer_settings))) {
				imageView.setImageResource(R.drawable.settings);
			} 
			
			if (s.equals(getResources().getString(R.string.drawer_download_wikioffline))) {
				imageView.setImageResource(R.drawable.download);
			} 
			
			// The quit entry is matched by prefix, so its text may carry extra characters after
			// the quit string.
			if (s.startsWith(getResources().getString(R.string.drawer_quit))) {
				imageView.setImageResource(android.R.drawable.ic_delete);
			} 
			
			
			return rowView;
		}
	}
    @Override
     public RandomArticleDBHanlder getRandomArticleDBHandler() {
                return rah;
        }
    
	public void trackView(String screenName) {
		// If the tracker throws IllegalStateException, EasyTracker's context is set and the view
		// is tracked once more.
		try {
			Tracker myTracker = EasyTracker.getTracker();
			myTracker.trackView(screenName);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			EasyTracker.getInstance().setContext(getApplicationContext());
			Tracker myTracker = EasyTracker.getTracker();
			myTracker.trackView(screenName);
		}
	}
	
	@Override
	public void startNews() {
		   Intent list = new Intent(getApplicationContext(),start.class);
		   startActivityForResult(list, LAUNCH_NEWS);
	}


	@SuppressWarnings("deprecation")
	public void shareThisApp() {
		try {
			// Shares a localized subject and text followed by a store link through the system
			// chooser.
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			String shareBody = getString(R.string.share_subject);
			String subjecttext = getString(R.string.share_text);
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareBody);
			sharingIntent.putExtra(Intent.EXTRA_TEXT, subjecttext
					+ "\n\n"
					+ "http://market.android.com/details?id=uk.co.jalrolix.wikiplatinum&feature=search_result");
			Intent chooser;
                        chooser = Intent.createChooser(sharingIntent,
                                        "Tell a friend about Wiki Encyclopedia");
			startActivity(chooser);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	public void infoDialog() {
		// The info image is the screen width minus 30 dp wide and that width divided by 2.23 high:
		// 720 px at density 2 gives 660 by 295. The dialog shows from the second counted start
		// while infodialog is true, and infodialog is then set false.
		final Dialog over = new Dialog(this, R.style.FullHeightDialog);
        
		over.setContentView(R.layout.info_dialog);

		Button close = (Button) over.findViewById(R.id.ok);
		CheckBox cb = (CheckBox) over.findViewById(R.id.checkbox);
		ImageView infoimg = (ImageView) over.findViewById(R.id.info2);

		// setto l'altezza e la larghezza dell'immagine user info
		final int w = getResources().getDisplayMetrics().widthPixels - dip2pix(30);
		final int h = (int) (w / 2.23);
		infoimg.getLayoutParams().width = w;
		infoimg.getLayoutParams().height = h;

		// buttons
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				over.dismiss();
			}
		});

		// The box starts checked. Checking it stores infodialog false, and unchecking stores true.
		cb.setChecked(true);
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				 SharedPreferences.Editor putpref = preferences.edit(); 
				 boolean wifionly = ((CheckBox) v).isChecked();
				 if(wifionly)  {
					 putpref.putBoolean("infodialog", false); 
					putpref.commit();
				 }else {
					 putpref.putBoolean("infodialog", true); 
					putpref.commit();
				 }
			}
		});

		over.setCancelable(true);
		if(getAppUsage()>=2) {
			SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if(preferences.getBoolean("infodialog", true)) { 
		over.show();
		 SharedPreferences.Editor putpref = preferences.edit(); 
		 putpref.putBoolean("infodialog", false); 
		 putpref.commit();
		}
		}
	}
	
	/*
	 * METODO GENERICO DELLA GEOLOCALIZZAZIONE
	 */
	@Override
	public Float calculateDistance(Float latitude, Float longitude) {
        // Returns null until a location is known; otherwise the distance in metres from the first
        // stored location to the point.
        Float f = null;
        
        if(getMyLocation()!=null) {
                f = calculateDistance(getMyLocation().getLatitude(),
                                getMyLocation().getLongitude(), latitude.doubleValue(),
                                longitude.doubleValue());
        }
        return f;
}

	/**
	 * Uses Location.distanceBetween and returns the first result, the distance in metres; an
	 * exception yields 0.
	 */
	public float calculateDistance(double sourceLat, double sourceLng,
			double destinationLat, double destinationLng) {
		float[] resultArray;
		float retval = 0;
		resultArray = new float[5];
		try {
			Location.distanceBetween(sourceLat, sourceLng, destinationLat,
					destinationLng, resultArray);
			retval = resultArray[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}
}
