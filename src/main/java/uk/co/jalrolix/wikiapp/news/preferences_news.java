/*
 * Shows a settings screen built from the preferences_news XML resource, which PreferenceActivity
 * inflates in onCreate.
 */
package uk.co.jalrolix.wikiapp.news;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import uk.co.jalrolix.wikiapp.R;

public class preferences_news extends PreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences_news);
		
	}
}
