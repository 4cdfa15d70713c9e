/*
 * Adds or edits one newspaper entry (name and URL) in the news database. onCreate takes the row id
 * from saved state or the launching intent, and populateFields copies that row's stored name and
 * URL into the two text fields. saveState checks the input, then either inserts a new row using
 * the "country" preference or updates the existing row. After an insert, a reportnews task sends
 * the cleaned name, URL and country code to a remote endpoint through streamtostring. saveState
 * runs both from the confirm button and from onSaveInstanceState; keeping the new id after an
 * insert makes later saves update that row instead of adding another.
 */
package uk.co.jalrolix.wikiapp.news;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import uk.co.jalrolix.wikiapp.R;

public class NewsEdit extends Activity {
	private Long mRowId;
	private EditText mNameText;
	private EditText mUrlText;
	/**
	 * Country code read from the default shared preferences key "country", or "" when it is unset;
	 * it becomes the ISO code of newly inserted rows.
	 */
	String custompref;
	private NewsDbAdapter mDbHelper;
	String TAG = "newsapp";

	private void updatePreferencesData() {
		custompref = PreferenceManager.getDefaultSharedPreferences(this)//
				.getString("country", "");
	}

	int keyCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		updatePreferencesData();
		
		mDbHelper = new NewsDbAdapter(this);
		setContentView(R.layout.news_newsedit);
		this.setTitle(R.string.news_prefs_news);

		mNameText = (EditText) findViewById(R.id.name);
		mUrlText = (EditText) findViewById(R.id.url);
		Button confirmButton = (Button) findViewById(R.id.confirm);
		Button cancelButton = (Button) findViewById(R.id.cancel);

		// A saved id wins over intent extras, so a recreated activity keeps working on the row it
		// loaded or has already inserted.
		mRowId = (savedInstanceState == null) ? null
				: (Long) savedInstanceState.getSerializable("_id");
		if (mRowId == null) {
			Bundle extras = getIntent().getExtras();
			mRowId = (extras != null) ? extras.getLong("_id") : null;
			mUrlText.append("http://");
		}

