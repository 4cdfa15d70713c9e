package uk.co.jalrolix.wikiapp.geo;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/*
 * SAX handler reading the reply of a MediaWiki prop=pageimages query:
 * <api><query><pages><page ...><thumbnail source="..." width=".." height=".."/></page></pages></query></api>
 */
public class HandlerImageList extends DefaultHandler {

	private static final String TAG = "HandlerImageList";

	//Element to save
	String imageUrl = null;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		//<thumbnail source=...> - the first one found is kept
		if (qName.equals("thumbnail") && imageUrl == null) {
			imageUrl = attributes.getValue("source");
			Log.d(TAG, "thumbnail " + imageUrl);
		}
	}

	/**
	 * The source of the first thumbnail in the reply, or null when the page has none.
	 */
	public String getImageUrl()
	{
		return imageUrl;
	}

}
