package uk.co.jalrolix.wikiapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * SQLite cache of random articles (intro HTML per language), filled by
 * RandomArticleUpdaterIntentService, plus the back-stack of articles opened in mobileview.
 * Every method opens the database when it is not open, so open() is optional and a closed
 * handler opens again on its next use.
 */
public class RandomArticleDBHanlder {

	public static final String KEY_ID = "_id";
	public static final String KEY_LANG = "ra_lang";
	public static final String KEY_PAGEID = "ra_pageid";
	public static final String KEY_TITLE = "ra_title";
	public static final String KEY_SNIPPET = "ra_snippet";

	public static final String KEY_BACK_TITLE = "title";
	public static final String KEY_BACK_LANG = "lang";

	private static final String TAG = "RandomArticleDB";
	private static final String DATABASE_NAME = "randomarticle";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_TABLE_RANDOM = "randomarticle";
	private static final String DATABASE_TABLE_BACK = "back";

	private static final String DATABASE_CREATE_RANDOM =
		"create table randomarticle (_id integer primary key autoincrement, ra_lang text not null, "
		+ "ra_pageid text not null, ra_title text, ra_snippet text, unique (ra_lang, ra_pageid));";
	private static final String DATABASE_CREATE_BACK =
		"create table back (_id integer primary key autoincrement, title text, lang text);";

	/**
	 * Number of cached articles per language the updater service tries to keep.
	 */
	public int RAMINIMUM = 15;

	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE_RANDOM);
			db.execSQL(DATABASE_CREATE_BACK);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_RANDOM);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_BACK);
			onCreate(db);
		}
	}

	public RandomArticleDBHanlder(Context ctx) {
		this.mCtx = ctx.getApplicationContext();
	}

	public RandomArticleDBHanlder open() throws SQLException {
		if (mDbHelper == null)
			mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		if (mDbHelper != null)
			mDbHelper.close();
		mDb = null;
	}

	private SQLiteDatabase db() throws SQLException {
		if (mDb == null || !mDb.isOpen())
			open();
		return mDb;
	}

	public int getCount(String lang) {
		Cursor c = db().query(DATABASE_TABLE_RANDOM, new String[] {KEY_ID},
				KEY_LANG + " = ?", new String[] {lang}, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * The oldest cached article of the language: _id, ra_pageid, ra_title, ra_snippet. Empty when
	 * none is cached.
	 */
	public Cursor fetchRandomArticle(String lang) throws SQLException {
		return db().query(DATABASE_TABLE_RANDOM,
				new String[] {KEY_ID, KEY_PAGEID, KEY_TITLE, KEY_SNIPPET},
				KEY_LANG + " = ?", new String[] {lang}, null, null, KEY_ID + " ASC", "1");
	}

	public boolean deleteRandomArticleEntry(long rowId) {
		return db().delete(DATABASE_TABLE_RANDOM, KEY_ID + " = ?",
				new String[] {String.valueOf(rowId)}) > 0;
	}

	/**
	 * Returns the new row id, or -1 when the row could not be inserted (also when the page is
	 * already cached for that language).
	 */
	public long insertRandomArticleDb(String lang, String pageid, String title, String intro) {
		ContentValues values = new ContentValues();
		values.put(KEY_LANG, lang);
		values.put(KEY_PAGEID, pageid);
		values.put(KEY_TITLE, title);
		values.put(KEY_SNIPPET, intro);
		long id = db().insert(DATABASE_TABLE_RANDOM, null, values);
		Log.d(TAG, "insert " + lang + " " + pageid + " -> " + id);
		return id;
	}

	public void clearMobileviewHistory() {
		db().delete(DATABASE_TABLE_BACK, null, null);
	}

	/**
	 * Pushes the article being opened; ProvaWebview does it at every page start that is not a Back.
	 */
	public long insertArticleForBack(String title, String lang) {
		ContentValues values = new ContentValues();
		values.put(KEY_BACK_TITLE, title);
		values.put(KEY_BACK_LANG, lang);
		return db().insert(DATABASE_TABLE_BACK, null, values);
	}

	/**
	 * Back: the newest row is the page on screen, so it is removed, and the row before it is
	 * returned (column 0 _id, 1 title, 2 lang) and stays as the page on screen. Empty when there
	 * is nothing to go back to.
	 */
	public Cursor fetchArticleForBack() {
		SQLiteDatabase db = db();
		db.delete(DATABASE_TABLE_BACK, KEY_ID + " = (SELECT MAX(" + KEY_ID + ") FROM "
				+ DATABASE_TABLE_BACK + ")", null);
		return db.query(DATABASE_TABLE_BACK, new String[] {KEY_ID, KEY_BACK_TITLE, KEY_BACK_LANG},
				null, null, null, null, KEY_ID + " DESC", "1");
	}
}
