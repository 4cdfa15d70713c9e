/*
 * Shows wiki articles inside a WebView in one of five modes: the live site, an offline article
 * database, wiktionary, wikitravel, and a mobileview mode that loads the bundled wiki.html asset
 * and fills it through JavaScript. setModality installs each mode's WebViewClient, WebChromeClient
 * and JavaScript bridge. Addresses arrive through setUrlHandler, gotoNewUrl and onNewIntent, and
 * offline requests are classified in handleOfflineIntent. Offline articles come from the local
 * database or the wiki API, are parsed by SAX-based AsyncTasks, turned into HTML by
 * TransformerAsynk, written to display.html under the WikiApp folder of external storage and
 * loaded from there. Table-of-contents entries live in three parallel list fields that toc(),
 * TOCParser or the page script fill and popupTOC shows, and the host activity must implement
 * OnInteractionNeeded.
 */
package uk.co.jalrolix.wikiapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import uk.co.jalrolix.tools.AsyncDBQuery;
import uk.co.jalrolix.wikiapp.offline.HandlerXmlWikiOnline;
import uk.co.jalrolix.wikiapp.offline.PreferenceHandler;
import uk.co.jalrolix.wikiapp.offline.PurchaseActivity_simple2;
import uk.co.jalrolix.wikiapp.offline.Wiki2HtmlTransformer;
import uk.co.jalrolix.wikiapp.offline.WikiDBHandler;
import uk.co.jalrolix.wikiapp.offline.WikiInternalDbHandler;
import uk.co.jalrolix.wikiapp.offline.WikiItems;
import uk.co.jalrolix.wikiapp.offline.dBProvider_wikinews;

public class ProvaWebview extends Fragment{
	
	/**
	 * Mode codes stored in the mode field and compared with == throughout. setModality switches on
	 * them, onSearchSubmit passes the current one to the host, and view intents carry them as the
	 * "mode" extra.
	 */
	public static int MODALITY_ONLINE = 0;
	public static int MODALITY_OFFLINE = 1;
	public static int MODALITY_WIKTIONARY = 2;
	public static int MODALITY_WIKITRAVEL = 3;
	public static int MODALITY_ONLINE_MOBILEVIEW = 4;
	
	// Your ad unit id. Replace with your actual ad unit id.
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    // Google Ads
    private AdView adView;
    
    /**
     * Assigned from R.id.webview in onCreateView, or rebound to R.id.webview_offline by gotoNewUrl
     * and setupWebview. Most methods dereference it directly, so they must run after onCreateView.
     */
    private WebView webview = null;
    /**
     * Holds the client only in mobileview mode. openMobileview and
     * MobileviewJavascriptInterface.setFinished write its finished flag through this reference.
     */
    private MobileviewWebview webviewclient = null;
    /**
     * Receives webview.saveState in onDestroyView and is handed to restoreState by onViewCreated,
     * which then clears it. gotoNewUrl also parks intent extras here when there is no view yet.
     */
    private Bundle savedState = null;
    /**
     * Progress bar shared by the chrome client, the API query and the transform tasks. Each of
     * them scales its own progress values onto it.
     */
    private ProgressBar pd = null;
    private Button buttonToc = null;
    private String TAG="ProvaWebview";
    /**
     * A view intent waiting for the view. onViewCreated replays it through gotoNewUrl and then
     * clears it.
     */
    private Intent gotourl = null;
    private boolean logs = true;
    private static final String LISTDIALOG = null;
    /**
     * Last text the page passed to JavaScriptInterface.setjava.
     */
    public String javascriptctrl = null;
    
    /**
     * Gates the langlinks API request in OnlineWebViewClient.onPageFinished. While it is false the
     * query object is built but never executed.
     */
    private boolean doLangLinks = false;
    
    /**
     * True between onViewCreated and onDestroyView. Request interception, the error page and the
     * ad toggles check it before touching the view.
     */
    private boolean _viewCreated = false;
    
    /**
     * Set once the dark-theme scripts have been injected during the current page load. The chrome
     * client clears it at progress 100, or when injecting throws.
     */
    private boolean daynight = false;
    
    /**
     * Last article address that resolved. setUrlHandler falls back to it when the handler reports
     * a title that was not found.
     */
    Uri UriSavedInCaseOfError = null;
    /**
     * Set after a not-found fallback, so the toast appears once for a run of consecutive failures.
     * The next good title clears it.
     */
    Boolean error = false;
    /**
     * When true, MobileviewWebview.onPageStarted skips appending to history exactly once and then
     * resets it.
     */
    public boolean isBackEvent = false;
    /**
     * Current article title, returned by getTitle. setUrlHandler, openMobileview, I2TParser and
     * the page script's doLangLinks callback write it.
     */
    private String _title = "";
    
    private boolean removedWikiSearchBox = false;
    private boolean removedEditTools = false;
    
    /**
     * Language code mapped to a full article URL in that language; langlinksTitles maps the same
     * codes to bare titles. StuffParser fills both maps from a langlinks API response.
     */
    private HashMap<String, String> langlinks;
    private HashMap<String, String> langlinksTitles;
    
    /**
     * Supplied by the host in TransformerAsynk.onPreExecute or by setDbVersion. A value of 2 or
     * less selects the full wikitext cleanup chain before parsing.
     */
    private int dbversion;
    
    OnInteractionNeeded interactWithHostActivity;
    
    /**
     * The API fetch started by handleOfflineIntent. Its result feeds ArticleParser.
     */
    private AsyncWikiApiQuery wikiApiQuery;
    
    /**
     * History loading task. The wait dialog's cancel listener cancels it.
     */
    AsyncTask<Void, Void, ArrayList<WikiItems>> asynkhistory;
    
    /**
     * Created lazily and shared by ArticleParser and TransformerAsynk, so its location data
     * reflects the last article it processed.
     */
    public Wiki2HtmlTransformer transformer;
    /**
     * Transform task now running. displayArticle cancels it before starting a new one.
     */
    private TransformerAsynk ta;
    
    public boolean whiteOnBlack=false;

    /**
     * Title to fetch from the API, or to offer suggestions for when offline.
     */
    private String titlefornewarticles;
    /**
     * Article id as text, taken from intents. Set to "error" when the title-to-id lookup throws,
     * and to null after a fresh insert.
     */
    private String handleid;
    private String handletitle;
	
	/**
	 * DownloadManager, fetched from the system on first use.
	 */
	protected DownloadManager dm;

    /**
     * Cursor behind the internal-database dialog. The click handlers move it to the clicked
     * position before reading a row, so it must stay open while the dialog shows;
     * startManagingCursor ties its lifetime to the activity.
     */
    Cursor dialogCursor;
	/**
	 * Shared by the suggestions dialog and the internal-database dialog; whichever was shown last
	 * is the one removeDialog dismisses.
	 */
	private Dialog listdialog;
	ProgressDialog waitdialog;
	Dialog histdialog;
	
	/**
	 * Sections query started by launchTOC. tocTitle remembers the last title requested so the same
	 * article is not queried twice in a row.
	 */
	private AsyncDBQuery TOC;
	private AsyncDBQuery.OnPostExecuteListener ope;
	private TOCParser tocp;
	private String tocTitle;
    /**
     * Parallel lists: TOClines[i] is a heading's text, TOCanchors[i] its fragment id and
     * TOClevels[i] its nesting depth. Each producer appends to all three at the same index, and
     * TOCadapter and popupTOC read them by that index.
     */
    private ArrayList<String> TOClines;
	private ArrayList<String> TOCanchors;
	private ArrayList<Integer> TOClevels;
	/**
	 * popupTOC builds the section list only while this is true. displayArticle and launchTOC clear
	 * it; toc(), createTOC and TOCParser set it.
	 */
	private boolean tocDone;
	
	/**
	 * Page-id-to-title query started by launchId2Title; I2TParser handles its answer.
	 */
	private AsyncDBQuery I2T;
	private I2TParser i2tp;
	
	private AsyncDBQuery asyncOtherLanguages;
	
	public AsyncDBQuery asyncMobileview;
	
	/**
	 * Starts at 0, MODALITY_ONLINE, until setModality or a saved "mode" entry changes it.
	 */
	private int mode;
	
	/**
	 * Handler supplied by the host on first need; it lists downloaded wiki databases and changes
	 * their status.
	 */
	private WikiInternalDbHandler wdbh;
	private WikiDBHandler wh;
	
	public ArticleParser articleParser;
	
	public MobileviewParser mobileviewParser;
	
	private StuffParser stuffParser;
	
	public MobileviewParser2 mobileviewParser2;
	
	public String mimeType;
	
	/**
	 * Language code placed into every API address that handleOfflineIntent builds.
	 */
	private String offline_language;
	/**
	 * True while a fetched article should overwrite an existing database row rather than be
	 * inserted. ArticleParser clears it after the update.
	 */
	private boolean sync_article = false;
	private int _offlineArticleId;
	private String _offlineArticleTitle;
	private Intent offline_intent;
	private Intent _intent;
	
	/**
	 * Title the suggestions dialog searches for.
	 */
	public String nontrovatolisdialog;
	
	/**
	 * Static and computed once by getDesiredThumbnailWidth, so the density of the first context
	 * passed decides both sizes for every instance.
	 */
	private static int THUMBNAIL_WIDTH = 0; // to be determined by the density of the device
    private static int THUMBNAIL_HEIGHT = 0;

    
    /**
     * Used by MobileviewParser2: each chunk the mobileview handler reports is appended to the
     * page's #contents element as a new div, so an article shows while it is still being parsed.
     */
    public HandlerXmlWikiMobileview.OnLineParsedListener olplistener = new HandlerXmlWikiMobileview.OnLineParsedListener() {
		 
     	@Override
 		public void executeOnLineParsed(String htmlcontent) {
     		String oneliner = "var ll = document.getElementById(\"contents\"); var div = document.createElement('div'); div.innerHTML = ";
     		oneliner+="\""+jsStringContent(htmlcontent)+"\"; ll.appendChild(div)";
 			webview.loadUrl(createJSScript(oneliner));
 		}
 	 };
    
 
    /**
     * Inflates the layout, hides the TOC button until a table of contents exists, and applies the
     * mode. A "mode" entry in the saved bundle overrides the field before setModality runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	     Bundle savedInstanceState) {
    		Log.e(TAG, "createView webview");
    	        RelativeLayout vl = (RelativeLayout) inflater.inflate(R.layout.prova_webview, container, false);
    	        
    	        webview = (WebView) vl.findViewById(R.id.webview);	                       
    	        pd = (ProgressBar) vl.findViewById(R.id.offline_progressbar);
    	      
    	        buttonToc = (Button) vl.findViewById(R.id.provawebview_toc_button);
    	        buttonToc.setVisibility(View.GONE);
    	        
    	       // Offline pages are local files, so only the other modes prefer cached copies over
    	       // the network.
    	       if(mode!=MODALITY_OFFLINE ){
    	        webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    	       }
    	       if(savedInstanceState != null && savedInstanceState.containsKey("mode")){
    	    	   mode = savedInstanceState.getInt("mode");
    	       }
    	       
    	       // Has to come after the WebView lookup, because setModality only configures a
    	       // non-null WebView.
    	       setModality(mode);
	        return vl;
    }
    
    private String getLanguage(){
    	// Delegates to the host, so it works only after onAttach has set interactWithHostActivity.
    	String language = interactWithHostActivity.getLanguage();
    	return language;
    }
  
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	// Marks the view usable for request interception and the ad toggles.
    	_viewCreated = true;
        Log.d(TAG, "onViewCreated");
        Log.d(TAG, "view "+ view.toString());
        if(getView() != null){
        Log.d(TAG, "getView() "+ getView().toString());
        }
         
         // Three start paths: replay a pending view intent; start fresh, with a transparent
         // background in offline mode; or restore the state saved in onDestroyView.
         if(gotourl != null){
       	  gotoNewUrl(gotourl);
       	  gotourl=null;
         }else if(savedState == null){
        	 // The first test adds nothing to the second, so this runs only in offline mode.
        	 if(mode != MODALITY_ONLINE && mode == MODALITY_OFFLINE){
        		 webview.setBackgroundColor(Color.TRANSPARENT);
        	 }
         }else{
        	 // Font size goes on before restoreState, so the restored page renders with the
        	 // preferred size.
        	 SetFontSize();
        	 webview.restoreState(savedState);
        	 savedState=null;
         } 
         
         // Ads go in before the host is told the view exists.
         addAds(view);
         
         if(mode == MODALITY_OFFLINE){
         interactWithHostActivity.onOfflineViewCreated();
         }else if(mode == MODALITY_ONLINE){
        	 // Online-type modes start the language spinner with one entry, the current language,
        	 // and an empty code.
        	 interactWithHostActivity.setupLanguageSpinner(new String[]{interactWithHostActivity.getLanguage()},new String[]{""});
        	 interactWithHostActivity.onOnlineViewCreated();
         }else if(mode== MODALITY_WIKTIONARY){
        	 interactWithHostActivity.setupLanguageSpinner(new String[]{interactWithHostActivity.getLanguage()},new String[]{""});
        	 interactWithHostActivity.onWiktionaryViewCreated();
         }else if(mode== MODALITY_WIKITRAVEL){
        	 interactWithHostActivity.setupLanguageSpinner(new String[]{interactWithHostActivity.getLanguage()},new String[]{""});

        	 interactWithHostActivity.onWikitravelViewCreated();
         }else if(mode == MODALITY_ONLINE_MOBILEVIEW){
        	 interactWithHostActivity.setupLanguageSpinner(new String[]{interactWithHostActivity.getLanguage()},new String[]{""});
        	 interactWithHostActivity.onOnlineViewCreated();
         }
    }
    
	
	@Override
	public void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Stores the intent and loads it only when the action is ACTION_VIEW and the extras are
	 * non-null. Every caller in this file adds one extra ("mode", "totalapp" or "localfile") so
	 * the extras check passes.
	 */
	public void gotoNewUrl(Intent intent){
		gotourl = intent;
        if (gotourl != null){
      	  if (Intent.ACTION_VIEW.equals(gotourl.getAction()) ) {
      	      	  Bundle extras = gotourl.getExtras();
      			  if (extras != null ) {
      				  Uri data = gotourl.getData();
      				  String onlineurl = data.toString();
      				 // Besides rewriting the address, SetMobileDesktop sets the user agent and
      				 // initial scale on the WebView.
      				 onlineurl = this.SetMobileDesktop(onlineurl);
      				SetFontSize();
      				Log.i(TAG,"from web browser online url "+data.toString());
      				if(webview != null){
      					Log.d(TAG,"Should load from gotoNewUrl");
      					String urlo = webview.getUrl();
      					// An address identical to the one already shown is not loaded again, which
      					// avoids reloading the current page.
      					if(urlo != null){
      					if(!webview.getUrl().equals(onlineurl)){
      						 webview.loadUrl(onlineurl);
      					}
      					}else{
      						 webview.loadUrl(onlineurl);
      					}
      				}else{
      					Log.e(TAG,"webview is null");
      					if(getView() != null){
      						Log.e(TAG, "getView() "+ getView().toString());
      						// Without a WebView, the one in the current view under
      						// R.id.webview_offline is used, with a plain WebViewClient instead of
      						// the mode's client.
      						webview = (WebView) getView().findViewById(R.id.webview_offline);
      					webview.setWebViewClient(new WebViewClient());
      					webview.loadUrl(onlineurl);
      					}else{
      						Log.e(TAG,"getView() is null!!!!");
      						// With no view at all, the intent's extras are kept in savedState
      						// while gotourl still holds the intent for onViewCreated to replay.
      						savedState = intent.getExtras();
      					}
      				}
      			  }
      	  }
        }
	}
	
	
	/** Check if system is mobile and set useragent accordingly 
	 * otherwise launch Desktopsite*/
	private String SetMobileDesktop(String url){
		// Mobile hosts get ".m." inserted, so en.wikipedia.org/wiki/Rome becomes
		// en.m.wikipedia.org/wiki/Rome; desktop mode strips it back. Addresses without
		// ".wikipedia" pass through unchanged, but the user agent and scale are still switched.
		String retval;
		if(interactWithHostActivity.isMobileBrowser()){
	    		 if(!url.contains(".m.wikipedia")){
	    			retval = url.replace(".wikipedia",".m.wikipedia");
	    		 }else{
	    			 retval= url;
	    		 }
	    		 // Initial scale follows the device density rounded to an integer; desktop mode
	    		 // resets it to 0, the WebView default.
	    		 int scale = Math.round(interactWithHostActivity.getDensity());
	    		 webview.setInitialScale(scale);
	    		 webview.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19");
	    	 }else{
	    		 if(url.contains(".m.wikipedia")){
	    			 retval = url.replace(".m.wikipedia",".wikipedia");
	    		 }else{
	    			 retval= url;
	    		 }
	    		 webview.setInitialScale(0);
	    		 webview.getSettings().setUserAgentString("Mozilla/5.0 (Windows; U; Windows NT 6.1; pl; rv:1.9.2.3) Gecko/20100401 Firefox/3.6.3");
	    	 }
		return retval;
	}
	