		populateFields();

		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				saveState();
				setResult(RESULT_OK);
				finish();
			}

        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

        	@Override
            public void onClick(View view) {
 
        		// With the name empty, any later saveState call skips writing, so cancelling
        		// stores nothing.
        		mNameText.setText("");
        		mUrlText.setText("");
                
                finish();
                 
            } 
        });
	}

    private void populateFields() {
        if (mRowId != null) {
            Cursor news = mDbHelper.fetchNews(mRowId);
            // startManagingCursor ties the cursor's lifecycle to this activity, so the activity
            // handles it rather than this method.
            startManagingCursor(news);
            mNameText.setText(news.getString(
                        news.getColumnIndexOrThrow("name")));
            mUrlText.setText(news.getString(
                    news.getColumnIndexOrThrow("url")));
        }
    }
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pending edits are written before the id is stored, so a new row gets its id first and
        // the restored activity then updates it.
        saveState();
        outState.putSerializable("_id", mRowId);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from the database on every resume, replacing the field text with the stored
        // values whenever a row id is set.
        populateFields();
    }
	
    private void saveState() {
        String name = mNameText.getText().toString();
        String url = mUrlText.getText().toString();
      String countryiso ;
       
       // Fixed values passed straight to createNews and updateNews.
       int intmobile = 0;
       int intnomob = 1;
       int ranking = 2;
       

        if (name.length() > 0) {
            if (url.startsWith("http://") || url.startsWith("https://")) {

            
                	
            		if (mRowId == null) {
            			countryiso = custompref;
            			// country stays null when the preference code matches none of the checks
            			// below, including an empty preference.
            			String country = null;
            			if (custompref.equals("AR")){
            				country= "Argentina";}
            			if (custompref.equals("AU")){
            				country= "Australia";}
            			if (custompref.equals("AT")){
            				country= "Austria";}
            			if (custompref.equals("BE")){
            				country= "Belgium";}
            			if (custompref.equals("BR")){
            				country= "Brazil";}
            			if (custompref.equals("CA")){
            				country= "Canada";}
            			if (custompref.equals("CL")){
            				country= "Chile";}
            			if (custompref.equals("CN")){
            				country= "China";}
            			if (custompref.equals("CZ")){
            				country= "Czech Republic";}
            			if (custompref.equals("DK")){
            				country= "Denmark";}
            			if (custompref.equals("DE")){
            				country= "Deutschland";}
            			if (custompref.equals("ES")){
            				country= "España";}
            			if (custompref.equals("FR")){
            				country= "France";}
            			if (custompref.equals("DE")){
            				country= "Germany";}
            			if (custompref.equals("HK")){
            				country= "Hong Kong";}
            			if (custompref.equals("IN")){
            				country= "India";}
            			if (custompref.equals("ID")){
            				country= "Indonesia";}
            			if (custompref.equals("IE")){
            				country= "Ireland";}
            			if (custompref.equals("IT")){
            				country= "Italy";}
            			if (custompref.equals("JP")){
            				country= "Japan";}
            			if (custompref.equals("KR")){
            				country= "Korea";}
            			if (custompref.equals("MY")){
            				country= "Malaysia";}
            			if (custompref.equals("MX")){
            				country= "Mexico";}
            			if (custompref.equals("NL")){
            				country= "Netherlands";}
            			if (custompref.equals("NO")){
            				country= "Norway";}
            			if (custompref.equals("PL")){
            				country= "Poland";}
            			if (custompref.equals("RU")){
            				country= "Russia";}
            			if (custompref.equals("ES")){
            				country= "Spain";}
            			if (custompref.equals("SE")){
            				country= "Sweden";}
            			if (custompref.equals("CH")){
            				country= "Switzerland";}
            			if (custompref.equals("TH")){
            				country= "Thailand";}
            			if (custompref.equals("TR")){
            				country= "Turkey";}
            			if (custompref.equals("UA")){
            				country= "Ukraine";}
            			if (custompref.equals("GB")){
            				country= "United Kingdom";}
            			if (custompref.equals("US")){
            				country= "United States";}
            			long id = mDbHelper.createNews(name, url, countryiso, intnomob, country,ranking,intmobile);
            			// Storing the new id means the next saveState, for example from
            			// onSaveInstanceState, takes the update branch.
            			if (id > 0) {
            				mRowId = id;
            			}
            			Toast createok =Toast.makeText(this, "the newspaper "+name+ " has been added successfully to prefs tab", 4);
            			createok.show();
            			//send a report of the new website added
            			String urlsave=url;
            			urlsave=urlsave.trim();
            		    // Caps the reported URL, e.g. a 300-character URL becomes its first 290
            		    // characters plus "...", 293 in total.
            		    if(urlsave.length()>290){
            		    	urlsave=urlsave.substring(0, 290)+"...";
            		     }
            			// These characters would split or end the report's query string, so each
            			// becomes "_". Other characters are percent-encoded in the request.
            			String urlfinal=urlsave.replace("&", "_");
            			urlfinal=urlfinal.replace(" ", "_");
            			urlfinal=urlfinal.replace("?", "_");
            			
            			name=name.trim();
            			if(name.length()>240){
            				name=name.substring(0, 240)+"...";
            		     }
            			// Each whitespace character becomes "_", e.g. "Le Monde!" becomes
            			// "Le_Monde!".
            			Pattern p = Pattern.compile("\\s"); 
            			Matcher m = p.matcher(name); 
            			name = m.replaceAll("_"); //add_a_new_website

            			// Underscore counts as a word character, so the underscores from the
            			// previous step survive while "!" turns into a space, giving "Le_Monde ".
            			p = Pattern.compile("[\\W&&[^àèéìòù]]"); 
            			m = p.matcher(name); 
            			name = m.replaceAll(" ");//now set as blank spaces all the non alphanumeric characters
            			
            			try {
            				// Runs in the background; the server reply is only logged by
            				// onPostExecute, so a failed report never affects the saved row.
            				new reportnews().execute("https://ssl.news-reports.example/news_test/news_user.php?url="+URLEncoder.encode(urlfinal, "UTF-8")+"&name="+URLEncoder.encode(name, "UTF-8")+"&country="+URLEncoder.encode(countryiso, "UTF-8"));
            			} catch (UnsupportedEncodingException e) {
            				e.printStackTrace();
            			}
				

            		} 
                    else {
            			// Edits take the country code from the intent extra "country_home_edit"
            			// rather than the preference, and updateNews gets no country name or
            			// intmobile value.
            			Intent ned = getIntent();
            			String countryval = ned.getStringExtra("country_home_edit");
            			countryiso = countryval;
            			mDbHelper.updateNews(mRowId, name, url, countryiso, intnomob, ranking);
            		}
                }}}
    
    /**
     * Fetches a URL and returns its body as a UTF-8 string, read in 1024-character chunks. If
     * getInputStream throws, for example on an HTTP error status, the exception is printed and ""
     * is returned. Errors from building the URL or opening the connection, and read errors, are
     * thrown to the caller.
     */
    public String streamtostring(String URL1) throws IOException {
    	URL requestURL = new URL(URL1);
    
    	HttpURLConnection http;
    	if (requestURL.getProtocol().toLowerCase().equals("https")) {
    	    HttpsURLConnection https = (HttpsURLConnection) requestURL.openConnection();
    	    http = https;
    	    // Only HTTPS connections get the 10-second connect timeout; plain HTTP keeps the
    	    // default.
    	    http.setConnectTimeout(10000); 
    	} else {
    	    http = (HttpURLConnection) requestURL.openConnection();
    	}
    	InputStream response  = null;
    			try {
    				response = http.getInputStream();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    	
    	String s=null ;
    	if (response!=null){
    		Writer writer = new StringWriter();

    char[] buffer = new char[1024];
    try {
        Reader reader = new BufferedReader(new InputStreamReader(response, "UTF-8"));
        int n;
        while ((n = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, n);
        }
    } finally {
        response.close();
    }
     s = writer.toString();}
    	else{ s="";}
    return s;
   
    }
    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
   			
   			@Override
    		public boolean verify(String hostname, SSLSession session) {
    				return true;
    		}
   
    	};
    
    /**
     * Runs streamtostring off the UI thread. The result is null when it threw IOException, and is
     * counted as success only when the trimmed reply is exactly "ok".
     */
    private class reportnews extends AsyncTask<String, Void, String>{
    	@Override
    	protected String doInBackground(String... URL) {
    		String stringreport =null;
    		
    			try {
					 stringreport=streamtostring(URL[0].toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
    		
    		return stringreport;
    	}

    	@Override
    	protected void onPostExecute(String result) {

    		if (result != null && result.trim().equals("ok")){
    			Log.i(TAG, "news inviata");          	}
    			else{          		Log.i(TAG, "error");
    		}
    	}
    	}
}
