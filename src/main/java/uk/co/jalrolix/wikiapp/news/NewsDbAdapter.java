package uk.co.jalrolix.wikiapp.news;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The newspapers database. newspaper holds the list shown to the user (mynews 1 = favourite,
 * rank 2 = added by the user), newspaperbk is the backup taken before a download or an update,
 * and newsupdate receives the rows of an update before doUpdateforCountry merges them.
 * The news server sends '#'-separated SQL statements that execSQL runs as they are: a country
 * list inserts into newspaper, an update into newsupdate, with the columns below.
 * A method used before open() opens the database; after close() the methods throw
 * IllegalStateException until open() is called again.
 */
public class NewsDbAdapter {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_URL = "url";
	public static final String KEY_URLNOMOB = "urlnomob";
	public static final String KEY_MOBILE = "mobile";
	public static final String KEY_COUNTRYISO = "countryiso";
	public static final String KEY_COUNTRY = "country";
	public static final String KEY_MYNEWS = "mynews";
	public static final String KEY_RANK = "rank";

	private static final String TAG = "NewsDbAdapter";
	private static final String DATABASE_NAME = "news";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_TABLE = "newspaper";
	private static final String DATABASE_TABLE_BK = "newspaperbk";
	private static final String DATABASE_TABLE_UPDATE = "newsupdate";

