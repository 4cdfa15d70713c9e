package uk.co.jalrolix.wikiapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import java.util.Arrays;
import java.util.Locale;

import uk.co.jalrolix.wikiapp.geo.FetchGeoWiki_Service;
import uk.co.jalrolix.wikiapp.geo.Geoloc_service2;
import uk.co.jalrolix.wikiapp.offline.PurchaseActivity_simple2;
import uk.co.jalrolix.wikiapp.offline.WikiInternalDbHandler;

/**
 * This activity hosts the drawer and switches between welcome, search, settings, online, offline,
 * Wiktionary and Wikitravel screens. The current screen is identified by comparing onDisplayName
 * with the drawer_* strings.
 */
@SuppressLint("NewApi")
public class TotalAppDrawer extends FragmentActivity
implements WelcomeActivity.OnInteractionNeeded,
SearchSuggestionFragment.OnSuggestionClickedListener,
ProvaWebview.OnInteractionNeeded,
SharedPreferences.OnSharedPreferenceChangeListener, LeftDrawerFragment.OnInteractionNeeded
{
	private String TAG = "TotalAppDrawer";

	private DrawerLayout 	mDrawerLayout;
	private ListView 		mLeftDrawer;
	private ListView 		mRightDrawer;
	private String[]  		mPlanetTitles;
	private ProvaWebview  	fOnline 					= null;
	private ProvaWebview  	fOffline 					= null;
	private ProvaWebview  	fWiktionary 				= null;
	private ProvaWebview  	fWikitravel 				= null;
	private WelcomeActivity	welcome						= null;
	private String 			onDisplayName 				= "";
	private boolean 		logs 						= true;
	private int 			leftSelected 				= 0;
	private Intent 			_offlineNewIntent;
	private boolean     	offline_connected 			= false;
	private String 			mobileprefix;
	private WikipediaUrlHandler _gotoOnline;
	private WikipediaUrlHandler _gotoWiktionary;
	private WikipediaUrlHandler _gotoWikitravel;
	private WikipediaUrlHandler _gotoOffline;
	public EditText 		searchText;
	private Boolean 		browserCanGoBack 			= true;
	private InterstitialAd 	interstitial;
	private boolean 		_iAdReady 					= false;
	private WikiInternalDbHandler wdbh;
	private Boolean 		showKeyboard 				= false;
	/**
	 * These are request codes passed to startActivityForResult and must stay distinct from each
	 * other and from TELLAFRIEND.
	 */
	public static int		PURCHASE_DB					= 123;
	public static int		PURCHASE_PLATINUM			= 456;
	public String			diagnoseWikiFile			= null;
	Button 					overflowmore;
	private final static   Integer TELLAFRIEND			= 77;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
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
				// leftSelected holds the left drawer position shown before search or settings. If
				// that position is itself search or settings, Back goes to welcome instead of
				// reopening the same screen.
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
				// While either drawer is open, Back only closes the drawers and never navigates
				// the page.
				if(!mDrawerLayout.isDrawerOpen(mLeftDrawer) && !mDrawerLayout.isDrawerOpen(mRightDrawer) )
				{
					if(fOnline.getModality() == ProvaWebview.MODALITY_ONLINE)
						if(fOnline.canGoBack() && browserCanGoBack)
							fOnline.goBack();
						else
							selectItem(getResources().getString(R.string.drawer_welcome));
					else if(fOnline.getModality() == ProvaWebview.MODALITY_ONLINE_MOBILEVIEW)
					{
						// In mobile view the history comes from the view itself: element 0 is the
						// title and element 1 the language, matching openMobileview(language,
						// title). A null result means there is no earlier article, so Back falls
						// through to the welcome screen.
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
		if(keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			if(onDisplayName.equals(getResources().getString(R.string.drawer_search)))
				mDrawerLayout.closeDrawer(mLeftDrawer);
			else
			{
				openFakeActionBar(true);
				// Position 1 of the left drawer and of mPlanetTitles is taken to be the search
				// entry.
				mLeftDrawer.setItemChecked(1, true);
				setTitle(mPlanetTitles[1]);
				mDrawerLayout.closeDrawer(mLeftDrawer);
				onDisplayName = getResources().getString(R.string.drawer_search);
			}
		}
		// This always returns true, so every key counts as handled here and Back finishes the
		// activity only from the welcome screen.
		return true;

	}

	@Override
	public String getLanguage()
	{
		String defaultlang = "en";
		String locale = Locale.getDefault().getLanguage();
		String mioarray[] = getResources().getStringArray(R.array.language_url);
		// The device language is used only if it appears in language_url. For example "it" is used
		// if listed, while an unlisted locale falls back to "en".
		if(Arrays.asList(mioarray).contains(locale)) defaultlang = locale;

		// The stored value "auto" means the derived default above. Any other value is returned
		// unchanged.
		String lang = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("lang", "auto");
		if(lang.equals("auto"))
			lang = defaultlang;
		return lang;
	}

	public Boolean isTabletDevice(Context activityContext) {
		// Verifies if the Generalized Size of the device is XLARGE to be
		// considered a Tablet
		boolean xlarge = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);

		// If XLarge, checks if the Generalized Density is one of the
		// densities listed below
		if (xlarge) {

			DisplayMetrics metrics = new DisplayMetrics();
			// The context must be an Activity, otherwise this cast throws ClassCastException.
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

	private void SetMobileMode()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Tablets default to the desktop site ("mobi" false, empty prefix) and phones to the
		// mobile site ("m."). The default is written back, so later reads of "mobi" see the same
		// value.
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
		onCreateDialog(2);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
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
			// Each fragment hides its ads in its own try, so one failure does not leave the other
			// fragments showing ads.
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
			boolean skin = sharedPreferences.getBoolean("theme", true);
			// true selects opaque white, false opaque black.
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
					modality = ProvaWebview.MODALITY_ONLINE_MOBILEVIEW;

				fOnline.setModality(modality);
				if(modality == ProvaWebview.MODALITY_ONLINE_MOBILEVIEW)
					fOnline.openMobileview(getLanguage(), fOnline.getTitle());
				else if(modality == ProvaWebview.MODALITY_ONLINE)
				{
					WikipediaUrlHandler wuh = new WikipediaUrlHandler();
					wuh.setWAction(WikipediaUrlHandler.WAction.TITLE_ADDRESS);
					wuh.setMobileprefix(getMobilePrefix());
					wuh.setTitle((String)getTitle());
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
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// The result is truncated, not rounded. 10 dip at density 1.5 gives 15 px, and 3 dip at
		// 1.33 gives 3 px (3.99).
		int pix = (int) (dip * metrics.density);
		return pix;
	}

	@Override
	public void onOfflineViewCreated()
	{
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
		// Work queued while this fragment did not exist yet is handed over now. The intent and
		// diagnoseWikiFile are cleared so they apply only once.
		if(_offlineNewIntent != null && fOffline != null)
		{
			fOffline.onNewIntent(_offlineNewIntent);
			_offlineNewIntent = null;
		}
		if(_gotoOffline != null && fOffline != null)
			fOffline.setUrlHandler(_gotoOffline);

		if(logs) Log.d(TAG,"onOfflineViewCreated ");
		// A pending online link takes priority, so the drawer switches to the online view, which
		// then consumes _gotoOnline.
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
		if(logs) Log.d(TAG,"onOnlineViewCreated");
		if(showKeyboard == false) clearSearchBarCloseSoftInput();
		// _gotoOnline stays pending until fOnline exists and is cleared only after it is handed to
		// that view.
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
		clearSearchBarCloseSoftInput();
		if(logs) Log.d(TAG,"onWiktionaryViewCreated");
		// The same pending-handler rule applies as for the online view.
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

	public void launchPurchaseActivity(boolean autonotification)
	{
		Log.w(TAG , "autonotification " + (autonotification ? "true" : "false"));
		// API 9 and later use the simple purchase flow with request code PURCHASE_DB. Older
		// devices use PurchaseActivity with PURCHASE_PLATINUM.
		if(Build.VERSION.SDK_INT >= 9)
		{
			Intent purchase = new Intent(getApplicationContext(), PurchaseActivity_simple2.class);
			// The "oneweeklater" extra is added only when true.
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
			Intent purchase = new Intent(getApplicationContext(), PurchaseActivity.class);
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
		searchText.setHint(getResources().getString(R.string.search_label));
	}

	@Override
	public void LoadingPage()
	{
		searchText.setHint("loading..");
	}

	public void HideRightDrawer()
	{
		// The visibility of overflowmore records whether mRightDrawer is attached, so the drawer
		// is removed or added only once. Adding a view that already has a parent throws
		// IllegalStateException.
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

		// This makes sure the saved bundle always has at least one entry before the superclass
		// stores fragment state.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void  onSearchFragmentViewCreated(int suggestionAuthority)
	{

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
		if(_gotoOnline != null)
		{
			if(logs) Log.d(TAG,"onWelcomeViewCreated _gotoOnline not null");
			selectItem(getResources().getString(R.string.drawer_online));

		}
		// The interstitial is created only for non-pro users. _iAdReady becomes true only once the
		// ad has actually loaded.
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
	
	private void stopServiceIfNotNeeded()
	{

		if(wdbh == null) wdbh = new WikiInternalDbHandler(getApplicationContext());
		wdbh.open();
		try
		{
			Cursor c = wdbh.fetchWikiDbWith(WikiInternalDbHandler.DB_DOWNLOADING);
			// The download observer is stopped only if no database is still in the downloading
			// state. If the query itself fails, it is stopped anyway.
			if(c.getCount() == 0)
			{
				Intent downloadService = new Intent(getApplicationContext(), DownloadObserverService.class);
				stopService(downloadService);

			}		
		}
		catch(Exception e){e.printStackTrace(); Intent downloadService = new Intent(getApplicationContext(), DownloadObserverService.class);
		stopService(downloadService);}

		// The remaining services are stopped unconditionally, each in its own try so one failure
		// does not skip the rest.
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
}
