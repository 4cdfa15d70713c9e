package uk.co.jalrolix.wikiapp.offline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wraps the app's own SQLite file with three tables. handledbtable tracks each wiki db with its
 * lang, size, download id, status, version and attempt count. purchasetable and
 * purchasetable_download share one column layout for purchases. The helper and database fields are
 * static, so all instances share one connection. Every method reopens it lazily when mDb is null.
 */
public class WikiInternalDbHandler {
	
	private static final String TAG = "wikidbinternal";
	
    /**
     * Database creation sql statement
     */
	private static final String DATABASE_CREATE =
        "create table handledbtable (_id integer primary key autoincrement, "
        + "lang text, size integer, downloadid integer, status text, version integer, attempt integer);";
 
	private static final String DATABASE_PURCHASE_CREATE =
            "create table purchasetable (_id integer primary key autoincrement, "
            + "lang text, size integer, name text, version integer, narticles integer);";
    
    private static final String DATABASE_PURCHASE_DOWNLOAD_CREATE =
            "create table purchasetable_download (_id integer primary key autoincrement, "
            + "lang text, size integer, name text, version integer, narticles integer);";

    private static final String DATABASE_TABLE = "handledbtable";
    /**
     * Only deleteWikiTablebk refers to this table. Nothing in this class creates it.
     */
    private static final String DATABASE_TABLE_BK = DATABASE_TABLE+"_bk";
    private static final String DATABASE_TABLE_PURCHASE = "purchasetable";
    private static final String DATABASE_TABLE_PURCHASE_DOWNLOAD = "purchasetable_download";
    private static final String DATABASE_NAME = "handlewikidb";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old number on existing installs.
     * onCreate must keep describing the newest schema.
     */
    private static final int DATABASE_VERSION = 3;

    public static final String KEY_PURCHASE_ROWID = "_id";
    public static final String KEY_PURCHASE_LANG = "lang";
    public static final String KEY_PURCHASE_SIZE = "size";
    public static final String KEY_PURCHASE_NAME = "name";
    public static final String KEY_PURCHASE_VERSION = "version";
    public static final String KEY_PURCHASE_NARTICLES = "narticles";

    public static final String KEY_ROWID = "_id";
    public static final String KEY_LANG = "lang";
    public static final String KEY_SIZE = "size";
    public static final String KEY_DOWNLOADID = "downloadid";
    public static final String KEY_STATUS = "status";
    public static final String KEY_VERSION = "version";
    public static final String KEY_DOWNLOAD_ATTEMPT = "attempt";
    
    //Qui tutti i possibili status
    public static String LANGUAGE = "language";
    /**
     * These values are not final. Queries that embed DB_OK and OPEN_DB read them at call time.
     */
    public static String DB_STATUS = "db_status";
    public static String DOWNLOAD_ID = "download_id";
    public static String DOWNLOAD_ID_CSS = "download_css";
    public static String DB_SIZE = "db_size";
    public static String DB_DOWNLOADING = "downloading";
    public static String DB_NOT_PRESENT = "not_present";
    public static String DB_OK = "ok";
    public static String DB_CORRUPT = "corrupt";
    public static String DB_DOWNLOAD_FAILED = "download_failed";
    public static String OPEN_DB = "open_db"; //usato per sapere qual è il database attualmente aperto
    
    private final Context mCtx;
 
    private static DatabaseHelper mDbHelper;
    private static SQLiteDatabase mDb;
    
    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public WikiInternalDbHandler(Context ctx) {
        // Kept only to build the shared helper in open().
        this.mCtx = ctx;
        
    }
 
    
    /**
     * Return the instance of the DbHelper
     * @return an instance of DbHelper
     */
    public static DatabaseHelper getInstance(Context context){
        
        if (mDbHelper == null){
            // The application context keeps the static helper from holding on to an Activity.
            mDbHelper = new DatabaseHelper(context.getApplicationContext());                        
        }
        
        return mDbHelper;
    }
    
