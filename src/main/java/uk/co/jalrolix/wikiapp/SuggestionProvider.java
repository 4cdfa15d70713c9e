/*
 * Serves search suggestions from Wikipedia's opensearch API to the Android search framework
 * through a ContentProvider. query takes the typed text and refreshes the language with
 * detectLanguage. It then calls populateListFromXML, which fetches the JSON over HTTP, reads it
 * with decodeStream, strips the echoed term and splits the titles with decodeSuggestJSON into Item
 * objects. Each Item becomes one MatrixCursor row. On a connection failure the list instead holds
 * a single item named after the cancellation reason. The insert, update and delete methods change
 * nothing.
 */
package uk.co.jalrolix.wikiapp;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.jalrolix.tools.AsyncDBQuery;

public class SuggestionProvider extends ContentProvider{

	String TAG="suggestCINA";
	/**
	 * Milliseconds allowed for opening the connection; populateListFromXML also compares elapsed
	 * time against this value to decide whether a failed stream read counts as a timeout.
	 */
	int _connectionTimeout=2000;
	int _readTimeout=3000;
	/**
	 * Wikipedia subdomain used in the request URL; query overwrites it whenever a context is
	 * available.
	 */
	private String language = "en";
	
	@Override
	public int delete(Uri arg0, String arg1, String[] arg2) {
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
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {

		String s = selectionArgs[0];

		MatrixCursor mCursor = null;
      
      // A null or blank term yields a null cursor rather than an empty one.
      if (s==null || s.trim().length()==0) return null;
      Log.e("trace s+++",s);
      // Refreshing on every query means a changed "lang" preference takes effect on the next
      // keystroke.
      if (getContext() != null) setLanguage(detectLanguage());
      


         List<Item> lista=new ArrayList<Item>();;
         // The title fills both TEXT_1 and QUERY, so picking a row searches for that title; ICON_1
         // is empty and TEXT_2 stays null because this class never sets a description.
         final String[] columns = {
                 BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
                 SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_QUERY,
                 SearchManager.SUGGEST_COLUMN_TEXT_2
         };
         mCursor = new MatrixCursor(columns);
         lista.clear();
         // A failure in the fetch is swallowed, so the cursor still holds whatever items were
         // added before it.
         try {
        	 populateListFromXML(s,lista);
		} catch (Exception e) {
			e.printStackTrace();
		}
         int i=0;
         for (Item item : lista) {
        	 mCursor.addRow( new String[] { "" + (i++), item.getName(), "", item.getName(), item.getDesc() });
         }

         return mCursor;
          
	}

	@SuppressLint("NewApi")
	public void populateListFromXML(String term,List<Item> items){
		
		String request= String.format("http://%s.m.wikipedia.org/w/api.php?format=json&search=%s&action=opensearch&namespace=0&limit=15&redirects=resolve", getLanguage(),
					URLEncoder.encode(term));
		URL myURL = null;
		try{ myURL=new URL(request);
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		HttpURLConnection httpconn = null;
		InputStream inputstream=null;
		String cancellationReason = null;
		long startTime = System.currentTimeMillis();
		// open the connection and options
		try {
			httpconn = (HttpURLConnection) myURL.openConnection();
			httpconn.setRequestProperty( "User-Agent", "Mozilla/5.0 ( compatible ) " );
			httpconn.setRequestProperty( "Accept", "*/*");				
			httpconn.setConnectTimeout(this._connectionTimeout);
			httpconn.setReadTimeout(this._readTimeout);
		} catch (IOException e) {
			// could not open connection
			e.printStackTrace();
			cancellationReason = AsyncDBQuery.CANCEL_ERROR_OPENING_CONNECTION;
		}
		// get the input stream from the connection
		try {
			inputstream = httpconn.getInputStream();
		} catch (IOException e) {
			cancellationReason = AsyncDBQuery.CANCEL_NO_INPUTSTREAM;
			// check if read timeout setting worked
			if ((System.currentTimeMillis() - startTime) > this._connectionTimeout)
			{
				cancellationReason = AsyncDBQuery.CANCEL_NETWORK_TIMEOUT;
			}
			e.printStackTrace();
		}
		catch (Exception e) {
			cancellationReason = AsyncDBQuery.CANCEL_NO_INPUTSTREAM;
			// check if read timeout setting worked
			if ((System.currentTimeMillis() - startTime) > this._connectionTimeout)
			{
				cancellationReason = AsyncDBQuery.CANCEL_NETWORK_TIMEOUT;
			}
			e.printStackTrace();
		}
		String streamtostring=null;
		String post="]";
		// The body starts with the echoed term as a JSON string: ["term",[titles],...]. For example, with
		// term cat and body ["cat",["Cat","Catalonia"],["",""],["u1","u2"]], cutting the
		// ["cat", prefix and the final ] leaves ["Cat","Catalonia"],["",""],["u1","u2"].
		String pre="[\""+term+"\",";
		if (cancellationReason==null)
		{
			if (inputstream!=null)
			{
				streamtostring=decodeStream(inputstream);
				Log.d(TAG,streamtostring);
				
				Pattern p = Pattern.compile("\\[(.+?)\\]");
				// Matches a leading [" and an escaped JSON string up to the closing ",. For
				// example, ["c\"at", is fully consumed; if it doesn't match, the cut falls back to
				// the length of the raw term prefix.
				Matcher head = Pattern.compile("^\\[\"(?:[^\"\\\\]|\\\\.)*\",").matcher(streamtostring);
				int start = head.lookingAt() ? head.end() : pre.length();
				// matches() needs the whole remainder to be [ ... ]. The lazy group therefore
				// stretches from the first [ to the last ], and a body containing a line break
				// never matches because . excludes newlines.
				Matcher m = p.matcher( streamtostring.substring(start, streamtostring.length()-post.length()) );
				// groupCount reports the pattern's group count, which is always 1, not the number
				// of matches.
				Log.d(TAG,Integer.toString(m.groupCount()));


				if (m.matches())
				{
					Log.d(TAG,"Matches");
					String lista=m.group(1);
					Log.w("TAG", lista);
					
					String[] respose = decodeSuggestJSON(lista);
					if (respose.length>0)
					{
						for (int i = 0; i < respose.length; i++) {

							Item item = new Item();
							
							String s=respose[i];
							
							// turn \\uXXXX escapes into the characters they stand for
							Pattern pattern = Pattern.compile("\\\\u([a-fA-F0-9]{4})");
							Matcher matcher = pattern.matcher(s);
							String newstring;
							
							while (matcher.find()) {
								newstring = Character.toString((char) Integer.parseInt(matcher.group(1), 16));
								s = s.replace(matcher.group(0), newstring);
							}

								// Empty titles are skipped, and a trailing quote is trimmed before
								// the title is stored.
								if (s.length()!=0) {
								if (s.endsWith("\""))
									s=s.substring(0, s.length()-1);
									item.setName(s);
									items.add(item);
								}
						}
					}
				}
				else
					Log.d(TAG,"DOESN'T Match");

			}

		}
		else
		{
			Log.w(TAG,cancellationReason);
			// The failure path reports the cancellation reason to the user as a single suggestion
			// row.
			Item item = new Item();
			item.setName(cancellationReason);
			items.add(item);	
		}
		try {
			httpconn.disconnect();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	
	
	// collects the quoted strings of a JSON array, stopping at the first ']'
	public static String[] decodeSuggestJSON(String input) {
		ArrayList<String> risultato = new ArrayList<String>();
		boolean trovato = false;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i<input.length(); i++) {
			if (trovato && input.charAt(i) == '\\' && i + 1 < input.length()) {
				char next = input.charAt(++i);
				if (next != '"')
					sb.append('\\');
				sb.append(next);
			} else if (input.charAt(i) == "\"".charAt(0)) {
				if (trovato) {
					trovato = false;
					risultato.add(sb.toString());
					Log.d("SuggestionProvider","trovato " + sb.toString());
					sb.delete(0, sb.length());
				} else
					trovato = true;
			} else {
				if (input.charAt(i) == "]".charAt(0) )
					break;
				if (trovato)
					sb.append(input.charAt(i));
			}
		}
		// Empty input or input without quotes gives an empty array.
		String[] ret = new String[risultato.size()];
		for (int i = 0; i<risultato.size(); i++) {
			ret[i] = risultato.get(i);
		}
		return ret;
	}

	/**
	 * Holds one suggestion; this class only sets its name.
	 */
	private class Item {
		private String name;
		private String desc;	
		private String url;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}
	
	
    /** Set the language */
    public void setLanguage(String string) {
    	language = string;
	}
    
    /** Return the currently set language */
    public String getLanguage() {
    	return language;
	}


    
    /**
     * A device locale becomes the default only if R.array.language_url lists it, and a stored
     * "lang" preference overrides that default. "auto" maps to the raw locale even when it isn't
     * listed, and any exception leaves "en". For example, locale "fr" with no preference gives
     * "fr".
     */
    private String detectLanguage() {
		String lang = "en";
		try {

	    	SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(getContext());
	        
			
	        String locale = Locale.getDefault().getLanguage();
	        String defaultlang = "en";
	        
	        List<String> LanguageList = Arrays.asList(getContext().getResources().getStringArray(R.array.language_url));
	        if (LanguageList.contains(locale))
	        	defaultlang = locale;
	        
	        lang = setting.getString("lang", defaultlang);
	        if ("auto".equals(lang)) {
	        	lang=locale;
	        }
	        
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lang;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
	
	
	
	/**
	 * Decodes UTF-8 in 1024-char chunks and closes the stream in the finally block. A read error
	 * returns the text read so far, and a null stream returns null.
	 */
	private String decodeStream(InputStream myinput) {

		String streamtostring=null;
		if (myinput != null) {
		    Writer writer = new StringWriter();

		    char[] buffer = new char[1024];
		    try{
		        Reader reader = null;
		        try {
					reader=new BufferedReader(new InputStreamReader(myinput, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
		        int n;
		        try {
					while ((n = reader.read(buffer)) != -1) {
					    writer.write(buffer, 0, n);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

		    } finally {
		        try {
		        	myinput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		      }
		    streamtostring = writer.toString();
		}		
		return(streamtostring);
	}	
	
}
