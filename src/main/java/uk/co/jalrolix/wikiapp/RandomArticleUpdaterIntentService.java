/*
 * Runs as a started Android service that fills a local store of random wiki article intros. An
 * intent with a "fetch" extra, delivered directly or through the START_RAT broadcast, picks the
 * language and batch size and queries the MediaWiki API for random main-namespace pages. RALParser
 * parses that list, and all returned ids are then requested in one intro-extract query. MRAParser
 * parses that response and saves each intro through rah. The list query is kept in RAL and every
 * intro query in RAT so that an intent with a "cancel" extra can cancel them; parsers already
 * running are not cancelled.
 */
package uk.co.jalrolix.wikiapp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import uk.co.jalrolix.tools.AsyncDBQuery;

public class RandomArticleUpdaterIntentService extends Service {

	private String TAG = "RandomArticleUpdaterIntentService";

    /**
     * Broadcast action sent when an insert succeeds into a language whose stored count was zero
     * just before.
     */
    public static String AT_LEAST_ONE_ITEM_IN_RANDOM_ARTICLE_DB =
            "uk.co.jalrolix.wikiapp.at_least_one_item_in_random_article_db";
	/**
	 * Both actions are registered in onCreate and both receivers call handleIntent, so the extras
	 * ("fetch" or "cancel") decide what happens, not the action.
	 */
	public static final String START_RAT = "total.wiki.rat.START_RAT";
	public static final String CANCEL_RAT = "total.wiki.rat.CANCEL_RAT";

	/**
	 * RAL holds the random-list query and RAT every intro query, so a cancel intent can reach
	 * them; a new fetch intent replaces RAT with an empty list.
	 */
	public AsyncDBQuery RAL;
	public ArrayList<AsyncDBQuery> RAT;
	public RALParser ralp = null;
	public ArrayList<RAParser> rap;
	public MRAParser mrap = null;
	
	/**
	 * Filled with the language code and the number of pages; rnnamespace=0 limits results to the
	 * article namespace.
	 */
	private String randomlist = "http://%s.wikipedia.org/w/api.php?action=query&list=random&rnlimit=%d&format=xml&rnnamespace=0";

	public RandomArticleDBHanlder rah; 
	/**
	 * Pages to request: set to rah.RAMINIMUM on each fetch intent, then overwritten by
	 * areWeConnected when a network is up. askfetch holds the intent's requested count and is read
	 * only for mobile connections.
	 */
	private int fetchno=-1;
	private int askfetch=-1;
	