    /**
     * Open the wiki db. If it cannot be opened, the failure is logged and
     * the database reference is left null
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialisation call)
     */
    public WikiInternalDbHandler open() throws SQLException {
    	
    	mDbHelper = getInstance(mCtx);
    	if (mDbHelper!=null){
    		// getWritableDatabase may create or upgrade the file and can throw. The exception is
    		// swallowed and mDb stays null, so the next mDb call fails with NullPointerException.
    		// The fetch methods turn that into SQLException("mDb null").
    		try {
				mDb = mDbHelper.getWritableDatabase();			
				
			} catch (Exception e) {				
				e.printStackTrace();
				mDb = null;
			}    		
    	}
    	if (mDb==null){
			Log.e("WikiInternalDbHandler","database null");
		}else{
			// findEditTable returns the first table name in its argument, here handledbtable
			// itself. It serves only as a log line proving the connection is usable.
			String table = SQLiteDatabase.findEditTable(DATABASE_TABLE);					
			Log.e(TAG,table);
		}
        return this;
    }
 
    public void close() {
        // This closes the shared static helper, so every instance loses the connection at once.
        // mDb is not reset to null, so later calls skip the lazy reopen and reach the closed
        // connection. That is why execSQL and isTableExists catch IllegalStateException and
        // reopen.
        mDbHelper.close();
    }
 
 
    /**
     * Create a new wiki db entry using the passed parameters, with no download
     * attempts. Return the new rowId, or -1 to indicate failure.
     * 
     * @param lang the language of the wiki db
     * @param size the size of the wiki db
     * @param download_id the id of the download
     * @param status the status of the wiki db
     * @param version the version of the wiki db
     * @return rowId or -1 if failed
     */
    public long insertWikiDb(String lang, Integer size, Integer download_id,
    		                 String status, Integer version ) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_LANG, lang);
        initialValues.put(KEY_SIZE, size);
        initialValues.put(KEY_DOWNLOADID, download_id);
        initialValues.put(KEY_STATUS, status);
        initialValues.put(KEY_VERSION, version);
        // New rows always start with zero download attempts.
        initialValues.put(KEY_DOWNLOAD_ATTEMPT, 0);        
        
        if (mDb==null){
			Log.e(TAG,"mDb null");
			//try to open it again
			this.open();
		}
        // SQLiteDatabase.insert returns -1 when the row cannot be written.
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }
    
    /**
     * Runs all given statements in one transaction and commits them together. Returns the number
     * executed: 3 for a three-element array, 0 for an empty one, which commits an empty
     * transaction. The statements come from the catalogue download, so only the two forms it
     * holds run (see execDownloadStatement); any other statement throws and nothing is committed.
     */
    public Integer execSQL(String [] in_sql){
    	if(mDb==null){
			Log.e(TAG,"mDb null");
			this.open();		
		}
    	
		try {        			
			// beginTransaction throws IllegalStateException when the shared connection was closed
			// through close(). The connection is reopened once and the call retried.
			mDb.beginTransaction();
		} catch (IllegalStateException e) {
			this.open();
			mDb.beginTransaction(); 
		}
		    	
    	Integer i = 0;
    	try {
    		for (String sql : in_sql) { 
    			execDownloadStatement(sql);
    			i++;
    		}    	
			
    		mDb.setTransactionSuccessful();
    	} finally {
    		mDb.endTransaction(); 		
    	}
    	
    	return i;
    }

    private static final Pattern DOWNLOAD_DELETE = Pattern.compile(
    		"\\s*DELETE\\s+FROM\\s+" + DATABASE_TABLE_PURCHASE_DOWNLOAD + "\\s*;?\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOWNLOAD_INSERT = Pattern.compile(
    		"\\s*INSERT\\s+INTO\\s+" + DATABASE_TABLE_PURCHASE_DOWNLOAD + "\\s*(\\([\\w\\s,]+\\))?\\s*VALUES\\s*\\((.*)\\)\\s*;?\\s*",
    		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern DOWNLOAD_VALUE = Pattern.compile(
    		"\\s*(?:'((?:[^']|'')*)'|(NULL)|([-+]?[0-9]+(?:\\.[0-9]+)?))\\s*(?:,|$)", Pattern.CASE_INSENSITIVE);

    /**
     * Runs one catalogue statement: "DELETE FROM purchasetable_download", or an INSERT of literal
     * values into purchasetable_download, e.g. "INSERT INTO purchasetable_download (lang, size)
     * VALUES ('en', 500)". The values are bound as parameters. Any other statement throws
     * SQLException.
     */
    private void execDownloadStatement(String sql) {
    	if (DOWNLOAD_DELETE.matcher(sql).matches()) {
    		mDb.delete(DATABASE_TABLE_PURCHASE_DOWNLOAD, null, null);
    		return;
    	}
    	Matcher m = DOWNLOAD_INSERT.matcher(sql);
    	if (!m.matches()) throw new SQLException("not a catalogue statement: " + sql);
    	String values = m.group(2);
    	List<String> args = new ArrayList<String>();
    	StringBuilder marks = new StringBuilder();
    	Matcher v = DOWNLOAD_VALUE.matcher(values);
    	for (int at = 0; at < values.length(); at = v.end()) {
    		v.region(at, values.length());
    		if (!v.lookingAt()) throw new SQLException("not a literal value: " + values.substring(at));
    		args.add(v.group(1) != null ? v.group(1).replace("''", "'") : v.group(3));
    		marks.append(marks.length() == 0 ? "?" : ", ?");
    	}
    	String columns = m.group(1) == null ? "" : m.group(1);
    	mDb.execSQL("INSERT INTO " + DATABASE_TABLE_PURCHASE_DOWNLOAD + " " + columns + " VALUES (" + marks + ")", args.toArray());
    }
    
    /**
     * Replaces the contents of purchasetable with the rows of purchasetable_download, then empties
     * purchasetable_download. All three statements run in one transaction, so either both tables
     * change or neither does. Returns true when either table is missing, because nothing is
     * attempted then.
     */
    public boolean copyInsertfromDownload(){
    	boolean control_bk=false, bkexist, bkexist1;
    	
    	bkexist  = this.isTableExists(DATABASE_TABLE_PURCHASE);
    	bkexist1 = this.isTableExists(DATABASE_TABLE_PURCHASE_DOWNLOAD);    	
    	
    	
    	if(mDb==null){
			Log.e(TAG,"mDb null");
			this.open();		
		}
    	control_bk = true;
    	if(bkexist&&bkexist1){		    	
    		try {        			
    			mDb.beginTransaction();		   
        		mDb.execSQL("DELETE FROM "+DATABASE_TABLE_PURCHASE);
        		// _id is not copied, so autoincrement gives the copied rows new ids. Row ids seen
        		// in the download table do not carry over.
        		mDb.execSQL("INSERT INTO "+DATABASE_TABLE_PURCHASE+" (lang, size, name, version, narticles) SELECT lang, size, name, version, narticles FROM "+DATABASE_TABLE_PURCHASE_DOWNLOAD+";");
        		mDb.execSQL("DELETE FROM "+DATABASE_TABLE_PURCHASE_DOWNLOAD);    			
        		mDb.setTransactionSuccessful();
            	mDb.endTransaction();
    		} catch (SQLException e) {
    			e.printStackTrace();
    			control_bk = false; 
    		}	     		    	    	   	
    	}
    	    	
    	return control_bk;    	
    }        
    
    // always reports success, even when the drop fails
    public boolean deleteWikiTablebk(){
    	boolean crtl = true;
    	if(mDb==null){
			Log.e(TAG,"mDb null");
			this.open();		
		}	
    		
		try {			 
    		mDb.execSQL("DROP TABLE "+DATABASE_TABLE_BK+";");   			
		} catch (SQLException e) {
			e.printStackTrace();
			crtl = true; 
		}		
    	
    	return crtl;    	
    }       
 
    /**
     * Delete the wiki db with the given rowId
     * 
     * @param rowId id of wiki db to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteWiki(long rowId) {
    	
    	if(mDb==null){
			Log.e(TAG,"mDb null");
			this.open();		
		}
 
        // True only when at least one row was removed.
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }
 
    /**
     * Return a Cursor over the list of all dbs in the database
     * 
     * @return Cursor over all dbs
     */
    public Cursor fetchAllWikidb() {
    	
    	if(mDb==null){
			Log.e(TAG,"mDb null");
			this.open();		
		}
    	
 
        try{
        	// A null mDb after a failed reopen surfaces as SQLException instead of
        	// NullPointerException.
        	return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_LANG, KEY_SIZE, KEY_DOWNLOADID, KEY_STATUS, KEY_VERSION}, 
                    null, null, null, null, null);
        } catch (NullPointerException e) {
           e.printStackTrace();
           throw new SQLException("mDb null"); 
        }        
    }
    
    public Cursor fetchAllPurchaseWikidb() {
    	
    	if(mDb==null){
			Log.e(TAG,"mDb null");
			this.open();		
		}
    	
 
        try{
        	return mDb.query(DATABASE_TABLE_PURCHASE, new String[] {KEY_PURCHASE_ROWID, KEY_PURCHASE_LANG, 
        			KEY_PURCHASE_SIZE, KEY_PURCHASE_NAME, KEY_PURCHASE_VERSION, KEY_PURCHASE_NARTICLES}, 
                    null, null, null, null, null);
        } catch (NullPointerException e) {
           e.printStackTrace();
           throw new SQLException("mDb null"); 
        }        
    }
    
    
    
    public Cursor fetchPurchaseDbByLang(String lang) throws SQLException {
    	
    	if(mDb==null){
			Log.e(TAG,"mDb null");
			this.open();		
		}
 
        try {
        	Cursor mCursor =
                mDb.query(DATABASE_TABLE_PURCHASE, new String[] {KEY_PURCHASE_ROWID, KEY_PURCHASE_LANG, KEY_PURCHASE_SIZE, 
                		KEY_PURCHASE_NAME, KEY_PURCHASE_VERSION, KEY_PURCHASE_NARTICLES}, 
                		KEY_PURCHASE_LANG + " = ?",
                		new String[] {String.valueOf(lang)}, null, null,KEY_PURCHASE_SIZE);
            // When nothing matches, the cursor is still returned, just empty. Callers must check
            // moveToFirst or getCount before reading columns. The same holds for every fetch
            // method that positions its cursor.
            if (mCursor != null) {
                mCursor.moveToFirst();
            }
            return mCursor;    
        } catch (NullPointerException e) {
           e.printStackTrace();
           throw new SQLException("mDb null"); 
        } catch (IllegalStateException e){
        	e.printStackTrace();
            throw new SQLException("mDb already closed");       	
        }  
    }
    
    public Cursor fetchPurchaseDbByName(String name) throws SQLException {
    	
    	if(mDb==null){
			Log.e(TAG,"mDb null");
			this.open();		
		}
        try {
        	Cursor mCursor =
                mDb.query(DATABASE_TABLE_PURCHASE, new String[] {KEY_PURCHASE_ROWID, KEY_PURCHASE_LANG, KEY_PURCHASE_SIZE, 
                		KEY_PURCHASE_NAME, KEY_PURCHASE_VERSION, KEY_PURCHASE_NARTICLES}, 
                		KEY_PURCHASE_NAME + " = ?",
                		new String[] {String.valueOf(name)}, null, null,KEY_PURCHASE_SIZE);
            if (mCursor != null) {
                mCursor.moveToFirst();
            }
            return mCursor;    
        } catch (NullPointerException e) {
           e.printStackTrace();
           throw new SQLException("mDb null"); 
        }  
    }
    
    /**
     * Filters on lang and name, not on size. The result leaves out the name and narticles columns.
     */
    public Cursor fetchPurchaseDbByLangAndSize(String lang, String name) throws SQLException {
    	
    	if(mDb==null){
			Log.e(TAG,"mDb null");
			this.open();		
		}
        
        try {
        	Cursor mCursor =
                mDb.query(DATABASE_TABLE_PURCHASE, new String[] {KEY_PURCHASE_ROWID, KEY_PURCHASE_LANG, KEY_PURCHASE_SIZE, KEY_PURCHASE_VERSION}, 
                		KEY_PURCHASE_LANG + " = ? AND "+KEY_PURCHASE_NAME + " = ?",
                		new String[] {String.valueOf(lang), String.valueOf(name)}, null, null,KEY_PURCHASE_SIZE);
        	// A query with no match is not an error here. The cursor is returned with no rows, and
        	// moveToFirst on it returns false.
        	if (mCursor == null) {
                throw new SQLException("No DB found." );
            }
            mCursor.moveToFirst();
            return mCursor;
                
        } catch (NullPointerException e) {
           e.printStackTrace();
           throw new SQLException("mDb null"); 
        }  
    }
    
    public Cursor fetchPurchaseDbLangGrouped() throws SQLException {
    	
    	if(mDb==null){
			Log.e(TAG,"mDb null");
			this.open();		
		}
 
        try {
        	Cursor mCursor =
                mDb.query(DATABASE_TABLE_PURCHASE, new String[] {KEY_PURCHASE_ROWID, KEY_PURCHASE_LANG}, 
                		null, null, KEY_PURCHASE_LANG, null,KEY_PURCHASE_LANG);
            if (mCursor != null) {
                mCursor.moveToFirst();
            }
            return mCursor;
        } catch (NullPointerException e) {
           e.printStackTrace();
           throw new SQLException("mDb null"); 
        }  
    }
    
    public Cursor fetchWikiDbByLang(String lang) throws SQLException {
    	
    	if(mDb==null){
			Log.e(TAG,"mDb null");
			this.open();		
		}
 
        try {
        	Cursor mCursor =
                mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_LANG, KEY_SIZE, 
                		KEY_DOWNLOADID, KEY_STATUS, KEY_VERSION}, KEY_LANG + " = ?",
                		new String[] {String.valueOf(lang)}, null, null,KEY_SIZE);
            if (mCursor != null) {
                mCursor.moveToFirst();
            }
            return mCursor;    
        } catch (NullPointerException e) {
           e.printStackTrace();
           throw new SQLException("mDb null"); 
        }  
    }
    
    /**
     * Return a Cursor positioned at the wiki with the greatest size among
     * those that match the given language
     * 
     * @param lang the lang to search for
     * @return Cursor positioned to matching db, if found
     * @throws SQLException if dbs could not be found/retrieved
     */
    public Cursor fetchMoreSizeWikiDbByLang(String lang) throws SQLException {
    	
    	if(mDb==null){
			Log.e(TAG,"mDb null");
			this.open();		
		}
 
        try {
        	Cursor mCursor =
                mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_LANG, KEY_SIZE, 
                		KEY_DOWNLOADID, KEY_STATUS, KEY_VERSION}, KEY_LANG + " = ?",
                		new String[] {String.valueOf(lang)}, KEY_LANG, null,KEY_SIZE+" DESC LIMIT 1");
            if (mCursor != null) {
                mCursor.moveToFirst();
            }
            return mCursor;    
        } catch (NullPointerException e) {
           e.printStackTrace();
           throw new SQLException("mDb null"); 
        }  
    }
 
    /**
     * Return a Cursor positioned at the wiki that matches the given language and 
     * size.
     * 
     * @param lang the lang to search for
     * @param size the size to search for
     * @return Cursor positioned to matching db, if found
     * @throws SQLException if dbs could not be found/retrieved
     */
    public Cursor fetchWikiDbByLangAndSize(String lang, Integer size) throws SQLException {
    	
    	if(mDb==null){
			Log.e(TAG,"mDb null");
			this.open();		
		}
    	
    	try {
    		
    		Cursor mCursor =
        	    mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_LANG, KEY_SIZE, 
        	    		KEY_DOWNLOADID, KEY_STATUS, KEY_VERSION}, KEY_LANG + " = ? AND "+KEY_SIZE + " = "+size,
        	    		new String[] {String.valueOf(lang)}, null, null,KEY_SIZE);    		    
        		if (mCursor == null) {
        		   throw new SQLException("No DB found." );
        		}
           
           mCursor.moveToFirst();
           return mCursor;
                
        } catch (NullPointerException e) {
           e.printStackTrace();
           throw new SQLException("mDb null"); 
        }
    }
    
    /**
     * Check whether exactly one wiki db is marked as open
     * 
     * @return the rowId of the open db, -1 if none is open, -2 if more than one is open
     * @throws SQLException if dbs could not be retrieved
     */
    public Integer checkIfOneWikiDbIsOpen() throws SQLException {
    	
    	if(mDb==null){
			Log.e(TAG,"mDb null");
			this.open();		
		}
    	Cursor mCursor = null;
    	Integer retval = -1;
    	
    	// The status literal is built from OPEN_DB at call time. OPEN_DB is not final, so
    	// reassigning it changes which rows match.
    	mCursor =
                mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID}, KEY_STATUS + " = '" + OPEN_DB + "'",
                        null, null, null, null);
            
            //Quindi mcursor è open db, oppure non mi fido mai abbastanza?    
            if (mCursor != null){
            	//se non mi fido allora controllo il count
            	if(mCursor.getCount()==1){
            		mCursor.moveToFirst();
            		if(mCursor.isFirst()){
            			retval = mCursor.getInt(mCursor.getColumnIndexOrThrow(KEY_ROWID));
            		}            		
            	}else if(mCursor.getCount()==0){
            		retval = -1;
            	}
            	else {
            		retval = -2;
            	}         	
            }
            // The cursor is closed here, unlike in the fetch methods, which hand the open cursor
            // to the caller to close.
            mCursor.close();
            return retval;
    }
    
    /**
     * A null status returns null without touching the database. Otherwise the result is ordered by
     * lang.
     */
    public Cursor fetchWikiDbWith(String status) throws SQLException {
    	
    	Cursor mCursor = null;
    	if( status!=null)
    	{
    		if(mDb==null){
    			Log.e(TAG,"mDb null");
    			this.open();		
    		}
    		try {
    			mCursor =
    					mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_LANG, KEY_SIZE, 
    							KEY_DOWNLOADID, KEY_STATUS, KEY_VERSION},  KEY_STATUS + " = ?",
    							new String[] {status}, null, null,KEY_LANG);
    			if (mCursor == null) {
    				throw new SQLException("Nothing found");
    			}

    			mCursor.moveToFirst();
    		} catch (NullPointerException e) {
    			e.printStackTrace();
    			throw new SQLException("mDb null"); 
    		}
    	}
		return mCursor;
    }
    
    public Cursor fetchWikiDbWithDbOpen() throws SQLException {
    	
    	if(mDb==null){
			Log.e(TAG,"mDb null");
			this.open();		
		}
    	try {
    		Cursor mCursor =
    				mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_LANG, KEY_SIZE, 
    						KEY_DOWNLOADID, KEY_STATUS, KEY_VERSION}, KEY_STATUS + " = '" + OPEN_DB+"'" ,
    						null, null, null,KEY_LANG);

    		if (mCursor == null) {
    			throw new SQLException("No Open DB found");
    		}
        
    		mCursor.moveToFirst();
    		return mCursor;
    	} catch (NullPointerException e) {
    		e.printStackTrace();
    		throw new SQLException("mDb null"); 
    	}  
    }
    
    
    /**
     * Return a Cursor positioned at the wiki that matches the given id
     * 
     * @param rowId id of db to retrieve
     * @return Cursor positioned to matching db, if found
     * @throws SQLException if dbs could not be found/retrieved
     */
    public Cursor fetchWikiDbByID(long rowId) throws SQLException {
    	if(mDb==null){
			Log.e(TAG,"mDb null");
			this.open();		
		}
 
        try {
        	Cursor mCursor =
            mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_LANG, KEY_SIZE, 
                    KEY_DOWNLOADID, KEY_STATUS, KEY_VERSION, KEY_DOWNLOAD_ATTEMPT}, KEY_ROWID + "=" + rowId,
                    null, null, null, null, null);
            if (mCursor != null) {
                mCursor.moveToFirst();
            }
            return mCursor;    
        } catch (NullPointerException e) {
           e.printStackTrace();
           throw new SQLException("mDb null"); 
        }        
    }    
 
    /**
     * Update the wiki db using the details provided. The wiki to be updated is
     * specified using the rowId, and it is altered to use the language,
     * size, download id, status, version and attempt values passed in
     * 
     * @param rowId id of wiki db to update
     * @param lang value to set db language to
     * @param size value to set db size to
     * @return true if the wiki db was successfully updated, false otherwise
     */
    public boolean updateWikiDb(int rowId, String lang, Integer size, Integer download_id,
            					String status, Integer version, int attempt) {
        ContentValues args = new ContentValues();
        args.put(KEY_LANG, lang);
        args.put(KEY_SIZE, size);
        args.put(KEY_DOWNLOADID, download_id);
        args.put(KEY_STATUS, status);
        args.put(KEY_VERSION, version);
        args.put(KEY_DOWNLOAD_ATTEMPT, attempt);
 
        if(mDb==null){
			Log.e(TAG,"mDb null");
			this.open();		
		}	
        // Sets all six columns, including attempt. Returns true only if a row with that id was
        // changed.
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Update the language, size, download id and status of the wiki db
     * with the given rowId, leaving its version untouched.
     * 
     * @param rowId id of wiki db to update
     * @param lang the language of the wiki db
     * @param size the size of the wiki db
     * @param download_id the id of the download
     * @param status the status of the wiki db
     * @return true if the wiki db was successfully updated, false otherwise
     */
    public boolean updateWikiDbNoVersion(int rowId, String lang, Integer size, Integer download_id,
            											  String status) {
        ContentValues args = new ContentValues();
        args.put(KEY_LANG, lang);
        args.put(KEY_SIZE, size);
        args.put(KEY_DOWNLOADID, download_id);
        args.put(KEY_STATUS, status);
 
        if(mDb==null){
			Log.e(TAG,"mDb null");
			this.open();		
		}
        // version and attempt keep their stored values.
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
	public boolean updateWikiDbStatus(int rowId, String status) {
		ContentValues args = new ContentValues();
		args.put(KEY_STATUS, status);
		if(mDb==null){
			Log.e(TAG,"mDb null");
			this.open();		
		}
		// Only the status column changes.
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	
	
	
	public boolean isTableExists(String TABLE) {
		
		
	
		if(mDb==null){
			Log.e(TAG,"mDb null");
			this.open();		
		}		
		
		Cursor cursor = null;				
		
		try {
			// Matches any sqlite_master entry with that tbl_name. Indexes belonging to the table
			// count as well, and DISTINCT folds them into one row.
			cursor = mDb.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?", new String[] {String.valueOf(TABLE)});
		} catch(IllegalStateException e){
			// Covers a connection closed through close() but still referenced by mDb.
			this.open();
			cursor = mDb.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?", new String[] {String.valueOf(TABLE)});
		}
		
		if(cursor!=null) {
	        if(cursor.getCount()>0) {
	        	
	            return true;
	        }                
	        
	    }
	    return false;
	}
	
	public Cursor fetchWikiDbByDownloadID(long downloadId) throws SQLException {
    	
    	if(mDb==null){
			Log.e(TAG,"mDb null");
			this.open();		
		}
    	
    	try {
        	Cursor mCursor =
                mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_LANG, KEY_SIZE, 
                		KEY_DOWNLOADID, KEY_STATUS, KEY_VERSION}, KEY_DOWNLOADID + " = " + downloadId,
                		null, null, null,null);
            // downloadId is joined into the SQL text. An unknown id yields an empty cursor, not
            // this exception.
            if (mCursor == null) {
            	throw new SQLException("No DB with downloadId could be found" );               
            } 
            mCursor.moveToFirst();
            return mCursor;    
    	} catch (NullPointerException e) {
    		e.printStackTrace();
    		throw new SQLException("mDb null"); 
    	}         
    }
	
	public Cursor fetchAllWorkingWiki() throws SQLException {
    	
    	if(mDb==null){
			Log.e(TAG,"mDb null");
			this.open();		
		}
 
        try {
        	Cursor mCursor =
                mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_LANG, KEY_SIZE, 
                		KEY_DOWNLOADID, KEY_STATUS, KEY_VERSION}, KEY_STATUS + " = '" + DB_OK + "' OR " + 
                		                                          KEY_STATUS + " = '" + OPEN_DB+"'",
                		null, null, null,KEY_LANG);
            if (mCursor != null) {
                mCursor.moveToFirst();
            }
            return mCursor;    
        } catch (NullPointerException e) {
           e.printStackTrace();
           throw new SQLException("mDb null"); 
        }  
    }
	
	public boolean setWikiInUse(String lang) throws SQLException{
		this.fetchWikiDbByLang(lang);
		this.fetchWikiDbWith(OPEN_DB);
		
		return false;
	}
	
	public Cursor fetchAllWikiInInternalDB() throws SQLException {
    	
    	if(mDb==null){
			Log.e(TAG,"mDb null");
			this.open();		
		}
        try {
        	Cursor mCursor =
                mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_LANG, KEY_SIZE, 
                		KEY_DOWNLOADID, KEY_STATUS, KEY_VERSION}, null,
                		null, null, null,KEY_LANG);
            if (mCursor != null) {
                mCursor.moveToFirst();
            }
            return mCursor;    
        } catch (NullPointerException e) {
           e.printStackTrace();
           throw new SQLException("mDb null"); 
        }
    }
 
    private static class DatabaseHelper extends SQLiteOpenHelper {
    	
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
 
        /**
         * Builds the current version 3 schema directly, including narticles and attempt. Fresh
         * installs never run onUpgrade.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
        	db.execSQL(DATABASE_CREATE);
        	db.execSQL(DATABASE_PURCHASE_CREATE);
        	db.execSQL(DATABASE_PURCHASE_DOWNLOAD_CREATE);
 
        }
 
        @Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database dalla versione " + oldVersion + " alla "
					+ newVersion);
			// Each branch handles one starting version. Version 1 files get narticles on both
			// purchase tables, and version 2 files get the attempt column. Rows that already exist
			// read null in a newly added column.
			if (oldVersion == 1) {
				db.beginTransaction();
				db.execSQL("ALTER TABLE " + DATABASE_TABLE_PURCHASE
						+ " ADD COLUMN " + KEY_PURCHASE_NARTICLES + " INTEGER");
				db.execSQL("ALTER TABLE "
						+ DATABASE_TABLE_PURCHASE_DOWNLOAD + " ADD COLUMN "
						+ KEY_PURCHASE_NARTICLES + " INTEGER");
				db.setTransactionSuccessful();
				db.endTransaction();
			}

			else if (oldVersion == 2) {
				db.beginTransaction();
				db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN "
						+ KEY_DOWNLOAD_ATTEMPT + " INTEGER");
				db.setTransactionSuccessful();
				db.endTransaction();
			}
		}
    }
}
