/*
 * Obtains a position fix from the network provider and broadcasts it, as an Android service that
 * is both started and bound. Each start command registers a receiver for the force-update action
 * and resets the fix history. When the start intent is non-null, it also requests network updates,
 * or broadcasts the no-localization action if they are unavailable. Fixes reach onLocationChanged
 * through lsNetwork, which stores each one in ListLoc, stops updates and broadcasts latitude,
 * longitude, accuracy and the fix count. Bound clients read the latest stored fix through
 * getLocalizationIntent, and onDestroy unregisters the listener and the receiver.
 */
package uk.co.jalrolix.wikiapp.geo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

public class Geoloc_service2 extends Service {

	private String TAG="Geoloc service 2";
	public LocationManager locationManager;
	boolean updatesremoved = false;
    public static final String GEOLOCSTART_INTENT = "total.wiki.location.LOCATION";
    public static final String GEOLOCSTOP_INTENT = "total.wiki.location.STOPLOCATION";
    public static final String GEOLOCLASTKNOW_INTENT = "total.wiki.location.LASTKNOW_LOCATION";
    public static final String GEOLOCIMPOSSIBLE_INTENT = "total.wiki.location.NOLOCALIZATION_AVAILABLE";
    public static final String FORCE_UPDATE_LOCATION = "total.wiki.location.FORCE_UPDATE_LOCATION";
    private IntentFilter mIntentFilterForceUpdateLocation;
    ArrayList<Location> ListLoc;
    private int updatesForNetwork = 0;
    ArrayList<GeoWiki> geo;
    protected boolean logs = true;
	private Intent saveIntent;
	
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		handleIntent(i);
		// The value 1 makes the system recreate the service after it is killed, and such a restart
		// delivers a null intent, which handleIntent treats as no location request.
		return 1; //START_STICKY
	}
	
	@Override
    public void onStart(Intent intent, int startId) {
        handleIntent(intent);
    }
	
	public void handleIntent(Intent intent)
	{
		 mIntentFilterForceUpdateLocation = new IntentFilter();
	     mIntentFilterForceUpdateLocation.addAction(FORCE_UPDATE_LOCATION);
	     registerReceiver(mReceiverStartLocationUpdates, mIntentFilterForceUpdateLocation);
		 locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		 // The history is replaced on every start, so numloc restarts from 1 and
		 // getLocalizationIntent returns null until a new fix arrives.
		 ListLoc= new ArrayList<Location>();
	
		 if(intent!=null)
		 {
			 updateLocation(locationManager);
		 }
	}
	
	private void updateLocation(LocationManager mylocm)
	{
		boolean netEnabled = false;
		netEnabled = mylocm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		// An enabled provider is not enough: with no connected Wi-Fi or mobile network the request
		// is skipped and the impossible action is broadcast instead.
		if(!haveNetworkConnection())
			netEnabled = false;
				
		//If network is enabled
		if(netEnabled)
		{
			// Updates come at most every 60000 ms or 200 m; the forced path in the receiver asks
			// for 3000 ms instead.
			mylocm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 200, lsNetwork);	
			Log.d(TAG, "Update via NETWORK");
		}
		else
		{
			Log.d(TAG, "no localization possible");
			Intent i = new Intent();
			i.setAction(GEOLOCIMPOSSIBLE_INTENT);
			sendBroadcast(i);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "Why do I die?");
		
		try
		{
			// locationManager is only assigned in handleIntent and the receiver may never have
			// been registered, so each removal sits in its own try block to let the other still
			// run.
			locationManager.removeUpdates(lsNetwork);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try	{
        unregisterReceiver(mReceiverStartLocationUpdates);
		} catch (Exception e) {
        e.printStackTrace();
	}
		
		super.onDestroy();
	}
	
	/**
	 * Broadcasts the same action as a real fix but marks provider as "saved" and sends no numloc
	 * extra.
	 */
	private void rotatemap(double lat, double lng, float acc)
	{
		Intent i = new Intent(); 
		i.setAction(GEOLOCSTART_INTENT);
		i.putExtra("lat", lat);
		i.putExtra("lng", lng);
		i.putExtra("acc", acc);
		i.putExtra("provider", "saved");
		sendBroadcast(i);
	}

    public void onLocationChanged(Location location)
    {   	
		if(logs)
			Log.d(TAG, "New location detected");
    	
	    if (location!=null)
		{
	    	// Every non-null fix is kept, so the list grows until the next start command replaces
	    	// it.
	    	ListLoc.add(location);
	    	
			String provider = location.getProvider();
			trackEvent("Geoloc_service2", location.getProvider(), String.format("%.4f,%.4f", location.getLatitude(), location.getLongitude()), 0L);

				// For network fixes, accuracy under 1500 m stops updates and sets updatesremoved.
				// Otherwise the first update stops them: a 2000 m fix moves the counter from 0 to
				// 1, the check on 155 passes, and the counter returns to 0.
				if ((provider.equals(LocationManager.NETWORK_PROVIDER)))
				{
					updatesForNetwork=updatesForNetwork+1;
					
					if(logs)
						Log.d(TAG, "update via NETWORK "+Integer.toString(updatesForNetwork));
					
					if(location.hasAccuracy())
					{
						//Very standard accuracy no care of number
						if(location.getAccuracy() < 1500)
						{
							updatesForNetwork=0;
							locationManager.removeUpdates(lsNetwork);
							updatesremoved = true;
						}
						//Very Bad accuracy only 1 update
						else
						{
							if(updatesForNetwork == 1)
							{
								updatesForNetwork = 0;
								locationManager.removeUpdates(lsNetwork);
							}
						}
					}
					//Very Bad accuracy only 1 update
					else
					{
						if(updatesForNetwork == 1)
						{
							updatesForNetwork = 0;
							locationManager.removeUpdates(lsNetwork);
						}
					}    				
				}
				
				Intent i = new Intent(); 
				i.setAction(GEOLOCSTART_INTENT);
				i.putExtra("lat", location.getLatitude());
				i.putExtra("lng", location.getLongitude());
				i.putExtra("acc", location.getAccuracy());
				i.putExtra("numloc", ListLoc.size());
				sendBroadcast(i);
				// The listener is removed after every broadcast fix whatever branch ran, so
				// another fix needs a new request from updateLocation or the force-update
				// receiver.
				locationManager.removeUpdates(lsNetwork);
			}
    }


	/**
	 * Only position callbacks are forwarded; provider status changes are ignored.
	 */
	public LocationListener lsNetwork = new LocationListener() {
			public void onLocationChanged(Location location) {
				Geoloc_service2.this.onLocationChanged(location);
			}
			public void onProviderDisabled(String provider) {}
			public void onProviderEnabled(String provider) {}
			public void onStatusChanged(String provider, int status, Bundle extras) {}
		};

		
		
		BroadcastReceiver mReceiverStartLocationUpdates = new BroadcastReceiver() 
		{
		    @Override
		    public void onReceive(Context context, Intent intent)
		    {
	
		    	if(logs) Log.d(TAG, "receive request to update location");
				// Unlike updateLocation, this path skips the connectivity check and broadcasts
				// nothing when the provider is off.
				boolean netEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				
				//If network is enabled
				if(netEnabled)
				{
					//Force update
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 200, lsNetwork);
				}
				
		    }
		};
		

    private boolean haveNetworkConnection() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();

        // Types are matched by name ignoring case; any connected WIFI or MOBILE entry makes the
        // result true, and other types are ignored.
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
    }
		
		
		private final IBinder mBinder = new LocalBinder();
		
		@Override
		public IBinder onBind(Intent arg0) 
		{
			return mBinder;
		}
		
		/**
		 * Local binder for IBinder.
		 */
		public class LocalBinder extends Binder 
		{
			/**
			 * Gives in-process clients the running service so they can call getLocalizationIntent
			 * directly.
			 */
			public Geoloc_service2 getService() 
			{
				return Geoloc_service2.this;
			}
		}
		
		/**
		 * Returns null if no fix was stored since the last start. Otherwise it returns an intent
		 * with no action carrying the newest fix, so after three fixes it holds the third with
		 * numloc 3.
		 */
		public Intent getLocalizationIntent()
		{
			Intent i = null;

			if(ListLoc != null)
			{
				if(ListLoc.size() > 0)
				{
					Location loc = ListLoc.get(ListLoc.size()-1);

			        i = new Intent();
			        i.putExtra("lat", loc.getLatitude());
			        i.putExtra("lng", loc.getLongitude());
			        i.putExtra("acc", loc.getAccuracy());
			        i.putExtra("numloc", ListLoc.size());
				}
			}
			
			return i;
		}
		
		public void trackView(String viewLabel) {
		}

		/**
		 * The body is empty, so the call from onLocationChanged has no effect.
		 */
		public void trackEvent(String category, String action, String label, Long value)
		{	
		}

}