	public boolean logs=true;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent);
		// START_STICKY lets the system restart the service with a null intent, which handleIntent
		// ignores.
		return START_STICKY;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Older API levels deliver start requests here instead of onStartCommand.
		handleIntent(intent);
	}
	
	/**
	 * "fetch" is handled before "cancel". An intent carrying both starts a new list query and then
	 * cancels it at once.
	 */
	public void handleIntent(Intent intent) {
		if (intent!=null) {
			if(intent.getExtras()!=null) {
				if(intent.getExtras().containsKey("fetch")) {
					// A fresh DB handler and fresh query lists are made for each fetch. Queries
					// started by an earlier fetch are no longer in RAT, so a later cancel does not
					// reach them.
					rah = new RandomArticleDBHanlder(getApplicationContext());
					
					fetchno=rah.RAMINIMUM;
					RAT = new ArrayList<AsyncDBQuery>();
					rap = new ArrayList<RAParser>();
					askfetch = intent.getExtras().getInt("fetch");
					// areWeConnected also sets fetchno as a side effect, so it must run before the
					// URL below is formatted.
					if(areWeConnected()) {
						RAL = new AsyncDBQuery();
						RAL.setOnPostExecuteListener(new AsyncDBQuery.OnPostExecuteListener() {
							
							@Override
							public void executeOnPostExecute(String streamtostring) {									
								// Parsing runs off the main thread; RALParser's onPostExecute then
								// starts the intro query.
								ralp = new RALParser();
								ralp.execute(streamtostring);
							}
						});
						Log.d(TAG, String.format(randomlist, getLanguage(), fetchno));
						RAL.execute(String.format(randomlist, getLanguage(), fetchno));
					}
				}
				if(intent.getExtras().containsKey("cancel")) { //cancella tutto
					if(RAL!=null) {
						RAL.cancel(true);
					}
					if(RAT!=null) {
						if (RAT.size()>0) {
							for(AsyncDBQuery query:RAT) {
								try {
									query.cancel(true);
								}catch (Exception e)
                                {e.printStackTrace();}
							}
						}
					}
				}
			}
		}
	}



	/**
	 * The device language is used only if it appears in R.array.language_url, otherwise "en". A
	 * stored "lang" preference overrides both unless it is "auto". Example: device "fr" listed,
	 * preference "auto" gives "fr"; preference "de" gives "de".
	 */
	private String getLanguage() {
		String defaultlang="en";
		String locale = Locale.getDefault().getLanguage();
		String[] mioarray = getResources().getStringArray(R.array.language_url);
		if (Arrays.asList(mioarray).contains(locale)) {
			defaultlang=locale;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String lang = prefs.getString("lang", "auto");
		if(lang.equals("auto")) {
			lang=defaultlang;
		}
		return lang;
	}

	/**
	 * Returns whether a network is connected and sets fetchno for the connection type. Mobile uses
	 * askfetch, which handleIntent has already set, unless it is -1. Otherwise it uses 5 when
	 * fewer than 5 articles are stored, else 1.
	 */
	private boolean areWeConnected() {
		boolean fetch=false;
		ConnectivityManager connMgr = (ConnectivityManager) 
				this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    if (networkInfo != null && networkInfo.isConnected()) {
	    	fetch=true;            	
	    	if(networkInfo.getType()==ConnectivityManager.TYPE_MOBILE) {
	    		if(askfetch!=-1) {
	    			fetchno=askfetch;
	    		}
	    		else {
	    			if(rah!=null) {
	    				if(rah.getCount(getLanguage())<5) {
			    			fetchno=5; 
	    				}
	    				else {
	    					fetchno=1; 
	    				}
	    			}
	    			else {
	    				fetchno=1;
	    			}
	    		}
	    	}
	    	else {
	    		if(rah!=null) {
	    			// Fetch the shortfall against RAMINIMUM, capped at 10, and at least 1.
	    			// Example: 3 short gives 3; 15 short gives 10; none short gives 1.
	    			fetchno=rah.RAMINIMUM-rah.getCount(getLanguage())>0?
	    					rah.RAMINIMUM-rah.getCount(getLanguage()):1;
	    			if(fetchno>10) {
	    				fetchno=10;
	    			}
	    		}
	    		else {
	    			fetchno=1;
	    		}
	    	}
	    }
		return fetch;
	}
		
	/**
	 * Parses the random-list XML. handler is assigned in parseXML on the worker thread and read in
	 * onPostExecute on the main thread.
	 */
	private class RALParser extends AsyncTask<String,Void,Void> {

		private HandlerXmlWikiRandomArticleList handler;


		@Override
		protected Void doInBackground(String... params) {

			try {
				parseXML(params[0]);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			
			return null;
		}

		protected void onPostExecute(Void v) {
			// Ids and titles come from the same handler and are passed on together; only the
			// titles list is null-checked before the intro query starts.
			ArrayList<String> RAtitles = handler.getArticleTitles();
			ArrayList<String> RAids = handler.getArticleIds();
			if(RAtitles!=null) {
				fetchRandomArticleIntros(RAids, RAtitles);
			}
		}
		

		
		public void parseXML(String stream) throws ParserConfigurationException, SAXException {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// keep the parser from loading external entities
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			handler = new HandlerXmlWikiRandomArticleList();
			xr.setContentHandler(handler);
			try {
				xr.parse(new InputSource(new StringReader(stream)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Parses an intro response for one page; params are the XML text, the requested page id and
	 * its title.
	 */
	private class RAParser extends AsyncTask<String,Void,Void> {

		private HandlerXmlWikiRandomArticleIntro handler;
		private String id;
		private String title;

		@Override
		protected Void doInBackground(String... params) {
			id=params[1];
			title=params[2];
			try {
				parseXML(params[0]);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			
			return null;
		}

		protected void onPostExecute(Void v) {
			String intro = handler.getArticleBody();
			String pageid=handler.getPageId();
			if(intro!=null) {
				// The article is stored only when the returned page id matches the requested one.
				if(pageid.equals(id)) {
					insertRandomArticleIntoDB(getLanguage(), pageid, title, intro);
				}
			}

		}
		
		/**
		 * The count is read before inserting so the first successful insert into an empty language
		 * triggers the broadcast. When rah is null, a handler is created but this article is not
		 * stored.
		 */
		private void insertRandomArticleIntoDB(String lang, String pageid, String title, String intro) {
			if(rah!=null) {
				int initial=rah.getCount(lang);
				long ret=rah.insertRandomArticleDb(lang, pageid, title, intro);
				//if it was previously empty
				if (initial==0 && ret!=-1) {
					Intent ok = new Intent();					
					ok.setAction(AT_LEAST_ONE_ITEM_IN_RANDOM_ARTICLE_DB);
					sendBroadcast(ok);
				}
			}
			else {
				rah=new RandomArticleDBHanlder(getApplicationContext());
			}
		}
		
		public void parseXML(String stream) throws ParserConfigurationException, SAXException {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// keep the parser from loading external entities
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			handler = new HandlerXmlWikiRandomArticleIntro();
			xr.setContentHandler(handler);
			try {
				xr.parse(new InputSource(new StringReader(stream)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses the combined intro response for several page ids; each indexed entry supplies its own
	 * intro, id and title.
	 */
	private class MRAParser extends AsyncTask<String,Void,Void> {

		private HandlerXmlWikiRandomArticleIntro handler;
		private String id;
		private String title;

		@Override
		protected Void doInBackground(String... params) {

			try {
				parseXML(params[0]);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			
			return null;
		}

		protected void onPostExecute(Void v) {
			int n=handler.getN();
			String intro, pageid, tt;
			for(int i=0;i<n;i++) {
				intro=handler.getIntro(i);
				pageid=handler.getPageId(i);
				tt=handler.getTitle(i);
				if(intro!=null) {
					if(logs) {
						// Logs at most the first 30 characters: a 100-character intro logs 30, a
						// 12-character one logs all 12.
						int ll=intro.length()>30?30:intro.length();
						Log.d(TAG, String.format("insert %s,  %s, %s", 
								tt, pageid, intro.substring(0, ll)));
					}
					// The language is read again at insert time, so a preference change after the
					// fetch stores the article under the new language.
					insertRandomArticleIntoDB(getLanguage(), pageid, tt, intro);
				}
			}
		}
		
		private void insertRandomArticleIntoDB(String lang, String pageid, String title, String intro) {
			if(rah!=null) {
				int initial=rah.getCount(lang);
				long ret=rah.insertRandomArticleDb(lang, pageid, title, intro);
				//if it was previously empty
				if (initial==0 && ret!=-1) {
					Intent ok = new Intent();					
					ok.setAction(AT_LEAST_ONE_ITEM_IN_RANDOM_ARTICLE_DB);
					sendBroadcast(ok);
				}
			}
			else {
				rah=new RandomArticleDBHanlder(getApplicationContext());
			}
		}
		
		public void parseXML(String stream) throws ParserConfigurationException, SAXException {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// keep the parser from loading external entities
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			handler = new HandlerXmlWikiRandomArticleIntro();
			xr.setContentHandler(handler);
			try {
				xr.parse(new InputSource(new StringReader(stream)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	

	private void fetchRandomArticleIntro(String id, String title) {
		String absurl = "http://%s.wikipedia.org/w/api.php?format=xml&action=query&pageids=%s&prop=extracts&exintro&exlimit=10";
		String finalurl = String.format(absurl, getLanguage(), id);
		Log.d(TAG, finalurl);
		final String wid = id;
		final String wtitle = title;
		// The query is added to RAT before it starts so a cancel intent can reach it.
		RAT.add(new AsyncDBQuery());
		int last = RAT.size()-1;
		RAT.get(last).setOnPostExecuteListener(new AsyncDBQuery.OnPostExecuteListener() {
			
			@Override
			public void executeOnPostExecute(String streamtostring) {
				rap.add(new RAParser());
				int last = rap.size()-1;
				rap.get(last).execute(streamtostring, wid, wtitle);
			}
		});
		RAT.get(last).execute(finalurl);
	}
	
	private void fetchRandomArticleIntros(ArrayList<String> ids, ArrayList<String> titles) {
		String absurl = "http://%s.wikipedia.org/w/api.php?format=xml&action=query&pageids=%s&prop=extracts&exintro&exlimit=10";
		String concatenate ="";
		// Joins ids with "|": ["12","34"] becomes "12|34|", and the next step trims the trailing
		// bar to "12|34".
		for(int i=0;i< ids.size();i++) {
			concatenate=concatenate+ids.get(i)+"|";
		}
		concatenate=concatenate.substring(0,concatenate.length()-1);
		String finalurl = String.format(absurl, getLanguage(), concatenate);
		Log.d(TAG, finalurl);
		RAT.add(new AsyncDBQuery());
		int last = RAT.size()-1;
		RAT.get(last).setOnPostExecuteListener(new AsyncDBQuery.OnPostExecuteListener() {
			
			@Override
			public void executeOnPostExecute(String streamtostring) {
				mrap = new MRAParser();
				mrap.execute(streamtostring);
			}
		});
		RAT.get(last).execute(finalurl);
	}
		
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Both receivers forward to handleIntent; they exist only while the service is alive, between
	 * onCreate and onDestroy.
	 */
	BroadcastReceiver receiveStartRAT = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			handleIntent(intent);
		}
	};
	
	BroadcastReceiver receiveCancelRAT = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			handleIntent(intent);
		}
	};
		
	@Override
	public void onCreate() {
		super.onCreate();

		// Every receiver registered here is unregistered in onDestroy. Unregistering one that was
		// never registered throws IllegalArgumentException, so the two lists must stay matched.
		registerReceiver(receiveCancelRAT, new IntentFilter(CANCEL_RAT));

		registerReceiver(receiveStartRAT, new IntentFilter(START_RAT));
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(receiveCancelRAT);
		unregisterReceiver(receiveStartRAT);
		super.onDestroy();
	}
	
	

	
}