	@Override
	 public void onSaveInstanceState(Bundle outState)
	 {	
		// A fixed entry keeps the saved bundle from being empty. This method adds no "mode" entry.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE"); 
	    super.onSaveInstanceState(outState);
	 }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		// Runs after onCreateView, so setModality has already been called with whatever mode was
		// known there.
		if(savedInstanceState != null && savedInstanceState.containsKey("mode")){
			mode = savedInstanceState.getInt("mode");
		}
		super.onActivityCreated(savedInstanceState);
	}
	
	public WebView setupWebview(ViewGroup v, Bundle savedInstanceState){
		// Only rebinds the field; no client, chrome client or settings are applied to the new
		// WebView.
		webview = (WebView)v.findViewById(R.id.webview_offline);
		return webview;
	}
	
    @Override
    public void onDestroyView(){
    		Log.e("ProvaWebview", "DestroyView webview won't be available");
    		
    		// The page state is captured before super tears the view down, so onViewCreated can
    		// restore it for the next view.
    		savedState = new Bundle();
    		webview.saveState(savedState);
    		
    		// Cleared so request interception and the ad toggles stop touching a view that is
    		// going away.
    		_viewCreated=false;
    		this.stopAllAsyncQueries();
    		super.onDestroyView();
    }
    
    private void stopAllAsyncQueries(){
    }
    
	@Override
	public void onPause() {
	    super.onPause();
	}

	@Override
	public void onAttach (Activity activity){
	    super.onAttach(activity);   
	    try {
	        // Every interactWithHostActivity call in this class relies on this cast; a host
	        // without the interface fails here with a descriptive ClassCastException.
	        interactWithHostActivity = (OnInteractionNeeded) activity;
	        
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement OnInteractionNeeded");
	    }
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreateOptionsMenu(final Menu menu,MenuInflater inflater) { 
		// The action-bar SearchView exists only from API 11, so older devices get no menu from
		// this fragment.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
        inflater.inflate(R.menu.offline_activity_main, menu);
        
         SearchManager searchManager =
                   (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
           SearchView mSearchView =
                   (SearchView) menu.findItem(R.id.menu_search_wiki).getActionView();
           // Suggestions come from the searchable configuration of a fixed component name, not
           // from this fragment's own package.
           mSearchView.setSearchableInfo(
                  searchManager.getSearchableInfo(new ComponentName("uk.co.jalrolix.wikiapp.offline", "MainActivity"))); 
           mSearchView.setIconifiedByDefault(true);
           mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
				
				@SuppressLint("NewApi")
				@Override
				public boolean onSuggestionSelect(int position) {
					// Returning false leaves selection handling to SearchView.
					return false;
				}
				
				@Override
				public boolean onSuggestionClick(int position) {
					// Collapses the search field; returning false then lets SearchView launch the
					// suggestion as usual.
					menu.findItem(R.id.menu_search_wiki).collapseActionView();
					return false;
				}
			});
           
           mSearchView.setOnSearchClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The host is told that search started, with the fixed label "online" regardless
				// of mode.
				interactWithHostActivity.onSearchActivatedClicked("online");
			}
		});
             
           mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
               @Override
               public boolean onQueryTextSubmit(String query) {
                       // The submitted query goes to the host together with the current mode;
                       // returning true stops SearchView from firing its own search intent.
                       interactWithHostActivity.onSearchSubmit(query, mode);
                   return true;
               }	
               @Override
               public boolean onQueryTextChange(String newText) {                    
                        interactWithHostActivity.onSearchTextChangeClicked(newText);
                   return true;
               }
           });
		} 
    }
	
	private void SetFontSize(){
		
		// Preference "font" defaults to "16". "Default" or "default" leaves the WebView's size
		// alone; " 18 " is trimmed and applied as 18, and any other non-number is ignored.
		String setfontsize = interactWithHostActivity.getDefaultSharedPreferences().getString("font", "16");
		// "Default" keeps the webview's current font size
		if(!setfontsize.equals("Default") && !setfontsize.equals("default")){
			try{
				int setfontsize2 = Integer.parseInt(setfontsize.trim());
				WebSettings webSettings = webview.getSettings();
		        webSettings.setDefaultFontSize(setfontsize2);
			}catch(NumberFormatException nfe){
				// nothing to do.
			}
		}
	}

private boolean removeElementFromWikihtml(WebView view){
	boolean removed = true;
    if(interactWithHostActivity.isMobileBrowser()){
    try{
    if(logs) Log.d(TAG, "remove searchbar");
    }catch(Exception e){
        removed=false;
    }
    try{
    this.getShowEditingTools();
    }catch(Exception e){
        removed=false;
    }
    }
    return removed;
}

/**
 * Runs only when the theme preference is false, which this class treats as dark. It injects five
 * separate scripts for body, links, infoboxes, page center and first heading. The result is false
 * only if the Java calls throw; script errors inside the page are not reported here.
 */
private boolean changeBackgroundColorHtml(WebView view){
    boolean removed = true;
    try{
    if(logs) Log.d(TAG, "remove searchbar");
    
    if(this.getTheme() == false){
    		String changeBcgColorInLoading2 = "var bodyEle = document.getElementsByTagName('body')[0];"+
            		"bodyEle.style.background = 'black';bodyEle.style.color='silver';";
            String changeLinkColorInLoading = "var anchors = document.getElementsByTagName('a');"+
            		"for (var i = 0; i<anchors.length; i++){anchors[i].style.color = 'white';}";
            
            String changeInfoBaxColors = "var infobox = document.getElementsByClassName('infobox'); " +
            		"for (var i = 0; i<infobox.length; i++){infobox[i].style.background = 'black';}";
            
            String changeMfPageBackgroundColor = "var backgroundEle = document.getElementById('mw-mf-page-center');" +
            		"backgroundEle.style.background = 'black';";
            String changeFirstHeadingColor = "var HeadingEle = document.getElementById('firstHeading');" +
            		"HeadingEle.style.color = 'white';";
                view.loadUrl(createJSScript(changeBcgColorInLoading2));
                view.loadUrl(createJSScript(changeLinkColorInLoading));
                view.loadUrl(createJSScript(changeInfoBaxColors));
                view.loadUrl(createJSScript(changeMfPageBackgroundColor));
                view.loadUrl(createJSScript(changeFirstHeadingColor));
            }
    
    }catch(Exception e){
        removed=false;
    }
    return removed;
}

	public void launchId2Title(String pageid){
		// Each call creates a new query and listener. A null result skips parsing, so nothing
		// changes on failure.
		this.I2T = new AsyncDBQuery();
		this.I2T.setOnPostExecuteListener(new AsyncDBQuery.OnPostExecuteListener() {
			
			@Override
			public void executeOnPostExecute(String streamtostring) {
				
				if(streamtostring !=null){
				 i2tp = new I2TParser();
				 Log.d(TAG, streamtostring);
				 i2tp.execute(streamtostring);
				}
		}});
		
		// The two %s slots take the current language and the page id; the XML answer holds the
		// matching title.
		String tocapi = "http://%s.wikipedia.org/w/api.php?action=query&prop=info&pageids=%s&format=xml";
    	Log.d(TAG, String.format(tocapi, getLanguage(), pageid));
    	 I2T.execute(String.format(tocapi, getLanguage(), pageid));
	}
	
	/** Save current page offline*/
	public void savePage(String appname){
		// Runs downloadingAndStore off the UI thread, with appname stored in the row's "app"
		// column. The returned message is not shown by this task.
		new downloadingAndToDBTask().execute(appname);
	}
	
	/**
	 * Background wrapper around downloadingAndStore; the message that method returns is dropped.
	 */
	public class downloadingAndToDBTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i(TAG, "start download savepage");
		}

		@Override
		protected Void doInBackground(String... params) {
			String appname =params[0];
			downloadingAndStore(appname);
			return null;
		}

	}
	
	/** Download a wiki page and save it on sdcard*/
	public String downloadingAndStore(String appname){
		// Runs on a worker thread. It reads the address, title and a thumbnail through
		// callOnUiThread because WebView must be used on the UI thread. It then downloads into the
		// wikiencyclopedia folder and inserts a row, and returns a localized message:
		// sd_card_error when storage is not mounted, save_error when the download yields no
		// locator or the insert throws, otherwise save_success.
		String savingresult = null;
		String currentUrl = callOnUiThread(new Callable<String>() {
			public String call() { return webview.getOriginalUrl(); }
		});
		String title = callOnUiThread(new Callable<String>() {
			public String call() { return webview.getTitle(); }
		});
		String wikiornews=appname;
		
		Bitmap bitmap = callOnUiThread(new Callable<Bitmap>() {
			public Bitmap call() { return createScreenshot(webview); }
		});
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		    File sdCardDir = Environment.getExternalStorageDirectory();
		   File wikiDir = new File(String.format("%s/wikiencyclopedia", sdCardDir));
		   // The folder is created only when missing.
		   if (!wikiDir.exists()) {
		        wikiDir.mkdir();
		   }
		   String locator = WikipediaPageDownloader.download(currentUrl, wikiDir, webview);
		   // A null or empty locator counts as a failed download, and no database row is written.
		   if(locator==null || locator.length()==0){
		  // Error
			   savingresult = getText(R.string.save_error).toString();
		   }else{
			   // One timestamp is used for both download_time and modified, so a fresh row shows
			   // as unmodified.
			   long now = System.currentTimeMillis();
		    
		    ContentValues cvs = new ContentValues();
		    cvs.put("title", title);
		    cvs.put("download_time", now);
		    cvs.put("modified", now);
		    cvs.put("locator", locator);
		    // bitmapToBytes turns a null screenshot into a null thumbnail column.
		    cvs.put("thumbnail", bitmapToBytes(bitmap));
		    cvs.put("online_url", currentUrl);
		    cvs.put("app", wikiornews);
		    
		    try{
		    	// Skipped when the fragment is no longer attached to an activity.
		    	if(getActivity() != null){	    
		    getActivity().getContentResolver().insert(Wikipedia_cp.WikipediaColumns.CONTENT_URI, cvs);
		    	}
		    }catch(Exception e){
		    	e.printStackTrace();
		    	savingresult = getText(R.string.save_error).toString();
		    }
		    
		    if (savingresult == null) savingresult = getText(R.string.save_success).toString();
		   }
		} else
		{
			// SD CARD error
			savingresult = getText(R.string.sd_card_error).toString();
		}
		return savingresult;
	}
	
	private <T> T callOnUiThread(Callable<T> call) {
		// Wraps the Callable in a FutureTask, posts it to the UI thread and blocks until it
		// finishes. When called from the UI thread itself, runOnUiThread runs the task at once, so
		// get() does not wait. Any exception, including one thrown by the Callable, yields null.
		FutureTask<T> task = new FutureTask<T>(call);
		getActivity().runOnUiThread(task);
		try {
			return task.get();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * @param context The context to use. Usually your {@link android.app.Application} or
	 *            {@link android.app.Activity} object.
	 * @return The width of a downloaded thumbnail, in pixels. This is generally used to
	 *         determine the desired bitmap width when we create a thumbnail bitmap.
	 */
	static int getDesiredThumbnailWidth(Context context) {
	        // Computed on first use from display density: density 2.0 gives 180 by 160 pixels,
	        // density 1.5 gives 135 by 120. Both statics are filled together.
	        if (THUMBNAIL_WIDTH == 0) {
	                final float density = context.getResources().getDisplayMetrics().density;
	                THUMBNAIL_WIDTH = (int)(90 * density);
	                THUMBNAIL_HEIGHT = (int)(80 * density);
	        }
	        return THUMBNAIL_WIDTH;
	}
	
	/**
	 * @param context The context to use. Usually your {@link android.app.Application} or
	 *            {@link android.app.Activity} object.
	 * @return The height of a downloaded thumbnail, in pixels. This is generally used to
	 *         determine the desired bitmap height when we create a thumbnail bitmap.
	 */
	static int getDesiredThumbnailHeight(Context context) {
	        // Called only to make sure both statics are computed before the height is read.
	        getDesiredThumbnailWidth(context);
	        return THUMBNAIL_HEIGHT;
	}
	

	 private Bitmap createScreenshot(WebView view) {
	        // capturePicture records the whole page; a null picture gives a null thumbnail.
	        final Picture thumbnail = view.capturePicture();
	        final Bitmap bm;
	        if (thumbnail == null) {
	            bm = null;
	        } else {
	            bm = Bitmap.createBitmap(getDesiredThumbnailWidth(getActivity().getApplicationContext()),
	                    getDesiredThumbnailHeight(getActivity()), Bitmap.Config.ARGB_4444);
	            final Canvas canvas = new Canvas(bm);
	            final int thumbnailWidth = thumbnail.getWidth();
	            if (thumbnailWidth > 0) {
	                // One factor is used for both axes, so the page width fits the thumbnail width
	                // and the rest is clipped. With a 1080-pixel-wide page and a 180-pixel
	                // thumbnail the factor is 1/6, so only the top 960 page pixels fit the
	                // 160-pixel height.
	                final float scaleFactor = (float) getDesiredThumbnailWidth(getActivity()) / (float) thumbnailWidth;
	                canvas.scale(scaleFactor, scaleFactor);
	            }
	            thumbnail.draw(canvas);
	        }
	        return bm;
	    }
	
	private static byte[] bitmapToBytes(Bitmap bm) {
		final byte[] bs;
		if (bm == null) {
			bs = null;
		} else {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 100 has no effect. A null bitmap gives a
			// null array.
			bm.compress(Bitmap.CompressFormat.PNG, 100, os);
			bs = os.toByteArray();
		}
		return bs;
	}
	
	/** search function on page, available from Android 3.0*/
	@SuppressLint("NewApi")
	public void searchOnPage(){
		// showFindDialog with null text opens the find bar empty and shows the keyboard; below API
		// 11 nothing happens.
		if(this.webview!= null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			 this.webview.showFindDialog(null, true);
		}
	}
    public void setModality(int aModality) {
    	// Each branch stores the mode first and configures the WebView only if it exists. An
    	// unknown code leaves both unchanged, and calling this before onCreateView changes only
    	// the field.
    	if (aModality == MODALITY_ONLINE){
    		mode=aModality;
    		if (webview != null) {
    				webview.setWebChromeClient(new OnlineWebCromeClient());
    				webview.setWebViewClient(new OnlineWebViewClient());
    				webview.getSettings().setJavaScriptEnabled(true);
    				webview.getSettings().setBuiltInZoomControls(true);
	    			// In online mode the "Android" bridge is added only from API 17; wiktionary
	    			// and wikitravel add it on every version.
	    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	    				webview.addJavascriptInterface(new JavaScriptInterface(getActivity().getApplicationContext()), "Android");

    		}
    		
    	} else if (aModality == MODALITY_OFFLINE) {
    		mode=aModality;
    		if (webview != null) {
    			// Offline pages get the offline link client but no chrome client, so no progress
    			// or night-mode handling runs.
    			webview.setWebViewClient(new OfflineWikiWebview());
    			WebSettings a = webview.getSettings();
    			a.setJavaScriptEnabled(true);
    			webview.setBackgroundColor(Color.TRANSPARENT);
    			webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    		}
    	}else if (aModality == MODALITY_WIKTIONARY) {
    		mode=aModality;
    		if (webview != null) {
    			webview.setWebChromeClient(new OnlineWebCromeClient());
				webview.setWebViewClient(new OnlineWebViewClient());
				webview.getSettings().setJavaScriptEnabled(true);
				webview.getSettings().setBuiltInZoomControls(true);
				webview.addJavascriptInterface(new JavaScriptInterface(getActivity().getApplicationContext()), "Android");
    		}
    	}else if (aModality == MODALITY_WIKITRAVEL) {
    		mode=aModality;
    		if (webview != null) {
    			webview.setWebChromeClient(new OnlineWebCromeClient());
				webview.setWebViewClient(new OnlineWebViewClient());
				webview.getSettings().setJavaScriptEnabled(true);
				webview.getSettings().setBuiltInZoomControls(true);
				webview.addJavascriptInterface(new JavaScriptInterface(getActivity().getApplicationContext()), "Android");
				
    		}
    	}
    	
    	 else if (aModality == MODALITY_ONLINE_MOBILEVIEW) {
    		mode=aModality;
    		if (webview != null) {
    			
    			// The client is kept in webviewclient so openMobileview and the bridge can reset
    			// its finished flag.
    			webviewclient=new MobileviewWebview();
        	    webview.setWebViewClient(webviewclient);
    			// Page console messages go to the log with their line and source.
    			webview.setWebChromeClient(new WebChromeClient(){
	    	        	@Override
					public void onConsoleMessage(String message, int lineNumber, String sourceID) {
						Log.d("wikiapp", message + " -- From line "
								     + lineNumber + " of "
								     + sourceID);
					}
    	        }) ;
				 WebSettings aa = webview.getSettings();
				aa.setJavaScriptEnabled(true);
				
				// Transparent so the fragment's own background shows behind the page; the asset's
				// script sets its own colours through setWhiteOnBlack.
				webview.setBackgroundColor(Color.TRANSPARENT);
    			webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		    			// wiki.html reaches this bridge as window.Android for progress, TOC
		    			// building, titles and error messages.
		    			webview.addJavascriptInterface(new MobileviewJavascriptInterface(getActivity().getApplicationContext()), "Android");
	    		}
    	}
    }
    
    /**
     * Bridge object registered as "Android"; page script calls setjava to hand a value back to
     * javascriptctrl.
     */
    public class JavaScriptInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        /** Store a value reported by the web page */
        public void setjava(String theText) {
        	javascriptctrl=theText;
        }

    }
    /**
     * Wraps one suggested title so searchduplicates can compare names before adding.
     */
    private class Item {
        private String name;
		 public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

    }

	public void fillLanglinks(ArrayList<String> lista) {}

	/**
	 * The list alternates code and title: [de, Haus Berlin, fr, Maison]. z grows by two each pass,
	 * so only codes are compared. With prefix "m." and preferred "fr" the result is the fr host
	 * with the "m." prefix and path /wiki/Maison; spaces in titles become underscores. Returns
	 * null when the code is absent.
	 */
	public String getLinkForLanguage(
			ArrayList<String> otherLanguageLinks,
			String mobileprefix,
			String preferred_language) {
		String url=null;
		 for (int z=0;z<otherLanguageLinks.size();z++){
			 if (otherLanguageLinks.get(z).equals(preferred_language)){
				 url = "http://"+otherLanguageLinks.get(z)+"."+mobileprefix+"wikipedia.org/wiki/"+otherLanguageLinks.get(z+1).replace(" ", "_");
				break;
			 }
			 z+=1;
		 }
		return url;
	}
/**
 * Same pairs as above, mapped from code to full address. A null list gives null, and a repeated
 * code keeps its last address.
 */
public HashMap<String,String> getLinkList(ArrayList<String> lista,String mobileprefix){
	HashMap<String,String> liste;
    if (lista!=null){
    	liste = new HashMap<String,String>(lista.size());
    	String url;
        for (int l=0;l<lista.size();l++){
        	url = "http://"+lista.get(l)+"."+mobileprefix+"wikipedia.org/wiki/"+lista.get(l+1).replace(" ", "_");
        	liste.put(lista.get(l), url);
        	l=l+1;
        }
    }else liste=null;
    return liste;
}
/**
 * Maps each code to its title exactly as given, with spaces kept, for openMobileview in
 * popupSwitchToNextLanguage.
 */
public HashMap<String,String> getLinkList(ArrayList<String> lista){
	HashMap<String,String> liste;
    if (lista!=null){
    	liste = new HashMap<String,String>(lista.size());
    	String url;
        for (int l=0;l<lista.size();l++){
        	url = lista.get(l+1);
        	liste.put(lista.get(l), url);
        	l=l+1;
        }
    }else liste=null;
    return liste;
}


/**
 * Keeps the even positions: [de, Haus, fr, Maison] gives [de, fr]; getLinkListTitle below keeps
 * the odd positions, giving [Haus, Maison].
 */
public String[] getLinkListIso(ArrayList<String> lista){
	String[] liste;
	ArrayList<String> linkiso;
    if (lista!=null){
    	linkiso = new ArrayList<String>();
        for (int l=0;l<lista.size();l++){
        	linkiso.add(lista.get(l));
        	l=l+1;
        }
        liste = new String[linkiso.size()];
        liste = linkiso.toArray(liste);
    }else liste=null;
    return liste;
}


public String[] getLinkListTitle(ArrayList<String> lista){
	String[] liste;
	ArrayList<String> linkiso;
    if (lista!=null){
    	linkiso = new ArrayList<String>();
        for (int l=0;l<lista.size();l++){
        	linkiso.add(lista.get(l+1));
        	l=l+1;
        }
        liste = new String[linkiso.size()];
        liste = linkiso.toArray(liste);
    }else liste=null;
    return liste;
}
/**
 * Returns the live map, which popupSwitchToNextLanguage empties as it reads it.
 */
public HashMap<String,String> getLanglinks(){
	return langlinks;
}

/**
 * How an offline intent was classified; the local variable in handleOfflineIntent uses this type
 * and shadows the int field mode there.
 */
private enum Mode {USER_CLICK_SEARCH,SUGGESTION_CLICK,WIKI_CROSSLINK,NOT_HANDLED,FRESH_START,SEARCH_FROM_HISTORY,SYNC_ARTICLE,NEXT_RANDOM_ARTICLE;}
/**
 * From API 11 the intent has ACTION_SEARCH with the title under EXTRA_DATA_KEY; earlier versions
 * get no action and the title under QUERY. Caller extras are copied over it, then it becomes the
 * stored intent and, if asked, is handled at once.
 */
private void createNewIntent(String title, boolean triggeretheintent,Bundle extras) {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
    	Intent i = new Intent(Intent.ACTION_SEARCH);
    	i.putExtra(SearchManager.EXTRA_DATA_KEY,title);
    	if (extras != null)
    	i.putExtras(extras);
    	setIntent(i);
    	}else{
    		Intent i = new Intent();
    		i.putExtra(SearchManager.QUERY,title);
    		if (extras != null)
        	i.putExtras(extras);
    		setIntent(i);
    		
    	}
    	// Handled through the stored intent, so getIntent afterwards returns this same object,
    	// which reloadUrl reuses.
    	if (triggeretheintent) onNewIntent (getIntent());

}

	public void popupNoOtherLanguagesAvailable() {
		// Plain notice dialog; its only button dismisses it.
		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		ab.setTitle(getActivity().getResources().getString(R.string.contestual_langlinks));
		ab.setMessage(R.string.offline_not_available);
		ab.setPositiveButton(R.string.news_confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// We don't have alternative langs available
						// for this article
						dialog.dismiss();
					}
				});
		ab.create().show();

	}

	// indices into language_nodefault_url of the languages present in otherLanguageLinks
	public int[] filterLinkIso(ArrayList<String> otherLanguageLinks) {
		// Returns indices into language_nodefault_url, in that array's order, for codes found at
		// even positions of the list. With the array [de, en, fr] and the list [fr, Maison, de,
		// Haus] the result is [0, 2].
		String [] alliso=null;
		 try {
	        	alliso=getActivity().getResources().getStringArray(R.array.language_nodefault_url);
	        } catch ( Resources.NotFoundException e ) {
	    	e.printStackTrace();
	        }

		// At most one match per array entry thanks to the break, so the array length bounds the
		// count; the exact-size copy follows.
		int ret[]=new int [alliso.length];
		int c=0;
		for (int i=0;i<alliso.length;i++)
			for (int j=0;j<otherLanguageLinks.size();j=j+2) {
				if (otherLanguageLinks.get(j).equals(alliso[i])) {
					 ret[c]= i; c+=1;
					 break;
				}
			}
		int ret2[]=new int [c];
		for (int i=0;i<c;i++) ret2[i]= ret[i];
		return ret2;
	}

