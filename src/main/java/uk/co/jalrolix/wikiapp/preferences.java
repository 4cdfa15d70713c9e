/*
 * Shows the settings screen and reports changes back to the launching activity as a result Intent.
 * The change listener is registered only between onResume and onPause, so edits count only while
 * the screen is visible. onCreate resets the "changedmobi" flag to "no", and the listener sets it
 * to "yes" when "mobi" changes, so other code can tell whether that setting changed during this
 * visit.
 */
package uk.co.jalrolix.wikiapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Stays true for the rest of this activity instance once turbo_boost changes, so later
	 * unrelated changes still report the mobileview extra.
	 */
	private boolean turboBoostChanged = false;
	
    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }
 
    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
               .unregisterOnSharedPreferenceChangeListener(this);
    }
 
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor prefsEditor;
        boolean mobileviewchanged = false;
    	if(key.equals("mobi")) {
    		prefsEditor = sp.edit();
    		prefsEditor.putString("changedmobi", "yes");
    		prefsEditor.commit();
        }
    	
    	if(key.equals("news")) {
    		Context context = getApplicationContext();
    		CharSequence text = "This change will be effective when you restart the application";
    		int duration = Toast.LENGTH_SHORT;
    		
    		Toast toast = Toast.makeText(context, text, duration);
    		toast.show();

        }
    	if(key.equals("notif")) {
        	// Each change of the notif setting starts the alarm service again.
        	Intent alarm = new Intent(this.getApplicationContext(), NotificationStartAlarm.class);
			startService(alarm);
        }
        if(key.equals("turbo_boost")) {
        	mobileviewchanged = true;
        	turboBoostChanged = true;
        }

		// A confirmation toast shows for every changed key, including after the restart notice for
		// news.
		Context context = getApplicationContext();
		CharSequence text = "Preferences set";
		int duration = Toast.LENGTH_SHORT;
		
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
		
		Intent data = new Intent();
        data.putExtra("preferencesSet", true);
        
        if(mobileviewchanged || turboBoostChanged) {
            // Defaults to true when turbo_boost has no stored value.
            data.putExtra("mobileview", sp.getBoolean("turbo_boost", true));
        }
        // Each change replaces the result set by earlier changes; "mobileview" is kept once
        // turbo_boost has changed during this visit.
        setResult(RESULT_OK, data);
    }
    
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsEditor = sp.edit();
		prefsEditor.putString("changedmobi", "no");
		prefsEditor.commit();
		// Honeycomb and later load the online_preferences layout, and older releases load
		// preferences.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			addPreferencesFromResource(R.xml.online_preferences);
		} else {
			addPreferencesFromResource(R.xml.preferences);
		}
	}
	
	
	@Override
	public void onDestroy() {
		setResult(RESULT_OK);
		super.onDestroy();
		
	}
}
