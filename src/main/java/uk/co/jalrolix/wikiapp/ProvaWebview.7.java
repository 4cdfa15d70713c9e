package uk.co.jalrolix.wikiapp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import uk.co.jalrolix.tools.AsyncDBQuery;
import uk.co.jalrolix.wikiapp.offline.WikiInternalDbHandler;

public class ProvaWebview extends Fragment {

	private boolean removedWikiSearchBox = false;
	private boolean _viewCreated = false;
	private int mode;
	private AsyncDBQuery asyncOtherLanguages;
	
	private StuffParser stuffParser;
	private ProgressBar pd = null;

	public static int MODALITY_ONLINE = 0;

	private String TAG = "ProvaWebview";


    private Button buttonToc = null;


	public class MobileviewParser2 extends AsyncTask<String,Void,Void> {

		private String api;
		private String TAG = "Mobileview2 Parser";
		private HandlerXmlWikiMobileview handler = null;

		@Override
		protected void onPreExecute() {
			// Writes an empty page skeleton to WikiApp/display.html on external storage and shows
			// it. The contents div is left for the parsed lines. If the write fails, the same HTML
			// is shown directly from the string.
			String cacheLocation = Environment.getExternalStorageDirectory() + File.separator
					+ "WikiApp"
					+ File.separator;

			StringBuilder html = new StringBuilder();
			html.append("<html lang=\""+getLanguage()+"\">")
					.append("<head><title>")
					.append("</title>")
					.append(
							"<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />");
			html.append("<link rel=\"stylesheet\" href=\"load_php_css1.css\" />");
			// whiteOnBlack adds the dark style before the page is written.
			if(whiteOnBlack) html.append("<style type=\"text/css\">body {  background: black; color: white;  } a { color: #08c3e5; } h2, h3, h4, h5, h6 { background-color: #222 ;}</style>");
			html.append("</head>").append("<body>");
			html.append("<div id=\"contents\" class=\"body\">").append("</div>");

			html.append("<div class=\"footer\">")
					.append("</div>");
			html.append("</body>").append("</html>");
			String htmlString = html.toString();

			try {
				File newfile = new File(cacheLocation + "display.html");
				FileWriter fw = new FileWriter(newfile);
				fw.write(htmlString);
				fw.flush();
				fw.close();
					
				// showPage is skipped when the fragment has no view yet.
				if(getView()!=null)
					showPage("file://"+cacheLocation + File.separator + "display.html");
			} catch (IOException e) {
				e.printStackTrace();
				
				// the page could not be written: show it directly
				if(getView()!=null)
					showPage(htmlString, mimeType, null);
			}

		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				parseXML(params[0]);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			
			return null;
		}

		protected void onPostExecute(Void v) {

		}

