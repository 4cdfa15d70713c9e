package uk.co.jalrolix.wikiapp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import uk.co.jalrolix.wikiapp.geo.InternalDbGeowiki;
import uk.co.jalrolix.wikiapp.offline.PreferenceHandler;
import uk.co.jalrolix.wikiapp.offline.WikiInternalDbHandler;

/**
 * Activity hosting the online, offline, wiktionary, search and welcome fragments, and receiving
 * their callbacks through the implemented listener interfaces.
 */
@SuppressLint("NewApi")
public class TotalAppDrawer extends FragmentActivity implements WelcomeActivity.OnInteractionNeeded,
		SearchSuggestionFragment.OnSuggestionClickedListener,
		ProvaWebview.OnInteractionNeeded, SharedPreferences.OnSharedPreferenceChangeListener,
		LeftDrawerFragment.OnInteractionNeeded {

	private String TAG = "TotalAppDrawer";

	private ProvaWebview fOnline = null;
	private ProvaWebview fOffline = null;
	private ProvaWebview fWiktionary = null;
	private WelcomeActivity welcome = null;
	
	/**
	 * Builds the language spinner as two parallel arrays: langs.get(0) holds codes and
	 * langs.get(1) holds display names at the same index. A null fragment means the one currently
	 * displayed.
	 */
	public void setupLanguageSpinner(String[] iso_languages, String[] titles, String fragment) {
		if (iso_languages == null) iso_languages = getResources().getStringArray(R.array.language_nodefault_url);
		final String frag = (fragment == null) ? getDisplayedFragment() : fragment;
		if (iso_languages != null) Log.d(TAG, "iso_languages " + java.lang.Integer.toString(iso_languages.length));
		boolean anybeingdisplayed = false;
		ArrayList<String[]> langs = null;
        // The installed offline wikis are listed for the offline fragment, and also for search or
        // welcome when there is no connection or the contextual authority is offline.
        if (frag.equals(getResources().getString(R.string.drawer_offline))
                || (frag.equals(getResources().getString(R.string.drawer_search)) && !areWeConnected() )
                || (frag.equals(getResources().getString(R.string.drawer_search)) && getSearchSuggestionHelper().getContestualSearchAuthority() == ProvaWebview.MODALITY_OFFLINE)
                || (frag.equals(getResources().getString(R.string.drawer_welcome)) && getSearchSuggestionHelper().getContestualSearchAuthority() == ProvaWebview.MODALITY_OFFLINE) ) {
			if (offline_connected == false) offline_connected = connectToWikiDatabase();
			
			langs = new ArrayList<String[]>();
			List installedWikisGrouped = new ArrayList();
			for (int i = 0; i< offline_installedWikis.size(); i++) {
				// Drops duplicate codes and keeps the first-seen order; contains() is linear, so
				// this is quadratic in the number of installed wikis.
				if (!installedWikisGrouped.contains(offline_installedWikis.get(i))) installedWikisGrouped.add(offline_installedWikis.get(i));
			}
			// installed language codes, with the get-more entry last
			String[] arr = (String[]) installedWikisGrouped.toArray(new String[installedWikisGrouped.size() + 1]);
			// The target array is one slot longer than the list, so toArray leaves that last slot
			// null before it is replaced here. Example: installed [en, it, en] gives [en, it,
			// get-wiki].
			arr[arr.length - 1] = getResources().getString(R.string.total_get_wiki);
			langs.add(arr);
			// build a corresponding one with names
			String[] lext = new String[installedWikisGrouped.size() + 1];
			String[] lang_ext_string = getResources().getStringArray(R.array.language_no_default); // language names
			String[] lang_string = getResources().getStringArray(R.array.language_nodefault_url); // language codes
			// A code with no match in language_nodefault_url leaves its name slot null.
			for (int i = 0; i < lext.length - 1; i++) {
				for (int j = 0; j < lang_ext_string.length; j++) {
					if (lang_string[j].equals(installedWikisGrouped.get(i))) {
						lext[i] = lang_ext_string[j];
						break;
					}
				}
			}
			lext[lext.length - 1] = getResources().getString(R.string.total_get_wiki);
			langs.add(lext);
			anybeingdisplayed = true;

        } else if (frag.equals(getResources().getString(R.string.drawer_online))
                || frag.equals(getResources().getString(R.string.drawer_wiktionary))
                || frag.equals(getResources().getString(R.string.drawer_welcome))
                || frag.equals(getResources().getString(R.string.drawer_wikitravel)) ) {//online, wiktionary, wikitravel or welcome
				// build a spinner with logical names
				langs = getFavoriteLanguages(iso_languages);
				// Index 0 is reserved for the default entry taken from language_url[0]. Example:
				// favourites [en, it] give a = [default, en, it]. The fallback selection below
				// relies on index 0.
				String[] a = new String[langs.get(0).length + 1]; // 0 for logicals
				String[] b = new String[langs.get(0).length + 1]; // 1 for names
				a[0] = getResources().getStringArray(R.array.language_url)[0];
				b[0] = getResources().getStringArray(R.array.language)[0];
				for (int i = 1; i < a.length; i++) {
					a[i] = langs.get(0)[i-1]; // *0* logical language abbreviation
					b[i] = langs.get(1)[i-1]; // *1* language name
				}
				langs.clear();
				langs.add(a); //0
				langs.add(b); //1
				anybeingdisplayed = true;

		}
		  if (anybeingdisplayed) {
			final ArrayList<String[]> languages = langs;
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			final HashMap<String, String> map = new HashMap<String, String>();
			// Maps each code to its title. When titles is non-null it must be at least as long as
			// iso_languages; when null every title is "".
			for (int i=0; i<iso_languages.length; i++) {
				String title = "";
				if (titles != null) title = titles[i];
				map.put(iso_languages[i], title);
			}
	        Spinner s1;
	        s1 = (Spinner) findViewById(R.id.total_app_language_selector);
	       
	        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, languages.get(1));
	        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        s1.setAdapter(adapter1);
	        s1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,	long arg3) {
					Log.d("User select", String.format("someone %d %s", arg2, languages.get(0)[arg2]));
					
		            arg0.setSelection(arg2);
					// Picking the language already in use does nothing, which also covers the
					// setSelection call made below once the listener is set.
					if (!getLanguage().equals(languages.get(0)[arg2]) ) {// only if the language changed
						// On API 11 and above, the add-favourite and get-wiki sentinel entries
						// open other screens instead of being saved as a language.
						if (Build.VERSION.SDK_INT >= 11) {
							if (languages.get(0)[arg2].equals( getResources().getString(R.string.total_add_favorite_language) ) ) {
								Intent i = new Intent(getBaseContext(),preferences.class);
								startActivityForResult(i, 15 );
							} else if (languages.get(0)[arg2].equals( getResources().getString(R.string.total_get_wiki) ) ) {
								
								popupDownloadOptions();   // more wiki
								
							} else {
								SharedPreferences.Editor edit = sp.edit();
								
								edit.putString("lang", languages.get(0)[arg2] );
								edit.commit();
								TextView ti = (TextView)findViewById(R.id.total_app_language_indicator);
								ti.setText(languages.get(0)[arg2] );
								if (frag.equals(getResources().getString(R.string.drawer_offline))
                                        || ( frag.equals(getResources().getString(R.string.drawer_welcome)) && getSearchSuggestionHelper().getContestualSearchAuthority() == ProvaWebview.MODALITY_OFFLINE)
                                        || ( frag.equals(getResources().getString(R.string.drawer_search)) && getSearchSuggestionHelper().getContestualSearchAuthority() == ProvaWebview.MODALITY_OFFLINE) ) {									
									String nextLanguage = languages.get(0)[arg2]; 
									// save user defined language
									PreferenceHandler ph = new PreferenceHandler(getApplicationContext());
									ph.getPreference(PreferenceHandler.LANGUAGE);
									int newRowId = -1;
									int size = 0;
									//get the new database
									Cursor c = wdbh.fetchMoreSizeWikiDbByLang(nextLanguage);
									// isFirst() is true only when the cursor is already on its
									// first row. Otherwise newRowId stays -1 and size stays 0.
									if (c != null && c.isFirst()) {
										newRowId = c.getInt(c.getColumnIndexOrThrow("_id"));
										size = c.getInt(c.getColumnIndexOrThrow("size"));

									}
									c.close();
									
									// The preference is saved before the switch, so it changes
									// even when no row is currently OPEN_DB.
									ph.setPreference(PreferenceHandler.LANGUAGE, nextLanguage);
									
									Cursor oc = wdbh.fetchWikiDbWith(WikiInternalDbHandler.OPEN_DB);
									if (oc.moveToFirst()) {
										int oldRowId = oc.getInt(oc.getColumnIndexOrThrow("_id"));
										oc.close();
										// The old row is demoted before the new row is promoted,
										// so at most one row carries OPEN_DB once both updates
										// succeed.
										wdbh.updateWikiDbStatus(oldRowId, WikiInternalDbHandler.DB_OK);
										wdbh.updateWikiDbStatus(newRowId, WikiInternalDbHandler.OPEN_DB);
										// Example: size 120, "it" and dbType "wiki" give
										// "120_it.wiki". Locale.US keeps the digits ASCII.
										final String dbFile = String.format(Locale.US, "%d_%s.%s", size ,nextLanguage, dbType);
										try{
										connectToDB(dbFile);
										offline_language = nextLanguage;
										} catch (SQLException e) {
											// On failure the new row is marked DB_CORRUPT, and
											// offline_language keeps its previous value.
											wdbh.updateWikiDbStatus(newRowId, WikiInternalDbHandler.DB_CORRUPT);
											if (fOffline != null) fOffline.popupWikiDiagnosis(dbFile);
											e.printStackTrace();
										}
									}
							        
								} else if ( (frag.equals(getResources().getString(R.string.drawer_welcome)) && getSearchSuggestionHelper().getContestualSearchAuthority() == ProvaWebview.MODALITY_ONLINE) ) {
									if (geowikiDB == null) {
										geowikiDB = new InternalDbGeowiki(getApplicationContext());
										geowikiDB.open();
									}	
									// The service table is emptied so it holds only the results of
									// this lookup.
									geowikiDB.deleteAllGeowikisInServiceTable();
									
									Integer appuse = getAppUsage();
									Cursor c = null;
									try {
										// A null location throws here. c then stays null and the
										// else branch below runs.
										c = geowikiDB.fetchGeowikisByProximity(
												getMyLocation().getLatitude(),
												getMyLocation().getLongitude(),
												"10", getLanguage());
									} catch ( NullPointerException e) {
										e.printStackTrace();
									}
									
									int news = 0;
									if (c != null) {
										if ( c.moveToFirst() ) {
											do {
												Integer _idart = c.getInt(c.getColumnIndexOrThrow("idarticle"));
												String _name = c.getString(c.getColumnIndexOrThrow("name"));
												double _lat = c.getFloat(c.getColumnIndexOrThrow("lat"));
												double _lng = c.getFloat(c.getColumnIndexOrThrow("lng"));
												Integer _rank = c.getInt(c.getColumnIndexOrThrow("rank"));
												String _abs = c.getString(c.getColumnIndexOrThrow("abs"));
												String _urlimage = c.getString(c.getColumnIndexOrThrow("urlimage"));
												// update service table for this geopoint
												float[] distance = new float[5];
												Float dist = new Float(0);
												try {
													Location.distanceBetween(_lat, _lng, getMyLocation().getLatitude(), getMyLocation().getLongitude(), distance);
													dist = distance[0];
												}  catch (Exception e) {
													e.printStackTrace();
												}
												long idestesa = geowikiDB.insertGeowikiInServiceTable(_idart, _name, _lat, _lng, _rank, _abs, _urlimage, appuse, dist);
												// Only inserts that do not return -1 are counted.
												if (idestesa != -1) news++;
											} while (c.moveToNext());
										}
										// The geo view is refreshed only when at least one row was
										// inserted, or when the lookup produced no cursor.
										if (news != 0) {
											updateGeoPippolo(getMyLocation());
										}
									} else {
										updateGeoPippolo(getMyLocation());
									}
									if (welcome != null) welcome.updateUi();
								}
							}
						} else {
							SharedPreferences.Editor edit = sp.edit();
	
							edit.putString("lang", languages.get(0)[arg2] );
							edit.commit();
							TextView ti = (TextView)findViewById(R.id.total_app_language_indicator);
							ti.setText(languages.get(0)[arg2] );

							if (frag.equals(getResources().getString(R.string.drawer_online)) ) {
								WikipediaUrlHandler wuh = new WikipediaUrlHandler();
								wuh.setWAction(WikipediaUrlHandler.WAction.TITLE_ADDRESS);
								wuh.setMobileprefix(getMobilePrefix());
								wuh.setTitle( map.get( languages.get(0)[arg2]));
								wuh.setLanguage(getLanguage());
								wuh.setDomain("wikipedia.org");
								if (fOnline != null) fOnline.setUrlHandler(wuh);
							} else if (frag.equals(getResources().getString(R.string.drawer_wiktionary)) ) {
								WikipediaUrlHandler wuh = new WikipediaUrlHandler();
								wuh.setWAction(WikipediaUrlHandler.WAction.TITLE_ADDRESS);
								wuh.setMobileprefix(getMobilePrefix());
								wuh.setTitle( map.get( languages.get(0)[arg2]));
								wuh.setLanguage(getLanguage());
								wuh.setDomain("wiktionary.org");
								if (fWiktionary != null) fWiktionary.setUrlHandler(wuh);
							} else if (frag.equals(getResources().getString(R.string.drawer_offline)) ) {
								String nextLanguage = languages.get(0)[arg2]; 
								// save user defined language
								PreferenceHandler ph = new PreferenceHandler(getApplicationContext());
								ph.getPreference(PreferenceHandler.LANGUAGE);
								int newRowId = -1;
								int size = 0;
								//get the new database
								Cursor c = wdbh.fetchMoreSizeWikiDbByLang(nextLanguage);
								if (c != null && c.isFirst()) {
									newRowId = c.getInt(c.getColumnIndexOrThrow("_id"));
									size = c.getInt(c.getColumnIndexOrThrow("size"));

								}
								c.close();
								
								ph.setPreference(PreferenceHandler.LANGUAGE, nextLanguage);
								
								Cursor oc = wdbh.fetchWikiDbWith(WikiInternalDbHandler.OPEN_DB);
								if (oc.moveToFirst()) {
									int oldRowId = oc.getInt(oc.getColumnIndexOrThrow("_id"));
									oc.close();
									wdbh.updateWikiDbStatus(oldRowId, WikiInternalDbHandler.DB_OK);
									wdbh.updateWikiDbStatus(newRowId, WikiInternalDbHandler.OPEN_DB);
									final String dbFile = String.format(Locale.US, "%d_%s.%s", size ,nextLanguage, dbType);
									connectToDB(dbFile);
									offline_language = nextLanguage;
								}
	
							}
						}
					}
	
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
	        });
	        // select the current language and update the indicator
            int namePosition = 0;
	        String lang = getLanguage(); // which is lang default
	        boolean found = false;
            // The offline fragment selects by the language of the open database, not by the saved
            // preference.
            if (frag.equals(getResources().getString(R.string.drawer_offline))) {
        	    lang = offline_language;
            }
            if (lang != null) {
    	        for (int j=0; j<languages.get(0).length; j++) {
    	        	Log.d(TAG, "actual lang " + lang + " selected " + languages.get(0)[j]);
    				if (lang.equals(languages.get(0)[j]) ) {
    					found = true;
    					namePosition = j;
    					break;
    				}
    			} 
            }
			if (found) {
				Log.d(TAG, "actual lang " + lang + " " + languages.get(0)[namePosition]);
				s1.setSelection(namePosition);
				s1.setPrompt(languages.get(0)[namePosition]);
			} else {
				Log.d(TAG, "actual lang " + lang + " auto");
				// When nothing matches, the spinner falls back to the first entry.
				s1.setSelection(0); // 0 is default auto language
			}
			TextView ti = (TextView)findViewById(R.id.total_app_language_indicator);
			// The indicator always shows getLanguage(), even when the offline selection differs.
			ti.setText( getLanguage() );
		}
	}

	/**
	 * Rebuilds the offline code list the same way as setupLanguageSpinner and returns the index of
	 * language. If it is absent, it returns the array length. Example: [en, it, get-wiki] and "fr"
	 * give 3.
	 */
	private int getLanguagePositionInOfflineInSpinner(String language) {
			ArrayList<String[]> langs = new ArrayList<String[]>();
			List installedWikisGrouped = new ArrayList();
			for (int i = 0; i< offline_installedWikis.size(); i++) {
				if (!installedWikisGrouped.contains(offline_installedWikis.get(i))) installedWikisGrouped.add(offline_installedWikis.get(i));
			}
			// installed language codes, with the get-more entry last
			String[] arr = (String[]) installedWikisGrouped.toArray(new String[installedWikisGrouped.size() + 1]);
			arr[arr.length - 1] = getResources().getString(R.string.total_get_wiki);
			langs.add(arr);
			// build a corresponding one with names
			String[] lext = new String[installedWikisGrouped.size() + 1];
			String[] lang_ext_string = getResources().getStringArray(R.array.language_no_default); // language names
			String[] lang_string = getResources().getStringArray(R.array.language_nodefault_url); // language codes
			for (int i = 0; i < lext.length - 1; i++) {
				for (int j = 0; j < lang_ext_string.length; j++) {
					if (lang_string[j].equals(installedWikisGrouped.get(i))) {
						lext[i] = lang_ext_string[j];
						break;
					}
				}
			}
			lext[lext.length - 1] = getResources().getString(R.string.total_get_wiki);
			langs.add(lext);


          int j;
	      for (j=0; j<langs.get(0).length; j++) {
	       	Log.d(TAG, "actual lang " + language + " selected " + langs.get(0)[j]);
			   if (language.equals(langs.get(0)[j]) ) break;
			} 
		return j;
	}
	
	@Override
	public void popupWikiDiagnosis(String lang, Integer size) {
		// Builds the database file name with a fixed "wiki" extension. Example: "it" and 120 give
		// "120_it.wiki".
		String dbFile = String.format("%d_%s.wiki", size ,lang);
		popupWikiDiagnosis(dbFile);
	}
	

	private String offline_language;
	/**
	 * Read without a null check by both spinner builders, so it must be assigned before either
	 * runs.
	 */
	private ArrayList<String> offline_installedWikis;
	private boolean offline_connected = false;
	private WikiInternalDbHandler wdbh;
	InternalDbGeowiki geowikiDB = null;
	/**
	 * Extension used when building offline database file names.
	 */
	String dbType = "wiki";
}
