package uk.co.jalrolix.wikiapp.geo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Access helper for the local GeoWiki database.
 */
public class InternalDbGeowiki {

    /**
     * Column names shared by both tables. lang, poslat and poslng exist only in geowiki, and
     * appusage only in geowikitouse.
     */
    public static final String KEY_GEOWIKI_ID = "_id";
    public static final String KEY_GEOWIKI_IDARTICLE = "idarticle";
    public static final String KEY_GEOWIKI_NAME = "name";
    public static final String KEY_GEOWIKI_LAT = "lat";
    public static final String KEY_GEOWIKI_LNG = "lng";
    public static final String KEY_GEOWIKI_RANK = "rank";
    public static final String KEY_GEOWIKI_ABSTRACT = "abs";
    public static final String KEY_GEOWIKI_URLIMAGE = "urlimage";
    public static final String KEY_GEOWIKI_APPUSAGE = "appusage";
    public static final String KEY_GEOWIKI_POSLAT = "poslat";
    public static final String KEY_GEOWIKI_POSLNG = "poslng";
    public static final String KEY_GEOWIKI_LANG = "lang";
    public static final String KEY_GEOWIKI_DISTANCE = "distance";

    
    private static final String TAG = "InternalDB";
    private static final String DATABASE_TABLE_GEOWIKIFORUSE = "geowikitouse";

    public static final String DATABASE_NAME = "wikimap";
    private static final String DATABASE_TABLE_GEOWIKI = "geowiki";
    /**
     * Raising this runs onUpgrade on existing installs, and onUpgrade acts only when newVersion is
     * 2.
     */
    private static final int DATABASE_VERSION = 2;

    private final Context mCtx;

    /**
     * Static, so every instance shares one helper and one connection. open() on any instance
     * reassigns mDb, and close() on any instance closes it for all.
     */
    private static DatabaseHelper mDbHelper=null;
    public static SQLiteDatabase mDb;
    
    // SQL CREATION TABLES
    private static final String DATABASE_CREATE_GEOWIKI =
        "create table geowiki (_id integer primary key autoincrement, idarticle integer, name text, lat real, lng real, rank integer," +
        		"abs text, urlimage text, lang text, poslat real, poslng real, distance real );";

    private static final String DATABASE_CREATE_GEOWIKIFORUSE =
            "create table geowikitouse (_id integer primary key autoincrement, idarticle integer, name text, lat real, lng real, rank integer, abs text, urlimage text,appusage integer, distance real);";
    

    /**
     * onCreate builds both tables at the current schema, distance included, so a fresh install
     * never runs onUpgrade.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
        	super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(DATABASE_CREATE_GEOWIKI);
            db.execSQL(DATABASE_CREATE_GEOWIKIFORUSE);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading internal database from version " + oldVersion
                    + " to " + newVersion );
            
            // Version upgrade
			db.beginTransaction();
			// Upgrading to 2 adds distance to geowikitouse. Any other target commits an empty
			// transaction.
			if(newVersion == 2)
			{
				db.execSQL("ALTER TABLE "+DATABASE_TABLE_GEOWIKIFORUSE+" ADD COLUMN "+ KEY_GEOWIKI_DISTANCE +" REAL");
			}   
			db.setTransactionSuccessful();
			db.endTransaction();
        }
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public InternalDbGeowiki(Context ctx) {
        this.mCtx = ctx;         
    }

    public static DatabaseHelper getDbInstance(Context context) {
		if (mDbHelper == null) {
			// The application context keeps the static helper from holding on to an Activity.
			mDbHelper = new DatabaseHelper(context.getApplicationContext());
		}
		return mDbHelper;
	}
    
    /**
     * Open the database, creating it if needed.
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public InternalDbGeowiki open() throws SQLException {
    	
 		// The first call creates the database or runs onUpgrade as needed.
 		mDb = getDbInstance(mCtx).getWritableDatabase();
    	
        return this;
    }

    public void close() {
    	mDbHelper.close();
    }

    /**
     * Create a new GeoWiki using the parameters provided. Returns the new
     * rowId, -1 on failure, or 0 if the GeoWiki is already there.
     * 
     * Check if the GeoWiki is already there before to add the GeoWiki
     */
    public long insertGeowiki(Integer _idart, String _name, double _lat, double _lng, Integer _rank, String _abs, String _urlimage, String _lang, double _poslat, double _poslng, float _distance) {
    	
    	Cursor ci;
    	Long retval = Long.valueOf(0);

        // Check if GeoWiki already in the database
    	ci = fetchUrlImagebyIdArtAndLang(_idart, _lang);    	
        if(ci != null)
    	{
        	// An empty cursor means no matching row exists yet.
        	if(!ci.moveToFirst())
        	{
				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_GEOWIKI_IDARTICLE, _idart);
                initialValues.put(KEY_GEOWIKI_NAME, _name);
                initialValues.put(KEY_GEOWIKI_LAT, _lat);
                initialValues.put(KEY_GEOWIKI_LNG, _lng);
                initialValues.put(KEY_GEOWIKI_RANK, _rank);
                initialValues.put(KEY_GEOWIKI_ABSTRACT, _abs);
                initialValues.put(KEY_GEOWIKI_URLIMAGE, _urlimage);
                initialValues.put(KEY_GEOWIKI_LANG, _lang);
                initialValues.put(KEY_GEOWIKI_POSLAT, _poslat);
                initialValues.put(KEY_GEOWIKI_POSLNG, _poslng);
                initialValues.put(KEY_GEOWIKI_DISTANCE, _distance);

				retval = mDb.insert(DATABASE_TABLE_GEOWIKI, null, initialValues);
        	}
    	}
        else
        {
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_GEOWIKI_IDARTICLE, _idart);
            initialValues.put(KEY_GEOWIKI_NAME, _name);
            initialValues.put(KEY_GEOWIKI_LAT, _lat);
            initialValues.put(KEY_GEOWIKI_LNG, _lng);
            initialValues.put(KEY_GEOWIKI_RANK, _rank);
            initialValues.put(KEY_GEOWIKI_ABSTRACT, _abs);
            initialValues.put(KEY_GEOWIKI_URLIMAGE, _urlimage);
            initialValues.put(KEY_GEOWIKI_LANG, _lang);
            initialValues.put(KEY_GEOWIKI_POSLAT, _poslat);
            initialValues.put(KEY_GEOWIKI_POSLNG, _poslng);
            initialValues.put(KEY_GEOWIKI_DISTANCE, _distance);

