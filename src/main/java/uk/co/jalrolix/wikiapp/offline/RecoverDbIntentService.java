/*
 * Runs a recovery lookup for a purchase order id passed as the "orderid" intent extra. When the
 * device is online, the id is URL-encoded into a query, and AsyncQuery downloads the reply in the
 * background. Its onPostExecute escapes ampersands and hands the text to RecoverParser. That task
 * parses the text with HandlerXmlRecover to get a SKU, then stores it in the first free
 * SKU_TO_RECOVER preference slot. Each step starts the next from its completion callback, so
 * nothing is stored until download and parse have both finished.
 */
package uk.co.jalrolix.wikiapp.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import uk.co.jalrolix.tools.AsyncDBQuery;

public class RecoverDbIntentService extends IntentService {

	/* Preference slots in which the SKUs that need recovering are
	 * stored, filled in order.
	 */
	public static String SKU_TO_RECOVER_00 = "sku_to_recover00";
	public static String SKU_TO_RECOVER_01 = "sku_to_recover01";
	public static String SKU_TO_RECOVER_02 = "sku_to_recover02";
	public static String SKU_TO_RECOVER_03 = "sku_to_recover03";
	public static String SKU_TO_RECOVER_04 = "sku_to_recover04";
	public static String SKU_TO_RECOVER_05 = "sku_to_recover05";
	public static String SKU_TO_RECOVER_06 = "sku_to_recover06";
	public static String SKU_TO_RECOVER_07 = "sku_to_recover07";
	public static String SKU_TO_RECOVER_08 = "sku_to_recover08";
	public static String SKU_TO_RECOVER_09 = "sku_to_recover09";
	public static String NO_RECOVER = "no_recover";

	/**
	 * Switches the Log calls in AsyncQuery on or off.
	 */
	Boolean logs = true;
	private AsyncQuery notifquery = null;

