/*
 * Turns an XML geo result into a list of GeoWiki records as a SAX handler. A <root> start tag
 * resets the list and count. Closing id, t, la, ln, r, a and u tags store their text in fields,
 * and closing <p> builds a GeoWiki from them. Only urlimage is cleared between records, so a
 * record without an element keeps the previous record's value.
 */
package uk.co.jalrolix.wikiapp.geo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/*
 * SAX handler reading the result of a geo query
 */
public class HandlerGeoWiki extends DefaultHandler {

	/**
	 * Set by each start tag and cleared after the first text chunk, so characters captures only
	 * text that directly follows a start tag.
	 */
	Boolean currentElement = false;
	String currentValue = "";
	
	//Element to save
	String name = null;
	String latitude = null;
	String longitude = null;
	String idarticle = null;
	String article = null;
	String ranking = null;
	String urlimage = null;
	
	int GeoWikiCount = 0;
	public ArrayList<GeoWiki> listGeoWiki;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

	    currentElement = true;
	    currentValue = "";

	    if (qName.equals("root")) {
	    	GeoWikiCount = 0;
	    	listGeoWiki = new ArrayList<GeoWiki>();
	    }
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		currentElement = false;

		//<id>
		if (qName.equals("id")) {
			idarticle = currentValue;
		}
		
		//<t> - title
		if (qName.equals("t")) {
			name = currentValue;
	   	}
				
		//<la> - latitude
		if (qName.equals("la")) {
			latitude = currentValue;
		}

		//<ln> - longitude
		if (qName.equals("ln")) {
			longitude = currentValue;
	   }
		
		//<r> - rank
		if (qName.equals("r")) {
			ranking = currentValue;
	   }
		
		//<a> - article
		if (qName.equals("a")) {
			article = currentValue;
	   }
		
		
		//<u> - urlimage
		//An image url equal to the article url counts as no image
		if (qName.equals("u")) {
			urlimage = currentValue;
			// The comparison uses whatever article was last read, so it refers to this record only
			// when <a> comes before <u>.
			if(urlimage.equals(article))
				urlimage = "";
	   }
				
		//<p> - end element record
		if (qName.equals("p")){
			// A record is added only once latitude and longitude have been seen, and neither field
			// is reset between records.
			if(latitude!=null&&longitude!=null)
			{
				GeoWiki geo = new GeoWiki(idarticle, name, latitude, longitude, ranking, article, urlimage);
				
				//Init urlimage
				urlimage = null;
				
				//add in array
				listGeoWiki.add(geo);
				GeoWikiCount++;
			}
		}
	}
		
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
	    if (currentElement) {
	        // SAX may split an element's text into several chunks; only the first is kept, and an
	        // element with no text keeps the empty value set in startElement.
	        currentValue = new String(ch, start, length);
	        currentElement = false;
	    }
	}
	
	/**
	 * Returns the live parsed list, or a fresh empty list when no <root> has been read.
	 */
	public ArrayList<GeoWiki> getListGeoWiki()
	{
	    ArrayList<GeoWiki> ret = new ArrayList<GeoWiki>();
	    if(listGeoWiki != null)
	    	ret = listGeoWiki;
	    
		return ret;
	}
	
	public int getGeoWikiCount()
	{
	    int ret = 0;
	    if(GeoWikiCount > 0)
	    	ret = GeoWikiCount;
	    
		return ret;
	}
	
}
