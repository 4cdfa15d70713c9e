package uk.co.jalrolix.wikiapp;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.IBinder;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import com.google.android.gms.ads.InterstitialAd;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import uk.co.jalrolix.wikiapp.geo.GeoWiki;
import uk.co.jalrolix.wikiapp.geo.Geoloc_service2;
import uk.co.jalrolix.wikiapp.geo.InternalDbGeowiki;
import uk.co.jalrolix.wikiapp.news.NewsDbAdapter;
import uk.co.jalrolix.wikiapp.offline.WikiDBHandler;
import uk.co.jalrolix.wikiapp.offline.WikiInternalDbHandler;

/**
 * The suppression covers the whole activity, so lint does not flag any call above the minimum API
 * level anywhere in this class.
 */
@SuppressLint("NewApi")
public class TotalAppDrawer extends FragmentActivity implements
		WelcomeActivity.OnInteractionNeeded,
		SearchSuggestionFragment.OnSuggestionClickedListener,
		ProvaWebview.OnInteractionNeeded,
		SharedPreferences.OnSharedPreferenceChangeListener, LeftDrawerFragment.OnInteractionNeeded {

	private RandomArticleDBHanlder rah;

	public static int PURCHASE_DB = 123;
	public static int PURCHASE_PLATINUM = 456;
	public static int LAUNCH_NEWS = 132;
	public static int RECOVER = 687;
	private static final Integer RETURNPURCHASE = 44;
	private static final Integer RETURNOFFLINE = 55;
	private static final Integer READING_LIST = 66;
	private static final Integer TELLAFRIEND = 77;

	private String TAG = "TotalAppDrawer";

	private DrawerLayout mDrawerLayout;

	private ListView mLeftDrawer;

	private LeftDrawerFragment newFragment;

	private ListView mRightDrawer;

	private ActionBarDrawerToggle mDrawerToggle;

	private CharSequence mTitle;
	private String[] mPlanetTitles;

	private ProvaWebview fOnline = null;
	private ProvaWebview fOffline = null;
	private ProvaWebview fWiktionary = null;
	private ProvaWebview fWikitravel = null;
	private WelcomeActivity welcome = null;
	private SearchSuggestionFragment fSearch = null;
	private SettingsFragment fSettings = null;

	private int onDisplay = 0;
	private String onDisplayName = "";
	private WikiObject _dWiki;

	private SuggestionProvider scp = null;
	private boolean logs = true;

	private int leftSelected = 0;
	private int rightSelected = 0;

	private WikiInternalDbHandler wdbh;
	private WikiDBHandler wh;
	private String online_language;
	private String offline_language;
	private boolean offline_connected = false;
	private String mobileprefix;

	InternalDbGeowiki geowikiDB = null;

	NewsDbAdapter newsdb = null;

	Boolean StopInteractionTellafriend = false;

	private SearchSuggestionHelper _SearchHelper;

	private LeftDrawerAdapter leftAdapter;

	public static final String IMPOSSIBLEFETCH_INTENT = "total.wiki.location.IMPOSSIBLEFETCH";

	/**
	 * Same action string as LOCATION, so filters built from either constant match the same
	 * broadcasts.
	 */
	public static final String GEOLOCSTART_INTENT = "total.wiki.location.LOCATION";
	/**
	 * Same action string as STOPLOCATION.
	 */
	public static final String GEOLOCSTOP_INTENT = "total.wiki.location.STOPLOCATION";
	public static final String GEOLOCIMPOSSIBLE_INTENT = "total.wiki.location.NOLOCALIZATION_AVAILABLE";
	public static final String GEOLOCLASTKNOW_INTENT = "total.wiki.location.LASTKNOW_LOCATION";

	public static final String NOTIFICATION_OFFLINE_UPDATE = "offline_update";

	private boolean mIsBound;

	private Geoloc_service2 mBoundService;

	private IntentFilter mIntentFilter;
	private IntentFilter mIntentReadingListFilter;
	public static final String LOCATION = "total.wiki.location.LOCATION";
	public static final String STOPLOCATION = "total.wiki.location.STOPLOCATION";

	public static final String FORCE_UPDATE_LOCATION = "total.wiki.location.FORCE_UPDATE_LOCATION";

	public static final String FETCHDATASTART = "total.wiki.location.FETCHDATASTART";

	public static final String UPDATE_PIPPOLI = "total.wiki.location.UPDATE_PIPPOLI";
	public static final String CANCEL_PIPPOLI = "total.wiki.location.CANCEL_PIPPOLI";
	public static final String CANCEL_RAT = "total.wiki.rat.CANCEL_RAT";
	public static final String START_RAT = "total.wiki.rat.START_RAT";

	private ArrayList<String> offline_installedWikis;

	private WikipediaUrlHandler _gotoOffline, _gotoOnline, _gotoWiktionary,
			_gotoWikitravel;

	private Intent _offlineNewIntent;

	Button searchme;
	Button overflowmore;
	Button clearText;
	public EditText searchText;

	private DownloadManager dm;

	private InterstitialAd interstitial;

	public static final int CHANGE_SETTINGS = 15;
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("ra BroadcastReceiver",
					"Random Article Received let's show it");
			// The random article is drawn only while the welcome screen is displayed and its
			// fragment exists; otherwise the broadcast is dropped.
			if (getDisplayedFragment().equals(
					getResources().getString(R.string.drawer_welcome))
					&& welcome != null) {
				welcome.fillViewWithRandomArticle();
				welcome.showFrullino(false);
			}

		}
	};

	private int offline_dbversion = -1;

	String dbType = "wiki";
	private Boolean browserCanGoBack = true;

	public String diagnoseWikiFile = null;
	protected static final int POPUP_PLEASE_WAIT = 5;
	protected static final int DOWNLOAD_OPTIONS_DIALOG = 4;
	protected static final int DOWNLOAD_OFFLINE = 6;

	protected static final int RATEDIALOG = 3;

	private static final int LISTOFFLINEDB = 2;

	protected static final int OFFLINEDIALOG = 0;
	private boolean _iAdReady = false;

	/**
	 * Holds the name, language, size and version of a wiki database.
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
			// Context is null here because the broadcast is not real; this replays the service's
			// current localization intent so a location fixed before binding reaches the UI.
			onLocationReceived(null, i);
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	};

	private Location myloc = null;

	private Boolean firstLocdetected = false;

	BroadcastReceiver receivelocation = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			if (logs)
				Log.d(TAG, "Map receive location from service.");
			// Location is forwarded only while a connection exists; otherwise the impossible
			// action is broadcast, and receiveImpossible shows the no-data state on the welcome
			// screen.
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

			// Exceptions from the fragment are printed and swallowed so a late broadcast cannot
			// crash the activity.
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

	BroadcastReceiver receiveGeoWiki = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals(FETCHDATASTART)) {
				ArrayList<GeoWiki> geomarkers = new ArrayList<GeoWiki>();
				geomarkers = intent.getParcelableArrayListExtra("listgeoitems");
				// An empty result leaves the service table and the near-me widget as they were.
				if (geomarkers.size() > 0) {
					// Sorting before insertion stores the rows in descending ranking order.
					Collections.sort(geomarkers, new RankingComparator());
					// The table is emptied first, so it holds only the latest fetch.
					geowikiDB.deleteAllGeowikisInServiceTable();
					Integer appuse = getAppUsage();
					for (GeoWiki l : geomarkers) {
						// If the distance cannot be computed, for example when getMyLocation()
						// throws, the article is still stored with a distance of 0.
						Float dist = 0.f;
						// distanceBetween writes the distance in metres to index 0; the later
						// slots it fills hold bearings.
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
	private Boolean rateShowInSameSession = false;

	Boolean AsynkWelcomeCancelled = false;

	private Boolean nomoreanimation = false;

	private Boolean showKeyboard = false;

	public class RankingComparator implements Comparator<GeoWiki> {
		/**
		 * Arguments are compared in reverse for a descending order, so rankings 3, 9, 5 sort as 9,
		 * 5, 3. Integer.compareTo is used instead of subtraction, which could overflow.
		 */
		public int compare(GeoWiki o1, GeoWiki o2) {
			return Integer.valueOf(o2.getRanking()).compareTo(
					Integer.valueOf(o1.getRanking()));
		}

	}
}