	private static final String COLUMNS = "name text not null, url text, urlnomob text, "
		+ "mobile integer default 0, countryiso text, country text, mynews integer default 0, "
		+ "rank integer default 1";
	private static final String COPY_COLUMNS =
		"name, url, urlnomob, mobile, countryiso, country, mynews, rank";

	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table " + DATABASE_TABLE + " (_id integer primary key autoincrement, " + COLUMNS + ");");
			db.execSQL("create table " + DATABASE_TABLE_BK + " (_id integer primary key, " + COLUMNS + ");");
			db.execSQL("create table " + DATABASE_TABLE_UPDATE + " (_id integer primary key autoincrement, " + COLUMNS + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_BK);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_UPDATE);
			onCreate(db);
		}
	}

	public NewsDbAdapter(Context ctx) {
		this.mCtx = ctx.getApplicationContext();
	}

	public NewsDbAdapter open() throws SQLException {
		if (mDbHelper == null)
			mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		if (mDbHelper != null)
			mDbHelper.close();
	}

	private SQLiteDatabase db() {
		if (mDb == null)
			open();
		if (!mDb.isOpen())
			throw new IllegalStateException("news database closed");
		return mDb;
	}

	/**
	 * Newspapers of the country whose name contains search ("" = all), by name.
	 */
	public Cursor fetchCountryNews(String iso, String search) {
		return db().query(DATABASE_TABLE,
				new String[] {KEY_ROWID, KEY_NAME, KEY_URL, KEY_MYNEWS, KEY_RANK},
				KEY_COUNTRYISO + " = ? AND " + KEY_NAME + " LIKE ?",
				new String[] {iso, "%" + search + "%"}, null, null, KEY_NAME + " COLLATE NOCASE");
	}

	public Cursor fetchCountryNewsNotPref(String iso) {
		return db().query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_NAME},
				KEY_COUNTRYISO + " = ? AND " + KEY_MYNEWS + " = 0",
				new String[] {iso}, null, null, null);
	}

	public Cursor fetchAllNews() {
		return db().query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_NAME},
				null, null, null, null, null);
	}

	/**
	 * The favourites, by name.
	 */
	public Cursor fetchPrefsNews() {
		return db().query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_NAME, KEY_URL},
				KEY_MYNEWS + " = 1", null, null, null, KEY_NAME + " COLLATE NOCASE");
	}

	/**
	 * One newspaper, already moved to its row.
	 */
	public Cursor fetchNews(long rowId) {
		Cursor c = db().query(DATABASE_TABLE,
				new String[] {KEY_ROWID, KEY_NAME, KEY_URL, KEY_URLNOMOB, KEY_MOBILE,
						KEY_COUNTRYISO, KEY_COUNTRY, KEY_MYNEWS, KEY_RANK},
				KEY_ROWID + " = ?", new String[] {String.valueOf(rowId)}, null, null, null);
		c.moveToFirst();
		return c;
	}

	/**
	 * One newspaper with its mynews and rank, already moved to its row.
	 */
	public Cursor fetchMyNews(long rowId) {
		Cursor c = db().query(DATABASE_TABLE,
				new String[] {KEY_ROWID, KEY_NAME, KEY_MYNEWS, KEY_RANK},
				KEY_ROWID + " = ?", new String[] {String.valueOf(rowId)}, null, null, null);
		c.moveToFirst();
		return c;
	}

	/**
	 * Sets mynews (1 = favourite, 0 = not).
	 */
	public boolean addprefs(long rowId, int mynews) {
		ContentValues args = new ContentValues();
		args.put(KEY_MYNEWS, mynews);
		return db().update(DATABASE_TABLE, args, KEY_ROWID + " = ?",
				new String[] {String.valueOf(rowId)}) > 0;
	}

	public boolean deleteNews(long rowId) {
		return db().delete(DATABASE_TABLE, KEY_ROWID + " = ?",
				new String[] {String.valueOf(rowId)}) > 0;
	}

	/**
	 * A newspaper added by the user. Returns the row id, -1 on failure.
	 */
	public long createNews(String name, String url, String countryIso, int mynews, String country,
			int rank, int mobile) {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, name);
		values.put(KEY_URL, url);
		values.put(KEY_COUNTRYISO, countryIso);
		values.put(KEY_MYNEWS, mynews);
		values.put(KEY_COUNTRY, country);
		values.put(KEY_RANK, rank);
		values.put(KEY_MOBILE, mobile);
		return db().insert(DATABASE_TABLE, null, values);
	}

	public boolean updateNews(long rowId, String name, String url, String countryIso, int mynews,
			int rank) {
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, name);
		args.put(KEY_URL, url);
		args.put(KEY_COUNTRYISO, countryIso);
		args.put(KEY_MYNEWS, mynews);
		args.put(KEY_RANK, rank);
		return db().update(DATABASE_TABLE, args, KEY_ROWID + " = ?",
				new String[] {String.valueOf(rowId)}) > 0;
	}

	/**
	 * Runs each statement sent by the news server; blank ones are skipped. Returns how many ran
	 * without error.
	 */
	public int execSQL(String[] stmts) {
		SQLiteDatabase db = db();
		int count = 0;
		db.beginTransaction();
		try {
			for (String stmt : stmts) {
				if (stmt.trim().length() == 0)
					continue;
				try {
					db.execSQL(stmt);
					count++;
				} catch (SQLException e) {
					Log.d(TAG, "statement failed: " + stmt);
					e.printStackTrace();
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		Log.d(TAG, "execSQL " + count + "/" + stmts.length);
		return count;
	}

	/**
	 * Copies newspaper into newspaperbk, replacing the previous backup.
	 */
	public boolean dobackup() {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			db.delete(DATABASE_TABLE_BK, null, null);
			db.execSQL("INSERT INTO " + DATABASE_TABLE_BK + " (_id, " + COPY_COLUMNS + ") SELECT _id, "
					+ COPY_COLUMNS + " FROM " + DATABASE_TABLE);
			db.setTransactionSuccessful();
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Puts the backup back into newspaper. False when there is no backup (newspaper is left as
	 * it is) or the copy failed.
	 */
	public boolean replaceNewspaperWithBackup() {
		SQLiteDatabase db = db();
		Cursor c = db.query(DATABASE_TABLE_BK, new String[] {KEY_ROWID}, null, null, null, null, null, "1");
		boolean hasBackup = c.moveToFirst();
		c.close();
		if (!hasBackup) {
			Log.d(TAG, "no backup to restore");
			return false;
		}
		db.beginTransaction();
		try {
			db.delete(DATABASE_TABLE, null, null);
			db.execSQL("INSERT INTO " + DATABASE_TABLE + " (_id, " + COPY_COLUMNS + ") SELECT _id, "
					+ COPY_COLUMNS + " FROM " + DATABASE_TABLE_BK);
			db.setTransactionSuccessful();
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			db.endTransaction();
		}
	}

	public boolean deleteNewspaperbk() {
		try {
			db().delete(DATABASE_TABLE_BK, null, null);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean deleteRowsNewsupdate() {
		try {
			db().delete(DATABASE_TABLE_UPDATE, null, null);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * After a download: removes the non-favourite rows that repeat another row of the same
	 * country (same name and url) that is a favourite or came first.
	 */
	public boolean RemoveDuplicateNotPref() {
		try {
			db().execSQL("DELETE FROM " + DATABASE_TABLE + " WHERE mynews = 0 AND EXISTS (SELECT 1 FROM "
					+ DATABASE_TABLE + " n2 WHERE n2.countryiso = " + DATABASE_TABLE + ".countryiso"
					+ " AND n2.name = " + DATABASE_TABLE + ".name AND n2.url = " + DATABASE_TABLE + ".url"
					+ " AND n2._id <> " + DATABASE_TABLE + "._id"
					+ " AND (n2.mynews = 1 OR n2._id < " + DATABASE_TABLE + "._id))");
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Merges the newsupdate rows of the country into newspaper: the non-favourite rows from the
	 * server are replaced, favourites from the server get the new url, urlnomob and mobile, and
	 * the user's own rows (rank 2) stay as they are. Returns the number of update rows applied,
	 * 0 when there were none or the merge failed.
	 */
	public int doUpdateforCountry(String iso) {
		SQLiteDatabase db = db();
		Cursor c = db.query(DATABASE_TABLE_UPDATE, new String[] {KEY_ROWID},
				KEY_COUNTRYISO + " = ?", new String[] {iso}, null, null, null);
		int count = c.getCount();
		c.close();
		if (count == 0)
			return 0;
		String u = DATABASE_TABLE_UPDATE;
		String n = DATABASE_TABLE;
		String sameRow = " FROM " + u + " WHERE " + u + ".countryiso = " + n + ".countryiso AND "
				+ u + ".name = " + n + ".name";
		db.beginTransaction();
		try {
			db.delete(n, "countryiso = ? AND mynews = 0 AND rank <> 2", new String[] {iso});
			db.execSQL("UPDATE " + n + " SET url = (SELECT " + u + ".url" + sameRow + "),"
					+ " urlnomob = (SELECT " + u + ".urlnomob" + sameRow + "),"
					+ " mobile = (SELECT " + u + ".mobile" + sameRow + ")"
					+ " WHERE countryiso = ? AND rank <> 2 AND EXISTS (SELECT 1" + sameRow + ")",
					new Object[] {iso});
			db.execSQL("INSERT INTO " + n + " (" + COPY_COLUMNS + ") SELECT name, url, urlnomob, mobile,"
					+ " countryiso, country, 0, rank FROM " + u + " WHERE countryiso = ? AND name NOT IN"
					+ " (SELECT name FROM " + n + " WHERE countryiso = ?)",
					new Object[] {iso, iso});
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
			count = 0;
		} finally {
			db.endTransaction();
		}
		Log.d(TAG, "update for " + iso + ": " + count);
		return count;
	}
}
