package uk.co.jalrolix.wikiapp;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import uk.co.jalrolix.wikiapp.geo.FetchGeoWiki_Service;
import uk.co.jalrolix.wikiapp.geo.Geoloc_service2;
import uk.co.jalrolix.wikiapp.geo.InternalDbGeowiki;
import uk.co.jalrolix.wikiapp.news.NewsDbAdapter;
import uk.co.jalrolix.wikiapp.offline.TellAFriendService;
import uk.co.jalrolix.wikiapp.offline.WikiInternalDbHandler;

@SuppressLint("NewApi")
public class TotalAppDrawer extends FragmentActivity implements WelcomeActivity.OnInteractionNeeded, SearchSuggestionFragment.OnSuggestionClickedListener, ProvaWebview.OnInteractionNeeded, OnSharedPreferenceChangeListener, LeftDrawerFragment.OnInteractionNeeded {
	Button clearText;
	
    public EditText searchText;
	Button searchme;

    /**
     * Request code identifying the result from CampaingInstallMoreApps.
     */
    private static final Integer TELLAFRIEND = 77; 	
	
	Button overflowmore;
	
	private String TAG = "TotalAppDrawer";
	private String[] mPlanetTitles;
	private ListView mLeftDrawer;
	private LeftDrawerAdapter leftAdapter;
	// fragments
	private ProvaWebview fOnline = null;
	private ProvaWebview fOffline = null;
	private ProvaWebview fWiktionary = null;
	private ProvaWebview fWikitravel = null;
	private SearchSuggestionFragment fSearch = null;	
	
	// drawer
	private DrawerLayout mDrawerLayout;
	private ListView mRightDrawer;
	private WikiInternalDbHandler wdbh; 
	private String onDisplayName = "";

	// Caches
	private RandomArticleDBHanlder rah;
    /**
     * Gates the debug logs written under TAG.
     */
    private boolean logs = true;
	
	private IntentFilter mIntentFilter;

	InternalDbGeowiki geowikiDB = null;
	NewsDbAdapter newsdb = null;
	Boolean StopInteractionTellafriend = false;
	
