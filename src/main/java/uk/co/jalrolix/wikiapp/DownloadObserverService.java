/*
 * Drives downloads of offline wiki database files through the system DownloadManager and keeps an
 * internal database table in step with them, holding each file's status, download id and attempt
 * count. onStartCommand registers the broadcast receivers once. It then either turns its extras
 * into a NEW_DOWNLOAD broadcast or, when it has none, re-examines rows marked downloading and
 * resends rows marked failed. The NEW_DOWNLOAD receiver picks a base URL and calls startDownload,
 * which enqueues the file and writes the download id to the row. The completion receiver later
 * finds the row by that id and either activates the file, schedules a delayed retry through
 * AlarmManager, switches to the fallback server or marks the row failed; the fields dbLoc, attempt
 * and wasFallback are shared between these callbacks.
 */
package uk.co.jalrolix.wikiapp;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import uk.co.jalrolix.tools.AsyncDBQuery;
import uk.co.jalrolix.wikiapp.offline.PreferenceHandler;
import uk.co.jalrolix.wikiapp.offline.WikiInternalDbHandler;
import uk.co.jalrolix.wikiapp.offline.dBProvider_wikinews;

/**
 * Runs as a started, sticky service that cannot be bound; its receivers live from the first
 * onStartCommand until onDestroy.
 */
@SuppressLint("NewApi")
public class DownloadObserverService extends Service {
	
	/**
	 * The service's own context, used for the internal database handler, preferences and
	 * notifications.
	 */
	private Context mCtx=this;
	private String TAG = "DownloadObserverService";
	
	private DownloadManager downloadManager = null;
	private String WikiApp = "Wiki Encyclopedia" ;
	private boolean logs = true ;
	private boolean[] filesDownloaded = new boolean[2];
	ArrayList<Long> dbInDownload;
	/**
	 * Base URL that the wiki file name is appended to; the NEW_DOWNLOAD and network receivers set
	 * it and persist it under the "dbLoc" preference, which startDownload reads back when it is
	 * handed a null base URL.
	 */
	private String dbLoc = null ;
	private int n = 0 ;
	
	// Unique identification number for the notification.
    public static final int HELLO_ID = 0 ;
	
	/**
	 * Set each time notifyUser runs.
	 */
	private NotificationManager mNotificationManager;
	
	private long db,articles;

	private String newDB;

	/**
	 * True when the current download targets the fallback server or its failure reason is treated
	 * as final. In the completion receiver it chooses between a retry and marking the row
	 * DB_DOWNLOAD_FAILED, and it decides which failure reasons notify the user.
	 */
	private boolean wasFallback;
	
	/**
	 * Created and opened lazily by whichever entry point runs first; closed in onDestroy.
	 */
	WikiInternalDbHandler wikiDbHandler = null;
	
	/**
	 * Action of the internal request broadcast. Its extras are LANGUAGE, DB_SIZE, DB_VERSION and
	 * DB_NAME, plus FALLBACK_SERVER when the file must come from the fallback base URL.
	 */
	public static final String NEW_DOWNLOAD = "uk.co.jalrolix.wikiapp.offline.NEW_DOWNLOAD";
	/**
	 * Extra key whose presence makes startDownload use its value as the base URL and ignore the
	 * attempt limit.
	 */
	private final String FALLBACK_SERVER = "fallback_server";
	
	/**
	 * Non-null once the receivers are registered, which is how onStartCommand tells a first start
	 * from a later one.
	 */
	private IntentFilter mIntentFilterDownloadComplete;
	private IntentFilter mIntentFilterInterruptDownload;
	private IntentFilter mIFNewDownload;
	private IntentFilter mIFNetworkChange;
	
	public DownloadObserverService() {
		
	}
	
	/**
	 * Always returns START_STICKY, so the system may restart the service with a null intent. That
	 * null falls into the reconciliation branch, because each extra helper returns null for it.
	 */
	@Override
    public int onStartCommand(Intent intent,int flags,int startid){
		
		Log.d(TAG,"Download Observer starting...");
		
		// receivers are registered on the first start only: registered again on a later start (a retry), they would get every broadcast twice
		if (mIntentFilterDownloadComplete == null) {
		mIntentFilterDownloadComplete = new IntentFilter();   
		mIntentFilterDownloadComplete.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(mReceiverComplete, mIntentFilterDownloadComplete); 
		
	    mIntentFilterInterruptDownload = new IntentFilter();   
	    mIntentFilterInterruptDownload.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
	    registerReceiver(mReceiverInterrupt, mIntentFilterInterruptDownload); 
	    
	    mIFNewDownload = new IntentFilter();   
	    mIFNewDownload.addAction(NEW_DOWNLOAD);
	    // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from delivering
	    // NEW_DOWNLOAD here; older versions register without it.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
	    	registerReceiver(mReceiverDownloadNew, mIFNewDownload, Context.RECEIVER_NOT_EXPORTED);
	    else
	    	registerReceiver(mReceiverDownloadNew, mIFNewDownload);
	    
	    mIFNetworkChange = new IntentFilter();   
	    mIFNetworkChange.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	    // onDestroy tests the same flag, so the network receiver is unregistered only if it was
	    // registered here.
	    if(updateOnNetworkChange)
	    	registerReceiver(mReceiverNetworkChange, mIFNetworkChange); 
		}
	    
	    // Each helper returns null when the intent, its extras or the key is missing, so a start
	    // without all of language, size and name takes the else branch; version alone may be null.
	    Integer size = getIntExtraFromIntent(intent,PreferenceHandler.DB_SIZE);
	    String language = getStringExtraFromIntent(intent,PreferenceHandler.LANGUAGE);
	    Integer version = getIntExtraFromIntent(intent,PreferenceHandler.DB_VERSION);
	    String dbname = getStringExtraFromIntent(intent,PreferenceHandler.DB_NAME);
			
		 // Opened before any broadcast is sent, so the receivers and the reconciliation methods
		 // find the handler ready.
		 if(wikiDbHandler==null){
		 wikiDbHandler = new WikiInternalDbHandler(mCtx);
		 wikiDbHandler.open();
		 }
	    
	    if(language!=null && size!=null && dbname!=null){
	  	    Intent i = new Intent();
	  	    i.setAction(NEW_DOWNLOAD);
	  	    i.putExtra(PreferenceHandler.LANGUAGE, language);
	  	    i.putExtra(PreferenceHandler.DB_SIZE, size);
	  	    i.putExtra(PreferenceHandler.DB_VERSION, version);
	  	    i.putExtra(PreferenceHandler.DB_NAME, dbname);
	          // The download itself is started by mReceiverDownloadNew when this broadcast
	          // arrives, not here.
	          sendBroadcast(i);  
	          
	          // Records whether this request targets the fallback server; the completion receiver
	          // reads it to decide how to handle a failure.
	          if(getStringExtraFromIntent(intent,FALLBACK_SERVER)!=null)
	    	    	wasFallback = true ;
	          else
	        	wasFallback = false;
	    }else{
	    	// Runs for starts without download extras, such as a sticky restart. Rows still marked
	    	// downloading are checked against DownloadManager first, then rows marked failed are
	    	// requested again.
	    	checkStatusOfDbInDownload();
	    	resumeFailedDownloads();		    		
	    }
	   
	    checkStatusOfCss();
	    // We want this service to continue running
	    // until it is explicitly stopped
        return START_STICKY;
    }
	
