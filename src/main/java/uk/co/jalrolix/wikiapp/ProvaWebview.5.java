package uk.co.jalrolix.wikiapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import uk.co.jalrolix.wikiapp.offline.PreferenceHandler;
import uk.co.jalrolix.wikiapp.offline.PurchaseActivity_simple2;
import uk.co.jalrolix.wikiapp.offline.WikiInternalDbHandler;

public class ProvaWebview extends Fragment{

	private WebView webview = null;
	
	private ProgressBar pd=null;
	
	private String TAG = "ProvaWebview";
	
	private int mode;
	
	protected DownloadManager dm;
	
	public static int MODALITY_ONLINE=0;
	
	public static int MODALITY_ONLINE_MOBILEVIEW=4;
	
	private ArrayList<String> TOClines;
	
	private ArrayList<String> TOCanchors;
	
	private ArrayList<Integer> TOClevels;
	
	// Google Ads
    private AdView adView;
	
	private Button buttonToc=null;
	
	private boolean tocDone;
	
	private boolean _viewCreated=false;
	
	public boolean isBackEvent=false;
	
	private String _title="";

	private WikiInternalDbHandler wdbh;
	
	OnInteractionNeeded interactWithHostActivity;
	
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
		// Wi-Fi is always allowed, so this box is fixed on. Only the mobile-data option can be
		// changed.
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
				
				// Each toggle is committed at once, so the mobile-data choice is kept even if the
				// dialog is closed without continuing.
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
                	 	// The dialog is dismissed first, then the download request is broadcast
                	 	// with the language, size, version and tier name.
                	 	dialog.dismiss();
                	 	Intent i = new Intent();
						i.setAction("uk.co.jalrolix.wikiapp.offline.NEW_DOWNLOAD");
						i.putExtra(PreferenceHandler.LANGUAGE, l);
						i.putExtra(PreferenceHandler.DB_SIZE, s);
						i.putExtra(PreferenceHandler.DB_VERSION, v);
						// The name is derived from the size, so a size outside the tier table
						// sends an empty name.
						i.putExtra(PreferenceHandler.DB_NAME,getNameFromSize(s));
						
