/*
 * Looks up the other-language versions of a wiki page. Given a page URL, doInBackground builds a
 * MediaWiki API query for its language links and coordinates and starts AsyncWikiApiQuery. That
 * query's result is parsed by StuffParser with HandlerXmlOtherLanguages, and StuffParser's
 * onPostExecute stores the outcome in lista. lista stays null until that chain finishes, so the
 * getters are meant for use after it.
 */
package uk.co.jalrolix.wikiapp;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import uk.co.jalrolix.tools.AsyncDBQuery;

public class ReadInOtherLanguage extends AsyncTask<String,Void,Void> {
	
	/**
	 * A flat list alternating language code and title, e.g. ["fr","Paris","de","Paris"]; null
	 * until parsing completes, or if the response had no langlinks element.
	 */
	private ArrayList<String> lista;
	private AsyncDBQuery asyncQuery;
	private StuffParser stuffParser;
	
	public boolean logs =true;
	
	public ArrayList<String> getLanglinks() {
		return lista;
	}

    public ArrayList<String> getLinkList(String mobileprefix) {
		ArrayList<String> links = new ArrayList<String>();
		for(int i=0;i<lista.size();i++) {
			String url="http://"+lista.get(i)+"."+mobileprefix+"wikipedia.org/wiki/"+lista.get(++i).replace(" ", "_");
			links.add(url);
		}
		return links;
	}

    public String getLinkForLanguage(String mobileprefix, String lang) {
        String url=null;
        for(int i=0;i<lista.size();i++) {
            if(lista.get(i).equals(lang))  {
                url="http://"+lista.get(i)+"."+mobileprefix+"wikipedia.org/wiki/"+lista.get(++i).replace(" ", "_");
                break;
            }
            i++;
        }
        return url;
    }
	
	@Override
	protected Void doInBackground(String... params) {

		// Keeps the scheme and host of the page URL and turns its path into the title. Example:
		// "/wiki/Rome" becomes titles=Rome on that host's w/api.php; lllimit=500 asks for up to
		// 500 language links.
		Uri uri = Uri.parse(params[0]);
		
		Uri.Builder ub = new Uri.Builder();
		ub.scheme(uri.getScheme());
		ub.authority(uri.getAuthority());
		String page = uri.getPath().replace("/wiki/", "");
		ub.path("w/api.php");
		ub.appendQueryParameter("format", "xml").appendQueryParameter("action", "query")
				.appendQueryParameter("titles", page).appendQueryParameter("prop", "langlinks|coordinates")
				.appendQueryParameter("lllimit", "500");
		String apil = ub.build().toString();
        if(logs)
		    Log.d("ReadInOtherLanguage",ub.toString());

		// If this object already started a query, that query is cancelled before the new one
		// replaces it.
		if(asyncQuery==null) {
			asyncQuery = (AsyncDBQuery) new AsyncWikiApiQuery().execute(apil);
		}
		else {
			asyncQuery.cancel(true);
			asyncQuery = (AsyncDBQuery) new AsyncWikiApiQuery().execute(apil);
		}
		
		return null;
	}
	
	public class AsyncWikiApiQuery extends AsyncDBQuery {
		
		private String TAG = "AsyncDBQuery";

		@Override
		protected void onPostExecute(String streamtostring) {
			// A null or empty response starts no parse, so lista keeps its previous value.
			if(streamtostring!=null) {
				if(streamtostring.length()>0) {
                    if(logs)
					    Log.d(TAG, streamtostring);
					//parse
						stuffParser = (StuffParser) new StuffParser().execute(streamtostring);
				}
				else {
					int n = streamtostring.length();
				}
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
		}
	}
	
	public class StuffParser extends AsyncTask<String,Void,Void> {
		
		private String TAG = "Query Parser";
		private int dbversion;
		private String api;
		private HandlerXmlOtherLanguages handler = null;
		
		@Override
		protected void onPreExecute() {
            if(logs)
			    Log.i(TAG, "inizio parse");			
		}
		
		@Override
		protected Void doInBackground(String... params) {
			
			try {
				parseXML(params[0]);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		/**
		 * handler is null when parsing threw, in which case lista is left unchanged.
		 */
		protected void onPostExecute(Void v) {
			if (handler != null)
				lista = handler.getOtherLanguageLinks();
		}
		
		public void parseXML(String stream) throws ParserConfigurationException, SAXException {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// keep the parser from loading external entities
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			handler = new HandlerXmlOtherLanguages();
			xr.setContentHandler(handler);
			
			try {
				xr.parse(new InputSource(new StringReader(stream)));
			} catch (Exception e) {
				e.printStackTrace();
				handler = null;
			}
		}		
	}
	
/**
 * Builds the alternating code/title list: each ll element contributes its lang attribute first,
 * then its text content.
 */
public class HandlerXmlOtherLanguages extends DefaultHandler {
		
		Boolean currentElement = false;
		String currentValue = null;
		Boolean inLanglinks = false;
		Boolean inLl = false;
		ArrayList<String> lingue;
		String lang = null;
		String articleTitle = null;
		StringBuilder articleBuilder=null;
		public Integer count = 0;


		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			currentElement = true;
			// The language code is added on open; the builder then gathers the title text until
			// the matching end tag.
			if (qName.equals("ll")) {
				inLl=true;
				articleBuilder = new StringBuilder();
				lingue.add(attributes.getValue("lang"));
                if(logs)
				    Log.d("links parser", attributes.getValue("lang"));
			}
			// lingue is created only here, so ll elements are expected inside a langlinks element.
			if(qName.equals("langlinks")) {
				 inLanglinks =true;
				 lingue = new ArrayList<String>();
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			currentElement = false;
			if(qName.equals("langlinks")) {
				inLanglinks =false;
			}
			if(qName.equals("ll") && inLl) {
				inLl=false;
				// Appends the title collected since the ll opened, completing one code/title pair.
				lingue.add(articleBuilder.toString());
                if(logs)
				    Log.d("links parser", articleBuilder.toString());
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if (currentElement) {
				currentValue = new String(ch, start, length);
				currentElement = false;
			}
			if (articleBuilder != null) {
				for (int i = start; i < start + length; i++) {
					articleBuilder.append(ch[i]);
				}
			}
		}
		
		public ArrayList<String> getOtherLanguageLinks() {
			return lingue;
		}
	
	}



	
}
