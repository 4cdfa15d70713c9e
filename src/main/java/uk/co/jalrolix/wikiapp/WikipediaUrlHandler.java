/*
 * Builds Android Uri objects for wiki article pages, page-id links, MediaWiki API queries, search,
 * the main page and a time-based query. It works from state set through setters or parsed from an
 * incoming link. Every builder reads the shared domain, language, mobile prefix, title or page id
 * fields, so those must be set first, and getDomain throws when no domain is set. Wikitravel hosts
 * use a separate layout with the language as a path segment, while the other domains put the
 * language in the host name.
 */
package uk.co.jalrolix.wikiapp;

import android.net.Uri;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class WikipediaUrlHandler {
	
	/**
	 * Stored and returned by its accessors only; none of the builders here read it.
	 */
	private WAction _action;	
	public static final String wikitravel	=	"wikitravel.org";
	public static final String wikipedia	=	"wikipedia.org";
	public static final String wiktionary	=	"wiktionary.org";
	/**
	 * Marker values accepted by setDomain; getMode maps offline to offline mode and every other
	 * domain to online.
	 */
	public static final String local_file	=	"local_file";
	public static final String offline		=	"offline";


	public enum WAction { TITLE_ADDRESS, PAGEID_ADDRESS, SEARCH, LANGLINKS, API_CURRENT_REVISION, OFFLINE_TITLE, OFFLINE_ARTICLEID, ARTICLE_OF_THE_DAY, MAIN_PAGE, READING_LIST_FILE };
	private String _domain;
	private String _language;
	/**
	 * Joined straight onto the domain with no separator, so "m." yields en.m.wikipedia.org and an
	 * empty string yields en.wikipedia.org.
	 */
	private String _mobileprefix;
	private String _title;
	private String _pageid;
	private String _localFile;

	
	private String _searchString;
	
	private String _scheme = "http";
	
	private String _path_wiki = "wiki"; // ie http://en.wikipedia.org/wiki/article
	private String _path_api = "w"; // ie http://en.wikipedia.org/w/api.php
	private String _api = "api.php";
	
	private String _curid = "curid";
	private String _titles = "titles";
	private String _pageids = "pageids";
	
	private boolean logs = true;
	private String TAG = "WikipediaUrlHandler";
	
	public WikipediaUrlHandler () {
				
	}
	
	
	
	public WikipediaUrlHandler (Uri link) throws URISyntaxException {
		// Only wikipedia.org links set language and domain, and the first host label becomes the
		// language, so en.m.wikipedia.org gives "en". For any other host both stay unset.
		if(link.getAuthority().contains(wikipedia)) {
			if (logs) Log.d(TAG, link.getAuthority());
			setLanguage(link.getAuthority().split("\\.")[0]);			
			setDomain(wikipedia);
		}
		
		List<String> pathseg = link.getPathSegments();
		// A path such as /wiki/Rome gives the title "Rome". With no path the query parameters are
		// read instead, and each overwrites the page id, so the last value wins: ?curid=123 gives
		// "123".
		if(pathseg.size() > 0) {
			setTitle(pathseg.get(pathseg
				.size() - 1));
		}
		else {
			List<NameValuePair> params = URLEncodedUtils.parse(new URI(link.toString()), "UTF-8");
			for (NameValuePair param : params) {
				setPageid(param.getValue());
			}
		}
		
		
	}


	public void setDomain(String domain) throws IllegalArgumentException {
		// Values other than the five constants are ignored silently, leaving any earlier domain in
		// place.
		if(domain.equals(wikipedia) ||
				domain.equals(wiktionary) ||
				domain.equals(offline) ||
				domain.equals(wikitravel) ||
				domain.equals(local_file)) {
			_domain = domain;
		}
	}

	public String getDomain() throws NullPointerException {
		if(_domain == null) {
			throw new NullPointerException("Please set domain first");
		}
		else {
			return _domain;
		}
		
	}

	public void setWAction (WAction action) {
		_action = action;
	}
	
	public WAction getWAction () {
		return _action;
	}



	public Uri getWikiArticleAddress() throws NullPointerException {
		Uri.Builder ub = new Uri.Builder();
		ub.scheme(_scheme);
		boolean english = (getDomain().equals(wikitravel)) ? true : false;
		if(!english) {
			ub.authority(getLanguage()+"."+getMobileprefix()+getDomain());
			ub.appendPath(_path_wiki);
		}
		else {
			ub.authority(getMobileprefix()+getDomain());
			ub.appendPath(getLanguage());
		}
		
		// A null title makes replace throw, and the catch then appends a placeholder segment so a
		// Uri is still returned.
		try {
			ub.appendPath(getTitle().replace(" ", "_")); // spaces become underscores in the article path
		} 
		catch (Exception e) {
			e.printStackTrace();
			ub.appendPath("errorTitleNotFound");
		}
		return ub.build();
	}
	
	public Uri getWikiPageidAddress(String pageid) throws NullPointerException {
		Uri.Builder ub = new Uri.Builder();
		ub.scheme(_scheme);
		ub.authority(getLanguage()+"."+getMobileprefix()+getDomain());
		ub.appendQueryParameter("curid", pageid);
		
		return ub.build();
	}


	// queries
	
	public Uri getApiLanglinkQuery(String pageid) throws NullPointerException {		
		Uri.Builder ub = new Uri.Builder();
		ub.scheme(_scheme);
		boolean english = (getDomain().equals(wikitravel)) ? true : false;
		if(!english) {
			ub.authority(getLanguage()+"."+getMobileprefix()+getDomain());
			ub.appendPath(_path_api);
			ub.appendPath(_api);
		}
		else {
			// The wikitravel API host drops the mobile prefix and sits under wiki/<lang>/api.php.
			ub.authority(getDomain());
			ub.appendPath(_path_wiki);
			ub.appendPath(getLanguage());
			ub.appendPath(_api);
		}
		
		ub.appendQueryParameter("format", "xml");
		ub.appendQueryParameter("action", "query");
		ub.appendQueryParameter("prop", "langlinks");
		ub.appendQueryParameter("lllimit", "500");
		
		
		// A title takes priority over a page id, and with neither set the method returns null
		// instead of a Uri.
		if(getTitle() != null) {
			ub.appendQueryParameter(_titles, getTitle());
			return ub.build();
		}
		else if(getPageid() != null) {
			ub.appendQueryParameter(_pageids, getPageid());			
			return ub.build();
		}
		
		return null;

	}
	
	public Uri getApiCurrentArticleRevision() throws NullPointerException {		
		Uri.Builder ub = new Uri.Builder();
		ub.scheme(_scheme);
		ub.authority(getLanguage()+"."+getMobileprefix()+getDomain());
		ub.appendPath(_path_api);
		ub.appendPath(_api);
		
		ub.appendQueryParameter("format", "xml");
		ub.appendQueryParameter("action", "query");
		ub.appendQueryParameter("prop", "revisions");
		ub.appendQueryParameter("rvprop", "content");
		
		// Uses the same title-then-page-id choice as the langlinks query and returns null when
		// neither is set.
		if(getTitle() != null) {
			ub.appendQueryParameter(_titles, getTitle());
			return ub.build();
		}
		else if(getPageid() != null) {
			ub.appendQueryParameter(_pageids, getPageid());			
			return ub.build();
		}
		
		return null;

	}


	public Uri getArticleOfTheDay() {
		Calendar oggi = Calendar.getInstance();
		// DAY_OF_YEAR is 1-based, so 1 January gives 0. At 14:00 that day the digits are
		// concatenated unpadded as "014" and set as the raw encoded query.
		Integer mDay = oggi.get(Calendar.DAY_OF_YEAR) - 1;
		Integer hour = oggi.get(Calendar.HOUR_OF_DAY);
		String tfa = mDay + "" + hour;

		Uri.Builder ub = new Uri.Builder();
		ub.scheme(_scheme);
		ub.authority(getLanguage()+"."+getMobileprefix()+getDomain());
		ub.encodedQuery(tfa);
		
		return ub.build();
	}



	public Uri getMainPage() {
		Uri.Builder ub = new Uri.Builder();
		ub.scheme(_scheme);
		boolean english = (getDomain().equals(wikitravel)) ? true : false;
		// Only wikipedia and wiktionary get a host here. For the offline and local-file domains no
		// authority or path is set, leaving only the scheme.
		if(!english) {
			if(getDomain().equals(wiktionary) || getDomain().equals(wikipedia)) {
				ub.authority(getLanguage()+"."+getMobileprefix()+getDomain());
				ub.appendPath(_path_wiki);
			}
		}
		else {
			ub.authority(getMobileprefix()+getDomain());
			ub.appendPath(getLanguage());
			ub.appendPath("");
		}
		return ub.build();
	}



	public void setSearchString(String text) {
		_searchString = text;
	}
	
	public String getSearchString() {
		return _searchString;
	}



	public Uri getSearchLink() throws NullPointerException {
		Uri.Builder ub = new Uri.Builder();
		ub.scheme(_scheme);
		// Wikitravel search goes to <prefix><domain>/<lang>/wiki with the search parameter.
		boolean english = (getDomain().equals(wikitravel)) ? true : false;
		if(!english) {
			ub.authority(getLanguage()+"."+getMobileprefix()+getDomain());
			ub.appendPath(_path_wiki);
		}
		else {
			ub.authority(getMobileprefix()+getDomain());
			ub.appendPath(getLanguage());
			ub.appendPath(_path_wiki);
		}
		
		
		// The host and path are built before this check, but a null search string still throws
		// rather than returning a partial Uri.
		if(getSearchString() == null) {
			throw new NullPointerException("Search String is empty");
		}
		ub.appendQueryParameter("search", getSearchString());
		
		return ub.build();
	}


	public void setLanguage(String language) {
		_language = language;
	}

	public String getLanguage() {
		return _language;
	}

	public void setMobileprefix(String mobi) {
		_mobileprefix = mobi;
	}

	public String getMobileprefix() {
		return _mobileprefix;
	}

	public void setTitle(String string) {
		_title = string;
	}

	public String getTitle() {
		return _title;
	}

	public void setPageid(String pageid) {
		_pageid = pageid;
	}

	public String getPageid() {
		return _pageid;
	}



	/**
	 * Throws through getDomain when no domain is set, and only the offline domain maps to offline
	 * mode.
	 */
	public int getMode() {
		return 
				getDomain().equals(wikipedia) ? ProvaWebview.MODALITY_ONLINE : 
				(getDomain().equals(wiktionary) ? ProvaWebview.MODALITY_ONLINE : 
				(getDomain().equals(offline) ? ProvaWebview.MODALITY_OFFLINE :  ProvaWebview.MODALITY_ONLINE));
	}


	public void setLocalFile(String localUrl) {
		_localFile = localUrl;
	}

	public String getLocalFile() {
		return _localFile;
	}


	/**
	 * This host omits the mobile prefix, and the builder percent-encodes the pipe-separated prop
	 * value. The page is chosen by title only, and the method returns null when no title is set.
	 */
	public Uri getApiArticleMobileview() throws NullPointerException {
		Uri.Builder ub = new Uri.Builder();
		ub.scheme(_scheme);
		ub.authority(getLanguage() + "." + getDomain());
		ub.appendPath(_path_api);
		ub.appendPath(_api);
		
		ub.appendQueryParameter("format", "xml");
		ub.appendQueryParameter("action", "mobileview");
		ub.appendQueryParameter("prop", "text|normalizedtitle|sections");
		ub.appendQueryParameter("sections", "all");
		ub.appendQueryParameter("sectionprop", "line");
		
		if(getTitle() != null) {
			ub.appendQueryParameter("page", getTitle());
			return ub.build();
		}
		
		return null;
	}



	
}
