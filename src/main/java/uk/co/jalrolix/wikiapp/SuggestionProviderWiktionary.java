/*
 * Answers Android search-suggestion queries with word completions fetched from Wiktionary's
 * opensearch API. query takes the typed text from the first selection argument, picks a wiki
 * language with detectLanguage and stores it in the shared language field. It then calls
 * populateListFromXML, which builds the request URL from that field, downloads the JSON reply,
 * cuts out the suggestion array and turns each entry into an Item. query copies each Item into one
 * MatrixCursor row. Failures while fetching or parsing are caught in query, so they leave fewer or
 * no rows rather than an error.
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
import android.os.Build;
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SuggestionProviderWiktionary extends ContentProvider {
	String TAG = "suggestCINA";
	/**
	 * Wiki subdomain code used in the request URL; query overwrites it before each fetch whenever
	 * a context is available, so "en" applies only otherwise.
	 */
	private String language = "en";

	/**
	 * Writes are not supported: delete and update report 0 rows and insert returns null.
	 */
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
        return false;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor;
		String firstArgument = selectionArgs[0];// the first selection argument is the full user input
		// Blank or whitespace-only input returns a null cursor, so no request is made.
		if (firstArgument != null && firstArgument.trim().length() != 0) {
			Log.e("trace s+++",selectionArgs[0]);
			List<Item> mItems = new ArrayList<>();
	        // The column order must match the order of values in each addRow below: id, display
	        // text, icon, query text used when the row is picked, second line.
	        String[] columns = new String[]{
	                BaseColumns._ID,
	                SearchManager.SUGGEST_COLUMN_TEXT_1,
	                SearchManager.SUGGEST_COLUMN_ICON_1,
	                SearchManager.SUGGEST_COLUMN_QUERY,
	                SearchManager.SUGGEST_COLUMN_TEXT_2,
	        };
			cursor = new MatrixCursor(columns);
	        mItems.clear();
	        int count = 0;
	         
	        // Exceptions from language detection or fetching are swallowed here, so rows are still
	        // built for whatever items were collected before the failure.
	        try {
	            if (getContext() != null) setLanguage(detectLanguage());
	            populateListFromXML(firstArgument, mItems);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	 
	    	// An empty icon value names no icon resource for any row.
	    	String icon = "";
	         
	        // Row ids count up from 0 in list order; the word fills both the display text and the
	        // query, and the Item's desc fills the second line.
	        for (Item item : mItems) {
	            cursor.addRow(new String[]{
	                    "" + count++,
	                    item.getName(),
	                    icon,
	                    item.getName(),
	                    item.getDesc(),
	            });
	        }
		} else cursor = null;
        return cursor;
	}
	
	
	@SuppressLint("NewApi")
	public void populateListFromXML(String text, List<Item> mItems) {
		String url;
		boolean JSON=true;
		if (JSON){
		// The search text is form-encoded, so "ice cream" becomes "ice+cream"; limit=15 caps the
		// reply at fifteen titles.
		url = String.format("https://%s.m.wiktionary.org/w/api.php?format=json&search=%s&action=opensearch&namespace=0&limit=15", getLanguage(), URLEncoder.encode(text));
		} else {
		url = String.format("https://%s.m.wiktionary.org/w/api.php?format=xml&search=%s&action=opensearch&namespace=0&limit=15", getLanguage(), URLEncoder.encode(text));
		}
		if (JSON){
		Log.d(TAG, url);
		}
		
		// Creates a code to send this url and receive the xml or json
		URL loc = null;
		try {
			loc = new URL(url);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		DocumentBuilder builder = null;
		try {
			builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		// open the connection to load the stream
		InputStream input = null;

		// ResFound1 records whether a stream was opened; when it is false the method adds nothing
		// and returns.
		boolean ResFound1=true;
		HttpURLConnection uc = null;

		if (JSON){
			try {
				
				input = loc.openStream();
			} catch (IOException e) {
				e.printStackTrace();
				ResFound1=false;
			}
		}else{
			try {
				uc = (HttpURLConnection) loc.openConnection();
				uc.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
				uc.setRequestProperty("Accept", "*/*");
				uc.setConnectTimeout(2000);
				uc.setReadTimeout(3000);
			} catch (Exception e) {
				e.printStackTrace();
				ResFound1=false;
			}
		}
		
		if (!JSON){
			try {
				input = uc.getInputStream();
			} catch (Exception e) {
				e.printStackTrace();
				ResFound1=false;
			}
		}

		Document doc = null;
		boolean ResFound2 = true;
		if (ResFound1){
		if(!JSON){
			try {
				doc = builder.parse(input);
			} catch (SAXException e) {
				e.printStackTrace();
				ResFound2 = false;
			} catch (IOException e) {
				e.printStackTrace();
				ResFound2 = false;
			}
		}
		

		if (ResFound2 || JSON){
			Element root = null;
			String NameTag;
			
			if (!JSON){
				root = doc.getDocumentElement();
				NameTag = "Item";
			}else {
				InputStream streamJSON = null;
				streamJSON = input;
				// The whole reply is read as UTF-8 into one string before any parsing.
				String streamtostring = decodeStream(streamJSON);
				Log.d(TAG,streamtostring);
								
				Pattern JSONpreopentag = Pattern.compile("\\[(.+?)\\]");
									
				String JSONopentag = "[\""+text+"\",";
				String JSONclosetag = "]";
			
				// Drops the echoed query string ["...", as the server wrote it, and the final ].
				// A response shorter than that throws StringIndexOutOfBoundsException, which
				// query catches and answers with an empty cursor.
				String matches = streamtostring.substring(endOfEchoedQuery(streamtostring), streamtostring.length() - JSONclosetag.length());
				// matches() must cover the whole remainder, so group 1 is everything between its
				// first [ and its last ]. For a reply ["ab",["abc"]] the remainder is ["abc"] and
				// group 1 is "abc" with its quotes.
				Matcher matchComment = JSONpreopentag.matcher(matches);
				
				Log.d(TAG,Integer.toString(matchComment.groupCount()));
				if (matchComment.matches()) {
					Log.d(TAG,"Matches");
						String matchsuggjson =null;
						matchsuggjson =matchComment.group(1);
						Log.w("TAG",matchsuggjson);
						String[] word =null;
						// The array returned here drives the loop below, one Item per entry.
						word=SuggestionProvider.decodeSuggestJSON(matchsuggjson);
						if (word.length > 0) {
							for (int i = 0; i < word.length; i++) {
								// Fixing the encoding of escaped unicode characters
								String currentLang = getLanguage();
								String temp = word[i];
								
								Pattern utf8variable = Pattern.compile("\\\\u([a-f0-9]{4})");
									        
							    Matcher matchcomparator = utf8variable.matcher(temp);
							    while (matchcomparator.find()) {
									char ch = (char) Integer.parseInt(matchcomparator.group(1), 16);
									String tempstring = Character.toString (ch);
									temp = temp.replace(matchcomparator.group(0), tempstring);
								}
								
								// The name gets the decoded text while desc keeps the raw entry,
								// and the third field holds the language code.
								mItems.add(i, new Item(temp, word[i], currentLang));
							}
						}
					}
				else {
					Log.d(TAG,"DOESN'T Match");
					mItems.set(0, new Item("prova0","prova","prova"));
					mItems.set(1, new Item("prova1","prova","prova"));
				}
				return;
			}
					
			NodeList items=null;
			boolean ResFound3 = true; 
			try {
				items = root.getElementsByTagName(NameTag);
			} catch (Exception e) {
				e.printStackTrace();
				ResFound3=false;
			}

			if (ResFound3){
				Item item;
				for (int i = 0; i < items.getLength(); i++) {
					NodeList itemIt = items.item(i).getChildNodes();
					item = new Item();
					// From API level 8 the text is read with getTextContent; below that, through
					// each child's first child node value.
					if (Build.VERSION.SDK_INT >= 8) {
						// A first child whose text is one character or shorter is passed over, so
						// name, desc and url come from children 1 to 3 instead of 0 to 2.
						if (itemIt.item(0).getTextContent().toString().length()>1){
							item.setName(itemIt.item(0).getTextContent());	
							item.setDesc(itemIt.item(1).getTextContent());
							item.setUrl(itemIt.item(2).getTextContent());
						} else {
							item.setName(itemIt.item(1).getTextContent());
							item.setDesc(itemIt.item(2).getTextContent());
							item.setUrl(itemIt.item(3).getTextContent());
						}
						}else {
						if(itemIt.item(0).getNodeValue() != null){
							item.setName(itemIt.item(0).getFirstChild().getNodeValue().toString());
							item.setDesc(itemIt.item(1).getFirstChild().getNodeValue().toString());
							item.setUrl(itemIt.item(2).getFirstChild().getNodeValue().toString());
						} else{
							item.setName(itemIt.item(1).getFirstChild().getNodeValue().toString());
							item.setDesc(itemIt.item(2).getFirstChild().getNodeValue().toString());
							item.setUrl(itemIt.item(3).getFirstChild().getNodeValue().toString());		

						}
					}
					mItems.add(item);
				}
			}

		}
	}
	}
	/**
	 * One suggestion: name is shown and sent as the query, desc is the second line, and url is
	 * carried but not read by query.
	 */
	private class Item {
		private String name;
		private String desc;
		private String url;

		public Item(String name, String desc, String url) {
			this.name = name;
			this.desc = desc;
			this.url = url;
		}
		public Item() {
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
	
	public void setLanguage(String language) {
		this.language = language;
	}
	
	public String getLanguage() {
		return language ;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
	/**
	 * Reads the stream in 1024-char chunks as UTF-8 and closes it in the finally block; a null
	 * stream gives null, and a read error partway returns the text read up to that point.
	 */
	private  String decodeStream(InputStream token_stream) {
		String token_String = null;
		if (token_stream != null) {
			Writer writer = new StringWriter();
			char[] buffer = new char[1024];
			try {
				Reader reader = null;
					try {
						reader = new BufferedReader(new InputStreamReader(token_stream, "UTF-8"));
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
					token_stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			token_String = writer.toString();
		}
		return token_String;
	}
	/**
	 * Chooses the wiki language: "en" unless the device language appears in R.array.language_url,
	 * after which a stored preference can override it.
	 */
	private String detectLanguage() {
		String lang = "en";
		try {
			SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(getContext());
			String locale = Locale.getDefault().getLanguage();
			if (Arrays.asList(getContext().getResources().getStringArray(R.array.language_url)).contains(locale)) {
				lang = locale;
			}

			// The stored "lang" preference overrides the locale choice, and "auto" selects the
			// device language even when language_url lacks it. Examples: device "fr" listed and no
			// preference gives "fr"; preference "de" gives "de"; "auto" on device "xx" gives "xx".
			lang = setting.getString("lang", lang);
			if ("auto".equals(lang)) {
				lang = locale;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lang;
	}
	/**
	 * Returns the index just past the echoed query string and its following comma.
	 */
	private static int endOfEchoedQuery(String json) {
		// Index 2 skips the opening [ and quote; a backslash advances two characters, so an
		// escaped quote does not end the scan.
		int i = 2;
		while (i < json.length() && json.charAt(i) != '"') {
			i += json.charAt(i) == '\\' ? 2 : 1;
		}
		// Adding 2 steps over the closing quote and the comma. For ["ab",["abc"]] the scan stops
		// at the quote at index 4 and returns 6, the index of the inner [.
		return i + 2;
	}
}