    @Override
    @SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);   
        
	    try {
	    	    // Loads AsyncTask's class here on the main thread, so its static state is set up
	    	    // on the main looper before any worker thread first touches it. A failure to load
	    	    // is ignored.
	    	    Class.forName("android.os.AsyncTask");
	    } catch (ClassNotFoundException e1) {
	    }
        
        if (getIntent()!=null)
        	if (getIntent().getExtras()!=null)
        		if (getIntent().getExtras().containsKey("notificationId")){
        			
        			// Cancels the notification that launched this activity. containsKey above
        			// guarantees the id is present.
        			Integer id = getIntent().getExtras().getInt("notificationId");
        			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        			nm.cancel(id);
        		}
        
        // API 9 and later only. Below that, the drawer uses its own title array and the
        // tell-a-friend footer is hidden.
        if (Build.VERSION.SDK_INT >= 9){
        Intent download = new Intent(getApplicationContext(), DownloadObserverService.class);
    	startService(download);
        }
        
        mIntentFilter = new IntentFilter();
        
        mIntentFilter.addAction(RandomArticleUpdaterIntentService.AT_LEAST_ONE_ITEM_IN_RANDOM_ARTICLE_DB);
       
        
        //INITIALIZE News DB
        newsdb = new NewsDbAdapter(getApplication());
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
	        // One-time cleanup. The flag defaults to true, so the first launch deletes both geo
	        // tables. The flag is cleared only when both deletes succeed, so a failure retries on
	        // the next launch.
	        if (sp.getBoolean("bugfix_geo_wrong_lang", true))
	        {
	        		boolean ret = geowikiDB.deleteAllGeowikisInServiceTable();
	        		// && short-circuits, so deleteAllGeowikis is not called when the service-table
	        		// delete already failed.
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
            rah.clearMobileviewHistory();
        }catch (SQLException e)
        {
        	e.printStackTrace();
        }
        
        //Start filling the cache if no article is saved in the cache for the current language
        if (rah.getCount(getLanguage())==0){
        Intent RATservice = new Intent(getApplicationContext(), RandomArticleUpdaterIntentService.class);
		RATservice.putExtra("fetch",1);
        startService(RATservice);
        }
        
		Intent intent1 = new Intent(getApplicationContext(),Geoloc_service2.class);
		intent1.putExtra("total.wiki.location.FORCE_UPDATE_LOCATION", true);
		startService(intent1);
		if (logs)Log.d(TAG, "Start Geopippoli service");
		Intent intent2 = new Intent(getApplicationContext(),FetchGeoWiki_Service.class);
		startService(intent2);
		
		doBindService();
        
		Intent alarm = new Intent(getApplicationContext(),NotificationStartAlarm.class);
		startService(alarm);
		
		if (isParticipating()){
		Intent taf = new Intent(getApplicationContext(),TellAFriendService.class);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String userid = sp.getString("userId", "");
		taf.putExtra("userId", userid);
		
		// The service is skipped only for the literal id "0". An absent id arrives as "".
		if (!userid.equals("0"))
			startService(taf);
		
		
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// Copies the flag stored under "hasofflinle" into "hasoffline". The first key is left in
		// place, so this runs on every launch.
		if (sp.contains("hasofflinle")){
			
			Editor edit = sp.edit();
			edit.putInt("hasoffline", 1);
			edit.commit();		
			
		}
		
		// Must come before any findViewById below.
		setContentView(R.layout.total_navigation_bar);
		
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
	    
	    // Headers and footers are added before setAdapter. Passing false makes them unselectable,
	    // and item positions start after the header.
	    mLeftDrawer.addHeaderView(header, null, false);
	    mLeftDrawer.addFooterView(footer, null, false);
	    
	    
	    // Set the adapter for the list view
	    Log.d("Total Drawer", "Start Setting adapter");     
	    leftAdapter = new LeftDrawerAdapter(this, R.layout.drawerleft_row, mPlanetTitles);
	    mLeftDrawer.setAdapter(leftAdapter);
	    Log.d("Total Drawer", "Done");
	    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	    mLeftDrawer.setOnItemClickListener(new LeftDrawerItemClickListener());
	    
	    this.setupLanguageSpinner(null, null);
	    
	    TextView tl = (TextView)findViewById(R.id.total_app_language_indicator);
	    tl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The language label opens the spinner's dropdown. Any failure is only logged.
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
		clearText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText searchme = (EditText)findViewById(R.id.total_app_searchtext);
				Editable intext = searchme.getText();
				// The clear button has two roles. It empties the text when there is any, and
				// otherwise collapses the bar.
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
		searchText.setOnEditorActionListener(new OnEditorActionListener() {

		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		           String query = v.getText().toString();
		           if (query.length()>0){
		           // searchme is the button field assigned further down in onCreate. It is set
		           // before any editor action can fire.
		           searchme.performClick();
		           handled = true;
		           }
		        }
		        // Returning false for an empty query or another action leaves the key to the
		        // editor's default handling.
		        return handled;
		    }
		});

		searchText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if (hasFocus){
					// Focus gained while the search screen is shown: return to the page matching
					// the search authority, or online when fSearch is absent. Then submit any
					// pending text.
					if (onDisplayName.equals(getResources().getString(R.string.drawer_search)))
					{

						hideFakeActionBar();	
					int sa = ProvaWebview.MODALITY_ONLINE;
					if (fSearch!=null){
					sa = fSearch.getContestualSearchAuthority(); // get the search authority
					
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
						// Focus gained elsewhere: for non-pro users, ads stay on the online pages
						// and are hidden on the offline one while the bar is open.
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
						// Focus lost: ads return on every existing page for non-pro users.
						if (!isPro()){
						if (fOnline!=null)fOnline.showAdsOnWebview();
						if (fWikitravel!=null)fWikitravel.showAdsOnWebview();
						if (fWiktionary!=null)fWiktionary.showAdsOnWebview();
						if (fOffline!=null)fOffline.showAdsOnWebview();
						}
				}
				
			}
		});

			searchText.addTextChangedListener(new TextWatcher() {
	
				@Override
				public void onTextChanged(CharSequence s, int start, int b, int count) {
					// Suggestions start only from the second character.
					if (s.length()>1)
					                {						
				
						if (getSearchSuggestionHelper().getContestualSearchAuthority()==ProvaWebview.MODALITY_ONLINE || getSearchSuggestionHelper().getContestualSearchAuthority()==ProvaWebview.MODALITY_WIKTIONARY||
								getSearchSuggestionHelper().getContestualSearchAuthority()==ProvaWebview.MODALITY_WIKITRAVEL
						)
						{

							// Online, wiktionary and wikitravel suggestions need a network.
							// Without one only a toast is shown.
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
							// Any other authority is served without a network check.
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
		searchme.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// On the search screen the button collapses the bar. Elsewhere it opens it. In
				// both cases non-empty text is submitted and then cleared.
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

		wdbh = new WikiInternalDbHandler(getApplicationContext());
		wdbh.open();
		SetMobileMode();
		setAppUsage();
		checkIfGclidReported();

        if (logs)Log.d(TAG, "Try to catch the ACTION_VIEW");
		if (getIntent() != null){
			
			
			
			if (getIntent().getAction() != null){
				
				if (logs)Log.d(TAG, "Intent not null");
				if (logs)Log.d(TAG, "action " + getIntent().getAction());
			
			// Only ACTION_VIEW intents, or intents with no action but a "source" extra, are
			// handled. Everything else opens the welcome page.
			if (getIntent().getAction().equals(Intent.ACTION_VIEW))
				{
				if (logs)Log.d(TAG, "action View");
				 handleIntent(getIntent());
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
				 }
				 else {
				 selectItem(getResources().getString(R.string.drawer_welcome));
				 setContestualRightDrawer(getResources().getString(R.string.drawer_welcome));
				 }
				 
			}
		}
		
		infoDialog();
		
		
		
		//check current status for notifications
		SharedPreferences spx = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (spx.contains("id_notification"))
			Log.w(TAG, String.format("current Id notification %d",spx.getInt("id_notification", 0)));
		else 
			Log.w(TAG, "NO NOTIFICATION HAS BEEN RECEIVED");
		
		// With no stored alarm, the alarm service is started a second time after the start above.
		if (spx.contains("alarm"))
			Log.w(TAG, String.format("Alarm set to %s",spx.getString("alarm", "null")));
		else {
			Log.w(TAG, "ALARM NOT SET");
			Intent sa = new Intent(getApplicationContext(), NotificationStartAlarm.class);
			getApplicationContext().startService(sa);
			Log.w(TAG, "SETTING ALARM");
		}
		
		// Written only when absent, so an existing value is kept.
		if (!spx.contains("turbo_boost"))
		{
			Editor edit = spx.edit();
			edit.putBoolean("turbo_boost", false);
			edit.commit();
		}
		
    }        

	public void hideFakeActionBar() {
		EditText searchText = (EditText)findViewById(R.id.total_app_searchtext);
		clearText = (Button)findViewById(R.id.total_app_cleartextbutton);
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		LayoutParams params;
		params = clearText.getLayoutParams();
		params.width = 0;
		searchText.setFocusableInTouchMode(false);
		// Turning focusability off drops the current focus from the field. Turning it back on lets
		// the user tap into it again.
		searchText.setFocusable(false);
		searchText.setFocusableInTouchMode(true);
		searchText.setFocusable(true);
		RelativeLayout.LayoutParams rparams = (RelativeLayout.LayoutParams)searchText.getLayoutParams();
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 26dp in pixels. The margins use integer division before multiplying, so sessanta/40 is 0
		// below density 1.54. At density 2.0: 52px, 52/40=1, margins 15, 5, 156. At density 1.0:
		// 26px, left and top 0, right 78.
		int sessanta = (int)(26 * dm.density);
		rparams.setMargins(sessanta/40*15, sessanta/40*5, sessanta*3,0);
		searchText.setLayoutParams(rparams);
		
		// Closes the soft keyboard attached to the search field's window.
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}
	
}
