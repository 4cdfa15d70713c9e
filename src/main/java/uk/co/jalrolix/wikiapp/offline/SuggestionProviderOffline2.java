/*
 * Serves search suggestions. query() takes the typed text from selectionArgs and looks up matching
 * article titles through a second provider, reached via the held ContentResolver. It returns them
 * as a MatrixCursor in the search framework's suggestion columns. An optional second selection
 * argument picks the lookup mode: "fulltext" (the default) runs populateListFromDB, which tries an
 * exact title, then a full-text prefix match, then per-word prefix matches, while any other value
 * runs the LIKE-based populateListFromDBLike. Insert, update, delete and getType do nothing, and
 * only the one-argument constructor assigns the resolver.
 */
package uk.co.jalrolix.wikiapp.offline;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SuggestionProviderOffline2 extends ContentProvider {

	private ContentResolver cr;
	private Context mCtx;
	/**
	 * Gates the trace line in query and the database-error log lines in both lookups.
	 */
	Boolean logs=true;
	String TAG="suggestions";
	
	public SuggestionProviderOffline2() {
	}

	public SuggestionProviderOffline2(ContentResolver cr) {
		this.cr = cr;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		mCtx=getContext();
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		String s = selectionArgs[0];
		String type ="fulltext";

		// selectionArgs[0] is the search text and [1], when present, the lookup mode; a missing
		// second element throws here and is only printed, leaving the mode at "fulltext".
		try{
			type=selectionArgs[1];
		}catch(Exception e){
			e.printStackTrace();
		}

		MatrixCursor cursor =null;
		// Null or blank text returns a null cursor rather than an empty one, so no suggestion rows
		// are produced.
		if ((s != null) && (s.trim().length() != 0)) {
			if (logs) {
				Log.e("trace s+++", s);
			}
			List<Item> lst = new ArrayList<Item>();
			final MatrixCursor cursorWords = new MatrixCursor(new String[] {
					BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
					SearchManager.SUGGEST_COLUMN_QUERY,
					SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA, });

			lst.clear();

			// Any exception from either lookup is only printed; since the list is filled in place,
			// rows gathered before the failure still reach the cursor.
			try {
				if (type.equals("fulltext")){
					populateListFromDB(s,lst);
				}
				else{
					populateListFromDBLike(s, lst);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			int i = 0;
			cursor = cursorWords;
			// Each row holds a running index as _ID, the title as display text, the article id as
			// the query value and the title again as intent extra data; titles A and B with ids 12
			// and 40 give rows (0, A, 12, A) and (1, B, 40, B).
			for (Item item : lst) {
				cursor.addRow(new String[] { (i++) + "", item.getName(),
						item.getId(), item.getName() });
			}

		}
		return cursor;
	}

	/**
	 * Pairs a title with its row id as read from the title provider; both are kept as strings.
	 */
	private class Item {
		private String name;
		private String id;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public void setId(String id2) {
			this.id = id2;
		}

	}

	/**
	 * Fills items in stages, in order: one exact title hit, then up to seven titles matching the
	 * text as a prefix, then up to two prefix hits per word, but only when that prefix query
	 * returns no rows and the text contains a space. Later stages skip titles already in the list.
	 * For "new york" the queries are title = "new york", then MATCH "new york*", and if that is
	 * empty MATCH "new*" and MATCH "york*".
	 */
	public void populateListFromDB(String searchText, List<Item> items) {
		String[] projections = { "title", "_id" };

		// Select with Full Match
		String selection = "title = ? LIMIT 1";
		// The row cap is written into the selection string itself, because the resolver query here
		// takes no separate limit argument.
		String[] selectionArgs = new String[] { searchText };

		Cursor cur = null;

		try {
			cur = cr.query(dBProvider_wikinews.CONTENT_URITITLE, projections,
					selection, selectionArgs, null);

			if (cur != null) {
				if (cur.moveToFirst()) {
					while (!cur.isAfterLast()) {
						String articleTitle = cur.getString(cur
								.getColumnIndexOrThrow("title"));
						String idtitle = cur.getString(cur
								.getColumnIndexOrThrow("_id"));
						// add to list
						if (articleTitle != "") {
							Item sugg = new Item();
							sugg.setName(articleTitle);
							sugg.setId(idtitle);
							items.add(sugg);
						}
						cur.moveToNext();
					}
				}
				cur.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			if(logs) Log.e("WikiDBHandler", "DB problem??");
		}

		// Select with Partial Match
		projections = new String[] { "title", "_id" };
		// The trailing * makes the last word a prefix term for the full-text MATCH operator, so
		// "lond" also finds titles with a word starting with "lond".
		String query = searchText + "*";
		selectionArgs = new String[] { query };
		selection = "title MATCH ?" + " LIMIT 7";

		try {
			cur = cr.query(dBProvider_wikinews.CONTENT_URITITLE, projections,
					selection, selectionArgs, null);

			if (cur != null) {
				if (cur.moveToFirst()) {
					while (!cur.isAfterLast()) {
						String articleTitle = cur.getString(cur
								.getColumnIndexOrThrow("title"));
						String idtitle = cur.getString(cur
								.getColumnIndexOrThrow("_id"));

						// add to list
						if (articleTitle != "") {
							Item sugg = new Item();
							sugg.setName(articleTitle);
							sugg.setId(idtitle);

							// The exact-match stage may already have added this title, so names
							// are checked before adding.
							if (!searchduplicates(items, sugg.getName())) {
								items.add(sugg);
							}
						}
						cur.moveToNext();
					}
				} else {
					// Search partial for each word
					if (searchText.contains(" ")) {

						String[] tok = searchText.split(" ");
						for (int i = 0; i < tok.length; i++) {
							// Repeated spaces split into empty tokens, which would otherwise
							// become a bare "*" query.
							if (tok[i].length() == 0) {
								continue;
							}
							query = tok[i] + "*";
							selectionArgs = new String[] { query };
							selection = "title MATCH ?" + " LIMIT 2";
							Cursor cur2 = cr.query(
									dBProvider_wikinews.CONTENT_URITITLE,
									projections, selection, selectionArgs, null);

							if (cur2 != null && cur2.moveToFirst()) {
								while (!cur2.isAfterLast()) {
									String articleTitle = cur2.getString(cur2
											.getColumnIndexOrThrow("title"));
									String idtitle = cur2.getString(cur2
											.getColumnIndexOrThrow("_id"));

									// add to list
									if (articleTitle != "") {
										Item sugg = new Item();
										sugg.setName(articleTitle);
										sugg.setId(idtitle);

										if (!searchduplicates(items,
												sugg.getName())) {
											items.add(sugg);
										}
									}
									cur2.moveToNext();
								}
							}
							cur2.close();
						}
					}

				}
				cur.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			if(logs) Log.e("WikiDBHandler", "DB problem??");
		}
	}

	/**
	 * Adds at most two titles beginning with the text, using LIKE with a trailing %, without
	 * duplicate checks; "Lon" becomes the pattern "Lon%".
	 */
	public void populateListFromDBLike(String theNodeText, List<Item> list) {

		String[] desiredColumns = { "title", "_id", };

		String whereClause = "title LIKE ?" + " LIMIT 2";

		String[] theSelectionArgs = new String[] { theNodeText + "%" };

		Cursor cur = null;

		try {

			cur = cr.query(dBProvider_wikinews.CONTENT_URITITLE, desiredColumns,
					whereClause, theSelectionArgs, null);

			if (cur != null) {
				if (cur.moveToFirst()) {
					while (!cur.isAfterLast()) {
						String articleTitle = cur
								.getString(cur.getColumnIndexOrThrow("title"));
						String idtitle = cur.getString(cur
								.getColumnIndexOrThrow("_id"));

						if (articleTitle != "") {

							Item sugg = new Item();
							sugg.setName(articleTitle);
							sugg.setId(idtitle);

							// add to list
							list.add(sugg);

						}

						cur.moveToNext();
					}
				}

				cur.close();

			}

		} catch (SQLException e) {
			e.printStackTrace();
			if(logs) Log.e("WikiDBHandler", "DB problem??");
		}

	}

	/**
	 * Returns true if any item has exactly this name, compared case-sensitively with equals; it
	 * scans the whole list even after a hit.
	 */
	private boolean searchduplicates(List<Item> items, String name) {
		boolean dupl = false;
		for (Item item : items) {
			if (item.getName().equals(name)) {
				dupl = true;
			}
		}
		return dupl;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
