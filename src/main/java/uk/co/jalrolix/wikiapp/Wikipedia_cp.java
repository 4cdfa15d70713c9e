/*
 * Holds the content provider authority plus the column names and default sort order of its
 * saved-list table, for use with ContentResolver calls. Neither class can be instantiated.
 */
package uk.co.jalrolix.wikiapp;

import android.net.Uri;
import android.provider.BaseColumns;

public class Wikipedia_cp {


	private Wikipedia_cp() {}
	
	public static final String AUTHORITY = "uk.co.jalrolix.wikiapp.WikiEncyclopedia";
	public static final class WikipediaColumns	implements BaseColumns {
		
		private WikipediaColumns() {}
		
		/**
		 * Rows are addressed under the /list path of the authority.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/list");
		public static final String WIKIORNEWS = "app";
		public static final String TITLE = "title";
		public static final String LOCATOR = "locator"; //url string for webview
		public static final String TYPE = "list_type"; // savelocally, savereading, saveonline
		public static final String DOWNLOAD_TIME = "download_time";
		public static final String MODIFIED_DATE = "modified";
		public static final String THUMBNAIL = "thumbnail";
		public static final String ONLINE_URL = "online_url";
		
		/**
		 * Sorts by download time, newest first.
		 */
		public static final String DEFAULT_SORT_ORDER = DOWNLOAD_TIME + " DESC";
		
	}
}
