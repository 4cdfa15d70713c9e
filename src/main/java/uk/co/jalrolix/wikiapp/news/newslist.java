/*
 * Shows the newspapers stored for the country in the "country" preference as a searchable list,
 * where tapping a row or its toggle marks it as a favourite through NewsDbAdapter. When the local
 * table has no rows for that country, it downloads a '#'-separated payload, passes its tokens to
 * the adapter, backs up the table and removes duplicates, each step an AsyncTask whose
 * onPostExecute starts the next. On one onCreate in thirty, on average, it compares the server's
 * version number for the country with the saved one. If the server's is newer, it offers an update
 * that runs a parallel chain of download, store, backup and apply tasks. The chains share
 * mDbHelper, two progress dialogs, and the "actrunning" flag that onResume and onStop keep in
 * preferences. A long press offers removing a user-added paper or reporting a wrong address.
 */
package uk.co.jalrolix.wikiapp.news;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import uk.co.jalrolix.wikiapp.R;

/**
 * Also listens for preference changes, so that a new "country" value downloads or reloads the
 * list; onCreate registers the listener and onDestroy removes it.
 */
public class newslist extends ListActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String COUNTRYPREF = "countrypref";
	
	/**
	 * Lets onKeyDown finish this activity through a named reference.
	 */
	final Activity home = this;
	
	Dialog reportdialog;
	/**
	 * Name and url of the row picked in the context menu. onContextItemSelected fills them before
	 * reportbug reads them, so they stay null until a report is started.
	 */
	String prefs1 = null; //reportbug
	String urlforreport = null; //reportbug
	
	//Cursor
	Cursor newsCursor; //context menu
	
	//Database
	private NewsDbAdapter mDbHelper;
	/**
	 * Row count returned by the last full-download insert; storenewsall goes on to the duplicate
	 * removal only when it is above zero.
	 */
	int count; //count for inserted table
	/**
	 * Same count for the update chain; storenewsforUpdate starts the backup only when it is above
	 * zero.
	 */
	int countupdate; //count for inserted update
	
	//Progress and wait dialog
	ProgressDialog waitdialog; //download database
	/**
	 * waitdialog belongs to the first-download chain and waitdialog2 to the update chain. Each is
	 * shown only while "actrunning" is true, so either may still be null when a later step
	 * dismisses it, and every dismiss is wrapped in a try for that reason.
	 */
	ProgressDialog waitdialog2; //update database
	
	String custompref;
	//Simplecursor adapter per i db
	SimpleCursorAdapter newsall; //list 1
	/**
	 * newsall is the adapter on screen. FetchNewsForCountry replaces it on each reload and closes
	 * the previous cursor, and the row toggles requery its cursor.
	 */
	SimpleCursorAdapter newsallnoMyAlphabetized; //list 1b
	SimpleCursorAdapter newsprefs; //list 2
	
	
	//default share pref
	SharedPreferences preferences; //default 
	
	String TAG = "newsapp"; //LOG
	
	/**
	 * Pixel size of the default display, filled by screenmode during onCreate.
	 */
	int dispwidth, dispheight; // screen size
	String newstringall = null; //newstring all
	
	private ToggleButton Desktopbutt, prefsbutt; //fast
	
	Context mContext = this; 
	
	//update database
	int dbversionformycountry; //update database
	/**
	 * serverdbversion is set by CheckDbVersionForUpdate but written to preferences only later, by
	 * UpdateNewspaperForMyCountry, so the update chain depends on this field holding its value
	 * until the chain ends. dbversionformycountry holds the last number read by
	 * CheckDbVersionForDownload, or 0 after a failed read.
	 */
	int serverdbversion; //update database
	
	// listview position
	Integer firstPositionoflistview = 0;
   
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the quick-menu views are looked up below, or findViewById
        // would return null.
        setContentView(R.layout.news_listmain);
        
        
        screenmode();
        
        // With readAgain false, the XML defaults are written only for keys never set, so a country
        // the user already picked is kept.
        PreferenceManager.setDefaultValues(this, R.xml.news_preferences_global, false);
        
        // Registered before the database is opened; a "country" change arriving this early would
        // reach DetectAndDownloadNewsForCountry with mDbHelper still null.
        PreferenceManager.getDefaultSharedPreferences(getBaseContext())
		.registerOnSharedPreferenceChangeListener(this);
        
        
        //quickmenu
        EditText searchtext = (EditText) findViewById(R.id.search_text);
        Button clear = (Button) findViewById(R.id.cancel);
        Button country = (Button) findViewById(R.id.country);
		Button add = (Button) findViewById(R.id.add);
		
		// Every keystroke starts a new FetchNewsForCountry, so the list is filtered as the user
		// types; clearing the box falls back to the unfiltered list.
		searchtext.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
		        if (s.length() > 0) {
		        	filldatafromsearch(s.toString());
		        } else {
		        	filldata();
		        }
		    }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		// Clearing the box first fires the TextWatcher, which reloads the full list. The NewsEdit
		// result comes back to onActivityResult under ACTIVITY_ADD.
		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				searchtext.setText("");
				Intent i = new Intent(getApplicationContext(), NewsEdit.class);
				startActivityForResult(i, ACTIVITY_ADD);
			}
		});
        
		
		clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				searchtext.setText("");
			}
		});
		
		// A country chosen in lang reaches this activity only through onSharedPreferenceChanged,
		// so no result is requested.
		country.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				searchtext.setText("");
				Intent i = new Intent(getApplicationContext(), lang.class);
				startActivity(i);
			}   	
		});
        
        //trovo la mia nazione
        String countrynow = updateCountry();
        
        //apro database
        mDbHelper = new NewsDbAdapter(getApplication());
        
        // The database must be open before DetectAndDownloadNewsForCountry counts rows. The query
        // helpers reopen it themselves if they find it closed.
        mDbHelper.open();
        
        //detect e download per il mio paese
        DetectAndDownloadNewsForCountry();
        

		// Later tasks reassign this field from mContext each time they need it.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		//controllo se ho avuto un errore su download di una version del db
		boolean DBversionerror = preferences.getBoolean("DBversionError", false);
		
		// A version read that failed on an earlier run is retried here, because
		// CheckDbVersionForDownload sets this flag on any empty, "error" or non-numeric answer.
		if (DBversionerror) {
			//cerco di ridownloadare la version
			new CheckDbVersionForDownload().execute("http://data.newsfeed.example/news_test/news_dbversion.php?country="+ countrynow +"");
		}
        
        //fill data dal db 
        filldata();
        
        //Ctrl se fare l'UPDATE del News
        UpgradeCounterForCtrlUpdatenews();

		//context menu longclick
		registerForContextMenu(getListView());
	}
	
	//partial download for country with 0 newspapers --------------------------------------------------------------------------------------------------------------
	private void DetectAndDownloadNewsForCountry() {
		// Only a country with no rows starts the download, so an existing table is not fetched
		// again here. The version check runs alongside it and saves the server's number under
		// "DBversionFor" plus the country code.
		String countrynow = updateCountry();
        
        //trovo quante row ho per il mio paese
        int rowsexist = ctrldbrows(countrynow);
        
        // Resetting the saved list position to 0 keeps FetchNewsForCountry from scrolling to an
        // old row once the new data is shown.
        if (rowsexist == 0) {
        	//li faccio scaricare
        	firstPositionoflistview = 0; //setto a zero la cima della listview
        	
        	//l'identificatore del paese
        	String code = country2code(countrynow);
        	//parte l'asynk task di download per il mio paese
        	new downloadnewsforCountry().execute("https://ssl.newsfeed.example/news_test/news.php?country="+code+"");
        	//mando anche a controllare la nuova version del db del mio paese
        	new CheckDbVersionForDownload().execute("http://data.newsfeed.example/news_test/news_dbversion.php?country="+ countrynow +"");
        } 
	}

	//random check (1 in 30) of the server db version for update
	private void UpgradeCounterForCtrlUpdatenews() {
		// Each onCreate builds a fresh generator.
		Random generator = new Random();
        int index;
        // nextInt(30) + 1 gives 1 to 30, so matching the single value 14 starts the check on one
        // call in thirty, on average.
        index = generator.nextInt( 30 ) + 1;
        if (index == 14) {
        	String mycountry = updateCountry();
        	new CheckDbVersionForUpdate().execute("http://data.newsfeed.example/news_test/news_dbversion.php?country="+ mycountry +"");
        }
	}

	
	/**
	 * Returns the stored country code, or "" when the preference has never been set.
	 */
	private String updateCountry() {
		SharedPreferences getpreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String getcountry = getpreferences.getString("country", "");
		return getcountry;
	}

	//inizialmente popola con tutti i giornali
    private void filldata() {
    	// An empty filter string makes FetchNewsForCountry load every paper of the country.
    	fillDataall("");
    }

    //populate from searchbox
    private void filldatafromsearch(String text) {
    	fillDataall(text);
    }

    
    //get country and search string and populate
	private void fillDataall(String text) {
		// The query runs off the UI thread; the adapter swap happens in the task's onPostExecute.
		String mycountry = updateCountry();		
		new FetchNewsForCountry().execute(mycountry, text);
	}
    
	//controllo se sono presenti nella tabella del paese selezionato
	private int ctrldbrows(String country) {
		Cursor newsCursor;
		// A closed database makes the query throw IllegalStateException. The helper is reopened
		// once and the query retried, and a second failure propagates to the caller.
		try {
        	newsCursor = mDbHelper.fetchCountryNewsNotPref(country);
        } catch (IllegalStateException e) {
			e.printStackTrace();
			mDbHelper.open();
			newsCursor = mDbHelper.fetchCountryNewsNotPref(country);
		}
        
		// Counted before closing, since a closed cursor can no longer be read.
		int sum = newsCursor.getCount();
        
		Log.i(TAG, "conteggio rows for "+country+" : " + sum);
		newsCursor.close();
		
		stopManagingCursor(newsCursor);
		
		return sum;
	}
	
	//conteggio di tutte le news
	private int ctrldbrowsall() {
		//sets up manageble cursor for manage the query
        Cursor newsCursor = mDbHelper.fetchAllNews();
        // Counts every row regardless of country.
        startManagingCursor(newsCursor);
        
		int sum = newsCursor.getCount();
		stopManagingCursor(newsCursor);
		return sum;
	}
	 
	//generic function for download string
	public String streamtostring(String URL) throws IOException {
		URL requestURL = new URL(URL);
		HttpURLConnection http = null;
		
		//https
		if (requestURL.getProtocol().toLowerCase().equals("https")) {
			// Runs before each https connection and replaces the process-wide default socket
			// factory with one built on the platform's default trust managers.
			trustAllHosts();
			final HttpsURLConnection https = (HttpsURLConnection) requestURL.openConnection();
			// Host names are checked by DO_NOT_VERIFY, which defers to the platform's default
			// verifier.
			https.setHostnameVerifier(DO_NOT_VERIFY);
			// The 10 second connect timeout is set only for https; plain http connections keep the
			// default.
			https.setConnectTimeout(10000);
			http = https;
		} else {
			http = (HttpURLConnection) requestURL.openConnection();
		}
		
		String xml = "";
		InputStream response = null;
		
		// A failure while opening the stream is printed and swallowed, so callers get an empty
		// string instead of an exception. A malformed URL or a read error after the stream opens
		// still throws IOException.
		try {
			response = http.getInputStream(); //throws (network) Exception
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (response != null) {
			Writer writer = new StringWriter();

			// Copies the body in 1024-char chunks, decoded as UTF-8, until read returns -1.
			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(response, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				// The stream is closed even when a read fails.
				response.close();
			}
			//convert InputStream to a string and return it
			xml = writer.toString();
		}
		return xml;
	}
	
	//country to obfuscated numeric code for the server
	public String country2code(String country) {
		// A country absent from the chain below, including the "" returned for an unset
		// preference, leaves isonumber null, and the substring calls then throw
		// NullPointerException.
		String isonumber = null;
		if (country.equals("AR")) {
			isonumber = "19";
		} else if (country.equals("AU")) {
			isonumber = "21";
		} else if (country.equals("BE")) {
			isonumber = "29";
		} else if (country.equals("BR")) {
			isonumber = "30";
		} else if (country.equals("CA")) {
			isonumber = "38";
		} else if (country.equals("CZ")) {
			isonumber = "41";
		} else if (country.equals("CL")) {
			isonumber = "48";
		} else if (country.equals("DK")) {
			isonumber = "50";
		} else if (country.equals("DE")) {
			isonumber = "54";
		} else if (country.equals("ES")) {
			isonumber = "59";
		} else if (country.equals("FR")) {
			isonumber = "61";
		} else if (country.equals("HK")) {
			isonumber = "67";
		} else if (country.equals("IN")) {
			isonumber = "70";
		} else if (country.equals("ID")) {
			isonumber = "71";
		} else if (country.equals("IE")) {
			isonumber = "74";
		} else if (country.equals("IT")) {
			isonumber = "77";
		} else if (country.equals("MY")) {
			isonumber = "81";
		} else if (country.equals("MX")) {
			isonumber = "83";
		} else if (country.equals("NL")) {
			isonumber = "85";
		} else if (country.equals("NO")) {
			isonumber = "88";
		} else if (country.equals("AT")) {
			isonumber = "91";
		} else if (country.equals("PL")) {
			isonumber = "92";
		} else if (country.equals("RU")) {
			isonumber = "93";
		} else if (country.equals("CH")) {
			isonumber = "45";
		} else if (country.equals("SE")) {
			isonumber = "66";
		} else if (country.equals("TR")) {
			isonumber = "12";
		} else if (country.equals("GB")) {
			isonumber = "96";
		} else if (country.equals("US")) {
			isonumber = "16";
		} else if (country.equals("UA")) {
			isonumber = "75";
		} else if (country.equals("TH")) {
			isonumber = "51";
		} else if (country.equals("KR")) {
			isonumber = "35";
		} else if (country.equals("CN")) {
			isonumber = "84";
		} else if (country.equals("JP")) {
			isonumber = "99";
		}
		Random random = new Random();
		// Splits the two-digit entry into its first and second digit, which are placed at fixed
		// positions in the result.
		String isofirst = isonumber.substring(0, 1);
		String isosecond = isonumber.substring(1, 2);
		// Only the Min values reach the builder below. nextInt(1) always returns 0, so every
		// two-digit filler is 98 and every one-digit filler is 8, and the result is always twelve
		// characters. Example: "IT" maps to "77", giving 98+7+98+98+8+7+8+98 = "987989887898".
		int countrycode1Min = 1;
		int countrycode1Range = 9 - countrycode1Min;
		int countrycode2Min = 1;
		int countrycode2Range = 99 - countrycode2Min;
		//the two iso digits are wrapped between filler digits
		String countrycode = new StringBuilder(String.valueOf(random.nextInt(countrycode2Min) + 98)).append(isofirst)
				.append(random.nextInt(countrycode2Min) + 98).append(random.nextInt(countrycode2Min) + 98)
				.append(random.nextInt(countrycode1Min) + 8).append(isosecond)
				.append(random.nextInt(countrycode1Min) + 8).append(random.nextInt(countrycode2Min) + 98).toString();
		// The same country therefore always yields the same string, despite the Random.
		return countrycode;
	}
	
	//update dialog
	private void updatedialog() {
		// Only the upgrade button starts work. Close and skip just dismiss, leaving the stored
		// version unchanged so a later random check can offer the update again.
		final Dialog updatedialog = new Dialog(mContext, R.style.FullHeightDialog);
		updatedialog.setContentView(R.layout.news_updatedialog);
		updatedialog.setCancelable(true);
		Button upgrade = (Button) updatedialog.findViewById(R.id.upgradebutt);
		Button close = (Button) updatedialog.findViewById(R.id.closebutt);
		Button skip = (Button) updatedialog.findViewById(R.id.skip);
		
		upgrade.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String countrynow = updateCountry();
				// Encodes the current country the same way as the first download does, then starts
				// the update download.
				String code = country2code(countrynow);
				new downloadnewsforUpdate().execute("https://ssl.newsfeed.example/news_test/news_update.php?country="+code+"");
				updatedialog.dismiss();
			}
		});
		
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				updatedialog.dismiss();
			}
		});
		
		skip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				updatedialog.dismiss();
			}
		});
		
		updatedialog.show();
	}
	
	
	//CHECK server version for download correct version of remote db
	public class CheckDbVersionForDownload extends AsyncTask<String, Void, String> {
		  /**
		   * Returns null only when streamtostring throws; an unreachable server yields "" instead.
		   */
		  @Override protected String doInBackground(String...URL) {
			  Log.i(TAG, "CheckDbVersionForCountry - inizio");
			  String dbversion = null;
				try {
					dbversion = streamtostring(URL[0].toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
				return dbversion;
			  }
		  
		  @Override protected void onPostExecute(String dbversion) {
			  // A usable answer is non-empty and free of "error", and is trimmed before parsing.
			  // For example, " 7\n" becomes 7 and is saved under "DBversionForIT" when the country
			  // is IT.
			  if ((dbversion != null) && (dbversion.length() > 0) && !(dbversion.contains("error"))) {
				//rimuovo spazi
				String s = dbversion.trim();
				try {
					Integer dbversionint = Integer.parseInt(s);
					dbversionformycountry = dbversionint;
					//scrivo nelle preferences il valore
					String mycountry = updateCountry();
					preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
					SharedPreferences.Editor prefsEditor = preferences.edit();
					prefsEditor.putInt("DBversionFor" + mycountry + "", dbversionformycountry);
					prefsEditor.commit();
				} catch (NumberFormatException e) {
					//ho un problema in download ed il flag va su true
					e.printStackTrace();
					// Both failure paths set DBversionError so that the next onCreate retries the
					// read.
					dbversionformycountry = 0;
					preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
					SharedPreferences.Editor prefsEditor = preferences.edit();
					prefsEditor.putBoolean("DBversionError", true);
					prefsEditor.commit();
				}
			  } else {
				//ho un problema in download ed il flag va su true
				dbversionformycountry = 0;
				preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
				SharedPreferences.Editor prefsEditor = preferences.edit();
				prefsEditor.putBoolean("DBversionError", true);
				prefsEditor.commit();
			  }
		  }
	}
	
	
	//CHECK server version for UPDATE ----------------------------------------------------------------------------------------------------------------------
	private class CheckDbVersionForUpdate extends AsyncTask<String, Void, String> {
		  @Override protected String doInBackground(String...URL) {
			  Log.i(TAG, "CheckDbVersionForCountry - inizio");
			  String dbversion = null;
				try {
					dbversion = streamtostring(URL[0].toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
				return dbversion;
			  }
		  
		  @Override protected void onPostExecute(String dbversion) {
			  // Any unusable answer is ignored, and no update is offered.
			  if ((dbversion != null) && (dbversion.length() > 0) && !(dbversion.contains("error"))) {
				//rimuovo spazi
				String s = dbversion.trim();
				//Vedo il paese
				String mycountry = updateCountry();
				try {
					serverdbversion = Integer.parseInt(s);
					//trovo la version corrente nelle preference se differisce devo fare un update del db
					preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
					// With nothing saved, the current version defaults to 1, so a server version
					// of 2 or more counts as newer.
					int getcurrentdbversion = preferences.getInt("DBversionFor" + mycountry + "", 1);
					
					//confronto version corrente, solo se sono attivo
					if (serverdbversion > getcurrentdbversion) {
						preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
						// The dialog is offered only while the activity is in the foreground; the
						// try catches a failure to show it.
						boolean running = preferences.getBoolean("actrunning", false);
						if (running) {
							try {
								updatedialog(); //lancio un dialog di update db
							} catch (Exception e) {
								e.printStackTrace();
							}
					
						}
					}
					
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			  } 
		  }
	}
	
	//load the news of the country (filtered by the search text) into the list
	private class FetchNewsForCountry extends AsyncTask<String, Void, Integer> {
		Cursor newsCursor;
		
		/**
		 * Runs the filtered query off the UI thread. The returned number is the row count from
		 * ctrldbrows, not the size of newsCursor, and only gates the adapter swap.
		 */
		@Override protected Integer doInBackground(String...params) {
			String country = params[0];
			String search = params[1];
			if (search.length() == 0) {
				search = "";
			}
			try {
				newsCursor = mDbHelper.fetchCountryNews(country, search);
			} catch (IllegalStateException e) {
				mDbHelper.open();
				newsCursor = mDbHelper.fetchCountryNews(country, search);
			}
			// The cursor stays managed until onPostExecute has handed it to the new adapter.
			startManagingCursor(newsCursor);
			int rowsexist = ctrldbrows(country);
			return rowsexist;
		}
		
		@Override protected void onPostExecute(Integer rowsexist) {
			if ((rowsexist.intValue() >= 0) && (rowsexist != null)) {
				// The "name" column fills text1, and "mynews" is bound to the toggle through the
				// binder below.
				String[] from = new String[] { "name", "mynews" };
		        int[] to = new int[] { R.id.text1, R.id.togglepref };
		        
				// The previous adapter is kept so that its cursor can be closed after the swap.
				SimpleCursorAdapter oldnews = newsall;
				newsall = new SimpleCursorAdapter(mContext, R.layout.news_newsrow, newsCursor, from, to);
				// Returns true only for the "mynews" column, so the default binding still fills
				// text1 from "name".
				newsall.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
		            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		                boolean handled = true;
		                int mobile = cursor.getColumnIndexOrThrow("mynews");
		                
		                //id e nome della riga per il toggle premuto
		                final int myid = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		                final String myname = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		                
		                if (columnIndex == mobile) {
		                    final ToggleButton bott = (ToggleButton) view;
		                    // "mynews" is 1 for a favourite and 0 otherwise, matching the values
		                    // written by addprefs.
		                    int mobilevalue = cursor.getInt(mobile);
		                    
		                    bott.setOnClickListener(new View.OnClickListener() {
		                         @Override
		                         public void onClick(View v) {
		                        	 if (bott.isChecked()) {
		                        		 //ADD news to prefs
			                             int mynews = 1;
			                             // Writes the new flag for this row id, then requeries so
			                             // the bound cursor shows the change.
			                             mDbHelper.addprefs(myid, mynews);
			                             //requery for update db
			                             newsall.getCursor().requery();
			                             Toast.makeText(getBaseContext(), myname + " added to prefs", 3).show();
		                        	 } else {
		                        		 //Remove news from prefs
		                            	 int mynews = 0;
			                             mDbHelper.addprefs(myid, mynews);
			                             //requery for update db
			                             newsall.getCursor().requery();
		                        	 }
		                         }
		                    });
		                    
		                    // A value other than 0 or 1 leaves the toggle as it was, which on a
		                    // recycled row is the previous row's state.
		                    if (mobilevalue == 0) {
		                    	bott.setChecked(false);
		                    }
		                    if (mobilevalue == 1) {
		                    	bott.setChecked(true);
		                    }
		                } else {
		                	handled = false;
		                }
		                return handled;
		            }
		        });
		        newsall.notifyDataSetChanged();
		        // The new adapter is installed before the old cursor is closed, so the list never
		        // binds a closed cursor.
		        setListAdapter(newsall);
		        if (oldnews != null && oldnews.getCursor() != null) {
		        	oldnews.getCursor().close();
		        }
		        //torno nella posizione iniziale x il download
		        if (firstPositionoflistview.intValue() > 0) {
		        	// Restores a saved scroll position, if one above 0 is set.
		        	setSelection(firstPositionoflistview);
		        }
		        stopManagingCursor(newsCursor);
			} else {
				// Reached when the returned count is negative.
				Toast.makeText(getBaseContext(), "Sorry, there was a problem! try again later! ", 6).show();
			}
		}
	}
	
	
	//asyncronous download news
	public class downloadnewsforCountry extends AsyncTask<String, Void, String> {
		
		 /**
		  * Runs on the UI thread before the download; the dialog stays open until a later step of
		  * the chain dismisses it.
		  */
		 @Override
		 protected void onPreExecute() {
			 //launch wait dialog only if app is running
			 preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			 boolean running = preferences.getBoolean("actrunning", false);
			 Log.i(TAG, String.valueOf(running));
			 if (running) {
				 try {
					 waitdialog = ProgressDialog.show(newslist.this, "", "Loading Newspapers", true);
				 } catch (Exception e) {
					 e.printStackTrace();
				 }
			 }
		 }
		 
		  /**
		   * Returns null if the request throws, or "" if the stream could not be opened.
		   */
		  @Override protected String doInBackground(String...URL) {
			  
			  Log.i(TAG, "downloadnewsforCountry - inizio");
			  
  	    	String stringNewsinsertt = null;
  			try {
				stringNewsinsertt = streamtostring(URL[0].toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
  			return stringNewsinsertt;
		  }
		  
		  @Override protected void onPostExecute(String stringNewsinsert) {
			
			String  newsStringforDb = null;
			  
		    //controllo che la stringa sia integra
			if ( (stringNewsinsert != null) && (stringNewsinsert.length() > 0) )  {
				
				//la stringa deve finire con il codice 444
				String ctrl_acc = stringNewsinsert.substring((stringNewsinsert.length())-4);
				
				// A complete answer ends with the marker 444 plus one trailing character, and the
				// last five characters are dropped. Example: "A#B#444\n" has 8 characters, its
				// tail "444\n" passes the check, and substring(0, 3) keeps "A#B".
				if ( (ctrl_acc.contains("444")) ) { 
					
					try {
						newsStringforDb = stringNewsinsert.substring(0, (stringNewsinsert.length() - 5)); //escludo il 444
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					//ELABORAZIONE LA STRINGA CON IL tag #
					try {
						// storenewsall takes over the chain, and waitdialog stays open until the
						// duplicate removal or an error closes it.
						new storenewsall().execute(newsStringforDb);
					} catch (Exception e) {
						e.printStackTrace();
					}
	    			
				} else { //non ho ricevuto il codice 444 in fondo alla stringa
					Log.i(TAG, "downloadnewsforCountry - stringa corrotta");
					
					// A truncated answer ends the chain here, so the dialog is closed with the
					// message.
					Toast.makeText(getBaseContext(), "Sorry, no network connection. Please try again later",
								6).show();
					try {
						waitdialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	    	 Log.i(TAG, "downloadnewsforCountry - fine");
			 } else {
			    //termino la dialog e lancio un messaggio
			    Log.i(TAG, "downloadnewsforCountry - risposta del server errata");
	    	 
			    // Null or empty answers also end the chain, closing the wait dialog.
			    Toast.makeText(getBaseContext(), "Sorry, no network connection. Please try again later", Toast.LENGTH_LONG).show();
			    
			    try {
			    	waitdialog.dismiss();
			    } catch (Exception e) {
					e.printStackTrace();
				}
			 }
		  }
	}
	
	//Background download DB Update
	private class downloadnewsforUpdate extends AsyncTask<String, Void, String> {
		
		 /**
		  * Same steps as the first download, but with waitdialog2 and the update endpoint's
		  * answer.
		  */
		 @Override
		 protected void onPreExecute() {
			 
			 //launch wait dialog only if app is running
			 preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			 boolean running = preferences.getBoolean("actrunning", false);
			 if (running) {
				 try {
					 waitdialog2 = ProgressDialog.show(mContext, "", "Updating Newspapers", true);
				 } catch (Exception e) {
					 e.printStackTrace();
				 }
			 }
		 }
		 
		  @Override protected String doInBackground(String...URL) {
			  
			  Log.i(TAG, "downloadnewsforUpdate - inizio");
			  
  	    	String stringNewsUpdate = null;
  			try {
				stringNewsUpdate = streamtostring(URL[0].toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
  			return stringNewsUpdate;
		  }
		  
		  @Override protected void onPostExecute(String stringNewsinsert) {
			
			String  newsStringforDb = null;
			  
		    //controllo che la stringa sia integra
			if ( (stringNewsinsert != null) && (stringNewsinsert.length() > 0) )  {
				
				//la stringa deve finire con il codice 444
				String ctrl_acc = stringNewsinsert.substring((stringNewsinsert.length())-4);
	    		
				// Same 444 trailer check as the first download; a passing answer goes on to
				// storenewsforUpdate.
				if ( (ctrl_acc.contains("444")) ) { 
					
					try {
						newsStringforDb = stringNewsinsert.substring(0, (stringNewsinsert.length() - 5)); //escludo il 444
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					//ELABORAZIONE LA STRINGA CON IL tag #
					try {
						new storenewsforUpdate().execute(newsStringforDb);
					} catch (Exception e) {
						e.printStackTrace();
					}
	    			
				} else { //non ho ricevuto il codice 444 in fondo alla stringa
					Log.i(TAG, "downloadnewsforUpdate - stringa corrotta");
					Toast.makeText(getBaseContext(), "No network connection. Please try again later",
								6).show();
					try {
						waitdialog2.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	    	 Log.i(TAG, "downloadnewsforUpdate - fine");
			 } else {
			    //termino la dialog e lancio un messaggio
			    Log.i(TAG, "downloadnewsforUpdate - risposta del server errata");
	    	 
			    // Null or empty answers end the update chain and close waitdialog2.
			    Toast.makeText(getBaseContext(), "No network connection. Please try again later", Toast.LENGTH_LONG).show();
			    
			    try {
			    	waitdialog2.dismiss();
			    } catch (Exception e) {
					e.printStackTrace();
				}
			 }
		  }
	}
	
	//send the bug report
	private class reportbugasynk extends AsyncTask<String, Void, String> {
		
		/**
		 * Sends the report as a GET request whose only expected reply is "ok".
		 */
		@Override protected String doInBackground(String...params) {
			Log.i(TAG, "reportbug - inizio");
			String stringreport = null;
			try {
				stringreport = streamtostring(params[0].toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
			return stringreport;
		}
		
		@Override protected void onPostExecute(String stringreport) {
			// The dialog closes whatever the reply; only an "ok" reply, after trimming, shows the
			// thank-you message.
			if ((stringreport != null) && stringreport.trim().equals("ok")) {
				reportdialog.dismiss();
				Toast.makeText(getBaseContext(), "Thank you for reporting the bug...", 6).show();
			} else {
				reportdialog.dismiss();
			}
		}
	}

	//STORE NEWS FOR COUNTRY  ----------------------------------------------------------------------------------------------------------------------
	public class storenewsall extends AsyncTask<String, Void, Integer> {
		
		@Override protected Integer doInBackground(String...params) {
		    
			// Everything up to and including the first '#' is dropped; with no '#' at all, indexOf
			// gives -1, endfirst is 0 and the whole string is kept. Example: "H#A#B" gives
			// endfirst 2, then "A#B", then tokens ["A", "B"].
			String contentnofirst = params[0];
			
			//salto tutto fino al primo #
		    Integer endfirst = contentnofirst.indexOf('#')+1;
		    
		    contentnofirst = contentnofirst.substring(endfirst);
		    
		    String delims = "[#]";
		    String[] tokens = contentnofirst.split(delims);
		    
		      
		    Integer countdb = null;
		    
		    try {
		    	// The count returned by execSQL decides whether the chain goes on; an exception
		    	// counts as 0.
		    	countdb = mDbHelper.execSQL(tokens);
			} catch (Exception e) {
				e.printStackTrace();
				countdb = 0;
			}
		      
		    return countdb;
		}
		
		 @Override protected void onPostExecute(Integer countdb) {
			 
			 try {
				 // Only a positive count moves on to the backup and duplicate removal; otherwise
				 // the chain stops and waitdialog is closed.
				 count = countdb;
				 if (count > 0) {
					 //c'è almeno una row: backup and remove duplicates
					 new dobackuptableforRemoveDupl().execute();
					 
				 } else {
					 Log.i(TAG, "storenewsall - problema inserimento nel db");
					 Toast.makeText(getBaseContext(), "Network problem. Please try again later!",
							 		6).show();
					 try {
						 waitdialog.dismiss(); 
					 } catch (Exception e) {
						e.printStackTrace();
					 }
				 }
			 } catch (Exception e) {
				e.printStackTrace();
				Log.i(TAG, "storenewsall - problema inserimento nel db");
				
				Toast.makeText(getBaseContext(), "Network problem. Please try again later!",
						6).show();
				try {
					waitdialog.dismiss(); 
				} catch (Exception ee) {
					ee.printStackTrace();
				 }
			}
		  }
		}
	
	//STORE NEWS ALL UPDATE  ----------------------------------------------------------------------------------------------------------------------
	private class storenewsforUpdate extends AsyncTask<String, Void, Integer> {
			
			/**
			 * Unlike storenewsall, the whole string is split without skipping a leading segment.
			 */
			@Override protected Integer doInBackground(String...params) {
			    String content = params[0];	
			
			    String delims = "[#]";
			    String[] tokens = content.split(delims);
			    
			      
			    Integer countdb = null;
				
			    try {
			    	// If execSQL throws, countdb stays null. Unboxing it in onPostExecute then
			    	// throws, and the outer catch shows the same error and closes waitdialog2.
			    	countdb = mDbHelper.execSQL(tokens);
				} catch (Exception e) {
					e.printStackTrace();
				}
			      
			    return countdb;
			}
			
			@Override protected void onPostExecute(Integer countdb) {
				 try {
					 countupdate = countdb;
					 if (countupdate > 0) {
						 //c'è almeno una row: backup before update
						 new dobackuptable().execute();
						 
					 } else {
						 Log.i(TAG, "storenewsforUpdate - problema inserimento nel db");
						 
						 Toast.makeText(getBaseContext(), "Problem in db. Please try again later",
								 		6).show();
						 try {
							 waitdialog2.dismiss(); 
						 } catch (Exception e) {
							e.printStackTrace();
						 }
					 }
				 } catch (Exception e) {
					e.printStackTrace();
					Log.i(TAG, "storenewsforUpdate - problema inserimento nel db");
					
					Toast.makeText(getBaseContext(), "Problem in db. Please try again later",
							6).show();
					try {
						waitdialog2.dismiss(); 
					} catch (Exception e1) {
						e1.printStackTrace();
					 }
				}
			  }
			}
	
	//BACKUP UPDATED TABLE--------------------------------------
	private class dobackuptable extends AsyncTask<Void, Void, Integer> {
		/**
		 * Maps the backup result to 1 for success and 2 for failure or an exception.
		 */
		@Override protected Integer doInBackground(Void...voids) {	
			Integer check = 0;
			Boolean controlbk = false;
			
			try {
				controlbk = mDbHelper.dobackup();
			} catch (Exception e) {
				e.printStackTrace();
			}
		    
		    if (controlbk) {
		    	check = 1;
		    } else {
		    	check = 2;
		    }
			return check;
		}
		
		@Override protected void onPostExecute(Integer check) {
			// The update is applied only after a backup exists, so that
			// UpdateNewspaperForMyCountry can restore the table if applying fails.
			if (check == 1) {
				//Qui posso lanciare l'update vero e proprio
				String countrynow = updateCountry();
				
				try {
					new UpdateNewspaperForMyCountry().execute(countrynow);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(getBaseContext(), "Failed to create backup table, please try again later!", 6).show();
				try {
					waitdialog2.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	//BACKUP DB TABLE FOR REMOVE DUPLICATE ----------------------------------
		public class dobackuptableforRemoveDupl extends AsyncTask<Void, Void, Integer> {
			/**
			 * Same backup as dobackuptable, but it leads to the duplicate removal instead of the
			 * update.
			 */
			@Override protected Integer doInBackground(Void...voids) {	
				Integer check = 0;
				Boolean controlbk = false;
				
				try {
					controlbk = mDbHelper.dobackup();
				} catch (Exception e) {
					e.printStackTrace();
				}
			    
			    if (controlbk) {
			    	check = 1;
			    } else {
			    	check = 2;
			    }
				return check;
			}
			
			@Override protected void onPostExecute(Integer check) {
				// Without a backup, duplicate removal is skipped and the freshly stored rows are
				// shown as they are.
				if (check == 1) {
					new RemoveDupl().execute();
				} else {
					//se non riesco carico la lista normale
					try {
						waitdialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
					filldata();
				}
			}
		}
	
	
	
	//remove duplicate newspapers after the first download
	public class RemoveDupl extends AsyncTask<Void, Void, Boolean> {

			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean ctrl_remove = false;
					
				try {
					ctrl_remove = mDbHelper.RemoveDuplicateNotPref();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				return ctrl_remove;
			}
			
			@Override
			protected void onPostExecute(Boolean ctrl_remove) {
				// On success the list is reloaded, the dialog closed and the backup dropped.
				if ((ctrl_remove)) {
					try {
						filldata();
					} catch (Exception e) {
						e.printStackTrace();
						Log.i(TAG, "storenewsall - problema in filldata");
					} 
					
					try {
						waitdialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
		    		//elimino il bk del db
					try {
						mDbHelper.deleteNewspaperbk();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				} else {
					//ripristino la tabella dal backup
					mDbHelper.replaceNewspaperWithBackup();
					
					// The table is restored from the backup before the backup is deleted; deleting
					// first would leave nothing to restore.
					mDbHelper.deleteNewspaperbk();
					
					try {
						filldata();
					} catch (Exception e) {
						e.printStackTrace();
						Log.i(TAG, "storenewsall - problema in filldata");
					} 
					
					try {
						waitdialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
		  	}
		}
	
	//UPDATE NEWSPAPERS DATABASE---------
		private class UpdateNewspaperForMyCountry extends AsyncTask<String, Void, Integer> {
			/**
			 * A result of 0, whether returned by doUpdateforCountry or left by an exception, means
			 * the update failed.
			 */
			@Override protected Integer doInBackground(String...country) {	
				//get my country
				String miacountry = country[0];
				Integer countfromupdate = 0;
				
				try {
					countfromupdate = mDbHelper.doUpdateforCountry(miacountry);
				} catch (Exception e) {
					e.printStackTrace();
				}
			    
			    return countfromupdate;
			}
			
			@Override protected void onPostExecute(Integer countfromupdate) {
				// On failure the backup is restored. If even that fails, the "Emergency"
				// preference is set so the state is recorded for later.
				if (countfromupdate == 0) {
					
					//RIPRISTINO IL BACKUP
					boolean ctrl = mDbHelper.replaceNewspaperWithBackup();
					
					if (ctrl) { //ho ricreato il db
						try {
							waitdialog2.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						Toast.makeText(getBaseContext(), "Problem in update process. Please try update again later", 6).show();
						
					} else { //NON HO UN DB
						
						//CtRL EMERGENCY
						preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
						SharedPreferences.Editor prefsEditor = preferences.edit();
						prefsEditor.putBoolean("Emergency", true);
						prefsEditor.commit();
						
						try {
							waitdialog2.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
						Toast.makeText(getBaseContext(), "Serious problem in update process. Please try to close and re-open News app!", 6).show();
					}
					
				} else { //OK HO UN NUOVO DB
					
					// The updated rows are shown before the helper tables are cleaned up.
					filldata(); //load new updated news
					
					//cancello newsupdate e newspaperbk
					boolean ctrlnewsupdate = mDbHelper.deleteRowsNewsupdate();
					boolean ctrlnewsbk = mDbHelper.deleteNewspaperbk();
				
					// The saved version advances in both branches, so the same server version is
					// not offered again. "Tablenodelete" records that the cleanup left tables
					// behind.
					if ((ctrlnewsupdate) & (ctrlnewsbk)) {
						//aggiorno la preference
						String mycountry = updateCountry();
						preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
						SharedPreferences.Editor prefsEditor = preferences.edit();
						// Uses the number read by CheckDbVersionForUpdate at the start of this
						// chain.
						prefsEditor.putInt("DBversionFor" + mycountry + "", serverdbversion);
						prefsEditor.commit();
						try {
							waitdialog2.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
						Toast.makeText(getBaseContext(), "Newspapers successfully updated", 6).show();
					} else {
						//update riuscito ma tabelle non cancellate: aggiorno la version e segno il problema
						String mycountry = updateCountry();
						preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
						SharedPreferences.Editor prefsEditor = preferences.edit();
						prefsEditor.putInt("DBversionFor" + mycountry + "", serverdbversion);
						prefsEditor.putBoolean("Tablenodelete", true);
						prefsEditor.commit();
						
						try {
							waitdialog2.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
						Toast.makeText(getBaseContext(), "Newspapers successfully updated*", 6).show();
					}
				}
			}
		}
	
	
	//Context  menu creation --------------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The menu is built from the pressed row, which is fetched by the list's row id.
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderIcon(R.drawable.bug);
		menu.setHeaderTitle("Menu");
		
		//get info dalla listview relative al long press
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		long id = info.id;
		
		// The cursor is kept in the field so that the managed-cursor lifecycle covers it.
		newsCursor = mDbHelper.fetchMyNews(id);
        startManagingCursor(newsCursor);
		
		if ((newsCursor != null) && (newsCursor.getCount()) > 0) {
    		//trovo il rank
    		int indxrank = newsCursor.getColumnIndexOrThrow("rank");
    		
    		// A rank of 2 marks a paper the user added, which can be removed; other rows can only
    		// be reported.
    		if ( newsCursor.getInt(indxrank) == 2) { //news aggiunta dall'utente
    			menu.add(0, 4, 0, "Remove added news");
    		} else {
    			menu.add(0, 5, 0, "Report incorrect url");
    		}
		} else {
			Toast.makeText(getBaseContext(), "Sorry! You have a problem in Newspaper app, try to uninstall and reinstall this app!", 4).show();
		}
	}

	//Long click context menu-------------------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	  // Item ids 4 and 5 match the ones added in onCreateContextMenu.
	  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	  int positioncontextitem = info.position;  
	  long id = info.id;
		
	// The row is fetched again by id, since the menu's cursor is not kept for the selection.
	newsCursor = mDbHelper.fetchNews(id);
	startManagingCursor(newsCursor);

	  
	  switch(item.getItemId()) {

		  case 5: //Report incorrect url
			  
			  if ((newsCursor != null) && (newsCursor.getCount()) > 0) {
	    		
				  // Name and url are kept in fields because reportbug's send button reads them
				  // later.
				  prefs1 = newsCursor.getString(newsCursor.getColumnIndexOrThrow("name"));
				  urlforreport = newsCursor.getString(newsCursor.getColumnIndexOrThrow("url"));
				  
	    		  reportbug();
			  } else {
				  Toast.makeText(getBaseContext(), "Sorry! You have a problem in Newspaper app!", 4).show();
			  }
			  // Returns true to consume the report item; the delete item breaks out and returns
			  // the superclass result.
			  return true;
	 
	 
		  case 4: //Delete Option from context menu

			  // Only rows that exist are deleted; the list is then reloaded so the removed paper
			  // disappears.
			  if ((newsCursor != null) && (newsCursor.getCount()) > 0) {
	    		
				  String name = newsCursor.getString(newsCursor.getColumnIndexOrThrow("name"));
				  Toast.makeText(getBaseContext(), (name + " cancelled"), 4).show();
				  
				  //remove from db by row id
				  mDbHelper.deleteNews(id);
				  			
				  //refresh list
				  filldata();
			  
				  //imposto la posizione attuale nella lista
				  getListView().setSelection(positioncontextitem);
				  
			  } else {
				  Toast.makeText(getBaseContext(), "Sorry! You have a problem in Newspaper app, try to uninstall and reinstall this app!", 4).show();
			  }
			  
			  break;
			   
	  }
	  return super.onContextItemSelected(item);
	}
	

	/**
	 * Tapping anywhere on a row flips its favourite flag, as the toggle does.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		super.onListItemClick(l, v, position, id);
		
		//toggle della riga per le prefs
		ToggleButton bott = (ToggleButton) (v.findViewById(R.id.togglepref));
		// The new state comes from the toggle in the tapped row's view, and id is the row's _id
		// from the cursor adapter.
		if (!bott.isChecked()) {
			//ADD news to prefs
            int mynews = 1;
            mDbHelper.addprefs(id, mynews);
            //requery for update db
            bott.setChecked(true);
            newsall.getCursor().requery();
		} else {
			//Remove news from prefs
       	    int mynews = 0;
            mDbHelper.addprefs(id, mynews);
            //requery for update db
            bott.setChecked(false);
            newsall.getCursor().requery();
		}
	}

	 /**
	  * Request code passed when starting NewsEdit; onActivityResult matches against it.
	  */
	 private static final int ACTIVITY_ADD=2;
	 private static final int ACTIVITY_NEWSPAPER=1;
	 
	 /**
	  * Only RESULT_OK answers are handled; any other result is ignored.
	  */
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	     super.onActivityResult(requestCode, resultCode, intent);
	     
	     //ritorno dall'aggiunta di un giornale da parte dell'utente
	     if ((resultCode == Activity.RESULT_OK) && (requestCode== ACTIVITY_ADD)) {
	    	 //refresh list
			 filldata();
	     }
	     //ritorno alla lista con la notifica di aggiornamento di un db
	     else if ((resultCode == Activity.RESULT_OK) && (requestCode== 4)) {
	    	
	    	 // Request code 4 checks rows for this fixed code rather than the stored country.
	    	 String countryctrl = "IT";
	    	 
	    	 int rowsexist = ctrldbrows(countryctrl);
	    	 
	    	 if (rowsexist > 0) {
	    		//refresh
	    		filldata();
	    	 } else {
	    		 Toast.makeText(getBaseContext(), 
	    				 "Problema di rete! Prova a uscire e a rilanciare la app...", 6).show();
	    	 }
	    	 
	     } else if ((resultCode == Activity.RESULT_OK) && (requestCode== 5)) {
	    	 Toast.makeText(getBaseContext(), 
	    			 "Relaunch Newspaper app for remove ads!", 6).show();
	     }
	 }
	 
	//captured back key
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back sets RESULT_OK and finishes directly; returning true keeps the default back
	    // handling from also running.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	setResult(Activity.RESULT_OK, null);
	    	home.finish();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	 
	// user leaves the app
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		// Clearing "actrunning" stops the download tasks and the update check from showing dialogs
		// while the activity is not visible.
		super.onStop();
		Log.i(TAG, "on stop");
		//saveapp
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean("actrunning", false);
	    Log.i(TAG, "actrunn false");
	    editor.commit();
	}
	
	@Override
	protected void onResume() {
		// Setting "actrunning" again lets later tasks show their dialogs.
		super.onResume();
		Log.i(TAG, "on resume");
		//saveapp
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean("actrunning", true);
	    Log.i(TAG, "actrunn true");
	    editor.commit();
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters the same listener registered in onCreate, and closes the cursor of the
		// adapter on screen.
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(getBaseContext())
		.unregisterOnSharedPreferenceChangeListener(this);
		if (newsall != null && newsall.getCursor() != null) {
			newsall.getCursor().close();
		}
		//mDbHelper non viene chiuso
		Log.i(TAG, "db closed");
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.i(TAG, "preferencies changed");
		// A new country with no rows starts a download; the list is reloaded in either case.
		if (key.equals("country")) {
			DetectAndDownloadNewsForCountry();
			filldata();
		}
	}
	
	//report bug dialog
	private void reportbug() {
		// Shows the name stored in prefs1; the send button reads urlforreport.
		reportdialog = new Dialog(mContext, R.style.FullHeightDialog);
		reportdialog.setContentView(R.layout.news_reportbugdialog);
		reportdialog.setCancelable(true);
		Button close = (Button) reportdialog.findViewById(R.id.closebutt);
		Button cancel = (Button) reportdialog.findViewById(R.id.cancel);
		Button send = (Button) reportdialog.findViewById(R.id.send);
		TextView newsname = (TextView) reportdialog.findViewById(R.id.newsbug1);
		newsname.setText(prefs1);
		final EditText mUrlText = (EditText) reportdialog.findViewById(R.id.comment);
		
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String urlnow = urlforreport;
				String comment = mUrlText.getText().toString();
				// Ampersands, spaces and question marks in the url become underscores before
				// encoding.
				urlnow = urlnow.replace("&", "_").replace(" ", "_").replace("?", "_");
				//limito il commento a 250 caratteri
				if (comment.length() > 250) {
					// Example: a 300-character comment keeps its first 250 characters plus "...",
					// 253 in all.
					comment = comment.substring(0, 250) + "...";
				}
				// Whitespace becomes underscores, then every other non-word character except the
				// six listed accented letters becomes a space. So "bad link!" becomes "bad_link ",
				// and a trailing "..." becomes three spaces.
				comment = comment.replaceAll("\\s", "_")
						.replaceAll("[\\W&&[^\u00e0\u00e8\u00e9\u00ec\u00f2\u00f9]]", " ");
				// Both values are percent-encoded by Uri.encode before being appended as query
				// parameters.
				new reportbugasynk().execute("https://ssl.newsfeed.example/news_test/news_bug.php?url=" + Uri.encode(urlnow)
						+ "&comment=" + Uri.encode(comment));
			}
		});
		
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				reportdialog.dismiss();
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				reportdialog.dismiss();
			}
		});
		
		reportdialog.show();
	}
	
	//screen size
	public void screenmode() {
		// Reads the metrics of the default display into dispheight and dispwidth.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		dispheight = metrics.heightPixels;
		dispwidth = metrics.widthPixels;
	}
	
	//rate and share dialog
	private void ratedialog() {
		// Offers rating in the store app or sharing a text message; close and skip only dismiss.
		final Dialog ratedialog = new Dialog(this, R.style.FullHeightDialog);
		final String subjecttext = getString(R.string.share_subject);
		final String sharetext = getString(R.string.share_text);
		ratedialog.setContentView(R.layout.rate);
		ratedialog.setCancelable(true);
		Button rate = (Button) ratedialog.findViewById(R.id.rate);
		Button share = (Button) ratedialog.findViewById(R.id.share);
		Button close = (Button) ratedialog.findViewById(R.id.closebutt);
		Button skip = (Button) ratedialog.findViewById(R.id.skip_rate);
		
		rate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Opening the store page can fail when no app handles the market scheme; the
					// try catches that, and the dialog stays open.
					intent.setData(Uri.parse("market://details?id=uk.co.wikiapps.news"));
					startActivity(intent);
					ratedialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT, subjecttext);
					intent.putExtra(Intent.EXTRA_TEXT, sharetext + "\n\n"
							+ "http://market.android.com/details?id=uk.co.wikiapps.news&feature=search_result");
					// The chooser lets the user pick which app sends the text.
					Intent chooser = Intent.createChooser(intent, "Tell a friend about Newspaper app");
					startActivity(chooser);
					ratedialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ratedialog.dismiss();
			}
		});
		
		skip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ratedialog.dismiss();
			}
		});
		
		ratedialog.show();
	}
	
	private void getDataFromBestPriceCP() {}
	
	//hostname verifier that applies the platform's default host name check
	static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier()
	{
	    // Returns whatever the platform's default verifier decides for this host and session.
	    public boolean verify(String hostname, SSLSession session)
	    {
	        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	    }
	};
	   

	   //Certificates HTTPS checked against the platform's trusted CAs
	   private static void trustAllHosts() {
			 
			// Install the platform's default trust manager

			try {

			 // Initialising with a null KeyStore makes the factory use the platform's default
			 // trusted certificates.
			 TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

			 tmf.init((KeyStore) null);

			 SSLContext sc = SSLContext.getInstance("TLS");

			 sc.init(null, tmf.getTrustManagers(), new SecureRandom());

			 // Sets the default for every later HttpsURLConnection in the process, not only for
			 // the current request.
			 HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

			} catch (Exception e) {

			 // On failure the previous default socket factory stays in place.
			 e.printStackTrace();

			}

			}
}
