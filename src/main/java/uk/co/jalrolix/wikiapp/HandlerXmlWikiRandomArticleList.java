package uk.co.jalrolix.wikiapp;

import android.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the reply of a MediaWiki list=random query:
 * <api><query><random><page id="..." ns="0" title="..."/>...</random></query></api>.
 * The id and title of each page go into two lists kept in parallel, so index i in each list
 * describes the same page.
 */
public class HandlerXmlWikiRandomArticleList extends DefaultHandler {

	private static final String TAG = "HandlerXmlWikiRandomArticleList";

	Boolean inRandom = false;

	// The lists are created on the first page element, so both getters return null when the
	// reply held no page at all.
	ArrayList<String> titles;
	ArrayList<String> ids;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (qName.equals("random")) {
			inRandom = true;
		} else if (qName.equals("page") && inRandom) {
			if (titles == null) {
				titles = new ArrayList<String>();
			}
			if (ids == null) {
				ids = new ArrayList<String>();
			}
			String id = attributes.getValue("id");
			String title = attributes.getValue("title");
			Log.d(TAG, "page " + id + " " + title);
			ids.add(id);
			titles.add(title);
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (qName.equals("random")) {
			inRandom = false;
		}
	}

	public ArrayList<String> getArticleTitles() {
		return titles;
	}

	public ArrayList<String> getArticleIds() {
		return ids;
	}
}
