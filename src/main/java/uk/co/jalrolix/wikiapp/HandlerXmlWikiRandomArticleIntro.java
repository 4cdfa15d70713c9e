package uk.co.jalrolix.wikiapp;

import android.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the reply of a MediaWiki prop=extracts&exintro query:
 * <api><query><pages><page pageid="..." ns="0" title="..."><extract>html</extract></page>...
 * </pages></query></api>. The extract arrives as escaped text, so the parser hands back the html.
 * Page ids, titles and intros are kept in parallel lists, in reply order; a page without an
 * extract keeps a null intro.
 */
public class HandlerXmlWikiRandomArticleIntro extends DefaultHandler {

	private static final String TAG = "HandlerXmlWikiRandomArticleIntro";

	Boolean inPage = false;
	Boolean inExtract = false;
	StringBuilder extractBuilder = null;

	ArrayList<String> pageIds = new ArrayList<String>();
	ArrayList<String> titles = new ArrayList<String>();
	ArrayList<String> intros = new ArrayList<String>();

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (qName.equals("page")) {
			inPage = true;
			pageIds.add(attributes.getValue("pageid"));
			titles.add(attributes.getValue("title"));
			intros.add(null);
		} else if (qName.equals("extract") && inPage) {
			inExtract = true;
			extractBuilder = new StringBuilder();
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (qName.equals("extract") && inExtract) {
			inExtract = false;
			// the intro belongs to the page opened last
			intros.set(intros.size() - 1, extractBuilder.toString());
			extractBuilder = null;
		}
		if (qName.equals("page")) {
			inPage = false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// The extract comes in several chunks: all of them are kept.
		if (inExtract) {
			extractBuilder.append(ch, start, length);
		}
	}

	/**
	 * Number of pages in the reply.
	 */
	public int getN() {
		Log.d(TAG, "pages " + pageIds.size());
		return pageIds.size();
	}

	public String getIntro(int i) {
		return intros.get(i);
	}

	public String getPageId(int i) {
		return pageIds.get(i);
	}

	public String getTitle(int i) {
		return titles.get(i);
	}

	/**
	 * Intro of the first page, or null when the reply held none.
	 */
	public String getArticleBody() {
		return intros.size() > 0 ? intros.get(0) : null;
	}

	/**
	 * Page id of the first page, or null when the reply held none.
	 */
	public String getPageId() {
		return pageIds.size() > 0 ? pageIds.get(0) : null;
	}
}
