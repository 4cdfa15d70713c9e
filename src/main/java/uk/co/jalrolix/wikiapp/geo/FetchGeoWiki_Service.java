/*
 * Runs a background service that, given a position and a language, answers with a list of nearby
 * geo-located wiki articles. It takes the list from a local database when enough cached points lie
 * around the position, and otherwise downloads it from the server as XML. Requests arrive as start
 * intents or as UPDATE/CANCEL broadcasts, and all of them go through handleIntent. The download
 * result feeds QueryParser, whose output is stored in the database with the request position and
 * broadcast as GEOLOCFETCHSTART_INTENT under "listgeoitems". Download and parse failures broadcast
 * IMPOSSIBLEFETCH_INTENT instead, and the fields lat, lng, langGeo and list hold the latest
 * request and are shared by the tasks. A separate task type queries a hotel API by position and
 * fills its own list.
 */
package uk.co.jalrolix.wikiapp.geo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import uk.co.jalrolix.tools.AsyncDBQuery;

public class FetchGeoWiki_Service extends Service {

	public static final String SERVER = "http://geo.poiserver.example/maps/poinearme_wikitotal.php";
	public static final String GEOLOCFETCHSTART_INTENT = "total.wiki.location.FETCHDATASTART";
	public static final String IMPOSSIBLEFETCH_INTENT = "total.wiki.location.IMPOSSIBLEFETCH";
	public static final String UPDATE_GEOWIKIS = "total.wiki.location.UPDATE_PIPPOLI";
	public static final String CANCEL_GEOWIKIS = "total.wiki.location.CANCEL_PIPPOLI";
	/**
	 * Kept so that an intent carrying "cancel" can stop the running download.
	 */
	public AsyncQuery asyncQuery;
	
	private FetchHotelsAsync asyncHotel;

	/**
	 * Result of the latest request; each handleIntent call replaces it, and QueryParser overwrites
	 * it with the parsed points.
	 */
	ArrayList<GeoWiki> list;

	boolean logs = true;

	/**
	 * Position of the latest request; QueryParser reads these when storing rows, so they become
	 * the reference position saved with each downloaded point.
	 */
	double lat = 0;
	double lng = 0;



	/**
	 * Language ISO code sent to the server and stored with each row; see getLangIso.
	 */
	String langGeo = "";

	InternalDbGeowiki geowikiDB = null;

	private Context mCtx = this;

	/**
	 * Prevents the two receivers from being registered again on repeated start commands.
	 */
	private boolean receiversRegistered = false;


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (!receiversRegistered) {
			registerReceiver(this.receiveUpdateGeoWikis, new IntentFilter(UPDATE_GEOWIKIS));
			registerReceiver(this.receiveCancelGeoWikis, new IntentFilter(CANCEL_GEOWIKIS));
			receiversRegistered = true;
		}

		// The database is opened lazily and kept open; handleIntent and QueryParser repeat the
		// same null check before using it.
		if (geowikiDB == null) {
			geowikiDB = new InternalDbGeowiki(mCtx);
			geowikiDB.open();
		}

		handleIntent(intent);