	private void checkStatusOfCss() {
	}

	/**
	 * For every row in the DB_DOWNLOADING state, asks DownloadManager about the stored download
	 * id. A successful download is replayed to mReceiverComplete as an ACTION_DOWNLOAD_COMPLETE
	 * broadcast, and a failed one is re-requested with FALLBACK_SERVER set. Running, pending or
	 * unknown ids are left alone. The name is rebuilt from the stored size, so only the five known
	 * sizes give a non-empty name.
	 */
	@SuppressLint("NewApi")
	private void checkStatusOfDbInDownload() {
		
		if(downloadManager==null)
			downloadManager=(DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		
		if(wikiDbHandler==null){
			 wikiDbHandler = new WikiInternalDbHandler(mCtx);
			 wikiDbHandler.open();
		}
		
		try{
	    	 Cursor downloading = wikiDbHandler.fetchWikiDbWith(WikiInternalDbHandler.DB_DOWNLOADING);
	    	 if (downloading.moveToFirst()) {
		    	  do { 
			    	  String language = downloading.getString(downloading.getColumnIndexOrThrow("lang"));
			    	  Integer size = downloading.getInt(downloading.getColumnIndexOrThrow("size"));
			    	  Integer version = downloading.getInt(downloading.getColumnIndexOrThrow("version"));
			    	  String dbname = getDbNameFromSize(size);
			    	  int downloadId = downloading.getInt(downloading.getColumnIndexOrThrow("downloadid"));
					  DownloadManager.Query query=new DownloadManager.Query();
					  query.setFilterById(downloadId);
					  Cursor c=downloadManager.query(query);
					  if (c!=null)
					  {
						  if (c.moveToFirst())
					    	  {
					  				int columnIndex =
					  						c.getColumnIndex(DownloadManager.COLUMN_STATUS);
					  				Integer status = c.getInt(columnIndex);
					  				if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex))
					  				{
					  					Intent sb = new Intent();
							  			sb.setAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
							  			// Cast to long because the receiver reads the id with
							  			// getLongExtra, which returns its default 0 for an int
							  			// extra.
							  			sb.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) downloadId);
							  			sendBroadcast(sb);				  					
					  					trackView("checkStatusOfDbInDownload: SUCCESS "+language+" "+size);
					  				}else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex))
					  				{

							  		    Intent i = new Intent();
							  		    i.setAction(NEW_DOWNLOAD);
							  		    i.putExtra(PreferenceHandler.LANGUAGE, language);
							  		    i.putExtra(PreferenceHandler.DB_SIZE, size);
							  		    i.putExtra(PreferenceHandler.DB_VERSION, version);
							  		    i.putExtra(PreferenceHandler.DB_NAME, dbname);	
							  	        // Failures found here go straight to the fallback server,
							  	        // skipping the delayed retries.
							  	        i.putExtra(FALLBACK_SERVER, "https://downloads.example/");
							  	        sendBroadcast(i);								    	  
					  					trackView("checkStatusOfDbInDownload: FAIL "+language+" "+size);
					  				}
					    	  }					  
					    	  c.close();       	 
					  }
				    	  
		    	  }while(downloading.moveToNext());				    	  
	    	 }
	    	 downloading.close();
		}catch(SQLException e){
			e.printStackTrace();
		}
		
	}

	/**
	 * Sends NEW_DOWNLOAD without FALLBACK_SERVER for every row in DB_DOWNLOAD_FAILED, so
	 * startDownload uses the normal base URL. It uses wikiDbHandler without creating it, so it
	 * must run after onStartCommand has opened the handler.
	 */
	private void resumeFailedDownloads() {
		
		if(downloadManager==null)
			downloadManager=(DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		
		try{
	    	 Cursor fd = wikiDbHandler.fetchWikiDbWith(WikiInternalDbHandler.DB_DOWNLOAD_FAILED);
	    	 if (fd.moveToFirst()) {
		    	  do { 
		    		  try{
			    		  String lang = fd.getString(fd.getColumnIndexOrThrow("lang"));
			    		  try{
				    		  // Size and version are read as strings and parsed; a value that does
				    		  // not parse skips only that row, since NumberFormatException is
				    		  // caught inside the loop.
				    		  Integer size = Integer.valueOf(fd.getString(fd.getColumnIndexOrThrow("size")));
				    		  Integer version = Integer.valueOf(fd.getString(fd.getColumnIndexOrThrow("version")));
					    	  String dbname = getDbNameFromSize(size);
	
							  Intent sb = new Intent();
					  		    sb.setAction(NEW_DOWNLOAD);
					  		    sb.putExtra(WikiInternalDbHandler.LANGUAGE, lang);
					  		    sb.putExtra(WikiInternalDbHandler.DB_SIZE, size);
					  		    sb.putExtra(PreferenceHandler.DB_VERSION, version);
					  		    sb.putExtra(PreferenceHandler.DB_NAME, dbname);	
					  		    sendBroadcast(sb);					    		  
						  		trackView("resumeFailedDownloads: "+lang+" "+size);  
			    		  }catch(NumberFormatException e){
			    			  e.printStackTrace();
			    		  }					    	  					    		  
		    		  }catch(IllegalArgumentException e){
		    			  // Reached when a column is missing from the cursor; the row is skipped
		    			  // and the loop continues.
		    			  e.printStackTrace();
		    		  }
			  		  
		    	  }while(fd.moveToNext());
	    	 }
	    	 fd.close();		    	 
		}catch(SQLException e){
			e.printStackTrace();
		}

	}

	/**
	 * Returns null when the intent, its extras or the key is absent; Bundle.getString also gives
	 * null when the stored value is not a String.
	 */
	private String getStringExtraFromIntent(Intent intent,String key){
		String ret = null;
		  if(intent!=null){
			  Bundle extras = intent.getExtras();
			  if(extras!=null && extras.containsKey(key) ){
				  ret = extras.getString(key);
			  }
		  }
		  return ret;
	  }
	
	/**
	 * The result is boxed so that a missing key, returned as null, can be told apart from a stored
	 * 0.
	 */
	private Long getLongExtraFromIntent(Intent intent,String key){
		Long l = null;
		  if(intent!=null){
			  Bundle extras = intent.getExtras();
			  if(extras!=null && extras.containsKey(key) ){
				  l = extras.getLong(key);
			  }
		  }
		  return l;		
	}
	
	/**
	 * Boxed like the long variant; a present key holding a non-int value yields 0, because
	 * Bundle.getInt falls back to its default.
	 */
	private Integer getIntExtraFromIntent(Intent intent,String key){
		Integer l = null;
		  if(intent!=null){
			  Bundle extras = intent.getExtras();
			  if(extras!=null && extras.containsKey(key) ){
				  l = extras.getInt(key);
			  }
		  }
		  return l;		
	}
	
	/**
	 * Walks preference slots 0 to MAX_DB - 1 and collects the DOWNLOAD_ID of each slot whose
	 * status is DB_DOWNLOADING; ids that fail to parse as a long are skipped.
	 */
	private ArrayList<Long> getListOfDbInDownload(){
		ArrayList<Long> dbs = new ArrayList<Long>();
		PreferenceHandler ph = new PreferenceHandler(getApplicationContext());
		for(int i=0;i<PreferenceHandler.MAX_DB;i++){
		  if(ph.getPreferenceForDB(PreferenceHandler.DB_STATUS, i).equals(PreferenceHandler.DB_DOWNLOADING)){
			  try{
				  dbs.add(Long.parseLong(ph.getPreferenceForDB(PreferenceHandler.DOWNLOAD_ID,i)));
			  }catch(NumberFormatException e){
				  e.printStackTrace();
			  }
		  }
	  }
		return dbs;
	}
	
	/**
	 * Unregisters the receivers that onStartCommand registered. unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered, so this relies on at least
	 * one start having happened.
	 */
	@Override
	public void onDestroy()
	{
	  unregisterReceiver(mReceiverComplete);
	  unregisterReceiver(mReceiverInterrupt);
	  unregisterReceiver(mReceiverDownloadNew);
	  if(updateOnNetworkChange)
		  unregisterReceiver(mReceiverNetworkChange);
	  if(wikiDbHandler!=null)
		  wikiDbHandler.close();
	  Log.d(TAG,"shutting down service!!! WHY????");
	  super.onDestroy();
	}
	
	/**
	 * Returning null means clients cannot bind; the service is only started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	  /**
	   * Handles a finished download by looking up the internal row for the download id, then
	   * acting on DownloadManager's status for that id. Success marks the row DB_OK and hands the
	   * new file to the content provider. Failure either retries later, retries on the fallback
	   * server or records the row as failed. Running, pending or paused changes nothing, and any
	   * other status deletes the row.
	   */
	  BroadcastReceiver mReceiverComplete = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context,Intent intent) {
			    Log.d(TAG,"Download complete broadcast received");
				if(downloadManager==null)
					downloadManager=(DownloadManager) getSystemService(DOWNLOAD_SERVICE);
	
			    String action = intent.getAction();
			    // A missing id reads as 0.
			    final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			    final String pkg = intent.getPackage();
			    boolean ispkg = false;
			    // An intent with no target package, such as the replay sent by
			    // checkStatusOfDbInDownload, counts as ours; one aimed at another package is
			    // ignored.
			    if (pkg != null) {
			    	ispkg = pkg.equals(getApplicationContext().getPackageName());
			    } else {
			    	ispkg = true;
				}
			    
			    if (ispkg)
			    {  		
			    	DownloadManager.Query query=new DownloadManager.Query();
			    	query.setFilterById(downloadId);
			    	Cursor c=downloadManager.query(query); 			    	
			    	try{
			    		if(wikiDbHandler==null){
			    			wikiDbHandler = new WikiInternalDbHandler(mCtx);
			    			wikiDbHandler.open();
			    		}else{
			    			// The handler already exists; it is opened again, and an SQLException
			    			// there is only printed.
			    			try {
								wikiDbHandler.open();
							} catch (SQLException e) {
								e.printStackTrace();
							}
			    		}
			    		Cursor mCursor = wikiDbHandler.fetchWikiDbByDownloadID(downloadId);
				    	// No row means startDownload never recorded this id, as with the
				    	// stylesheet download, and nothing further happens.
				    	if (mCursor.moveToFirst()){
				    		  int rowid = mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
				    		  Log.d(TAG,"rowid "+String.valueOf(rowid));
                              String lang = mCursor.getString(mCursor.getColumnIndexOrThrow("lang"));
                              Integer size = mCursor.getInt(mCursor.getColumnIndexOrThrow("size"));
                              Integer version = mCursor.getInt(mCursor.getColumnIndexOrThrow("version"));
                              
                              if (c.moveToFirst()) {
									int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
									if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
									  
										  trackView("Download SUCCESSFUL: "+lang+" Mb"+Integer.toString(size)+" ver."+Integer.toString(version)); 
										  // The row becomes DB_OK with attempt 0; the id is
										  // truncated to int the same way startDownload stored it.
										  wikiDbHandler.updateWikiDb(rowid,lang,size,Long.valueOf(downloadId).intValue(),
												  PreferenceHandler.DB_OK,version,0);									  

											  // Same name startDownload saved the file under; for
											  // example size 500 and language "it" give
											  // "500_it.wiki".
											  String newDB = String.format(Locale.US,"%d_%s.wiki",size,lang);
											  
										      ContentResolver resolver = context.getContentResolver();
						
										      // getLocalContentProvider returns the provider
										      // object only when it runs in this process. The file
										      // name is passed to its resetDatabase, and its
										      // stored version is raised to at least 3 before the
										      // client is released.
										      ContentProviderClient client = resolver.acquireContentProviderClient(
										              "uk.co.jalrolix.wikiapp.offline.dBProvider_wikinews");
										      dBProvider_wikinews provider = (dBProvider_wikinews)client.getLocalContentProvider();
										      provider.resetDatabase(newDB);  
												 Integer dbvers = provider.GetDbVersion();
												 if(dbvers < 3)
									        		  provider.setDbVersion(3);
										      client.release();
									  		
						  			          notifyUser(WikiApp,"Wiki downloaded!");
									}else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
										// From here columnIndex points at COLUMN_REASON, so every
										// c.getInt(columnIndex) below reads the failure reason,
										// not the status.
										columnIndex = c.getColumnIndex(DownloadManager.COLUMN_REASON);
										String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
										trackView("Download FAILED: "+lang+" Mb"+Integer.toString(size)+" ver."+Integer.toString(version)+" reason "+Integer.toString(c.getInt(columnIndex))+" "+uri); 

										Cursor cur = null;
										try{
											// Loads the row's attempt count into the shared field;
											// on any error it becomes 1.
											cur = wikiDbHandler.fetchWikiDbByID(rowid);
									    	attempt = cur.getInt(cur.getColumnIndexOrThrow("attempt"));										
										} catch (Exception e) {
											e.printStackTrace();
											attempt = 1;
										}finally{
											if(cur!=null)
												cur.close();
										}

										PreferenceHandler ph=new PreferenceHandler(mCtx);
								 
										// Reasons 500 to 599 are HTTP server errors, for example
										// 503, and the ERROR_ constants start at 1000, so they
										// never fall in this range. A server error counts as
										// final: there is no retry, and the row is marked failed.
										if (c.getInt(columnIndex) >= 500 && c.getInt(columnIndex) < 600)
											wasFallback = true ;

							 
										// ERROR_CANNOT_RESUME
										if (DownloadManager.ERROR_CANNOT_RESUME == c.getInt(columnIndex))
										{
											// Some transient error occurred but we can't resume the download.
											if (wasFallback)
												notifyUser(WikiApp," Some transient error occurred but we can't resume the download.");									
										}
										// ERROR_DEVICE_NOT_FOUND
										else if (DownloadManager.ERROR_DEVICE_NOT_FOUND == c.getInt(columnIndex))
										{
										   // The flag is set before the test, so device not found,
										   // file error and insufficient space always notify the
										   // user and end in the failed state. The other reasons
										   // notify only when wasFallback was already set.
										   wasFallback = true ;
										   if (wasFallback)
											   notifyUser(WikiApp,"Device not found");									
										}	
										// ERROR_DEVICE_NOT_FOUND
										else if (DownloadManager.ERROR_DEVICE_NOT_FOUND == c.getInt(columnIndex))
										{
										   wasFallback = true ;
										   if (wasFallback)
											   notifyUser(WikiApp,"Device not found");									
										}	
										// ERROR_FILE_ALREADY_EXISTS
										else if (DownloadManager.ERROR_FILE_ALREADY_EXISTS == c.getInt(columnIndex))
										{
											if (wasFallback)
												notifyUser(WikiApp,"File already exists");									
										}	
										// ERROR_FILE_ERROR
										else if (DownloadManager.ERROR_FILE_ERROR == c.getInt(columnIndex))
										{
										   wasFallback = true ;
										   if (wasFallback)
										   notifyUser(WikiApp,"File error");									
										}	
										// ERROR_HTTP_DATA_ERROR
										else if (DownloadManager.ERROR_HTTP_DATA_ERROR == c.getInt(columnIndex))
										{
										   if (wasFallback)
										   notifyUser(WikiApp,"HTTP data error");									
										}	
										// ERROR_INSUFFICIENT_SPACE
										else if (DownloadManager.ERROR_INSUFFICIENT_SPACE == c.getInt(columnIndex))
										{
										   wasFallback = true ;
										   if (wasFallback)
										   notifyUser(WikiApp,"Insufficient space on device");									
										}	
										// ERROR_TOO_MANY_REDIRECTS
										else if (DownloadManager.ERROR_TOO_MANY_REDIRECTS == c.getInt(columnIndex))
										{
										   if (wasFallback)
										   notifyUser(WikiApp,"Too many redirects");									
										}	
										// ERROR_UNHANDLED_HTTP_CODE
										else if (DownloadManager.ERROR_UNHANDLED_HTTP_CODE == c.getInt(columnIndex))
										{
										    if (wasFallback)
										    notifyUser(WikiApp,"Unhandled HTTP code");									
										}	
										// ERROR_UNKNOWN
										else if (DownloadManager.ERROR_UNKNOWN == c.getInt(columnIndex))
										{
											if (wasFallback)
											notifyUser(WikiApp,"Error unknown");									
										}
										else
										{
						                      // Reasons without a branch of their own, such as an
						                      // HTTP 404, are shown by number, giving "Error
						                      // unknown: 404".
						                      if (wasFallback)
												notifyUser(WikiApp,String.format("Error unknown: %d",c.getInt(columnIndex)));																								
										}
										
						    		  	
										// Retry path. With attempt at most 5, an alarm resends the
										// request after postponeDelay[attempt] times 10 seconds,
										// so attempt 3 waits 30 seconds; above 5, the request is
										// sent at once with FALLBACK_SERVER. startDownload
										// increments the stored attempt each time it enqueues,
										// which moves this count forward.
										if(!wasFallback){
											
								  		    Intent bc = new Intent();
								  		    bc.setAction(NEW_DOWNLOAD);
								  		    bc.putExtra(PreferenceHandler.LANGUAGE, lang);
								  		    bc.putExtra(PreferenceHandler.DB_SIZE, size);
								  		    bc.putExtra(PreferenceHandler.DB_VERSION, version);
								  		    bc.putExtra(PreferenceHandler.DB_NAME, getDbNameFromSize(size) );	
								  		    if (attempt <= 5)
								  		    	postponeDownloadBy(attempt, bc);
								  		    else {
								  		    // Max attempts done, try the fallback server.								  		    
								  		    wasFallback = true ;
								  		    String ourServer = "https://downloads.example/";
								  	        bc.putExtra(FALLBACK_SERVER, ourServer);
								    		sendBroadcast(bc);
								  		    }
								  	        // Holds the reason value read above, which may be an
								  	        // HTTP status or an ERROR_ constant.
								  	        int httperr = c.getInt(columnIndex) ;
										    trackView("Download from Fallback Server: "+lang+" "+size+" Http Error: "+httperr);
										}else{					  		
										    // DB_DOWNLOAD_FAILED rows are what
										    // resumeFailedDownloads re-requests on a later start
										    // without extras.
										    wikiDbHandler.updateWikiDb(rowid,lang,size,Long.valueOf(downloadId).intValue(),
										    						   WikiInternalDbHandler.DB_DOWNLOAD_FAILED,version,0);				    		  			
										}
									 }
							    	  else if (DownloadManager.STATUS_RUNNING == c.getInt(columnIndex)
							    			  || DownloadManager.STATUS_PENDING == c.getInt(columnIndex)
							    			  || DownloadManager.STATUS_PAUSED == c.getInt(columnIndex))
									  {
									    /************************************************
									     * Sometimes if another download is already in progress
									     * it just adds it to the downloadmanager ... better 
									     * just wait for the download manager :-)
										************************************************/
									  }
									    
									else
									  {
							    		  // Any status outside the known ones notifies the user
							    		  // and deletes the row, leaving no record of this
							    		  // download.
							    		  notifyUser("Download Failed","Error unknown: -20");
							    		  PreferenceHandler ph = new PreferenceHandler(mCtx);
							    		  if(rowid!=-1)
									        wikiDbHandler.deleteWiki(rowid);
									  }
								  }else{
						    		 // DownloadManager has no entry for an id that the internal
						    		 // table still holds.
						    		 notifyUser("Download Failed","Error unknown: -10");
						    		 trackView("Unknown download to DownloadManager: "+lang+" "+size);
								  }
				    	}
				    	mCursor.close();
				    }catch(SQLException e){
		    		  // Raised by the internal database lookup or update.
		    		  notifyUser("Download Failed","Error unknown: -15");
		    		  trackView("Unknown download to internalDB");
			    	}finally{
			    		// The DownloadManager cursor is closed on every path, including after an
			    		// SQLException.
			    		if(c!=null)
			    			c.close();
			    	}
			    }
			}
	  };  


	
	  /**
	   * Tapping a download in the system notification opens TotalAppDrawer; FLAG_ACTIVITY_NEW_TASK
	   * is required to start an activity from a non-activity context.
	   */
	  BroadcastReceiver mReceiverInterrupt = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context,Intent intent) {
				Intent i = new Intent(getApplicationContext(),TotalAppDrawer.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i); 
			}
	 };
	 
	  /**
	   * Picks the base URL, then starts the download. When connected, it fetches the config URL in
	   * the background and continues in the callback, where a null result starts nothing. When
	   * offline, it reuses the saved "dbLoc" preference or the default server and starts at once.
	   */
	  BroadcastReceiver mReceiverDownloadNew = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context,final Intent i) {
				if(areWeConnected()){
					final Context c = context;
					AsyncDBQuery dbLocDownload = new AsyncDBQuery();
					dbLocDownload.setOnPostExecuteListener(new AsyncDBQuery.OnPostExecuteListener() {
						
						@Override
						public void executeOnPostExecute(String streamtostring) {
							if(streamtostring!=null){
								dbLoc = streamtostring.replaceAll("(\\r|\\n)","");
								Log.d(TAG,"streamtostring "+streamtostring+" dbLoc"+dbLoc);
								SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mCtx);
								SharedPreferences.Editor editor = preferences.edit();
	
						  		  // A FALLBACK_SERVER extra overrides the fetched value, and that
						  		  // override is what gets saved.
						  		  if(i!=null && i.getExtras()!=null && i.getExtras().containsKey(FALLBACK_SERVER))
							    	dbLoc = i.getExtras().getString(FALLBACK_SERVER);							
								editor.putString("dbLoc", dbLoc);
								editor.commit();						
								startDownload(c, i, dbLoc);				
							}							
						}
					});
					dbLocDownload.execute(new String[]{"https://config.example/dbloc"});	    				    			
				}else{
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mCtx);
					dbLoc = preferences.getString("dbLoc","https://downloads.example/");
					startDownload(context, i, dbLoc);
				}
			}
	 };

	 /**
	  * Decides both registration and unregistration of the network receiver, so it must keep the
	  * same value between onStartCommand and onDestroy.
	  */
	 private boolean updateOnNetworkChange = false;
	
	 /**
	  * Refreshes the saved base URL whenever connectivity changes and a network is up. It only
	  * stores the value and starts no download, and unlike the NEW_DOWNLOAD receiver it removes
	  * only line feeds.
	  */
	 BroadcastReceiver mReceiverNetworkChange = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context,final Intent i) {
				if(areWeConnected()){
					AsyncDBQuery dbLocDownload = new AsyncDBQuery();
					dbLocDownload.setOnPostExecuteListener(new AsyncDBQuery.OnPostExecuteListener() {
						
						@Override
						public void executeOnPostExecute(String streamtostring) {
							if(streamtostring!=null){
								dbLoc = streamtostring.replace("\n", "");
								SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mCtx);
								SharedPreferences.Editor editor = preferences.edit();
								editor.putString("dbLoc", dbLoc);
								editor.commit();						
							}							
						}
					});
					dbLocDownload.execute(new String[]{"https://config.example/dbloc"});	    				    			
				}
			}
	 };
	    
	  /**
	   * Reads size, language, version (3 when absent) and name from the request; a name overrides
	   * the size through getSizeFromDbName. The request goes on only when all four are set and
	   * either the attempt count is below 6 or FALLBACK_SERVER is present. It then resolves the
	   * base URL, enqueues the file into the WikiApp folder and records the download id and
	   * attempt in the internal row. It also queues the stylesheet if that is not yet on disk.
	   */
	  private void startDownload(Context c,Intent i,String dbLoc){
			  Bundle extras = i.getExtras();
			  Integer size = null;
			  String language=null;
			  Integer version;
			  String dbname = null;
			  if(extras!=null){
				  if(extras.containsKey(PreferenceHandler.DB_SIZE)){
					  size = extras.getInt(PreferenceHandler.DB_SIZE);
				  }
				  if(extras.containsKey(PreferenceHandler.LANGUAGE)){
					  language = extras.getString(PreferenceHandler.LANGUAGE);
				  }
				  if(extras.containsKey(PreferenceHandler.DB_VERSION)){
					  version = extras.getInt(PreferenceHandler.DB_VERSION);
				  }else{
					  version = 3;
				  }
				  if(extras.containsKey(PreferenceHandler.DB_NAME)){
					  dbname = extras.getString(PreferenceHandler.DB_NAME);
					  // For example "advanced" gives 1000; a name outside the five known ones
					  // gives 0.
					  size = getSizeFromDbName(dbname);
				  }
				  	 
				  if(size.compareTo(0)==0){
					  trackView("Size 0: "+dbname +" lan: "+((language!=null)?language:"null"));
				  }
				  
				  // A request missing any of these is dropped without a message.
				  if(size!=null && language!=null && version!=null && dbname!=null){
					    Log.d(TAG,"Broadcast received new download "+language+Integer.toString(size)+" version "+Integer.toString(version));		    
				    	PreferenceHandler ph = new PreferenceHandler(getApplicationContext());
				    	int rowid = -1;
				    	Cursor  c2 = null;
						try{
				    	// Finds an existing row for this language and size. An empty result is
				    	// turned into an SQLException so that rowid stays -1, which later selects
				    	// insert instead of update.
				    	c2 = wikiDbHandler.fetchWikiDbByLangAndSize(language, size);
				        if(c2.getCount()>0){
						       rowid = c2.getInt(c2.getColumnIndexOrThrow("_id"));
				        } else {
				        	throw new SQLException("Cursor empty");
				        }
						}catch(SQLException e){
							e.printStackTrace();
						}finally{
							if(c2!=null)
								c2.close();
						}
						    Cursor cur = null;
						    try{
						    	// Any error while reading the row resets the shared attempt count
						    	// to 0.
						    	cur = wikiDbHandler.fetchWikiDbByID(rowid);
						    	attempt = cur.getInt(cur.getColumnIndexOrThrow("attempt"));
						    }catch(Exception e){
						    	e.printStackTrace();
						    	attempt = 0;
						    }				
						    if(cur!=null)
						    	cur.close();
								if (attempt>=6 && !extras.containsKey(FALLBACK_SERVER)) { // the fallback server comes after the last attempt
									notifyUser(WikiApp,getResources().getString(R.string.offline_download_attemps_failed));																		
								} else {
							    	
									ph.getInstalledDatabases() ;
								    if(downloadManager==null)
									   downloadManager=(DownloadManager) getSystemService(DOWNLOAD_SERVICE);
							
								    String cnd_full = "https://downloads.example/";
								    
								    // A null base URL falls back to the saved preference, then to
								    // the default server.
								    if(dbLoc==null){
								    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mCtx);
									    	dbLoc = preferences.getString("dbLoc",null);
								    	if(dbLoc==null)
								    		dbLoc = cnd_full;
								    }
						    		// The fallback server wins over every other source.
						    		if(extras.containsKey(FALLBACK_SERVER)){
								    	dbLoc = extras.getString(FALLBACK_SERVER);							    			
						    		}
							    	String wikiSqlFile = String.format(Locale.US,"%d_%s.wiki",size,language);				    	
							    	Log.d(TAG,dbLoc+wikiSqlFile);
							    	
						    		DownloadManager.Request request=new DownloadManager.Request(Uri.parse(dbLoc+wikiSqlFile));
						    		request.setMimeType("application/x-sqlite3");
						    		File dir = new File(Environment.getExternalStorageDirectory()+File.separator+"WikiApp");
						    		if(!dir.exists())
						    			dir.mkdirs();
						    		File externalFile = new File(Environment.getExternalStorageDirectory()+File.separator+"WikiApp", wikiSqlFile);
						    		// The language comes from broadcast extras; a name that
						    		// resolves outside the WikiApp folder stops the request before
						    		// anything is enqueued or recorded.
						    		if(!isInsideFolder(dir, externalFile)){
						    			Log.e(TAG, "wiki file name outside download folder: "+wikiSqlFile);
						    			return;
						    		}
						    		// An earlier copy is removed so the new download writes a
						    		// fresh file; a failed delete is only logged.
						    		if(externalFile.exists()){
						    			if(externalFile.delete())
						    				Log.d(TAG, "old wiki file deleted");
						    			else
						    				Log.e(TAG, "old wiki file not deleted");
						    		}
						    		Uri external = Uri.fromFile(externalFile);
						    		Log.d(TAG,external.toString());
						    		request.setDestinationUri(external);
						    		request.setTitle("Wiki "+language);
						    		
						    	      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mCtx);
									  boolean d3G = preferences.getBoolean("download3G", false);
						    		
						    		// Downloads run over Wi-Fi only unless the "download3G"
						    		// preference is on. The network types are bit flags, so
						    		// allowing both gives NETWORK_WIFI | NETWORK_MOBILE.
						    		int allowed_network=DownloadManager.Request.NETWORK_WIFI;
						    		if (d3G)
						    			allowed_network |= DownloadManager.Request.NETWORK_MOBILE;
						    		request.setAllowedNetworkTypes(allowed_network);

						    		// The returned id is what the completion receiver later uses
						    		// to find the row.
						    		Long wiki_enqueue = downloadManager.enqueue(request);
						    		
									trackView("New Download: "+language+" Mb"+Integer.toString(size)+" ver."+Integer.toString(version)); 	
						    		
						    		if(logs)
						    			Log.d(TAG,"downloadId "+Long.toString(wiki_enqueue));
						    		
						    		// An existing row is updated to DB_DOWNLOADING with attempt
						    		// increased by one, for example from 2 to 3; a new row is
						    		// inserted without an attempt value.
						    		if(rowid!=-1){
						    			this.attempt++;
						    			wikiDbHandler.updateWikiDb(rowid,language,size,wiki_enqueue.intValue(),
						    					WikiInternalDbHandler.DB_DOWNLOADING,version,this.attempt);
						    		}else{
										wikiDbHandler.insertWikiDb(language,size,wiki_enqueue.intValue(),
												PreferenceHandler.DB_DOWNLOADING,version);
						    		}		    		
								    // The stylesheet is fetched over Wi-Fi only and only when it
								    // is missing. Its id is not recorded, so its completion finds
								    // no row.
								    String cssF = "load_php_css1.css" ;
						    		DownloadManager.Request requestcss=new DownloadManager.Request(Uri.parse("http://config.example/"+cssF));
						    		requestcss.setMimeType("text/css");
						    		File cssFile = new File(Environment.getExternalStorageDirectory()+File.separator+"WikiApp", cssF);
						    		if(!cssFile.exists())
						    		{
											Uri css = Uri.fromFile(cssFile);
								    		Log.d(TAG,css.toString());
								    		requestcss.setDestinationUri(css);
								    		requestcss.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
											Long cssdnld = downloadManager.enqueue(requestcss);
						    		}
							}
						}
			  }else{
				   notifyUser(WikiApp,getResources().getString(R.string.offline_download_attemps_failed));					
			  }
		}

	 /**
	  * Canonical paths resolve ".." segments and links. The appended separator keeps a sibling
	  * such as "WikiAppOld" from passing as inside "WikiApp". An IOException counts as outside.
	  */
	 private boolean isInsideFolder(File base, File file) {
		 try {
			 String basePath = base.getCanonicalPath() + File.separator;
			 return file.getCanonicalPath().startsWith(basePath);
		 } catch (IOException e) {
			 e.printStackTrace();
			 return false;
		 }
	 }

	 /**
	  * Indexed by attempt and multiplied by 10 seconds, so attempts 0 to 5 wait 10, 10, 20, 30, 60
	  * and 120 seconds. Only indexes 0 to 5 exist.
	  */
	 private static int[] postponeDelay = { 1 ,1,2, 3, 6, 12 } ;
	 
	 /**
	  * Attempt count of the download being handled. The completion receiver and startDownload both
	  * load it from the row, and startDownload increases it.
	  */
	 private int attempt;

	/**
	 * Schedules a wake-up alarm that broadcasts the same extras to PostponedDownloadLauncher. The
	 * request code is the hash of language, "_" and size, so with FLAG_UPDATE_CURRENT a new retry
	 * for the same wiki replaces the pending alarm. attempt2 must be 0 to 5, or the delay lookup
	 * throws ArrayIndexOutOfBoundsException.
	 */
	protected void postponeDownloadBy(int attempt2, Intent bc) {
		if (logs)
			Log.w(TAG, String.format("attempt %d download postponed by %d",attempt2,postponeDelay[attempt2]));		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    AlarmManager alarmnotif = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent intentalarm = new Intent(getApplicationContext(), PostponedDownloadLauncher.class);
        intentalarm.putExtras(bc.getExtras());
		int requestCode = (bc.getStringExtra(PreferenceHandler.LANGUAGE)+"_"+bc.getIntExtra(PreferenceHandler.DB_SIZE, 0)).hashCode();
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), requestCode, intentalarm, PendingIntent.FLAG_UPDATE_CURRENT);
		// For example attempt2 4 gives 6 × 10000 ms, one minute from now.
		long post = System.currentTimeMillis() + (postponeDelay[attempt2]*10000 );
		alarmnotif.set(AlarmManager.RTC_WAKEUP, post, pendingIntent);
	}
	
	/**
	 * Inverse of getDbNameFromSize. Names are matched case-sensitively, an unknown name gives 0
	 * and a null name throws NullPointerException.
	 */
	private Integer getSizeFromDbName(String dbname) {
		Integer size = 0 ;
		if(dbname.equals("mini")){
			size = 200;
		}else if (dbname.equals("basic")){
			size = 500;
		}else if (dbname.equals("advanced")){
			size = 1000;
		}else if (dbname.equals("expert")){
			size = 2000;
		}else if (dbname.equals("Einstein")){
			size = 4000;
		}	
		return size;
	}
	
	/**
	 * Maps the five known sizes to names, for example 2000 to "expert". Any other size gives an
	 * empty string, and a null size throws NullPointerException on unboxing.
	 */
	private String getDbNameFromSize(Integer size) {
		String dbname = "" ;
		if(size.intValue()==200){
			dbname = "mini";
		}else if (size.intValue()==500){
			dbname = "basic";
		}else if (size.intValue()==1000){
			dbname  = "advanced";
		}else if (size.intValue()==2000){
			dbname = "expert";
		}else if (size.intValue()==4000){
			dbname = "Einstein";
		}	
		return dbname;
	}	

    /**
     * Posts every message under HELLO_ID, so each call replaces the previous notification. The
     * text is title plus message, as in "Wiki Encyclopedia Wiki downloaded!". Tapping it opens
     * TotalAppDrawer with the download-complete action and the notification id as an extra.
     */
    public void notifyUser(String contentTitle,String message) {
    	
        int icon = R.drawable.notification;
        CharSequence tickerText = contentTitle+" "+message;
        CharSequence contentText = tickerText ;

        Notification notification = new Notification();

        notification.icon = icon;
        notification.tickerText = tickerText;
        notification.when = System.currentTimeMillis();
        notification.sound = Settings.System.DEFAULT_NOTIFICATION_URI;

        Intent notificationIntent = new Intent(mCtx,TotalAppDrawer.class);
        notificationIntent.setAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        notificationIntent.putExtra("notificationId", HELLO_ID);
        PendingIntent contentIntent = PendingIntent.getActivity(this,0,notificationIntent,0);

        // recoverBuilder turns the fields set above into a builder so that title, text and tap
        // action can be added.
        notification = Notification.Builder.recoverBuilder(mCtx, notification).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build(); 

        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.notify(HELLO_ID, notification);
            
    }	
	
  /**
   * Reports the label as an analytics view. If the tracker throws IllegalStateException, the
   * context is set and the call is tried once more; a second failure propagates to the caller.
   */
  private void trackView(String label){
	  Tracker myTracker=null;;
 	    try{
 	    	myTracker = EasyTracker.getTracker();
 	    	myTracker.trackView(label);
 	    }catch(IllegalStateException e){
 	   	    e.printStackTrace();
 	   	    EasyTracker.getInstance().setContext(getApplicationContext());
			myTracker = EasyTracker.getTracker();
 			myTracker.trackView(label);
 	    }	  
  }
  
	/**
	 * Only logs the level; no memory is released.
	 */
	@Override
	public void onTrimMemory(int level) {
	  Log.w(TAG, "Trim memory level "+Integer.toString(level));
	}

	/**
	 * True only when an active network exists and reports itself connected; mReceiverDownloadNew
	 * uses it to choose between fetching the base URL and reusing the saved one.
	 */
	public boolean areWeConnected() {
	    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo connectivity = connectivityManager.getActiveNetworkInfo();
	    return (connectivity != null) && connectivity.isConnected();
	}

	
	/**
	 * Builds a NEW_DOWNLOAD request for "it", size 200 and version 3, and schedules it through
	 * postponeDownloadBy with attempt 1, ten seconds out.
	 */
	BroadcastReceiver mProvaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context,Intent intent) {
		  Log.d(TAG,"receive prova broadcast");
		  Intent bc = new Intent();
		  bc.setAction(NEW_DOWNLOAD);
		  bc.putExtra(PreferenceHandler.LANGUAGE, "it");
		  bc.putExtra(PreferenceHandler.DB_SIZE, 200);
		  bc.putExtra(PreferenceHandler.DB_VERSION, 3);
		  bc.putExtra(PreferenceHandler.DB_NAME, "pippo");		
		  postponeDownloadBy(1,bc);
	  };
	};
	
	@SuppressWarnings("unused")
	private IntentFilter mProvaFilter;

	

}
