package uk.co.jalrolix.wikiapp;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import uk.co.jalrolix.tools.AsyncDBQuery;
import uk.co.jalrolix.wikiapp.offline.WikiDBHandler;
import uk.co.jalrolix.wikiapp.offline.dBProvider_wikinews;

public class ProvaWebview extends Fragment {

        public static int MODALITY_ONLINE=0;
        public static int MODALITY_OFFLINE=1;
        public static int MODALITY_WIKTIONARY=2;
        public static int MODALITY_WIKITRAVEL=3;
        public static int MODALITY_ONLINE_MOBILEVIEW=4;

private int mode;
    private WebView webview=null;
    private MobileviewWebview webviewclient=null;
    private String TAG="ProvaWebview";
    private AsyncWikiApiQuery wikiApiQuery;
    public void setModality(int aModality) {
    	if (aModality == MODALITY_ONLINE){
    		mode=aModality;
    		if (webview != null) {
    				webview.setWebChromeClient(new OnlineWebCromeClient());
    				webview.setWebViewClient(new OnlineWebViewClient());
    				webview.getSettings().setJavaScriptEnabled(true);
    				webview.getSettings().setBuiltInZoomControls(true);
	    			webview.addJavascriptInterface(new JavaScriptInterface(getActivity().getApplicationContext()), "Android");

    		}
    		
    	} else if (aModality == MODALITY_OFFLINE) {
    		mode=aModality;
    		if (webview != null) {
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
    			
    			webviewclient=new MobileviewWebview();
        	    webview.setWebViewClient(webviewclient);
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
				
				webview.setBackgroundColor(Color.TRANSPARENT);
    			webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		    			webview.addJavascriptInterface(new MobileviewJavascriptInterface(getActivity().getApplicationContext()), "Android");
	    		}
    	}
    }
    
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
    private class Item {
        private String name;
		 public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

    }
    
	private WikiDBHandler wh;
	private boolean tocDone;

	OnInteractionNeeded interactWithHostActivity;
	private static final String LISTDIALOG = null;

	private boolean sync_article;
	private TransformerAsynk ta;

	public void fillLanglinks(ArrayList<String> lista) {}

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
public HashMap<String,String> getLanglinks(){
	return langlinks;
}

private HashMap<String,String> langlinks;

private enum Mode {USER_CLICK_SEARCH,SUGGESTION_CLICK,WIKI_CROSSLINK,NOT_HANDLED,FRESH_START,SEARCH_FROM_HISTORY,SYNC_ARTICLE,NEXT_RANDOM_ARTICLE;}
private Intent offline_intent;
private String offline_language;
private String handletitle;
private String handleid;
private String titlefornewarticles;
private Button buttonToc=null;
private boolean logs=true;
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
    	if (triggeretheintent) onNewIntent (getIntent());

}

	public void popupNoOtherLanguagesAvailable() {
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
		String [] alliso=null;
		 try {
	        	alliso=getActivity().getResources().getStringArray(R.array.language_nodefault_url);
	        } catch ( Resources.NotFoundException e ) {
	    	e.printStackTrace();
	        }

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
	if (interactWithHostActivity.isConnected())
		ret=true; else ret=false;
	return ret;
}

public void onNewIntent(Intent intent) {
	setIntent(intent);
	handleOfflineIntent(intent);
}
private Intent getIntent() {
	return offline_intent;
}

private void setIntent(Intent intent) {
	this.offline_intent=intent;
	
}

