/*
 * Turns the wiki markup of one article into a complete HTML page for offline reading.
 * convertToHtml passes the body to WikiMarkup2HTML, which expands templates outside math blocks
 * and strips comments, references, divs, timelines and namespaced links using regexes and
 * character scanners. It then renders the result with the Mylyn MediaWiki parser and hands the
 * fragment to decorateHtml, which adds the head, title, optional dark style, redirect script and
 * licence footer. An optional Context supplies the preferred language, which selects the English
 * or Italian template rules, and the footer strings; without a Context every template expands to
 * an empty string. Template expansion can also store coordinates in lat and lng, which
 * hasLocationInfo reports once, and a redirect set before decorateHtml is cleared by it.
 */
package uk.co.jalrolix.wikiapp.offline;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.mylyn.wikitext.core.parser.MarkupParser;
import org.eclipse.mylyn.wikitext.core.parser.builder.HtmlDocumentBuilder;
import org.eclipse.mylyn.wikitext.mediawiki.core.MediaWikiLanguage;

import uk.co.jalrolix.wikiapp.R;

public class Wiki2HtmlTransformer {
	
	private String TAG = "Wiki2HtmlTransformer";
	/**
	 * When true, WikiMarkup2HTML also logs the prepared markup and the rendered HTML.
	 */
	private boolean logs = false;
	
	/**
	 * convertToHtml returns this as it is, without the page wrapper of decorateHtml, when there is
	 * no body.
	 */
	private String errorHtml = "Error with requested article";
	
	// title and wiki body: the body will be transformed
	private String articleTitle;
	private String articleBody;
	
	// when the article is a redirect this is set to the real
	// article
	private String redirectTo = null;
	
	/**
	 * Source of the language preference and of the localized disclaimer strings. When it is null,
	 * the page language falls back to en, template expansion yields nothing, and the disclaimer
	 * uses built-in English text.
	 */
	private Context mCtx = null;
	/**
	 * When true, decorateHtml adds an inline style for light text on a black background.
	 */
	private boolean whiteOnBlack = false;
	
	// geo location
	private boolean _hasLocationInfo = false;
	/**
	 * Last coordinates read from a template, in decimal degrees with south and west negative. They
	 * keep their values after hasLocationInfo clears its flag.
	 */
	double lat,lng;
	
	/**
	 * Leaves the body null, so convertToHtml returns errorHtml until setArticleBody is called.
	 */
	public Wiki2HtmlTransformer(){
		
	}
	
	public Wiki2HtmlTransformer(String articleTitle, String articleBody) {
		super();
		this.articleBody = articleBody;
		this.articleTitle = articleTitle;
	}
	
	public Wiki2HtmlTransformer(String articleTitle, String articleBody, Context ctx) {
		super();
		this.articleBody = articleBody;
		this.articleTitle = articleTitle;
		mCtx=ctx;
	}

	public void setArticleBody(String articleBody) {
		this.articleBody = articleBody;
	}

	public void setArticleTitle(String articleTitle) {
		this.articleTitle = articleTitle;
	}
	
	public void setContext(Context c){
		mCtx = c;
	}
	   
    public void setWhiteOnBlack(boolean bw){
    	whiteOnBlack = bw;
    }
    
    public String getArticleTitle(){
    	return this.articleTitle;
    }

	/**
	 * A null body yields errorHtml. A null title is passed on as an empty string, so the page
	 * title, the heading and the disclaimer link are built from that.
	 */
	public String convertToHtml() {
		
		String html = "";
		if (articleBody != null) { 
			if (articleTitle != null)
				html = WikiMarkup2HTML(articleTitle, articleBody);
			else
				html = WikiMarkup2HTML(articleBody);
		}
		else 
			html = errorHtml;
		
		return html;
	}
	
	public String getRedirectTo(){
		return this.redirectTo;
	}

	
	private String WikiMarkup2HTML(String articleBody){
		return WikiMarkup2HTML("", articleBody);
	}
	
    /**
     * Runs the cleaning steps in a fixed order, each taking and returning the whole text, then
     * renders with Mylyn and wraps the fragment with decorateHtml. Templates are expanded on the
     * raw text first, so braces inside HTML comments or ref blocks are still counted by the brace
     * scanner before those blocks are removed.
     */
    private String WikiMarkup2HTML(String articleTitle, String articleBody) {
    	
    	
		// Formulas are set aside so that the braces of their TeX are not read as template
		// delimiters by expandNestedTemplates.
		ArrayList<String> splitme = this.edoSplitWikiMarkupOnMath(articleBody);
		String ab = "";
		for (int i=0;i<splitme.size();i++){
			// The split list always starts with a text piece, so odd indexes hold formulas, which
			// are wrapped back in math tags unchanged; the pieces x, y, z give expanded x, then
			// <math>y</math>, then expanded z.
			if ((i % 2)!=0){
				ab += "<math>"+splitme.get(i)+"</math>";
			}
			else ab += this.expandNestedTemplates(splitme.get(i));  
		}
		
		// removes HTML comments
		Log.d(TAG, "removeHtmlComments");
    	// Comments go first, so a tag written inside a comment cannot pair with a real tag in the
    	// regex steps that follow.
    	ab = removeHtmlComments(ab);
    	
    	// removes references
    	Log.d(TAG, "removeHtmlTagRef");
    	// The regex in removeHtmlTag does not use DOTALL, so it cannot cross a line break; only
    	// paired ref blocks on a single line are removed here.
    	ab = removeHtmlTag(ab, "ref");
    	
    	// removes subpages templates
    	Log.d(TAG, "removeHtmlTagNoinclude");
    	ab = removeHtmlTag(ab, "noinclude");
    	
    	// removes divs
    	Log.d(TAG, "removeHtmlTagDiv");
    	ab = removeHtmlTag(ab, "div");
    	
    	// removes timelines
    	Log.d(TAG, "edoRemovesHtmlTagTimeline");
    	ab = edoRemovesHtmlTag(ab, "timeline");
    	
    	// removes cite tags
    	Log.d(TAG, "removeParametricTag");
    	// This runs after the paired removal because the self-closing pattern can stretch from a
    	// <ref to the next /> on the line; with paired refs still present, the text between them
    	// could be swallowed.
    	ab = removeParametricTag(ab, "ref");
    	
    	// removes namespaced links like [[File:..]]
    	Log.d(TAG, "removeStrangeLinks");
    	// Drops links whose target has a colon before any space, such as [[File:x.png|thumb]], and
    	// keeps ordinary links.
    	ab = removeStrangeLinks(ab);
    	
    	// expand templates
    	Log.d(TAG, "expandTemplate");
    	// A second, single-depth expansion pass; unlike the first, it scans the whole text,
    	// including the formulas that were wrapped back in math tags.
    	ab = expandTemplate(ab);
    	
    	Log.d(TAG, "done prepare");
    	
    	StringWriter writer;
		HtmlDocumentBuilder builder;
		MarkupParser parser;
    	
    	writer = new StringWriter();
    	builder = new HtmlDocumentBuilder(writer);
    	// Emits a fragment only; the html, head and body elements are added later by decorateHtml.
    	builder.setEmitAsDocument(false);
   
    	MediaWikiLanguage mwl = new MediaWikiLanguage();
    	parser = new MarkupParser(mwl, builder);
    	parser.setBuilder(builder);
    	
    	parser.parse(ab);

    	if (logs)
    		Log.d(TAG, ab);
    	
    	if (logs)
    		Log.d("writer to string",writer.toString());
    	
    	// decorateHtml also stores this title as articleTitle.
    	return decorateHtml(articleTitle, writer.toString());
	}
	
