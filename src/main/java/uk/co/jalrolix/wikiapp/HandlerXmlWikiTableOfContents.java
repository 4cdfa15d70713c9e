/*
 * Collects a page's table of contents from XML whose section data sits in "section" elements
 * inside "api", "mobileview" and "sections". A SAX parser calls startElement, characters and
 * endElement in document order, and each "section" start tag appends its line, anchor and toclevel
 * attributes to three parallel lists. Once parsing ends, the caller reads the lists through the
 * three getters. Index i in each list describes the same section.
 */
package uk.co.jalrolix.wikiapp;

import android.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HandlerXmlWikiTableOfContents extends DefaultHandler{
		// ===========================================================
	    // Fields
	    // ===========================================================
	 
	    Boolean currentElement = false;
	    String currentValue = null;
	    Boolean inMobileview=false;
	    Boolean inSections=false;
	    Boolean inApi=false;
	    Boolean inSection=false;
	    
	    String line= null; // title
	    String anchor=null;
	    String toclevel=null;// section level
	    public Integer count = 0;
	 
	    /**
	     * Parallel to anchors and toclevels. All three stay null until the first "section" element
	     * arrives, so a document with no sections leaves every getter returning null.
	     */
	    ArrayList<String> lines;
	
	    ArrayList<String> anchors;
	    
	    ArrayList<Integer> toclevels;
	    // ===========================================================
	    // Methods
	    // ===========================================================
	    @Override
	    public void startElement(String uri, String localName, String qName,
	            Attributes attributes) throws SAXException {
	        currentElement = true;
	 
	        if (qName .equals("api")){
	        	inApi=true;
	        	
	        }else if(qName.equals("mobileview")){
		        inMobileview=true;
	
		        
	        }else if(qName.equals("sections")){
		        inSections=true;
		        
	        }else if(qName.equals("section")){
	        	// The lists are created lazily on the first section. A section with id "0" still
	        	// creates them, so a document whose only section is id 0 yields empty lists rather
	        	// than null.
	        	if(lines==null){
		        	lines=new ArrayList<String>();
		        }
		        if(anchors==null){
		        	anchors=new ArrayList<String>();
		        }
		        if(toclevels==null){
		        	toclevels=new ArrayList<Integer>();
		        }
	        	inSection=true;
	        	Log.d("parser","inSection");
		        String id=attributes.getValue("id");
	        	Log.d("parser","id "+id);
	        	// attributes.getValue returns null for an absent attribute, so a section without
	        	// an id throws NullPointerException here. Example: id="2" line="History"
	        	// anchor="History" toclevel="1" appends "History", "History" and 1.
	        	if(!id.equals("0")){ // skip the section with id 0
		            line=attributes.getValue("line");
		            anchor=attributes.getValue("anchor");
		            toclevel=attributes.getValue("toclevel");
		            Log.d("parser","line "+line+" anchor "+anchor+" toclevel "+toclevel);
	        		lines.add(line);
		        	anchors.add(anchor);
		            // Integer.parseInt throws NumberFormatException if toclevel is absent or not
		            // an integer. The exception ends the parse after line and anchor were already
		            // appended.
		            toclevels.add(Integer.parseInt(toclevel));
	        	}
		        
	        }
	    }
	 
	    @Override
	    public void endElement(String namespaceURI, String localName, String qName)
	            throws SAXException {
	    	currentElement=false;
	    	if(qName.equals("section")){
	    		inSection=false;
	    	}
	    	if(qName.equals("sections")){
	    		inSections=false;
	    	}
	    	if(qName.equals("mobileview")){
	    		inMobileview=false;
	    	}
	    	if (qName.equals("api")){
	        	inApi=false;
	        	
	        }
	    }
	    @Override
	    public void characters(char[] ch, int start, int length)
	            throws SAXException {
	    	
	 
	        // The flag is cleared after the first chunk, so text delivered in several characters
	        // calls keeps only its first piece.
	        if (currentElement) {
	        	currentValue = new String(ch, start, length);
	            currentElement = false;
	        }
	 
	    }
	    /**
	     * Returns the handler's own list object, or null if no section was seen.
	     */
	    public ArrayList<String> getLines() {
			return lines;
		}
	    public ArrayList<String> getAnchors() {
				return anchors;
		}
	    public ArrayList<Integer> getToclevels() {
				return toclevels;
		}
	}