						 getActivity().sendBroadcast(i);
						Toast.makeText(mCtx, "Relaunching your download! Sorry for the inconvenience", Toast.LENGTH_LONG).show();
                 } 
             });           
        AlertDialog alertDialog = ab.create(); 
        alertDialog.show();
	}
	
	public String getNameFromSize(Integer size){
		// Maps a size to its tier name, so 500 gives "basic" and 4000 gives "einstein". Any size
		// outside the five listed values gives an empty string.
		return size==200?"mini":size==500?"basic":size==1000?"advanced":size==2000?"expert":size==4000?"einstein":"";
	}
	
	public void popupWikiDiagnosis(String dbFile)
	{
		final Context mCtx = getActivity();
		final SharedPreferences sp = interactWithHostActivity.getDefaultSharedPreferences();
		// An empty dbFile means no file is known. Without a purchase ("hasoffline" not 1) the user
		// is sent to buy one. Otherwise the first row flagged DB_CORRUPT is offered for repair,
		// and with no such row the purchase screen opens instead.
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
					// The file name follows the same "<size>_<lang>.wiki" pattern that the
					// non-empty branch parses.
					File dbfile = new File(Environment.getExternalStorageDirectory()+File.separator+"WikiApp",""+size.toString()+"_"+lang+".wiki");
					
					AlertDialog.Builder ab =  new AlertDialog.Builder(mCtx);
					ab.setTitle(getActivity().getResources().getString(R.string.offline_warning));
					if(dbfile.exists()){
						ab.setMessage(getActivity().getResources().getString(R.string.offline_corrupt));
						ab.setPositiveButton(getActivity().getResources().getString(R.string.offline_diagnose), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try{
									String wikifile = ""+size.toString()+"_"+lang+".wiki";
									interactWithHostActivity.connectToDB(wikifile);
									Cursor c = wdbh.fetchWikiDbByLangAndSize(lang,size);
									int rowid = c.getInt(c.getColumnIndexOrThrow("_id"));
		    						// After the connection succeeds, the row is marked DB_OK and
		    						// -1 is passed in the version slot.
		    						wdbh.updateWikiDbNoVersion(rowid, lang, size, -1, PreferenceHandler.DB_OK);
		    						Toast.makeText(mCtx, getActivity().getResources().getString(R.string.offline_your_wiki_is_ok), Toast.LENGTH_LONG).show();
		    					} catch (SQLException e) {
		    						e.printStackTrace();
		    						// Here the version comes from the corrupt row, unlike the
		    						// parsed-file path, which sends -1.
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
			// dbFile must look like "<size>_<lang>.<ext>". For example, "500_en.wiki" gives size
			// 500 and lang "en". A name without an underscore throws
			// ArrayIndexOutOfBoundsException, and a non-numeric size throws NumberFormatException.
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
			    					int rowid = c.getInt(c.getColumnIndexOrThrow("_id"));
			    					// A negative row id is treated like a database failure, so it
			    					// also ends in the offer to download again.
			    					if(rowid<0)throw new SQLException();
		    						wdbh.updateWikiDbNoVersion(rowid, lang, size, -1, PreferenceHandler.DB_OK);
		    						Toast.makeText(mCtx, getActivity().getResources().getString(R.string.offline_your_wiki_is_ok), Toast.LENGTH_LONG).show();
		    					} catch (SQLException e) {//SQL Exception from Cursor and Wiki Database
		    						// Version -1 is passed because this path knows only the size
		    						// and language parsed from the file name, not a stored
		    						// version.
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
			webview.clearCache(true);
		}catch(Exception e){e.printStackTrace();}
	}
	
	
	public boolean checkIfWebViewHasContents(){
		// This is true as soon as the WebView object exists, whether or not a page has loaded.
		Boolean isfull=false;
		if(webview!=null)
		{
			isfull=true;
		}
		return isfull;
	}
	   
	
	/**
	 * Each read returns the next char as an int and returns -1 at the end. The length is fixed
	 * when the stream is created.
	 */
	public static InputStream getStream(final CharSequence charSequence) {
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
		 // Zero or negative counts are ignored. Positive ones are added to the running
		 // "interaction" total.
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
		DownloadManager.Request requestcss = new DownloadManager.Request(
             Uri.parse("http://downloads.example/"+cssfilename));
	        requestcss.setMimeType("text/css");
	        File cssFile = new File(Environment.getExternalStorageDirectory()+File.separator+"WikiApp" ,cssfilename);
	        // A download is queued only when the file is not already on external storage under
	        // "WikiApp".
	        if(!cssFile.exists())
	        {
	        	Uri css = Uri.fromFile(cssFile);
	        	Log.d(TAG,css.toString());
	        	requestcss.setDestinationUri(css);
	        	int dwNetwork = DownloadManager.Request.NETWORK_MOBILE;
	        	requestcss.setAllowedNetworkTypes(dwNetwork);
	        	dwNetwork = DownloadManager.Request.NETWORK_WIFI;
	        	requestcss.setAllowedNetworkTypes(dwNetwork);
	        	// The DownloadManager is looked up once and then reused.
	        	if(dm==null)dm = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            	Long idd = dm.enqueue(requestcss);
	        }
		}
	
/**
 * Adds ads to the view, or not if the user has App Premium
 */
	 @SuppressLint("NewApi")
	private void addAds(View v) {
		if(v!=null)
		{
			// The host activity must be a TotalAppDrawer, or this cast throws ClassCastException.
			// Pro users get no ad view at all.
			if(!(((TotalAppDrawer)getActivity()).isPro())){
		    	// Create the adView	   
		       adView = new AdView(getActivity());
		       adView.setAdSize(AdSize.BANNER);
		       adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		       LinearLayout adlay = (LinearLayout)v.findViewById(R.id.adsview_webview);
		       // Add the adView to it
		       adlay.addView(adView);
		       // The ad view is drawn in a software layer on API levels above 11.
		       int sdk = Integer.parseInt(Build.VERSION.SDK);
		        if(sdk>11){
		    		adView.setLayerType(AdView.LAYER_TYPE_SOFTWARE, null);
		    	}
		       AdRequest request = new AdRequest.Builder().build();
		       
		       // Location is optional. Any failure while reading it is swallowed, and the request
		       // built above without a location is used.
		       try{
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
			LinearLayout adsview = (LinearLayout) getActivity().findViewById(R.id.adsview_webview);
			// Height 0 collapses the ads container without removing it. showAdsOnWebview restores
			// WRAP_CONTENT.
			adsview.getLayoutParams().height = 0;
		}catch(Exception e){e.printStackTrace();}
	}
	 
	 public String getWebViewURL(){
		 String url = "";
		 // In online mode the URL comes from the WebView, and stays empty if there is no WebView
		 // or no URL yet. In mobile-view mode it is built from the title and language with the
		 // "m." prefix. Any other mode returns an empty string.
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
			// The ads container exists only after the view is created. Before that, findViewById
			// would find nothing.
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
		// Values 1 to 99 show the bar, and 100 resets it and changes its background. Zero and
		// values outside 0 to 100 are ignored. The progress bar must already exist.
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
		// The TOC button is shown and wired only after TOC lines exist. After resetTOC it stays
		// untouched until they are filled again.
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
			// If the history handler is missing, the NullPointerException is caught and the entry
			// is dropped.
			interactWithHostActivity.getRandomArticleDBHandler().insertArticleForBack(title, lang);
		}
		catch(NullPointerException e){e.printStackTrace();}
	}
	
	public String[] getLastVisitedArticle(){
		// Returns null when there is no cursor or no row. It returns an array of two nulls if the
		// handler itself is missing. Otherwise it holds columns 1 and 2 of the first row.
		String[] ret = new String[2];
		try{
			Cursor c = interactWithHostActivity.getRandomArticleDBHandler().fetchArticleForBack();
			if(c!=null){
				if(c.moveToFirst()){
					ret[0] = c.getString(1);
					ret[1] = c.getString(2);
				}else ret=null;
			}else ret=null;
		}catch(NullPointerException e){e.printStackTrace();}
		return ret;
	}
	
	public void openMobileview(String language, String title){
		WikipediaUrlHandler wuh = new WikipediaUrlHandler();
      	wuh.setDomain("wikipedia.org");
      	wuh.setTitle(title);
      	wuh.setLanguage(language);
      	openMobileview(wuh);
	}
}