    /**
     * Renders markup with Mylyn alone, without template expansion, tag removal or the page wrapper
     * of decorateHtml.
     */
    public String mylynParse(String articleBody) {
    	
    	StringWriter writer;
		HtmlDocumentBuilder builder;
		MarkupParser parser;
    	
    	writer = new StringWriter();
    	builder = new HtmlDocumentBuilder(writer);
    	builder.setEmitAsDocument(false);
   
    	MediaWikiLanguage mwl = new MediaWikiLanguage();
    	parser = new MarkupParser(mwl, builder);
    	parser.setBuilder(builder);
    	
    	parser.parse(articleBody);
    	
    	return writer.toString();
    	
	}
    
    private void saveToFile(String outfile, String content){
    	try {
    		String DataDir = Environment.getExternalStorageDirectory()+File.separator+"WikiApp"+File.separator;  
        	File file = new File(DataDir+outfile);
		    FileWriter fw = new FileWriter(file);
		    fw.write(content);
		    fw.flush();
		    fw.close();
    	}
    	catch (IOException e){
    		e.printStackTrace();
    	}
    }
	
	/**
	 * Builds the full page around an HTML fragment. It rewrites a few tag forms that appear as
	 * escaped text, then adds the head with title, stylesheet link, optional dark style and
	 * redirect script, the contents div with an h1 title, and the disclaimer footer. The script
	 * from tableOfContents works on the contents div.
	 */
	public String decorateHtml(String title, String articlebody){
		
		// As a side effect, getArticleTitle returns this title afterwards, even when decorateHtml
		// is called directly.
		setArticleTitle(title);
		String html = null;
		
		// replace pre with div
		html = articlebody.replaceAll("<pre>", "<div class=\"pre\">").replaceAll("</pre>", "</div>");
		// These replacements match the escaped text form of the tags in the fragment: literal
		// &lt;math&gt; becomes a math div, and four spellings of an escaped break become <br />.
		html = html.replaceAll("&lt;math&gt;", "<div class=\"math\">").replaceAll("&lt;/math&gt;", "</div>");
    	html = html.replaceAll("&lt;br /&gt;", "<br />");
    	html = html.replaceAll("&lt;br&gt;", "<br />");
    	html = html.replaceAll("&lt;br/&gt;", "<br />");
    	html = html.replaceAll("&lt;/br&gt;", "<br />");
    	
    	// expandTemplateText falls back to an empty language when there is no context, but the
    	// page falls back to en.
    	String lang = "en";
    	
    	if (mCtx != null){
    		// get preferred language
			PreferenceHandler ph = new PreferenceHandler(mCtx);
			lang = ph.getPreference(PreferenceHandler.LANGUAGE);
		}
    	
    	// Encoded once and used for both the title element and the h1.
    	String titleText = TextUtils.htmlEncode(title);
    	
    	StringBuilder h = new StringBuilder();
    	h.append("<html lang=\"");
    	h.append(lang);
    	h.append("\">");
    	h.append("<head><title>");
    	h.append(titleText);
    	h.append("</title>");
    	h.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />");
    	h.append("<link rel=\"stylesheet\" href=\"load_php_css1.css\" />");
    	if (whiteOnBlack) h.append("<style type=\"text/css\">body {  background: black; color: white;  } a { color: #08c3e5; } h2, h3, h4, h5, h6 { background-color: #222 ;}</style>");
    	
    	// redirects
    	if (getRedirectTo() != null)
    		h.append("<script type=\"text/javascript\"> window.location = \"/wiki/"+ escapeJsString(getRedirectTo().replace(" ", "_")) +"\";</script>");
    	h.append("</head>");
    	
    	h.append("<body>");
    	h.append("<div id=\"contents\" class=\"body\">");
    	h.append("<h1>");
    	h.append(titleText);
    	h.append("</h1>");
    	
    	h.append(html);
    	h.append("</div>");
    	
    	h.append("<div class=\"footer\">");
    	h.append(this.generateDisclaimer(title, lang));
    	h.append("</div>");
    	h.append("</body>");
    	h.append("</html>");

    	// A redirect from setRedirectTo applies to one page only. The script sends the browser to
    	// /wiki/ plus the target, with spaces turned to underscores and escaped by escapeJsString.
    	redirectTo = null;
    	return h.toString();
	}
	
