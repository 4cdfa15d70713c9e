package uk.co.jalrolix.wikiapp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import uk.co.jalrolix.wikiapp.offline.PreferenceHandler;
import uk.co.jalrolix.wikiapp.offline.WikiInternalDbHandler;

/**
 * The calls needing API 11 (string sets) are guarded by SDK_INT checks.
 */
@SuppressLint("NewApi")
public class TotalAppDrawer extends FragmentActivity implements
		WelcomeActivity.OnInteractionNeeded,
		SearchSuggestionFragment.OnSuggestionClickedListener,
		ProvaWebview.OnInteractionNeeded,
		SharedPreferences.OnSharedPreferenceChangeListener,
		LeftDrawerFragment.OnInteractionNeeded {

	private String offline_language;
	private ArrayList<String> offline_installedWikis;
	private WikiInternalDbHandler wdbh;

	/**
	 * Used as the file extension when the offline database name is built.
	 */
	String dbType = "wiki";

	private ProvaWebview fOnline = null;
	private ProvaWebview fOffline = null;

	public class WikiObject {
		private String _name;
		private String _language;
		private Integer _size;
		private Integer _version;

		public WikiObject(String name, String language, Integer size,
				Integer version) {
			_name = name;
			_language = language;
			_size = size;
			_version = version;
		}

		public String getName() {
			return _name;
		}

		public String getLanguage() {
			return _language;
		}

		public Integer getSize() {
			return _size;
		}

		public Integer getVersion() {
			return _version;
		}
	}

	private WikiObject _dWiki;

	private void popupWikiDiagnosis(String dbFile) {
		String wikifile = dbFile;
		// An empty name means no file was given: the first row marked DB_CORRUPT is used, or the
		// purchase screen opens if offline is not owned or no such row exists.
		if (dbFile.equals("")) {
			SharedPreferences sh = PreferenceManager
					.getDefaultSharedPreferences(this);
			if (sh.getInt("hasoffline", 0) != 1) {
				launchPurchaseActivity();
			} else {
				Cursor cDown = wdbh
						.fetchWikiDbWith(WikiInternalDbHandler.DB_CORRUPT);
				if (cDown.moveToFirst()) {
					String lang = cDown.getString(cDown
							.getColumnIndexOrThrow("lang"));
					final Integer size = cDown.getInt(cDown
							.getColumnIndexOrThrow("size"));
					final Integer version = cDown.getInt(cDown
							.getColumnIndexOrThrow("version"));
					// This name must match the pattern parsed below and built in
					// switchNextLanguageOffline, e.g. size 12 and lang "en" give
					// WikiApp/12_en.wiki.
					File dbfile = new File(
							Environment.getExternalStorageDirectory()
									+ File.separator
									+ "WikiApp",
							new StringBuilder(String.valueOf(size.toString()))
									.append("_").append(lang).append(".wiki")
									.toString());

					android.app.AlertDialog.Builder ab = new android.app.AlertDialog.Builder(
							this);
					ab.setTitle(getResources()
							.getString(R.string.offline_warning));
					if (dbfile.exists()) {
						ab.setMessage(getResources().getString(
								R.string.offline_corrupt));
						ab.setPositiveButton(
								getResources().getString(
										R.string.offline_diagnose),
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											android.content.DialogInterface dialog,
											int which) {
										try {
											String wikifile = new StringBuilder(
													String.valueOf(size
															.toString()))
													.append("_").append(lang)
													.append(".wiki").toString();
											connectToDB(wikifile);
											Cursor c = wdbh
													.fetchWikiDbByLangAndSize(
															lang, size);
											int rowid = c.getInt(c
													.getColumnIndexOrThrow("_id"));
											// The version is written as -1 and the status is set
											// to DB_OK.
											wdbh.updateWikiDbNoVersion(rowid,
													lang, size, -1,
													PreferenceHandler.DB_OK);
											Toast.makeText(
													getApplicationContext(),
													getResources()
															.getString(
																	R.string.offline_your_wiki_is_ok),
													Toast.LENGTH_LONG).show();
										} catch (SQLException e) {
											e.printStackTrace();
										}
										dialog.dismiss();
									}
								});

					} else {
						ab.setMessage(getResources().getString(
								R.string.offline_file_not_found));
						ab.setPositiveButton(
								getResources().getString(
										R.string.offline_get_it_anew),
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											android.content.DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
					}
					ab.setNegativeButton(
							getResources().getString(R.string.offline_cancel),
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										android.content.DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					ab.create().show();
				} else {
					launchPurchaseActivity();
				}
			}
		} else {
			File externalFile = new File(
					Environment.getExternalStorageDirectory() + File.separator
							+ "WikiApp", dbFile);
			// The file name must follow "<size>_<lang>.<ext>", e.g. "12_en.wiki" gives size 12 and
			// lang "en"; a non-numeric size throws NumberFormatException, and a name without "_"
			// throws ArrayIndexOutOfBoundsException.
			String[] db2 = dbFile.split("\\.")[0].split("_");
			final String lang = db2[1];
			final Integer size = Integer.valueOf(db2[0]);
			if (externalFile.exists()) {
				android.app.AlertDialog.Builder ab = new android.app.AlertDialog.Builder(
						this);
				ab.setMessage(getResources().getString(
						R.string.offline_corrupt));
				ab.setTitle(getResources()
						.getString(R.string.offline_warning));
				ab.setPositiveButton(
						getResources().getString(R.string.offline_diagnose),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									android.content.DialogInterface dialog,
									int which) {
								try {
									connectToDB(wikifile);
									Cursor c = wdbh.fetchWikiDbByLangAndSize(
											lang, size);
									int rowid = c.getInt(c
											.getColumnIndexOrThrow("_id"));
									// A negative row id is turned into an SQLException, so it
									// takes the same failure path as a database error.
									if (rowid >= 0) {
										wdbh.updateWikiDbNoVersion(rowid, lang,
												size, -1,
												PreferenceHandler.DB_OK);
										Toast.makeText(
												getApplicationContext(),
												getResources()
														.getString(
																R.string.offline_your_wiki_is_ok),
												Toast.LENGTH_LONG).show();
									} else
										throw new SQLException();
								} catch (SQLException e) {
									// _dWiki is set before dialog 5 is created and shown.
									_dWiki = new WikiObject(null, lang, size, 3);
									onCreateDialog(5)
											.show();
								}
								dialog.dismiss();
							}
						});
				ab.setNegativeButton(
						getResources().getString(R.string.offline_cancel),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									android.content.DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				ab.create().show();
			} else {
				android.app.AlertDialog.Builder ab = new android.app.AlertDialog.Builder(
						this);
				ab.setMessage(getResources().getString(
						R.string.offline_file_not_found));
				ab.setTitle(getResources()
						.getString(R.string.offline_warning));
				ab.setPositiveButton(
						getResources().getString(R.string.offline_get_it_anew),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									android.content.DialogInterface dialog,
									int which) {
								fOffline.popupPleaseWait(lang, size, -1);
								dialog.dismiss();
							}

						});
				ab.setNegativeButton(
						getResources().getString(R.string.offline_cancel),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									android.content.DialogInterface dialog,
									int which) {
								fOffline.popupPleaseWait(lang, size, -1);
								dialog.dismiss();
							}
						});
				ab.create().show();
			}
		}
	}

	// genera array contenente le lingue abilitate con codici iso e standard
	private ArrayList<String[]> getFavoriteLanguages(String[] alliso) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String[] faviso;
		String[] favlangs;
		ArrayList<String[]> ret;
		java.util.Set<String> langs = null;
		// getStringSet needs API 11; below it langs stays null and the full language list is used.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			langs = sp.getStringSet("allowed_languages", null);
			if (langs == null) {
				langs = new HashSet<String>(Arrays.asList(getResources()
						.getString(R.string.total_add_favorite_language)));
			}
		}
		if (alliso != null) {
			int i, j;
			java.util.ArrayList<String> lingue = new ArrayList<String>(
					Arrays.asList(getResources().getStringArray(
							R.array.language_nodefault_url)));
			int diff = 0;
			if (langs != null) {
				// An empty set, or one holding the "add favourite" entry, is reset to just the
				// current language, and the result is that language followed by the "add
				// favourite" entry.
				if (langs.size() < 1
						|| langs.contains(getResources().getString(
								R.string.total_add_favorite_language))) {
					faviso = new String[2];
					faviso[0] = getLanguage();
					faviso[1] = getResources().getString(
							R.string.total_add_favorite_language);
					Set<String> set = new HashSet<String>();
					set.add(getLanguage());
					SharedPreferences.Editor edit = sp.edit();
					edit.putStringSet("allowed_languages", set);
					edit.commit();
				} else {
					// One extra slot holds the "add favourite" entry at the end; the other entries
					// follow the set's iteration order.
					faviso = new String[langs.size() + 1];
					int n = langs.size();
					Iterator<String> it = langs.iterator();
					for (i = 0; i < n; i++) {
						String item = it.next();
						faviso[i] = item;
					}
					faviso[i] = getResources().getString(
							R.string.total_add_favorite_language);
				}
			} else {
				faviso = new String[lingue.size()];
				for (j = 0; j < lingue.size(); j++) {
					faviso[diff + j] = lingue.get(j);
				}
			}
			HashMap<String, String> all_langs = new HashMap<String, String>();
			String[] ilext = getResources().getStringArray(
					R.array.language_no_default);
			String[] ilc = getResources().getStringArray(
					R.array.language_nodefault_url);
			// ilc and ilext are paired by index, so ilc must be at least as long as ilext.
			for (i = 0; i < ilext.length; i++)
				all_langs.put(ilc[i], ilext[i]);

			// The "add favourite" entry maps to itself, so its display name is the same string.
			if (Build.VERSION.SDK_INT >= 11) {
				all_langs.put(getResources().getString(
						R.string.total_add_favorite_language), getResources()
						.getString(R.string.total_add_favorite_language));
			}

			favlangs = new String[faviso.length];
			// Codes missing from all_langs get a null display name.
			for (i = 0; i < faviso.length; i++)
				favlangs[i] = all_langs.get(faviso[i]);
			ret = new ArrayList<String[]>();
			ret.add(faviso);
			ret.add(favlangs);
			return ret;
		} else { // alliso == null
			int i;
			HashMap<String, String> all_langs = new HashMap<String, String>();
			String[] ilext = getResources().getStringArray(
					R.array.language_no_default);
			// This is always true in this branch, so the full code list is used.
			if (alliso == null)
				alliso = getResources().getStringArray(
						R.array.language_nodefault_url);
			for (i = 0; i < ilext.length; i++)
				all_langs.put(alliso[i], ilext[i]);
			favlangs = new String[alliso.length];
			for (i = 0; i < alliso.length; i++)
				favlangs[i] = all_langs.get(alliso[i]);
			ret = new ArrayList<String[]>();
			ret.add(alliso);
			ret.add(favlangs);
			return ret;
		}
	}

	/**
	 * Removes every element equal to del and returns 1 if at least one was removed, else 0.
	 */
	public int deleteStringFromArrayList(String del, ArrayList<String> lista) {
		int found = 0;
		for (int i = 0; i < lista.size(); i++) {
			if (lista.get(i).equals(del)) {
				lista.remove(i);
				found = 1;
			}
		}
		return found;
	}

	private boolean switchNextLanguageOffline() {
		try {
			String nextLanguage = "";

			PreferenceHandler ph = new PreferenceHandler(getApplicationContext());
			String actualLanguage = ph.getPreference(PreferenceHandler.LANGUAGE);

			// get languages
			List installedWikisGrouped = new ArrayList();
			// Removes duplicate entries and keeps the first-seen order, which sets the cycling
			// order.
			for (int i=0; i < offline_installedWikis.size(); i++) {
				if (!installedWikisGrouped.contains(offline_installedWikis.get(i))) {
					installedWikisGrouped.add(offline_installedWikis.get(i));
				}
			}

			if (installedWikisGrouped.size() > 0) {

				// find next
				int i = installedWikisGrouped.indexOf(actualLanguage);
				if (installedWikisGrouped.size() - 1== i) {
					nextLanguage = installedWikisGrouped.get(0).toString();
				} else {
					nextLanguage  = installedWikisGrouped.get(i + 1).toString();
				}
			}

			// get dbId of more size
			Cursor c;
			int newRowId = -1;
			int size = 0;
			// If the cursor is not on its first row, newRowId stays -1 and size stays 0.
			c = wdbh.fetchMoreSizeWikiDbByLang(nextLanguage);
			if (c != null) {
				if (c.isFirst()) {
					newRowId = c.getInt(c.getColumnIndexOrThrow("_id"));
					size = c.getInt(c.getColumnIndexOrThrow("size"));
				}
			}
			c.close();

			// set preference
			ph.setPreference(PreferenceHandler.LANGUAGE, nextLanguage);

			Cursor oc = wdbh.fetchWikiDbWith(WikiInternalDbHandler.OPEN_DB);
			if (oc.moveToFirst()) {
				int oldRowId = oc.getInt(oc.getColumnIndexOrThrow("_id"));
				oc.close();

				// set actual db as ok
				wdbh.updateWikiDbStatus(oldRowId, WikiInternalDbHandler.DB_OK);

				// set open new db
				wdbh.updateWikiDbStatus(newRowId, WikiInternalDbHandler.OPEN_DB);

				// open new database
				String dbFile;
				// Locale.US keeps the digits ASCII, so size 12, "en" and dbType "wiki" give
				// "12_en.wiki", the same name the diagnosis dialog looks for.
				dbFile = String.format(Locale.US, "%d_%s.%s", size, nextLanguage, dbType);
				connectToDB(dbFile);
				offline_language = nextLanguage;
			} else {
				return false;
			}

		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	// switches the online page to the next allowed language through its langlinks
	private boolean switchNextLanguageOnline() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			java.util.Set<String> langs = sp.getStringSet("allowed_languages",
					null);
			if (langs != null) {
				// With at most two allowed languages, the page switches directly through its
				// langlinks; with more, the popup is used instead.
				if (langs.size() <= 2) {
					String lang[] = null;
					int i = 0;
					String language = null;
					String actualLang = getLanguage();
					int n = langs.size();
					lang = new String[n];
					Iterator<String> it = langs.iterator();
					for (i = 0; i < n; i++) {
						String item = it.next();
						if (item.equals(actualLang)) {
							// When the current language is the last one iterated, the iterator
							// restarts so the first one comes next; if the current language is not
							// in the set, language stays null and nothing is loaded.
							if (i == n - 1)
								it = langs.iterator();
							language = it.next();
							break;
						}
					}
					if (fOnline != null) {
						HashMap<String, String> lista = fOnline.getLanglinks();
						if (lista != null) {
							// lang is always non-null here, so only the langlinks key decides
							// whether a URL is opened.
							if (lang != null && lista.containsKey(language)) {
								String url = lista.get(language);
								Intent intent = new Intent();
								intent.setAction("android.intent.action.VIEW");
								intent.setData(Uri.parse(url));
								intent.putExtra("mode",
										ProvaWebview.MODALITY_ONLINE);
								fOnline.gotoNewUrl(intent);
							}
						}
					}
				} else {
					return popupSwitchToNextLanguage();
				}
			} else {
				return popupSwitchToNextLanguage();
			}
		} else {
			return popupSwitchToNextLanguage();
		}
		return true;
	}

	public boolean popupSwitchToNextLanguage() {
		// On the online fragment nothing changes; on the welcome fragment only the stored "lang"
		// preference and the indicator are advanced.
		if (getDisplayedFragment()
				.equals(getResources().getString(R.string.drawer_online))) {
			return true;
		} else if (getDisplayedFragment().equals(
				getResources().getString(R.string.drawer_welcome))) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor edit = sp.edit();
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				Set<String> langs = sp.getStringSet("allowed_languages", null);
				String lang[] = null;
				String actualLang = getLanguage();
				int i = 0;
				String language = null;
				int n = langs.size();
				lang = new String[n];
				Iterator<String> it = langs.iterator();
				for (i = 0; i < n; i++) {
					String item = it.next();
					if (item.equals(actualLang)) {
						if (i == n - 1)
							it = langs.iterator();
						language = it.next();
						edit.putString("lang", language);
						break;
					}
				}
				edit.commit();
				TextView bl = (TextView) findViewById(R.id.total_app_language_indicator);
				bl.setText(getLanguage());
			}
			return true;
		}else{
			return true;
		}
	}

	/**
	 * This one-argument overload does nothing.
	 */
	@Override
	public void updateLanguageSelector(String lang) {

	}

	@Override
	public void updateLanguageSelector(String lang, boolean savePreference) {
		TextView bl = (TextView) findViewById(R.id.total_app_language_indicator);
		bl.setText(lang);
		if (savePreference) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor edit = sp.edit();
			edit.putString("lang", lang);
			edit.commit();
		}
		Spinner sl = (Spinner) findViewById(R.id.total_app_language_selector);
		int i, j;
		Log.w("update language selector", "called on " + lang);
		String[] iso_languages, languages;
		iso_languages = getResources().getStringArray(
				R.array.language_nodefault_url);
		languages = getResources().getStringArray(R.array.language_no_default);
		// iso_languages and languages are parallel by index, so the matched index picks the
		// display name that is compared with the spinner items.
		for (j = 0; j < iso_languages.length; j++) {
			Log.w("update language selector", iso_languages[j]);
			if (iso_languages[j].equals(lang))
				break;
		}
		for (i = 0; i < sl.getAdapter().getCount(); i++) {
			Log.w("Update language selector",
					"try " + sl.getAdapter().getItem(i));
			if (sl.getAdapter().getItem(i).equals(languages[j])) {
				sl.setSelection(i);
				Log.w("update language selector", "selection " + i + " " + lang
						+ " " + sl.getAdapter().getItem(i));
				break;
			}
		}
	}
}