		// START_STICKY lets the system restart the service with a null intent, which handleIntent
		// ignores.
		return Service.START_STICKY;
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Routes this older entry point to the same handling as onStartCommand.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		handleIntent(intent);
	}

	/**
	 * Handles three cases by extras: lat, lng and lang together trigger a lookup; otherwise a
	 * "geowiki" extra is echoed back as the result list, and a "cancel" extra stops the pending
	 * download. The last two are checked independently, so one intent may do both.
	 */
	public void handleIntent(Intent intent) {
		list = new ArrayList<GeoWiki>();

		if(intent != null)
		{

			if(intent.hasExtra("lat") && intent.hasExtra("lng") && intent.hasExtra("lang")) {



				langGeo = intent.getStringExtra("lang");



					if(geowikiDB == null)
					{
						geowikiDB = new InternalDbGeowiki(mCtx);
						geowikiDB.open();
					}
					lat = intent.getDoubleExtra("lat", 0);
					lng = intent.getDoubleExtra("lng", 0);

					// An empty list means the cache does not cover this position well enough, so
					// the server must be queried.
					list = checkIfDownloadGeowikis(lat, lng, langGeo, geowikiDB, list);

					if(list.size() == 0)
					{

						// For lat 51.5, lng -0.12 and lang "en" this gives
						// ?long=-0.12&lat=51.5&iso=en; longitude comes first.
						String url = SERVER +"?long=" + String.valueOf(lng) + "&lat=" +
								String.valueOf(lat) + "&iso=" + langGeo;
						asyncQuery = (AsyncQuery) new AsyncQuery().execute(url);
					}
					else
					{
						// Cached points are sent straight back, with no network call.
						Intent i = new Intent();
						i.setAction(GEOLOCFETCHSTART_INTENT);
						i.putParcelableArrayListExtra("listgeoitems", list);
						sendBroadcast(i);
					}

			} 
			else {

				if(intent.hasExtra("geowiki")) {
					// A list supplied by the caller is broadcast under the same action and key as
					// a fresh result.
					ArrayList<GeoWiki> geosaved = intent.getExtras().getParcelableArrayList("geowiki");


					Intent i = new Intent();
					i.setAction(GEOLOCFETCHSTART_INTENT);
					i.putParcelableArrayListExtra("listgeoitems", geosaved);
					sendBroadcast(i);
				}

				if(intent.hasExtra("cancel"))
				{
					if(asyncQuery != null)
					{
						try
						{
							// cancel(true) may interrupt the download thread, and a cancelled
							// AsyncTask does not run onPostExecute, so no result or failure
							// broadcast follows.
							asyncQuery.cancel(true);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {

		unregisterReceiver(this.receiveUpdateGeoWikis);
		unregisterReceiver(this.receiveCancelGeoWikis);

		super.onDestroy();
	}

	/**
	 * Both receivers delegate to handleIntent, so UPDATE and CANCEL broadcasts are told apart only
	 * by their extras, not by their action.
	 */
	BroadcastReceiver receiveUpdateGeoWikis = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			handleIntent(intent);

		}
	};

	BroadcastReceiver receiveCancelGeoWikis = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			handleIntent(intent);

		}
	};




	/**
	 * Parses the downloaded XML off the main thread with a SAX handler. Back on the main thread,
	 * it caches the parsed points and broadcasts them.
	 */
	public class QueryParser extends AsyncTask<String, Void, Void> {

		private String TAG = "Query Parser";

		private HandlerGeoWiki handler = null;

		/**
		 * Set by any parse failure so that onPostExecute skips storing and broadcasting, because
		 * the failure broadcast has already been sent.
		 */
		private boolean failed = false;

		protected void onPreExecute() {
			if(logs)
				Log.i(TAG, "inizio parse");
		}

		@Override
		protected Void doInBackground(String... params) {
			try {

				parseXML(params[0]);
			}
			catch (ParserConfigurationException e) {
				e.printStackTrace();
				failed = true;
				// Notifies receivers that something went bad
				sendinfoBroadcast(IMPOSSIBLEFETCH_INTENT);
			} catch (SAXException e) {
				e.printStackTrace();
				failed = true;

				// Notifies receivers that something went bad
				sendinfoBroadcast(IMPOSSIBLEFETCH_INTENT);
			}
			return null;
		}



		protected void onPostExecute(Void v) {
			if (failed)
				return;
			// Replaces the service's shared list with the parsed points.
			list =  handler.getListGeoWiki();
			handler.getGeoWikiCount();


			if(geowikiDB == null)
			{
				geowikiDB = new InternalDbGeowiki(mCtx);
				geowikiDB.open();
			}

			try {
				// Rows are stored with the service's current lat/lng, the position of the latest
				// request, which checkIfDownloadGeowikis later uses as its reference point.
				insertGeowikiInDb(list, lat, lng, geowikiDB);
			} catch (Exception e) {
				e.printStackTrace();
			}

			Intent i = new Intent();
			i.setAction(GEOLOCFETCHSTART_INTENT);
			// Set the list of GeoObjects
			i.putParcelableArrayListExtra("listgeoitems", list);


			sendBroadcast(i);
		}	


		public void parseXML(String stream) throws ParserConfigurationException, SAXException {
			SAXParserFactory spf = SAXParserFactory.newInstance();	
			SAXParser sp = spf.newSAXParser();	
			XMLReader xr = sp.getXMLReader();
			// Create the Handler to handle each of the XML tags.
			handler = new HandlerGeoWiki();		
			xr.setContentHandler(handler);
			try {
				// Parse errors are caught here rather than thrown, so the SAXException branch in
				// doInBackground covers only parser creation.
				xr.parse(new InputSource(new StringReader(stream)));
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
				// Notifies receivers that something went bad
				sendinfoBroadcast(IMPOSSIBLEFETCH_INTENT);

			}
		}
	}

	/**
	 * Insert the list of GeoWiki data in sqlite db (already instantiated)
	 * @param lista
	 * @param poslat
	 * @param poslng
	 * @param db
	 */

	public void insertGeowikiInDb(ArrayList<GeoWiki> lista, Double poslat, Double poslng, InternalDbGeowiki db)	{
		
		// Stores nothing when the database or the list is null, or when the list is empty.
		if(db != null && lista != null) {
			if(lista.size() > 0)
			{
				for (GeoWiki g : lista)	
				{
					// Each point is stored with its distance in metres from the request position,
					// together with that position itself.
					Float distance = calculateDistance(g.getLat(),g.getLng(),poslat, poslng);
					
					db.insertGeowiki(g.getIdArticle(), g.getName(), g.getLat(), g.getLng(), 
							g.getRanking(), g.getArticle(),g.getUrlImage(), getLangIso(), poslat, poslng, distance);
				}			
			}
		}

	}

	/**
	 * Calculates the distance between two different geo points
	 * with latitude and longitude
	 */

	public float calculateDistance( 
			double startLatitude,
			double startLongitude, 
			double endLatitude, 
			double endLongitude) {

		// distanceBetween writes the distance in metres to element 0 and bearings to later
		// elements, so the array needs at least one slot; on an exception the result stays 0.
		float retval = 0;
		float[] distance = new float[5];
		try
		{

			Location.distanceBetween(startLatitude, startLongitude,
					endLatitude, endLongitude, distance);
			retval = distance[0];

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return retval;
	}


	/**
	 * Sends a broadcast carrying only the given action, used here for failure notices.
	 */
	protected void sendinfoBroadcast(String intent) {

		Intent i = new Intent();
		i.setAction(intent);
		sendBroadcast(i);
	}

	/**
	 * return the string of the iso of the preferred language
	 */

	private String getLangIso() {
		// Returns an empty string when langGeo is null or empty.
		String retval = "";
		if(langGeo != null)
		{
			if(langGeo.length() > 0)
				retval = langGeo;
		}
		return retval;
	}

	/**
	 * Check if we need to do a request on the server, or if we have the geowikipoints in db.
	 * return: Real list of listp used in activity, if == 0 we have to do a request.
	 * @param latloc2 : current latitude
	 * @param lngloc2 : current longitude
	 * @param lang : language 
	 * @param db : geowiki db created by insertGeowikiInDb
	 * @param pointlist : list of listp we have to fill
	 * @return listp we are ready to display.
	 */
	public ArrayList<GeoWiki> checkIfDownloadGeowikis(Double latloc2, Double lngloc2, String lang, InternalDbGeowiki db, ArrayList<GeoWiki> pointlist) {

		Cursor emi = null;
		Double latloc1 = null;
		Double lngloc1 = null;

		try
		{
			// The "10" argument is passed through as given; a failing query leaves the cursor null
			// and pointlist unchanged.
			emi = db.fetchGeowikisByProximity(latloc2, lngloc2, "10", lang);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		if(emi != null) {

			if (emi.moveToFirst()) {

				// get the first one - our reference point
				try {
					// poslat/poslng hold the request position saved by insertGeowikiInDb, and the
					// first row's values become the reference point loc1. A bad number leaves loc1
					// null, which keeps the list as loaded.
					latloc1 = Double.valueOf(emi.getString(emi.getColumnIndex("poslat")));
					lngloc1 = Double.valueOf(emi.getString(emi.getColumnIndex("poslng")));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				// Every returned row is appended to pointlist, which handleIntent passes in empty.
				do {

					String idart = emi.getString(emi.getColumnIndexOrThrow("idarticle"));
					String name = emi.getString(emi.getColumnIndex("name"));
					String lat = emi.getString(emi.getColumnIndex("lat"));
					String lng = emi.getString(emi.getColumnIndex("lng"));
					String rank = emi.getString(emi.getColumnIndexOrThrow("rank"));
					String abs = emi.getString(emi.getColumnIndex("abs"));
					String urlimage = emi.getString(emi.getColumnIndex("urlimage"));

					GeoWiki g = new GeoWiki(idart, name, lat, lng, rank,abs,urlimage);
					pointlist.add(g);

				} while (emi.moveToNext());
			}
			emi.close();
		}

		// Counts cached points that lie farther from loc1 than the current position does; fewer
		// than 5 means little cached data lies beyond the user, so the list is cleared to force a
		// download. For example, moving 2000 m from loc1 with points at 500, 1500, 2500 and 3000 m
		// gives a count of 2, so the list is cleared.
		if(pointlist.size() > 0 && latloc1 != null)
		{

			//For each of the query point positions we get the distancepointloc1
			int count = 0;
			ArrayList<Float> distancepointloc1 = new ArrayList<Float>();
			Float distloc1loc2 = calculateDistance(latloc1, lngloc1, latloc2, lngloc2);

			for (GeoWiki d : pointlist) {
				distancepointloc1.add(calculateDistance(latloc1, lngloc1, d.getLat(), d.getLng()));
			}

			for (Float x : distancepointloc1) {
				if(x > distloc1loc2)
					count++;
			}

			if(count < 5)
			{
				pointlist.clear();
			}
		}

		return pointlist;
	}

	/** Async Query Task class */

	public class AsyncQuery extends AsyncDBQuery {

		private String TAG = "AsyncDBQuery";

		/**
		 * Receives the downloaded text. A result of 30 characters or fewer is treated as a failure
		 * rather than parsed.
		 */
		@Override
		protected void onPostExecute(String streamtostring) {


            if (logs)
                Log.i(TAG, "onpostexecute:" + streamtostring);
			if (streamtostring != null) {
				if (streamtostring.length() > 30) {
					// Escape every & before handing the text to the XML parser
					streamtostring = streamtostring.replace("&", "&amp;");
					// Parsing runs in a further task, so the points are stored and broadcast
					// later, from QueryParser.onPostExecute.
					new QueryParser().execute(streamtostring);
					if (logs)
						Log.i(TAG, "stop loading asynk");

				} else if (streamtostring.length() <= 30) {
					if (logs)
						Log.i(TAG, "problems, string < 30");
					// Notifies receivers that something went bad
					sendinfoBroadcast(IMPOSSIBLEFETCH_INTENT);
				}
			}else {
					if (logs)
						Log.d(TAG, "nothing downloaded.");
				// A null result means nothing was downloaded and is reported as a failure.
				sendinfoBroadcast(IMPOSSIBLEFETCH_INTENT);
			}

		}
	}

	/**
	 * Fetches hotels around a position given as two Float params, latitude first and then
	 * longitude, into items, which stays inside this task.
	 */
	private class FetchHotelsAsync extends AsyncTask<Float, Void, Void> {

		private String TAG = "FetchHotelsAsync";
		ArrayList<HotelObject> items;

		@Override
		protected Void doInBackground(Float... params) {

			items = new ArrayList<HotelObject>();

			// If the task is cancelled before it starts, items stays empty.
			if (!this.isCancelled()) {
				 populateListFromHotelJSON(params[0], params[1], items);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			items.size();

			super.onPostExecute(result);

		}

		/**
		 * Populate the attribute definition from JSON pulled from the callback
		 * API
		 * 
		 * @param s
		 *            the search text
		 * @param items
		 *            is the list of hotel item models
		 */
		public void populateListFromSearchJSON(String s, List<HotelObject> items) {

			String sandbox = "http://sandbox.hotelscombined.com/api/mobile/1.0/search/full?apiKey=YOUR_HOTELSCOMBINED_API_KEY";

			Uri uri = Uri.parse(sandbox);
			Uri.Builder ub = uri.buildUpon();
			ub.appendQueryParameter("search", s);
			String requestUrl = ub.build().toString();

			// Masks the apiKey before logging: the regex replaces everything after apiKey= up to
			// the next & with ***.
			Log.d(TAG, requestUrl.replaceAll("apiKey=[^&]*", "apiKey=***"));

			URL url = null;
			try {
				url = new URL(requestUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			try {
				DocumentBuilderFactory.newInstance().newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}

			InputStream inputstream = null;
			boolean checkopenstream = true;

			try {
				inputstream = url.openStream();

			} catch (IOException e) {
				e.printStackTrace();
				checkopenstream = false;
			}

			// Reads consecutive top-level JSON values; each must be an object with the listed
			// keys, and a missing key or a wrong type throws JSONException, which ends the loop.
			if (checkopenstream) {

				JSONTokener jt = new JSONTokener(decodeStream(inputstream));

				Object object;
				try {
					object = jt.nextValue();

					while (object != null) {

						JSONObject results = (JSONObject) object;

						results.getString("name");
						results.getString("id");
						results.getInt("type");
						results.getString("typeName");
						results.getString("placeName");
						results.getInt("hotelCount");

						
						object = jt.nextValue();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Reads the whole stream as UTF-8 in 1024-char chunks and closes the stream in the finally
		 * block. It returns null for a null stream, and after a read error it returns whatever was
		 * read before it.
		 */
		private String decodeStream(InputStream response) {

			String streamtostring = null;
			if (response != null) {

				Writer writer = new StringWriter();

				char[] buffer = new char[1024];
				try {
					Reader reader = null;

					try {
						reader = new BufferedReader(new InputStreamReader(
								response, "UTF-8"));
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}

					int n;
					try {
						while ((n = reader.read(buffer)) != -1) {
							writer.write(buffer, 0, n);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} finally {
					try {
						response.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				streamtostring = writer.toString();
			}

			return streamtostring;
		}

		/**
		 * Populate the list of hotels around the given position from the
		 * JSON pulled from the hotels API
		 * 
		 * @param items
		 *            is the list of hotel item models
		 */
		public void populateListFromHotelJSON(Float lat, Float lng,
				List<HotelObject> items) {

			String sandbox = "http://sandbox.hotelscombined.com/api/mobile/1.0/hotels?";

			Uri uri = Uri.parse(sandbox);
			Uri.Builder ub = uri.buildUpon();
			ub.appendQueryParameter("destination",
					String.format("latlon:%.4f,%.4f", lat, lng));

			Date cDate = new Date();
			String today = new SimpleDateFormat("yyyy-MM-dd").format(cDate);
			// Checkout is 86400000 ms (24 hours) after now, so the request covers one night.
			String tomorrow = new SimpleDateFormat("yyyy-MM-dd")
					.format(new Date(System.currentTimeMillis() + 86400000));

			ub.appendQueryParameter("checkin", today);
			ub.appendQueryParameter("checkout", tomorrow);
			ub.appendQueryParameter("rooms", "1");
			ub.appendQueryParameter("apiKey",
					"YOUR_HOTELSCOMBINED_API_KEY");
			ub.appendQueryParameter("sessionID", "demo");

			String requestUrl = ub.build().toString();

			Log.d(TAG, requestUrl.replaceAll("apiKey=[^&]*", "apiKey=***"));

			URL url = null;
			// isCancelled is checked before building the URL, before opening the stream and before
			// parsing, so a cancel stops the work at the next of these points.
			if (!this.isCancelled()) {
				try {
					url = new URL(requestUrl);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}

				try {
					DocumentBuilderFactory.newInstance().newDocumentBuilder();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}

				InputStream inputstream = null;
				boolean checkopenstream = true;
				if (!this.isCancelled()) {

					try {
						inputstream = url.openStream();

					} catch (IOException e) {
						e.printStackTrace();
						checkopenstream = false;
					}

					if (checkopenstream && !this.isCancelled()) {
						JSONTokener jt = new JSONTokener(
								decodeStream(inputstream));

						Object object;
						try {
							object = jt.nextValue();

							while (object != null) {

								JSONObject results = (JSONObject) object;

								// Each top-level object must hold a "results" array; each hotel's
								// name, address, coordinates and starRating become a HotelObject,
								// and a JSONException ends parsing while keeping the hotels added
								// so far.
								JSONArray hotels = results
										.getJSONArray("results");

								for (int i = 0; i < hotels.length(); i++) {
									JSONObject obj = (JSONObject) hotels.get(i);
									String name = (String) obj.get("name");
									String address = (String) obj
											.get("address");

									Double hlat = (Double) obj.get("latitude");

									Double hlng = (Double) obj.get("longitude");

									int stars = (Integer) obj.get("starRating");
									Log.d(TAG, "name " + name + " address "
											+ address);

									items.add(new HotelObject(name, hlat
											.floatValue(), hlng.floatValue(),
											"", stars, address));

								}
								object = jt.nextValue();
							}
						} catch (JSONException je) {

						}
					}
				}
			}
		}

	}

}
