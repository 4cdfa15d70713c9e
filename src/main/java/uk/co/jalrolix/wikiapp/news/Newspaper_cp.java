package uk.co.jalrolix.wikiapp.news;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Constants for the news content provider: authority, list URI, sort order and column names.
 */
public class Newspaper_cp {

	private Newspaper_cp() {}

	/**
	 * Must match the authority declared for the provider, or resolving CONTENT_URI fails.
	 */
	public static final String AUTHORITY = "uk.co.wikiapps.news.newsprovider";

	    /**
	     * Inherits _ID and _COUNT from BaseColumns. DEFAULT_SORT_ORDER lists the newest downloads
	     * first.
	     */
	    public static final class NewsColumns implements BaseColumns {
	        // This class cannot be instantiated
	        private NewsColumns() {}

	        /**
	         * The content:// style URL for this table
	         */
	        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/list");

	        /**
	         * The default sort order for this table
	         */
	        public static final String DEFAULT_SORT_ORDER = "download_time DESC";

	        /**
	         * The URL of the web page
	         */
	        public static final String ONLINE_URL = "online_url";

	        /**
	         * The download time
	         */
	        public static final String DOWNLOAD_TIME = "download_time";
	        
	        /**
	         * The list type
	         */
	        public static final String TYPE = "list_type";
	        /**
	         * The title of the web page
	         */
	        public static final String TITLE = "title";
	        /**
	         * The locator of the local file
	         */
	        public static final String LOCATOR = "locator";
	        /**
	         * thumbnail
	         */
	        public static final String THUMBNAIL = "thumbnail";
	        /**
	         * The modification date
	         */
	        public static final String MODIFIED_DATE = "modified";
	        /**
	         * The app the entry belongs to
	         */
	        public static final String WIKIORNEWS = "app";
    }
}
