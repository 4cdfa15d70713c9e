/*
 * Shows three companion packages with whether each is installed and has been opened, and unlocks a
 * language spinner and a download button only when all of them are. Opening an app sends the user
 * to its market page, and fillAppList runs again when they return. At start a remote list is
 * fetched by AsyncQuery, checked, then handed to updatewikidb, which writes it into the internal
 * database and refills the spinner from the stored rows. The download button sends a NEW_DOWNLOAD
 * broadcast once, guarded by a preference flag. While the activity is resumed, a TELLAFRIEND
 * broadcast opens the share popup, and changes to the numfriends preference update the progress
 * bar.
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
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import uk.co.jalrolix.tools.AsyncDBQuery;
import uk.co.jalrolix.wikiapp.offline.PreferenceHandler;
import uk.co.jalrolix.wikiapp.offline.WikiInternalDbHandler;

/**
 * The Class CampaingInstallMoreApps.
 */
public class CampaingInstallMoreApps extends Activity implements OnSharedPreferenceChangeListener {

	/** The offline flag preference key. */
	private static String HASOFFLINE = "hasoffline";
	
	/** The Constant TELLAFRIEND. */
	public final static  String TELLAFRIEND = "uk.co.jalrolix.wikiapp.TELLAFRIEND";
	
	/** The all_langs. */
	public HashMap<String, String> all_langs;
	
	/** The all_langs_bck. */
	public HashMap<String, String> all_langs_bck;
	
	/** The isocode language. */
	public HashMap<String, String> isocode2language;
	
	/** The _userid. */
	private String _userid;
	
	/** The adapter1. */
	ArrayAdapter<String> adapter1;
	
	/** The langs. */
	private String[] langs;
	
	/** The language. */
	private String language;
	
	/** The mIntentFilter. */
	private IntentFilter mIntentFilter;
	
	/** The internal db. */
	private WikiInternalDbHandler internalDb;
	
	/** The async lang. */
	private AsyncDBQuery asyncLang;
	
	/** The logs. */
	private boolean logs = true;
	
	/** The log tag. */
	private String TAG = "install More apps";
	
	/**
	 * Friend count needed to unlock the download; it is both the ProgressBar maximum and the
	 * threshold in onSharedPreferenceChanged, so with 1 a single friend enables the button and
	 * spinner.
	 */
	private int target_friendno = 1 ;