public boolean areWeConnected(){
	boolean ret;
	// Delegates to the host's connectivity check.
	if (interactWithHostActivity.isConnected())
		ret=true; else ret=false;
	return ret;
}

public void onNewIntent(Intent intent) {
	// The intent is stored before handling, so reloadUrl in offline mode can replay it.
	setIntent(intent);
	handleOfflineIntent(intent);
}
private Intent getIntent() {
	return offline_intent;
}

private void setIntent(Intent intent) {
	this.offline_intent=intent;
	
}
/**
 * Classifies the intent into a Mode, then loads, fetches or suggests accordingly. A notification
 * named by "notificationId" is dismissed first. Intents whose action is not ACTION_SEARCH stay
 * FRESH_START and do nothing.
 */
private void handleOfflineIntent(Intent intent) {
	
	Mode mode=Mode.FRESH_START;
	
	//Event intent received

	// Offline support: 
	final Bundle extras = intent.getExtras();
	
	// Dismiss notification
	String noti=Context.NOTIFICATION_SERVICE;
	
	if (extras != null){
	if (extras.containsKey("notificationId")) {
		NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(noti);
		mNotificationManager.cancel(extras.getInt("notificationId"));
	}
	}
	
	// A white background replaces the transparent offline one while an article is opened.
	if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
		if (webview!=null) webview.setBackgroundColor(Color.WHITE);
		if (extras != null){
		 // SearchManager.QUERY is the key "query". With EXTRA_DATA_KEY ("intent_extra_data_key")
		 // also present this is a suggestion click, or a history pick when APP_DATA ("app_data")
		 // is present too. With USER_QUERY ("user_query") it is a typed search. QUERY alone stays
		 // FRESH_START.
		 if (extras.containsKey(SearchManager.QUERY)){
			 handleid=intent.getStringExtra(SearchManager.QUERY);
			 if (extras.containsKey(SearchManager.EXTRA_DATA_KEY)) {
				handletitle=intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
				mode=Mode.SUGGESTION_CLICK;
				if (extras.containsKey(SearchManager.APP_DATA)){
					mode=Mode.SEARCH_FROM_HISTORY;
				}
			 } else if (extras.containsKey(SearchManager.USER_QUERY)){
				 handletitle=intent.getExtras().get(SearchManager.USER_QUERY).toString();
				 mode=Mode.USER_CLICK_SEARCH;
				 
			 } 
		 } else if (extras.containsKey("link") && extras.containsKey(SearchManager.EXTRA_DATA_KEY)){
				 mode=Mode.WIKI_CROSSLINK;
				 handletitle=intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);	
					if (extras.containsKey("update")){
						 mode=Mode.SYNC_ARTICLE;
						 sync_article=true;
					 }
		 } else if (extras.containsKey("update")){
			 sync_article=true;
			 // "update" holds the numeric article id; -1, also the default when the extra is not
			 // an int, is treated as not handled and tracked.
			 int id=intent.getIntExtra("update", -1);
			 if (id != -1) {
				 handleid=Integer.toString(id);
				 mode=Mode.SYNC_ARTICLE;
			 } else {
				 mode=Mode.NOT_HANDLED;
				 trackView("Error 21: update on id = -1");
			 }
		}
		else if (extras.containsKey("nextrandom")){
			 mode=Mode.NEXT_RANDOM_ARTICLE;
		}
		 
		else {
			 mode=Mode.NOT_HANDLED;
			 trackView("Error 21: extras != null not search, link, update");
		 }
	}
	else {mode=Mode.NOT_HANDLED;
	 trackView("Error 21: extras null");}
	
	}
	
	// Given an article id, find correct localized String and display this
	if (mode==Mode.SUGGESTION_CLICK){
		// Any NullPointerException while building the handler is only printed, so the calls below
		// then run against whatever wh holds.
		try {
			if (wh==null)  wh = new WikiDBHandler(getActivity().getApplicationContext());
		} catch (NullPointerException e) {
			e.printStackTrace();
		}	 
		// Looks the article up by id, then resets the id from the title so later syncs use the row
		// that matched by title.
		wh.setArticleId(Integer.valueOf(handleid));
		wh.retrieveArticleById(handleid,0);
		
		if (wh.isArticleInDb()){
			displayArticle(handletitle, wh.getArticle());
			wh.setArticleId(wh.retrieveIDByTitle(handletitle));
			wh.setArticleTitle(handletitle);
		}
			
		  else {  
		        titlefornewarticles = wh.getTitle();
			 	// Spaces become "+", Uri.encode turns "+" into "%2B", and the replace turns it
			 	// back: "New York" is sent as titles=New+York.
			 	String q = wh.getTitle().replace(" ", "+");
			 	String url;
				 url = String.format(Locale.US,"http://%s.wikipedia.org/w/api.php?format=xml&action=query&titles=%s&prop=revisions&rvprop=content",
						 offline_language,Uri.encode(q).replace("%2B", "+"));
				 if (logs) Log.d(TAG,url);
					// Network fetch needs connectivity and API 8; otherwise the user gets a list
					// of similar offline titles.
					if (areWeConnected() && Build.VERSION.SDK_INT >= 8){
						wikiApiQuery = new AsyncWikiApiQuery();
						// A cancelled fetch shows its message as a toast.
						wikiApiQuery.setOnCancelledListener(new AsyncDBQuery.OnCancelledListener() {
				                public void executeOnCancelled(String val) {
				                	Toast.makeText(getActivity(), val, Toast.LENGTH_LONG).show();
				                }
				        });
						wikiApiQuery.execute(url);
					} else {
						showListSimilarArticles2(titlefornewarticles);
				        }
		 }
		  
	}
	else if (mode==Mode.SEARCH_FROM_HISTORY){
		 if (wh==null)  wh = new WikiDBHandler(getActivity().getApplicationContext());
		    
		    // The second argument is 1 here and 0 for a suggestion click.
		    wh.retrieveArticleById(handleid,1);
			 
		    displayArticle(handletitle, wh.getArticle());

	}
	//Lookup exact term
	else if (mode==Mode.USER_CLICK_SEARCH || mode==Mode.WIKI_CROSSLINK){
		 
		 if (wh==null) wh = new WikiDBHandler(getActivity());
		
	    wh.retrieveArticleByTitle(handletitle);
	    
	    if (wh.isArticleInDb()){
	    	 // An open suggestions dialog is closed before the article replaces it.
	    	 if (listdialog!=null) removeDialog(LISTDIALOG);
	    	 
	    	    displayArticle(wh.getTitle(), wh.getArticle());
	    	    try{
	    	    	// If the id lookup throws, handleid becomes "error" while the article stays
	    	    	// displayed.
	    	    	Integer id = wh.retrieveIDByTitle(handletitle);
	    	    	handleid =id.toString();
	    	    	wh.setArticleId(id);
	    	    } catch (Exception e)
	    	    {e.printStackTrace(); handleid="error";}
	    	   
	    } else {
	    	 	titlefornewarticles = handletitle;
	    	 	String q = handletitle.replace(" ", "+");
	    	 	String url;
	             url = String.format(Locale.US,"http://%s.wikipedia.org/w/api.php?format=xml&action=query&titles=%s&prop=revisions&rvprop=content",
						 offline_language,Uri.encode(q).replace("%2B", "+"));
					if (logs) Log.d(TAG,url);
					    
					if (areWeConnected() && Build.VERSION.SDK_INT >= 8){
						if (listdialog!=null) removeDialog(LISTDIALOG);
					 
						wikiApiQuery = (AsyncWikiApiQuery) new AsyncWikiApiQuery().execute(url);
					} else {
						showListSimilarArticles2(titlefornewarticles);
					}
				        
				} 
		    
	} else if (mode==Mode.NOT_HANDLED || mode==Mode.FRESH_START){
	} else if (mode==Mode.SYNC_ARTICLE){
		if (wh==null) wh = new WikiDBHandler(getActivity().getApplicationContext());
		// The id is recorded as the offline article id and on the handler, so ArticleParser can
		// update this row when the fetch returns.
		setOfflineArticleId(Integer.valueOf(handleid));
		wh.setArticleId(Integer.valueOf(handleid));
		// no search here: the article id is already known, the article is reloaded
		 titlefornewarticles = wh.retrieveTitleArticleByid(Integer.valueOf(handleid));
    	 wh.getTitle().replace(" ", "+");
   	 	String url;
        // Unlike the other branches, spaces are left to Uri.encode, so "New York" goes out as
        // New%20York.
        url = String.format(Locale.US,"http://%s.wikipedia.org/w/api.php?format=xml&action=query&titles=%s&prop=revisions&rvprop=content",
				 offline_language,Uri.encode(titlefornewarticles));
 				
		if (logs) {
		Log.d(TAG,url);
		Log.d(TAG,"sync article "+titlefornewarticles+" "+handleid);
		}
		if (areWeConnected() && Build.VERSION.SDK_INT >= 8) {
			wikiApiQuery = (AsyncWikiApiQuery) new AsyncWikiApiQuery().execute(url);
		} else complain (getActivity().getResources().getString(R.string.offline_error_not_online));
	} else if (mode==Mode.NEXT_RANDOM_ARTICLE){
		if (wh==null) wh = new WikiDBHandler(getActivity().getApplicationContext());
		// A random title in the current language is loaded into the handler, displayed, and its id
		// recorded for later syncs.
		handletitle = wh.retrieveRandomArticle(getLanguage());
		    displayArticle(handletitle, wh.getArticle());
		    Integer id = wh.retrieveIDByTitle(handletitle);
		    handleid = id.toString();
		    wh.setArticleId(id);
		    Log.d("ProvaWebview","next random article "+handletitle+" "+handleid);
	} else {
		complain(getActivity().getResources().getString(R.string.offline_error_generic));
	}
}

    private void setOfflineArticleId(int i) {
     this._offlineArticleId=i;   
    }

	public int getOfflineArticleId() {
		return this._offlineArticleId;
	}
/**
 * Whatever key is passed, the one listdialog is dismissed if it is showing.
 */
private void removeDialog(String closedialog) {
		if (listdialog!=null)
	  if (listdialog.isShowing()) listdialog.dismiss();
	}
	private void showListSimilarArticles2(String non) {
		// The title is kept in a field because showDialog reads it instead of taking it as an
		// argument.
		nontrovatolisdialog=non;
		showDialog(LISTDIALOG);
	}
	/**
	 * Builds a fresh suggestions dialog each call, searches offline titles starting with the
	 * searched title, and lets the user open one. LISTDIALOG2 is not read.
	 */
	private void showDialog(String LISTDIALOG2) {
		listdialog = new Dialog(getActivity());
		listdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater li = (LayoutInflater)getActivity().getSystemService("layout_inflater");
		View v = li.inflate(R.layout.offline_linkoffline_listview, null,false);
		listdialog.setContentView(v);
	
		listdialog.setOwnerActivity(getActivity());
		listdialog.setCancelable(true);
		
        ListView list = (ListView) listdialog.findViewById(R.id.dblist);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
              // A chosen title becomes a "link" intent, the same shape offline page links produce,
              // and is handled at once.
              String selection = (String) l.getItemAtPosition(position);
              // open the selected title as a wiki link
              Bundle extras = new Bundle();
              extras.putString("link", "true");
              extras.putString(SearchManager.EXTRA_DATA_KEY, selection);
			  createNewIntent(selection,true,extras);
            }
          });
        Button btn = (Button) v.findViewById(R.id.offlinelist_close);
        
    	btn.setOnClickListener( new View.OnClickListener() {
    		 
    		  public void onClick(View v) {
    			 removeDialog(LISTDIALOG);
    		  }
    		});
		
        TextView sr = (TextView) listdialog.findViewById(R.id.offlinelisttitle3);
        TextView sfor = (TextView) listdialog.findViewById(R.id.offlinelisttitle0);
		// Suggestions from the offline title index
		final List<Item> items = new ArrayList<Item>();
		
			// Create a cursor
		 ContentResolver cr = getActivity().getContentResolver();
  	     
		     String[] projection = new String[] {
    				 "title",
    				 "_id"
    			};
    			// A trailing * makes the SQLite MATCH term a prefix search: "Rome" becomes
    			// "Rome*". The LIMIT rides on the selection string, so at most five rows come
    			// back.
    			String value1 = nontrovatolisdialog+"*";
    			String where1 = "title MATCH ?" +
    					" LIMIT 5";
    			String[] args1 = new String[] {
    			    value1
    			};
		  
		 String articleTitle;	
		
		try{
		     Cursor c = cr.query (dBProvider_wikinews.CONTENT_URITITLE, projection, where1, args1, null); 
		
		     // A null cursor means no suggestions, and the dialog still opens empty.
		     if(c!=null){
		     if(c.moveToFirst()){
			  // Add the suggestions to the list
			 while (!c.isAfterLast()) {
				 articleTitle = c.getString(c.getColumnIndexOrThrow("title"));
				 // Empty titles are skipped, and searchduplicates keeps each title once.
				 if (!"".equals(articleTitle)) {
					 Item sugg = new Item();
					 sugg.setName(articleTitle);
					
					if (!searchduplicates(items,sugg.getName())){
						items.add(sugg);
					}
				 }
				 c.moveToNext();
			    }
		 } else {
			 //split input
			 if (nontrovatolisdialog.contains(" ")){
				 String [] tok = nontrovatolisdialog.split(" ");
				 for (int i=0;i<tok.length;i++){
				 value1 = tok[i]+"*";
		    	  where1 = "title MATCH ?" +
							" LIMIT 2";
					args1 = new String[] {
					    value1
					};
			     Cursor s1 = cr.query (dBProvider_wikinews.CONTENT_URITITLE, projection, where1, args1, null); 
	
				 if (s1!=null) if (s1.moveToFirst()) {
			 // Add the suggestions to the list
				 while (!s1.isAfterLast()) {
					 articleTitle = s1.getString(s1.getColumnIndexOrThrow("title"));
					 if (!"".equals(articleTitle)) {
						 Item sugg = new Item();
						 sugg.setName(articleTitle);
						if (!searchduplicates(items,sugg.getName())){
							items.add(sugg);
						}
					
					 }
					 s1.moveToNext();
				    }
			 
			 }
			  s1.close();
				 }
			 }
		 }c.close();}} catch (SQLException e1)
		     {
		    	 e1.printStackTrace();
		     }
		
		
		
		ArrayList<String> ll = new ArrayList<String>();
		if (!items.isEmpty()){
		   for( Item item : items)
			   ll.add(item.getName());
		
		// The heading combines the prefix string with the handler's current title, and is set only
		// when a handler exists.
		if (wh != null) sfor.setText(getResources().getString(R.string.offline_main_listdialog)+ wh.getTitle());
		} else {
			// With no suggestions the results heading is hidden and the list stays empty.
			sr.setVisibility(View.INVISIBLE);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.tellafriend_spinner_text,ll);
		list.setAdapter(adapter);
		listdialog.show();
	

}
/**
 * Exact, case-sensitive comparison over the whole list; it keeps scanning after a match.
 */