private int _offlineArticleId;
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
	
	if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
		if (webview!=null) webview.setBackgroundColor(Color.WHITE);
		if (extras != null){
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
		try {
			if (wh==null)  wh = new WikiDBHandler(getActivity().getApplicationContext());
		} catch (NullPointerException e) {
			e.printStackTrace();
		}	 
		wh.setArticleId(Integer.valueOf(handleid));
		wh.retrieveArticleById(handleid,0);
		
		if (wh.isArticleInDb()){
			displayArticle(handletitle, wh.getArticle());
			wh.setArticleId(wh.retrieveIDByTitle(handletitle));
			wh.setArticleTitle(handletitle);
		}
			
		  else {  
		        titlefornewarticles = wh.getTitle();
			 	String q = wh.getTitle().replace(" ", "+");
			 	String url;
				 url = String.format(Locale.US,"http://%s.wikipedia.org/w/api.php?format=xml&action=query&titles=%s&prop=revisions&rvprop=content",
						 offline_language,Uri.encode(q).replace("%2B", "+"));
				 if (logs) Log.d(TAG,url);
					if (areWeConnected() && Build.VERSION.SDK_INT >= 8){
						wikiApiQuery.setOnCancelledListener(new AsyncDBQuery.OnCancelledListener() {
				                public void executeOnCancelled(String val) {
				                	Toast.makeText(getActivity(), val, Toast.LENGTH_LONG).show();
				                }
				        });
						wikiApiQuery = (AsyncWikiApiQuery) new AsyncWikiApiQuery().execute(url);
					} else {
						showListSimilarArticles2(titlefornewarticles);
				        }
		 }
		  
	}
	else if (mode==Mode.SEARCH_FROM_HISTORY){
		 if (wh==null)  wh = new WikiDBHandler(getActivity().getApplicationContext());
		    
		    wh.retrieveArticleById(handleid,1);
			 
		    displayArticle(handletitle, wh.getArticle());

	}
	//Lookup exact term
	else if (mode==Mode.USER_CLICK_SEARCH || mode==Mode.WIKI_CROSSLINK){
		 
		 if (wh==null) wh = new WikiDBHandler(getActivity());
		
	    wh.retrieveArticleByTitle(handletitle);
	    
	    if (wh.isArticleInDb()){
	    	 if (listdialog!=null) removeDialog(LISTDIALOG);
	    	 
	    	    displayArticle(wh.getTitle(), wh.getArticle());
	    	    try{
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
		setOfflineArticleId(Integer.valueOf(handleid));
		wh.setArticleId(Integer.valueOf(handleid));
		// no search here: the article id is already known, the article is reloaded
		 titlefornewarticles = wh.retrieveTitleArticleByid(Integer.valueOf(handleid));
    	 wh.getTitle().replace(" ", "+");
   	 	String url;
        url = String.format(Locale.US,"http://%s.wikipedia.org/w/api.php?format=xml&action=query&titles=%s&prop=revisions&rvprop=content",
				 offline_language,titlefornewarticles.replace(" ", "+"));
 				
		if (logs) {
		Log.d(TAG,url);
		Log.d(TAG,"sync article "+titlefornewarticles+" "+handleid);
		}
		if (areWeConnected() && Build.VERSION.SDK_INT >= 8) {
			wikiApiQuery = (AsyncWikiApiQuery) new AsyncWikiApiQuery().execute(url);
		} else complain (getActivity().getResources().getString(R.string.offline_error_not_online));
	} else if (mode==Mode.NEXT_RANDOM_ARTICLE){
		if (wh==null) wh = new WikiDBHandler(getActivity().getApplicationContext());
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

public String nontrovatolisdialog;
private Dialog listdialog;
private void removeDialog(String closedialog) {
		if (listdialog!=null)
	  if (listdialog.isShowing()) listdialog.dismiss();
	}
	private void showListSimilarArticles2(String non) {
		nontrovatolisdialog=non;
		showDialog(LISTDIALOG);
	}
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
    			String value1 = nontrovatolisdialog+"*";
    			String where1 = "title MATCH ?" +
    					" LIMIT 5";
    			String[] args1 = new String[] {
    			    value1
    			};
		  
		 String articleTitle;	
		
		try{
		     Cursor c = cr.query (dBProvider_wikinews.CONTENT_URITITLE, projection, where1, args1, null); 
		
		     if(c!=null){
		     if(c.moveToFirst()){
			  // Add the suggestions to the list
			 while (!c.isAfterLast()) {
				 articleTitle = c.getString(c.getColumnIndexOrThrow("title"));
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
		
		if (wh != null) sfor.setText(getResources().getString(R.string.offline_main_listdialog)+ wh.getTitle());
		} else {
			sr.setVisibility(View.INVISIBLE);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.tellafriend_spinner_text,ll);
		list.setAdapter(adapter);
		listdialog.show();
	

}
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
		if (ta!=null) ta.cancel(true);
		tocDone=false;
		buttonToc.setVisibility(View.GONE);
		ta = new TransformerAsynk();
		ta.execute(title,article);
	}
	

}
