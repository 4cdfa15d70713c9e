package uk.co.jalrolix.wikiapp;

import android.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the reply of a MediaWiki prop=info&pageids= query:
 * <api><query><pages><page pageid="..." ns="0" title="..." .../></pages></query></api>.
 * The title of each page is kept in reply order (null for a page without one, e.g. a missing id).
 */
public class HandlerXmlWikiPageId2Title extends DefaultHandler {

	private static final String TAG = "HandlerXmlWikiPageId2Title";

	// Created on the first page element, so getArticleTitles returns null when the reply held no
	// page at all.
	ArrayList<String> titles;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (qName.equals("page")) {
			if (titles == null) {
				titles = new ArrayList<String>();
			}
			String title = attributes.getValue("title");
			Log.d(TAG, "page " + attributes.getValue("pageid") + " " + title);
			titles.add(title);
		}
	}

	public ArrayList<String> getArticleTitles() {
		return titles;
	}
}