private boolean searchduplicates (List<Item> items, String name){
	boolean dupl=false;
	for (Item s:items){
		if (s.getName().equals(name)){
			dupl= true;
		}
	}
	return dupl;
}

	private void displayArticle(String title,String article) {
		// Cancels a transform still running, so a late result cannot overwrite this article, and
		// hides the TOC button until the new page yields headings.
		if (ta!=null) ta.cancel(true);
		tocDone=false;
		buttonToc.setVisibility(View.GONE);
		ta = new TransformerAsynk();
		ta.execute(title,article);
	}


    /**
     * Collects the headings of the finished HTML into the three TOC lists, replacing them. '<h2
     * id="Early_life">Early life</h2>' gives line "Early life", anchor "Early_life", level 2;
     * '<h3>See also</h3>' gives anchor "See_also", level 3.
     */
    public void toc(String wikiArticleDepurated) {
        TOClines = new ArrayList<String>();
        TOCanchors = new ArrayList<String>();
        TOClevels = new ArrayList<Integer>();
        // extract TOC
        String regexp = "<h([\\d])(?: id=\"([^\"]*)\")?[^>]*>([^<]+)<\\/h([\\d])>";
        Pattern p = Pattern.compile(regexp);
        Matcher m = p.matcher(wikiArticleDepurated);
        while (m.find()) {
            this.TOClines.add(m.group(3));
            // the heading's own id where it has one: non-ASCII text is encoded there
            this.TOCanchors.add(m.group(2) != null ? m.group(2) : m.group(3).replace(" ", "_"));
            this.TOClevels.add(Integer.parseInt(m.group(1)));
        }
        // The button is shown only when at least one heading matched.
        if (TOClines.isEmpty() == false) {
            tocDone = true;
            this.buttonToc.setVisibility(View.VISIBLE);
            this.buttonToc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupTOC();
                }
            });
        }

    }

    public void setProgressPercent(Integer progress) {
        // Value is used as a percentage of the bar; callers scale their own steps.
        this.pd.setProgress(progress);
    }

    public void showPage(String url) {
        webview.loadUrl(url);
    }

    public void showPage(String data, String mimetype, String encoding) {
        webview.loadData(data, mimetype, encoding);
    }

    private void trackView(String label) {
        // If EasyTracker has no context yet it throws IllegalStateException; the context is then
        // set and the view tracked once more.
        try {
            Tracker myTracker = EasyTracker.getTracker();
            myTracker.trackView(label);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            EasyTracker.getInstance().setContext(getActivity().getApplicationContext());
            Tracker myTracker = EasyTracker.getTracker();
            myTracker.trackView(label);
        }

    }

    protected void checkStatusOfDbInDownload(String lang, Integer size) {
        String dbType = "wiki";
        // A size of 500 and language "it" give "500_it.wiki", the name popupWikiDiagnosis splits
        // back apart.
        String dbFile = String.format(Locale.US, "%d_%s.%s", size, lang, dbType);
        popupWikiDiagnosis(dbFile);
    }

    private void complain(String complaint) {
        // Generic warning dialog whose only button dismisses it.
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ab.setMessage(complaint);
        ab.setTitle("Warning");

        ab.setPositiveButton(R.string.offline_continue_anyway, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        AlertDialog alertDialog = ab.create();
        alertDialog.show();
    }


    public void setDbVersion(int version) {
        this.dbversion = version;
    }

    public void setOfflineLanguage(String language) {
        this.offline_language = language;
    }

    public Integer getArticleId() {
        // Null when no handler exists yet or it has no article id.
        if (this.wh != null && this.wh.getArticleId() != null) {
            return this.wh.getArticleId();
        } else {
            return null;
        }
    }

    public void createWaitDialog(String loading) {
        // Indeterminate and cancellable; cancelling it also cancels the history task if one
        // exists.
        waitdialog = ProgressDialog.show(getActivity(), "", loading, true);
        waitdialog.setCancelable(true);
        // Cancel the history task if the user cancels the progress dialog.
        waitdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (asynkhistory != null) {
                    asynkhistory.cancel(true);
                }
            }
        });
    }

    public void dismissWaitDialog() {
        // Dismiss errors are printed; the reference is cleared only after a successful dismiss.
        if (waitdialog != null && waitdialog.isShowing()) {
            try {
                waitdialog.dismiss();
                waitdialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void showHistory() {
        // The history dialog is built after a background database read.
        asynkhistory = new ShowPopUpHistory().execute();
    }

    /**
     * Lists the wiki databases known to the internal handler with their language, tier, status and
     * version, and lets the user check, stop or repair one.
     */
    public void showListInternalDB() {
        listdialog = new Dialog(getActivity());
        listdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(
                uk.co.jalrolix.wikiapp.R.layout.offline_db_listview, null, false);
        listdialog.setContentView(v);
        listdialog.setOwnerActivity(getActivity());
        listdialog.setCancelable(true);
        final ListView list = (ListView) listdialog.findViewById(R.id.dblist);

        final Context mCtx = getActivity().getApplicationContext();

        if (this.wdbh == null) {
            this.wdbh = interactWithHostActivity.getWikiInternalDbHandler();
        }
        // The cursor stays open for the dialog's click handlers and is handed to the activity to
        // manage.
        dialogCursor = this.wdbh.fetchAllWikiInInternalDB();
        getActivity().startManagingCursor(dialogCursor);
        // The adapter is attached only when there is at least one row, so an empty table leaves
        // the list blank.
        if (dialogCursor.moveToFirst()) {
            SimpleCursorAdapter adapter =
                    new SimpleCursorAdapter(getActivity().getApplicationContext(), R.layout.offline_list_row, dialogCursor,
                            new String[]{"lang", "size", "status",
                                    "version"},
                            new int[]{R.id.offline_row_lang, R.id.offline_row_size,
                                    R.id.offline_row_status, R.id.offline_row_version});

            adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

                    // Every call reads all four columns, then fills only the view whose column
                    // matches; returning true tells the adapter each column was handled here.
                    String lang = cursor.getString(cursor.getColumnIndexOrThrow("lang"));
                    Integer size = cursor.getInt(cursor.getColumnIndexOrThrow("size"));
                    String status = cursor.getString(cursor.getColumnIndexOrThrow("status"));
                    Integer version = cursor.getInt(cursor.getColumnIndexOrThrow("version"));
                    if (columnIndex == cursor.getColumnIndexOrThrow("lang")) {
                        TextView langtext = (TextView) view;
                        langtext.setText(code2language(lang));
                    }
                    if (columnIndex == cursor.getColumnIndexOrThrow("size")) {
                        TextView langtext = (TextView) view;
                        String msg = "";
                        // Sizes map to tier labels: 200, 500, 1000, 2000 and 4000; any other size
                        // shows an empty label.
                        if (size.intValue() == 200) {
                            msg = getResources().getString(R.string.offline_mini);
                        } else if (size.intValue() == 500) {
                            msg = getResources().getString(R.string.offline_basic);
                        } else if (size.intValue() == 1000) {
                            msg = getResources().getString(R.string.offline_advanced);
                        } else if (size.intValue() == 2000) {
                            msg = getResources().getString(R.string.offline_expert);
                        } else if (size.intValue() == 4000) {
                            msg = getResources().getString(R.string.offline_einstein);
                        }
                        langtext.setText(msg);
                    }
                    if (columnIndex == cursor.getColumnIndexOrThrow("status")) {
                        TextView langtext = (TextView) view;
                        String text = "";
                        // Both DB_OK and OPEN_DB read as "OK", and an unknown status reads as
                        // corrupt.
                        if (status.equals(WikiInternalDbHandler.DB_OK)) {
                            text = "OK";
                        } else if (status.equals(WikiInternalDbHandler.OPEN_DB)) {
                            text = "OK";
                        } else if (status.equals(WikiInternalDbHandler.DB_DOWNLOADING)) {
                            text = "Downloading!";
                        } else if (status.equals(WikiInternalDbHandler.DB_CORRUPT)) {
                            text = "Wiki corrupt!";
                        } else if (status.equals(WikiInternalDbHandler.DB_DOWNLOAD_FAILED)) {
                            text = "Download Failed";
                        } else {
                            text = "Wiki corrupt!";
                        }
                        langtext.setText(text);
                    }
                    return true;
                }

            });
            list.setAdapter(adapter);
        }

        // Adding listeners
        // When a ListItem is clicked, the status of the selected DB is checked
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                Toast.makeText(mCtx, "Checking status of your Wiki...",
                        Toast.LENGTH_LONG).show();
                // ask the host activity to check the wiki selected by the user
                if (dialogCursor.moveToPosition(position)) {
                    String lang = dialogCursor.getString(dialogCursor.getColumnIndexOrThrow("lang"));
                    Integer size = dialogCursor.getInt(dialogCursor.getColumnIndexOrThrow("size"));
                    interactWithHostActivity.checkStatusOfDbInDownload(lang, size);
                }
                listdialog.dismiss();
            }
        });

        // When a ListItem is long clicked, a running download can be stopped or a corrupt DB reconnected
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (logs) Log.d(TAG, "Dialog longClick");
                if (dialogCursor.moveToPosition(position)) {
                    String lang = dialogCursor.getString(dialogCursor.getColumnIndexOrThrow("lang"));
                    Integer size = dialogCursor.getInt(dialogCursor.getColumnIndexOrThrow("size"));
                    String status = dialogCursor.getString(dialogCursor.getColumnIndexOrThrow("status"));

                    // A long press stops a running download, or retries a corrupt database by
                    // reconnecting its file and marking its row OK with version -1.
                    if (status.equals(WikiInternalDbHandler.DB_DOWNLOADING)) {

                        popupStopDownload(position);
                    } else if (status.equals(WikiInternalDbHandler.DB_CORRUPT)) {

                        try {
                            String dbType = "wiki";
                            String dbFile = String.format(Locale.US, "%d_%s.%s", size, lang, dbType);
                            interactWithHostActivity.connectToDB(dbFile);
                            Cursor c = wdbh.fetchWikiDbByLangAndSize(lang, size);
                            int rowid;
                            try {
                                rowid = c.getInt(c.getColumnIndexOrThrow("_id"));
                            } finally {
                                // Closed in finally, so the cursor is released even if reading the
                                // id fails.
                                c.close();
                            }
                            wdbh.updateWikiDbNoVersion(rowid, lang, size, -1, PreferenceHandler.DB_OK);
                            listdialog.dismiss();
                            // The dialog is rebuilt so the new status shows, and also after a
                            // failed repair.
                            showListInternalDB();
                        } catch (Exception e) {
                            e.printStackTrace();
                            listdialog.dismiss();
                            showListInternalDB();
                        }
                    }
                }
                return true;
            }
        });


        Button btn = (Button) v.findViewById(R.id.offlinelist_close);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listdialog.dismiss();
            }
        });
        listdialog.show(); // show contents off internal wikipedia DB offline
    }


    protected String code2language(String code) {
        // Parallel resource arrays: the code's index in language_url picks the name at the same
        // index in language. A code that is absent gives null.
        List<String> lancode = Arrays.asList(getResources().getStringArray(R.array.language_url));
        List<String> langstring = Arrays.asList(getResources().getStringArray(R.array.language));
        String lang = null;
        if (lancode.contains(code)) {
            Integer index = lancode.indexOf(code);
            lang = langstring.get(index);
        }
        return lang;
    }

    private void popupStopDownload(int position) {
        // The row's status is read again, so the prompt appears only while it is still
        // downloading.
        if (dialogCursor.moveToPosition(position)) {
            String status = dialogCursor.getString(dialogCursor.getColumnIndexOrThrow("status"));
            if (status.equals(WikiInternalDbHandler.DB_DOWNLOADING)) {
                String lang = dialogCursor.getString(dialogCursor.getColumnIndexOrThrow("lang"));
                final Integer size = dialogCursor.getInt(dialogCursor.getColumnIndexOrThrow("size"));
                Integer version = dialogCursor.getInt(dialogCursor.getColumnIndexOrThrow("version"));
                final Integer did = dialogCursor.getInt(dialogCursor.getColumnIndexOrThrow("downloadid"));
                final Integer rowid = dialogCursor.getInt(dialogCursor.getColumnIndexOrThrow("_id"));

                AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
                ab.setMessage(getResources().getString(R.string.offline_main_popupStopDownload) + lang
                        + getResources().getString(R.string.offline_main_popupStopDownload2) + Integer.toString(size));
                ab.setTitle(getResources().getString(R.string.offline_warning));
                // set the "No" button
                ab.setNegativeButton("No", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // set the "Yes" button and its action
                ab.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi")
                    public void onClick(DialogInterface dialog, int which) {
                        if (dm == null) {
                            dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                        }
                        // The system download is removed by its id first, then the database row,
                        // and the list is rebuilt to show the change.
                        dm.remove(did);
                        if (wdbh == null) {
                            wdbh = interactWithHostActivity.getWikiInternalDbHandler();
                        }
                        wdbh.deleteWiki(rowid);
                        dialog.dismiss();
                        showListInternalDB();
                    }
                });
                AlertDialog alertDialog = ab.create();
                alertDialog.show();
            }
        }
    }

    /**
     * Hides or rewrites parts of the loaded page to fit the app, depending on mode. Each change is
     * its own javascript: URL, so an element missing on one page makes only that script fail and
     * the rest still run.
     */
    private void EditPageLoadWithJavascript(WebView view) {
        if (logs) Log.d("EditPageLoadWithJavascript", "Here we are");

        if (this.mode == MODALITY_ONLINE) {
            view.loadUrl(createJSScript("var header = document.getElementsByClassName('header'); for (var i = 0; i<header.length; i++){header[i].style.display = 'none';}"));

            view.loadUrl(createJSScript("var el = document.getElementById('searchbox');" +
                    "el.parentNode.removeChild(el);"));
            // getElementsByClassName returns a live collection, so removal runs from the end and
            // no element is skipped.
            view.loadUrl(createJSScript("var mn = document.getElementsByClassName('navigation-drawer');" +
                    "for (var i = mn.length - 1; i >= 0; i--){mn[i].parentNode.removeChild(mn[i]);}"));
            boolean editing = this.getShowEditingTools();

            // Page actions stay visible only when the show_tools preference is on.
            if (editing == false) {
                // remove Discuss. Edit this page
                view.loadUrl(createJSScript("var pageactions = document.getElementById('page-actions').style.display ='none';"));

            }
            // hide the banner
            view.loadUrl(createJSScript("var mod = document.getElementById('wlm-banner').style.display ='none';"));
            // alter footer to show a new licenses
            view.loadUrl(createJSScript("var elfoot2 = document.getElementById('footer').innerHTML ='<div id=\"footer2\" >Text is available under <a class=\"external text\" href=\"//en.m.wikipedia.org/wiki/Wikipedia:Text_of_Creative_Commons_Attribution-ShareAlike_3.0_Unported_License?useformat=mobile\">CC BY-SA 3.0</a></div>';"));
            boolean wikionlinecollapsed = this.getWikiOnlineCollapsedSection();
            // With section collapsing off, collapsed blocks are forced visible and sections fully
            // opaque.
            if (wikionlinecollapsed == false) {
                Log.w(TAG, "wikionlinecollapsed false");
                view.loadUrl(createJSScript("var contentblock = document.getElementsByClassName('content_block'); for (var i = 0; i<contentblock.length; i++){contentblock[i].style.display = 'inline';} "));
                view.loadUrl(createJSScript("var section = document.getElementsByClassName('section'); for (var i = 0; i<section.length; i++){section[i].style.opacity = '1';}"));
            } else {
                Log.w(TAG, "wikionlinecollapsed true");
            }
            view.loadUrl(createJSScript("var langselect = document.getElementsByClassName('languageSelector'); for (var i = 0; i<langselect.length; i++){langselect[i].style.display = 'none';}"));
            boolean theme = getTheme();
            // A false theme preference is the dark theme: black background, silver text, white
            // links and heading.
            if (theme == false) {
                // dark theme
                view.loadUrl(createJSScript("var bodyEle = document.getElementsByTagName('body')[0];" +
                        "bodyEle.style.background = 'black';" +
                        "bodyEle.style.color='silver';"));
                // set anchor links
                view.loadUrl(createJSScript("var anchors = document.getElementsByTagName('a');" +
                        "for (var i = 0; i<anchors.length; i++){anchors[i].style.color = 'white';}"));
                // set info boxes
                view.loadUrl(createJSScript("var infobox = document.getElementsByClassName('infobox'); for (var i = 0; i<infobox.length; i++){infobox[i].style.background = 'black';}"));

                view.loadUrl(createJSScript("var backgroundEle = document.getElementById('mw-mf-page-center');" +
                        "backgroundEle.style.background = 'black';"));
                view.loadUrl(createJSScript("var HeadingEle = document.getElementById('firstHeading');" +
                        "HeadingEle.style.color = 'white';"));
            }

        } else if (this.mode == ProvaWebview.MODALITY_WIKTIONARY) {
            view.loadUrl(createJSScript("var header = document.getElementsByClassName('header'); for (var i = 0; i<header.length; i++){header[i].style.display = 'none';}"));
            view.loadUrl(createJSScript("var el = document.getElementById('hlist');" +
                    "el.parentNode.removeChild(el);"));
            view.loadUrl(createJSScript("var elfoot2 = document.getElementById('footer').innerHTML ='<div id=\"footer2\" >Text is available under CC BY-SA 3.0; additional terms may apply.</div>';"));
            view.loadUrl(createJSScript("var mod = document.getElementById('mw-mf-last-modified').innerHTML ='';"));
        } else if (this.mode == ProvaWebview.MODALITY_WIKITRAVEL) {
            view.loadUrl(createJSScript("var header = document.getElementsByClassName('search-container'); for (var i = 0; i<header.length; i++){header[i].style.display = 'none';}"));
            view.loadUrl(createJSScript("var el = document.getElementById('toolbar_top');" +
                    "el.style.display = 'none';"));
            view.loadUrl(createJSScript("var el1 = document.getElementById('pt-createaccount');" +
                    "el1.style.display = 'none';"));
            view.loadUrl(createJSScript("var el2 = document.getElementById('pt-login');" +
                    "el2.style.display = 'none';"));
            view.loadUrl(createJSScript("var el3 = document.getElementById('p-navigation');" +
                    "el3.style.display = 'none';"));
            view.loadUrl(createJSScript("var el4 = document.getElementById('p-othersites');" +
                    "el4.style.display = 'none';"));
            view.loadUrl(createJSScript("var el5 = document.getElementById('p-tb');" +
                    "el5.style.display = 'none';"));
            view.loadUrl(createJSScript("var el6 = document.getElementById('p-lang');" +
                    "el6.style.display = 'none';"));
            view.loadUrl(createJSScript("var elfoot2 = document.getElementById('footer').innerHTML ='<div id=\"footer2\" >Text is available under CC BY-SA 3.0; additional terms may apply.</div>';"));
            view.loadUrl(createJSScript("var mod = document.getElementById('mw-mf-last-modified').innerHTML ='';"));
        }

    }

    // wraps a one-line script into a self-invoking javascript: URL
    private String createJSScript(String oneliner) {
        // "a=1;" becomes "javascript:(function() {a=1;})()". The function keeps var names local,
        // and since it returns undefined the WebView does not replace the page with a result
        // string.
        String cmd = "javascript:(function() {";
        cmd += oneliner;
        cmd += "})()";
        return cmd;
    }

    private boolean getWikiOnlineCollapsedSection() {
        SharedPreferences preferences = null;
        // Defaults to collapsed; a missing activity or preference error keeps the default.
        boolean retval = true;
        try {
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            retval = preferences.getBoolean("online_collapse_section", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retval;
    }

    private boolean getShowEditingTools() {
        // Defaults to hiding editing tools when preferences cannot be read.
        boolean retval = false;
        SharedPreferences preferences = null;
        try {
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            retval = preferences.getBoolean("show_tools", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retval;
    }

    private boolean getTheme() {
        // True means light; callers treat false as the dark theme, and TransformerAsynk passes the
        // inverse to setWhiteOnBlack.
        boolean theme = true;
        try {
            theme = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                    .getBoolean("theme", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return theme;
    }

	/**
	 * Reloads the current page according to the current mode.
	 */
	public void reloadUrl(){
		// Online and wiktionary reload the current address through the mobile or desktop rewrite,
		// offline replays the stored intent, and mobileview reopens the current title in the
		// current language. Wikitravel does nothing.
		if (mode == MODALITY_ONLINE) {
			if (webview != null) {
				String url = webview.getUrl();
				if (url != null && url.length() > 0) {
					url = SetMobileDesktop(url);
					SetFontSize();
					webview.loadUrl(url);
				}
			}
		} 
		else if (mode == MODALITY_WIKTIONARY) {
			if (webview != null) {
				String url = webview.getUrl();
				if (url != null && url.length() > 0) {
					url = SetMobileDesktop(url);
					SetFontSize();
					webview.loadUrl(url);
				}
			}
		} 
		else if (mode == MODALITY_OFFLINE) {
			handleOfflineIntent(getIntent());
		}
		else if (mode == MODALITY_ONLINE_MOBILEVIEW) {
			if (webview != null){
				WikipediaUrlHandler wuh = new WikipediaUrlHandler();
				wuh.setDomain("wikipedia.org");
				wuh.setTitle(getTitle());
				wuh.setLanguage(getLanguage());
				openMobileview(wuh);
			}
		} 
	}

	public boolean canGoBack(){
		// Both delegate to the WebView, so they need onCreateView to have run.
		return webview.canGoBack();
	}
	
	public void goBack(){
		webview.goBack();
	}

	public void launchLangLinks() {
		// Asks the wiki API for the current page's language links, up to 500, on the host of the
		// page being shown; StuffParser then fills the language maps and opens the language
		// chooser.
		if (mode == MODALITY_ONLINE || mode == MODALITY_ONLINE_MOBILEVIEW) {
			String url = webview.getUrl();
			if (url != null) {
				Uri uri = Uri.parse(url);
				Uri.Builder ub = new Uri.Builder();
				ub.scheme(uri.getScheme());
				ub.authority(uri.getAuthority());
				ub.appendPath("w");
				ub.appendPath("api.php");
				ub.appendQueryParameter("format", "xml");
				ub.appendQueryParameter("action", "query");
				ub.appendQueryParameter("prop", "langlinks");
				ub.appendQueryParameter("lllimit", "500");
				// Mobileview pages are local assets, so host and title come from the selected
				// language and the stored title instead of the address.
				if(mode == MODALITY_ONLINE_MOBILEVIEW){
					ub.scheme("http");
					ub.authority(getLanguage() + "." + "wikipedia.org");
					ub.appendQueryParameter("titles",getTitle());
				}
				else {
					if (uri.toString().contains("curid=")) {
						Pattern p = Pattern.compile(".*[curid=](.*)");
						Matcher m = p.matcher(url);
						if (m.find()) {
							if(logs) Log.d(TAG,m.group(1));
							ub.appendQueryParameter("pageids", m.group(1));
						}
					} 
					else {
                        // Without a curid parameter, the title is what follows the last "/wiki/":
                        // an address ending in /wiki/Rome queries titles=Rome.
                        String[] id =  url.split("/wiki/");
						ub.appendQueryParameter("titles",id[id.length-1]);
					}
				}
				ub.build();
				asyncOtherLanguages = new AsyncDBQuery();
				asyncOtherLanguages
						.setOnPostExecuteListener(new AsyncDBQuery.OnPostExecuteListener() {
							@Override
							public void executeOnPostExecute(
									String streamtostring) {
								// Only the newest response is parsed; a parse still running is
								// cancelled.
								if (stuffParser != null)
									stuffParser.cancel(true);
								stuffParser = (StuffParser) new StuffParser()
										.execute(streamtostring);
							}
						});
				asyncOtherLanguages
						.setOnCancelledListener(new AsyncDBQuery.OnCancelledListener() {
							@Override
							public void executeOnCancelled(
									String streamtostring) {
								Toast.makeText(getActivity(), streamtostring,
										Toast.LENGTH_LONG).show();
							}
						});
				if(logs)Log.d(TAG, "asyncOtherLanguages " + url + " ub " + ub.toString());
				asyncOtherLanguages.execute(ub.toString());
			}
		}
	}

	/**
	 * 
	 * @return shows the other language links and makes the user choose where to open the related article
	 */
	public boolean popupSwitchToNextLanguage() {
		// Builds the language chooser from the langlinks map: eleven fixed codes first, if the app
		// supports them, then any other supported language the article has. A fixed code's link
		// can be null when the article lacks that language.
		HashMap<String, String> lista = getLanglinks();
		HashMap<String, String> all_langs = new HashMap<String, String>();
		// Parallel arrays: language_no_default[i] is the display name of code
		// language_nodefault_url[i].
		String[] ilext = getActivity().getResources().getStringArray(R.array.language_no_default);
		String[] ilc = getActivity().getResources().getStringArray(R.array.language_nodefault_url);
		for(int i = 0;i<ilext.length;i=i+1){
			all_langs.put(ilc[i], ilext[i]);
		}
		final ArrayList<String> lingue = new ArrayList<String>();
		final ArrayList<String> linguec = new ArrayList<String>();
		final ArrayList<String> links = new ArrayList<String>();
		final String[] item = {"en","de","fr","it","po","es","zh","ru","nl","pr","sv"};
		for(int k=0;k<item.length;k=k+1){
			if(all_langs.containsKey(item[k])){
				linguec.add(item[k]);
				lingue.add(all_langs.get(item[k]));
				links.add((String) lista.get(item[k]));
			}
		}

		boolean savePreference = false;
		// Iterates the shared langlinks map and removes every entry, so it is empty afterwards. A
		// fixed code found here sets savePreference; other supported codes are appended after the
		// fixed ones.
		Iterator<?> it = lista.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();
			if (pairs.getKey().equals(item[0]) || pairs.getKey().equals(item[1])||
					pairs.getKey().equals(item[2])|| pairs.getKey().equals(item[3]) || 
					pairs.getKey().equals(item[4])|| pairs.getKey().equals(item[5])|| 
					pairs.getKey().equals(item[6])|| pairs.getKey().equals(item[7])|| 
					pairs.getKey().equals(item[8])|| pairs.getKey().equals(item[9])|| 
					pairs.getKey().equals(item[10])) {
				savePreference = true;
			}
			else if (all_langs.get((String)pairs.getKey()) != null) {
				linguec.add((String)pairs.getKey());
				lingue.add(all_langs.get((String) pairs.getKey()));
				links.add((String) pairs.getValue());
			}
			it.remove();
		}

		/* Creating the popup */
		LinearLayout outerLayout = new LinearLayout(getActivity());
		outerLayout.setOrientation(LinearLayout.VERTICAL);
		outerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		TextView text1 =  new TextView (getActivity());
		text1.setText(getActivity().getResources().getString(R.string.online_get_article_in_other_language));
		text1.setTextColor(getActivity().getResources().getColor(R.color.body_text_2));
		final Spinner s1 = new Spinner(getActivity());
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, lingue);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s1.setAdapter(adapter1);
		s1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0,
					View arg1, int arg2, long arg3) {
				Log.d("User Sort", String.format("%d", arg2));
				arg0.setSelection(arg2);
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Index 0 is the first fixed language the app supports.
		s1.setSelection(0); //sets default language as default selection
		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		ab.setTitle("Change Language");
		final boolean saveit = savePreference;
		// Continue opens the chosen language: online mode loads its address through gotoNewUrl,
		// and mobileview opens its title from langlinksTitles. Both then update the host's
		// selector, saving the choice when savePreference was set. A null link does nothing.
		ab.setPositiveButton(R.string.offline_continue_anyway, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int arg2 = s1.getSelectedItemPosition();
				if(mode == MODALITY_ONLINE){
					if(links.get(arg2) != null){
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(links.get(arg2)));
						intent.putExtra("mode",MODALITY_ONLINE);
						gotoNewUrl(intent);
						interactWithHostActivity.updateLanguageSelector(linguec.get(arg2),saveit);
					}
				}
				else if(mode == MODALITY_ONLINE_MOBILEVIEW){
					if(links.get(arg2) != null){
						String newlingua = linguec.get(arg2);
						String newtitle = langlinksTitles.get(newlingua);
						openMobileview(newlingua,newtitle);
						interactWithHostActivity.updateLanguageSelector(linguec.get(arg2),saveit);
					}
				}
				dialog.dismiss();
			}});
		ab.setNegativeButton(R.string.offline_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		LinearLayout ll2 = new LinearLayout(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog));  
		ll2.setOrientation(LinearLayout.HORIZONTAL);
		ll2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ll2.addView(text1);
		ll2.addView(s1);
		outerLayout.addView(ll2);
		ab.setView(outerLayout);
		// Not cancellable, so the user must press continue or cancel.
		ab.setCancelable(false);
		ab.create().show();
		return true;
	}

	/**
	 * Routes a parsed wiki address by mode and action. Mobileview opens titles itself, resolves
	 * page ids through the API and hands searches to the host. Other modes build an address and
	 * load it through gotoNewUrl, search the offline database, or open a local file. Any
	 * NullPointerException is printed and stops routing.
	 */
	public void setUrlHandler(WikipediaUrlHandler wuh) {
		// dispatches the handler's action according to the current mode and domain
		tocDone = false;
		try {
			Uri uri = null;
			if (mode == MODALITY_ONLINE_MOBILEVIEW) {
				if (wuh.getWAction() == WikipediaUrlHandler.WAction.TITLE_ADDRESS || wuh.getWAction() == WikipediaUrlHandler.WAction.ARTICLE_OF_THE_DAY) {
					if (wuh.getWAction() == WikipediaUrlHandler.WAction.ARTICLE_OF_THE_DAY){
						// In mobileview the article of the day is replaced by the title
						// "Main_page".
						wuh.setTitle("Main_page");
					}
					Log.w("ProvaWebview setUrlHandler" , "lang " + wuh.getLanguage());
					openMobileview(wuh);
				} else if (wuh.getWAction() == WikipediaUrlHandler.WAction.PAGEID_ADDRESS) {
					launchId2Title(wuh.getPageid());
				}
				else if (wuh.getWAction() == WikipediaUrlHandler.WAction.SEARCH) {
					interactWithHostActivity.onSearchSubmit(wuh.getSearchString(),MODALITY_ONLINE);
				}
			} 
			else {
				if (wuh.getDomain().equals("wikipedia.org")
						|| wuh.getDomain().equals("wiktionary.org")
						|| wuh.getDomain().equals("wikitravel.org")) {
					if (wuh.getWAction() == WikipediaUrlHandler.WAction.TITLE_ADDRESS) {
						uri = wuh.getWikiArticleAddress();
						_title = wuh.getTitle();
						// When the title handler reports errorTitleNotFound, the last good address
						// is loaded instead and the toast shows only for the first of consecutive
						// failures.
						if (uri.getLastPathSegment()
								.equals("errorTitleNotFound")) {
							if (!error)
								Toast.makeText(
										getActivity(),
										getActivity()
												.getResources()
												.getString(
														R.string.webview_not_found_article_in_languageselected_toast),
										Toast.LENGTH_LONG).show();
							uri = UriSavedInCaseOfError;
							error = true;
						} else {
							UriSavedInCaseOfError = wuh.getWikiArticleAddress();
							error = false;
							if(mode == MODALITY_ONLINE_MOBILEVIEW){
								launchTOC(wuh.getTitle());
							}
						}
					} else if (wuh.getWAction() == WikipediaUrlHandler.WAction.PAGEID_ADDRESS) {
						uri = wuh.getWikiPageidAddress(wuh.getPageid());
						// The page-id address is remembered as the fallback, and the title is
						// resolved in the background.
						UriSavedInCaseOfError = wuh.getWikiPageidAddress(wuh
								.getPageid());
						launchId2Title(wuh.getPageid());
					} else if (wuh.getWAction() == WikipediaUrlHandler.WAction.SEARCH) {
						uri = wuh.getSearchLink();
					} else if (wuh.getWAction() == WikipediaUrlHandler.WAction.ARTICLE_OF_THE_DAY) {
						uri = wuh.getArticleOfTheDay();
					} else if (wuh.getWAction() == WikipediaUrlHandler.WAction.MAIN_PAGE) {
						uri = wuh.getMainPage();
					}
					if (uri != null) {
						Log.d(TAG, uri.toString());
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(uri);
						intent.putExtra("mode", wuh.getMode());
						try {
							// If the host cannot set up its spinner, the intent is also stored in
							// gotourl for onViewCreated.
							interactWithHostActivity.setupLanguageSpinner(
									new String[] { interactWithHostActivity
											.getLanguage() },
									new String[] { "" });

						} catch (NullPointerException e1) {
							e1.printStackTrace();
							gotourl = intent; // store for later
						}
						gotoNewUrl(intent);
					}
				} else if (wuh.getDomain().equals("offline")) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEARCH);
					intent.putExtra("query", wuh.getSearchString());
					intent.putExtra("user_query", wuh.getSearchString());
					onNewIntent(intent);
				}
				else if (wuh.getWAction() == WikipediaUrlHandler.WAction.READING_LIST_FILE){
					String localFile = wuh.getLocalFile();
					{
						Intent go = new Intent();
						go.setAction(Intent.ACTION_VIEW);
						go.setData(Uri.parse(localFile));
						// The "localfile" extra gives the intent non-null extras, which gotoNewUrl
						// requires.
						go.putExtra("localfile", true);
						gotoNewUrl(go);
					}
				}
			} 
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return;
	}

	private void launchTOC(String title){ //reference title
		// Queries the mobileview section list for a title and hands the XML to TOCParser; a
		// cancelled query shows its message in a warning dialog.
		TOC = new AsyncDBQuery();
		TOC.setOnPostExecuteListener(new AsyncDBQuery.OnPostExecuteListener() {
			@Override
			public void executeOnPostExecute(String streamtostring) {
				tocDone = false;
				if(streamtostring != null) {
					tocp = new TOCParser();
					Log.d(TAG,streamtostring);
					tocp.execute(streamtostring);
				}
			}
		});
		TOC.setOnCancelledListener(new AsyncDBQuery.OnCancelledListener() {
			@Override
			public void executeOnCancelled(String streamtostring) {
				complain(streamtostring);
			}
		});
		if (title != null) {
			boolean doit = true;
			// A title that equals the last requested one after underscores become spaces is
			// skipped: "New_York" after "New York" sends nothing.
			if (tocTitle!= null && tocTitle.equals(title.replace("_", " "))){
				doit = false;
			}
			// Online and mobileview modes never request sections here.
			if(mode == MODALITY_ONLINE || mode == MODALITY_ONLINE_MOBILEVIEW){
				doit = false;
			}
			if (doit){
				// Slots take the language and the title with spaces as "+": "Isaac Newton" becomes
				// Isaac+Newton.
				String tocapi = "http://%s.wikipedia.org/w/api.php?action=mobileview&page=%s&sections=0&format=xml&prop=sections&sectionprop=line|anchor|toclevel" ;
				buttonToc.setVisibility(View.GONE);
				tocTitle = title;
				Log.d(TAG, String.format(tocapi, getLanguage(),title.replace(" ", "+")));
				TOC.execute(String.format(tocapi, getLanguage(),title.replace(" ", "+")));
			}
		}
	}

	public void popupTOC() {
		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		final SharedPreferences sp = interactWithHostActivity.getDefaultSharedPreferences();
		boolean alwaystrue = true;
		if (alwaystrue) {
			// The section list is shown only when tocDone is set; otherwise the TOC lists are
			// cleared and no dialog appears.
			final ListView lv = new ListView(getActivity());
			ab.setView(lv);
			final AlertDialog dialog = ab.create();
			if (tocDone){
				TOCadapter adapter = new TOCadapter(getActivity(),
						R.layout.offline_historylist_row, TOClines);
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {
						// Any fragment is dropped and the chosen anchor appended: with the address
						// ending /wiki/Rome#History and anchor "Geography", the page loads
						// /wiki/Rome#Geography.
						String url = ProvaWebview.this.webview.getUrl();

						if(url.contains("#")){
							url = ProvaWebview.this.webview.getUrl().substring(0,url.indexOf("#"));
						}
						Log.d(TAG, "should load with anchor: " + url + "#" + TOCanchors.get(arg2));
						// Anchor navigation uses loadUrl only from KitKat; earlier versions just
						// close the dialog.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							ProvaWebview.this.webview.loadUrl(url +"#"+TOCanchors.get(arg2)); //this is not possible before kitkat
						} else {
							String firstLine = TOClines.get(0) + "#"; // no anchor navigation before kitkat
						}
						dialog.dismiss();
					}
				});
				dialog.show();
			} else {
				TOClines = null;
				TOCanchors = null;
				TOClevels = null;
			}
		}
		else {
			LinearLayout outerLayout = new LinearLayout(getActivity());
			outerLayout.setOrientation(LinearLayout.VERTICAL);
			outerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			TextView explain =  new TextView (getActivity());
			explain.setText(R.string.online_toc_availability);
			TextView textWifi =  new TextView (getActivity());
			textWifi.setText("Collapse Sections");
			textWifi.setTextColor(getActivity().getResources().getColor(R.color.body_text_2));
			final CheckBox checkWifi = new CheckBox(getActivity());
			checkWifi.setEnabled(true);
			checkWifi.setChecked(true);
			LinearLayout llW = new LinearLayout(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog));
			llW.setOrientation(LinearLayout.HORIZONTAL);
			llW.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			llW.addView(checkWifi);
			llW.addView(textWifi);
			outerLayout.addView(explain);
			outerLayout.addView(llW);
			ab.setPositiveButton(getActivity().getResources().getString(R.string.news_confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences.Editor edit = sp.edit();
					edit.putBoolean("online_collapse_section", checkWifi.isChecked());
					edit.commit();
					dialog.dismiss();
				}});
			ab.setView(outerLayout);
			ab.create().show();
		}

	}
	
	/**
	 * Asks whether to restart a wiki download. Wi-Fi is always allowed, shown as a fixed checked
	 * box. Mobile data follows the download3G preference, saved on every toggle. Continue
	 * broadcasts a NEW_DOWNLOAD intent with language, size, version and tier name.
	 */
	public void popupPleaseWait(final String lang, final Integer size,final Integer version){
		Context mCtx = getActivity();
        
        final SharedPreferences preferences = interactWithHostActivity.getDefaultSharedPreferences();
        final SharedPreferences.Editor editor = preferences.edit();
        boolean d3G = preferences.getBoolean("download3G", false);
        
		AlertDialog.Builder ab = new AlertDialog.Builder(mCtx);

		ab.setMessage(getActivity().getResources().getString(R.string.offline_main_popupPleaseWait));
		ab.setTitle(getActivity().getResources().getString(R.string.offline_main_popupPleaseWait_title));
		
		LinearLayout outerLayout  = new LinearLayout(mCtx);
		outerLayout.setOrientation(LinearLayout.VERTICAL);
		outerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		//WIFI
		TextView textWifi =  new TextView(mCtx);
		textWifi.setText(R.string.offline_download_over_wifi);
		textWifi.setTextColor(getActivity().getResources().getColor(R.color.body_text_2));
		CheckBox checkWifi =  new CheckBox(mCtx);
		checkWifi.setEnabled(false);
		checkWifi.setChecked(true);
		LinearLayout llW = new LinearLayout(new ContextThemeWrapper(mCtx,android.R.style.Theme_DeviceDefault_Light_Dialog));
		llW.setOrientation(LinearLayout.HORIZONTAL);
		llW.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		llW.addView(checkWifi);
		llW.addView(textWifi);
		outerLayout.addView(llW);
		//3G
		TextView text3G =  new TextView(mCtx);
		text3G.setText(R.string.offline_download_over_3G);
		text3G.setTextColor(getActivity().getResources().getColor(R.color.body_text_2));
		final CheckBox check3G =  new CheckBox(mCtx);
		check3G.setEnabled(true);
		check3G.setChecked(d3G);
		check3G.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				editor.putBoolean("download3G", isChecked);
				editor.commit();
			}
		});
		LinearLayout ll3G = new LinearLayout(new ContextThemeWrapper(mCtx,android.R.style.Theme_DeviceDefault_Light_Dialog));
		ll3G.setOrientation(LinearLayout.HORIZONTAL);
		ll3G.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		ll3G.addView(check3G);
		ll3G.addView(text3G);
		outerLayout.addView(ll3G);
		
		ab.setView(outerLayout);
		
		final String l=lang;
		final Integer s=size;
		final Integer v=version;
		 ab.setPositiveButton(R.string.offline_continue_anyway, new DialogInterface.OnClickListener() { 
                 public void onClick(DialogInterface dialog, int id) {
                	 	dialog.dismiss();
                	 	Intent i = new Intent();
						i.setAction("uk.co.jalrolix.wikiapp.offline.NEW_DOWNLOAD");
						i.putExtra(PreferenceHandler.LANGUAGE, l);
						i.putExtra(PreferenceHandler.DB_SIZE, s);
						i.putExtra(PreferenceHandler.DB_VERSION, v);
						i.putExtra(PreferenceHandler.DB_NAME,getNameFromSize(s));
						
						 getActivity().sendBroadcast(i);
						Toast.makeText(mCtx, "Relaunching your download! Sorry for the inconvenience", Toast.LENGTH_LONG).show();
                 } 
             });           
        AlertDialog alertDialog = ab.create(); 
        alertDialog.show();
	}
	
	/**
	 * The int literals unbox size, so a null size throws NullPointerException.
	 */
	public String getNameFromSize(Integer size){
		// Maps a size to its tier name, so 500 gives "basic" and 4000 gives "Einstein". Any size
		// outside the five listed values gives an empty string.
		return size==200?"mini":size==500?"basic":size==1000?"advanced":size==2000?"expert":size==4000?"Einstein":"";
	}
	
	public void popupWikiDiagnosis(String dbFile)
	{
		// With an empty name, a host without the hasoffline flag gets the purchase screen.
		// Otherwise the first corrupt database is diagnosed, or the purchase screen opens when
		// none is corrupt. A non-empty name is split into size and language and checked directly.
		final Context mCtx = getActivity();
		final SharedPreferences sp = interactWithHostActivity.getDefaultSharedPreferences();
		if(dbFile.equals(""))
		{
			if(sp.getInt("hasoffline", 0)!=1)
			{
				Intent purchase = new Intent(mCtx, PurchaseActivity_simple2.class);
				getActivity().startActivityForResult(purchase, TotalAppDrawer.PURCHASE_DB);
			}
			else
			{
				Cursor cDown = wdbh.fetchWikiDbWith(WikiInternalDbHandler.DB_CORRUPT);
				if(cDown.moveToFirst()){
					String lang = cDown.getString(cDown.getColumnIndexOrThrow("lang"));
					Integer size = cDown.getInt(cDown.getColumnIndexOrThrow("size"));
					Integer version = cDown.getInt(cDown.getColumnIndexOrThrow("version"));
					// File name is size, underscore, language, ".wiki" inside the WikiApp folder,
					// such as 500_it.wiki.
					File dbfile = new File(Environment.getExternalStorageDirectory()+File.separator+"WikiApp",""+size.toString()+"_"+lang+".wiki");
					
					AlertDialog.Builder ab =  new AlertDialog.Builder(mCtx);
					ab.setTitle(getActivity().getResources().getString(R.string.offline_warning));
					if(dbfile.exists()){
						ab.setMessage(getActivity().getResources().getString(R.string.offline_corrupt));
						ab.setPositiveButton(getActivity().getResources().getString(R.string.offline_diagnose), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try{
									String wikifile = ""+size.toString()+"_"+lang+".wiki";
									// Diagnosing reconnects the file and marks its row OK with
									// version -1; an SQLException offers a fresh download with the
									// row's stored version.
									interactWithHostActivity.connectToDB(wikifile);
									Cursor c = wdbh.fetchWikiDbByLangAndSize(lang,size);
									int rowid;
									try {
										rowid = c.getInt(c.getColumnIndexOrThrow("_id"));
									} finally {
										c.close();
									}
		    						wdbh.updateWikiDbNoVersion(rowid, lang, size, -1, PreferenceHandler.DB_OK);
		    						Toast.makeText(mCtx, getActivity().getResources().getString(R.string.offline_your_wiki_is_ok), Toast.LENGTH_LONG).show();
		    					} catch (SQLException e) {
		    						e.printStackTrace();
		    						popupPleaseWait(lang, size, version);
		    					}
								dialog.dismiss();
							}
						});
					}else{
						ab.setMessage(getActivity().getResources().getString(R.string.offline_file_not_found));
						ab.setPositiveButton(getActivity().getResources().getString(R.string.offline_get_it_anew), new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int which) {
			    					popupPleaseWait(lang, size, version);
								dialog.dismiss();
							}
						});
					}
					ab.setNegativeButton(getActivity().getResources().getString(R.string.offline_cancel), new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog alertDialog = ab.create(); 
					alertDialog.show();
					
				}else{
					Intent purchase = new Intent(mCtx, PurchaseActivity_simple2.class);
					getActivity().startActivityForResult(purchase, TotalAppDrawer.PURCHASE_DB);
				}
			}
		}else{
			File externalFile = new File(Environment.getExternalStorageDirectory()+File.separator+"WikiApp",dbFile);
			// "500_it.wiki" splits on the dot into "500_it", then on the underscore into size 500
			// and language "it"; a name not in this shape throws here.
			String[] db2 = dbFile.split("\\.");
			String[] db4 = db2[0].split("_");
			final String lang = db4[1];
			final Integer size = Integer.valueOf(db4[0]);
			if(externalFile.exists()){
					    final String wikifile = dbFile;
					    AlertDialog.Builder ab =  new AlertDialog.Builder(mCtx);
						ab.setMessage(getActivity().getResources().getString(R.string.offline_corrupt));
						ab.setTitle(getActivity().getResources().getString(R.string.offline_warning));
					    
						ab.setPositiveButton(getActivity().getResources().getString(R.string.offline_diagnose), new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int which) {
								try {
									interactWithHostActivity.connectToDB(wikifile);
			    					Cursor c = wdbh.fetchWikiDbByLangAndSize(lang,size);
			    					int rowid;
			    					try {
			    						rowid = c.getInt(c.getColumnIndexOrThrow("_id"));
			    					} finally {
			    						c.close();
			    					}
			    					// A negative row id counts as a database failure and leads to
			    					// the re-download prompt.
			    					if(rowid<0)throw new SQLException();
		    						wdbh.updateWikiDbNoVersion(rowid, lang, size, -1, PreferenceHandler.DB_OK);
		    						Toast.makeText(mCtx, getActivity().getResources().getString(R.string.offline_your_wiki_is_ok), Toast.LENGTH_LONG).show();
		    					} catch (SQLException e) {//SQL Exception from Cursor and Wiki Database
		    						// Named files carry no version, so the re-download asks for
		    						// version -1.
		    						popupPleaseWait(lang, size, -1);
		    					}
								dialog.dismiss();
							}
						});
						ab.setNegativeButton(getActivity().getResources().getString(R.string.offline_cancel), new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						AlertDialog alertDialog = ab.create(); 
						alertDialog.show();
				}else{
					AlertDialog.Builder ab =  new AlertDialog.Builder(mCtx);
					ab.setMessage(getActivity().getResources().getString(R.string.offline_file_not_found));
					ab.setTitle(getActivity().getResources().getString(R.string.offline_warning));
					ab.setPositiveButton(getActivity().getResources().getString(R.string.offline_get_it_anew), new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) {
		    					popupPleaseWait(lang, size, -1);
							dialog.dismiss();
						}
					});
					ab.setNegativeButton(getActivity().getResources().getString(R.string.offline_cancel), new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog alertDialog = ab.create(); 
					alertDialog.show();
				}
		}
	}
	
	public void clearCache(){
		try{
			// true also removes the cache files on disk, not only memory.
			webview.clearCache(true);
		}catch(Exception e){e.printStackTrace();}
	}
	
	
	public boolean checkIfWebViewHasContents(){
		// True whenever the WebView exists, whether or not a page has loaded.
		Boolean isfull=false;
		if(webview!=null)
		{
			isfull=true;
		}
		return isfull;
	}
	   
	
	public static InputStream getStream(final CharSequence charSequence) {
	    // Each read returns the next char as an int and -1 at the end: "ab" gives 97, 98, -1.
	    InputStream stream = new InputStream() { 
	        int index = 0; // this holds the current position in the stream
	        int length = charSequence.length();
	        @Override
	        public int read() throws IOException {
	            return index >= length ?
	                   -1 : (int) charSequence.charAt(index++); // cast char to int as required by read method
	        }
	    };
	    return stream;
	}
	
	 public void setInteractionWithApp(int num) {
		 // Adds num to the stored "interaction" count: 3 stored plus 2 gives 5. Zero or negative
		 // values change nothing.
		 if(num>0)
		    {
		    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		    	SharedPreferences.Editor putpref=preferences.edit();
		    	int interactionNum=preferences.getInt("interaction", 0);
		    	interactionNum+=num;
		    	putpref.putInt("interaction", interactionNum);
		    	putpref.commit();
		    }	
	}
	 
	 @SuppressLint("NewApi")
	private void checkIfCssExistAndDownloadIf(String cssfilename) {
		// The request is built every time, but it is enqueued only when the file is missing from
		// the WikiApp folder.
		DownloadManager.Request requestcss = new DownloadManager.Request(
             Uri.parse("http://downloads.example/"+cssfilename));
	        requestcss.setMimeType("text/css");
	        File cssFile = new File(Environment.getExternalStorageDirectory()+File.separator+"WikiApp" ,cssfilename);
	        if(!cssFile.exists())
	        {
	        	Uri css = Uri.fromFile(cssFile);
	        	Log.d(TAG,css.toString());
	        	requestcss.setDestinationUri(css);
	        	int dwNetwork = DownloadManager.Request.NETWORK_MOBILE;
	        	requestcss.setAllowedNetworkTypes(dwNetwork);
	        	dwNetwork = DownloadManager.Request.NETWORK_WIFI;
	        	requestcss.setAllowedNetworkTypes(dwNetwork);
	        	if(dm==null)dm = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            	Long idd = dm.enqueue(requestcss);
	        }
		}
	
