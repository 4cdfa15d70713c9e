/*
 * Pulls one article out of an XML reply by handling SAX events, and its getters are read after
 * parsing ends. A page element gives the title and page id from its attributes. Each rev element
 * starts a fresh buffer, and all text that arrives afterwards is appended to it. When the rev
 * closes, the buffer becomes the article body. With several pages or revs, the last one seen wins.
 */
package uk.co.jalrolix.wikiapp.offline;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HandlerXmlWikiOnline extends DefaultHandler {

	Boolean currentElement = false;
	String currentValue = null;
	Boolean inRevisions = false;
	Boolean inRev = false;
	Boolean inPage = false;
	String articleBody = null;
	String articleTitle = null;
	String pageId = null;
	StringBuilder articleBuilder = null;

	
	public Integer count = 0;
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) 
			throws SAXException {
		currentElement = true;
		if(qName.equals("page")){
			inPage = true;
			articleTitle = attributes.getValue("title");
			pageId = attributes.getValue("pageid");
		}
		if(qName.equals("revisions")){
			inRevisions = true;
		}
		if(qName.equals("rev")){
			inRev = true;
			// Because each rev replaces the builder, text from an earlier rev is dropped.
			articleBuilder = new StringBuilder();
		}
	}

	public void endElement(String uri, String localName, String qName) 
			throws SAXException {
		currentElement = false;
		if (qName.equals("page")){
			inPage = false;
		}
		if(qName.equals("revisions")){
			inRevisions = false;
		}
		if(qName.equals("rev") && inRev){
			inRev = false;
			// The body is only set when a rev closes, so getArticleBody returns null if the parse
			// ends before that.
			articleBody = articleBuilder.toString();
		}
	}

	public void characters(char ch[], int start, int length) 
			throws SAXException {
		if(currentElement)
		{
			// Only the first text chunk after an element start lands here, because the flag is
			// cleared straight away.
			currentValue = new String(ch, start, length);
			currentElement = false;
		}
		if(articleBuilder!=null){
			// SAX may split one text node over several calls, so appending every chunk rebuilds
			// the whole text.
			for(int i=start;i<(start+length);i++){
				articleBuilder.append(ch[i]);
			}
		}else{
			return;
		}
	}

	public String getArticleBody(){
		return articleBody;
	}
	
	public String getArticleTitle(){
		return articleTitle;
	}
	
	public String getPageId(){
		return pageId;
	}
	
}