	private String escapeJsString(String s){
		StringBuilder sb = new StringBuilder(s.length());
		for (int i=0;i<s.length();i++){
			char c = s.charAt(i);
			if (Character.isLetterOrDigit(c) || c=='_' || c=='-' || c=='.' || c=='/' || c==' ')
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}
	
	/**
	 * Returns a script that, on window.onload, rewrites each heading inside the element with id
	 * contents into a named anchor, using its text with spaces as underscores. It then appends a
	 * nested list of links to the element with id toc. decorateHtml emits neither this script nor
	 * a toc element, and its h1 title sits inside contents, so that title becomes the first entry.
	 */
	public String tableOfContents(){
		String gToc = "<script>";
		// A heading is matched only when its text has no inner tags and the opening and closing
		// levels agree. Level changes emit one ul or closing ul per level: for h2, h3, h2 the list
		// opens two ul (level 0 to 2), then one more, then closes one, and two closing tags are
		// added at the end.
		gToc += "window.onload = function () {"+
						" var toc = \"\";"+
						" var level = 0;"+
						" document.getElementById(\"contents\").innerHTML ="+
							" document.getElementById(\"contents\").innerHTML.replace("+
								"/<h([\\d])[^>]*>([^<]+)<\\/h([\\d])>/gi,"+
								" function (str, openLevel, titleText, closeLevel) {"+
									" if (openLevel != closeLevel) {"+
										" return str;"+
									" }"+
									" if (openLevel > level) {"+
										" toc += (new Array(openLevel - level + 1)).join(\"<ul>\");"+
									" } else if (openLevel < level) {"+
										" toc += (new Array(level - openLevel + 1)).join(\"</ul>\");"+
									" }"+
									" level = parseInt(openLevel);"+
									" var anchor = titleText.replace(/ /g, \"_\");"+
									" toc += \"<li><a href=\\\"#\" + anchor + \"\\\">\" + titleText + \"</a></li>\";"+
									" return \"<h\" + openLevel + \"><a name=\\\"\" + anchor + \"\\\">\" + titleText + \"</a></h\" + closeLevel + \">\";"+
								" }"+
							" );"+
						" if (level) {"+
							" toc += (new Array(level + 1)).join(\"</ul>\");"+
						" }"+
						" document.getElementById(\"toc\").innerHTML += toc;"+
					" };";
		gToc += "</script>";
		return gToc;
	}
	
	/**
	 * Builds the licence footer: a link to the article on the Wikipedia site of the given
	 * language, then the CC BY-SA 3.0 link. articleTitle must not be null; convertToHtml passes an
	 * empty string in that case.
	 */
	private String generateDisclaimer(String articleTitle, String language){
		StringBuilder disc = new StringBuilder();
		
		if (mCtx != null)
			disc.append(mCtx.getResources().getString(R.string.offline_disclaimer_0));
		else 
			disc.append("This article uses material from the Wikipedia article&nbsp;");
		
		disc.append("<a href=\"");
		// The URL is HTML-encoded because it sits in an attribute. The title inside it only has
		// spaces turned to underscores and is not percent-encoded.
		disc.append(TextUtils.htmlEncode(String.format("http://%s.wikipedia.org/wiki/%s", language, articleTitle.replace(" ","_"))));
		
		disc.append("\">");
		disc.append(TextUtils.htmlEncode(articleTitle));
		disc.append("</a>, ");
		
		if (mCtx != null)
			disc.append(mCtx.getResources().getString(R.string.offline_disclaimer_1));
		else 
			disc.append("which is released under the ");
		
		disc.append("<a href=\"http://creativecommons.org/licenses/by-sa/3.0/\">CC BY-SA 3.0</a>.");
		
		return disc.toString();
	}
	
	/**
	 * Replaces each block that runs from a tag to the nearest following closing tag with one
	 * space; a<ref name=x>cite</ref>b gives "a b". The attribute group cannot end in a slash, so
	 * self-closing tags are left for removeParametricTag. The tag string is used as regex text.
	 */
	public String removeHtmlTag(String articleBody, String tag){
    	String convertedWikiString = articleBody.replaceAll("<\\s*\\/?\\s*"+tag+"([^>]*[^/>])?>(.*?)<\\s*/\\s*"+tag+"\\s*.*?>", " ");
    	return convertedWikiString;
    }
	
	/**
	 * Replaces self-closing forms such as <ref name=x /> with one space. The character after the
	 * tag name must not be a slash, so <ref/> stays. The match runs to the first /> on the same
	 * line.
	 */
	public String removeParametricTag(String articleBody, String tag){		
		articleBody = articleBody.replaceAll("<\\s*\\/?\\s*"+tag+"[^/](.*?)/>", " ");
    	return articleBody;
	}
	
	@SuppressWarnings("unused")
	private String stripHtmlTag(String articleBody, String tag){
    	articleBody = articleBody.replaceAll("<"+tag+">([^<]*)<\\s*\\/\\s*"+tag+"\\s*>", "$1");
    	return articleBody;
    }

	@SuppressWarnings("unused")
	private String stripStrangeWikiTag(String articleBody){
    	articleBody = articleBody.replaceAll("\\[{2}([a-zA-Z0-9]*):([^\\]]*)\\]{2}", "");
    	return articleBody;
    }
	
	// removes <tag>...</tag> blocks
	public String edoRemovesHtmlTag(String articleBody, String tag){
		
		
		// Copies the text except what lies between <tag> and </tag>, both tags included; the tags
		// must be written exactly, with no spaces or attributes. For a<timeline>x</timeline>b the
		// result is ab.
		int n=articleBody.length();
		StringBuilder out = new StringBuilder(n);
		
		String openingTag = "<"+tag+">";
		String closingTag = "</"+tag+">";
		
		int m = 0;
		// Nesting depth of the tag; text is copied only at depth zero. A closing tag with no
		// opening makes it negative, and text is then dropped until a later opening tag brings it
		// back to zero.
		int htmlComment = 0;
		boolean wasOpening = false;
		for (int i=0;i<n;i++){
			
			int thischar = articleBody.codePointAt(i);
			// check tag opening
			if (thischar == openingTag.codePointAt(0)){
				// to prevent exception
				if (openingTag.length()+i<n)
				{
					// The tag is recognised only when at least one character follows it, because
					// the bound is strictly below n.
					String beginComment = (String)articleBody.subSequence(i, openingTag.length()+i);
					if (openingTag.equals(beginComment)){
						htmlComment++;								
						i=i+openingTag.length()-1;
						wasOpening = true;
					}
				}
			} 
			
			// check tag closing
			if (wasOpening==false){
				// Both tags begin with <, so a < that did not open a block is tested here as a
				// possible closing tag. Near the end, where the closing tag no longer fits, such a
				// < is not copied.
				if (thischar == closingTag.codePointAt(0))
				{
					// to prevent exception
					if (closingTag.length()+i<n)
					{
						if (closingTag.equals(articleBody.subSequence(i, closingTag.length()+i)))
						{
							i=i+closingTag.length()-1;
							htmlComment--;
						}
						else if (htmlComment==0){
							out.append(articleBody.charAt(i));
							m++;
						}
					}
				}
				else if (htmlComment==0){
					out.append(articleBody.charAt(i));
					m++;
				}
			}
			
			// wasOpening only blocks the closing test in the iteration that consumed an opening
			// tag.
			if (wasOpening==true)
				wasOpening = false;
			
		}
		
		// m counts every appended character, so this returns the whole builder.
		return out.substring(0,m);
	}
	
	
	// quite heavy method to transform nested templates
	public String expandNestedTemplates(String articleBody){
		
		int n=articleBody.length();
		StringBuilder out = new StringBuilder(n);
		
		StringBuilder template = new StringBuilder(n);
		StringBuilder template2 = new StringBuilder(n);
		
		String openingTag = "{";
		String closingTag = "}";
		
		int m = 0;
		// Count of unmatched {{ pairs; a single brace never changes it.
		int templateOpen = 0;
		boolean shouldExpand = false;
		boolean shouldExpand2 = false;
		// Depth one collects into template, depth two into template2; characters at depth three or
		// more are dropped. A template is expanded as soon as its closing braces bring the depth
		// back to the enclosing level, so its result lands where the template stood. With language en,
		// "a{{e|5}}b" becomes "a&nbsp;10<sup>5</sup>b".
		for (int i=0;i<n;i++){
			
			int thischar = articleBody.codePointAt(i);
						
			// A brace pair is consumed as a unit. A single brace is copied straight to out at any
			// depth, not into the template being collected, and a brace that is the last character
			// is dropped.
			if (thischar == openingTag.codePointAt(0)){
				// to prevent exception
				if (i+1<n)
				{
					int nextchar = articleBody.codePointAt(i+1);
					if (nextchar==thischar){
						templateOpen++;
						i++;
						} 
					else {
						char c = articleBody.charAt(i);
						out.append(c);
						m++;
					}
				}
			} 
			else if (thischar == closingTag.codePointAt(0))
				{
					// to prevent exception
					if (i+1<n)
					{
						int nextchar = articleBody.codePointAt(i+1);
						if (nextchar==thischar)
						{
							i++;
							// A surplus }} makes the depth negative. No branch below collects
							// characters at that depth, so they are dropped until a {{ brings the
							// depth back.
							templateOpen--;
						} 
						else {
							char c = articleBody.charAt(i);
							out.append(c);
							m++;
						}
					}
				}
			else if (templateOpen==0){
				
				if (shouldExpand==true){
					String html = expandTemplateText(template.toString());
					template.delete(0, template.length());
					out.append(html);
					m+=html.length();
					shouldExpand = false;
				}
				char c = articleBody.charAt(i);
				out.append(c);
				m++;
			}
			else if (templateOpen==1){
				if (shouldExpand2==true){
					String html2 = expandTemplateText(template2.toString());
					template2.delete(0, template2.length());
					template.append(html2);
					shouldExpand2 = false;
				}
				template.append(articleBody.charAt(i));
				shouldExpand = true;
			}
			else if (templateOpen==2){
				template2.append(articleBody.charAt(i));
				shouldExpand2 = true;
			}
			// Expansion happens at the end of the iteration that closed the braces, so the result
			// is placed before any following character. A template still open at the end of the
			// text is never expanded, and its collected text is lost.
			if (templateOpen==1 && shouldExpand2==true){
				String html2 = expandTemplateText(template2.toString());
				template2.delete(0, template2.length());
				template.append(html2);
				shouldExpand2 = false;
			}
			else if (templateOpen==0 && shouldExpand==true){
				String html = expandTemplateText(template.toString());
				template.delete(0, template.length());
				out.append(html);
				m+=html.length();
				shouldExpand = false;
			}
			
		}
		
		return out.substring(0,m);
	}

	// another heavy method to expand templates
	public String expandTemplate(String articleBody){
		
		// Single-level version of expandNestedTemplates: text at depth two or more is dropped, and
		// a template is expanded only when the next plain character at depth zero is reached. So
		// a{{e|5}}b gives a, the exponent, then b, while a{{e|5}} gives only a. Two templates with
		// nothing between them are collected into one buffer and expanded as one.
		int n=articleBody.length();
		StringBuilder out = new StringBuilder(n);
		
		StringBuilder template = new StringBuilder(n);
		
		String openingTag = "{";
		String closingTag = "}";
		
		int m = 0;
		int templateOpen = 0;
		boolean shouldExpand = false;
		for (int i=0;i<n;i++){
			
			int thischar = articleBody.codePointAt(i);
						
			if (thischar == openingTag.codePointAt(0)){
				// to prevent exception
				if (i+1<n)
				{
					int nextchar = articleBody.codePointAt(i+1);
					if (nextchar==thischar){
						templateOpen++;
						i++;
						} 
					else {
						char c = articleBody.charAt(i);
						out.append(c);
						m++;
					}
				}
			} 
			else if (thischar == closingTag.codePointAt(0))
				{
					// to prevent exception
					if (i+1<n)
					{
						int nextchar = articleBody.codePointAt(i+1);
						if (nextchar==thischar)
						{
							i++;
							templateOpen--;
						} 
						else {
							char c = articleBody.charAt(i);
							out.append(c);
							m++;
						}
					}
				}
			else if (templateOpen==0){
				
				if (shouldExpand==true){
					String html = expandTemplateText(template.toString());
					template.delete(0, template.length());
					out.append(html);
					m+=html.length();
					shouldExpand = false;
				}
				char c = articleBody.charAt(i);
				out.append(c);
				m++;
			}
			else if (templateOpen==1){
				template.append(articleBody.charAt(i));
				shouldExpand = true;
			}
			
		}
		
		return out.substring(0,m);
	}
	
	// expands a template, reading latitude and longitude from Coord templates
	
	public String expandTemplateText(String template){
		
		// Splits the template body and dispatches on the language preference: "it" uses the
		// Italian rules, "en" the English rules, and any other language only reads coordinates
		// from Coord and returns nothing. Any exception inside the dispatch is printed and the
		// template expands to an empty string, so one malformed part, such as a named value
		// without =, removes the whole template.
		String out = "";
		String lang = "";
		
		if (mCtx != null){
    		// get preferred language
			PreferenceHandler ph = new PreferenceHandler(mCtx);
			lang = ph.getPreference(PreferenceHandler.LANGUAGE);
		}
		
		// No context means no language, so every template is removed from the text.
		if (lang.equals(""))
			return out;
		
		try {
			// Split a template into cuts between |, do not consider [[...]] links
			String[] b = splitTemplate(template);
			
			if (lang.equals("it")){
				out = expandTemplateIT(b);
			}
			else if (lang.equals("en"))
			{
				out = expandTemplateEN(b);
			}
			
			// other languages
			else if (b[0].equals("Coord")){
				
				// <nowiki>{{Coord|60|10|N|24|56|13|E|display=title}}</nowiki>
				// Coord template with dMS or DD latitude and longitude - in a standardised format
				// latitude longitude
				
				ArrayList<String> latitude = new ArrayList<String>();
				ArrayList<String> longitude = new ArrayList<String>();
				boolean isLatitude = true;
				boolean addtogeo = false;
				
				// Worked through {{Coord|60|10|N|24|56|13|E|display=title}}: 60 and 10 go to
				// latitude and N ends it; 24, 56 and 13 go to longitude, and E starts the scan for
				// display=title and stops the loop. Each number peeks at the next part and steps
				// back with i-- when that part is not a hemisphere letter.
				for (int i=1;i<b.length;i++){
					
					if (isLatitude) {
						// we started with the latitude
						if (b[i].equals("N")||b[i].equals("S")) {
							// we have finished the latitude
							String NS = b[i];
							isLatitude = false;
						}
						else {
							// seconds/min decimal
							if (b[i].contains(".")){
								latitude.add(b[i]);
								i++;
								if (b[i].equals("N")||b[i].equals("S")) {
									String NS = b[i];
								}
								isLatitude = false;
							}
							else {
								latitude.add(b[i]);
								i++;
								if (b[i].equals("N")||b[i].equals("S")) {
									String NS = b[i];
									// we have finished the latitude
									isLatitude = false;
								}
								else {
									// no N/S marker follows: step back
									i--;
								}
							}						
						}
					}
					else {
						// we finished the latitude and now the longitude
						if (b[i].equals("E")||b[i].equals("W")) {
							// we have finished the longitude
							String EW = b[i];
						}
						
						else {
							
							if (b[i].startsWith("type")){
								String type = b[i].split("=")[1];
								break;
							}
							if (b[i].equals("display=title")){
								addtogeo = true;
							}
							else {
							if (b[i].contains(".")){
								longitude.add(b[i]);
								i++;
								if (b[i].equals("E")||b[i].equals("W")) {
									String NS = b[i];
								}
							}
							else {
								longitude.add(b[i]);
								i++;
								if (i<b.length){
									if (b[i].equals("E")||b[i].equals("W")) {
										String EW = b[i];
										// we have finished the longitude
										for (int k=i+1;k<b.length;k++)
											if (b[k].equals("display=title")) addtogeo = true;
										break;
									}
									else i--;
								}
							}
							}
						}
					}
				}
				// Coordinates are stored only when display=title is present. For the example
				// above, lat is 60 + 10/60 = 60.1667 and lng is 24 + (56 + 13/60)/60 = 24.9369.
				if (addtogeo==true){
					lat = toDecimal(latitude);
					lng = toDecimal(longitude);
					for (int k=1;k<b.length;k++){
						// The sign comes from an S or W part anywhere in the template, not from
						// its position.
						if (b[k].equals("S")) lat = -lat;
						if (b[k].equals("W")) lng = -lng;
					}
					_hasLocationInfo = true;
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return out;
	}
	
	/**
	 * English rules for val, e, birth date, death date, infobox and quote templates. b[0] is the
	 * template name as written, including surrounding whitespace, and any other name yields an
	 * empty string.
	 */
	private String expandTemplateEN(String[] b){
		
		String out = "";
		// "{{val|1.23|e=5|u=m}}" gives "1.23&nbsp;10<sup>5</sup> m". Named parts are matched by
		// their first letter.
		if (b[0].equals("val")){
			
			String prefix = "";
			String suffix = "";
			String units = "";
			String perUnits = null;
			
			ArrayList<String> unnamed = new ArrayList<String>();
			
			// val needs at least one unnamed value after the name; otherwise the index throws and
			// the template is removed.
			unnamed.add(b[1]);
			
			for (int i=2;i<b.length;i++){
				// Each e part appends another exponent to out, which is kept and placed after the
				// numbers in the final string.
				if (b[i].startsWith("e")){
					out += "&nbsp;10<sup>";					
					out += b[i].split("=")[1];
					out += "</sup>";
				}
				else if (b[i].startsWith("p")){
					prefix = b[i].split("=")[1];
				}
				else if (b[i].startsWith("s")){
					suffix = b[i].split("=")[1];
				}
				else if (b[i].startsWith("u") && !b[i].startsWith("up")){
					units = b[i].split("=")[1];
				}
				else if (b[i].startsWith("up")){
					perUnits = b[i].split("=")[1];
				}
				else if (b[i].equals("-")){
					// do not consider blank units
				}
				else {
					unnamed.add(b[i]);
				}
			}
			
			if (perUnits!=null){
				units += "/"+perUnits;
			}
						
			// Two unnamed values form a value and its uncertainty: {{val|5|2}} gives 5±2 and
			// {{val|1.234|(5)}} gives 1.234(5), each followed by a space because units is empty.
			// With four values, the third and fourth are stacked in a small inline-block span and
			// the second is not shown; with three, only the first is shown.
			String numbers = unnamed.get(0);
			if (unnamed.size()==2){
				if (unnamed.get(1).startsWith("("))
					numbers += unnamed.get(1);
				else 
					numbers += "\u00b1"+ unnamed.get(1);
			}
			else if (unnamed.size()==4 ){
				String span = "<span style=\"display:inline-block;margin-bottom:-0.3em;vertical-align:-0.4em;line-height:1.2em;font-size:85%;text-align:right\">";
				numbers += span + unnamed.get(2) + "<br>" + unnamed.get(3)+ "</span>";
			}
					
			out = prefix + numbers + out + suffix + " " +units;
		}
		else if (b[0].equals("e")){
			out += "&nbsp;10<sup>";
			out += b[1];
			out += "</sup>";
		} 
		else if (b[0].toLowerCase().startsWith("birth date")) {
			// Joins the next three parts with slashes, so {{birth date|1900|5|3}} gives 1900/5/3;
			// fewer parts throw and remove the template. The name is lowercased before the test,
			// so any name that begins with birth date matches.
			out = b[1] + "/" + b[2]+ "/" + b[3];
		}
		else if (b[0].toLowerCase().startsWith("death date")) {
			out = b[1] + "/" + b[2]+ "/" + b[3];
		}
		else if (b[0].toLowerCase().replace("\n", "").trim().startsWith("infobox ")) {
			// The name is tested after lowercasing, removing newlines and trimming, so any name
			// starting with infobox and a space qualifies.
			String name = null;
			String birth_date = null;
			String birth_place = null;
			String death_date = null;
			String death_place = null;
			String nationality = null;
			String other_names = null;
			String occupation = null;
			String years_active = null;
			String known_for = null;
			
			ArrayList<String> latitude = new ArrayList<String>();
			ArrayList<String> longitude = new ArrayList<String>();
			String latNS = null;
			String longEW = null;
			
			boolean addtogeo = false;
			
			// Keys are matched by prefix on the trimmed part. The value is the text between the
			// first and second =, with newlines removed but spaces kept. An empty value throws:
			// only lats and longs catch this locally, and any other field removes the whole
			// infobox. Coordinate parts are added in template order.
			for (int i=1;i<b.length;i++){
				if (b[i].trim().startsWith("name")){
					name = b[i].split("=")[1].replace("\n", "");
				}
				else if (b[i].trim().startsWith("birth_date")){
					birth_date = b[i].split("=")[1].replace("\n", "");
				}
				else if (b[i].trim().startsWith("birth_place")){
					birth_place = b[i].split("=")[1].replace("\n", "");
				}
				else if (b[i].trim().startsWith("death_date")){
					death_date = b[i].split("=")[1].replace("\n", "");
				}
				else if (b[i].trim().startsWith("death_place")){
					death_place = b[i].split("=")[1].replace("\n", "");
				}
				else if (b[i].trim().startsWith("nationality")){
					nationality = b[i].split("=")[1].replace("\n", "");
				}
				else if (b[i].trim().startsWith("other_names")){
					other_names = b[i].split("=")[1].replace("\n", "");
				}
				else if (b[i].trim().startsWith("occupation")){
					occupation = b[i].split("=")[1].replace("\n", "");
				}
				else if (b[i].trim().startsWith("years_active")){
					years_active = b[i].split("=")[1].replace("\n", "");
				}
				else if (b[i].trim().startsWith("known_for")){
					known_for = b[i].split("=")[1].replace("\n", "");
				}
				else if (b[i].trim().startsWith("latd")){
					latitude.add(b[i].split("=")[1].replace("\n", ""));
					addtogeo= true;
				}
				else if (b[i].trim().startsWith("latm")){
					latitude.add(b[i].split("=")[1].replace("\n", ""));
				}
				else if (b[i].trim().startsWith("lats")){
					try {				
						latitude.add(b[i].split("=")[1].replace("\n", ""));
					} catch (Exception e){
						e.printStackTrace();
					}
				}
				else if (b[i].trim().startsWith("latNS")){
					latNS = b[i].split("=")[1].replace("\n", "");
				}
				
				else if (b[i].trim().startsWith("longd")){
					longitude.add(b[i].split("=")[1].replace("\n", ""));
				}
				else if (b[i].trim().startsWith("longm")){
					longitude.add(b[i].split("=")[1].replace("\n", ""));
				}
				else if (b[i].trim().startsWith("longs")){
					try {				
						longitude.add(b[i].split("=")[1].replace("\n", ""));
					} catch (Exception e){
						e.printStackTrace();
					}
				}
				else if (b[i].trim().startsWith("longEW")){
					longEW = b[i].split("=")[1].replace("\n", "");
				}
			}
			
			// The output is the name followed directly by the bracketed places and dates;
			// name=Ada, birth_place=London, birth_date=1815 gives Ada(London, 1815). Occupation is
			// appended with no space before it.
			if (name!=null)
				out += name;
			
			String bio = "";
			
			if (birth_place!=null)
				bio += birth_place;
			
			if (birth_date!=null)
				bio += ", "+birth_date;
			
			if (death_place!=null)
				bio += " \u2014"+death_place;
			
			if (death_date!=null)
				bio += ", "+death_date;
			
			if (!bio.equals(""))
				out += "("+bio.trim()+")";
			
			if (nationality!=null)
				out += " "+nationality;
				
			if (occupation!=null)
				out += occupation;
			
			if (known_for!=null)
				out += " "+known_for;
			
			// Coordinates are stored only when latd was present; latd=51 with latm=30 gives 51 +
			// 30/60 = 51.5. If latitude parses but longitude has no parts, lat is updated but the
			// exception leaves the flag unset.
			if (addtogeo==true){
				lat = toDecimal(latitude);
				lng = toDecimal(longitude);
				if (latNS!=null && latNS.trim().equals("S")) lat = -lat;
				if (longEW!=null && longEW.trim().equals("W")) lng = -lng;
				_hasLocationInfo = true;
			}
		}
		else if ((b[0].trim().equals("Quote"))||(b[0].trim().equals("quote"))){
			
			// Parts 1= and 2= go to fixed positions and unnamed parts to their own position.
			// {{quote|Text|Author}} gives a blockquote with ''Text'' in wiki italics, an escaped
			// break, a dash and Author. An insert beyond the current list size throws and removes
			// the template.
			ArrayList<String> bits = new ArrayList<String>();
			
			for (int i=1;i<b.length;i++){
				
				if (b[i].startsWith("1=")){
					bits.add(0, b[i].substring("1=".length()));
				}
				else if (b[i].startsWith("2=")){
					bits.add(1, b[i].substring("2=".length()));
				}
				else if (b[i].startsWith("3=")){
					bits.add(2, b[i].substring("3=".length()));
				}
				else if (b[i].startsWith("4=")){
					bits.add(2, b[i].substring("4=".length()));
				}
				else {
					bits.add(i-1,b[i]);
				}
			}
			
			out = "<blockquote>";
			
			for (int i=0;i<bits.size();i++){
				if (i==0)
					out += "''" + bits.get(i) + "''&lt;br /&gt;\u2014";
				else out += bits.get(i);
			}
			
			out += "</blockquote>";
			
		}
		
		return out;
	}

	/**
	 * Italian rules for M, the quote names Citazione, Q, Quote and quote, and Bio. b[0] must match
	 * exactly, except that bio or Bio may also carry a trailing newline.
	 */
	private String expandTemplateIT(String[] b) {
		String out = "";
		// "{{M|1.5|e=3}}" gives "1.5&nbsp;10<sup>3</sup>". e is tested before pm, and other parts
		// are appended as they are.
		if (b[0].equals("M")){
			
			out = b[1];
			
			for (int i=2;i<b.length;i++){
				if (b[i].startsWith("e")){
					out += "&nbsp;10<sup>";					
					out += b[i].split("=")[1];
					out += "</sup>";
				}
				else if (b[i].startsWith("pm")){
					out += "\u00b1";
					out += b[i].split("=")[1];
				}
				else if (b[i].equals("-")){
					// do not consider blank units
				}
				else {
					out += b[i];
				}
			}
		}
		else if ((b[0].equals("Citazione"))||(b[0].equals("Q"))||(b[0].equals("Quote"))||(b[0].equals("quote"))){
						
			// Same positional assembly as the English quote branch.
			ArrayList<String> bits = new ArrayList<String>();
			
			for (int i=1;i<b.length;i++){
				
				if (b[i].startsWith("1=")){
					bits.add(0, b[i].substring("1=".length()));
				}
				else if (b[i].startsWith("2=")){
					bits.add(1, b[i].substring("2=".length()));
				}
				else if (b[i].startsWith("3=")){
					bits.add(2, b[i].substring("3=".length()));
				}
				else if (b[i].startsWith("4=")){
					bits.add(2, b[i].substring("4=".length()));
				}
				else {
					bits.add(i-1,b[i]);
				}
				
			}
			
			out = "<blockquote>";
			
			for (int i=0;i<bits.size();i++){
				if (i==0)
					out += "''" + bits.get(i) + "''&lt;br /&gt;\u2014";
				else out += bits.get(i);
			}
			
			out += "</blockquote>";
			
			
		}
		else if ((b[0].equals("bio"))||(b[0].equals("Bio"))||(b[0].equals("bio\n"))||(b[0].equals("Bio\n"))){
			ArrayList<String> segni = new ArrayList<String>();
			String Nome = null;
			String Cognome = null;
			String Sesso = null;
			String LuogoNascita = null;
			String GiornoMeseNascita = null;
			String AnnoNascita = null;
			String LuogoMorte = null;
			String GiornoMeseMorte = null;
			String AnnoMorte = null;
			String Attivita = null;
			String AttivitaAltre = null;
			String Nazionalita = null;
			String PostNazionalita = null;
			boolean SenzaIncipit = false;
			String FineIncipit = null;
			// Keys are matched by prefix without trimming, so a part with a space before its key
			// is ignored. AttivitàAltre is tested before Attività because the latter is its
			// prefix.
			for (int i=1;i<b.length;i++){
				if (b[i].startsWith("Nome")){
					Nome = b[i].split("=")[1].replace("\n", "");
				}
				else if (b[i].startsWith("Cognome")){
					Cognome = b[i].split("=")[1].replace("\n", "");
				}
				else if (b[i].startsWith("Sesso")){
					Sesso = b[i].split("=")[1].replace("\n", "");
				}
				
				else if (b[i].startsWith("LuogoNascita")){
					LuogoNascita = b[i].split("=")[1].replace("\n", "");
				}	
				else if (b[i].startsWith("GiornoMeseNascita")){
					GiornoMeseNascita = b[i].split("=")[1].replace("\n", "");
				}
				else if (b[i].startsWith("AnnoNascita")){
					AnnoNascita = b[i].split("=")[1].replace("\n", "");
				}
				else if (b[i].startsWith("LuogoMorte")){
					LuogoMorte = b[i].split("=")[1].replace("\n", "");
				}	
				else if (b[i].startsWith("GiornoMeseMorte")){
					GiornoMeseMorte = b[i].split("=")[1].replace("\n", "");
				}
				else if (b[i].startsWith("AnnoMorte")){
					AnnoMorte = b[i].split("=")[1].replace("\n", "");
				}
				else if (b[i].startsWith("Attivit\u00e0Altre")){
					AttivitaAltre = b[i].split("=")[1].replace("\n", "");
				}
				else if (b[i].startsWith("Attivit\u00e0")){
					String a = b[i].split("=")[1].replace("\n", "");
					// The plain Attività value goes first and numbered ones follow in template
					// order: Attività2=storico followed by Attività=filosofo gives "filosofo,
					// storico".
					if (b[i].split("=")[0].trim().equals("Attivit\u00e0"))
						Attivita = (Attivita==null) ? a : a + ", " + Attivita;
					else
						Attivita = (Attivita==null) ? a : Attivita + ", " + a;
				}
				else if (b[i].startsWith("Nazionalit\u00e0")){
					Nazionalita = b[i].split("=")[1].replace("\n", "");
				}
				else if (b[i].startsWith("PostNazionalit\u00e0")){
					PostNazionalita = b[i].split("=")[1].replace("\n", "");
				}
	
			}
			// Benedetto Croce (Pescasseroli, 1866 – Napoli, 1952) è stato un filosofo, storico, politico, senatore
			// LuogoNascita = Pescasseroli - GiornoMeseNascita = 25 febbraio - AnnoNascita = 1866 - LuogoMorte = Napoli - GiornoMeseMorte = 20 novembre - AnnoMorte = 1952 - Attività = filosofo ; Attività2 = storico ; Attività3 = politico ; Attività4 = senatore
			if (Nome!=null) out = Nome + " " ;
			if (Cognome!=null) out +=Cognome + " " ;
				
			// For example, Nome=N, Cognome=C, LuogoNascita=Roma, AnnoNascita=1900,
			// Attività=pittore gives "N C (Roma 1900) pittore." with the final dot.
			String bio = "";
			
			if (LuogoNascita!=null)
				bio += LuogoNascita;
			
			if (GiornoMeseNascita!=null)
				bio += ", "+GiornoMeseNascita;
			
			if (AnnoNascita!=null)
				bio += " "+AnnoNascita;
			
			if (LuogoMorte!=null)
				bio += " \u2014"+LuogoMorte;
			
			if (GiornoMeseMorte!=null)
				bio += ", "+GiornoMeseMorte;
			
			if (AnnoMorte!=null)
				bio += " "+AnnoMorte;
			
			if (!bio.equals(""))
				out += "("+bio.trim()+")";
			
			if (Attivita!=null)
				out += " "+Attivita;
	
			if (AttivitaAltre!=null)
				out += " "+AttivitaAltre;
		
			if (Nazionalita!=null)
				out += " "+Nazionalita;
			
			if (PostNazionalita!=null)
				out += " "+PostNazionalita;
			
			if (SenzaIncipit==true)
				out += " "+FineIncipit;

			// The dot is added even when no field was found, so an empty Bio yields a lone dot.
			out += ".";
	
		}
		
		return out;
	}

	// split a template tag on |, do not consider [[...]] links. 
	private String[] splitTemplate(String template) {
		
		// Splits on | outside [[ ]] links and keeps each piece's whitespace; a|[[b|c]]|d gives a,
		// [[b|c]], d. An empty template gives one empty piece, so b[0] always exists, and a
		// trailing | gives a trailing empty piece.
		ArrayList<String> bits = new ArrayList<String>();
		String bit = "";
		boolean isInternalLink = false;
		
		for (int i=0;i<template.length();i++)
		{
			if (template.charAt(i)=="|".charAt(0)){
				if (isInternalLink==true)
					bit += template.substring(i, i+1);
				else {
					bits.add(bit);
					bit = "";
				}
			}
			else {
				
				// Link brackets are detected only where at least two more characters follow, so [[
				// or ]] in the last two characters does not change the state.
				if (i+2<template.length())
				{
					if (template.substring(i, i+2).equals("[["))
						isInternalLink = true;
					if (template.substring(i, i+2).equals("]]"))
						isInternalLink = false;
				}
				
				bit += template.substring(i, i+1);
			}
			
		}
		
		bits.add(bit);
		
		String [] ret = new String[bits.size()];
		for (int i=0;i<bits.size();i++){
			ret[i] = bits.get(i);
		}
		
		return ret;
	}

	/**
	 * Reads degrees, then optional minutes and seconds, as degrees + (minutes + seconds/60)/60;
	 * the list 24, 56, 13 gives 24.9369. An empty list or a non-numeric part throws.
	 */
	private double toDecimal(ArrayList<String> latitude) {
		
		double l = Double.parseDouble(latitude.get(0));
		
		double min = 0;
		double sec = 0;
		
		if (latitude.size()>1)
			min = Double.parseDouble(latitude.get(1));
		if (latitude.size()>2)
			sec = Double.parseDouble(latitude.get(2));
					
		l = l + ((min + (sec/60))/60);
		if (latitude.size()>3){
			// S = south
			if (latitude.get(3).equals("S"))
				l = 180-l;
            else if (latitude.get(3).equals("E")) 
            	l = -l;
		}
		
		return l;
	}
	
	private double toDecimal(HashMap<String, String> latitude) {
		double l = Double.parseDouble(latitude.get("latd"));
		
		double min = 0;
		double sec = 0;
		
		if (latitude.size()>1)
			min = Double.parseDouble(latitude.get(1));
		if (latitude.size()>2)
			sec = Double.parseDouble(latitude.get(2));
					
		l = l + ((min + (sec/60))/60);
		if (latitude.size()>3){
			// S = south
			if (latitude.get(3).equals("S"))
				l = 180-l;
            else if (latitude.get(3).equals("E")) 
            	l = -l;
		}
		
		return l;
		
	}
	
	// removes HTML comments
    public String removeHtmlComments(String articleBody){
	
    	// Copies the text outside <!-- --> comments, counting nesting depth in htmlComment; a<!--
    	// x -->b gives ab. A marker is recognised only when at least one character follows it. A
    	// stray --> makes the depth negative, and later text is then dropped until another opening
    	// marker.
    	int n=articleBody.length();
		StringBuilder out = new StringBuilder(n);
		
		int m = 0;
		String openingTag = "<!--";
		String closingTag = "-->";
		int htmlComment = 0;
		for (int i=0;i<n;i++){
			
			int thischar = articleBody.codePointAt(i);
			// check html comment opening
			if (thischar == openingTag.codePointAt(0)){
				// to prevent exception
				if (i+openingTag.length()<n)
				{
					String beginComment = (String)articleBody.subSequence(i, i+openingTag.length());
					if (openingTag.equals(beginComment)){
						htmlComment++;								
						i=i+openingTag.length()-1;
					}
					else if (htmlComment==0){
						out.append(articleBody.charAt(i));
						m++;
					}
				}
				else if (htmlComment==0){
					out.append(articleBody.charAt(i));
					m++;
				}
			} 
			// check html comment closing
			else if (thischar == closingTag.codePointAt(0))
					{
						// to prevent exception
						if (i+closingTag.length()<n)
						{
							if (closingTag.equals(articleBody.subSequence(i, i+closingTag.length())))
							{
								i=i+closingTag.length()-1;
								htmlComment--;
							}
							else if (htmlComment==0){
								out.append(articleBody.charAt(i));
								m++;
							}
						}
						else if (htmlComment==0){
							out.append(articleBody.charAt(i));
							m++;
						}
					}
			else if (htmlComment==0){
				out.append(articleBody.charAt(i));
				m++;
			}
				
		}
		return out.substring(0,m);
    }
	    
	/*
	 * splits the text on <math> blocks: text and formulas alternate
	 */
    public ArrayList<String> edoSplitWikiMarkupOnMath(String articleBody){
	
    	// Returns text and formulas in alternation, always starting with text: x<math>y</math>z
    	// gives x, y, z. The list is never empty, and an empty input gives one empty string.
    	// Trailing text after the last formula is added only when it is non-empty, and the text of
    	// an unclosed math block is lost. The tags must be exactly <math> and </math>, and each is
    	// recognised only when at least one character follows it.
    	int n=articleBody.length();
		String tag = "math";
    	StringBuilder out = new StringBuilder(n);
		StringBuilder formula = new StringBuilder(n);
		ArrayList<String> textsplit = new ArrayList<String>();
		int m = 0;
		String openingTag = "<"+tag+">";
		String closingTag = "</"+tag+">";
		// 0 outside a formula and 1 inside; opening tags are ignored while inside, so math blocks
		// do not nest.
		int htmlComment = 0;
		boolean wasOpening = false;
		for (int i=0;i<n;i++){
			
			int thischar = articleBody.codePointAt(i);
			// check math opening
			if ((thischar == openingTag.codePointAt(0))&&(htmlComment==0)){
				// to prevent exception
				if (i+openingTag.length()<n)
				{
					String beginComment = (String)articleBody.subSequence(i, i+openingTag.length());
					if (openingTag.equals(beginComment)){
						wasOpening = true;
						htmlComment++;								
						i=i+openingTag.length()-1;
						// The text before a formula is added even when empty, which keeps formulas
						// at odd indexes.
						textsplit.add(out.toString());
						out.delete(0, out.length());
					}
				}
			} 
			
			// check math closing
			if (wasOpening==false){
				if (thischar == closingTag.codePointAt(0))
				{
					// to prevent exception
					if (i+closingTag.length()<n)
					{
						if (closingTag.equals(articleBody.subSequence(i, i+closingTag.length())))
						{
							
							i=i+closingTag.length()-1;
							htmlComment--;
							textsplit.add(formula.toString());
							formula.delete(0, formula.length());
						
						}
						else if (htmlComment==0){
							out.append(articleBody.charAt(i));
							m++;
						}
						else {
							formula.append(articleBody.charAt(i));
						}
					}
					else if (htmlComment==0){
						out.append(articleBody.charAt(i));
						m++;
					}
					else {
						formula.append(articleBody.charAt(i));
					}
				}
				else if (htmlComment==0){
					out.append(articleBody.charAt(i));
					m++;
				}
				else if (htmlComment>0) {
					formula.append(articleBody.charAt(i));
				}
			}
			
			if (wasOpening==true)
				wasOpening = false;
				
		}
		
		if (out.length()>0)
			textsplit.add(out.toString());
		
		if (textsplit.size()==0){
			textsplit.add(out.toString());
		}
		return textsplit;
    }
    
    /**
     * Must be called before convertToHtml or decorateHtml; the next page built redirects, and the
     * value is then cleared.
     */
    public void setRedirectTo(String redirectTo){
    	this.redirectTo=redirectTo;
    }

    // removes namespaced links such as [[File:..]]
	public String removeStrangeLinks(String articleBody) {
		
		// Collects each [[...]] at any nesting depth into inlink. When the depth returns to zero,
		// the link is written out unless isNamespace accepts the text after the opening brackets,
		// so [[New York]] is kept and [[File:x.png|thumb]] is dropped. Inside a link, an inner [[
		// or ]] is kept as a single bracket, because only the character at the advanced index is
		// added.
		int n=articleBody.length();
		String openingTag = "[";
		String closingTag = "]";
		
		StringBuilder out = new StringBuilder(n);
		StringBuilder inlink = new StringBuilder();
		
		int m = 0;
		int templateOpen = 0;
		boolean skip = false;
		boolean justClosed = false;
		
		for (int i=0;i<n;i++){
			
			int thischar = articleBody.codePointAt(i);
						
			if (thischar == openingTag.codePointAt(0)){
				// to prevent exception
				if (i+1<n)
				{
					int nextchar = articleBody.codePointAt(i+1);
					if (nextchar==thischar){
						templateOpen++;
						i++;
						if (templateOpen==1)
							inlink.append("[");
					}
					else {
						char c = articleBody.charAt(i);
						out.append(c);
						m++;
					}
				}
			} 
			else if (thischar == closingTag.codePointAt(0))
				{
					// to prevent exception
					if (i+1<n)
					{
						int nextchar = articleBody.codePointAt(i+1);
						if (nextchar==thischar)
						{
							i++;
							templateOpen--;
							if (templateOpen==0){
								
								// substring(2) skips the [[ that the first bracket pair put into
								// inlink.
								skip = isNamespace(inlink.toString().substring(2));
								
								inlink.append("]]");
								justClosed  = true;
							}
						} 
						else {
							char c = articleBody.charAt(i);
							out.append(c);
							m++;
						}
					}
				}
			
			if (templateOpen>0) {
				char c = articleBody.charAt(i);
				inlink.append(c);
			} else if (templateOpen==0){
		
				// The second closing bracket is not copied here; the collected link, which already
				// ends in ]], takes its place.
				if (justClosed==true){
					if (skip==false){
						out.append(inlink.toString());
						m+=inlink.length();
					}
					if (inlink.length()>0)
						inlink.delete(0, inlink.length());
					
					justClosed = false;
				}
				else {
					char c = articleBody.charAt(i);
					out.append(c);
					m++;
				}
			}
			
		}
		Log.d(TAG, String.format("n %d m %d", n, m));
		return out.substring(0,m);
	}

	/**
	 * True when a colon appears before any space at a position other than the first: File:x.png
	 * gives true, New York gives false, and :Category:X gives true through its second colon. A
	 * colon only at the start gives false.
	 */
	private boolean isNamespace(String string) {
		
		boolean ret = false;
		for (int i=0;i<string.length();i++){
			if (string.codePointAt(i)==":".codePointAt(0)) {
				if (i!=0)
					return true;
			}
			else if (string.codePointAt(i)==" ".codePointAt(0)) {
				return false;
			}
		}
		
		return ret;
	}

	/**
	 * Runs only the template stage of WikiMarkup2HTML and returns wiki markup, with each formula
	 * wrapped in math tags surrounded by blank lines.
	 */
	public String expandTemplateSaveMath(String articleBody) {
		
		ArrayList<String> splitme = this.edoSplitWikiMarkupOnMath(articleBody);
		String ab = "";
		for (int i=0;i<splitme.size();i++){
			if ((i % 2)!=0){
				ab += "\n\n<math>\n\n"+splitme.get(i)+"\n\n</math>\n\n";
			}
			else ab += this.expandNestedTemplates(splitme.get(i));  
		}
		
		return ab;
	}

	/**
	 * Returns true once after a template stored coordinates and clears the flag, so a second call
	 * returns false until another template sets them. Read getLatitude and getLongitude after this
	 * call.
	 */
	public boolean hasLocationInfo() {
		if (_hasLocationInfo){ _hasLocationInfo = false; return true;}
		else return _hasLocationInfo;
	}

	public double getLatitude() {
		return lat;
	}
	

	public double getLongitude() {
		return lng;
	}

	/**
	 * Holds a min and max pair; the no-argument constructor leaves both at zero.
	 */
	public class TemplateBoundaries {
		
		private int min;
		private int max;
		
		public TemplateBoundaries(int min, int max){
			this.min = min;
			this.max = max;
		}
		
		public TemplateBoundaries(){
			
		}
		
		public void setMin(int min){
			this.min = min;
		}
		
		public void setMax(int max){
			this.max = max;
		}
		
		public int getMin(){
			return this.min;
		}
		
		public int getMax(){
			return this.max;
		}
	}

	
}