		public void parseXML(String stream) throws ParserConfigurationException, SAXException {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// external entities are not resolved
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			handler = new HandlerXmlWikiMobileview();
			// Parsed lines reach olplistener through the handler as they are read.
			handler.setOnLineParsedListener(olplistener);

			xr.setContentHandler(handler);
			
			try {
				xr.parse(new InputSource(new StringReader(stream)));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}

	private enum Mode {
		USER_CLICK_SEARCH, SUGGESTION_CLICK, WIKI_CROSSLINK, NOT_HANDLED, FRESH_START, SEARCH_FROM_HISTORY, SYNC_ARTICLE, NEXT_RANDOM_ARTICLE
	}

	private boolean logs = true;

	private static String jsStringContent(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

	
	private class MobileviewWebview extends WebViewClient {

		String gotoAnchor = null;


		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// the current title goes to the history unless we are going back
			if (getTitle() != null) {				
				if (!isBackEvent)
					appendToOnlineHistory(getLanguage(),getTitle());
				else
					setIsBack(false);
			}
			resetTOC();
			// A new page always starts unfinished, so onPageFinished will launch stepDownload for
			// it.
			finished = false;
			super.onPageStarted(view, url, favicon);
		}
		
		
		public boolean finished = false;

		public void onPageFinished(WebView view, String url) {
			if (getTitle() != null) {
		
				// Apostrophes become %27 because the title goes inside a single-quoted JavaScript
				// argument.
				String tt = getTitle().replace("'", "%27");
				String script =
						createJSScript("stepDownload('" + getLanguage() + "','" + tt+"');");
				Log.d("mobileviewwebvie","should launch "+script);
				if (!finished) {
					Log.w(TAG, "wiki.html loaded. now launching stepDownload");
					view.loadUrl(script);
				}
				else {
					Log.w(TAG, "wiki.html loaded and finished = true => not launching stepDownload");
					if (tt.contains("#") && Build.VERSION.SDK_INT<19) {
						Log.w(TAG, "it is an anchor link");
						String anchor = tt.substring(tt.indexOf("#") + 1);
						Log.w(TAG, "gotoAnchor in JS " + anchor);
						finished = true;
					}
					else
						finished = false;
				}

			}
			
			// An anchor stored by shouldOverrideUrlLoading is passed on once and then cleared, so
			// it is not reapplied to later pages.
			if (gotoAnchor != null) {
				if (logs)
					Log.w("Mobilewebview", "gotoAnchor " + gotoAnchor);
				String js =
						createJSScript("setGotoAnchor('" + jsStringContent(gotoAnchor) + "');");
				view.loadUrl(js);
				gotoAnchor = null;
			}
			super.onPageFinished(view, url);
			// Below API 11 the view is scrolled back to the top after each load.
			if (Build.VERSION.SDK_INT < 11)
				view.scrollTo(0, 0);
			
		}
		
		
		
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			Log.e("Mobilewebview", description + " " + failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		// handles internal wiki links, notes anchors and language links
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {

			if (logs)
				Log.d("Mobileview url override", url + " " + mode);

			String internalLink = "http://wiki/";
			String redUrl = "http://w/";
			String notes = "http://android_asset/wiki.html#";
			// Below API 19 the same prefixes are matched with one slash after "http:".
			if (Build.VERSION.SDK_INT < 19) {
				internalLink = "http:/wiki/";
				redUrl = "http:/w/";
				notes = "http:/android_asset/wiki.html#";
			}
				

			// [[WikiLink]]
			if (url.substring(0, internalLink.length()).equals(internalLink)) {
				if (url.substring(internalLink.length()).length() > 0) {
					finished = false;
					String newArticle = url.substring(internalLink.length());	
					
					try {
						newArticle = URLDecoder.decode(newArticle, "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					if (logs)
						Log.d("Mobileview url override",
								newArticle + " " + url);
					// The text before the first "#" is the article. The text after it is kept in
					// gotoAnchor until the page finishes.
					if (newArticle.contains("#")){

						String[] parts =newArticle.split("#");
				
						newArticle = parts[0];
						gotoAnchor = parts[1];
						if (logs)
							Log.d("Mobileview url override",
									"anchor " + gotoAnchor);
					
					}

					WikipediaUrlHandler wuh = new WikipediaUrlHandler();
					wuh.setDomain("wikipedia.org");
					wuh.setTitle(newArticle);
					wuh.setLanguage(getLanguage());

					openMobileview(wuh);

				}
			}
			// not [[WikiLink]] -> redLink
			else if (url.startsWith(redUrl)) {

			} else if (url.startsWith(notes)) {

				// notes.length() - 1 keeps the "#", so location.hash receives "#anchor".
				Log.d(TAG, url.substring(notes.length() - 1));

				String js = createJSScript("location.hash=\""
						+ jsStringContent(url.substring(notes.length() - 1)) + "\";");
				webview.loadUrl(js);
			}
			// a language link such as http://en.wikipedia.org/wiki/
			else {

				Pattern p = Pattern
						.compile("http://(.*).wikipedia.org/wiki/(.*)");
				Matcher m = p.matcher(url);
				if (m.matches()) {
					String lang = m.group(1).split("\\.")[0];
					String article = m.group(2);
					Log.w(TAG, "lang " + lang + " article " + article);
					interactWithHostActivity.updateLanguageSelector(lang, true);
					
					WikipediaUrlHandler wuh = new WikipediaUrlHandler();
					wuh.setDomain("wikipedia.org");
					wuh.setTitle(article);
					wuh.setLanguage(lang);
					
					openMobileview(wuh);

				} else if (areWeConnected()) {
					Toast.makeText(getActivity().getApplicationContext(),
							"Loading external URL", Toast.LENGTH_LONG).show();
					webview.loadUrl(url);
				} else {
					Toast.makeText(getActivity().getApplicationContext(),
							getResources().getString(
									R.string.offline_check_network_connectivity),
							Toast.LENGTH_LONG).show();
				}
			}

			// Returning true means the WebView never navigates on its own. Every load is one of
			// the explicit calls above.
			return true;
		}

	}
	
	
	
		private class OfflineWikiWebview extends WebViewClient {

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				if (Build.VERSION.SDK_INT < 11)
					view.scrollTo(0, 0);
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if (logs)
					Log.d("OfflineWIkiWebview", url);

				String internalLink = "file:///wiki/";
				if (url.startsWith(internalLink)) {

					// The text after the prefix is decoded, then "&" and "_" are replaced. For
					// example "Tom_%26_Jerry" becomes "Tom  and  Jerry".
					String newArticle = Uri.decode(url
							.split(internalLink)[1]);
					newArticle = newArticle
							.replace("&", " and ")
							.replace("_", " ");
					if (logs)
						Log.d("OfflineWIkiWebview", newArticle);

					Bundle extras = new Bundle();
					extras.putString("link", "true");
					extras.putString(
							"intent_extra_data_key",
							newArticle);

					createNewIntent(newArticle, true, extras);
				} else {

					if (areWeConnected())
						webview.loadUrl(url);
					else {
						Toast.makeText(getActivity().getApplicationContext(),
								"External link", Toast.LENGTH_LONG).show();
					}
				}

				return true;
			}

			
		}
		
		
		/**
		 * Implemented by the host activity. The fragment uses it for language, connectivity,
		 * database handlers and loading-state callbacks.
		 */
		public interface OnInteractionNeeded {
			public void connectToDB(String language);
			
			public void onSearchTextChangeClicked(String pattern);
			public void onSearchActivatedClicked(String pattern);

			
			
			public String getLanguage();
			public void onSearchSubmit(String query, int searchCollectionMode);
			
			public int getDbVersion();
			
			public boolean isMobileBrowser();
			public String getMobilePrefix();
			public RandomArticleDBHanlder getRandomArticleDBHandler();
			public WikiInternalDbHandler getWikiInternalDbHandler();
			public SharedPreferences getDefaultSharedPreferences();
			public void updateLanguageSelector(String language, boolean update);
			public void updateLanguageSelector(String language);
			public void setupLanguageSpinner(String[] items, String[] codeList);
			public boolean isConnected();
			public void onWiktionaryViewCreated();
			public void onWikitravelViewCreated();
			public void onOfflineViewCreated();
			public void onOnlineViewCreated();
			
			public void checkStatusOfDbInDownload(String dbName, Integer status);
			
			public void onFinishLoadingPage();
			public void back2home();
			public void LoadingPage();
			public float getDensity();
			public int dip2pix(int dip);
			public void onCheckWikiStatusRequest();
		}
		
		private boolean doLangLinks = false;
		
		private boolean daynight= false;
		
		private class OnlineWebCromeClient extends WebChromeClient {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				pd.setProgress(newProgress);
				if (newProgress < 100) {
					
					// night mode is applied once per page load
					if(daynight==false){
						try{
							if(getTheme()==false){
							
								view.loadUrl(
										createJSScript("var bodyEle = document.getElementsByTagName('body')[0];bodyEle.style.background = 'black';bodyEle.style.color='silver';"));
								view.loadUrl(
										createJSScript("var anchors = document.getElementsByTagName('a');for (var i = 0; i<anchors.length; i++){anchors[i].style.color = 'white';}"));
								view.loadUrl(
										createJSScript("var infobox = document.getElementsByClassName('infobox'); for (var i = 0; i<infobox.length; i++){infobox[i].style.background = 'black';}"));
								view.loadUrl(
										createJSScript("var backgroundEle = document.getElementById('mw-mf-page-center');backgroundEle.style.background = 'black';"));
								
								view.loadUrl(
										createJSScript("var HeadingEle = document.getElementById('firstHeading');HeadingEle.style.color = 'white';"));
								
								daynight=true;
							}
						}
						catch(Exception e){
							daynight=false;
						}
						
					}
					
					// The host hears onFinishLoadingPage at 50% as well as at 100%.
					if (newProgress == 50) {
						interactWithHostActivity.onFinishLoadingPage();
					}
					pd.setVisibility(View.VISIBLE);
					pd.setBackgroundResource(R.drawable.shape_offline_bar);	
					interactWithHostActivity.LoadingPage();
				}
				if (newProgress == 100) {
					// Cookies are synced once the page is fully loaded.
					CookieSyncManager.getInstance().sync();
					interactWithHostActivity.onFinishLoadingPage();
					pd.setProgress(0);
					daynight = false;
				}
			}
		}

		private class OnlineWebViewClient extends WebViewClient {

			@SuppressLint("NewApi")
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// iplookup requests get our styling script, opensearch and meta requests are blocked
				
				String myjavascriptresponse = "";
				WebResourceResponse wrr = null;
				if (url.contains("iplookup")&&_viewCreated==true) {
					String mycss;
					//to fix the text color, we need to check for the modes, either night or day
					if (getShowEditingTools()==false){
						if(getTheme()==false)
							mycss= "document.write(\"<style>body{background:black;color:silver;}a{color:white;}.infobox{background:black;}#mw-mf-page-center{background:black;}#firstHeading{color:white;}.header{display:none;}#header{display:none;}#page-actions{display:none;}#mw-mf-last-modified{display:none;}.languageSelector{display:none;}</style>\");"+"var header = document.getElementsByClassName('header'); for (var i = 0; i<header.length; i++){header[i].style.display = 'none';}";
						else
							mycss= "document.write(\"<style>.header{display:none;}#header{display:none;}#page-actions{display:none;}#mw-mf-last-modified{display:none;}.languageSelector{display:none;}</style>\");"+"var header = document.getElementsByClassName('header'); for (var i = 0; i<header.length; i++){header[i].style.display = 'none';}";
						
					}
					else{
						if(getTheme()==false)
							mycss= "document.write(\"<style>body{background:black;color:silver;}a{color:white;}.infobox{background:black;}#mw-mf-page-center{background:black;}#firstHeading{color:white;}.header{display:none;}#header{display:none;}#mw-mf-last-modified{display:none;}</style>\");"+"var header = document.getElementsByClassName('header'); for (var i = 0; i<header.length; i++){header[i].style.display = 'none';}";
						else
							mycss= "document.write(\"<style>.header{display:none;}#header{display:none;}#mw-mf-last-modified{display:none;}</style>\");"+"var header = document.getElementsByClassName('header'); for (var i = 0; i<header.length; i++){header[i].style.display = 'none';}";
						
					}
					myjavascriptresponse+=mycss;
					
					if(logs)
						Log.d("mel","ip");
					wrr= new WebResourceResponse("application/javascript", "UTF-8", getStream(myjavascriptresponse));
				}else if (url.contains("opensearch")&&_viewCreated==true){
					//Block opensearch
					if(logs)
						Log.d("mel","search");
					// An empty body answers opensearch requests, so the page gets no results.
					wrr= new WebResourceResponse("", "UTF-8", getStream(myjavascriptresponse));
				}else if(url.contains("meta")&&_viewCreated==true){
					//Block | meta
					if(logs)
						Log.d("mel","meta");
					wrr= new WebResourceResponse("application/javascript", "UTF-8", getStream(myjavascriptresponse));
				}else{
					wrr=super.shouldInterceptRequest(view, url);
				}
					
				return wrr;
		    }
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				
				// network errors show an offline message
				switch (errorCode) {
				
				case -2: {
				}
				case -14: {
				}
				case -12: {
				}
				case -6: {
					String error;
					
					try {
						error = getResources().getString(R.string.offline_check_network_connectivity);
					}
					catch (Exception e) {
						e.printStackTrace();
						error = "Please check your connectivity";
						// If the string lookup throws, _viewCreated is cleared. The error page is
						// then not loaded, and later requests are no longer intercepted.
						_viewCreated = false;
					}
					
					String myHtmlString = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><title>Network problem</title></head><body><h2>"+error+"</h2></body></html>";
					try{
						if(_viewCreated)
							view.loadData(myHtmlString, "text/html; charset=UTF-8", null);
					}catch(Exception e){
						e.printStackTrace();
					}
					
				}
				
				}

				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Every navigation becomes an ACTION_VIEW intent handed to gotoNewUrl. Returning
				// true keeps the WebView from loading the URL itself.
				buttonToc.setVisibility(View.GONE);
				
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				intent.putExtra("totalapp",true);
				
				gotoNewUrl(intent);

				
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				if (logs) {

					Log.w("onPageFinished", url);
				}
				if (mode == MODALITY_ONLINE) {
					Uri uri = Uri.parse(url);
					
					// langlinks API query for the current page
					Uri.Builder ub = new Uri.Builder();
					ub.scheme(uri.getScheme());
					ub.authority(uri.getAuthority());
					ub.appendPath("w");
					ub.appendPath("api.php");
					ub.appendQueryParameter("format", "xml");
					ub.appendQueryParameter("action", "query");
					ub.appendQueryParameter("prop", "langlinks");
					ub.appendQueryParameter("lllimit", "500");

					
					if (uri.toString().contains("curid=")) {
						if (uri.toString().contains("#")) {
							url = uri.toString().substring(0, uri.toString().indexOf("#"));
						}
						Pattern p = Pattern.compile(".*[curid=](.*)");

						Matcher m = p.matcher(url);
						if (m.find()) {

							if (logs)
								Log.d(TAG,m.group(1));
							
							ub.appendQueryParameter("pageids", m.group(1));
						}

					} else {
						// The last piece after "/wiki/" is the title. The TOC is launched with the
						// title cut at "#".
						String[] id = url.split("/wiki/");
						
						ub.appendQueryParameter("titles", id[id.length - 1]);

						if (url.contains("#")) {
							String u = id[id.length - 1];
							
							launchTOC(u.substring(0, u.indexOf("#")));
						}else
							launchTOC(id[id.length - 1]);
					}

					ub.build();

					asyncOtherLanguages = new AsyncDBQuery();
					asyncOtherLanguages
							.setOnPostExecuteListener(new AsyncDBQuery.OnPostExecuteListener() {
								public void executeOnPostExecute(
										String streamtostring) {
									// A parser still running for an earlier response is cancelled,
									// so only the latest langlinks result is parsed.
									if (stuffParser != null) {
										stuffParser.cancel(true);
									}

									stuffParser = (StuffParser) new StuffParser()
											.execute(streamtostring);

								}
							});

					if (logs)
						Log.d(TAG, "asyncOtherLanguages " + url + " ub "
								+ ub.toString());
					
					// The query is only sent when doLangLinks is set, even though the listener is
					// always attached.
					if(doLangLinks)
						asyncOtherLanguages.execute(ub.toString());

				}
				
				// Runs on every finished page. removedWikiSearchBox is reset so the search box is
				// handled again on the next page.
				EditPageLoadWithJavascript(view);
				removedWikiSearchBox=false;
			}
		}
	
	public String mimeType;
	
	OnInteractionNeeded interactWithHostActivity;

	public boolean whiteOnBlack=false;

	Boolean error = false;
	
	public boolean isBackEvent = false;
	
	private WebView webview = null;
}