	 /**
	  * Order matters here: the three language maps must exist before fillLanguageSpinner(null)
	  * runs, because it reads isocode2language to preselect an entry; the fetched list may refill
	  * the spinner later through updatewikidb.
	  */
	 @Override
	 protected void onCreate(final Bundle savedInstanceState) {

		setContentView(R.layout.campaign_install_more_apps);
		// The caller receives RESULT_OK however the activity ends, since onDestroy sets the same
		// result.
		setResult(RESULT_OK);

		// Starts the remote fetch; the response goes through AsyncQuery.onPostExecute, and only a
		// response that passes its check reaches updatewikidb and the spinner refill.
		if (asyncLang == null) {
			String url = "http://downloads.example/purchase_wrap.txt";
			this.asyncLang = new AsyncQuery();
			this.asyncLang.execute(url);
		}

		// This filter is registered in onResume and removed in onPause, so TELLAFRIEND broadcasts
		// open the popup only while the activity is in the foreground.
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(TELLAFRIEND);
	 
		final Button taf_no = (Button) findViewById(R.id.taf_no);
		final Button taf_download = (Button) findViewById(R.id.taf_button);
		// Both controls start disabled; fillAppList or a numfriends preference change is what
		// enables them.
		taf_download.setEnabled(false);
		final Spinner s1 = (Spinner) findViewById(R.id.taf_spinner);
		s1.setEnabled(false);

		taf_download.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// language holds the display name shown in the spinner, and all_langs_bck turns it
				// back into a code; the placeholder entry, or any name absent from the map, gives
				// null and the press does nothing.
				String l = all_langs_bck.get(language);
				if (l == null)
					return;
				// The download request always uses these fixed size, name and version values; only
				// the language varies.
				Integer size = 200;
				String dbname = "mini";
				Integer version = 3;
				Intent i = new Intent();
				i.setAction("uk.co.jalrolix.wikiapp.offline.NEW_DOWNLOAD");
				i.putExtra(PreferenceHandler.LANGUAGE, l);
				i.putExtra(PreferenceHandler.DB_SIZE, size);
				i.putExtra(PreferenceHandler.DB_VERSION, version);
				i.putExtra(PreferenceHandler.DB_NAME, dbname);

				if (logs)
					Log.d(TAG, "send broadcast to start download!");
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// prize_retired makes the download one-shot: the first press broadcasts and
				// records HASOFFLINE, prize_retired and noTellaCard together, and any later press
				// only shows the retired toast.
				Boolean pzr = sp.getBoolean("prize_retired", false);
				if(!pzr){
					sendBroadcast(i);
					Editor edit = sp.edit();
					edit.putInt(HASOFFLINE, 1);
					edit.putBoolean("prize_retired", true);
					edit.putBoolean("noTellaCard", true);
					// commit writes synchronously, so the flags are stored before finish() closes
					// the screen; the listener registered in onResume sees these keys but acts
					// only on numfriends.
					edit.commit();
				}else{
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.campaign_more_apps_prize_retired),
							Toast.LENGTH_LONG).show();
				}
				// The activity closes in both branches, whether or not the broadcast was sent.
				finish();
			}
		});
		taf_no.setText(getResources().getString(R.string.drawer_close));
		taf_no.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		fillAppList();
		
		/* Questo map fa il reverse tra url e iso_code_name*/
		all_langs = new HashMap<String, String>();
		// Entry i of language_no_default and entry i of language_nodefault_url are taken to
		// describe the same language; all_langs maps code to display name and is used to turn
		// codes read from the database into spinner labels.
		String[] ilext = getResources().getStringArray(R.array.language_no_default);
		String[] ilc = getResources().getStringArray(R.array.language_nodefault_url);
		for (int i = 0; i < ilext.length; i++) {
			all_langs.put(ilc[i], ilext[i]);
		}


		// Reverse map from display name to code, read by the download button and the selection
		// logs.
		all_langs_bck = new HashMap<String, String>();
		ilext = getResources().getStringArray(R.array.language_no_default);
		ilc = getResources().getStringArray(R.array.language_nodefault_url);
		for (int i = 0; i < ilext.length; i++)
			all_langs_bck.put(ilext[i], ilc[i]);

		
		// Holds the same code-to-name pairs as all_langs and is used to find the label for the
		// user's language code.
		isocode2language = new HashMap<String, String>();
		ilext = getResources().getStringArray(R.array.language_nodefault_url);
		ilc = getResources().getStringArray(R.array.language_no_default);
		for (int i = 0; i < ilext.length; i++)
			isocode2language.put(ilext[i], ilc[i]);
	
		// Fills the spinner with a single placeholder until updatewikidb supplies real languages.
		fillLanguageSpinner(null);

		super.onCreate(savedInstanceState);
	}
	
	
	
	/**
	 * 
	 * Fill app list and show status stored from content provider
	 * 
	 */
	private void fillAppList(){

		// Status is queried fresh each time, so running this again after the market closes updates
		// the rows and the unlock state.
		ArrayList<App> all_apps= new ArrayList<App>();
		String[] packagenames = {"map.travel.guide","personal.shopper.app","it.apparcheo.newspaper"};
		String[] appnames 	  = {"Travel & Hotel Guide","Best Price Comparison","World Newspapers"};
		for(int i=0;i<appnames.length;i++){
			all_apps.add(new App(packagenames[i],appnames[i],appInstalledOrNot(packagenames[i]),appUsedOrNot(packagenames[i])));
		}

		// A final reference lets the click listener look up the package for the tapped row.
		final ArrayList<App> all_apps_new = all_apps;
		ListView lv = (ListView) findViewById(R.id.ima_list_of_apps);
		// getView inflates its own row layout, so the 0 resource id is not used for rows.
		AppAdapter adapter = new AppAdapter(this, 0, all_apps_new);
		lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	        @Override
	        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
	        	// Open the app page in the market; the list is refreshed on return
	        	Intent intent = new Intent(Intent.ACTION_VIEW);
	        	// LAUNCH_MARKET as the request code makes onActivityResult call fillAppList again
	        	// when the user comes back.
	        	intent.setData(Uri.parse("market://details?id=" + all_apps_new.get(position).getPackage()));
	        	startActivityForResult(intent, LAUNCH_MARKET);
			}
		    });

		// ok ends true only if every package is both installed and used: the first step takes the
		// first app's install state, and each later step ANDs in install and use, so one false
		// value keeps it false. For example, if all three are installed but the second was never
		// opened, ok becomes false at i=1 and stays false.
		boolean ok = false;
		for(int i=0;i<all_apps.size();i++){
			if(i==0){ 
				ok = appInstalledOrNot(all_apps.get(i).getPackage());	
			}else{
				if(ok&&appInstalledOrNot(all_apps.get(i).getPackage())) ok=true;else ok=false;
			}
			if(ok&&appUsedOrNot(all_apps.get(i).getPackage())) ok=true;else ok=false;
		}		
		
		final Button taf_download = (Button) findViewById(R.id.taf_button);
		// setEnabled(ok) also disables the controls on a refresh where a condition no longer
		// holds.
		taf_download.setEnabled(ok);
		final Spinner s1 = (Spinner) findViewById(R.id.taf_spinner);
		s1.setEnabled(ok);
		if(ok){
	        RelativeLayout lista = (RelativeLayout) findViewById(R.id.content_banner);
	        // Setting the height to 0 collapses the banner once everything is unlocked.
	        lista.getLayoutParams().height = 0;	
		}	
	} 
	 
	/**
	 * With null, only the placeholder is shown; otherwise the caller's array of codes is
	 * overwritten in place with display names from all_langs, and a code not in that map becomes a
	 * null entry.
	 */
	private void fillLanguageSpinner(String[] strings) {
       
		final Spinner s1 = (Spinner) findViewById(R.id.taf_spinner);
		
		if (strings == null) {
			strings = new String[] { getResources().getString(R.string.tell_a_friend_choose_language) };
		} else {
			
			for(int i=0;i<strings.length;i++){
				String l = all_langs .get(strings[i]);
				strings[i] = l;
			}
			
		}

		// langs is the array the adapter displays and the one onItemSelected indexes, so both
		// always agree on positions.
		langs = strings;

		adapter1 = new ArrayAdapter<String>(this,
				R.layout.tellafriend_spinner_text, langs);
		adapter1.setDropDownViewResource(R.layout.tellafriend_spinner_text);
		s1.setAdapter(adapter1);

		s1.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {

				Log.d("User Sort", String.format("%d", arg2));
				arg0.setSelection(arg2);
				// This is the only place language is set; the download button reads it later.
				language = langs[arg2];
				if (logs)
					Log.d(TAG, "Language selected: " + language + " "
							+ all_langs_bck.get(language));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		
			String mylangisocode = getLanguage_nodefault();

			String lang2show = isocode2language.get(mylangisocode);
			
			// indexOf gives -1 when the label is not in the list, as with the placeholder-only
			// list.
			int pos = Arrays.asList(langs).indexOf(lang2show);
			
			s1.setSelection(pos);

			adapter1.notifyDataSetChanged();

		// When no selection has set language yet, the English entry is selected instead, replacing
		// the position chosen above.
		if (language != null) {	
			if (logs)
				Log.d(TAG, "Language selected: " + language + " "
						+ all_langs_bck.get(language));

		} else {
			
			if (logs)
				Log.d(TAG, "Language null");
			s1.setSelection(Arrays.asList(langs).indexOf(isocode2language.get("en")));
		}

	}
  
	/**
	 * 
	 * @return true if a user id is stored
	 */
	private boolean isParticipating(){
		// Caches the stored userId in _userid; the empty default means no id is stored.
		_userid = (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()))
		.getString("userId", "");
		return !_userid.equals("");
	}
	 
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {

		// Removes the default-preferences listener that onResume registers.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.unregisterOnSharedPreferenceChangeListener(this);
		setResult(RESULT_OK);
		super.onDestroy();
	}



	/**
	 * Shows the share popup.
	 */
	private void popupCongrats() {
		// The dialog has no title and a transparent background, and it cannot be cancelled, so it
		// closes only through one of its two buttons, each of which shares, logs an analytics
		// event, dismisses the dialog and finishes the activity.
		final Dialog pop = new Dialog(this);
		pop.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.tellafriend_popup, null, false);
		pop.setContentView(v);
		pop.setOwnerActivity(this);
		pop.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		pop.setCancelable(false);

		// The user id is read once, when the popup is built, and is placed in the share links; it
		// is empty if none is stored.
		final String userid = (PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext())).getString(
				"userId", "");

		Button sharesocial = (Button) pop.findViewById(R.id.sharesocial);
		Button sharemail = (Button) pop.findViewById(R.id.sharemail);

		sharesocial.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				String string = getResources().getString(
						R.string.tell_a_friend_share_link_text);
				// The shared text is the localized message followed directly by this link with the
				// user id appended.
				String url = " http://share.example/p.php?id=" + userid;
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, string + url);
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(
						sendIntent,
						getResources().getText(
								R.string.tell_a_friend_sendto)));

				// Sends a tell_a_friend/button_press event labelled share_social to the analytics
				// tracker before closing.
				EasyTracker.getInstance().setContext(
						CampaingInstallMoreApps.this);
				Tracker myTracker = EasyTracker.getTracker(); // Get a reference
																// to the
																// Tracker
				myTracker.trackEvent("tell_a_friend", // Category
						"button_press", // Action
						"share_social", // Label
						0L); // Value

				pop.dismiss();
				finish();
			}
		});
		sharemail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {						
				String s = " https://play.google.com/store/apps/details?id=uk.co.jalrolix.wikiapp&referrer=utm_source%3Did"
						+ userid + "%26utm_medium%3Demail%26utm_campaign%3Dtellafriend";
				String string = getResources().getString(
						R.string.tell_a_friend_share_link_text);
				String string1 = getResources().getString(
						R.string.tell_a_friend_share_text1);
				String s1 = "http://market.android.com/details?id=uk.co.jalrolix.wikiapp&referrer=utm_source%3Did"
						+ userid + "%26utm_medium%3Demail%26utm_campaign%3Dtellafriend";
				String string2 = getResources().getString(
						R.string.tell_a_friend_share_text2);
				String string3 = getResources().getString(
						R.string.tell_a_friend_share_text3);
				String s2 = "http://market.android.com/details?id=uk.co.jalrolix.wikiapp&referrer=utm_source%3Did"
						+ userid + "%26utm_medium%3Demail%26utm_campaign%3Dtellafriend";
				String s3 = "http://market.android.com/details?id=uk.co.jalrolix.wikiapp&referrer=utm_source%3Did"
						+ userid + "%26utm_medium%3Demail%26utm_campaign%3Dtellafriend";
				String string4 = getResources().getString(
						R.string.tell_a_friend_share_text4);
				String footer = "</body></html>";

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/html");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT,
						getResources().getString(
								R.string.tell_a_friend_share_subject));
				// Html.fromHtml turns the markup into styled text, so EXTRA_TEXT carries a Spanned
				// built from the localized strings and the referral links with the user id.
				sendIntent
						.putExtra(
								Intent.EXTRA_TEXT,
								Html.fromHtml("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /></head><body>" +
										"<p style=\"float: left; width: 450px\">"
										+ string
										+ "</p>"
										+ "<p style=\"float: right; width: 150px\">"
										+ string1
										+ "</p>"
										+ "<p style=\"background:yellow; color: blue;\"><a href=\""
										+ s1
										+ "\"> "
										+ string2
										+ "</a> "
										+ string3
										+ "<p style=\"background:yellow; color: blue;\"><a href=\"" 
										+ s2 + "\"> "
										+ s3
										+ "</a> </p>"
										+ "<p style=\"float: right; width: 150px\">"
										+ string4
										+ "</p>"
										+ footer));
				startActivity(Intent.createChooser(
						sendIntent,
						getResources().getText(
								R.string.tell_a_friend_sendto)));

				// Same analytics event as the social share, labelled share_mail instead.
				EasyTracker.getInstance().setContext(
						CampaingInstallMoreApps.this);
				Tracker myTracker = EasyTracker.getTracker(); // Get a reference
																// to the
																// Tracker
				myTracker.trackEvent("tell_a_friend", // Category
						"button_press", // Action
						"share_mail", // Label
						0L); // Value

				pop.dismiss();
				finish();
			}
		});
		pop.show();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		// Registers the broadcast receiver and a listener on the default preferences; the receiver
		// is removed again in onPause.
		registerReceiver(mIntentReceiver, mIntentFilter);
		SharedPreferences sp = (PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()));
		sp.registerOnSharedPreferenceChangeListener(this);

		super.onResume();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		unregisterReceiver(mIntentReceiver);
		// Unregisters from the preferences file named pref; the listener on the default
		// preferences is removed in onDestroy.
		SharedPreferences sp = getSharedPreferences("pref", MODE_PRIVATE);
		sp.unregisterOnSharedPreferenceChangeListener(this);

		super.onPause();
	}

	/**
	 * Shows a non-cancellable alert with the participate-again message and a single button that
	 * only dismisses it.
	 */
	private void popupYouMayParticipateAgain() {
		AlertDialog.Builder myDialog = new AlertDialog.Builder(this);
		myDialog.setTitle("Tell a Friend");
		myDialog.setCancelable(false);
		myDialog.setMessage(getResources().getString(R.string.tell_a_friend_participate_again));
		myDialog.setPositiveButton(R.string.offline_continue_anyway, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = myDialog.create();
		alert.show();
	}

	/**
	 * Each TELLAFRIEND broadcast received while resumed opens the share popup; the activity stays
	 * open until a popup button is pressed.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Log.d("sa BroadcastReceiver", "Broadcast Received quitting Activity");
			popupCongrats();
		}
	};

	/* (non-Javadoc)
	 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
	 */
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
			final String key) {
		// Called for any changed key in the default preferences, but the screen is updated only
		// when a userId is stored and the key is numfriends.
		if (logs)
			Log.d(TAG, "Seems the preferences " + key + " has changed");

		Button taf_ok = (Button) findViewById(R.id.taf_ok);
		Button taf_no = (Button) findViewById(R.id.taf_no);
		Button taf_download = (Button) findViewById(R.id.taf_button);

		if (isParticipating() && key.equals("numfriends")) {
			// Example with target_friendno 1: numfriends set to 1 shows progress 1 of 1, changes
			// the explanation to the prize text, and enables the download button and spinner.
			int friendno = sharedPreferences.getInt(key, 0);
			ProgressBar pd = (ProgressBar) findViewById(R.id.taf_progress);
			pd.setMax(target_friendno);
			pd.setProgress(friendno);
			// The ok button turns into a share button that reopens the popup, and the no button is
			// relabelled back; both are set again on every numfriends change.
			taf_ok.setText(getResources().getString(R.string.share));
			taf_ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					popupCongrats();
				}
			});

			taf_no.setText(getResources().getString(R.string.tell_a_friend_back));
			taf_no.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					finish();
				}
			});
			if(friendno>=target_friendno){
			
				TextView tv = (TextView)findViewById(R.id.taf_explain);
				tv.setText(getResources().getString(R.string.tell_a_friend_prize_won));
				taf_download.setEnabled(true);
				Spinner s1 = (Spinner) findViewById(R.id.taf_spinner);
				s1.setEnabled(true);
				
			}
		}
	}

		/**
		 * Get correct language in the correct form to send to server
		 * 
		 * @return the language in Locale.getLanguage() valid form
		 */
		public String getLanguage_nodefault() {
			// Check the default locale, and use the default language if not
			// supported by server
			String defaultlang = "en";
			// The language is resolved in three steps: the device language if it is in
			// language_url, otherwise en; then the stored lang preference unless it is auto;
			// finally en if the result is not in language_nodefault_url. For example, device fr
			// with lang set to auto gives fr, or en if fr is missing from the no-default list.
			String locale = Locale.getDefault().getLanguage();
			String[] mioarray = getResources().getStringArray(R.array.language_url);

			if (Arrays.asList(mioarray).contains(locale)) {
				defaultlang = locale;
			}
			
			// Check if user prefs for language, and use it if not auto
			String lang = (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())).getString("lang", "auto");
			if (lang.equals("auto"))
				lang = defaultlang;

			String[] no_default = getResources().getStringArray(R.array.language_nodefault_url);

			// A stored preference value skips the language_url check, so only this list decides
			// whether it is kept.
			if (Arrays.asList(no_default).contains(lang) == false)
				lang = "en";
			
			return lang;
		}

		/* (non-Javadoc)
		 * @see android.app.Activity#onStart()
		 */
		@Override
		protected void onStart() {
			super.onStart();
			// Analytics session tracking is tied to the visible lifetime, stopping again in
			// onStop.
			EasyTracker.getInstance().activityStart(this);
		}

		/* (non-Javadoc)
		 * @see android.app.Activity#onStop()
		 */
		@Override
		protected void onStop() {
			super.onStop();
			EasyTracker.getInstance().activityStop(this);
		}
		

		
		/**
		 * The argument is a package name; getPackageInfo throws NameNotFoundException for a
		 * package that is not installed, which is how false is produced.
		 */
		private boolean appInstalledOrNot(String uri) {
		    PackageManager packageManager = getPackageManager();
		    boolean app_installed = false;
		    try {
		        packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
		        app_installed = true;
		    }
		    catch (PackageManager.NameNotFoundException e) {
		        app_installed = false;
		    }
		    return app_installed ;
		}
				
		/**
		 * An app counts as used when its provider returns any value that parses as an integer; the
		 * number itself is ignored, so 0 still counts as used.
		 */
		private boolean appUsedOrNot(String uri) {
		    boolean app_used = false;
		    
			Integer usage  = getDataFromOtherAppsCP(uri);		    			
		    
			if(usage ==null )app_used = false;  //se null non usata
			else  app_used=true;
		    
		    return app_used ;
		}
		

		/**
		 * Holds one row of the list; the status texts are fixed English strings chosen from the
		 * two flags.
		 */
		private class App {
			public String _pkg;
			public String _name;
			private boolean _installed =true;
			private boolean _used =true;
			public App(String pkg, String name,boolean installed,boolean used) {
				_pkg = pkg;
				_name = name;
				_installed = installed;
				_used = used;
			}
			
			public  String getPackage() {
				return _pkg;
			}
			public  String getName() {
				return _name;
			}
			
			public  boolean isInstalled() {
				return _installed;
			}
			public  boolean wasUsed() {
				return _used;
			}
			public String isInstalledText(){
				return _installed ? "Installed" : "Not installed";
			}
			public String wasUsedText(){
				return _used ? "Used" : "Never used";
				
			}
		}
		
		/**
		 * Binds App rows to more_apps_line views, reading the list passed to the constructor
		 * directly for count and items.
		 */
		public class AppAdapter extends ArrayAdapter<App> {
			private LayoutInflater inflater = null;
			private ArrayList<App> lapp;
			private Activity activity;

			public AppAdapter(Activity activity, int textViewResourceId,
					ArrayList<App> _lApps) {
				super(activity, textViewResourceId, _lApps);
				try {
					this.activity = activity;
					lapp = _lApps;
					inflater = (LayoutInflater) activity
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				} catch (Exception e) {

				}
			}

			public int getCount() {
				return lapp.size();
			}

			public App getItem(int position) {
				return lapp.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				View vi = convertView;
				ViewHolder holder;
				try {
					// A recycled row keeps its ViewHolder in the view tag, so the child views are
					// looked up only when a row is first inflated.
					if (convertView == null) {
						vi = inflater.inflate(R.layout.more_apps_line, null);
						holder = new ViewHolder();
						holder.display_appname = (TextView) vi.findViewById(R.id.ima_textView1);
						holder.display_status_download = (TextView) vi.findViewById(R.id.ima_textView2);
						holder.display_status_use = (TextView) vi.findViewById(R.id.ima_textView3);
						vi.setTag(holder);
					} else
						holder = (ViewHolder) vi.getTag();

					
					holder.display_appname.setText(lapp.get(position).getName());
					holder.display_status_download.setText(lapp.get(position).isInstalledText());
					// The colour is set in both branches because a recycled row would otherwise
					// keep the colour of the app it showed before.
					if(lapp.get(position).isInstalled()==false){
						holder.display_status_download.setTextColor(getResources().getColor(R.color.red));
					} else {
						holder.display_status_download.setTextColor(getResources().getColor(R.color.body_text_1));
					}					
					
					holder.display_status_use.setText(lapp.get(position).wasUsedText());
					if(lapp.get(position).wasUsed()==false){
						holder.display_status_use.setTextColor(getResources().getColor(R.color.red));
					} else {
						holder.display_status_use.setTextColor(getResources().getColor(R.color.body_text_1));
					}	
					
				} catch (Exception e) {

				}
				return vi;
			}

			public class ViewHolder {
				public TextView display_appname;
				public TextView display_status_download;
				public TextView display_status_use;
			}

		}
		
		
		/**
		 * Request code used when opening the market for an app.
		 */
		public static final int LAUNCH_MARKET = 1;

		/**
		 * Refreshes the app list when returning from the market.
		 * 
		 * @see android.app.Activity#onActivityResult(int, int,
		 *      android.content.Intent)
		  */
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);

			// The list is rebuilt whatever the result code, since an install or first launch may
			// have happened while the market was open.
			if (requestCode == LAUNCH_MARKET) {
				fillAppList();
			}
			
		}
		
		
		private Integer getDataFromOtherAppsCP(String pkg) {

			final String authority = "provider";
			String columnname = "opentimes";
			//Get all data from provider

		     Uri allData = Uri.parse("content://" + pkg +"." + authority + "/appdata");
		     
		     // managedQuery ties the cursor to the activity's lifecycle.
		     Cursor c = managedQuery(allData, null, null, null, null);		     
		     Integer retval = null;
		     if (c!=null){
			     c.getCount();
			     
			     // Only the first row's opentimes column is read; a null cursor or one with no
			     // rows leaves the result null.
			     if (c.moveToFirst()) {     
			    	        	 String datafromcp =   c.getString(c.getColumnIndexOrThrow(columnname));
			    	                        	         
					             try{
					            	String data = datafromcp;
					            	// A value that is not a number is logged and treated as null,
					            	// which appUsedOrNot reports as never used.
					            	retval = Integer.valueOf(data);
					            	
					            } catch(NumberFormatException nfe) {
					            	nfe.printStackTrace();
					            	retval = null;
					            }
			      } 				
		      }	
		     
		    return retval;
		    
		}
		
		/**
		 * Server Call - downloads the list of purchasable databases.
		 *
		 */
		public class AsyncQuery extends AsyncDBQuery {

			/** The tag. */
			private String TAG = "AsyncDBQuery";

			/*
			 * (non-Javadoc)
			 * @see android.os.AsyncTask#onPreExecute()
			 */
			@Override
			protected void onPreExecute() {
				if (logs)
					Log.i(TAG, "loading asynk");

			}

			/*
			 * (non-Javadoc)
			 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
			 */
			@Override
			protected void onPostExecute(final String streamtostring) {

				if (logs)
					Log.i(TAG, "onpostexecute:" + streamtostring);
				String InsertStringforDb = null;
				
				if (streamtostring != null) { 

					// The tail check looks at the last ten characters, or the whole string if it
					// is shorter, and requires 444 in it; for example, a body ending in #444 and a
					// newline passes.
					String stringctrl = streamtostring.substring(Math.max(0, streamtostring
							.length() - 10));
					if (logs)
						Log.i(TAG, stringctrl);
					if (stringctrl.contains("444")) {
						try {
							// The #444 marker and all line breaks are removed before the text is
							// split on # in updatewikidb.
							InsertStringforDb = streamtostring.replace("#444", "").replace("\r\n", "").replace("\n", "");
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							// Runs on another background task; the spinner is refilled only if
							// that task reports rows.
							new updatewikidb().execute(InsertStringforDb);
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (logs)
							Log.i(TAG, "downloadnewsforCountry - stringa OK");
					} else {
						if (logs)
							Log.i(TAG, "downloadnewsforCountry - stringa corrotta");
						Toast.makeText(getBaseContext(),
								"Error 123: please contact developer",
								Toast.LENGTH_LONG).show();
						
					}
					if (logs)
						Log.i(TAG, "downloadnewsforCountry - fine");
				} else {
					if (logs)
						Log.i(TAG, "downloadnewsforCountry - risposta del server errata");
					// A null response is treated as a network failure and shown to the user.
					Toast.makeText(getBaseContext(),
							"Sorry, no network connection. Please try again later",
							6).show();
				}

			}

		}

		/**
		 * Stores the downloaded purchase list in the internal db
		 * and refills the language spinner.
		 */
		public class updatewikidb extends AsyncTask<String, Void, Integer> {

			/*
			 * (non-Javadoc)
			 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
			 */
			@Override
			protected Integer doInBackground(String... params) {
				String delims = "#";
				// Each #-separated piece is passed as one element to internalDb.execSQL; for
				// example, A#B#C gives three tokens.
				String tokens[] = params[0].split(delims);
				Integer countdb =0;
				if (logs)
					Log.i(TAG, "downloadnewsforCountry -" + tokens.length);
				boolean ctrl = false;
	
				try {
					// internalDb is created lazily and shared with onPostExecute on the UI thread;
					// below Honeycomb it is opened explicitly here.
					if (internalDb == null) {
						internalDb = new WikiInternalDbHandler(getApplicationContext());
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							internalDb.open();
						}
					}
					
						countdb = internalDb.execSQL(tokens);
						// The copy step runs only when execSQL reported a positive count.
						if (countdb>0){
							ctrl = internalDb.copyInsertfromDownload();
						}
				 } catch (Exception e) {
					 e.printStackTrace();
				 countdb = 0;
				 ctrl = false;
				 }
	
				// The task reports a positive count only when both execSQL and the copy succeed;
				// any exception or a failed copy gives 0.
				if (ctrl == false) {
					countdb = 0;
				}
				return countdb;
			 }

			@Override
			protected void onPostExecute(Integer countdb) {
				
				// With a positive count, the languages of the basic purchase rows are read and
				// passed to fillLanguageSpinner, which turns their codes into display names.
				if (countdb>0) {
					if (internalDb == null) {
						internalDb = new WikiInternalDbHandler(getApplicationContext());
					}
					if (internalDb != null) {
						try {
							Cursor c = internalDb.fetchPurchaseDbByName("basic");
							int n = c.getCount();
							
							// The array is sized from the cursor's count, so the index never runs
							// past the number of rows read.
							String[] langs = new String[n];
							int i=0;
				  
							if (c.moveToFirst()) {     
						         do{          
									langs[i] =  c.getString(c.getColumnIndexOrThrow("lang"));
									i++;
						        } while (c.moveToNext());
				      		}
							
							c.close();
							fillLanguageSpinner(langs);
						} catch (SQLException e) { 
							e.printStackTrace();
						}
	
						
					} else {
						if (logs)
							Log.i(TAG, "updatewikidb - problema inserimento nel db");
					} 
					}
			}
		}


}
