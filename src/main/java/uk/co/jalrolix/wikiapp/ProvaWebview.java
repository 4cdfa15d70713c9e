package uk.co.jalrolix.wikiapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import uk.co.jalrolix.tools.AsyncDBQuery;
import uk.co.jalrolix.wikiapp.offline.Wiki2HtmlTransformer;
import uk.co.jalrolix.wikiapp.offline.WikiDBHandler;
import uk.co.jalrolix.wikiapp.offline.WikiInternalDbHandler;
import uk.co.jalrolix.wikiapp.offline.WikiItems;

public class ProvaWebview extends Fragment{
	
	public static int MODALITY_ONLINE = 0;
	public static int MODALITY_OFFLINE = 1;
	public static int MODALITY_WIKTIONARY = 2;
	public static int MODALITY_WIKITRAVEL = 3;
	public static int MODALITY_ONLINE_MOBILEVIEW = 4;
	
	// Your ad unit id. Replace with your actual ad unit id.
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private AdView adView;
    
    private WebView webview = null;
    private MobileviewWebview webviewclient = null;
    private Bundle savedState = null;
    private ProgressBar pd = null;
    private Button buttonToc = null;
    private String TAG="ProvaWebview";
    private Intent gotourl = null;
    private boolean logs = true;
    private static final String LISTDIALOG = null;
    public String javascriptctrl = null;
    
    private boolean doLangLinks = false;
    
    private boolean _viewCreated = false;
    
    private boolean daynight = false;
    
    Uri UriSavedInCaseOfError = null;
    Boolean error = false;
    public boolean isBackEvent = false;
    private String _title = "";
    
    private boolean removedWikiSearchBox = false;
    private boolean removedEditTools = false;
    
    private HashMap<String, String> langlinks;
    private HashMap<String, String> langlinksTitles;
    
    private int dbversion;
    
    OnInteractionNeeded interactWithHostActivity;
    
    private AsyncWikiApiQuery wikiApiQuery;
    
    AsyncTask<Void,Void,ArrayList<WikiItems>> asynkhistory;
    
    public Wiki2HtmlTransformer transformer;
    private TransformerAsynk ta;
    
    public boolean whiteOnBlack;

    private String titlefornewarticles;
    private String handleid;
    private String handletitle;
	
	protected DownloadManager dm;

	Cursor dialogCursor;
	private Dialog listdialog;
	ProgressDialog waitdialog;
	Dialog histdialog;
	
	private AsyncDBQuery TOC;
	private AsyncDBQuery.OnPostExecuteListener ope;
	private TOCParser tocp;
	private String tocTitle;
	private ArrayList<String> TOClines;
	private ArrayList<String> TOCanchors;
	private ArrayList<Integer> TOClevels;
	private boolean tocDone;
	
	private AsyncDBQuery I2T;
	private I2TParser i2tp;
	
	private AsyncDBQuery asyncOtherLanguages;
	
	public AsyncDBQuery asyncMobileview;
	
	private int mode;
	
	private WikiInternalDbHandler wdbh;
	private WikiDBHandler wh;
	
	public ArticleParser articleParser;
	
	public MobileviewParser mobileviewParser;
	
	private StuffParser stuffParser;
	
	public MobileviewParser2 mobileviewParser2;
	
	public String mimeType;
	
	private String offline_language;
	private boolean sync_article;
	private int _offlineArticleId;
	private String _offlineArticleTitle;
	private Intent offline_intent;
	private Intent _intent;
	
	public String nontrovatolisdialog;
	
