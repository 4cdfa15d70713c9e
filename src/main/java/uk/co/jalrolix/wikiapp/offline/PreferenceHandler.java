/*
 * Wraps the app's default SharedPreferences for global settings and for per-database slots. A
 * slot's keys are the slot number and a setting name joined under a "DB" prefix, for slots 0 up to
 * MAX_DB - 1. The string setters and getters send each known key to the matching typed put or get,
 * and return numbers as strings. Credit and count helpers scan the slot statuses. getOpenDatabase
 * works on the rows of WikiInternalDbHandler instead of preferences: it marks the row that is in
 * use and returns its file name.
 */
package uk.co.jalrolix.wikiapp.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import uk.co.jalrolix.wikiapp.R;

public class PreferenceHandler {

	public static String LANGUAGE = "language";
	public static String DB_STATUS = "db_status";
	public static String DOWNLOAD_ID = "download_id";
	public static String DOWNLOAD_ID_CSS = "download_css";
	public static String DB_SIZE = "db_size";
	public static String DB_VERSION = "version";
	public static String PURCHASE_LANGUAGE = "purchase_language";
	
	public static String DB_NAME = "db_name";
	public static String DB_DOWNLOADING = "downloading";
	public static String DB_NOT_PRESENT = "not_present";
	public static String DB_OK = "ok";
	public static String DB_CORRUPT = "corrupt";
	public static String DB_UPDATING = "updating";
	public static String DB_UPGRADING = "upgrading";
	public static String OPEN_DB = "open_db";
	public static Integer[] DB_POSSIBLE_SIZE = {200, 500, 1000, 2000, 4000, 8000, 16000};
	
	/**
	 * Upper bound for slot numbers in getPreferenceForDB and getDbNumFromDownloadId; the status
	 * scans use a literal 10, which matches it.
	 */
	public static int MAX_DB = 10;
	
	public String LAST_LANGUAGE = "en";
	private Context mCtx;
	/**
	 * Total budget that getAvailableCredits starts from before it subtracts database sizes.
	 */
	private int CREDITS = 200;
	/**
	 * Whitelist for status writes; a value outside it is silently not stored.
	 */
	private String[] DB_POSSIBLE_STATES = {
			DB_NOT_PRESENT,
			DB_DOWNLOADING,
			DB_OK,
			DB_CORRUPT,
			DB_UPDATING,
			DB_UPGRADING
	};

	public PreferenceHandler(Context context){
		mCtx = context;
	}
	
	/**
	 * An unknown key, or a download id that does not parse as a long, leaves the editor empty, and
	 * the commit then changes nothing.
	 */
	public void setPreference(String preference, String value){
		
		// Get the SharedPreferences
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mCtx);

		// We need an Editor object to make preference changes.
		SharedPreferences.Editor editor = settings.edit();
		
