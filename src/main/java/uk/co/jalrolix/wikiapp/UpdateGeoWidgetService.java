/*
 * Drives a home-screen widget that shows one nearby wiki article at a time. A start either redraws
 * the saved position from the local service table or, when online, shows a progress state and
 * starts Geoloc_service2. Its location broadcast starts or updates FetchGeoWiki_Service, whose
 * result list is ranked, stored with distances in InternalDbGeowiki and drawn by fillNearMeWidget.
 * Rows without an image URL trigger a Wikipedia pageimages lookup whose URL is saved back and
 * loaded through the shared ImageLoader. Most end paths call stopSelf, and onDestroy undoes the
 * setup.
 */
package uk.co.jalrolix.wikiapp;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import uk.co.jalrolix.tools.AsyncDBQuery;
import uk.co.jalrolix.wikiapp.geo.FetchGeoWiki_Service;
import uk.co.jalrolix.wikiapp.geo.GeoWiki;
import uk.co.jalrolix.wikiapp.geo.Geoloc_service2;
import uk.co.jalrolix.wikiapp.geo.HandlerImageList;
import uk.co.jalrolix.wikiapp.geo.InternalDbGeowiki;

public class UpdateGeoWidgetService extends Service{

	private static final String LOG = "geowidgetService";
		
	/**
	 * Returning null means nothing can bind; the service only runs through startService calls.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * These three are set only by a non-null start intent and are read later by fillNearMeWidget
	 * and the image callbacks.
	 */
	AppWidgetManager appWidgetManager;
	Intent myIntent;
	/**
	 * Taken from EXTRA_APPWIDGET_IDS; every fill redraws this whole set, and each widget gets the
	 * same article.
	 */
	int[] allWidgetIds;
	
