package uk.co.jalrolix.wikiapp;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import java.net.URISyntaxException;

/**
 * Single activity that hosts the online, offline, Wiktionary and Wikitravel web views behind a
 * drawer and routes searches, suggestions and incoming intents to whichever one should show them.
 */
@SuppressLint("NewApi")
public class TotalAppDrawer extends FragmentActivity implements WelcomeActivity.OnInteractionNeeded,
		SearchSuggestionFragment.OnSuggestionClickedListener, ProvaWebview.OnInteractionNeeded,
		SharedPreferences.OnSharedPreferenceChangeListener, LeftDrawerFragment.OnInteractionNeeded {


	private String TAG = "TotalAppDrawer";

	/**
	 * Request code passed to startActivityForResult whenever TellAFriendActivity is launched.
	 */
	private static final Integer TELLAFRIEND=77;

	/**
	 * Each web view stays null until its drawer entry has been created, so every caller checks for
	 * null before handing it a URL.
	 */
	private ProvaWebview fOnline=null;
	private ProvaWebview fOffline=null;
	private ProvaWebview fWiktionary=null;
	private ProvaWebview fWikitravel=null;

	public EditText searchText;
	
	private int onDisplay=0;
	/**
	 * Drawer title currently shown. Routing compares it with the drawer_* strings to decide
	 * whether to deliver a URL now or after switching drawers.
	 */
	private String onDisplayName = "";

	private boolean logs = true;

	/**
	 * Pending URLs for web views that are not shown or not yet created. A non-null _gotoOnline
	 * makes onResumeFragments switch to the online drawer.
	 */
	private WikipediaUrlHandler _gotoOnline;
	private WikipediaUrlHandler _gotoWiktionary;
	private WikipediaUrlHandler _gotoWikitravel;

	/**
	 * Pending offline search intent, held until the offline drawer is selected.
	 */
	private Intent _offlineNewIntent;

	private boolean offline_connected = false;
	
	private IntentFilter mIntentFilter;
    
    private CharSequence mTitle;
    private DrawerLayout mDrawerLayout;
    private ListView mLeftDrawer;

    private Boolean showKeyboard=false;


    /**
     * Runs a suggestion query off the UI thread. The provider is created lazily on the first run
     * and reused after that. The search text is the only selection argument. The cursor is kept
     * only for logging whether it is empty.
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
			} else {
				Log.d("AsyncSuggesion", "Cursor null");
			}
			return null;
		}
	}

	/**
	 * Maps a drawer position to its title. Before Gingerbread a separate array is used. Any
	 * position past the end of the array falls back to the welcome title.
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
		WikipediaUrlHandler wuh = new WikipediaUrlHandler();
		wuh.setDomain("wikipedia.org");
		wuh.setMobileprefix(getMobilePrefix());
		wuh.setLanguage(getLanguage());
		wuh.setPageid(articleid);
		wuh.setWAction(WikipediaUrlHandler.WAction.PAGEID_ADDRESS);

        // If the online view already exists it gets the URL now. Otherwise the URL waits in
        // _gotoOnline until selectItem creates the view.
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
		Intent tellafriend = new Intent(getApplicationContext(),
				TellAFriendActivity.class);

		startActivityForResult(tellafriend, TELLAFRIEND);
	}

	@Override
	public void onArticleOfTheDayClicked(String url) {
        // The view is created before selectItem so that setUrlHandler below always has a target,
        // even on the first visit.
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

        getSearchSuggestionHelper().onPause();

        // Switching focusability off and back on drops focus from the search field but leaves it
        // focusable for the next tap.
        searchText.setFocusableInTouchMode(false);
        searchText.setFocusable(false);
        searchText.setFocusableInTouchMode(true);
        searchText.setFocusable(true);

		WikipediaUrlHandler wuh ;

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
                    // In mobile-view modality the query is not loaded as a URL. Instead the first
                    // suggestion is clicked and suggestions are refreshed for the full query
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

			// If the offline drawer is shown but its view is still null, this search intent is not
			// delivered anywhere.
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
                _gotoOnline = wuh;
                selectItem(getResources().getString(R.string.drawer_wiktionary));
            }
        }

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

	/**
	 * Replacing the stored intent lets onResumeFragments, which runs after this method, pass the
	 * new intent to handleIntent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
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
						// A link that cannot be parsed leaves _gotoOnline as it was before this
						// intent.
						try {
							_gotoOnline = new WikipediaUrlHandler(data);
						} catch (URISyntaxException e1) {
							e1.printStackTrace();
						}
						_gotoOnline.setMobileprefix(getMobilePrefix()); 
						// A link that carries a page id opens by id. All other links open by
						// title.
						if (_gotoOnline.getPageid() != null)
							_gotoOnline.setWAction(WikipediaUrlHandler.WAction.PAGEID_ADDRESS);
						else {
							_gotoOnline.setWAction(WikipediaUrlHandler.WAction.TITLE_ADDRESS);
						}
						
						// An IllegalStateException from switching drawers is logged so that intent
						// handling does not abort the activity.
						try{
							selectItem(getResources().getString(R.string.drawer_online));
						}catch(IllegalStateException e){
							Log.e(TAG,"cannot select the proper drawer");
							e.printStackTrace();
						}
					}
				} else if (intent.getAction().equals("start_tell-a-friend")) {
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
						// Reconnects to the offline database after a download and records the
						// result before the offline drawer is shown.
						offline_connected = connectToWikiDatabase();
						selectItem(getResources().getString(R.string.drawer_offline));
					}

				} else if (intent.getAction().startsWith("offline_update")) {
                    if (logs)
                        Log.w(TAG,"check oneweeklater");
                    if (intent.getBooleanExtra("oneweeklater", false) == true) {
                        if (logs)
                            Log.w(TAG, "check oneweeklater TRUE");
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                        SharedPreferences.Editor edit = sp.edit();
                        // -1 is written as the stored oneweeklater value whenever the intent flags
                        // it.
                        edit.putLong("oneweeklater", (long) -1);
                        edit.commit();
                    }
                    // handleIntent runs on every onResumeFragments with getIntent(). Clearing the
                    // intent here stops the purchase screen from opening again on the next resume.
                    // Other actions are not cleared and are handled again on each resume.
                    setIntent(null);

                    launchPurchaseActivity(intent.getBooleanExtra("oneweeklater", false));
				}
			} else if (intent.getExtras() != null) {
				// Intents with extras but no action come from widgets. The "widget" source opens
				// the search bar after 1.2 s. Any other source opens the stored geowidget article
				// after 1.2 s. Exceptions thrown in the delayed tasks are only printed.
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
					// An empty stored article id means nothing is opened after the welcome drawer.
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

    public void showKeyboard(Boolean l) {
        this.showKeyboard = l;
    }

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// The receiver and the preference listener are registered again on every resume of the
		// fragments.
		registerReceiver(mIntentReceiver, mIntentFilter);

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		sp.registerOnSharedPreferenceChangeListener(this);
        if (logs)
		    Log.w(TAG, "onResumeFragments");
		// A pending online URL is served first, and then the current intent is handled.
		if (_gotoOnline != null) {
            if (logs)
			    Log.w(TAG, "_gotoOnline not null");
			selectItem(getResources().getString(R.string.drawer_online));
		}
		handleIntent(getIntent());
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
		hideFakeActionBar();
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
		clearSearchBarCloseSoftInput();	
	}

	@Override
	public void onOfflineSuggestionClicked(CharSequence query, String id) {
		hideFakeActionBar();
		clearSearchBarCloseSoftInput();
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEARCH);
		// For offline suggestions, "query" carries the article id and "intent_extra_data_key"
		// carries the displayed text.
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
	
	
	private void clearSearchBarCloseSoftInput(){
		// The field is looked up again here rather than read from the searchText member. Clearing
		// it and hiding the keyboard both use this looked-up view.
		EditText searchText=(EditText) findViewById(R.id.total_app_searchtext);
		searchText.setText("");
	    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}
	
	/**
	 * Returns true when any network whose type name is WIFI or MOBILE, compared without regard to
	 * case, is connected. All other network types are ignored.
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



}
