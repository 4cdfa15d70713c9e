/*
 * uriMatcher sorts incoming URIs into the whole list or one row of a single SQLite table. For a
 * row URI, whereWithId and argsWithId put an "_id = ?" condition in front of the caller's
 * selection, so query, update and delete touch at most that row. Every change calls notifyChange,
 * and query registers its cursor on the requested URI, so open lists hear about inserts, updates
 * and deletes.
 */
package uk.co.jalrolix.wikiapp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import uk.co.jalrolix.wikiapp.Wikipedia_cp.WikipediaColumns;

/**
 * The reading list: pages saved by ProvaWebview.savePage and listed by MyReadingListActivity.
 * Authority Wikipedia_cp.AUTHORITY, paths list and list/#. A row inserted without list_type is
 * a page saved locally (1).
 */
public class WikiEncyclopedia extends ContentProvider {

	private static final String TAG = "WikiEncyclopedia";
	private static final String DATABASE_NAME = "wikiencyclopedia";
	private static final int DATABASE_VERSION = 1;
	private static final String LIST_TABLE = "list";

	/**
	 * These are the match codes: LIST stands for the whole table and LIST_ID for one row given by
	 * its numeric id.
	 */
	private static final int LIST = 1;
	private static final int LIST_ID = 2;

	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(Wikipedia_cp.AUTHORITY, "list", LIST);
		uriMatcher.addURI(Wikipedia_cp.AUTHORITY, "list/#", LIST_ID);
	}

	private DatabaseHelper dbHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The column names come from WikipediaColumns, so this provider and its clients share
			// one set of names.
			db.execSQL("create table " + LIST_TABLE + " ("
					+ WikipediaColumns._ID + " integer primary key autoincrement, "
					+ WikipediaColumns.TITLE + " text, "
					+ WikipediaColumns.DOWNLOAD_TIME + " integer, "
					+ WikipediaColumns.MODIFIED_DATE + " integer, "
					+ WikipediaColumns.LOCATOR + " text, "
					+ WikipediaColumns.THUMBNAIL + " blob, "
					+ WikipediaColumns.ONLINE_URL + " text, "
					+ WikipediaColumns.TYPE + " integer default 1, "
					+ WikipediaColumns.WIKIORNEWS + " text);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
			// Any version change drops every saved page and recreates an empty table.
			db.execSQL("DROP TABLE IF EXISTS " + LIST_TABLE);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		// Only the helper is built here; the database file is opened, or created, on the first
		// getReadableDatabase or getWritableDatabase call.
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case LIST:
			// The dir type is for the whole list and the item type for a single row; any URI that
			// does not match throws.
			return "vnd.android.cursor.dir/vnd.jalrolix.wikiencyclopedia.list";
		case LIST_ID:
			return "vnd.android.cursor.item/vnd.jalrolix.wikiencyclopedia.list";
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(LIST_TABLE);
		switch (uriMatcher.match(uri)) {
		case LIST:
			break;
		case LIST_ID:
			// For example, list/7 with selection "title = ?" and args {"X"} becomes "_id = ? AND
			// (title = ?)" with args {"7", "X"}.
			selection = whereWithId(selection);
			selectionArgs = argsWithId(uri, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		if (TextUtils.isEmpty(sortOrder))
			sortOrder = WikipediaColumns.DEFAULT_SORT_ORDER;
		Cursor c = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs,
				null, null, sortOrder);
		// The cursor is registered on the requested URI, so a notifyChange on that URI or on a row
		// under it lets loaders requery.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Inserts are accepted only on the collection URI; a list/# URI throws.
		if (uriMatcher.match(uri) != LIST)
			throw new IllegalArgumentException("Unknown URI: " + uri);
		long rowId = dbHelper.getWritableDatabase().insert(LIST_TABLE, null, initialValues);
		// SQLiteDatabase.insert returns -1 on failure, so any non-positive id ends in the
		// SQLException below; on success the new row's URI is built on CONTENT_URI and observers
		// are notified of it.
		if (rowId > 0) {
			Uri rowUri = ContentUris.withAppendedId(WikipediaColumns.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(rowUri, null);
			Log.d(TAG, "saved " + rowUri);
			return rowUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case LIST:
			count = db.update(LIST_TABLE, values, selection, selectionArgs);
			break;
		case LIST_ID:
			count = db.update(LIST_TABLE, values, whereWithId(selection),
					argsWithId(uri, selectionArgs));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Observers are notified even when no row changed (count 0).
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case LIST:
			count = db.delete(LIST_TABLE, selection, selectionArgs);
			break;
		case LIST_ID:
			count = db.delete(LIST_TABLE, whereWithId(selection), argsWithId(uri, selectionArgs));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	private static String whereWithId(String selection) {
		// The caller's selection is wrapped in parentheses so that an OR inside it cannot widen
		// the match beyond the id.
		return WikipediaColumns._ID + " = ?"
				+ (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
	}

	/**
	 * The row id from the URI goes first, matching whereWithId.
	 */
	private static String[] argsWithId(Uri uri, String[] selectionArgs) {
		// A null selectionArgs counts as empty, so the result then holds just the id.
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		// The "#" pattern only matches a numeric last segment, so this is the row id as text,
		// bound to the first "?" in whereWithId.
		args[0] = uri.getLastPathSegment();
		for (int i = 0; i < n; i++)
			args[i + 1] = selectionArgs[i];
		return args;
	}
}
