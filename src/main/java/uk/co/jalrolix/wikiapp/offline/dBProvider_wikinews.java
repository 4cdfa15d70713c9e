/*
 * Exposes an offline wiki SQLite database on external storage through a content provider, routing
 * each content URI to a table or a page–text join. The static UriMatcher turns every incoming URI
 * into an integer code, and delete, getType, insert, query and update each switch on that code,
 * throwing for URIs they do not handle. onCreate opens a single writable connection through the
 * nested helper, and every operation shares it; resetDatabase can later swap it for another file.
 * setDbVersion and GetDbVersion read and write the version row by calling this provider's own
 * update and query.
 */
package uk.co.jalrolix.wikiapp.offline;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Locale;

/**
 * Each public URI below shares the authority registered in the static block; the matcher only
 * resolves a URI whose authority and path agree with those entries.
 */
public class dBProvider_wikinews extends ContentProvider {

	public static final Uri CONTENT_URITITLE = 
			Uri.parse("content://uk.co.jalrolix.wikiapp.offline.dBProvider_wikinews/title");
	
	public static final Uri CONTENT_URIARTICLE = 
			Uri.parse("content://uk.co.jalrolix.wikiapp.offline.dBProvider_wikinews/article");
	
	public static final Uri CONTENT_URIJOIN = 
			Uri.parse("content://uk.co.jalrolix.wikiapp.offline.dBProvider_wikinews/join");
	
	public static final Uri CONTENT_URIHISTORY = 
			Uri.parse("content://uk.co.jalrolix.wikiapp.offline.dBProvider_wikinews/history");
	
	public static final Uri CONTENT_URIDBVERSION = 
			Uri.parse("content://uk.co.jalrolix.wikiapp.offline.dBProvider_wikinews/dbversion");
	
	
	public static final Uri CONTENT_URIGEO = 
			Uri.parse("content://uk.co.jalrolix.wikiapp.offline.dBProvider_wikinews/geo");

	// ////// CONSTANTE DEL DATABASE HELP

	private static final String TAG = "dbProvider";
	/**
	 * Not used by the helper: onCreate and resetDatabase pass their own file paths instead.
	 */
	private static final String DATABASE_NAME = "wiki_ranking_it.sqlite";
	/**
	 * Passed to SQLiteOpenHelper, which runs onUpgrade when an opened file records a lower schema
	 * version; onUpgrade here only logs, so the file is left unchanged.
	 */
	private static final int DATABASE_VERSION = 2;
	public static final String PAGE_TABLE = "page";
	public static final String PAGE_KEY_ID = "_id";
	public static final String PAGE_KEY_TITLE = "title";
	public static final String PAGE_KEY_ROWID = "rowid";

	public static final String TEXT_TABLE = "text";
	public static final String TEXT_KEY_ID = "_id";
	public static final String TEXT_KEY_TEXT = "text";
	
	public static final String HISTORY_TABLE = "history";
	public static final String HISTORY_KEY_ID = "_id";
	public static final String HISTORY_KEY_IDVISITED = "id_visit";

	public static final String DBVERSION_TABLE = "dbversion";
	public static final String DBVERSION_KEY_VERSION = "version";
	
	public static final String GEO_TABLE = "geo";
	public static final String GEO_KEY_ID = "_id";
	public static final String GEO_KEY_LATITUDE = "lat";
	public static final String GEO_KEY_LONGITUDE = "long";
	

	/**
	 * The integers from here to GEO are UriMatcher codes, not schema versions; each must stay
	 * distinct or two routes would collide in every switch.
	 */
	private static final int DBVERSION = 7;
	private static final int HISTORY = 6;
	private static final int JOIN = 5;
	private static final int TEXTALL = 3;
	private static final int TEXTBYID = 4;
	private static final int TITLEALL = 1;
	private static final int TITLE = 2;
	private static final int GEO = 8;

	/**
	 * Connection shared by all CRUD methods. It stays null when onCreate fails to open the file,
	 * and resetDatabase replaces it.
	 */
	private SQLiteDatabase wiki_lite;
	dbWikiHelper dbHelper;