		if(preference.equals(LANGUAGE)){
			editor.putString(LANGUAGE, value);
		}
		else if (preference.equals(DB_STATUS)){
			for(int i = 0; i < DB_POSSIBLE_STATES.length; i++ ) {
			    if( value.equals( DB_POSSIBLE_STATES[i] ) ){
			        editor.putString(DB_STATUS, value);
			        break;
			    }
			}
		}
		else if (preference.equals(DOWNLOAD_ID)){
			try{
				editor.putLong(DOWNLOAD_ID, Long.parseLong(value));
			}
			catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
		else if (preference.equals(DOWNLOAD_ID_CSS)){
			try{
				editor.putLong(DOWNLOAD_ID_CSS, Long.parseLong(value));
			}
			catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
		else if (preference.equals(PURCHASE_LANGUAGE)){
			// This value is written under the LANGUAGE key, so getPreference(LANGUAGE) returns it
			// afterwards.
			editor.putString(LANGUAGE, value);
		}
		

		// Commit the edits!
		editor.commit();
	}
	
	/**
	 * Unlike getPreferenceForDB, this does not check dbNum against MAX_DB before writing.
	 */
	public void setPreferenceForDB(String preference, String value, int dbNum){
		// Get the SharedPreferences
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mCtx);
		// We need an Editor object to make preference changes.
		SharedPreferences.Editor editor = settings.edit();
		
		if(preference.equals(LANGUAGE)){
			// For example, dbNum 3 with LANGUAGE gives the key "DB3language".
			String str = String.format("DB%d%s", dbNum, LANGUAGE);
			editor.putString(str, value);
		}
		else if (preference.equals(DB_STATUS)){
			for(int i = 0; i < DB_POSSIBLE_STATES.length; i++ ) {
			    if( value.equals( DB_POSSIBLE_STATES[i] ) ){
			    	String str = String.format("DB%d%s", dbNum, DB_STATUS);
			        editor.putString(str, value);
			        break;
			    }
			}
		}
		else if (preference.equals(DOWNLOAD_ID)){
			try{
				String str = String.format("DB%d%s", dbNum, DOWNLOAD_ID);
				editor.putLong(str, Long.parseLong(value));
			}
			catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
		else if (preference.equals(DB_SIZE)){
			try{
				String str = String.format("DB%d%s", dbNum, DB_SIZE);
				// Sizes are stored as int, so reads must use getInt with the same key; a
				// non-numeric value is logged and skipped.
				editor.putInt(str, Integer.parseInt(value));
			}
			catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
		// Commit the edits!
		editor.commit();
	}
	
	/**
	 * Returns null for a slot outside 0..MAX_DB-1 or an unknown key. Missing values fall back to
	 * "en", not_present, or "-1" for the numeric settings.
	 */
	public String getPreferenceForDB(String preference, int dbNum){
		String retval = null;
		// Get the SharedPreferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
		
		if(dbNum >= MAX_DB || dbNum < 0){
			return null;
		}
		else{
			if(preference.equals(LANGUAGE)){
				retval = prefs.getString(String.format("DB%d%s", dbNum, preference), "en");
			}
			else if (preference.equals(DB_STATUS)){
				retval = prefs.getString(String.format("DB%d%s", dbNum, preference), DB_NOT_PRESENT);
			}
			else if (preference.equals(DOWNLOAD_ID)){
				retval = String.valueOf(prefs.getLong(String.format("DB%d%s", dbNum, preference), -1));
			}
			else if (preference.equals(DB_SIZE)){
				retval = String.valueOf(prefs.getInt(String.format("DB%d%s", dbNum, preference), -1));
			}
			return retval;
		}
	}
	
	/**
	 * Uses the device locale's language when it appears in R.array.language_url, otherwise "en". A
	 * "lang" preference other than "auto" overrides both: device "fr" in the list with lang "auto"
	 * gives "fr", and lang "de" gives "de".
	 */
	public String getDefaultLanguage(){
		String defaultlang = "en";
		
		Locale locale = Locale.getDefault();
		String locstr = locale.getLanguage();
		
		String[] mioarray = mCtx.getResources().getStringArray(R.array.language_url);
		if(Arrays.asList(mioarray).contains (locstr)){
			defaultlang = locstr;
		}
		String userlang = PreferenceManager.getDefaultSharedPreferences(mCtx).getString("lang", "auto");
		if(userlang.equals("auto")==true){
			return defaultlang;
		}
		else{
			return userlang;
		}
	}
	
	public String getPreference(String preference){
		String retval = null;
		// Get the SharedPreferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
		if(preference.equals(LANGUAGE)){
			// The fallback is worked out again on each call, so a change in locale or in the
			// "lang" setting shows up while no language is stored.
			retval = prefs.getString(preference, this.getDefaultLanguage());
		}
		else if (preference.equals(DB_STATUS)){
			retval = prefs.getString(preference, DB_NOT_PRESENT);
		}
		else if (preference.equals(DOWNLOAD_ID)){
			retval = String.valueOf(prefs.getLong(DOWNLOAD_ID, -1));
		}
		else if (preference.equals(DOWNLOAD_ID_CSS)){
			retval = String.valueOf(prefs.getLong(DOWNLOAD_ID_CSS, -1));
		}
		else if (preference.equals(PURCHASE_LANGUAGE)){
			retval = prefs.getString(preference, this.getDefaultLanguage());
		}
		return retval;
	}
	
	/**
	 * Counts slots whose status is ok, downloading or corrupt, so a slot still downloading or
	 * damaged counts as taken.
	 */
	public int getInstalledDatabases(){
		int retval = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
		for(int i = 0; i < 10; i++){
			if(prefs.getString(String.format("DB%d%s", i, PreferenceHandler.DB_STATUS), PreferenceHandler.DB_NOT_PRESENT).equals(PreferenceHandler.DB_OK) ||
					prefs.getString(String.format("DB%d%s", i, PreferenceHandler.DB_STATUS), PreferenceHandler.DB_NOT_PRESENT).equals(PreferenceHandler.DB_DOWNLOADING)||
					prefs.getString(String.format("DB%d%s", i, PreferenceHandler.DB_STATUS), PreferenceHandler.DB_NOT_PRESENT).equals(PreferenceHandler.DB_CORRUPT)){
				retval++;
			}
		}
		return retval;
	}
	
	/**
	 * Subtracts the stored size of slots 0 up to the installed count minus one from CREDITS, and a
	 * missing size counts as 0. For example, one installed database of size 200 leaves 0. The
	 * result can go negative.
	 */
	public int getAvailableCredits(){
		int retval = 0;
		int dbInstalled = this.getInstalledDatabases();
		// Get the SharedPreferences
		retval = this.CREDITS;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
		for(int i = 0; i < dbInstalled; i++){
			retval-=prefs.getInt(String.format("DB%d%s", i, PreferenceHandler.DB_SIZE), 0);
		}
		return retval;
	}

	/**
	 * The returned name is "<size>_<lang>.sqlite", and the chosen row is rewritten with status
	 * OPEN_DB and a -1 download id.
	 */
	public String getOpenDatabase() throws SQLException {
		String retval = "";
		WikiInternalDbHandler internalDb = new WikiInternalDbHandler(mCtx);
		/*
		 * if one is open, set that one
		 */
		int openres = internalDb.checkIfOneWikiDbIsOpen();
		// For -1, the first row with status ok is chosen and marked open.
		if(openres == -1){
			Cursor mCursor = internalDb.fetchWikiDbWith(PreferenceHandler.DB_OK);
			if(mCursor.getCount()>0){
				mCursor.moveToFirst();
				if (mCursor.isFirst()) { 
					String lang = mCursor.getString(mCursor.getColumnIndexOrThrow("lang"));
					Integer size = mCursor.getInt(mCursor.getColumnIndexOrThrow("size"));
					Integer version = mCursor.getInt(mCursor.getColumnIndexOrThrow("version"));
					Integer id = mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
					internalDb.updateWikiDb(id, lang, size, -1, PreferenceHandler.OPEN_DB, version, 0);
					retval = String.format("%d_%s.sqlite", size, lang);
				}
				mCursor.close();
			}
			else{
				mCursor.close();
				// With no ok row there is nothing to open, so the caller gets an SQLException.
				throw new SQLException("No database was found.");
			}
		}
		else if(openres == -2){
			// For -2, the first open row is kept and each further open row is set back to ok with
			// its downloadid kept, so afterwards at most one row stays open.
			Cursor mCursor = internalDb.fetchWikiDbWith(PreferenceHandler.OPEN_DB);
			if(mCursor.getCount()>0){
				mCursor.moveToFirst();
				if (mCursor.isFirst()) { 
					String lang = mCursor.getString(mCursor.getColumnIndexOrThrow("lang"));
					Integer size = mCursor.getInt(mCursor.getColumnIndexOrThrow("size"));
					Integer version = mCursor.getInt(mCursor.getColumnIndexOrThrow("version"));
					Integer id = mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
					internalDb.updateWikiDb(id, lang, size, -1, PreferenceHandler.OPEN_DB, version, 0);
					retval = String.format("%d_%s.sqlite", size, lang);
					while (mCursor.moveToNext()) {
						lang = mCursor.getString(mCursor.getColumnIndexOrThrow("lang"));
						size = mCursor.getInt(mCursor.getColumnIndexOrThrow("size"));
						version = mCursor.getInt(mCursor.getColumnIndexOrThrow("version"));
						id = mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
						Integer did = mCursor.getInt(mCursor.getColumnIndexOrThrow("downloadid"));
						internalDb.updateWikiDb(id, lang, size, did, PreferenceHandler.DB_OK, version, 0);
					}
				}
			}
			// If no open row comes back in this branch, the method returns "".
			mCursor.close();
		}
		else{
			// For any other result, an open row must exist, or an SQLException is thrown.
			Cursor mCursor = internalDb.fetchWikiDbWith(PreferenceHandler.OPEN_DB);
			mCursor.moveToFirst();
			if (mCursor.isFirst()) { 
				String lang = mCursor.getString(mCursor.getColumnIndexOrThrow("lang"));
				Integer size = mCursor.getInt(mCursor.getColumnIndexOrThrow("size"));
				Integer version = mCursor.getInt(mCursor.getColumnIndexOrThrow("version"));
				Integer id = mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
				internalDb.updateWikiDb(id, lang, size, -1, PreferenceHandler.OPEN_DB, version, 0);
				retval = String.format("%d_%s.sqlite", size, lang);
				mCursor.close();
			}
			else{
				mCursor.close();
				throw new SQLException("Database not found");
			}
		}
		return retval;
	}
	
	/**
	 * Reads the open slot index from OPEN_DB and builds the file name from that slot's size and
	 * language. For example, slot 2 with size 1000 and language "es" gives "1000_es.sqlite"; an
	 * unset index gives null.
	 */
	public String getLastOpenDB(){
		// Get the SharedPreferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
		int prefIndex = prefs.getInt(PreferenceHandler.OPEN_DB, -1);
		if(prefIndex == -1){
			return null;
		}
		else{
			return String.format("%s_%s.sqlite", 
					this.getPreferenceForDB(PreferenceHandler.DB_SIZE, 
							prefs.getInt(PreferenceHandler.OPEN_DB, -1)), 
							this.getPreferenceForDB(PreferenceHandler.LANGUAGE, 
									prefs.getInt(PreferenceHandler.OPEN_DB, -1)));
		}
	}
	
	public int getOpenDBNum(){
		// Get the SharedPreferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
		// -1 means no slot has been recorded as open.
		return prefs.getInt(PreferenceHandler.OPEN_DB, -1);
	}
	
	private boolean checkFile(String dbName)
	{
		boolean exists = true;
		// Looks in a WikiApp folder at the root of external storage.
		File dbFile = new File(Environment.getExternalStorageDirectory()+ File.separator + "WikiApp", dbName);
		exists = dbFile.exists();
		return exists;
	}
	
	public String getPreferenceForOpenDB(String preference){
		// Get the SharedPreferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
		// Falls back to slot 0 when OPEN_DB is unset, unlike getOpenDBNum, which returns -1.
		return this.getPreferenceForDB(preference, prefs.getInt(PreferenceHandler.OPEN_DB, 0));
	}
	
	/**
	 * Scans slots in order and returns the first whose stored download id equals id, or -1. Unset
	 * slots read as -1, so an id of -1 matches slot 0.
	 */
	public int getDbNumFromDownloadId(Long id){
		int retval = -1;
		try{
			for(int i = 0; i < MAX_DB; i++){
				long currID = Long.parseLong(this.getPreferenceForDB(PreferenceHandler.DOWNLOAD_ID, i));
				if(id.longValue() == currID){
					retval = i;
					break;
				}
			}
		}
		catch(NumberFormatException e){
			e.printStackTrace();
			retval = -1;
        }
		return retval;
	}
	
	/**
	 * Gathers the download ids of slots marked downloading, in slot order. A slot with no stored
	 * id adds -1.
	 */
	public ArrayList<Long> getDownloadingDb(){
		ArrayList<Long> dd = new ArrayList<Long>();
		// Get the SharedPreferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
		for(int i = 0; i < 10; i++){
			if(prefs.getString(String.format("DB%d%s", i, PreferenceHandler.DB_STATUS), PreferenceHandler.DB_NOT_PRESENT).equals(PreferenceHandler.DB_DOWNLOADING)){
				dd.add(prefs.getLong(String.format("DB%d%s", i, PreferenceHandler.DOWNLOAD_ID), -1));
			}
		}
		return dd;
	}
	
	public Integer isWikiAlreadyInDb(String language, Integer size) throws SQLException {
		WikiInternalDbHandler wdbh = new WikiInternalDbHandler(mCtx);
		Integer retval = -1;
		Cursor c = wdbh.fetchWikiDbByLangAndSize(language, size);
		// Reads _id at whatever cursor position fetchWikiDbByLangAndSize leaves, and closes the
		// cursor before returning.
		retval = c.getInt(c.getColumnIndexOrThrow("_id"));
		c.close();

        return retval;
    }

}
