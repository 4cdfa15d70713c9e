/*
 * Serves search suggestions from Wikitravel's opensearch API through the same ContentProvider
 * pattern as the Wikipedia provider. query refreshes the language, then populateListFromXML opens
 * the URL stream, reads it with decodeStream, cuts the echoed term and reuses
 * SuggestionProvider.decodeSuggestJSON to split the titles. Each title becomes an Item: its name
 * is the unescaped title, its desc is the raw title and its url is the language code. query shows
 * the name as text and query, and the desc as the second line. If the body has an unexpected
 * shape, two fixed items are added; if the stream can't be opened, the cursor is empty.
 */
package uk.co.jalrolix.wikiapp;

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
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class SuggestionProviderWikitravel extends ContentProvider{

	String TAG="suggest Wikitravel";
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
   
      // A null or blank term yields a null cursor.
      if (s==null || s.trim().length()==0) return null;
      Log.e("trace s+++",s);
      


         List<Item> lista=new ArrayList<Item>();;
         final String[] columns = {
                 BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
                 SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_QUERY,
                 SearchManager.SUGGEST_COLUMN_TEXT_2
         };
         mCursor = new MatrixCursor(columns);
         lista.clear();
         try {
        	 // detectLanguage catches nothing itself, so an exception there skips the fetch and
        	 // returns an empty cursor.
        	 if (getContext() != null) setLanguage(detectLanguage());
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

	public void populateListFromXML(String term,List<Item> items){
		String request= String.format("http://wikitravel.org/wiki/%s/api.php?action=opensearch&search=%s", getLanguage(),URLEncoder.encode(term));
		Log.d(TAG,request);
		URL myURL = null;
		try{ myURL=new URL(request);
	    }
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	  	DocumentBuilder builder;
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		boolean checkopenstream=true;
		InputStream inputstream=null;
	    try{inputstream = myURL.openStream();
	    	}
	    catch (IOException e) {
	    	e.printStackTrace();
	    	checkopenstream=false;
	    	}
		String streamtostring=null;
		// Prefix and suffix stripping; the prefix length is taken from the echoed term as sent by
		// the server, falling back to the unescaped term.
		String pre="[\""+term+"\",";
		String post="]";
		if (checkopenstream)
		{
			streamtostring=decodeStream(inputstream);
			Log.d(TAG,streamtostring);
			
			Pattern p = Pattern.compile("\\[(.+?)\\]");
			Matcher head = Pattern.compile("^\\[\"(?:[^\"\\\\]|\\\\.)*\",").matcher(streamtostring);
			// The pattern is anchored with ^, so find() only succeeds at the start of the body;
			// otherwise the raw term prefix length is used.
			int start = head.find() ? head.end() : pre.length();
			Matcher m = p.matcher( streamtostring.substring(start, streamtostring.length()-post.length()) );
			Log.d(TAG,Integer.toString(m.groupCount()));


			// The whole remainder must be [ ... ]; the group spans from the first [ to the last ].
			if (m.matches())
			{
				Log.d(TAG,"Matches");
				String lista=m.group(1);
				Log.w("TAG", lista);
				String[] respose = SuggestionProvider.decodeSuggestJSON(lista);
				if (respose.length>0)
				{
					for (int i = 0; i < respose.length; i++) {
						
						String s=getLanguage();
						String r=respose[i];
						
						// turn \\uXXXX escapes into the characters they stand for
						Pattern pattern = Pattern.compile("\\\\u([a-fA-F0-9]{4})");
						Matcher matcher = pattern.matcher(r);
						String newstring;
						while (matcher.find()) {
								newstring = Character.toString((char) Integer.parseInt(matcher.group(1), 16));
								r = r.replace(matcher.group(0), newstring);
							}
						
						// query passes a fresh list, so index i always equals the list size and
						// the items are appended in order. The desc keeps the raw escapes, and the
						// language code fills url.
						items.add(i,new Item(r,respose[i],s));
						
					}
				}
			}
			else
			{
				Log.d(TAG,"DOESN'T Match");
				// These two fixed items are added whenever the body doesn't match the expected
				// shape.
				items.add(new Item("prova0", "prova", "prova"));
				items.add(new Item("prova1", "prova", "prova"));;
			}

		}
	}
	
	
	
	
	
	/**
	 * Decodes UTF-8 in 1024-char chunks and closes the stream; a read error returns the text read
	 * so far.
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
	
	
	
    /** Set the language */
    public void setLanguage(String string) {
    	language = string;
	}
    
    /** Return the currently set language */
    public String getLanguage() {
    	return language;
	}
	
	/**
	 * Unlike the Wikipedia provider, the preference defaults to "auto" and "auto" maps to the
	 * filtered default. A locale such as "xx" that isn't in language_url therefore gives "en", not
	 * "xx".
	 */
	private String detectLanguage() {
        String defaultlang = "en";
        String locale = Locale.getDefault().getLanguage();
        String[] mioarray=getContext().getResources().getStringArray(R.array.language_url);
        
        if (Arrays.asList(mioarray).contains(locale))
        	defaultlang = locale;
        
        SharedPreferences sharedpreferences=PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        String lang=sharedpreferences.getString("lang", "auto");
        if ((lang.equals("auto"))) lang=defaultlang;
        return lang;
	}
	
    /**
     * Unlike the Wikipedia provider's Item, this one is public and filled through its constructor.
     */
    public class Item {
		private String name;
		private String desc;	
		private String url;
		
		public Item (String name,String desc,String url)
		{
			this.name = name;
			this.desc = desc;
			this.url = url;
		}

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

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
	
}