	private static final UriMatcher uriMatcher;

	/**
	 * Opens an existing database file by path; onCreate is empty, so no tables are created here
	 * and the schema must already be present in the file.
	 */
	public static class dbWikiHelper extends SQLiteOpenHelper {
		private SQLiteDatabase myDataBase;

		public dbWikiHelper(Context context, String dbpath) {
			super(context, dbpath, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("Content provider database", "Upgrading database from version " + oldVersion
					+ " to " + newVersion + ", which will destroy all old data");

		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		// Only the history table accepts deletes; any other URI is rejected.
		switch (uriMatcher.match(uri)) {
		case HISTORY:
			count = wiki_lite.delete(HISTORY_TABLE, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// TEXTBYID is the only code reported as a single item; every other route reports a
		// directory of rows.
		switch (uriMatcher.match(uri)) {
		case TITLEALL:
			return "vnd.android.cursor.dir/vnd.exelentia.provider.wikioffline";
		case TITLE:
			return "vnd.android.cursor.dir/vnd.exelentia.provider.wikioffline";
		case TEXTALL:
			return "vnd.android.cursor.dir/vnd.exelentia.provider.wikioffline";
		case TEXTBYID:
			return "vnd.android.cursor.item/vnd.exelentia.provider.wikioffline";
		case HISTORY:
			return "vnd.android.cursor.dir/vnd.exelentia.provider.wikioffline";
		case JOIN:
			return "vnd.android.cursor.dir/vnd.exelentia.provider.wikioffline";
		case DBVERSION:
            return "vnd.android.cursor.dir/vnd.exelentia.provider.wikioffline";
		case GEO:
            return "vnd.android.cursor.dir/vnd.exelentia.provider.wikioffline";
		default:
			throw new IllegalArgumentException("Uri non supportato:" + uri);
		}
	}

	@Override
	public Uri insert(Uri _uri, ContentValues _initialValues) {
		switch (uriMatcher.match(_uri)) {
		case TITLEALL:
            // SQLiteDatabase.insert returns -1 on failure, so the check below treats any
            // non-positive id as a failed insert.
            long rowID = wiki_lite.insert(PAGE_TABLE, "", _initialValues);

            if (rowID > 0) {
                Uri uri = ContentUris.withAppendedId(CONTENT_URITITLE, rowID);
                getContext().getContentResolver().notifyChange(uri, null);
                return uri;
            }
            break;
		case TEXTALL:
            long rowIDtext = wiki_lite.insert(TEXT_TABLE, "", _initialValues);
            if (rowIDtext > 0) {
                Uri uri = ContentUris.withAppendedId(CONTENT_URIARTICLE, rowIDtext);
                getContext().getContentResolver().notifyChange(uri, null);
                return uri;
            }
            break;
		case HISTORY:
            long rowIDhist = wiki_lite.insert(HISTORY_TABLE, "", _initialValues);
            if (rowIDhist > 0) {
                Uri uri = ContentUris.withAppendedId(CONTENT_URIHISTORY, rowIDhist);
                getContext().getContentResolver().notifyChange(uri, null);
                return uri;
            }
            break;
		case GEO:
            long rowIDgeo = wiki_lite.insert(GEO_TABLE, "", _initialValues);
            if (rowIDgeo > 0) {
                Uri uri = ContentUris.withAppendedId(CONTENT_URIGEO, rowIDgeo);
                getContext().getContentResolver().notifyChange(uri, null);
                return uri;
            }
            break;
		}
		// Reached on a failed insert and on any URI without an insert case (title/#, article/#,
		// join, dbversion), so those all surface as SQLException.
		throw new SQLException("Failed to insert row into " + _uri);
	}

	@Override
	public boolean onCreate() {
        String dbPath = "";
        // The database lives in a WikiApp folder on external storage; if that storage cannot be
        // written, dbPath keeps its initial value.
        File sdcard = Environment.getExternalStorageDirectory();
        String dir = sdcard.getAbsolutePath() + "/WikiApp/";
        if (sdcard != null) {
            if (sdcard.canWrite())
                dbPath = dir + "fake.sqlite";
        }

        dbHelper = new dbWikiHelper(getContext(), dbPath);
        try {
            if (dbHelper != null)
                wiki_lite = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            wiki_lite = null;
        }
        // Returning false reports to Android that the provider failed to load.
        return (wiki_lite == null) ? false : true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) throws SQLiteException {
		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		Cursor c = null;
		String where = null;
		switch (uriMatcher.match(uri)) {
		case TITLEALL:
			c = wiki_lite.query(PAGE_TABLE, projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case TITLE:
			sqlBuilder.setTables(PAGE_TABLE);
			where = "title MATCH '" + uri.getLastPathSegment() + "'";
			sqlBuilder.appendWhere(where);
			c = sqlBuilder.query(wiki_lite, projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case TEXTALL:
			sqlBuilder.setTables(TEXT_TABLE);
			c = sqlBuilder.query(wiki_lite, projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case TEXTBYID:
			sqlBuilder.setTables(TEXT_TABLE);
			if (uriMatcher.match(uri) == TEXTBYID)
				where = PAGE_KEY_ID + " = " + uri.getLastPathSegment();
			sqlBuilder.appendWhere(where);
			c = sqlBuilder.query(wiki_lite, projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case JOIN:
			// Pairs each page with its text by equal _id values, so projections may need
			// table-qualified names where both tables share a column.
			sqlBuilder.setTables(PAGE_TABLE + " JOIN " + TEXT_TABLE + " ON ("
					+ PAGE_TABLE + "." + PAGE_KEY_ID + " = " + TEXT_TABLE
					+ "." + TEXT_KEY_ID + ")");
			c = sqlBuilder.query(wiki_lite, projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case HISTORY:
			sqlBuilder.setTables(HISTORY_TABLE);
			c = sqlBuilder.query(wiki_lite, projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case DBVERSION:
			sqlBuilder.setTables(DBVERSION_TABLE);
			c = sqlBuilder.query(wiki_lite, projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case GEO:
			sqlBuilder.setTables(GEO_TABLE);
			c = sqlBuilder.query(wiki_lite, projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		default:
			throw new IllegalArgumentException("Uri non supportato:" + uri);
		}
		// Registering the URI lets the returned cursor be told of later notifyChange calls on that
		// URI from insert, update or delete. Every non-default case assigns c before this line.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;
		switch (uriMatcher.match(uri)) {
		case TEXTALL:
			count = wiki_lite.update(TEXT_TABLE, values, selection, selectionArgs);
			break;
		case DBVERSION:
			count = wiki_lite.update(DBVERSION_TABLE, values, selection, selectionArgs);
			break;
		case GEO:
			count = wiki_lite.update(GEO_TABLE, values, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Uri non supportato:" + uri);
		}
		// Observers are notified even when no row changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	
	static {
		// NO_MATCH makes unregistered URIs return -1, which falls to each method's default branch;
		// the # wildcard accepts only a numeric path segment.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(
				"uk.co.jalrolix.wikiapp.offline.dBProvider_wikinews", "title",
				TITLEALL);
		uriMatcher.addURI(
				"uk.co.jalrolix.wikiapp.offline.dBProvider_wikinews", "title/#",
				TITLE);
		uriMatcher.addURI(
				"uk.co.jalrolix.wikiapp.offline.dBProvider_wikinews", "article",
				TEXTALL);
		uriMatcher.addURI(
				"uk.co.jalrolix.wikiapp.offline.dBProvider_wikinews", "article/#",
				TEXTBYID);
		uriMatcher.addURI(
				"uk.co.jalrolix.wikiapp.offline.dBProvider_wikinews", "join",
				JOIN);
		uriMatcher.addURI(
				"uk.co.jalrolix.wikiapp.offline.dBProvider_wikinews", "history",
				HISTORY);
		uriMatcher.addURI(
				"uk.co.jalrolix.wikiapp.offline.dBProvider_wikinews", "dbversion",
				DBVERSION);
		uriMatcher.addURI(
				"uk.co.jalrolix.wikiapp.offline.dBProvider_wikinews", "geo",
				GEO);
	}

	/**
	 * Builds a path to wiki_basic_<device language>.sqlite in the WikiApp folder. If that file is
	 * missing, it uses wiki_basic_en.sqlite only when both it and fake.sqlite exist, and
	 * fake.sqlite otherwise; for example, with only fake.sqlite present the result is fake.sqlite.
	 */
	private String getDbPath() {
		String dbPath = "";
		File sdcard = Environment.getExternalStorageDirectory();
		String dir = sdcard.getAbsolutePath() + "/WikiApp";
		if (sdcard != null) {
			if (sdcard.canWrite()) {
                String dblang = Locale.getDefault().getLanguage();
                boolean ok = false;
                String[] langarray = {"en", "de", "fr", "it"};
                for (int x = 0; x < langarray.length; x++) {
                    String test_path = String.format("%s/wiki_basic_%s.sqlite", dir, dblang);
                    File test_file = new File(test_path);
                    if (test_file.exists()) {
                        ok = true;
                        dbPath = test_path;
                        break;
                    }
                }
                if (!ok) {
                    String fakepath = sdcard.getAbsolutePath() + "/WikiApp/" + "fake.sqlite";
                    String enpath = sdcard.getAbsolutePath() + "/WikiApp/" + "wiki_basic_en.sqlite";
                    File fakedb = new File(fakepath);
                    File endb = new File(enpath);
                    if (fakedb.exists()) {
                        if (!endb.exists())
                            dbPath = fakepath;
                        else
                            dbPath = enpath;
                    } else {
                        dbPath = fakepath;
                    }
                }
			} else
				dbPath = sdcard.getAbsolutePath() + "/WikiApp/" + "fake.sqlite";
		}
		return dbPath;
	}

	/**
	 * Closes the current helper and reopens the provider on another file in the WikiApp folder,
	 * named by dbpath. It returns false and keeps the old connection if storage cannot be written;
	 * getWritableDatabase may still throw if the new file cannot be opened.
	 */
	public boolean resetDatabase(String dbpath) throws SQLException {
		boolean retval = false;
		File sdcard = Environment.getExternalStorageDirectory();
		if (sdcard != null) {
			if (sdcard.canWrite()) {
				dbHelper.close();
				String dbPathcompl = sdcard.getAbsolutePath() + "/WikiApp/" + dbpath;

				dbHelper = new dbWikiHelper(getContext(), dbPathcompl);

				if (dbHelper == null)
					throw new SQLException("dbHelper null");
				wiki_lite = dbHelper.getWritableDatabase();
				retval = true;
			}
		}
		return retval;
	}

	public Integer setDbVersion(Integer version) {
		Integer count = 0;
		ContentValues values = new ContentValues();
		values.put(DBVERSION_KEY_VERSION, version);
		// Only rows whose version is currently 2 are rewritten, so after one successful call a
		// second call matches no rows.
		final String selection = "version=2";
		try {
			// Goes through this provider's own update, so observers of the dbversion URI are
			// notified; any exception is printed and the method returns 0.
			count = update(CONTENT_URIDBVERSION, values, selection, null);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return count;
	}
	
	public Integer GetDbVersion() {
		// Default returned when the table is empty, unreadable or lacks a version column.
		Integer retval = 1;
		Cursor c = null;
		try {
			c = query(dBProvider_wikinews.CONTENT_URIDBVERSION, null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					// Only the first row is read; any further version rows are ignored.
					retval = c.getInt(c.getColumnIndexOrThrow((dBProvider_wikinews.DBVERSION_KEY_VERSION)));
				}
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed on every path, including after an exception.
			if (c != null)
				c.close();
		}
		return retval;
	}
	
	
}
