/*
 * Runs at launch to prepare the database and preferences, then opens newslist and closes itself.
 * It opens NewsDbAdapter, makes the backup or cleanup calls when the "Emergency" or
 * "Tablenodelete" preferences are true, and closes it again. If no "country" is stored, it picks
 * one from the device locale, and then it sets "actrunning" to true.
 */
package uk.co.jalrolix.wikiapp.news;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

import uk.co.jalrolix.wikiapp.R;

public class start extends Activity {

	String TAG  = "wiki-newsapp"; 
	SharedPreferences preferences;
	NewsDbAdapter mDbHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.news_start);
		// With false as the last argument, the XML defaults are applied only if they have never
		// been applied before, so the user's own values are kept.
		PreferenceManager.setDefaultValues(this, R.xml.news_preferences_global, false);
		
  		mDbHelper = new NewsDbAdapter(this);
		mDbHelper.open();
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		  boolean DBemergency = preferences.getBoolean("Emergency", false);
		  if (DBemergency) {
		  				// Any exception is printed and startup continues.
		  				try {
			  				     mDbHelper.replaceNewspaperWithBackup();
					          
					      } catch (Exception e) {e.printStackTrace();}
			  	
		  			}
		  
		  preferences = PreferenceManager.getDefaultSharedPreferences(this);		
		  boolean DBdeletetable = preferences.getBoolean("Tablenodelete", false);
		  if (DBdeletetable) {
		  				try {
			  				mDbHelper.deleteRowsNewsupdate();
			  				mDbHelper.deleteNewspaperbk();
			  				
					      } catch (Exception e) {e.printStackTrace();}
			  	
		  			}
		  // Closed here; this activity makes no more database calls after this point.
		  mDbHelper.close();
		  
		//get the country iso info 
		  	preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// For example, a de_DE locale gives "DE", which is stored if iso_values contains it;
			// otherwise "US" is stored.
			if (preferences.getString("country","").equals("")) {
				
			String localcountry = Locale.getDefault().getCountry();
			String[] arraylangapp = getResources().getStringArray(R.array.iso_values);
	
			if (Arrays.asList(arraylangapp).contains(localcountry)) {
				
				final SharedPreferences.Editor putpref = preferences.edit();
					putpref.putString("country", localcountry);
					putpref.commit();	
					Log.i(TAG, "country supported - " + localcountry);
		    	
		       } 
				else {
					final SharedPreferences.Editor putpref = preferences.edit();
					putpref.putString("country", "US");
					putpref.commit();
				}
			
				} 
				
				
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("actrunning", true);
			Log.i(TAG, "actrunn true");
			editor.commit(); 
			
		
		Intent startapp = new Intent(this, newslist.class);
		startActivity(startapp);
		// finish removes this activity, so pressing back in newslist does not return here.
		finish();
		
		  
	}

	@Override
	protected void onPause() {
		
	super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		Log.i(TAG, "on stop");
		
		 

	}
	
	
	@Override
	protected void onResume() {
	
		super.onResume();
	
		Log.i(TAG, "on resume");
	
		
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}



	
	
	
}
