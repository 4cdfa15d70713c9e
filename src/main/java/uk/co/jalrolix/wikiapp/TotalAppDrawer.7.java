package uk.co.jalrolix.wikiapp;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import uk.co.jalrolix.wikiapp.offline.PreferenceHandler;
import uk.co.jalrolix.wikiapp.offline.WikiDBHandler;
import uk.co.jalrolix.wikiapp.offline.WikiInternalDbHandler;
import uk.co.jalrolix.wikiapp.offline.dBProvider_wikinews;

@SuppressLint("NewApi")
public class TotalAppDrawer extends FragmentActivity implements
	WelcomeActivity.OnInteractionNeeded, 
	SearchSuggestionFragment.OnSuggestionClickedListener,
	ProvaWebview.OnInteractionNeeded,
	SharedPreferences.OnSharedPreferenceChangeListener,
	LeftDrawerFragment.OnInteractionNeeded  {

	private IntentFilter mIntentFilter;

	private DownloadManager dm ;	
	private String TAG = "TotalAppDrawer";
	
	private ProvaWebview fOffline = null;

	private boolean mIsBound;
	
	private boolean logs = true;
	
	private WikiDBHandler wh;

	private WikiObject _dWiki;

	private WikiInternalDbHandler wdbh;
	private ArrayList<String> offline_installedWikis;
	private String offline_language;
	private int offline_dbversion = -1;
	String dbType = "wiki";
	public String diagnoseWikiFile = null;
	
	/**
	 * Holds the name, language, size and version of a wiki; _dWiki keeps one for dialog 5.
	 */
	public class WikiObject{
		private String _name;private String _language;private Integer _size;
		private Integer _version;
		public WikiObject(String name, String language, Integer size, Integer version) { _name = name;_language = language;_size = size; _version = version;}
		public String getName() {return _name;}
		public String getLanguage() {return _language;}
		public Integer getSize() {return _size;}
		public Integer getVersion() {return _version;}
	}
	
	/**
	 * Maps the fixed sizes 200, 500, 1000, 2000 and 4000 to their names; any other size gives "".
	 */
	public String getNameFromSize(Integer size){
		String name = (size==200)?"mini":(size==500)?"basic":(size==1000)?"advanced":(size==2000)?"expert":(size==4000)?"Einstein":"";
		return name;
	}
	

	@Override
	public void popupDownloadOptions() {
		boolean tris = false;
		if (!tris){
			launchPurchaseActivity();
		}else{
			onCreateDialog(4).show();
		}
	}
	
	public void popupPurchaseDb(){
		try{
			onCreateDialog(6).show();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The two arrays are matched by index, so they must stay the same length and order; an unknown
	 * code returns null.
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
	 * Any stored "unlockapp" value above 0 counts as pro; the default 0 does not.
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
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mIntentReceiver);
		SharedPreferences sp = getSharedPreferences("pref", 0);
		sp.unregisterOnSharedPreferenceChangeListener(this);	    

		unregisterReceiver(receivelocation);
		unregisterReceiver(receiveGeoWiki);
		unregisterReceiver(receiveImpossible);
		unregisterReceiver(impossible_receiveGeoWiki);

	    // Undoes the bind done by doBindService in onResume and clears mIsBound to match.
	    unbindService(mConnection);
	    mIsBound = false;
		
		getSearchSuggestionHelper().onPause();
		super.onPause();

	}


	private boolean connectToWikiDatabase(){
		// This call must come first, because it creates and opens wdbh when it is still null, and
		// every branch below uses wdbh.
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
				// A wiki still downloading, or one whose download failed, is reported as not
				// connected while the offline page exists, and no corrupt wiki is retried.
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
				// Reached only when the status lookups themselves fail, so the diagnosis is opened
				// with an empty file name.
				popupWikiDiagnosis("");
				ret = false;
			}
			
		} 
		return ret;
	}

	public String getOpenDatabase() throws SQLException{
		
		PreferenceHandler ph = new PreferenceHandler(getApplicationContext());
		String filename = "";
		// From the branches below, -1 means no wiki is open, -2 means several are open, and any
		// other value means exactly one is open.
		int n = wdbh.checkIfOneWikiDbIsOpen();
		if (n == -1){
			// no wiki is open: open the first working one
			Cursor mCursor = wdbh.fetchWikiDbWith(PreferenceHandler.DB_OK);
			// With no DB_OK row there is nothing to open, so callers get an SQLException rather
			// than an empty file name.
			if (mCursor.getCount()>0){
				mCursor.moveToFirst();
				if (mCursor.isFirst()){
					String lang;Integer size;Integer version;Integer id;
						lang = mCursor.getString(mCursor.getColumnIndexOrThrow("lang"));
						size = mCursor.getInt(mCursor.getColumnIndexOrThrow("size"));
						version = mCursor.getInt(mCursor.getColumnIndexOrThrow("version"));
						id = mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
					wdbh.updateWikiDb(id, lang, size,-1, PreferenceHandler.OPEN_DB, version, 0);
					// Locale.US keeps the size in ASCII digits, e.g. size 1000, lang "de" and
					// dbType "wiki" give "1000_de.wiki", which connectToDB parses back.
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

		if (dbFile == null) throw new SQLException("Wiki file null");
		// The name must have the form size_lang.ext, e.g. "500_en.wiki" gives size 500 and lang
		// "en"; a name without "_" or with a non-numeric size throws before anything is opened.
		String[] db = dbFile.split("\\.");
		String[] db2 = db[0].split("_");
		String lang = db2[1];
		Integer size = Integer.valueOf(db2[0]);
		if (logs)
			Log.d(TAG,"Trying to open Wiki: " + lang + " of size "+ Integer.toString(size));
		ContentProviderClient client = getApplicationContext().getContentResolver().acquireContentProviderClient("uk.co.jalrolix.wikiapp.offline.dBProvider_wikinews");
		dBProvider_wikinews provider = (dBProvider_wikinews) client.getLocalContentProvider();
		// The provider is pointed at the new file before the integrity check, because that check
		// reads through the reset database.
		provider.resetDatabase(dbFile);
		client.release();
		PreferenceHandler ph = new PreferenceHandler(getApplicationContext());
		ph.setPreference(PreferenceHandler.LANGUAGE, lang);

		if (wh == null) wh = new WikiDBHandler(getApplicationContext());
		// A failed check marks the row DB_CORRUPT and throws, so the offline page is never given
		// the version or language of a corrupt wiki.
		if (!wh.checkIntegrity()){
			if (logs)
				Log.d(TAG,"Trying to open Wiki: Wiki is CORRUPT");
			Cursor c = wdbh.fetchWikiDbByLangAndSize(lang, size);
		    int rowid=c.getInt(c.getColumnIndexOrThrow("_id"));
		    wdbh.updateWikiDbNoVersion(rowid, lang, size,-1, PreferenceHandler.DB_CORRUPT);
			throw new SQLException("DB corrupt");
		}else{
			offline_dbversion = wh.getDbVersion();
			Cursor c = wdbh.fetchWikiDbByLangAndSize(lang, size);
		    int rowid=c.getInt(c.getColumnIndexOrThrow("_id"));
		    wdbh.updateWikiDbStatus(rowid, WikiInternalDbHandler.OPEN_DB);
			if(logs)
				Log.d(TAG,"Trying to open Wiki: Wiki is OK");
		}
		if(logs)
			Log.d(TAG,"dbVersion " + String.valueOf(offline_dbversion));

		// The offline page is created once and then reused; each successful connect updates its
		// version and language.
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
				// Only rows that are not OK, open or corrupt are treated as downloads, and their
				// status is asked from the DownloadManager.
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
							// A finished download is broadcast again as ACTION_DOWNLOAD_COMPLETE,
							// so it goes through the same path as a download that completes
							// normally.
							Intent sb = new Intent();
							sb.setAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
							sb.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) downloadId);
							sendBroadcast(sb);
						}
						// DOWNLOAD FAILED
						else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
							Integer version = downloading.getInt(downloading.getColumnIndexOrThrow("version"));
							_dWiki = new WikiObject(null,lang,size,version);
							// Dialog 5 reads _dWiki, so it is filled with the language, size and
							// version first; the name stays null.
							onCreateDialog(5).show();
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
						onCreateDialog(5).show();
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
						// Switches to the offline page and records the file name, which is rebuilt
						// here with the fixed "wiki" extension, so the page can diagnose that
						// file.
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

	private void diagnoseWikiProblem(Integer size, String lang){
		selectItem(getResources().getString(R.string.drawer_offline));
		diagnoseWikiFile = String.format(Locale.US, "%d_%s.%s",size,lang,"wiki");
	}

	@Override
	public boolean isConnected(){
		return areWeConnected();
	}

	private boolean switchNextLanguage(){
		String frag = getDisplayedFragment();
		// On the welcome page the language switches online or offline depending on connectivity;
		// the maps page always switches online.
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
		// Always returns false, whichever page is shown.
		return false;
	}

	@Override
	public void setupLanguageSpinner(String[] iso_languages, String[] titles){
		// Uses the three-argument form with null as the last argument.
		setupLanguageSpinner(iso_languages, titles, null );
	}

}