/**
 * Adds ads to the view, or not if the user has App Premium
 */
	 @SuppressLint("NewApi")
	private void addAds(View v) {
		// Only hosts whose isPro returns false get a banner; the host must be a TotalAppDrawer or
		// the cast fails.
		if(v!=null)
		{
			if(!(((TotalAppDrawer)getActivity()).isPro())){
		    	// Create the adView	   
		       adView = new AdView(getActivity());
		       adView.setAdSize(AdSize.BANNER);
		       adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		       LinearLayout adlay = (LinearLayout)v.findViewById(R.id.adsview_webview);
		       // Add the adView to it
		       adlay.addView(adView);
		       int sdk = Integer.parseInt(Build.VERSION.SDK);
		        // Above API 11 the ad view is drawn in a software layer.
		        if(sdk>11){
		    		adView.setLayerType(AdView.LAYER_TYPE_SOFTWARE, null);
		    	}
		       AdRequest request = new AdRequest.Builder().build();
		       
		       try{
			    	// The host's last location is added to the ad request when present; errors
			    	// reading it keep the plain request.
			    	if(((TotalAppDrawer)getActivity()).getMyLocation()!=null)
			    	{
						Location loc = ((TotalAppDrawer)getActivity()).getMyLocation();
						request = new AdRequest.Builder().setLocation(loc).build();
			    	}
		       }catch(Exception e) {e.printStackTrace();}

		       // Initiate a generic request to load it with an ad
		       adView.loadAd(request);
			}
		}
	}
	 
	
	 public void hideAds(){
		try{
			// Collapses the ad container to zero height; any failure, such as a missing view, is
			// only printed.
			LinearLayout adsview = (LinearLayout) getActivity().findViewById(R.id.adsview_webview);
			adsview.getLayoutParams().height = 0;
		}catch(Exception e){e.printStackTrace();}
	}
	 
	 public String getWebViewURL(){
		 // Online mode returns the current address, mobileview builds the mobile article address
		 // from the stored title and language, and every other mode, or a missing title, returns
		 // "".
		 String url = "";
		 if(mode==MODALITY_ONLINE)
		 {//If we are in an online mode
			 if(webview!=null)
			 {
					String url1 = webview.getUrl();
					if(url1!=null && url1.length()>0)
					{
						url=url1;
					}
		    }
			 
		 }else if(mode==MODALITY_ONLINE_MOBILEVIEW)
		 {
			if(getTitle()!=null && !getTitle().equals("")){
				WikipediaUrlHandler wuh = new WikipediaUrlHandler();
		      	wuh.setDomain("wikipedia.org");
		      	wuh.setTitle(getTitle());
		      	wuh.setLanguage(getLanguage());
		      	wuh.setMobileprefix("m.");
						url = wuh.getWikiArticleAddress().toString();
			}
		 }
		return url;
	 }
	 
	 public void hideAdsOnWebview(){
			// Acts only while the view exists; showAdsOnWebview below restores wrap-content
			// height.
			if(_viewCreated)
			{
				LinearLayout ads = (LinearLayout) getActivity().findViewById(R.id.adsview_webview);
				ads.getLayoutParams().height = 0;
			}
		}
	 
		public void showAdsOnWebview(){
			if(_viewCreated)
			{
				LinearLayout ads = (LinearLayout) getActivity().findViewById(R.id.adsview_webview);
				ads.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
		}


	public void setWebviewBackroundColor(int parseColor) {
		if(webview!=null)webview.setBackgroundColor(parseColor);
	}
	
	public void setIsBack(boolean isback){
		isBackEvent=isback;
	}
	
	public void setProgress(int progress){
		// Values 1 to 99 are shown as they are; 100 clears the bar. 0 and anything else change
		// nothing.
		if(progress>0 && progress<100)
		{
			setProgressPercent(progress);
			pd.setVisibility(View.VISIBLE);
		}
		else if(progress==100)
		{
			pd.setProgress(0);
			pd.setBackgroundResource(R.drawable.shape_offline_bar);
		}
	}
	
	public void createTOC() {
		// Enables the TOC button once the page script has filled the lists through addToTOC and
		// signalled the end.
		if(TOClines!=null)
		{
			tocDone=true;
			buttonToc.setVisibility(View.VISIBLE);
			buttonToc.setOnClickListener(new View.OnClickListener() {
					      @Override
					      public void onClick(View v) {popupTOC();}
					    });
		}
	}
	
	public void resetTOC(){
		// Cleared when a mobileview page starts, so headings from the previous article do not mix
		// in.
		TOClines=null;
		TOCanchors=null;
		TOClevels=null;
	}
	
	public String getTitle(){
		return _title;
	}
	

	public void appendToOnlineHistory(String lang, String title) 
	{
		try{ 
			// A missing history handler is printed and ignored.
			interactWithHostActivity.getRandomArticleDBHandler().insertArticleForBack(title, lang);
		}
		catch(NullPointerException e){e.printStackTrace();}
	}
	
	public String[] getLastVisitedArticle(){
		// First row's columns 1 and 2 in that order; null when there is no cursor or no row. A
		// caught NullPointerException returns the array with nulls.
		String[] ret = new String[2];
		try{
			Cursor c = interactWithHostActivity.getRandomArticleDBHandler().fetchArticleForBack();
			if(c!=null){
				if(c.moveToFirst()){
					ret[0] = c.getString(1);
					ret[1] = c.getString(2);
				}else ret=null;
				c.close();
			}else ret=null;
		}catch(NullPointerException e){e.printStackTrace();}
		return ret;
	}
	
	public void openMobileview(String language, String title){
		// Convenience wrapper building a wikipedia.org handler from language and title.
		WikipediaUrlHandler wuh = new WikipediaUrlHandler();
      	wuh.setDomain("wikipedia.org");
      	wuh.setTitle(title);
      	wuh.setLanguage(language);
      	openMobileview(wuh);
	}

	public void openMobileview(WikipediaUrlHandler uh){
		boolean notpageid = true;
		String titleurl= "";

		if(notpageid)
		{
			// Without a title the page id is resolved first, and I2TParser calls back here with
			// the title in mobileview mode.
			if(uh.getTitle()==null)
			// no title... obtain info through pageids
				launchId2Title(uh.getPageid());
			else
			{
				titleurl = "file:///android_asset/wiki.html";
				if(uh.getLanguage()!=null){
					Log.d("openMobileview", uh.getLanguage());
					// The selector follows the article's language without saving it as a
					// preference.
					interactWithHostActivity.updateLanguageSelector(uh.getLanguage(), false);
				}

				// Cleared before loading, so onPageFinished launches stepDownload for the new
				// title.
				webviewclient.finished = false;
				// The asset page is loaded; its script fetches and renders the article named by
				// _title once onPageFinished calls stepDownload.
				webview.loadUrl(titleurl);
				String script;
				// A false theme sets white-on-black in the page script.
				if(!getTheme())
					// o color: white on bg:black
					script = createJSScript("setWhiteOnBlack(true);");
				else
					// o color: blck on bg:white
					script = createJSScript("setWhiteOnBlack(false);");
				webview.loadUrl(script);

				// The title is set after the load request; the load completes later on the UI
				// thread, so onPageFinished reads the new title.
				_title = uh.getTitle();
			}
		}
		else{
			final boolean xml = true;

			asyncMobileview = new AsyncDBQuery();
			asyncMobileview.setOnPostExecuteListener(new AsyncDBQuery.OnPostExecuteListener() {
				@Override
					public void executeOnPostExecute(String streamtostring) {
					if(xml)
					{
						mobileviewParser2 = new MobileviewParser2();
						mobileviewParser2.execute(streamtostring);
					}
					else {
						String mobileviewarg = StringEscapeUtils.unescapeHtml3(streamtostring);

						StringBuilder contents = new StringBuilder();
						contents.append("<html lang=\"");
						contents.append("en");
						contents.append("\">");

						contents.append("<head><title>");
						contents.append("</title>");
						contents.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />");
						contents.append("<link rel=\"stylesheet\" href=\"load_php_css1.css\" />");
						if (whiteOnBlack)
							// o color: white on bg:black
							contents.append("<style type=\"text/css\">body {  background: black; color: white;  } a { color: #08c3e5; } h2, h3, h4, h5, h6 { background-color: #222 ;}</style>");
						contents.append("<script type=\"text/javascript\">");
						contents.append("var data = " + mobileviewarg + ";");
						contents.append("var obj = data['mobileview']; var normalizedtitle = obj['normalizedtitle']; var sections = obj['sections'];	var htmltext =\"\" ; for (var i in sections){ htmltext += sections[i]['text']; }; document.body.innerHTML = htmltext; document.title = normalizedtitle;");
						contents.append("</script>");
						contents.append("</head>");

						contents.append("<body>");
						contents.append("<div id=\"contents\" class=\"body\">");

						contents.append("<div class=\"footer\">");
						contents.append("</div>");

						contents.append("</body>");
						contents.append("</html>");

						String articleBody = contents.toString();
						if (logs)
							Log.w("debug", contents.toString());

						// display the article
						if (articleBody != null) {
							Log.d(TAG, articleBody);
							String dir = Environment.getExternalStorageDirectory() + File.separator + "WikiApp" + File.separator;
							File file;
							FileWriter fw;
							try {
								file = new File(dir + "display.html");
								fw = new FileWriter(file);

								fw.write(articleBody);
								fw.flush();
								fw.close();

								if (getView() != null)
									showPage("file://" + dir + File.separator + "display.html");
							} catch (IOException e) {
								e.printStackTrace();
								if (getView() != null)
									showPage(articleBody, mimeType, null);
							}
						}
					}
					}
				});

			Log.d("openmobileview", titleurl);
			asyncMobileview.execute(titleurl);
		}
	}

	/**
	 * Returns the current mode code.
	 */
	public int getModality(){
		return mode;
	}

	/**
	 * Parses an API revisions answer in the background, cleans the wikitext, stores it, then
	 * displays it. A sync updates the existing row and records coordinates; otherwise a new row is
	 * inserted.
	 */
	public class ArticleParser extends AsyncTask<String, Void, Void> {
		private String TAG = "Query Parser";
		private HandlerXmlWikiOnline handler = null;
		private String api;
		/**
		 * Always 3 and shadowing the outer field, so the cleanup below runs for every article.
		 */
		private int dbversion = 3;
		@Override
			protected void onPreExecute() {
			if(logs)
				Log.i(TAG, "inizio parse");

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

		@Override
			protected void onPostExecute(Void v) {
			// handler is set in parseXML; a null body leaves the current page and database
			// untouched.
			String articleBody = handler.getArticleBody();
			// display the article
			if (articleBody != null) {
				Log.d(TAG, articleBody);

				if(transformer==null)
					transformer = new Wiki2HtmlTransformer();

				if(dbversion>1){
					articleBody = transformer.expandTemplateSaveMath(articleBody);
					articleBody = transformer.removeHtmlComments(articleBody);
					articleBody = transformer.removeHtmlTag(articleBody, "ref");
					articleBody = transformer.removeHtmlTag(articleBody, "noinclude");
					articleBody = transformer.removeHtmlTag(articleBody, "div");
					articleBody = transformer.edoRemovesHtmlTag(articleBody, "timeline");
					articleBody = transformer.removeParametricTag(articleBody, "ref");
					articleBody = transformer.removeStrangeLinks(articleBody);
				}
				String articleTitle = handler.getArticleTitle();
				// Sync prefers the handler's id, falls back to a title lookup, and clears the flag
				// either way. Coordinates are stored only with a known id.
				if (sync_article) {
					Integer id = wh.getArticleId();
					if (wh.getArticleId() != null) {
						wh.updateArticleIntoDB(wh.getArticleId(), articleBody);
						sync_article = false;
					} else {
						id = wh.retrieveIDByTitle(articleTitle);
						if (id != -1) {
							wh.updateArticleIntoDB(id, articleBody);
							sync_article = false;
						}
						else
							sync_article = false; //la cosa è vuota, e il parser ha finito
					}
					if (transformer.hasLocationInfo()) {
						Log.w(TAG, String.format("should insert into geo %4f,%4f", transformer.getLatitude(),
									transformer.getLongitude()));

						if (id != -1) {
							wh.insertGeoIntoDB(id, transformer.getLatitude(), transformer.getLongitude());
						}
					}
				} else {
					// Non-sync fetches are new articles; handleid is cleared so no stale id
					// lingers.
					wh.insertIntoDB(articleTitle, articleBody);
					try {
						handleid = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The cleaned text is handed to TransformerAsynk like any stored article.
				displayArticle(articleTitle, articleBody);
			}
		}

		public void parseXML(String stream) throws ParserConfigurationException, SAXException{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			try {
				// External entities are switched off where the parser supports it, so the document
				// cannot pull in outside files.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// the parser does not support switching these features
			}
			handler = new HandlerXmlWikiOnline();
			xr.setContentHandler(handler);
			try {
				// A parse error is printed, and onPostExecute reads the handler as it stands.
				xr.parse(new InputSource(new StringReader(stream)));
			} catch(Exception e){
				e.printStackTrace();
			}
		}

	} //end articleParser class

	/**
	 * API fetch whose result goes to ArticleParser; a cancellation shows its message as a toast.
	 */
	public class AsyncWikiApiQuery extends AsyncDBQuery
	{
		private String TAG = "AsyncDBQuery";

		@Override
			protected void onPreExecute() {
			if(logs)
				Log.i(TAG, "loading asynk");
			// Step 1 shows the bar as soon as the fetch starts.
			publishProgress(1);
		}

		@Override
			protected void onPostExecute(String streamtostring) {
			// Text goes to ArticleParser, an empty answer shows "No item found", and null is only
			// logged.
			if(streamtostring!=null)
			{
				if(streamtostring.length()>0)
				{
					articleParser = (ArticleParser) new ArticleParser().execute(streamtostring);
					if(logs)
					{
						Log.i(TAG, "stop loading asynk");

						if (logs)
							Log.d(TAG, streamtostring);
					}
				}
				else if(streamtostring.length()==0)
				{
					if(logs)
						Log.i(TAG, "non ci sono altre radio nel db");
					Toast.makeText(getActivity().getBaseContext(), "No item found", Toast.LENGTH_LONG).show();
				}
			}
			else if (logs)
				Log.d(TAG, "nothing downloaded.");
		}

		@Override protected	void onProgressUpdate(Integer ... progress) {
			// Values 1 to 9 go straight to the bar as percentages, unlike TransformerAsynk which
			// multiplies by ten; 10 hides it.
			if(progress[0]>0 && progress[0]<10)
			{
				setProgressPercent(progress[0]);
				pd.setVisibility(View.VISIBLE);
			}
			else if (progress[0] == 10)
				pd.setVisibility(View.INVISIBLE);
		}

		@Override
			protected void onCancelled(String result) {
			final String results = result;
			getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
					Toast.makeText(getActivity(), results, Toast.LENGTH_LONG).show();
					// 0 matches neither branch of onProgressUpdate, so the bar is left as is.
					publishProgress(0);
					}
				});
			super.onCancelled(result);
		}
	} //end asyncwikiapiquery

	/**
	 * Builds a flat list from a langlinks answer, alternating code and title: <langlinks><ll
	 * lang="de">Rom</ll><ll lang="fr">Rome</ll></langlinks> gives [de, Rom, fr, Rome]. <langlinks>
	 * must open before any <ll>, because that is where the list is created; without it the list
	 * stays null.
	 */
	public class HandlerXmlOtherLanguages extends DefaultHandler {

		Boolean currentElement = false;
		String currentValue = null;
		Boolean inLanglinks = false;
		Boolean inLl = false;

		String lang = null;
		String articleTitle = null;
		StringBuilder articleBuilder = null;

		public Integer count = 0;
		ArrayList<String> lingue;

		@Override
			public void startElement(String uri, String localName, String qName,
					Attributes attributes) throws SAXException {

			currentElement = true;
			if (qName.equals("ll")) {
				inLl = true;
				// A fresh builder per link, so each title collects only its own text.
				articleBuilder = new StringBuilder();
				lingue.add(attributes.getValue("lang"));

				if (logs)
					Log.d("links parser", attributes.getValue("lang"));
			}
			if (qName.equals("langlinks")) {
				inLanglinks = true;
				lingue = new ArrayList<String>();
			}
		}

		@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {

			currentElement = false;

			/** set value */
			if (qName.equals("langlinks")) {
				inLanglinks = false;
			}
			if (qName.equals("ll") && inLl) {
				inLl=false;
				lingue.add(articleBuilder.toString());

				if (logs)
					Log.d("links parser", articleBuilder.toString());
			}

		}

		@Override
			public void characters(char[] ch, int start, int length)
			throws SAXException {
			if (currentElement) {
				currentValue = new String(ch, start, length);
				currentElement = false;
			}

			if(articleBuilder!=null)
				for(int i=start;i<start+length;i++)
				{
					articleBuilder.append(ch[i]);
				}
		}

		public ArrayList<String> getOtherLanguageLinks() {
			return lingue;
		}

	}

	/**
	 * Resolves a page id to a title. Mobileview opens that title; other modes only store it as
	 * _title.
	 */
	private class I2TParser extends AsyncTask<String, Void, Void> {
		private HandlerXmlWikiPageId2Title handler;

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

		public void parseXML(String stream) throws ParserConfigurationException, SAXException{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// the parser does not support switching these features
			}
			handler = new HandlerXmlWikiPageId2Title();
			xr.setContentHandler(handler);
			try {
				xr.parse(new InputSource(new StringReader(stream)));
			} catch(Exception e){
				e.printStackTrace();
			}

		}

		@Override
			protected void onPostExecute(Void v) {
			// Only the first title returned is used.
			if(handler.getArticleTitles()!=null && handler.getArticleTitles().get(0)!=null)
			{
				if(mode==MODALITY_ONLINE_MOBILEVIEW)
				{
					launchTOC(handler.getArticleTitles().get(0));
					WikipediaUrlHandler wuh = new WikipediaUrlHandler();
					wuh.setDomain("wikipedia.org");
					wuh.setTitle(handler.getArticleTitles().get(0));
					wuh.setLanguage(getLanguage());
					openMobileview(wuh);
				}
				else
				// ricavato dalla pageid il titolo dell'articolo in lingua L
					_title = handler.getArticleTitles().get(0);
			}
		}
	} // classe I2TParser

	/**
	 * Bridge named "Android" inside wiki.html. Its calls arrive off the UI thread, so anything
	 * touching views is posted with runOnUiThread, while doLangLinks and setFinished only write
	 * fields.
	 */
	public class MobileviewJavascriptInterface {
		Context mCtx;

		public MobileviewJavascriptInterface(Context ctx) {
			mCtx = ctx;
		}

		public void setProgress(final int progress){
			getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
					ProvaWebview.this.setProgress(progress);
					}
				});
		}

		public void doLangLinks(final String title){
			_title = title;
		}

		/**
		 * Appends one heading to the three TOC lists, creating them on first use; a level that is
		 * not a number is printed.
		 */
		public void addToTOC(final String line, final String anchor, final String level){
			getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
					if(TOClines==null)
						TOClines = new ArrayList<String>();
					if(TOCanchors==null)
						TOCanchors = new ArrayList<String>();
					if(TOClevels==null)
						TOClevels = new ArrayList<Integer>();

					if(logs)
						Log.w("JSInterface", String.format("%s %s %s", line, anchor, level));

					try {
						TOClines.add(line);
						TOCanchors.add(anchor);
						TOClevels.add(Integer.parseInt(level));
					} catch (Exception e){
						e.printStackTrace();
					}
					}
				});
		}

		/**
		 * The page script calls this after its last heading, so the button appears with a full
		 * list.
		 */
		public void createTOC(){ //called after all the html document has been loaded
			getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
					ProvaWebview.this.createTOC();
					}
				});
		}

		public void resetTOC(){
			getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
					Log.w(TAG, "reset TOC");
					ProvaWebview.this.resetTOC();
					}
				});
		}

		public void setFinished(boolean end){
			// Lets the page script mark the article as rendered, which changes what onPageFinished
			// does next.
			webviewclient.finished=end;
		}

		public void complain(final String e) {
			getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
					Toast.makeText(getActivity().getApplicationContext(),
						e,
						Toast.LENGTH_LONG).show();
					}
				});
		}

	} //end classe MobileviewJavascriptInterface

	/**
	 * Parses a mobileview answer, joins its chunks, extracts headings, wraps the result in a full
	 * HTML page and shows it from display.html.
	 */
	public class MobileviewParser extends AsyncTask<String, Void, Void> {
		private String TAG = "Query Parser";
		private HandlerXmlWikiMobileview handler = null;
		private String api;

		@Override
			protected void onPreExecute() {
			if(logs)
				Log.i(TAG, "inizio parse");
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

		@Override
			protected void onPostExecute(Void v) {
			ArrayList<String> content = handler.getDocument();
			String articleBody = null;
			String articleTitle = handler.getNormalizedTitle();

			if (content != null){
				StringBuilder sb = new StringBuilder();
				for (int i=0; i<content.size(); i++){
					sb.append(content.get(i));
				}
				articleBody = sb.toString();

				// Headings are read from the raw chunks before the page wrapper and h1 title are
				// added.
				toc(articleBody);
				articleBody = decorateHtml(articleTitle, articleBody);
			}

			// display the article
			if (articleBody != null) {
				String dir = Environment.getExternalStorageDirectory() + File.separator + "WikiApp" + File.separator;
				File file;
				FileWriter fw;
				// Writing to a file lets the relative stylesheet resolve next to display.html; if
				// writing fails, the HTML is loaded directly.
				try {
					file = new File(dir + "display.html");
					fw = new FileWriter(file);

					fw.write(articleBody);
					fw.flush();
					fw.close();

					if (getView() != null)
						showPage("file://"+dir+File.separator+"display.html");
				} catch (IOException e) {
					e.printStackTrace();
					if (getView() != null)
						showPage(articleBody, mimeType, null);
				}
			}
		}

		public void parseXML(String stream) throws ParserConfigurationException, SAXException{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// the parser does not support switching these features
			}
			handler = new HandlerXmlWikiMobileview();
			xr.setContentHandler(handler);
			try {
				xr.parse(new InputSource(new StringReader(stream)));
			} catch(Exception e){
				e.printStackTrace();
			}

		}

		/**
		 * The language code sets the html lang attribute, the title appears in head and as h1, and
		 * whiteOnBlack adds an inline dark stylesheet.
		 */
		public String decorateHtml(String title, String body){
			String lang = getLanguage();

			StringBuilder contents = new StringBuilder();
			contents.append("<html lang=\"");
			contents.append(lang);
			contents.append("\">");

			contents.append("<head><title>");
			contents.append(title);
			contents.append("</title>");
			contents.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />");
			contents.append("<link rel=\"stylesheet\" href=\"load_php_css1.css\" />");
			if (whiteOnBlack)
				contents.append("<style type=\"text/css\">body {  background: black; color: white;  } a { color: #08c3e5; } h2, h3, h4, h5, h6 { background-color: #222 ;}</style>");
			contents.append("</head>");

			contents.append("<body>");
			contents.append("<div id=\"contents\" class=\"body\">");

			contents.append("<h1>");
			contents.append(title);
			contents.append("</h1>");
			contents.append(body);

			contents.append("</div>");

			contents.append("<div class=\"footer\">");
			contents.append("</div>");

			contents.append("</body>");
			contents.append("</html>");

			return contents.toString();
		}
	} //end mobileviewparser class


	/**
	 * Shows an empty page shell first, then streams the parsed article into it chunk by chunk
	 * through olplistener.
	 */
	public class MobileviewParser2 extends AsyncTask<String,Void,Void> {

		private String api;
		private String TAG = "Mobileview2 Parser";
		private HandlerXmlWikiMobileview handler = null;

		@Override
		protected void onPreExecute() {
			String cacheLocation = Environment.getExternalStorageDirectory() + File.separator
					+ "WikiApp"
					+ File.separator;

			// The shell has an empty #contents div, the target olplistener appends to.
			StringBuilder html = new StringBuilder();
			html.append("<html lang=\""+getLanguage()+"\">")
					.append("<head><title>")
					.append("</title>")
					.append(
							"<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />");
			html.append("<link rel=\"stylesheet\" href=\"load_php_css1.css\" />");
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
			// Each parsed chunk reaches olplistener during parsing, so the page fills in while the
			// task runs and onPostExecute has nothing left to do.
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

	
	/**
	 * Client for mobileview mode: records history, starts the asset's download script when
	 * wiki.html finishes, jumps to anchors, and routes internal, note, language and external
	 * links.
	 */
	private class MobileviewWebview extends WebViewClient {

		/**
		 * Anchor from an internal link, applied once when the next page finishes and then cleared.
		 */
		String gotoAnchor = null;


		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// the current title goes to the history unless we are going back
			if (getTitle() != null) {				
				// Each new page records the previous title in history, except right after a back
				// navigation, which only clears the flag.
				if (!isBackEvent)
					appendToOnlineHistory(getLanguage(),getTitle());
				else
					setIsBack(false);
			}
			resetTOC();
			// Reset on every start; only setFinished(true) from the page script can set it before
			// onPageFinished.
			finished = false;
			super.onPageStarted(view, url, favicon);
		}
		
		
		public boolean finished = false;

		public void onPageFinished(WebView view, String url) {
			if (getTitle() != null) {
		
				// Apostrophes become %27 so the title fits inside the single-quoted call: "Ender's
				// Game" is passed as Ender%27s Game.
				String tt = getTitle().replace("'", "%27");
				String script =
						createJSScript("stepDownload('" + getLanguage() + "','" + tt+"');");
				Log.d("mobileviewwebvie","should launch "+script);
				// Unfinished means the asset has just loaded, so stepDownload fetches the article;
				// a finished page skips it.
				if (!finished) {
					Log.w(TAG, "wiki.html loaded. now launching stepDownload");
					view.loadUrl(script);
				}
				else {
					Log.w(TAG, "wiki.html loaded and finished = true => not launching stepDownload");
					// Below API 19 a finished page whose title holds "#" keeps finished set;
					// otherwise it is cleared for the next load.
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
			
			// A pending anchor is handed to the page script escaped, then forgotten.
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
			// Below API 19 the three prefixes are matched with a single slash after "http:".
			if (Build.VERSION.SDK_INT < 19) {
				internalLink = "http:/wiki/";
				redUrl = "http:/w/";
				notes = "http:/android_asset/wiki.html#";
			}
				

			// [[WikiLink]]
			if (url.substring(0, internalLink.length()).equals(internalLink)) {
				// The rest of the address is decoded as the title; "Rome#History" opens Rome and
				// keeps History as the anchor.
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

				// The hash keeps its '#': a note link ending in wiki.html#cite_note-1 sets
				// location.hash to #cite_note-1.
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
					// The host part before the first dot is the language, so "de.m" gives "de".
					// The selector is updated and saved before the article opens.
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

			return true;
		}

	}
	
	
	
		/**
		 * Client for offline pages: internal links become offline lookups, external ones load only
		 * when connected.
		 */
		private class OfflineWikiWebview extends WebViewClient {

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// Below API 11 each loaded page is scrolled back to the top.
				if (Build.VERSION.SDK_INT < 11)
					view.scrollTo(0, 0);
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if (logs)
					Log.d("OfflineWIkiWebview", url);

				String internalLink = "file:///wiki/";
				if (url.startsWith(internalLink)) {

					// The decoded title has "&" replaced by " and " and underscores by spaces:
					// Rock%26Roll becomes "Rock and Roll".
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

					// The title travels as a "link" intent, handled at once like a link chosen
					// from the suggestions dialog.
					createNewIntent(newArticle, true, extras);
				} else {

					if (areWeConnected())
						webview.loadUrl(url);
					else {
						Toast.makeText(getActivity().getApplicationContext(),
								"External link", Toast.LENGTH_LONG).show();
					}
				}

				// Returning true keeps the WebView from following any link itself.
				return true;
			}

			
		}
		
		
		/**
		 * Services the host activity provides: language and density, search callbacks, database
		 * handlers, shared preferences, the language selector, connectivity, and notices when each
		 * mode's view is ready or a page is loading. onAttach fails unless the activity implements
		 * it.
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
		
		/**
		 * Drives the progress bar for the online-type modes and applies night styling while a page
		 * loads.
		 */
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
					
					// At exactly 50 percent the host is told loading finished early, and it is
					// told again at 100.
					if (newProgress == 50) {
						interactWithHostActivity.onFinishLoadingPage();
					}
					pd.setVisibility(View.VISIBLE);
					pd.setBackgroundResource(R.drawable.shape_offline_bar);	
					interactWithHostActivity.LoadingPage();
				}
				if (newProgress == 100) {
					// Cookies are flushed to storage when a page completes, and the night-mode
					// flag resets for the next load.
					CookieSyncManager.getInstance().sync();
					interactWithHostActivity.onFinishLoadingPage();
					pd.setProgress(0);
					daynight = false;
				}
			}
		}

		/**
		 * Client for the online, wiktionary and wikitravel modes.
		 */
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
					wrr= new WebResourceResponse("", "UTF-8", getStream(myjavascriptresponse));
				}else if(url.contains("/meta.")&&_viewCreated==true){
					//Block meta.wikimedia.org, not every URL with "meta" in it (Heavy_metal)
					if(logs)
						Log.d("mel","meta");
					wrr= new WebResourceResponse("application/javascript", "UTF-8", getStream(myjavascriptresponse));
				}else{
					// Everything else goes to the default, which loads from the network as usual.
					wrr=super.shouldInterceptRequest(view, url);
				}
					
				return wrr;
		    }
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				
				// network errors show an offline message
				switch (errorCode) {
				
				// The four listed codes fall through their empty cases into the last one, which
				// shows a localized connectivity page; other codes only reach super.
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
						// If the message resource cannot be read, the view is treated as gone and
						// the error page is not loaded.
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

			/**
			 * Every link is wrapped in a view intent carrying "totalapp", so gotoNewUrl accepts it
			 * and applies the mobile or desktop rewrite; the TOC button hides until the next page.
			 */
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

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
				// In online mode a langlinks query is prepared for the finished page and a section
				// request is attempted. The query runs only when doLangLinks is set.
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
						// A fragment is cut off before the page id is taken from a curid address.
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
						String[] id = url.split("/wiki/");
						
						ub.appendQueryParameter("titles", id[id.length - 1]);

						// The title goes to launchTOC without its fragment: "Rome#History"
						// requests Rome.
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
					
					if(doLangLinks)
						asyncOtherLanguages.execute(ub.toString());

				}
				
				// Page cleanup runs after every finished page in all three modes this client
				// serves.
				EditPageLoadWithJavascript(view);
				removedWikiSearchBox=false;
			}
		}

	
	/**
	 * Loads the offline reading history in the background behind a wait dialog, then shows it in a
	 * dialog with home, clear and close buttons.
	 */
	private class  ShowPopUpHistory  extends AsyncTask<Void, Void, ArrayList<WikiItems>>{
		
		@Override
		protected void onPreExecute(){
			createWaitDialog("loading");
		}
		
		@Override
		protected ArrayList<WikiItems> doInBackground(Void... params) {
			if(isCancelled()){
				return null;
			}
			if(wh== null){
				wh =new WikiDBHandler(getActivity()
						.getApplicationContext());
			}
			ArrayList<WikiItems> list = wh.retriveLastArticlesInHistory();
			
			return list;
		}
		
		@Override
		protected void onPostExecute(ArrayList<WikiItems> list){
			
			if(list!=null){
				Activity ctx =getActivity();
				histdialog = new Dialog(ctx);
				histdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
				LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				View v=inflater.inflate(R.layout.offline_historylist, null,false);
				histdialog.setContentView(v);
				histdialog.setOwnerActivity(getActivity());
				histdialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				histdialog.setCancelable(true);
				ListView listad = (ListView) histdialog.findViewById(R.id.historylist);
				
				Button home = (Button) histdialog.findViewById(R.id.backtohomebutt);
				home.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						histdialog.dismiss();
						interactWithHostActivity.back2home();
					}
				});
				Button clearHist = (Button) histdialog.findViewById(R.id.clearHistoy);
				clearHist.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A return of -1 means the history could not be cleared; the dialog is
						// rebuilt either way.
						Integer ret = wh.deleteHistory();
						if(ret==-1){
							Toast.makeText(getActivity(), "Error, impossible to delete offline history", Toast.LENGTH_SHORT).show();
						}
						histdialog.dismiss();
						showHistory();
					}
				});
				
				Button close = (Button) histdialog.findViewById(R.id.close);
				close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						histdialog.dismiss();
					}
				});		
				
				WikiItemsArrayAdapter adapterWikiItems = new WikiItemsArrayAdapter(getActivity().getApplicationContext(),list);
				listad.setAdapter(adapterWikiItems);

				listad.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> l, View v, int position,
							long id) {
						// A history entry is reopened as a search intent with the id under QUERY,
						// the title under EXTRA_DATA_KEY and APP_DATA set, which
						// handleOfflineIntent treats as SEARCH_FROM_HISTORY.
						WikiItems cl = (WikiItems) l.getAdapter().getItem(position);
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SEARCH);
						intent.putExtra(SearchManager.QUERY, String.valueOf(cl.getId()));
						intent.putExtra(
								"intent_extra_data_key", cl.getTitle());
						intent.putExtra("app_data", 1);
						onNewIntent(intent);
						histdialog.dismiss();
					}
				});
				
				waitdialog.dismiss();

				histdialog.show();
			}
		}
	}
	
	/**
	 * Parses a langlinks answer, fills langlinks and langlinksTitles, and opens the language
	 * chooser, or the no-languages notice when parsing gives no list or the filtering throws.
	 */
	public class StuffParser extends AsyncTask<String, Void, Void> {

		private String api;
		private int dbversion;
		private String TAG="Query Parser";
		
		@Override
		protected void onPreExecute() {
			if(logs){
				Log.i(TAG,"inizio parse");
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				parseXML(params[0]);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				popupNoOtherLanguagesAvailable();
			} catch (SAXException e) {
				e.printStackTrace();
				popupNoOtherLanguagesAvailable();
			} 
			return null;
		}
		private HandlerXmlOtherLanguages handler=null;


		@Override
		protected void onPostExecute(Void v) {
			if (handler.getOtherLanguageLinks() != null) {
				// Full addresses use the host's mobile prefix; the title map backs the mobileview
				// chooser.
				langlinks = getLinkList(handler.getOtherLanguageLinks(), interactWithHostActivity.getMobilePrefix());
				langlinksTitles = getLinkList(handler.getOtherLanguageLinks());
				int[] filtered_isos = null;
				boolean interrupted=false;
				try{
					filtered_isos = filterLinkIso(handler.getOtherLanguageLinks());
				}catch (Exception e){
					e.printStackTrace();
					interrupted=true;
				}
				if(!interrupted){
					String[] linkiso = new String[filtered_isos.length + 1];
					String[] linktitle = new String[filtered_isos.length + 1];
					String[] ttiso = getActivity().getResources().getStringArray(
							R.array.language_nodefault_url);
					HashMap<String, String> map = getLinkList(handler
							.getOtherLanguageLinks());
					// Index 0 is the current language with an empty title; each later index holds
					// one filtered supported code and its title.
					for (int i = 0; i < filtered_isos.length + 1; i++) {
						if (i == 0) {
							linkiso[i] = interactWithHostActivity.getLanguage();
							linktitle[i] = "";
						} else {
							linkiso[i] = ttiso[filtered_isos[i - 1]];
							linktitle[i] = map.get(linkiso[i]);
						}
						Log.d(TAG, "add iso " + linkiso[i] + " title " + linktitle[i]);
					}
					popupSwitchToNextLanguage();
				}else{
					popupNoOtherLanguagesAvailable();
				}
			}else{
			popupNoOtherLanguagesAvailable();
			}
		}
		
		public void parseXML(String stream) throws ParserConfigurationException, SAXException{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// the parser may not support these features
			}
			handler = new HandlerXmlOtherLanguages();
			xr.setContentHandler(handler);
			try {
				xr.parse(new InputSource(new StringReader(stream)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Parses the table of contents xml and enables the button
	 * that opens the list of the article's sections
	 *
	 */
	private class TOCParser extends AsyncTask<String, Void, Void> {

		private HandlerXmlWikiTableOfContents handler;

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
		
		/**
		 * Parses the mobileview sections answer with external entities off, where supported.
		 */
		public void parseXML(String stream) throws ParserConfigurationException, SAXException{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// the parser may not support these features
			}
			handler = new HandlerXmlWikiTableOfContents();
			xr.setContentHandler(handler);
			try {
				xr.parse(new InputSource(new StringReader(stream)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Void v) {
			// Replaces the TOC lists with the parsed ones; a null line list leaves the button
			// hidden.
			TOClines = handler.getLines();
			TOCanchors = handler.getAnchors();
			TOClevels= handler.getToclevels();
			if(TOClines!=null){
				tocDone=true;
				buttonToc.setVisibility(View.VISIBLE);
				buttonToc.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popupTOC();
					}
				});
			}
		}

	}


	/**
	 * Shows one TOC line per row, indented by its level.
	 */
	private class TOCadapter extends ArrayAdapter<String> {
		private final Context _context;
		private final List<String> _values;
		private final int _viewResourceId;

		public TOCadapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
			this._context = context;
			this._values = objects;
			this._viewResourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) _context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call; the recycled view is not reused.
			View rowView = inflater.inflate(_viewResourceId, parent, false);
			if(TOClines!=null){
				int toclevel= TOClevels.get(position);

				TextView tv = (TextView) rowView.findViewById(R.id.titlehist);
				AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) rowView.getLayoutParams();
				String tabs="";
				// indent each entry according to its section level
				for(int i=1;i<toclevel;i++){
					tabs+="&nbsp;&nbsp;&nbsp;";
				}
				tv.setText(Html.fromHtml(tabs+TOClines.get(position)));				
				return rowView;
			}else{
				return rowView;
			}
		}
	}


	/**
	 * Turns stored wikitext into a decorated HTML page in the background, reporting steps 1 to 10,
	 * then writes and shows it. Params are the title and the wikitext.
	 */
	public class TransformerAsynk extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			if(interactWithHostActivity!=null){
				// Database version decides which chain runs, so it is read on the UI thread just
				// before the work starts.
				dbversion = interactWithHostActivity.getDbVersion();
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String articleBody="";
			if(transformer==null){
				transformer = new Wiki2HtmlTransformer();
				transformer.setContext(getActivity().getApplicationContext());
			}
			// A false theme preference gives white-on-black output.
			transformer.setWhiteOnBlack(!getTheme());
			if(params[1]!=null){
				// Versions 2 and below get the full cleanup before parsing, reporting steps 1 to
				// 8; newer versions go straight to the parser at step 3.
				if(dbversion<=2){
					if(logs){Log.d(TAG, "expandTemplate");}
					publishProgress(1);
					articleBody= transformer.expandTemplateSaveMath(params[1]);
					if(logs){Log.d(TAG, "removeHtmlComments");}
					articleBody= transformer.removeHtmlComments(articleBody);
					
					publishProgress(2);
					if(logs){Log.d(TAG, "removeHtmlTagRef");}
					articleBody= transformer.removeHtmlTag(articleBody, "ref");
					articleBody= transformer.edoRemovesHtmlTag(articleBody,"ref");
					
					publishProgress(3);
					if(logs){Log.d(TAG, "removeHtmlTagNoinclude");}
					articleBody= transformer.removeHtmlTag(articleBody, "noinclude");
					
					publishProgress(4);
					if(logs){Log.d(TAG, "removeHtmlTagDiv");}
					articleBody= transformer.removeHtmlTag(articleBody, "div");
					
					publishProgress(5);
					if(logs){Log.d(TAG, "edoRemovesHtmlTagTimeline");}
					articleBody= transformer.edoRemovesHtmlTag(articleBody,"timeline");
					
					publishProgress(6);
					if(logs){Log.d(TAG, "removeParametricTag");}
					articleBody= transformer.removeParametricTag(articleBody,"ref");
					
					publishProgress(7);
					if(logs){Log.d(TAG, "removeStrangeLinks");}
					articleBody=transformer.removeStrangeLinks(articleBody);

					if(logs){Log.d(TAG, "done prepare");}
					publishProgress(8);
					// Cancellation is checked before parsing and decorating; a cancelled task
					// reports 0 and stops marking progress.
					if(!isCancelled()){					
						articleBody= transformer.mylynParse(articleBody);
						publishProgress(9);
					}else{
						publishProgress(0);
						cancel(true);
					}
				}else{
					publishProgress(3);
					if(logs){Log.d(TAG, "parse");}
					if(!isCancelled()){
						articleBody = transformer.mylynParse(params[1]);
						publishProgress(9);
					}else{
						publishProgress(0);
						cancel(true);
					}
				}
				if(logs){Log.d(TAG, "decorate");}
				if(!isCancelled()){
					articleBody = transformer.decorateHtml(params[0], articleBody);
					publishProgress(10);
				}else{
					publishProgress(0);
					cancel(true);
				}				
			}else{
				// A null article cancels the task and returns the title, so onCancelled receives
				// it and names it in the not-found toast.
				publishProgress(0);
				cancel(true);
				articleBody=params[0];
			}
			return articleBody;
		}


		@Override
		protected void onProgressUpdate(Integer... progress) {
			if(progress[0]>0 && progress[0]<10){
				// Steps map to tens of percent: step 3 shows 30 percent, and step 10 clears the
				// bar.
				setProgressPercent(progress[0]*10);
				pd.setVisibility(View.VISIBLE);
			}else if(progress[0]==10){
				pd.setProgress(0);
				pd.setBackgroundResource(R.drawable.shape_offline_bar);
			}
		}

		@Override
		protected void onPostExecute(String articleBody) {
			String dir= Environment.getExternalStorageDirectory()+File.separator+ "WikiApp" + File.separator;
			// Headings are extracted from the final HTML before it is written and shown.
			toc(articleBody);
			if(articleBody!=null){
				try{
					File file;
					file = new File(dir+"display.html");
					FileWriter fw = new FileWriter(file);
					fw.write(articleBody);
					fw.flush();
					fw.close();
					if(getView()!=null){
						showPage("file://"+dir+File.separator+"display.html");
					}
				}catch(IOException e){
					e.printStackTrace();
					if(getView()!=null){
						showPage(articleBody,mimeType, null);
					}
				}
			}
			publishProgress(0);
			// Font size is applied after the new page has been requested.
			SetFontSize();
		}

		@Override
		protected void onCancelled(String articleTitle) {
			Toast.makeText(
					getActivity().getApplicationContext(),
					"No article was found matching your search: " + "\"" + articleTitle + "\"",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows the display.html already on disk without transforming anything; the bar briefly shows
	 * 80 percent.
	 */
	public class TransformerAsynkFake extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			Log.d("FAKE", "not doing anything");
			publishProgress(8);
			return "";
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			if(progress[0]>0 && progress[0]<10){
				setProgressPercent(progress[0]*10);
				pd.setVisibility(View.VISIBLE);
			}else if(progress[0]==10){
				pd.setProgress(0);
				pd.setBackgroundResource(R.drawable.shape_offline_bar);
			}
		}

		@Override
		protected void onPostExecute(String articleBody) {
			String dir= Environment.getExternalStorageDirectory()+File.separator+ "WikiApp" + File.separator;
			if(getView()!=null){
				showPage("file://"+dir+File.separator+"display.html");
			}
			publishProgress(0);
		}

		@Override
		protected void onCancelled(String articleTitle) {
			Toast.makeText(
					getActivity().getApplicationContext(),
					"No article was found matching your search: " + "\"" + articleTitle + "\"",
					Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Shows history items by title, reusing row views through a ViewHolder tag.
	 */
	public class WikiItemsArrayAdapter extends ArrayAdapter<WikiItems> {

		private Context context;
		private ArrayList<WikiItems> values;

		public WikiItemsArrayAdapter(Context context,
				ArrayList<WikiItems> myItems) {
			super(context, R.layout.offline_list_row, myItems);
			this.context = context;
			this.values = myItems;
		}

		public class ViewHolder {
			public TextView item1;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view already carries its holder, so only new rows are inflated and looked
			// up.
			View v = convertView;
			ViewHolder holder;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getApplicationContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.offline_historylist_row, null);
				holder = new ViewHolder();
				holder.item1 = (TextView) v.findViewById(R.id.titlehist);

				v.setTag(holder);
			} else {

				holder = (ViewHolder) v.getTag();
			}

			WikiItems my = (WikiItems) values.get(position);

			// A null item leaves the row's previous text in place.
			if (my != null) {
				holder.item1.setText(my.getTitle());
			}

			return v;
		}
	}
}
