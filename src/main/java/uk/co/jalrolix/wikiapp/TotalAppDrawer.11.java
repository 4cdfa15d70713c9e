package uk.co.jalrolix.wikiapp;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.location.Location;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import uk.co.jalrolix.wikiapp.geo.FetchGeoWiki_Service;
import uk.co.jalrolix.wikiapp.geo.Geoloc_service2;
import uk.co.jalrolix.wikiapp.geo.InternalDbGeowiki;
import uk.co.jalrolix.wikiapp.news.NewsDbAdapter;
import uk.co.jalrolix.wikiapp.offline.WikiInternalDbHandler;

@SuppressLint("NewApi")
public class TotalAppDrawer extends FragmentActivity implements
WelcomeActivity.OnInteractionNeeded,
SearchSuggestionFragment.OnSuggestionClickedListener,
ProvaWebview.OnInteractionNeeded,
SharedPreferences.OnSharedPreferenceChangeListener, LeftDrawerFragment.OnInteractionNeeded
{
	private String TAG = "TotalAppDrawer"; 
	private DrawerLayout mDrawerLayout;
	private ListView mLeftDrawer;

	private ProvaWebview fOnline = null;
	private ProvaWebview fOffline = null;
	private ProvaWebview fWiktionary = null;
	private WelcomeActivity welcome = null;
	private String onDisplayName = "";
	private boolean mIsBound;
	private boolean logs = true;
	private boolean offline_connected = false;
	private WikiInternalDbHandler wdbh;
	InternalDbGeowiki geowikiDB = null;
	NewsDbAdapter newsdb = null;
	private RandomArticleDBHanlder rah;
	private String offline_language;
	private SearchSuggestionHelper _SearchHelper;
	Boolean StopInteractionTellafriend = false;
	private Boolean browserCanGoBack = true;
	private Location myloc = null;
	private static final Integer TELLAFRIEND = 77;
	private Boolean firstLocdetected = false;
	private Boolean rateShowInSameSession = false;
	Boolean AsynkWelcomeCancelled = false;
	private Boolean nomoreanimation = false;

	@Override
	protected void onDestroy() {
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
			updateGeoPippoli(lat,lng);
		}
	}

	/**
	 * Sends the location to the geo wiki service: by broadcast if the service is running, otherwise by starting it.
	 * @param lat
	 * @param lng
	 */
	private void updateGeoPippoli(double lat, double lng) {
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
	private void updateGeoPippolo(Location location){
		if(location != null){
			updateGeoPippoli(location.getLatitude(),location.getLongitude());
		}
	}

	@SuppressWarnings("unused")
	private void fillNearMeWidget(){
		if(getDisplayedFragment().equals(this.getResources().getString(R.string.drawer_welcome))){
			if(welcome != null) welcome.fillNearMeFromHost();
		}
	}

	private boolean isMyServiceRunning(String serviceName) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceName.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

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

	private void ShowRateDialogWithDelay(int delay){
		if(!getDontShowAgainRate()){
			//prepare dialog
			Handler handler = new Handler(); 
			handler.postDelayed(new Runnable() { 
		         public void run() { 
		        	 try{
							onCreateDialog(3).show();
		        	 }catch(Exception e){
		        		 e.printStackTrace();
		        	 }
		         } 
		    }, delay); 	
		}

	}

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
		return !PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("userId", "").equals("");
	}	

	private boolean recoverOldDbs(){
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
		if(getAppUsage() == 1) {
			openandcloseLeftDrawer();
			setAlarmToNotifyOffline();
		}
	}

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
		//geo pippoli service
		if(isMyServiceRunning("uk.co.jalrolix.wikiapp.geo.FetchGeoWiki_Service")){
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
		onCreateDialog(2).show();
	}

	@Override
	public void startReadingList() {
		Intent intentlist = new Intent(getApplication(), MyReadingListActivity.class);
		intentlist.putExtra("wikiornews", "wiki");
		startActivityForResult(intentlist,READING_LIST);

	}

	private static final Integer READING_LIST = 66;

	@Override
	public String getOnDisplayFragment() {
		return onDisplayName;
	}




}