	public RecoverDbIntentService() {
		super("RecoverDbIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Intents without an "orderid" extra, or sent while offline, are dropped without any
		// retry.
		if(intent!=null && intent.getExtras()!=null && intent.getExtras().containsKey("orderid")){
			boolean connected = this.areWeConnected();
			if(connected){
				String orderId = intent.getExtras().getString("orderid");
				String encodedOrderId = null;
				try {
					// Encoding keeps characters in the order id from breaking the query string;
					// for example, "a b&c" becomes "a+b%26c".
					encodedOrderId = URLEncoder.encode(orderId, "UTF-8");
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				if(encodedOrderId != null){
					String queryrecover = "http://data.provider.example/recoverdb/WikiTotalRecoverDb.php?";
					String query = "";
					query += "orderid="+encodedOrderId;
					queryrecover += query;

					// The download runs on AsyncDBQuery's own thread, so this method returns
					// without waiting for it.
					notifquery = (AsyncQuery)new AsyncQuery().execute(queryrecover);
				}
			}
		}

	}

	/**
	 * Reports false when there is no active network at all.
	 */
	private boolean areWeConnected(){
		boolean retval = false;
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connectivity = connectivityManager.getActiveNetworkInfo();
		if(connectivity != null){
			retval = connectivity.isConnected();
		}
		return retval;
	}

	public class AsyncQuery extends AsyncDBQuery{

		private String TAG = "AsyncDBQuery";

		protected void onPostExecute(String streamtostring){
			if(logs == true){
				Log.i(TAG, "onpostexecute:"+streamtostring);
			}
			if(streamtostring != null){
				// Only replies longer than five characters are parsed. A bare "&" is not
				// well-formed XML and would make the SAX parse fail, so it is escaped first.
				if(streamtostring.length()>5){
					String finstr = streamtostring.replace("&", "&amp;");
					new RecoverParser().execute(finstr);
					if(logs == true){
						Log.i(TAG, "stop loading asynk");
					}
				}else if(streamtostring.length() < 5){
					if(logs == true){Log.i(TAG, "problems, string < 10");}
				}
			}
			else{
				if(logs == true){Log.d(TAG, "nothing downloaded.");}
			}
		}

	}

	/**
	 * Keeps the text of an sku element that closes once a recover element has started. inRecover
	 * is never cleared, so every later sku overwrites the earlier one.
	 */
	public class HandlerXmlRecover extends DefaultHandler{

		Boolean currentElement = false;
		String currentValue = null;
		Boolean inRecover = false;
		String sku = "";
		public Integer count = 0;

		public void startElement(String uri, String localName, String qName, Attributes attributes) 
				throws SAXException {
			currentElement = true;
			if(qName.equals("recover")){
				inRecover = true;
			}
		}

		public void endElement(String uri, String localName, String qName) 
				throws SAXException {
			currentElement = false;
			if (qName.equals("sku") && inRecover){
				sku = currentValue;
			}
		}//end endElement

		public void characters(char ch[], int start, int length) 
				throws SAXException {
			if(currentElement)
			{
				// Only the first text chunk after an element start is kept, so an sku split across
				// chunks yields only its first part.
				currentValue = new String(ch, start, length);
				currentElement = false;
			}
		}

		/**
		 * For a reply like "<recover><sku>abc</sku></recover>", this returns "abc". It returns ""
		 * when no sku element was seen.
		 */
		public String getSku(){
			String retval = null;
			if(sku != null){
				retval = sku;
			}
			return retval;
		}

	}

	private class RecoverParser extends AsyncTask<String, Void, Void> {

		private HandlerXmlRecover handler;

		@Override
		protected Void doInBackground(String... params) {
			try {
				// Setup failures are only logged, and onPostExecute still runs and reads the
				// handler.
				this.parseXML(params[0]);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			return null;
		}
        
		public void parseXML(String stream) throws ParserConfigurationException, SAXException{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// A new handler per parse means no SKU carries over from an earlier reply.
			this.handler = new HandlerXmlRecover();
			xr.setContentHandler(handler);
			try {
				// Parse errors are caught here, so the handler keeps whatever it read before the
				// failure.
				xr.parse(new InputSource(new StringReader(stream)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		protected void onPostExecute(Void v) {
			String data = this.handler.getSku();
			// The "" that getSku returns when no SKU was seen also passes this check.
			if(data != null){
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RecoverDbIntentService.this.getApplicationContext());
				SharedPreferences.Editor edit = sp.edit();
				// Slots are filled in order from 00 to 09. When all ten already exist, nothing is
				// added, though the empty edit is still committed.
				if(!sp.contains(RecoverDbIntentService.SKU_TO_RECOVER_00)){
					edit.putString(RecoverDbIntentService.SKU_TO_RECOVER_00, data);
				}
				else if(!sp.contains(RecoverDbIntentService.SKU_TO_RECOVER_01)){
					edit.putString(RecoverDbIntentService.SKU_TO_RECOVER_01, data);
				}
				else if(!sp.contains(RecoverDbIntentService.SKU_TO_RECOVER_02)){
					edit.putString(RecoverDbIntentService.SKU_TO_RECOVER_02, data);
				}
				else if(!sp.contains(RecoverDbIntentService.SKU_TO_RECOVER_03)){
					edit.putString(RecoverDbIntentService.SKU_TO_RECOVER_03, data);
				}
				else if(!sp.contains(RecoverDbIntentService.SKU_TO_RECOVER_04)){
					edit.putString(RecoverDbIntentService.SKU_TO_RECOVER_04, data);
				}
				else if(!sp.contains(RecoverDbIntentService.SKU_TO_RECOVER_05)){
					edit.putString(RecoverDbIntentService.SKU_TO_RECOVER_05, data);
				}
				else if(!sp.contains(RecoverDbIntentService.SKU_TO_RECOVER_06)){
					edit.putString(RecoverDbIntentService.SKU_TO_RECOVER_06, data);
				}
				else if(!sp.contains(RecoverDbIntentService.SKU_TO_RECOVER_07)){
					edit.putString(RecoverDbIntentService.SKU_TO_RECOVER_07, data);
				}
				else if(!sp.contains(RecoverDbIntentService.SKU_TO_RECOVER_08)){
					edit.putString(RecoverDbIntentService.SKU_TO_RECOVER_08, data);
				}
				else if(!sp.contains(RecoverDbIntentService.SKU_TO_RECOVER_09)){
					edit.putString(RecoverDbIntentService.SKU_TO_RECOVER_09, data);
				}
				edit.commit();
			}
		}
	}

}
