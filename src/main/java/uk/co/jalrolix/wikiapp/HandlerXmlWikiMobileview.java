package uk.co.jalrolix.wikiapp;

import android.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the reply of a MediaWiki action=mobileview query:
 * <api><mobileview normalizedtitle="..."><sections><section id="0" ...>html</section>...
 * </sections></mobileview></api>. The html of each section arrives as escaped text; the sections
 * are kept in order, and each one is handed to the OnLineParsedListener, when set, as soon as it
 * is read.
 */
public class HandlerXmlWikiMobileview extends DefaultHandler {

	private static final String TAG = "HandlerXmlWikiMobileview";

	public interface OnLineParsedListener {
		void executeOnLineParsed(String htmlcontent);
	}

	private OnLineParsedListener onLineParsedListener = null;

	Boolean inSections = false;
	Boolean inSection = false;
	StringBuilder sectionBuilder = null;

	String normalizedTitle = null;

	// Created on the first section element, so getDocument returns null when the reply held
	// no section at all.
	ArrayList<String> document;

	public void setOnLineParsedListener(OnLineParsedListener listener) {
		onLineParsedListener = listener;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (qName.equals("mobileview")) {
			normalizedTitle = attributes.getValue("normalizedtitle");
		} else if (qName.equals("sections")) {
			inSections = true;
		} else if (qName.equals("section") && inSections) {
			if (document == null) {
				document = new ArrayList<String>();
			}
			inSection = true;
			sectionBuilder = new StringBuilder();
			Log.d(TAG, "section " + attributes.getValue("id"));
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (qName.equals("section") && inSection) {
			inSection = false;
			String html = sectionBuilder.toString();
			sectionBuilder = null;
			document.add(html);
			if (onLineParsedListener != null) {
				onLineParsedListener.executeOnLineParsed(html);
			}
		}
		if (qName.equals("sections")) {
			inSections = false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// A section's html comes in several chunks: all of them are kept.
		if (inSection) {
			sectionBuilder.append(ch, start, length);
		}
	}

	/**
	 * The html of every section, in reply order, or null when there was none.
	 */
	public ArrayList<String> getDocument() {
		return document;
	}

	public String getNormalizedTitle() {
		return normalizedTitle;
	}
}