	private static int THUMBNAIL_WIDTH = 0; // to be determined by the density of the device
    private static int THUMBNAIL_HEIGHT = 0;

    
    public HandlerXmlWikiMobileview.OnLineParsedListener olplistener = new HandlerXmlWikiMobileview.OnLineParsedListener() {
		 
     	@Override
 		public void executeOnLineParsed(String htmlcontent) {
     		String oneliner = "var ll = document.getElementById(\"content\"); var div = document.createElement('div'); div.innerHtml = ";
     		oneliner+=htmlcontent+"; ll.appendChild(div)";
 			webview.loadUrl(createJSScript(oneliner));
 		}
 	 };
    
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	     Bundle savedInstanceState) {
    		Log.e(TAG, "createView webview");
    	        RelativeLayout vl = (RelativeLayout) inflater.inflate(R.layout.prova_webview, container, false);
    	        
    	        webview = (WebView) vl.findViewById(R.id.webview);	                       
    	        pd = (ProgressBar) vl.findViewById(R.id.offline_progressbar);
    	      
    	        buttonToc = (Button) vl.findViewById(R.id.provawebview_toc_button);
    	        buttonToc.setVisibility(View.GONE);
    	        
    	       if(mode!=MODALITY_OFFLINE ){
    	        webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    	       }
    	       if(savedInstanceState != null && savedInstanceState.containsKey("mode")){
    	    	   mode = savedInstanceState.getInt("mode");
    	       }
    	       
    	       setModality(mode);
	        return vl;
    }
    
    private String getLanguage(){
    	String language = interactWithHostActivity.getLanguage();
    	return language;
    }
  
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	_viewCreated = true;
        Log.d(TAG, "onViewCreated");
        Log.d(TAG, "view "+ view.toString());
        if(getView() != null){
        Log.d(TAG, "getView() "+ getView().toString());
        }
         
         if(gotourl != null){
       	  gotoNewUrl(gotourl);
       	  gotourl=null;
         }else if(savedState == null){
        	 if(mode != MODALITY_ONLINE && mode == MODALITY_OFFLINE){
        		 webview.setBackgroundColor(Color.TRANSPARENT);
        	 }
         }else{
        	 SetFontSize();
        	 webview.restoreState(savedState);
        	 savedState=null;
         } 
         
         addAds(view);
         
         if(mode == MODALITY_OFFLINE){
         interactWithHostActivity.onOfflineViewCreated();
         }else if(mode == MODALITY_ONLINE){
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
	
	public void gotoNewUrl(Intent intent){
		gotourl = intent;
        if (gotourl != null){
      	  if (Intent.ACTION_VIEW.equals(gotourl.getAction()) ) {
      	      	  Bundle extras = gotourl.getExtras();
      			  if (extras != null ) {
      				  Uri data = gotourl.getData();
      				  String onlineurl = data.toString();
      				 onlineurl = this.SetMobileDesktop(onlineurl);
      				SetFontSize();
      				Log.i(TAG,"from web browser online url "+data.toString());
      				if(webview != null){
      					Log.d(TAG,"Should load from gotoNewUrl");
      					String urlo = webview.getUrl();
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
      						webview = (WebView) getView().findViewById(R.id.webview_offline);
      					webview.setWebViewClient(new WebViewClient());
      					webview.loadUrl(onlineurl);
      					}else{
      						Log.e(TAG,"getView() is null!!!!");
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
		String retval;
		if(interactWithHostActivity.isMobileBrowser()){
	    		 if(!url.contains(".m.wikipedia")){
	    			retval = url.replace(".wikipedia",".m.wikipedia");
	    		 }else{
	    			 retval= url;
	    		 }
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
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE"); 
	    super.onSaveInstanceState(outState);
	 }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		if(savedInstanceState != null && savedInstanceState.containsKey("mode")){
			mode = savedInstanceState.getInt("mode");
		}
		super.onActivityCreated(savedInstanceState);
	}
	
	public WebView setupWebview(ViewGroup v, Bundle savedInstanceState){
		webview = (WebView)v.findViewById(R.id.webview_offline);
		return webview;
	}
	
    @Override
    public void onDestroyView(){
    		Log.e("ProvaWebview", "DestroyView webview won't be available");
    		
    		savedState = new Bundle();
    		webview.saveState(savedState);
    		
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
	        interactWithHostActivity = (OnInteractionNeeded) activity;
	        
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement OnInteractionNeeded");
	    }
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreateOptionsMenu(final Menu menu,MenuInflater inflater) { 
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
        inflater.inflate(R.menu.offline_activity_main, menu);
        
         SearchManager searchManager =
                   (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
           SearchView mSearchView =
                   (SearchView) menu.findItem(R.id.menu_search_wiki).getActionView();
           mSearchView.setSearchableInfo(
                  searchManager.getSearchableInfo(new ComponentName("uk.co.jalrolix.wikiapp.offline", "MainActivity"))); 
           mSearchView.setIconifiedByDefault(true);
           mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
				
				@SuppressLint("NewApi")
				@Override
				public boolean onSuggestionSelect(int position) {
					return false;
				}
				
				@Override
				public boolean onSuggestionClick(int position) {
					menu.findItem(R.id.menu_search_wiki).collapseActionView();
					return false;
				}
			});
           
           mSearchView.setOnSearchClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				interactWithHostActivity.onSearchActivatedClicked("online");
			}
		});
             
           mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
               @Override
               public boolean onQueryTextSubmit(String query) {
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
		
		String tocapi = "http://%s.wikipedia.org/w/api.php?action=query&prop=info&pageids=%s&format=xml";
    	Log.d(TAG, String.format(tocapi, getLanguage(), pageid));
    	 I2T.execute(String.format(tocapi, getLanguage(), pageid));
	}
	
	/** Save current page offline*/
	public void savePage(String appname){
		new downloadingAndToDBTask().execute(appname);
	}
	
	public class downloadingAndToDBTask extends AsyncTask<String,Void,Void>{
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			Log.i(TAG, "start download savepage");
		}	
		
		@Override
		protected Void doInBackground(String... params) {
			String appname = params[0];
			downloadingAndStore(appname);
			return null;
		}
}
	
	/** Download a wiki page and save it on sdcard*/
	public String downloadingAndStore(String appname){
		String savingresult = null;
		String currentUrl = webview.getOriginalUrl();
		String title = webview.getTitle();
		String wikiornews=appname;
		
		Bitmap bitmap = createScreenshot(webview);
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		    File sdCardDir = Environment.getExternalStorageDirectory();
		   File wikiDir = new File(String.format("%s/wikiencyclopedia", sdCardDir));
		   if (!wikiDir.exists()) {
		        wikiDir.mkdir();
		   }
		   String locator = WikipediaPageDownloader.download(currentUrl, wikiDir, webview);
		   if(locator==null){
		  // Error
			   savingresult = getText(R.string.save_error).toString();
		   }else{
			   long now = System.currentTimeMillis();
		    
		    ContentValues cvs = new ContentValues();
		    cvs.put("title", title);
		    cvs.put("download_time", now);
		    cvs.put("modified", now);
		    cvs.put("locator", locator);
		    cvs.put("thumbnail", bitmapToBytes(bitmap));
		    cvs.put("online_url", currentUrl);
		    cvs.put("app", wikiornews);
		    
		    try{
		    	if(getActivity() != null){	    
		    getActivity().getContentResolver().insert(Wikipedia_cp.WikipediaColumns.CONTENT_URI, cvs);
		    	}
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
		    
		    savingresult = getText(R.string.save_success).toString();
		   }
		} else
		{
			// SD CARD error
			savingresult = getText(R.string.sd_card_error).toString();
		}
		return savingresult;
	}
	
	/**
	 * @param context The context to use. Usually your {@link android.app.Application} or
	 *            {@link android.app.Activity} object.
	 * @return The width of a downloaded thumbnail, in pixels. This is generally used to
	 *         determine the desired bitmap width when we create a thumbnail bitmap.
	 */
	static int getDesiredThumbnailWidth(Context context) {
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
	        getDesiredThumbnailWidth(context);
	        return THUMBNAIL_HEIGHT;
	}
	

	 private Bitmap createScreenshot(WebView view) {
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
			bm.compress(Bitmap.CompressFormat.PNG, 100, os);
			bs = os.toByteArray();
		}
		return bs;
	}
	
	/** search function on page, available from Android 3.0*/
	@SuppressLint("NewApi")
	public void searchOnPage(){
		if(this.webview!= null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			 this.webview.showFindDialog(null, true);
		}
	}
}
