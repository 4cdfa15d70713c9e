/*
 * Runs a refer-a-friend screen. The user joins by asking TellAFriendService for a user id, shares
 * a link that carries that id, and once the stored friend count reaches the target can pick a
 * language and broadcast a request for an offline database download. On creation it also downloads
 * a remote language list: AsyncQuery checks and cleans the text, updatewikidb loads it into
 * WikiInternalDbHandler, and the spinner is then refilled from that table. State is shared through
 * default SharedPreferences keys such as "userId", "numfriends", "prize_retired" and "hasoffline".
 * A preference listener and a broadcast receiver are active only between onResume and onPause, and
 * they refresh the screen or open the share popup while it is in the foreground.
 */
package uk.co.jalrolix.wikiapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import uk.co.jalrolix.tools.AsyncDBQuery;
import uk.co.jalrolix.wikiapp.offline.PreferenceHandler;
import uk.co.jalrolix.wikiapp.offline.TellAFriendService;
import uk.co.jalrolix.wikiapp.offline.WikiInternalDbHandler;

public class TellAFriendActivity  extends Activity  implements SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String TELLAFRIEND = "uk.co.jalrolix.wikiapp.TELLAFRIEND";
	/**
	 * Preference key the download button sets to the int 1 when it sends the download broadcast.
	 */
	private static String HASOFFLINE = "hasoffline";
	private boolean logs = true;
	private String TAG = "Tell-a-friend";
	/**
	 * Friend count needed for the prize, used both as the progress bar maximum and as the unlock
	 * threshold; with 1, a single referred friend unlocks the download.
	 */
	private int target_friendno = 1;
	/**
	 * Kept so that onCreate starts the language-list download only when no task is held yet.
	 */
	private AsyncDBQuery asyncLang; 
	/**
	 * Maps language code to display name. isocode2language is built from the same two arrays in
	 * the same direction, while all_langs_bck holds the reverse lookup.
	 */
	public HashMap<String,String> all_langs;
	/**
	 * Maps display name back to language code, so the spinner text in language can be turned into
	 * the code sent with the download.
	 */
	public HashMap<String,String> all_langs_bck;
	public HashMap<String,String> isocode2language;
	/**
	 * Filled as a side effect of isParticipating; holds an empty string when the user has not
	 * joined.
	 */
	private String _userid;
	private WikiInternalDbHandler internalDb;
	/**
	 * Display text of the current spinner choice, set by the selection listener; stays null until
	 * a selection event arrives.
	 */
	private String language;
	private IntentFilter mIntentFilter;
	ArrayAdapter <String> adapter1;
	/**
	 * Backing array of the spinner adapter, so a spinner position indexes directly into it.
	 */
	private String[] langs;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The result is set here and again in onDestroy, so the caller receives RESULT_OK however
		// the screen is closed.
		setContentView(R.layout.tell_a_friend);
		setResult(Activity.RESULT_OK);
		// Starts the remote language-list download. Its result reaches the spinner only after
		// AsyncQuery and updatewikidb both succeed.
		if(asyncLang == null){
			//download the list of available languages
			String url = "http://lists.example/purchase_wrap.txt"; 
			asyncLang = new AsyncQuery();
			asyncLang.execute(new String[] {url});
		}
		// Matched by mIntentReceiver, which is registered in onResume; a TELLAFRIEND broadcast
		// opens the share popup.
		mIntentFilter= new IntentFilter();
		mIntentFilter.addAction(TellAFriendActivity.TELLAFRIEND);  
		final Button taf_ok=(Button) findViewById(R.id.taf_ok);
		final Button taf_no=(Button) findViewById(R.id.taf_no);
		final Button taf_download=(Button) findViewById(R.id.taf_button);
		// The download button and spinner stay disabled until the participant branch below finds
		// enough friends.
		taf_download.setEnabled(false);
		Spinner s1 = (Spinner) findViewById(R.id.taf_spinner);
		s1.setEnabled(false);
		//languages download
		taf_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turns the selected display text back into a code and returns without doing
				// anything if nothing is selected or the text has no code, for example while only
				// the prompt entry is listed.
				String l = all_langs_bck.get(language);
				if(l == null) return;
				// Fixed size, name and version travel as extras under PreferenceHandler keys;
				// whatever receives NEW_DOWNLOAD reads them from there.
				Integer size = 200; 
				String dbname="mini";
				Integer version = 3; 
				Intent i = new Intent();
				i.setAction("uk.co.jalrolix.wikiapp.offline.NEW_DOWNLOAD");
				i.putExtra(PreferenceHandler.LANGUAGE, l);
				i.putExtra(PreferenceHandler.DB_SIZE, size);
				i.putExtra(PreferenceHandler.DB_VERSION, version);
				i.putExtra(PreferenceHandler.DB_NAME, dbname);
				if(logs)Log.d(TAG, "send broadcast to start download!");
				SharedPreferences.Editor edit;
				//only start the download if the prize has not been retired yet
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// When prize_retired is true, the broadcast and the hasoffline flag are skipped,
				// but the user-id request, the toast and finish still run.
				boolean pzr = sp.getBoolean("prize_retired", false);
				if(!pzr){
					sendBroadcast(i);
					
					//use flag, to keep track that user has offline capability
					 edit = sp.edit();
					edit.putInt(HASOFFLINE,1);
					// commit writes synchronously, so the flag is stored before the activity
					// finishes.
					edit.commit();	
				}
				//retrieve the userid anyway
					Intent taf = new Intent(getApplicationContext(), TellAFriendService.class);
					taf.putExtra("getuserid", true);
					startService(taf);
				
				Toast.makeText(getApplicationContext(), "Download started!", Toast.LENGTH_LONG).show();
				
				finish();
			}
		});//end settings button
		
		
		// Two modes. Without a stored userId, the OK button only asks the service for one. If
		// numfriends later changes while a userId is stored, onSharedPreferenceChanged switches
		// the buttons to participant mode.
		if(!isParticipating() ){
			taf_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent taf = new Intent(getApplicationContext(), TellAFriendService.class);
					taf.putExtra("getuserid", true); //first time: request a userid
					startService(taf);
				}
			});

			//user not interested
			taf_no.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					finish();	
				}
			});
		}else{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Worked case with target 1: friendno 0 leaves the bar empty and the download
			// disabled; friendno 1 fills the bar, shows the prize text and enables the download
			// unless prize_retired is true.
			int friendno = sp.getInt("numfriends", 0);
			ProgressBar pd = (ProgressBar) findViewById(R.id.taf_progress); 
			pd.setMax(target_friendno);
			pd.setProgress(friendno);
			taf_ok.setText(getResources().getString(R.string.share));
			taf_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					popupCongrats();
				}
			});
			//user not interested
			taf_no.setText(getResources().getString(R.string.drawer_close));
			taf_no.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					finish();	
				}
			});
			if(friendno>=target_friendno){
				TextView tv = (TextView) findViewById(R.id.taf_explain);
				tv.setText(getResources().getString(R.string.tell_a_friend_prize_won));
				boolean pzr = sp.getBoolean("prize_retired", false);
				// Enabled only while the prize has not been retired.
				taf_download.setEnabled(pzr==false? true:false);
				s1.setEnabled(true);
			}
			else if(friendno==3){
				TextView tv = (TextView) findViewById(R.id.taf_explain);
				tv.setText(getResources().getString(R.string.tell_a_friend_prize_won));
				taf_download.setEnabled(true);
				s1.setEnabled(true);
			}
			//launch service to update the value
			if(logs)Log.d(TAG, "launch tellafriend service to update");
			Intent taf = new Intent(getApplicationContext(), TellAFriendService.class);
			// _userid was filled by the isParticipating call in the branch condition. Notification
			// is turned off because the result is shown on this screen through the preference
			// listener.
			taf.putExtra("userId", _userid);
			taf.putExtra("do_notification", false);
			startService(taf);

		}
			// The two resource arrays are parallel: entry i of language_nodefault_url is the code
			// for entry i of language_no_default. The loops index both arrays by the length of the
			// first.
			all_langs = new HashMap<String, String>();
			String []ilext = getResources().getStringArray(R.array.language_no_default);
			String []ilc = getResources().getStringArray(R.array.language_nodefault_url);
		    for(int i=0; i<ilext.length; i++){
		    	all_langs.put(ilc[i], ilext[i]);
		    }
			all_langs_bck = new HashMap<String, String>();
			ilext = getResources().getStringArray(R.array.language_no_default);
			ilc = getResources().getStringArray(R.array.language_nodefault_url);
		    for(int i=0; i<ilext.length; i++){
		    	all_langs_bck.put(ilext[i],ilc[i]);
		    }
		    
		    isocode2language = new HashMap<String, String>();
			ilext= getResources().getStringArray(R.array.language_nodefault_url);
			ilc = getResources().getStringArray(R.array.language_no_default);
		    for(int i=0; i<ilext.length; i++){
		    	isocode2language.put(ilext[i],ilc[i]);
		    }
		    
		    
	    // The spinner starts with a single prompt entry until updatewikidb supplies the real list.
	    fillLanguageSpinner(null);
		super.onCreate(savedInstanceState);
	}


	/**
	 * With null it shows only the prompt string. Otherwise it replaces each code with its display
	 * name in place and leaves unknown codes unchanged; if all_langs held de -> Deutsch,
	 * {"de","zz"} becomes {"Deutsch","zz"}. It then preselects the entry for the language from
	 * getLanguage_nodefault.
	 */
	private void fillLanguageSpinner(String [] strings) {
	   Spinner s1 = (Spinner) findViewById(R.id.taf_spinner);
	   if(strings==null){
		   strings = new String[]{getResources().getString(R.string.tell_a_friend_choose_language)}; 
	   }else{
		   for (int i=0 ; i<strings.length; i++){
			   String l = all_langs.get(strings[i]);
			   if(l != null) strings[i]=l;
		   }
	   }
	   langs = strings;
	   adapter1 = new ArrayAdapter<String>(this, R.layout.tellafriend_spinner_text, langs);      
	   adapter1.setDropDownViewResource(R.layout.tellafriend_spinner_text);
	   s1.setAdapter(adapter1);
	   // The listener stores display text rather than a code; the download button converts it back
	   // through all_langs_bck.
	   s1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		   public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			   Log.d("User Sort",String.format("%d", arg2));
			   arg0.setSelection(arg2);
			   language = langs[arg2];
				if(logs)Log.d(TAG, "Language selected: "+language+" "+all_langs_bck.get(language ));
		   }
		   public void onNothingSelected(AdapterView<?> arg0) { }
	   });  
	   String mylangisocode=getLanguage_nodefault();
	   String lang2show = isocode2language.get(mylangisocode);
	   // pos is -1 when the preferred language's name is not in langs, as happens while only the
	   // prompt is listed.
	   int pos = Arrays.asList(langs).indexOf(lang2show);
	   s1.setSelection(pos);
	   adapter1.notifyDataSetChanged();
	   if(language != null ){
		   if(logs)Log.d(TAG, "Language selected: "+language+" "+all_langs_bck.get(language ));
	   }else{
			if(logs)Log.d(TAG, "Language null");
	   }
	}


	/**
	 * A user counts as participating exactly when a non-empty userId is stored. The value is also
	 * cached in _userid for onCreate.
	 */
	private boolean isParticipating() {
		_userid = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("userId", "");
		if(_userid.equals(""))return false;
		else return true;
		
	}


	@Override
	protected void onDestroy() {
		setResult(Activity.RESULT_OK);
		super.onDestroy();
	}

	/**
	 * Builds a non-cancelable, untitled dialog with a transparent background. Each of its two
	 * buttons opens a chooser with a share intent that embeds the stored userId, records an
	 * analytics event, then dismisses the dialog and finishes the activity. The userId is read
	 * once, when the dialog is built.
	 */
	private void popupCongrats() {
		final Dialog pop = new Dialog(this);
		pop.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.tellafriend_popup, null, false);
		pop.setContentView(v);
		pop.setOwnerActivity(this);
		pop.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		pop.setCancelable(false);
		final String userid = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("userId", "");
		Button sharesocial = (Button) pop.findViewById(R.id.sharesocial);
		Button sharemail = (Button) pop.findViewById(R.id.sharemail);
		sharesocial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String string = getResources().getString(R.string.tell_a_friend_share_link_text);
				// The link begins with a space because it is appended directly after the message
				// text.
				String url = " http://share.example/p.php?id="+userid;
				Intent sendIntent = new Intent(); 
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, string+url);
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.tell_a_friend_sendto)));
				EasyTracker.getInstance().setContext(TellAFriendActivity.this);
				EasyTracker.getInstance();
				Tracker myTracker = EasyTracker.getTracker();
				myTracker.trackEvent("tell_a_friend", "button_press", "share_social", 0L);
				pop.dismiss();
				finish();
			}
		});
		sharemail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String s = " https://play.google.com/store/apps/details?id=uk.co.jalrolix.wikiapp&referrer=utm_source%3Did"+userid+"%26utm_medium%3Demail%26utm_campaign%3Dtellafriend";
				String string = getResources().getString(R.string.tell_a_friend_share_link_text);
				String string1 = getResources().getString(R.string.tell_a_friend_share_text1);
				String s1 =  "http://market.android.com/details?id=uk.co.jalrolix.wikiapp&referrer=utm_source%3Did"+userid+"%26utm_medium%3Demail%26utm_campaign%3Dtellafriend"; 
				String string2 = getResources().getString(R.string.tell_a_friend_share_text2);
				String string3 = getResources().getString(R.string.tell_a_friend_share_text3);
				String s2 =  "http://market.android.com/details?id=uk.co.jalrolix.wikiapp&referrer=utm_source%3Did"+userid+"%26utm_medium%3Demail%26utm_campaign%3Dtellafriend";  
				String s3 =  "http://market.android.com/details?id=uk.co.jalrolix.wikiapp&referrer=utm_source%3Did"+userid+"%26utm_medium%3Demail%26utm_campaign%3Dtellafriend";
				String string4 = getResources().getString(R.string.tell_a_friend_share_text4);
				String footer ="</body></html>";
				Intent sendIntent = new Intent(); 
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/html");
				sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.tell_a_friend_share_subject)); 
				// The resource strings and the referral links are joined into one HTML document,
				// which Html.fromHtml turns into styled text for EXTRA_TEXT, with the MIME type
				// set to text/html.
				sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /></head><body><p style=\"float: left; width: 450px\">"+string+"</p>"+
						"<p style=\"float: right; width: 150px\">"+string1+"</p>"+
						"<p style=\"background:yellow; color: blue;\"><a href=\""+s1+"\"> "+string2+"</a> "+string3+
						"<p style=\"background:yellow; color: blue;\"><a href=\""+s2+"\"> "+s3+"</a> </p>"+
						"<p style=\"float: right; width: 150px\">"+string4+"</p>"+
						footer));
				startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.tell_a_friend_sendto)));
				EasyTracker.getInstance().setContext(TellAFriendActivity.this);
				EasyTracker.getInstance();
				Tracker myTracker = EasyTracker.getTracker();
				myTracker.trackEvent("tell_a_friend", "button_press", "share_mail", 0L);
				pop.dismiss();
				finish();	
			}
		});
		pop.show();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		// Paired with the unregister calls in onPause, so the receiver and preference listener
		// only act while the screen is in the foreground.
		registerReceiver(mIntentReceiver, mIntentFilter);
	 	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	 	sp.registerOnSharedPreferenceChangeListener(this);
		super.onResume();
	}
	
    @Override
    protected void onPause() {
    	Log.d(TAG, "onPause");
        unregisterReceiver(mIntentReceiver); 
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	sp.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

	private void popupYouMayParticipateAgain() {
		AlertDialog.Builder myDialog = new AlertDialog.Builder(this);
		myDialog.setTitle("Tell a Friend");
		myDialog.setCancelable(false);
		myDialog.setMessage(getResources().getString(R.string.tell_a_friend_participate_again));
		myDialog.setPositiveButton(R.string.offline_continue_anyway, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = myDialog.create();
		alert.show();
	}
	
	/**
	 * Loads the raw list text in the background through AsyncDBQuery; onPostExecute receives the
	 * response body, or null when there is no response.
	 */
	public class AsyncQuery extends AsyncDBQuery {
		private String TAG = "AsyncDBQuery";
		private String loading="Loading";
		@Override
		protected void onPreExecute() {
			if(logs)Log.i(TAG,"loading asynk");
		}
		// Questo metodo viene eseguito quando il background task ha completato il suo lavoro
		@Override
		protected void onPostExecute(String streamtostring) {
			if(logs)Log.i(TAG, "onpostexecute:"+streamtostring);
			String  InsertStringforDb = null;
			if (streamtostring != null)
			{	
				// The body is accepted only if "444" appears in its last ten characters, which
				// serves as an end marker showing the list arrived whole.
				String stringctrl = streamtostring.substring(streamtostring.length() -10);
				if(logs)Log.i(TAG,stringctrl);

				if(stringctrl.contains("444")){
					try{
						// Example: "x#y#444\r\n" loses "#444" and the line breaks and becomes
						// "x#y", which updatewikidb splits on "#" into two statements.
						InsertStringforDb= streamtostring.replace("#444", "").replace("\r\n", "").replace("\n", "");
					}catch(Exception e){e.printStackTrace();}
					try{
						String [] s = new String[]{InsertStringforDb};
						new updatewikidb().execute(s);
					}catch (Exception e){e.printStackTrace();}

					if(logs)Log.i(TAG,"downloadnewsforCountry - stringa OK");
				}else{
					if(logs)Log.i(TAG,"downloadnewsforCountry - stringa corrotta");
					Toast.makeText(getBaseContext(), "Error 123: please contact developer", Toast.LENGTH_LONG).show();
					
				}

				if(logs)Log.i(TAG,"downloadnewsforCountry - fine");				
			} else {
				//errore di connessione alla risposta del server
				if(logs)Log.i(TAG,"downloadnewsforCountry - risposta del server errata");
				Toast.makeText(getBaseContext(), "Sorry, no network connection. Please try again later", Toast.LENGTH_LONG).show();
			}

		}
	}

	/**
	 * Runs the '#'-separated statements in the background, then, on the UI thread, reads the
	 * stored languages and refills the spinner.
	 */
	public class updatewikidb extends AsyncTask <String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			String delims = "#";
			String[] tokens = params[0].split(delims);
			if(logs)Log.i(TAG,"downloadnewsforCountry -"+  tokens.length);
			Integer countdb = 0;
			boolean ctrl = false;
			try{
				if(internalDb == null){
					internalDb = new WikiInternalDbHandler(getApplicationContext());
					// open() is called explicitly only on API levels below HONEYCOMB.
					if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ){
						internalDb.open();
					}
				}
				// The row count is kept only if copyInsertfromDownload then reports success. An
				// exception, or a count of 0, leaves ctrl false, so the task returns 0.
				countdb = internalDb.execSQL(tokens);
				if(countdb > 0){
					//copia stringa nella tabella definitiva
					ctrl = internalDb.copyInsertfromDownload();
				}
			}catch (Exception e) {
				e.printStackTrace();}
			if(!ctrl){
				countdb = 0;
			}
			return countdb;
		}
		@Override
		protected void onPostExecute(Integer countdb) {
			if(countdb>0){
				//prendo la lista dal db
				if(internalDb == null){
					internalDb = new WikiInternalDbHandler(getApplicationContext());
				}
				if(internalDb != null){
					try {
						// The array is sized from getCount, so the loop never writes past its end;
						// each row's "lang" column holds a code that fillLanguageSpinner
						// translates.
						Cursor c = internalDb.fetchPurchaseDbByName("basic");
						int n = c.getCount();
						String[] langs = new String [n]; 
						int i = 0;
						if (c.moveToFirst()) {
							 do{
								langs[i] = c.getString(c.getColumnIndexOrThrow("lang")) ;
								i=i+1;
						    } while (c.moveToNext());
						}
						c.close();
						fillLanguageSpinner(langs);
						
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}else{
					if(logs)Log.i(TAG,"updatewikidb - problema inserimento nel db");
				}
			}else{
				// Zero covers both outcomes: no statements applied, or the copy into the final
				// table failed.
				Toast.makeText(getBaseContext(), "Sorry, the language list could not be loaded. Please try again later", Toast.LENGTH_LONG).show();
			}
		}
	}


	/**
	 * Ignores every key except numfriends and does nothing unless a userId is stored. Unlike
	 * onCreate, it enables the download without checking prize_retired, and it labels the close
	 * button with the back string.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(logs)Log.d(TAG, "Seems the preferences "+key+" has changed");
		final Button taf_ok=(Button) findViewById(R.id.taf_ok);
		final Button taf_no=(Button) findViewById(R.id.taf_no);
		final Button taf_download=(Button) findViewById(R.id.taf_button);
		if(isParticipating() && key.equals("numfriends") ){
			//if new user downloaded or partecipated again
			int friendno = sharedPreferences.getInt(key, 0);
			ProgressBar pd = (ProgressBar) findViewById(R.id.taf_progress); 
			pd.setMax(target_friendno);
			pd.setProgress(friendno);
			taf_ok.setText(getResources().getString(R.string.share));
			taf_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					popupCongrats();
				}
			});
			//user not interested
			taf_no.setText(getResources().getString(R.string.tell_a_friend_back));
			taf_no.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					finish();	
				}
			});
			if(friendno>=target_friendno){
				TextView tv = (TextView) findViewById(R.id.taf_explain);
				tv.setText(getResources().getString(R.string.tell_a_friend_prize_won));
				taf_download.setEnabled(true);
				Spinner s1 = (Spinner) findViewById(R.id.taf_spinner);
				s1.setEnabled(true);
			}
		}
	}
	
	/**
	 * Picks the device language if language_url lists it, otherwise "en". A stored "lang"
	 * preference other than "auto" overrides this, and any result missing from
	 * language_nodefault_url falls back to "en". Example: device "fr", preference "auto" gives
	 * "fr", which becomes "en" if language_nodefault_url lacks "fr".
	 */
	public String getLanguage_nodefault(){
		String defaultlang ="en";
		String locale = Locale.getDefault().getLanguage();
		String [] mioarray = getResources().getStringArray(R.array.language_url);
		if( Arrays.asList(mioarray).contains(locale) ){
			defaultlang = locale;
		}else{ 
			defaultlang = "en";
		}
		String lang = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("lang", "auto");
		if(lang.equals("auto")){
			lang= defaultlang;
		}
		String[] no_default = getResources().getStringArray(R.array.language_nodefault_url);
		if( !Arrays.asList(no_default).contains(lang) ){
			lang = "en";
		}
		return lang;
	}
	
    @Override
    protected void onStart() {
        super.onStart();
        // Analytics start and stop are paired with the activity's visible lifetime through onStart
        // and onStop.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
    /**
     * Any TELLAFRIEND broadcast received while the screen is resumed opens the share popup,
     * whatever extras the intent carries.
     */
    private BroadcastReceiver mIntentReceiver=new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent){
	        Log.d("sa BroadcastReceiver", "Broadcast Received quitting Activity");
	        popupCongrats();
	    }
	};
}