			retval = mDb.insert(DATABASE_TABLE_GEOWIKI, null, initialValues);
        }
        
        ci.close();
        
        return retval;
    }

    /**
     * Create a new GeoWiki element for service use using the parameters provided.
     * 
     * @return rowId or -1 if failed
     */
    public long insertGeowikiInServiceTable(Integer _idart, String _name, double _lat, double _lng, Integer _rank, String _abs, String _urlimage, Integer _appusage, Float _distance) {
    	
    	Long retval = Long.valueOf(0);

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_GEOWIKI_IDARTICLE, _idart);
        initialValues.put(KEY_GEOWIKI_NAME, _name);
        initialValues.put(KEY_GEOWIKI_LAT, _lat);
        initialValues.put(KEY_GEOWIKI_LNG, _lng);
        initialValues.put(KEY_GEOWIKI_RANK, _rank);
        initialValues.put(KEY_GEOWIKI_ABSTRACT, _abs);
        initialValues.put(KEY_GEOWIKI_URLIMAGE, _urlimage);
        initialValues.put(KEY_GEOWIKI_APPUSAGE, _appusage);
        initialValues.put(KEY_GEOWIKI_DISTANCE, _distance);
        
        retval = mDb.insert(DATABASE_TABLE_GEOWIKIFORUSE, null, initialValues);
        
        return retval;
    }
 
    /**
     * Empties the table but keeps it. Returns false only when the DELETE throws.
     */
    public boolean deleteAllGeowikisInServiceTable() {
    	
    	boolean crtl = true;
    	
    	try
        {
        	//Clear the table
            mDb.execSQL("DELETE FROM "+DATABASE_TABLE_GEOWIKIFORUSE+";");
        }
        catch(SQLException st)
        {
    		st.printStackTrace();
    		crtl = false;
        }
        
        return crtl;
    }
 
    /**
     * Return a Cursor over the GeoWiki of table geowikitouse with the given usage,
     * sorted by distance
     * 
     * @return Cursor over the matching GeoWiki
     */
    public Cursor fetchAllGeowikisInServiceTableWithAppusage(Integer appusage) {
    	// Returns null if the query throws.
    	Cursor retval = null;
        // The value is concatenated. A null appusage gives "appusage=null", which matches no rows.
        String where =  KEY_GEOWIKI_APPUSAGE + "=" + appusage; //Query select by usage
        // Ascending, and SQLite places rows with NULL distance first.
        String orderby = KEY_GEOWIKI_DISTANCE; //Sort by distance field
        	
        try 
        {
            retval = mDb.query(DATABASE_TABLE_GEOWIKIFORUSE, new String[] {KEY_GEOWIKI_IDARTICLE, KEY_GEOWIKI_NAME, KEY_GEOWIKI_ABSTRACT, KEY_GEOWIKI_URLIMAGE, KEY_GEOWIKI_DISTANCE, KEY_GEOWIKI_LAT, KEY_GEOWIKI_LNG}, where, null, null, null, orderby);
        }
        catch (SQLException e) 
        {
        	e.printStackTrace();
		}
        
        return retval;
    }
    
    public Cursor fetchAllGeowikisInServiceTable() {
    	
    	Cursor retval = null;
    	
        try 
        {
            retval = mDb.query(DATABASE_TABLE_GEOWIKIFORUSE, new String[] {KEY_GEOWIKI_IDARTICLE, KEY_GEOWIKI_NAME, KEY_GEOWIKI_ABSTRACT, KEY_GEOWIKI_URLIMAGE}, null, null, null, null, null);
        }
        catch (SQLException e) 
        {
        	e.printStackTrace();
		}
    	
        return retval;
    }
    
	/**
	 * Update the URL Image of GeoWiki
	 * 
	 * @param idart GeoWiki article ID to update
	 * @param urlimage new image url
	 * @param lang GeoWiki language
	 * @return the article id if updated, else the number of updated rows
	 */
	public Integer updateGeowikiUrlImage(Integer idart, String urlimage, String lang) 
	{
		// The read-back idarticle equals idart, so success returns idart, e.g. 42. A count is
		// returned only when the read-back finds no row. Note that idart 1 and a count of 1 look
		// alike.
		Integer retval = Integer.valueOf(0);
		// idart is concatenated and lang is bound.
		String strFilter = "idarticle=" + idart
                        + " AND lang=?";
	    
		ContentValues args = new ContentValues();
		
        String[] whereargs = {lang};
		
		args.put(KEY_GEOWIKI_URLIMAGE, urlimage);
		
		retval = mDb.update(DATABASE_TABLE_GEOWIKI, args, strFilter, whereargs);	
		
		if(retval>0)
		{
			//If update ok, return the article id
			Cursor ci = fetchUrlImagebyIdArtAndLang(idart, lang);
			
			if (ci != null) 
			{
				if( ci.moveToFirst() )
				{
					retval = Integer.valueOf( ci.getInt( ci.getColumnIndexOrThrow( KEY_GEOWIKI_IDARTICLE ) ) );
				}
				ci.close();
			}
		}
		
		return retval;
	}
	 
	/**
	 * Orders by |poslat - lat| + |poslng - lng| in degrees, using each row's stored poslat/poslng
	 * rather than its article lat/lng. Example: stored (51.50, -0.12) against (51.51, -0.10)
	 * scores 0.01 + 0.02 = 0.03. limit is appended as given, so it must be a number in text form.
	 * Returns null if the query throws.
	 */
	public Cursor fetchGeowikisByProximity(Double lat, Double lng, String limit, String lang) 
	{
		Cursor retval = null;

		String lats = String.valueOf(lat);
		String lngs = String.valueOf(lng);
		// Bound as text; the subtraction converts them to numbers.
		String[] args = new String[]{lats, lngs};
		
		try 
		{
			// quotes in lang are escaped for the SQL literal
			retval = mDb.rawQuery( "SELECT idarticle, name, lat, lng, rank, abs, urlimage, poslat, poslng, distance"
	        		+" FROM "+DATABASE_TABLE_GEOWIKI
	        		+" WHERE "+KEY_GEOWIKI_LANG+"='"+String.valueOf(lang).replace("'", "''")+"'"
	        		+" ORDER BY abs("+KEY_GEOWIKI_POSLAT+" - (?)) + abs("+KEY_GEOWIKI_POSLNG+" - (?))"
	        		+" LIMIT "+limit, args	);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return retval;
	    
	}
	
	/**
	 * Matches title and lang exactly, both bound. Returns null if the query throws.
	 */
	public Cursor fetchUrlImagebyNameAndLang(String title, String lang) 
	{
		Cursor retval = null;
		String[] args =  new String[]{title, lang};
		String where = KEY_GEOWIKI_NAME + "=? AND " + KEY_GEOWIKI_LANG + "=?";
		
		try 
		{
			retval = mDb.query(DATABASE_TABLE_GEOWIKI, new String[]{KEY_GEOWIKI_URLIMAGE, KEY_GEOWIKI_IDARTICLE}, where, args, null, null, null);
		}
		catch(SQLException e) 
		{
			e.printStackTrace();
		}
		
		return retval;
	}
	
	/**
	 * Return a Cursor over the GeoWiki with the given article id and language
	 * 
	 * @return Cursor over the matching GeoWiki
	 */
	public Cursor fetchUrlImagebyIdArtAndLang(Integer id, String lang) 
	{
		// A null id yields "idarticle=null", which matches nothing. A null lang becomes the text
		// 'null'.
		Cursor retval = null;
		// quotes in lang are escaped for the SQL literal
		String where = KEY_GEOWIKI_IDARTICLE + "=" + id + " AND " + KEY_GEOWIKI_LANG + "='" + String.valueOf(lang).replace("'", "''") + "'";
		
		Log.d("DisplayItemurlmimage", where);
		
		try 
		{
			retval = mDb.query(DATABASE_TABLE_GEOWIKI, new String[] {KEY_GEOWIKI_URLIMAGE, KEY_GEOWIKI_NAME, KEY_GEOWIKI_DISTANCE, KEY_GEOWIKI_RANK, KEY_GEOWIKI_IDARTICLE}, where, null, null, null, null);
		} 
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		
		return retval;
	}
	
	
	/**
	 * Empties geowiki but keeps the table. Returns false only when the DELETE throws.
	 */
	public boolean deleteAllGeowikis() 
	{
        boolean crtl = true;
        
        try
        {
        	//Clear the table
        	mDb.execSQL("DELETE FROM "+DATABASE_TABLE_GEOWIKI+";");
        }
        catch(SQLException st)
        {
    		st.printStackTrace();
    		crtl = false;
        }
        
        return crtl;
    } 

}