	@Override
	public void onStart(Intent intent, int startId) {
        Log.i(LOG,"Called");
		// The receivers are registered before the location service is started below, so they are
		// in place for its broadcasts; onDestroy unregisters the same four.
		registerReceiver(receivelocation,new IntentFilter("total.wiki.location.LOCATION"));
		registerReceiver(receiveGeoWiki, new IntentFilter("total.wiki.location.FETCHDATASTART"));
		registerReceiver(receiveImpossible, new IntentFilter("total.wiki.location.NOLOCALIZATION_AVAILABLE"));
		registerReceiver(impossible_receiveGeoWiki, new IntentFilter("total.wiki.location.IMPOSSIBLEFETCH"));
		//inizia il database
		if (geowikiDB==null){
		   // The handle is opened once per service instance and reused by later starts; an
		   // SQLException on open is only printed.
		   geowikiDB = new InternalDbGeowiki(getApplicationContext());
		   try {
				geowikiDB.open();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
		
		
		// A null intent leaves the widget fields unset, so only the receivers and the database are
		// prepared.
		if (intent!=null){
			myIntent=intent;
			//prendo le mie istanze
			appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
			allWidgetIds = myIntent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			
			
			//timer per vedere se entro 8 secondi ricevo dati dal geoservice, altrimenti interrompo
			
			Handler handler = new Handler();
			   // The 8000 ms delay bounds the wait for a result: if neither receiveGeoWiki nor a
			   // successful cursor read has set datashowed by then, the no-data view is drawn and
			   // the service stops. The Handler belongs to the thread running onStart, so run()
			   // executes there too.
			   handler.postDelayed(new Runnable() {
			     public void run() {
			    	 //se non sono riuscito a mostrare dei dati esci
					 try{
			    	 if (!datashowed){
			    		 fillNearMeWidget(false,0);
			    		 stopSelf();
			    	 }
					 }catch(Exception e){
						 e.printStackTrace();
					 }
			     }
			   }, 8000);
			   
			   //se l'intent chiede esplicitamente di mostrare una immagine differente (pos>0)
			   if (intent.hasExtra("frombutton")){
				   // A "frombutton" start skips location work and redraws from rows already
				   // stored, at the index kept in the geowidget_pos preference.
				   pos = getWidgetPosition();
				   fillNearMeWidget(true,pos);
			   }else{
				   
				   //azzera posizione
				   setWidgetPosition(0);
				   // A plain refresh resets the index to 0 first. With a connection and widget
				   // ids, each widget is blanked to the placeholder image with the progress
				   // indicator shown until data arrives.
				   if (areWeConnected() && allWidgetIds!=null){
			    	 //scrivi tutti i widget
					   for (int widgetId : allWidgetIds) {
						   RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(),R.layout.nearyou_widget);
						   remoteViews.setTextViewText(R.id.art_geo_snippets, "");
						   remoteViews.setTextViewText(R.id.art_geo_title, "");
						   remoteViews.setImageViewResource(R.id.art_geo_image, R.drawable.noimage);
						   remoteViews.setViewVisibility(R.id.art_geo_progress, View.VISIBLE);
						   appWidgetManager.updateAppWidget(widgetId, remoteViews);
					   }
					   //avvia il servizio di localizzazione
					   Intent i = new Intent(getApplicationContext(), Geoloc_service2.class);
					   // Location results come back through receivelocation, and a missing
					   // location through receiveImpossible.
					   i.putExtra("total.wiki.location.FORCE_UPDATE_LOCATION", true);
					   startService(i);
					   
				   }else{
					   // With no connection the no-data view is drawn; with no widget ids in the
					   // intent nothing is drawn. Either way the service stops.
					   if (allWidgetIds!=null) fillNearMeWidget(false,0);
					   stopSelf();
				   }
			   }
		}
		super.onStart(intent, startId);
		
	}

	
	//quando riceve la notizia che deve eseguire la query con la posizione
		BroadcastReceiver receivelocation = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				// Connectivity is checked again here; when offline, the no-data view is drawn and
				// the service stops instead of starting a fetch.
				Log.d(LOG,"Service receive location from service.");
				if (areWeConnected()){
					onLocationReceived(context, intent);
				}else{
					fillNearMeWidget(false,0);
					stopSelf();
				}
			}
		};
		
	//mostra notizie del geolocation service in qualsiasi dei due pos
		Integer appuse;
		/**
		 * Set once any result is shown, by receiveGeoWiki or by a cursor row read in
		 * fillNearMeWidget; only the 8-second timer in onStart reads it.
		 */
		Boolean datashowed = false;
		/**
		 * Opened lazily in onStart or fillNearMeWidget and closed in onDestroy.
		 */
		InternalDbGeowiki geowikiDB= null;
		/**
		 * Cursor index of the row to show; after sorting, 0 is the best-ranked article.
		 */
		int pos=0;
		
		BroadcastReceiver receiveGeoWiki = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// datashowed is set even for an empty list, which keeps the timer from acting; the
				// empty case draws the no-data view right here.
				if (action.equals("total.wiki.location.FETCHDATASTART")){
					datashowed=true;
					ArrayList<GeoWiki> geomarkers = new ArrayList<GeoWiki>();
					geomarkers = intent.getParcelableArrayListExtra("listgeoitems");
					//BRANCH numero markers alla partenza
					if (geomarkers.size()==0) fillNearMeWidget(false,0);
					if (geomarkers.size()>0){

						// Sorted by descending ranking, e.g. rankings 3, 9, 5 become 9, 5, 3
						// before being stored.
						Collections.sort(geomarkers,new RankingComparator());

		    			//ora la aggiungo alla geo table del servizio
		    			geowikiDB.deleteAllGeowikisInServiceTable();
		    			
		    			//ogni user deve avere un appusage...
		    			appuse=getAppUsage();

		    			//salva
		    			for (GeoWiki l : geomarkers) {
		    				//calcola distanza
		    				Float len=(float) 0;
		    				// distanceBetween writes metres into result[0]. If no location was
		    				// stored yet, getMyLocation() is null, the exception is printed and
		    				// the row is saved with distance 0.
		    				float[] result = new float[5];
		    				try{
		    					Location.distanceBetween(l.getLat(),l.getLng(),getMyLocation().getLatitude(),getMyLocation().getLongitude(), result);
		    					len = result[0];
		    				}catch(Exception e){
		    					e.printStackTrace();
		    				}
		    				
		    				// Every row carries the appusage value read once before the loop, the
		    				// same value fillNearMeWidget queries with.
		    				geowikiDB.insertGeowikiInServiceTable(l.getIdArticle(),l.getName(),l.getLat(),l.getLng(),l.getRanking(),l.getArticle(),l.getUrlImage(),appuse,len);
		    			}
						
						//fetch dal DB e fill widget 
						pos=getWidgetPosition();
						// The stored index is used here; a plain refresh set it to 0 in onStart.
						fillNearMeWidget(true,pos);
						
					}
					}
				}
		};
		


		/**
		 * FILL NEARME WIDGET:
		 *
		 * dataexist == dati presenti nel db InternalDBgeowiki
		 * pos = abbinato al dato dei dati presenti nel db InternalDBgeowiki
		 *
		 * 
		 * 
		 */
		private void fillNearMeWidget(Boolean dataexist,int pos){
			// With dataexist false, every widget gets the no-data view and the service stops. With
			// true, the row at pos is read; if the cursor has fewer rows, e.g. pos 5 with three
			// stored rows, every field stays null and no image step runs.
			String snippet = null;
			String title = null;
			String articleId = null;
			String urlimage = null;
			
			if (dataexist){
				//prima modifica la view con i dati dal geodb
				//avvia il database in caso di boot da spegnimento
				if (geowikiDB==null){
					geowikiDB = new InternalDbGeowiki(getApplicationContext());
					geowikiDB.open();

				}
				Integer appuse = getAppUsage();
				Cursor cgeo =  geowikiDB.fetchAllGeowikisInServiceTableWithAppusage(appuse);
				if (cgeo!=null){
					if (cgeo.moveToPosition(pos)){
						datashowed=true;
						//mostra nel widget SOLO la posizione indicata in fillnearmeWidget(xdove xnoklinks)
						
						snippet = cgeo.getString(cgeo.getColumnIndexOrThrow("abs"));
						title = cgeo.getString(cgeo.getColumnIndexOrThrow("name"));
						articleId = cgeo.getString(cgeo.getColumnIndexOrThrow("idarticle"));
 						urlimage = cgeo.getString(cgeo.getColumnIndexOrThrow("urlimage"));
						
						//salva l'id dell'articolo mostrato
    				  SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    					SharedPreferences.Editor edit = sp.edit();
    				    edit.putString("geowidget_artid",articleId);
    					// The shown article id is kept under geowidget_artid; commit writes it
    					// synchronously.
    					edit.commit();
        			  
					}
				}
				cgeo.close();
				}

				// Each widget id gets its own RemoteViews, but all of them show the same row.
				for (int widgetId : allWidgetIds) {
					final RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(),R.layout.nearyou_widget);

					Intent goapp = new Intent(getApplicationContext(),NearyouWidgetProvider.class);
					goapp.setAction("geowidget_goapp");
					// All four button intents use request code 0 and the same target class, so
					// their different actions are what keep the four PendingIntents apart.
					PendingIntent pendingIntentgoapp = PendingIntent.getBroadcast(getApplicationContext(), 0, goapp, 0);
					remoteViews.setOnClickPendingIntent(R.id.art_geo_snippets,pendingIntentgoapp);

					Intent clickIntent = new Intent(getApplicationContext(),NearyouWidgetProvider.class);
					clickIntent.setAction("geowidget_update");
					PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, clickIntent, 0);
					remoteViews.setOnClickPendingIntent(R.id.art_geo_update,pendingIntent);
							  
					Intent ff = new Intent(getApplicationContext(),NearyouWidgetProvider.class);
					ff.setAction("geowidget_ff");
					PendingIntent pendingIntentff = PendingIntent.getBroadcast(getApplicationContext(), 0, ff, 0);
					remoteViews.setOnClickPendingIntent(R.id.art_geo_ff,pendingIntentff);
							   
					Intent rr = new Intent(getApplicationContext(),NearyouWidgetProvider.class);
					rr.setAction("geowidget_rr");
					PendingIntent pendingIntentrr = PendingIntent.getBroadcast(getApplicationContext(), 0, rr, 0);
					remoteViews.setOnClickPendingIntent(R.id.art_geo_rr,pendingIntentrr);
					
					
					// Both arrows start visible; rr is hidden at pos 0 and ff at pos 8, so any pos
					// from 1 to 7 shows both.
					remoteViews.setViewVisibility(R.id.art_geo_rr, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.art_geo_ff, View.VISIBLE);
					
					//posiziona i pulsanti in base alla posizione, ma in base alle regole

						if (pos==8)
							remoteViews.setViewVisibility(R.id.art_geo_ff, View.INVISIBLE);
						if (pos==0)
							remoteViews.setViewVisibility(R.id.art_geo_rr, View.INVISIBLE);
						
					//altra regola, l'inverso: in 1 rr e' visibile, in 7 ff e' visibile
						if (pos==1)
							remoteViews.setViewVisibility(R.id.art_geo_rr, View.VISIBLE);
						if (pos==7)
							remoteViews.setViewVisibility(R.id.art_geo_ff, View.VISIBLE);
					
				
				if (dataexist){

					
					// Text and progress changes reach the home screen only when a later image step
					// calls updateAppWidget with this same RemoteViews object.
					remoteViews.setViewVisibility(R.id.art_geo_update, View.VISIBLE);
					
					remoteViews.setTextViewText(R.id.art_geo_snippets, snippet);
					
					remoteViews.setTextViewText(R.id.art_geo_title, title);
					
					remoteViews.setViewVisibility(R.id.art_geo_progress, View.INVISIBLE);
					

					if (urlimage!=null){
						if (urlimage.length()>0  ){
							
						// ImageLoader loads asynchronously; each callback pushes the views again,
						// and both completion and failure call stopSelf.
						ImageLoader.getInstance().loadImage(urlimage, new SimpleImageLoadingListener(){
					  		    @Override
					  		    public void onLoadingStarted(String imageUri, View view) {
					  		     remoteViews.setImageViewResource(R.id.art_geo_image, R.drawable.load);
					  		    	appWidgetManager.updateAppWidget(widgetId, remoteViews);
					  		    }
					  		  @Override
					  		    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					  		        remoteViews.setImageViewBitmap(R.id.art_geo_image, loadedImage);
					  		    	appWidgetManager.updateAppWidget(widgetId, remoteViews);
									stopSelf();
					  		    }
					  		  @Override
					  		    public void onLoadingFailed(String imageUri, View view,
					  		      FailReason failReason) {
					  		       remoteViews.setImageViewResource(R.id.art_geo_image, R.drawable.noimage);
					  		       appWidgetManager.updateAppWidget(widgetId, remoteViews);
					  		       stopSelf();
					  		    }
                        });
					 
				
			    }else{
			        //se ha i dati in testa ma la foto e' vuota e l'articolo ha un id, cerca su wikipedia
					if (!articleId.equals("null")){
					getImageFromWikipedia(remoteViews,title,widgetId,true,Integer.valueOf(articleId));
					}

				}
			}else{
		        //se ha i dati intesta ma la foto e' vuota, cerca su wikipedia
				if (articleId!=null) getImageFromWikipedia(remoteViews,title,widgetId,true,Integer.valueOf(articleId));
			}

				}else{
					//no data
					remoteViews.setTextViewText(R.id.art_geo_snippets, "");
					// The no-data view keeps only the update button visible and is pushed
					// immediately, unlike the data path.
					remoteViews.setTextViewText(R.id.art_geo_title, getResources().getString(R.string.widget_impossible_geo));
					remoteViews.setViewVisibility(R.id.art_geo_progress, View.INVISIBLE);
					remoteViews.setViewVisibility(R.id.art_geo_rr, View.INVISIBLE);
					remoteViews.setViewVisibility(R.id.art_geo_ff, View.INVISIBLE);
					remoteViews.setViewVisibility(R.id.art_geo_update, View.VISIBLE);
					remoteViews.setImageViewResource(R.id.art_geo_image, R.drawable.noimage);
					appWidgetManager.updateAppWidget(widgetId, remoteViews);
					stopSelf();
				}
			}
		}
		
		/**
		 * Holds only the first location received; distances in receiveGeoWiki are measured from
		 * it.
		 */
		private Location myloc;
	    private Location getMyLocation() {
		return this.myloc;
	    }
	    /**
	     * Ensures only the first location broadcast of this service instance is stored in myloc.
	     */
	    private Boolean firstLocdetected=false;
	    
	    /**
	     * evento 1 - necessario per localizzare l'utente - 1 LOCALIZZAZIONE
	     */
	    public void onLocationReceived(Context context,Intent intent) {
	    	Log.d(LOG,"onLocationReceived Called");
		   	if (intent!=null)
		    if (intent.getExtras()!=null)
		    {
		        // Bundle.getDouble gives 0.0 when an extra is missing, so absent coordinates
		        // become 0.0.
		        double lat = intent.getExtras().getDouble("lat");
		        double lng = intent.getExtras().getDouble("lng");

					if (firstLocdetected==false){
						myloc = new Location("myTag");
						myloc.setLatitude(lat);
						myloc.setLongitude(lng);
						firstLocdetected=true;
					}
					
		            //se sono già in esecuzione i localizzatori?
		            if (this.isMyServiceRunning("uk.co.jalrolix.wikiapp.geo.FetchGeoWiki_Service")){
		    				Intent i = new Intent();
		    				i.setAction("total.wiki.location.UPDATE_PIPPOLI");
		    				i.putExtra("lat", lat);
				            i.putExtra("lng", lng);
				            i.putExtra("lang",getLanguageForGeoWiki());
		    				sendBroadcast(i);
		    				
		            }else{
		            	
		            	Intent intentfetch = new Intent(context, FetchGeoWiki_Service.class);
		                intentfetch.putExtra("lat", lat);
		                intentfetch.putExtra("lng", lng);
		                intentfetch.putExtra("lang",getLanguageForGeoWiki());
		                startService(intentfetch);
		            }
		            
		    }

		}
	    //determina lingua in uso e controlla che sia supportata dal servizio geolocalizzato
	    
	    private String getLanguageForGeoWiki(){
	    	// Narrows getLanguage to the twelve listed codes, falling back to "en": a resolved
	    	// "it" stays "it", a resolved "ko" becomes "en".
	    	String langinuse = getLanguage();
	    	String langsupported[] = new String[] {"en","de","fr","it","pl","es","ja","ru","nl","pt","sv","zh"};
	    	String lang = "en";
        	if (Arrays.asList(langsupported).contains(langinuse)) {
        		lang = langinuse;
		     }
	    	return lang;
	    }
	    
	    /**
	     * True when any network of type WIFI or MOBILE reports connected; type names are compared
	     * ignoring case, and any other type counts as offline.
	     */
	    public boolean areWeConnected() {
		    boolean WIFI = false;
		    boolean MOBILE = false;
		    Context context = getApplicationContext();
		    ConnectivityManager cm = (ConnectivityManager) getSystemService(context.CONNECTIVITY_SERVICE);
		    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		    for (NetworkInfo ni : netInfo) {
		        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
		            if (ni.isConnected())
		                WIFI = true;
		        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
		            if (ni.isConnected())
		                MOBILE = true;
		    }
		    return(WIFI||MOBILE);
		}
	    
    	public String getLanguage(){
        	// The device language is used only if R.array.language_url contains it, else "en"; a
        	// stored "lang" preference other than "auto" overrides both. E.g. device "fr" listed
        	// with "auto" gives "fr"; preference "de" gives "de".
        	String defaultlang ="en";
    		 String locale= Locale.getDefault().getLanguage();
     		String mioarray[] = getResources().getStringArray(R.array.language_url);
		     if(Arrays.asList(mioarray).contains(locale)) {
		    	 defaultlang=locale;
		     }	
        	 	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        	 	String lang = preferences.getString("lang", "auto");
        	 	if (lang.equals("auto")){
        	 		lang=defaultlang;
        	 	}
        	 	return lang;
        }
          
		/*
		 * NECESSARIO SE LA LOCALIZZAZIONE NON FOSSE DISPONIBILE
		 */
	    BroadcastReceiver receiveImpossible = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("total.wiki.location.NOLOCALIZATION_AVAILABLE")){
		    		// The no-data view also stops the service.
		    		fillNearMeWidget(false,0);

				}
			}
	    };
	    
		/*
		 * NECESSARIO SE NON FOSSE POSSIBILE LEGGERE SU GEOWIKI
		 
		 */
	    
	    BroadcastReceiver impossible_receiveGeoWiki = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("total.wiki.location.IMPOSSIBLEFETCH")){
		    		// Same handling as receiveImpossible: the no-data view, then stopSelf.
		    		fillNearMeWidget(false,0);

				}
			}
	    };
	    
	    /**
	     * Scans every running service for an exact full class name match and breaks on the first
	     * one, so true means some entry matched.
	     */
	    private boolean isMyServiceRunning(String nameclass) {
	  	   
	  	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	  	    boolean ismyserrunning = false;
	  	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	  	        if (nameclass.equals(service.service.getClassName())) {
	  	           
	  	            ismyserrunning  = true;
	  	            break;
	  	        }else{
	  	        	ismyserrunning = false;
	  	        }
	  	    }
	  	    return ismyserrunning;
	  	};
	  	
	  	public int getAppUsage(){
	  		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    		// Defaults to 0 when never written; rows are both stored and read back with this
    		// value.
    		return preferences.getInt("appusage", 0);
    	}
		
	  	@Override
	    public void onDestroy(){
	  	  Log.i(LOG,"destroy");
	  	   
	  	  //distruggi i receivers
	  	unregisterReceiver(receivelocation);
	  	  unregisterReceiver(receiveGeoWiki);
	  	  unregisterReceiver(receiveImpossible);
	  	  unregisterReceiver(impossible_receiveGeoWiki);
	  	  
	  	   
	  	   //spegni servizi
	      try{
			// Both helper services are stopped so no fetch or location work continues after this
			// service; failures are only printed.
			Intent fetchwiki = new Intent(getApplicationContext(), FetchGeoWiki_Service.class);
			stopService(fetchwiki);
	      }catch(Exception e){
	    	  e.printStackTrace();
	      }
			try{
				Intent geoloc = new Intent(getApplicationContext(), Geoloc_service2.class);
				stopService(geoloc);
			}catch (Exception e){
				e.printStackTrace();
			}

	      
	      
	      // geowikiDB is null if no start ever opened it.
	      if (geowikiDB!=null) geowikiDB.close();
	      super.onDestroy();
	  	   
	    }
	    	
	    	/*
	    	 * CUSTOM CLASSES and RESTORE RANKING ORDER
	    	 */
	    	
	    	public class RankingComparator implements Comparator<GeoWiki> {
	    		/**
	    		 * Compares p2 to p1 so higher rankings come first: for 4 and 10 it returns a
	    		 * positive value, placing 10 ahead.
	    		 */
	    		public int compare(GeoWiki p1, GeoWiki p2) {
	    		    return Integer.valueOf(p2.getRanking()).compareTo(Integer.valueOf(p1.getRanking()));
	    		    }
	    		}

		@Override
	    public void onCreate() {
		
			//inizializza le immagini
				 try{
		        // ImageLoader is a process-wide singleton, so it is configured only once. Defaults
		        // show the load drawable while fetching and noimage for empty URIs or failures,
		        // with a weak memory cache at 10 percent and a disc cache of 10*1024*1024 bytes or
		        // 50 files.
		        if (!ImageLoader.getInstance().isInited()){
		        	// UNIVERSAL IMAGE
					DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
					 .showStubImage(R.drawable.load)
					 .showImageForEmptyUri(R.drawable.noimage)
					 .showImageOnFail(R.drawable.noimage)
					 .cacheInMemory(true)
					 .cacheOnDisc(true)
					 .bitmapConfig(Bitmap.Config.RGB_565)
					 .build();
					ImageLoaderConfiguration config = new ImageLoaderConfiguration
				 			.Builder(getApplicationContext())
				 			.memoryCache(new WeakMemoryCache())
				 			.memoryCacheSizePercentage(10)
				 			.discCacheSize(10*1024*1024)
				 			.discCacheFileCount(50)
				 			.defaultDisplayImageOptions(defaultOptions)
				 			.build();
					ImageLoader.getInstance().init(config);
		        }
				 }catch(Exception e){
					 e.printStackTrace();
				 }
		     super.onCreate();
		}
	    	
	    	private int getWidgetPosition(){
	    		  SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    		// Returns 0 when the index was never written.
	    		int lastusedwidget = sp.getInt("geowidget_pos",0);
	    		return lastusedwidget;
	    	}
	    	
	    	private void resetWidgetPosition(){
          	  SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		  		SharedPreferences.Editor edit = sp.edit();
		  		edit.putInt("geowidget_pos",0);
		  		edit.commit();
		  	}
	    	
	    	/**
	    	 * commit is synchronous, so a following getWidgetPosition reads the new value.
	    	 */
	    	private void setWidgetPosition(int pos){
             	  SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
   		  		SharedPreferences.Editor edit = sp.edit();
   		  		edit.putInt("geowidget_pos",pos);
   		  		edit.commit();
	  	}
	    	
	    	
	    	/*
	    	 * CLASS IMAGE FROM WIKIPEDIA
	    	 */
	    	
	    	public void getImageFromWikipedia(RemoteViews image,String title,Integer widgetId,boolean reporturl,Integer idart){
	    		// Asks the pageimages API of the language from getLanguageForGeoWiki for a
	    		// 100-pixel thumbnail as XML. Spaces become underscores before encoding, so "Old
	    		// Town Hall" is sent as Old_Town_Hall. A null or empty title sets noimage on the
	    		// views and stops without pushing them.
	    		if (title!=null){ 
	    			if (title.length()>0){
	    		String langinuse = getLanguageForGeoWiki();
	    		String url2query = String.format("http://%s.wikipedia.org/w/api.php?action=query&prop=pageimages&titles=%s&piprop=thumbnail&pithumbsize=100&format=xml"
	    	    		, langinuse, Uri.encode(title.replace(" ", "_")));
	    	    	
		    		// The six arguments are read back by index in AsyncApiQuery, so their order
		    		// here must match.
		    		asyncApiQuery = (AsyncApiQuery) new AsyncApiQuery().execute(url2query,
		    				image,title,widgetId,reporturl,idart);
	    			}else{
	    				image.setImageViewResource(R.id.art_geo_image, R.drawable.noimage);
	    				stopSelf();
	    			}
	    		}
	    		else{
	    			image.setImageViewResource(R.id.art_geo_image, R.drawable.noimage);
	    			stopSelf();
	    		}
	    	}
	    	
	      //Async esecuzione query API
	    	public AsyncApiQuery asyncApiQuery;
	    	/**
	    	 * Downloads the API response off the main thread and passes the body, with the same
	    	 * widget arguments, to QueryParser.
	    	 */
	    	public class AsyncApiQuery extends AsyncTask<Object, Integer ,String>
	    	{
	    		private String TAG = "AsyncApiQuery";
	    		/**
	    		 * These fields are copied from the execute arguments in doInBackground and
	    		 * forwarded in onPostExecute.
	    		 */
	    		RemoteViews image = null;
	    		String title=null;
	    		Integer widgetid=0;
	    		Boolean report=null;
	    		Integer idart=0;
	    		
	    		@Override
	    		protected String doInBackground( Object... parameters )
	    		{
	    			// Indexes 0 to 5 are URL, views, title, widget id, report flag and article id.
	    			String url1 =((String) parameters[0]);
	    			image = (RemoteViews) parameters[1];
	    			title = (String) parameters[2];
	    			widgetid = (Integer) parameters[3];
	    			report = (Boolean) parameters[4];
	    			idart = (Integer) parameters[5];
	    			
	    			// Create Return String
	    			String streamtostring = null;
	    			
		    		URL requestURL = null;
		    		// Cancellation is checked before building the URL, before connecting and
		    		// before reading; each check stops the service and returns null.
		    		if(isCancelled()){
		        		stopSelf();
		        		return null;
		        	}else{
						try {
							requestURL = new URL(url1);
						} catch (MalformedURLException e1) {
							e1.printStackTrace();
			            	// Error URL
			            	stopSelf();
						}
		        	}
					
		            HttpURLConnection http = null;
		    		try {

		    			if(isCancelled()){
			        		stopSelf();
			        		return null;
			        	}else{
					        http = (HttpURLConnection)requestURL.openConnection();
					         
					        http.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
							http.setRequestProperty("Accept","*/*");
					        // Only the connect timeout is set, at 3000 ms.
					        http.setConnectTimeout(3000); 
			        	}
					} catch (Exception e2) {
						e2.printStackTrace();
						stopSelf();
					}
		           
		            // Get ResponseStream
	            	InputStream response = null;
					try {
						response = http.getInputStream();
					} catch (Exception e) {
						e.printStackTrace();
						//errore http
						stopSelf();
					}
			         
					if(isCancelled()){
		        		stopSelf();
		        		return null;
		        	}else{
					if(response!=null){
			        Writer writer = new StringWriter();
	
			        // The body is decoded as UTF-8 and copied 1024 characters at a time into a
			        // StringWriter; the stream is closed in finally whether reading succeeded or
			        // not.
			        char[] buffer = new char[1024];
		            try {
		                Reader reader = null;
						try {
							reader = new BufferedReader(
								new InputStreamReader(response, "UTF-8")
							);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
		                int n;
		                try {
							while ((n = reader.read(buffer)) != -1) {
							    writer.write(buffer, 0, n);
							}
						} catch (IOException e) {
							e.printStackTrace();
							stopSelf();
						}
		         } finally {
		            try {
						response.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
		         }
		         
		          streamtostring = writer.toString();
					}else{
						stopSelf();
				    }
					}
	    			try{
	    				// Disconnect errors, including a connection never opened, are only
	    				// printed.
	    				http.disconnect();
	    			}catch(Exception e){
	    				e.printStackTrace();
	    			}
	    			return streamtostring;
	    		}
	    		
	    		@Override
	    		protected void onPostExecute( String streamtostring )
	    		{
					Log.i(LOG,"onpostexecute:"+streamtostring);
					if (streamtostring!=null){
	    			// Runs on the main thread, where QueryParser is started. Bodies over 30
	    			// characters are parsed, shorter ones stop the service, and a body of exactly
	    			// 30 matches neither branch so nothing more runs.
	    			if (streamtostring.length()>30){
						//parse and inserisci url
	    				//crea new asyncronous class
	    				try{
	    					new QueryParser().execute(streamtostring,image,title,widgetid,report,idart);
	    					}catch(Exception e){
		    					e.printStackTrace();
		    				}
	    				Log.i(LOG,"stop loading asynk");
	    			}else if(streamtostring.length()<30){
	    				//null http response
	    				stopSelf();
	    				Log.i(LOG,"problems, string < 30");
	    			}						
					}else{
						Log.d(LOG,"nothing downloaded.");
						stopSelf();
					}
	    		}
	    		
	     }
	    	//parser handler
	    	public class QueryParser extends AsyncTask<Object, Void, Void>{
	    		  private String TAG = "Query Parser";
	    		  /**
	    		   * Filled by parseXML and read in onPostExecute for the image URL.
	    		   */
	    		  HandlerImageList handler;
	    		  RemoteViews image = null;
	      		  String title=null;
	      		  Integer widgetId=0;
	      		  Boolean report=null;
	    		  Integer articleid=0;
	    		 

	    		  @Override
	    		  protected void onPreExecute()
	    		  {
						  Log.i(LOG,"inizio parse");
	    		  }

	    		@Override
	    		protected Void doInBackground(Object... params) {
	    			//cerca il parametro string dentro al params
	    			String toparse = (String) params[0];
	    			// Same argument order as AsyncApiQuery, with the response body in place of the
	    			// URL.
	    			image = (RemoteViews) params[1];
	    			title = (String) params[2];
	    			widgetId = (Integer) params[3];
	    			report = (Boolean) params[4];
	    			articleid = (Integer) params[5];
	    			
	    			//creo il nuovo handler
		    		handler = new HandlerImageList();
		    		// Parser setup errors stop the service, but onPostExecute still runs and reads
		    		// the handler.
		    		try {
						//necessario propagare istanze handler
							handler = parseXML(toparse,handler);
					
					}  catch (ParserConfigurationException e) {
						// Fehlerausgabe
						e.printStackTrace();
						stopSelf();
					} catch (SAXException e) {
						// Fehlerausgabe
						e.printStackTrace();
						stopSelf();
					}

	    		return null;
	    		}

	    		   protected void onPostExecute (Void unused)
	    		   {
	    		    // A found URL is saved to the database for this article and language before
	    		    // the image is loaded.
	    		    String imageUrl = handler.getImageUrl();
	    		    try{
	    		    String urldecoded = imageUrl;
	    		    if (urldecoded!=null){
	    		    	if (urldecoded.length()>0){
	    		    		geowikiDB.updateGeowikiUrlImage(articleid,urldecoded,getLanguageForGeoWiki());
	    		    		DisplayImageOptions options1 = new DisplayImageOptions.Builder()
      				  		.showStubImage(R.drawable.load)
      				  		.cacheInMemory(false)
      				  		.cacheOnDisc(true)
      				  		.bitmapConfig(Bitmap.Config.RGB_565)
      				  		.build();
				    		// On success the bitmap is pushed and, when report is true, the URL is
				    		// sent with language and article id by AsyncReportUrl, whose
				    		// completion stops the service. getImageFromWikipedia always passes
				    		// true in the calls shown.
				    		ImageLoader.getInstance().loadImage(urldecoded, new ImageLoadingListener(){
				    		    	//ogni ricerca puo' avere una cancellazione
				    		    	@Override
				    		    	public void onLoadingStarted(String arg0, View arg1) {
				    		    	}
				    		    	@Override
				    		    	public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
				    		    		image.setImageViewResource(R.id.art_geo_image, R.drawable.noimage);
				    		    			appWidgetManager.updateAppWidget(widgetId, image);
				    		    		Log.d("DisplayItemurlmimage", arg2.toString());
				    		    		stopSelf();
				    		    	}
				    		    	@Override
				    		    	public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
				    		    	    	image.setImageViewBitmap(R.id.art_geo_image, arg2);
				    		    			appWidgetManager.updateAppWidget(widgetId, image);

				    		    		//segnala l'url dell'immagine
				    		    			if (urldecoded!=null && report){
				    		    				String update = String.format("http://geo.example/maps/inserturlimage.php?iso=%s&id=%s&url=%s",
				    		    						getLanguageForGeoWiki(),articleid,Uri.encode(urldecoded));
				    		    				asyncreport = (AsyncReportUrl) new AsyncReportUrl().execute(update);
				    		    			}else{
				    		    				stopSelf();
				    		    			}

				    		    	}
				    		    	@Override
				    		    	public void onLoadingCancelled(String arg0, View arg1) {
				    		    		
				    		    	}
				    		});
				    		
	    		    	}else{
	    		    		// An empty URL, like a null one below, shows noimage and stops.
	    		    		image.setImageViewResource(R.id.art_geo_image, R.drawable.noimage);
	    		    		appWidgetManager.updateAppWidget(widgetId, image);
            		    	stopSelf();
	    		    	}
	    		    }else{
    		    		image.setImageViewResource(R.id.art_geo_image, R.drawable.noimage);
    		    		appWidgetManager.updateAppWidget(widgetId, image);
        		    	stopSelf();
    		    	}
	    		    }catch(Exception e) {
	    		    	// Any exception here, e.g. from the database update, is only printed and
	    		    	// no stopSelf is reached on this path.
	    		    	e.printStackTrace();
	    		    }
	    		    	}
	    		
	    	}
	    	
	    	/**
	    	 * Builds a SAX reader, turns off external general and parameter entities so such
	    	 * references are not loaded from outside, and feeds the string to the given handler. A
	    	 * reader refusing those features, or a parse error, is only printed and the same
	    	 * handler is returned with whatever it collected.
	    	 */
	    	public HandlerImageList parseXML(String stream, HandlerImageList handler) 
	  			  throws ParserConfigurationException, SAXException
	  			  {
	  				//SAX Parser Factory erzeugen
	  				SAXParserFactory spf = SAXParserFactory.newInstance();
	  				
	  				//SAX Parser aus der Factory erzeugen
	  				SAXParser sp = spf.newSAXParser();
	  				
	  				//XML Reader vom SAX Parser holen
	  				XMLReader xr = sp.getXMLReader();
	  				
	  				//externe Entities deaktivieren
	  				try{
	  				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	  				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	  				}catch(Exception e){
	  					e.printStackTrace();
	  				}
	  				
	  				//ContentHandler am XML Reader registrieren
	  				xr.setContentHandler(handler);
	  				
	  				//XML Reader starten
	  				//Stream / Reader -> InputSource 
	  				try{
	  				xr.parse(new InputSource(new StringReader(stream)));
	  				}catch(Exception e){
	  					e.printStackTrace();
	  				}
	  				
	  				return handler;
	  			  }
	    	
	    	//report service
	    	public AsyncReportUrl asyncreport;
	    	/**
	    	 * Sends the report request through AsyncDBQuery; the response string is ignored and
	    	 * completion stops the service.
	    	 */
	    	public class AsyncReportUrl extends AsyncDBQuery
	    	{
	    		private String TAG = "AsyncReportUrl";
	    		

	    		@Override
	    		protected void onPostExecute( String streamtostring )
	    		{
					Log.i(LOG,"url sent!");
					stopSelf();
	    		}
	    		
	     }
	    	
}
