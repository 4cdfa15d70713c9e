package uk.co.jalrolix.wikiapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.ads.InterstitialAd;
import java.util.Calendar;
import uk.co.jalrolix.wikiapp.offline.PurchaseActivity_simple2;

/**
 * Hosts the content fragments (online, offline, Wiktionary, Wikitravel, welcome) and a right
 * drawer whose entries depend on the displayed fragment. Entries are matched by their localized
 * text, not by their position.
 */
@SuppressLint("NewApi")
public class TotalAppDrawer extends FragmentActivity  implements WelcomeActivity.OnInteractionNeeded,
SearchSuggestionFragment.OnSuggestionClickedListener, ProvaWebview.OnInteractionNeeded,
SharedPreferences.OnSharedPreferenceChangeListener, LeftDrawerFragment.OnInteractionNeeded  {
    /**
     * Request codes for startActivityForResult. They must differ from each other, from 15 and from
     * READING_LIST (66), since onActivityResult dispatches on them.
     */
    public static int PURCHASE_DB=123;
    public static int PURCHASE_PLATINUM=456;
    public static int LAUNCH_NEWS=132;
    public static int RECOVER=687;
	private static final Integer READING_LIST=66;
    private String TAG = "TotalAppDrawer";
	private DrawerLayout mDrawerLayout;
	private ListView mRightDrawer;
	private ProvaWebview fOnline=null;
	private ProvaWebview fOffline=null;
	private ProvaWebview fWiktionary=null;
	private ProvaWebview fWikitravel=null;
    private WelcomeActivity welcome=null;
	private String onDisplayName="";
	private WikipediaUrlHandler _gotoOnline;
	private String mobileprefix;
	private boolean logs=true;
	private RandomArticleDBHanlder rah;
	private boolean _iAdReady=false;

    public class RightDrawerAdapter extends ArrayAdapter<String>{
 
        /**
         * Each row is inflated from this layout, which must contain a TextView with id textrow.
         */
        private final int ViewResourceId;
        private final Context context;
        private final String[] values;
 	
  	public RightDrawerAdapter(Context context , int ViewRes, String[] values) {
	    super(context, ViewRes, values);
	  	ViewResourceId = ViewRes;
	    this.context = context;
	    this.values = values;
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Rows are inflated fresh on every call, with attachToRoot false so the adapter view adds
	    // the row itself.
	    View rowView = inflater.inflate(ViewResourceId, parent, false);
	    TextView textView = (TextView) rowView.findViewById(R.id.textrow);
	    textView.setText(values[position]);
	    return rowView;
	  }
	}

    /**
     * Forwards the clicked position to selectRightItem, which reads the entry text back from the
     * adapter.
     */
    private class RightDrawerItemClickListener implements ListView.OnItemClickListener {
     @Override
     public void onItemClick(AdapterView parent, View view, int position, long id) {
    	 selectRightItem(position);
     }
	}

	private InterstitialAd interstitial;
  
   @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
	if (logs ) {Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);}
	    if(requestCode==PURCHASE_DB) {
	    	// Result code 7 asks to reopen the purchase flow, passing "oneweeklater" (false when
	    	// absent).
	    	if(resultCode==7){
    	    	launchPurchaseActivity(data.getBooleanExtra("oneweeklater", false));
    	    } else if(resultCode==PurchaseActivity_simple2.RECOVERED) {
            	// After a recovered purchase, the welcome list is refilled only when welcome is
            	// the screen on display.
            	if (onDisplayName.equals(getResources().getString(R.string.drawer_welcome))) {
			        if (welcome != null)  welcome.fillTheListView(null);
				}
    	    }
	    }else if (requestCode==15) {
	    	if(resultCode==Activity.RESULT_OK && data!=null){
	    		Bundle extras=data.getExtras();
	    		if(extras==null) return;
	    		if(extras.containsKey("preferencesSet") && extras.getBoolean("preferencesSet")) {
	    			if(getDisplayedFragment().equals(getResources().getString(R.string.drawer_online))) {
					if(fOnline!=null) {
						// Without "mobileview" the online page is just reloaded. True switches to
						// mobile view and reopens the current title; false returns to normal
						// online mode by title.
						if(extras.containsKey("mobileview")){
							if(extras.getBoolean("mobileview")) {
								fOnline.setModality(ProvaWebview.MODALITY_ONLINE_MOBILEVIEW);
								// With no current title there is nothing to reopen, so only the
								// modality changes.
								if(fOnline.getTitle()!=null && !fOnline.getTitle().equals("")){
									WikipediaUrlHandler wuh=new WikipediaUrlHandler();
									wuh.setDomain("wikipedia.org");
									wuh.setTitle(fOnline.getTitle());
									wuh.setLanguage(getLanguage());
									wuh.setDomain("wikipedia.org");
									fOnline.openMobileview(wuh);
								}
							} else {
								fOnline.setModality(ProvaWebview.MODALITY_ONLINE);
								WikipediaUrlHandler wuh=new WikipediaUrlHandler();
									  wuh.setWAction(WikipediaUrlHandler.WAction.TITLE_ADDRESS);
	               		 	 		  wuh.setTitle(fOnline.getTitle());
	               		 	 		  wuh.setLanguage(getLanguage());
	               		 	 		  wuh.setDomain("wikipedia.org");
	               		 	 		  wuh.setMobileprefix(getMobilePrefix());
								fOnline.setUrlHandler(wuh);
	               	 		}
	               	 	} else {
	               	 		fOnline.reloadUrl();
	               	 	}
					}
				} else if(getDisplayedFragment().equals(getResources().getString(R.string.drawer_offline)))  {
	    	    		if(fOffline!=null) {
					 fOffline.reloadUrl();
				  }
	    	    } else	if(getDisplayedFragment().equals(getResources().getString(R.string.drawer_wiktionary)))  {
	    	    	if(fWiktionary!=null) {
					 fWiktionary.reloadUrl();
				  }
	    	    }
	    	} //preferences set
	    }
	} else if (requestCode==READING_LIST){
			if( resultCode==Activity.RESULT_OK) {
	    		if(getDisplayedFragment().equals(getResources().getString(R.string.drawer_online))){
           		  if(data.getExtras()!=null && data.getExtras().getBoolean("local_file")){
		    	         String locator=data.getExtras().getString("locator");
		    	         String localUrl =String.format("file://%s/wikiencyclopedia/%s/index.html",
                   Environment.getExternalStorageDirectory(), locator);
		    	         Intent go=new Intent();
           		 	 	 go.setAction(Intent.ACTION_VIEW);
           		 		 go.setData(Uri.parse(localUrl));
           		 		 go.putExtra("localfile", true);
		    	         Log.i("Tagemi", "offline url "+localUrl);
		    	          // With no online fragment the URL is only logged, not opened.
		    	          if(fOnline != null){
			    	    	Log.v("ActivityResult", "offline url "+localUrl);
			    	    	fOnline.gotoNewUrl(go);
			    	     } else {
        			    Log.i("ActivityResult", "offline url "+localUrl);
        		 	 	 }
           		   }
           	    } else if(getDisplayedFragment().equals(getResources().getString(R.string.drawer_welcome))
           	    		&& data.getExtras()!=null && data.getExtras().getBoolean("local_file")){
           	    	String locator=data.getExtras().getString("locator");
		            String localUrl =String.format("file://%s/wikiencyclopedia/%s/index.html", 
                    Environment.getExternalStorageDirectory(), locator);
            		WikipediaUrlHandler wuh=new WikipediaUrlHandler();
		            wuh.setWAction(WikipediaUrlHandler.WAction.READING_LIST_FILE);
		            wuh.setLocalFile(localUrl);
		            wuh.setDomain("local_file");
		            Log.i("Tagemi", "offline url "+localUrl);
		            // The welcome screen has no web view to load into, so the handler is stored in
		            // _gotoOnline rather than opened here.
		            _gotoOnline=wuh;
           	    }		
			}
        } else if(requestCode==PURCHASE_PLATINUM){
        	if( resultCode==7){
        		launchPurchaseActivity();
        	}
		} else if (requestCode==LAUNCH_NEWS){
		} else if(requestCode==RECOVER) {
			if( resultCode==7){
        		launchPurchaseActivity();
        	}
		}
}

    /**
     * Replaces the right drawer's entries for the named fragment. Welcome and maps share
     * drawer_drawers, and Wikitravel reuses the Wiktionary list. An unmatched name keeps the
     * previous adapter, but the click listener is still reset.
     */
    public void setContestualRightDrawer(String openFragment){
		if(openFragment.equals(getResources().getString(R.string.drawer_welcome))){
        	String[] rightDrawerContent = getResources().getStringArray(R.array.drawer_drawers);
        	mRightDrawer.setAdapter(new RightDrawerAdapter(this, R.layout.drawerright_row,rightDrawerContent));
		} else if(openFragment.equals(getResources().getString(R.string.drawer_online))) {
		    String[] rightDrawerContent = getResources().getStringArray(R.array.contestual_online);
        	mRightDrawer.setAdapter(new RightDrawerAdapter(this, R.layout.drawerright_row,rightDrawerContent));
		} else if(openFragment.equals(getResources().getString(R.string.drawer_offline))) {
			String[] rightDrawerContent = getResources().getStringArray(R.array.contestual_offline);
        	mRightDrawer.setAdapter(new RightDrawerAdapter(this, R.layout.drawerright_row,rightDrawerContent));
        } else if(openFragment.equals(getResources().getString(R.string.drawer_maps))) {
        	String[] rightDrawerContent = getResources().getStringArray(R.array.drawer_drawers);
        	mRightDrawer.setAdapter(new RightDrawerAdapter(this, R.layout.drawerright_row,rightDrawerContent));
        } else if(openFragment.equals(getResources().getString(R.string.drawer_wikitravel))) {
			String[] rightDrawerContent = getResources().getStringArray(R.array.contestual_wiktionary);
        	mRightDrawer.setAdapter(new RightDrawerAdapter(this, R.layout.drawerright_row,rightDrawerContent));
        } else if(openFragment.equals(getResources().getString(R.string.drawer_wiktionary))) {
			String[] rightDrawerContent = getResources().getStringArray(R.array.contestual_wiktionary);
        	mRightDrawer.setAdapter(new RightDrawerAdapter(this, R.layout.drawerright_row,rightDrawerContent));
        }
        mRightDrawer.setOnItemClickListener(new RightDrawerItemClickListener());
	}
	
  /**
   * Handles a right-drawer click by comparing the entry's text with string resources. The texts in
   * the drawer arrays must therefore equal the context_ and contestual_ strings exactly, or the
   * click does nothing. The drawer is closed at the end of every path.
   */
  private void selectRightItem(int position) {
  	   if (logs ) {Log.d("Right drawer", Integer.toString(position));}
	   String activefragment=getDisplayedFragment();
	   String menuselected=(String)mRightDrawer.getAdapter().getItem(position);
	   if(activefragment.equals(getResources().getString(R.string.drawer_online))) {
	 	    if(menuselected.equals(getResources().getString(R.string.context_share))) {
		      String urlnow=fOnline.getWebViewURL();
		      urlnow+="\n"+getString(R.string.share_article_footer)+ " <a href=\"https://play.google.com/store/apps/details?id=uk.co.jalrolix.wikiapp\">https://play.google.com/store/apps/details?id=uk.co.jalrolix.wikiapp</a>";
		     if (urlnow.length() > 0){ 
			    Intent b = new Intent(Intent.ACTION_SEND);
			  		if(b !=null) {
						b.setType("text/plain");
			  			b.putExtra(Intent.EXTRA_SUBJECT, "Sharing Wikipedia URL");
			  			b.putExtra(Intent.EXTRA_TEXT, urlnow);
			  			startActivity(Intent.createChooser(b, "Share URL"));
					}
			 } else {
		   	    Toast.makeText(getApplicationContext(), "Wikipedia URL is empty!", Toast.LENGTH_SHORT).show();
	  		 }
		 	} else if(menuselected.equals(getResources().getString(R.string.contestual_save_to_sd))) {
			    CharSequence text = "Saving article to reading list";
				fOnline.savePage("wiki");
				// The interstitial is shown only for non-pro users while _iAdReady is set. The
				// flag is cleared even when the ad has not loaded, so that chance is spent.
				if(!isPro() && _iAdReady) {
		    	 	 	trackView("interstital Save to readinglist");
		    	 	 	_iAdReady=false;
		    	 	 	if (interstitial.isLoaded()) {
		    	 	 	interstitial.show();
	    	 	 		}
	    	 	 	}
            	int duration = Toast.LENGTH_LONG;
            	Toast toast = Toast.makeText(getApplicationContext(), text, duration);
            	toast.show();
       	    } else if(menuselected.equals(getResources().getString(R.string.contestual_search_on_page))) {
        	  // Search on page needs API level 11 or newer; older devices get a toast instead.
        	  if (Build.VERSION.SDK_INT >= 11){
        	    fOnline.searchOnPage();
        	  } else {
        		Toast.makeText(getApplicationContext(), "not supported on your phone!", Toast.LENGTH_LONG).show();
        	  }
       	   } else if(menuselected.equals(getResources().getString(R.string.contestual_saved_articles))) {
			Intent intentlist = new Intent(getApplication(), MyReadingListActivity.class);
			intentlist.putExtra("wikiornews", "wiki");
			startActivityForResult(intentlist,READING_LIST);
	  } else if(menuselected.equals(getResources().getString(R.string.contestual_next_random_article))) {
	  	// The random-article handler is opened on first use and kept open for later clicks.
	  	if(rah==null) {rah=new RandomArticleDBHanlder(getApplicationContext());rah.open();}
					try{
                	Cursor c=rah.fetchRandomArticle(getLanguage());
                	// An empty cursor leaves the current page unchanged.
                	if(c.moveToFirst()) {
                	  Long rowId=c.getLong(c.getColumnIndexOrThrow("_id"));
                	  String articleid=c.getString(c.getColumnIndexOrThrow("ra_pageid"));
                	  // Each fetched entry is deleted so the same article is not served twice.
                	  // When connected, the updater is asked to fetch one replacement ("fetch" =
                	  // 1).
                	  rah.deleteRandomArticleEntry(rowId);
				  	  if(areWeConnected()){
                	    // If the updater service is not running it is started directly; otherwise
                	    // a START_RAT broadcast asks the running service to fetch.
                	    if(!isMyServiceRunning(getPackageName()+".RandomArticleUpdaterIntentService")) {
           					 Log.e("Click Update", "Strange the service is down, relaunch");
						 	 Intent randomarticle=new Intent(this, RandomArticleUpdaterIntentService.class);
            				 randomarticle.putExtra("fetch", 1);
 	              			 startService(randomarticle);
           				} else {
						  	 Intent randomarticle=new Intent();
          				     randomarticle.setAction("total.wiki.rat.START_RAT");
          				     randomarticle.putExtra("fetch", 1);
	          				 sendBroadcast(randomarticle);
	         			}
           				}
					  WikipediaUrlHandler wuh=new WikipediaUrlHandler();
					  	    wuh.setLanguage(getLanguage());
            	 	 		wuh.setPageid(articleid);
						    wuh.setMobileprefix(getMobilePrefix());
	          				wuh.setWAction(WikipediaUrlHandler.WAction.PAGEID_ADDRESS);
	          				if(getDisplayedFragment().equals(getResources().getString(R.string.drawer_online))) {
	          				 wuh.setDomain("wikipedia.org");
                    		 fOnline.setUrlHandler(wuh);
                    	} else if(getDisplayedFragment().equals(getResources().getString(R.string.drawer_wiktionary))) {
                    	     wuh.setDomain("wiktionary.org");
                    		 fWiktionary.setUrlHandler(wuh);
                    	}
                	 }
            	} catch (SQLException e) {
                	e.printStackTrace();
            		}
	  } else if (menuselected.equals(getResources().getString(R.string.contestual_article_of_the_day))) {
	  		String url="http://"+getLanguage()+"."+mobileprefix+"wikipedia.org/";
		  	Calendar oggi = Calendar.getInstance();
		  	Integer mDay=oggi.get(Calendar.DAY_OF_YEAR)-1;
	  	    Integer hour=oggi.get(Calendar.HOUR_OF_DAY);
		  	String timedUrl = url +"?"+mDay + hour;
		  	Intent intent=new Intent();
		  	         intent.setAction(Intent.ACTION_VIEW);
		  	         intent.setData(Uri.parse(url));
		  	         intent.putExtra("mode", ProvaWebview.MODALITY_ONLINE);
			    	   fOnline.gotoNewUrl(intent);
	  } else if( menuselected.equals(getResources().getString(R.string.contestual_langlinks))) {
				// Language links and the table of contents act only when fOnline exists and
				// onDisplayName is the online screen.
				if(fOnline!=null && onDisplayName.equals(getResources().getString(R.string.drawer_online))) {
					fOnline.launchLangLinks();
				}
	  } else if(menuselected.equals(getResources().getString(R.string.contestual_toc))) {
       				  if (fOnline != null && onDisplayName.equals(getResources().getString(R.string.drawer_online))) {
       				      fOnline.popupTOC();
					}
       	  }
	   } else if(activefragment.equals(getResources().getString(R.string.drawer_offline))) {
	  	   if(menuselected.equals(getResources().getString(R.string.contestual_search_on_page))) {
        	  if (Build.VERSION.SDK_INT >= 11){
        	    fOffline.searchOnPage();
        	  } else {
        		Toast.makeText(getApplicationContext(), "not supported on your phone!", Toast.LENGTH_LONG).show();
        	  }
       	   }
       	   // The offline entries are tested with separate ifs, not else-if. Only one matches
       	   // because the menu texts differ.
       	   if(menuselected.equals(getResources().getString(R.string.contestual_history))) {
       	    	if(fOffline!=null) {fOffline.showHistory();}
       	   }
       	   if(menuselected.equals(getResources().getString(R.string.contestual_update))) {
       	    	// An update needs an open article and a connection. It is passed to the fragment
       	    	// as a SEARCH intent whose "update" extra holds the article id.
       	    	if(fOffline!=null && fOffline.getArticleId()!=null && areWeConnected()) {
        	     Intent syncArticle = new Intent();
        	          syncArticle.putExtra("update", fOffline.getArticleId());
        	          syncArticle.setAction(Intent.ACTION_SEARCH);
        	          fOffline.onNewIntent(syncArticle);
       	    	}
       	   }
       	   if(menuselected.equals(getResources().getString(R.string.contestual_next_random_article))) {
       	    	if(fOffline!=null){
       	    	 // The next random offline article is requested from the fragment as a SEARCH
       	    	 // intent carrying the "nextrandom" flag.
       	    	 Intent nextrandom = new Intent();
       	    	 	    nextrandom.putExtra("nextrandom", true);
       	    	 	    nextrandom.setAction(Intent.ACTION_SEARCH);
       	    	 	    fOffline.onNewIntent(nextrandom);
       	    	}
       	   }
       	   if(menuselected.equals(getResources().getString(R.string.contestual_settings))) {
				
       	   } 
       	  if(menuselected.equals(getResources().getString(R.string.contestual_show_wiki_status))) {
       	    if (logs) Log.d(TAG,"launch wiki status dialog");
       	    if( fOffline!=null) {
				fOffline.showListInternalDB();
			}
       	  }
	   } else if(activefragment.equals(getResources().getString(R.string.drawer_welcome))){
	  
	   } else if(activefragment.equals(getResources().getString(R.string.drawer_wiktionary))){
	      // The Wiktionary and Wikitravel branches mirror the online share, save, search and
	      // reading-list entries. The save and reading-list entries pass their own site key,
	      // "wiktionary" or "wikitravel".
	      if(menuselected.equals(getResources().getString(R.string.context_share))) {
		      String urlnow=fWiktionary.getWebViewURL();
		     if (urlnow.length() > 0){ 
			    Intent b = new Intent(Intent.ACTION_SEND);
			  		if(b !=null) {
						b.setType("text/plain");
			  			b.putExtra(Intent.EXTRA_SUBJECT, "Sharing Wiktionary URL");
				  		b.putExtra(Intent.EXTRA_TEXT, urlnow);
			  			startActivity(Intent.createChooser(b, "Share URL"));
					}
			 } else {
		   	    Toast.makeText(getApplicationContext(), "Wiktionary URL is empty!", Toast.LENGTH_SHORT).show();
	  		 }
		  }
	  	     if(menuselected.equals(getResources().getString(R.string.contestual_save_to_sd))) {
		       CharSequence text = "Saving article to reading list";
               fWiktionary.savePage("wiktionary");
	           int duration = Toast.LENGTH_LONG;
			   Toast toast = Toast.makeText(getApplicationContext(), text, duration);
			   toast.show();
		     }
		  			  	     
		  	   if(menuselected.equals(getResources().getString(R.string.contestual_search_on_page))) {
        	  if (Build.VERSION.SDK_INT >= 11){
        	    fWiktionary.searchOnPage();
        	  } else {
        		Toast.makeText(getApplicationContext(), "not supported on your phone!", Toast.LENGTH_LONG).show();
        	  }
       	   }
       	   // The reading list is opened for result under READING_LIST, so a chosen saved page
       	   // returns through onActivityResult.
       	   if(menuselected.equals(getResources().getString(R.string.contestual_saved_articles))) {
			Intent intentlist = new Intent(getApplication(), MyReadingListActivity.class);
			intentlist.putExtra("wikiornews", "wiktionary");
			startActivityForResult(intentlist,READING_LIST);
	        } 
	  } else if(activefragment.equals(getResources().getString(R.string.drawer_wikitravel))){
	  
	   		      if(menuselected.equals(getResources().getString(R.string.context_share))) {
		      String urlnow=fWikitravel.getWebViewURL();
		     if (urlnow.length() > 0){ 
			    Intent b = new Intent(Intent.ACTION_SEND);
			  		if(b !=null) {
						b.setType("text/plain");
			  			b.putExtra(Intent.EXTRA_SUBJECT, "Sharing Wikitravel URL");
				  		b.putExtra(Intent.EXTRA_TEXT, urlnow);
			  			startActivity(Intent.createChooser(b, "Share URL"));
					}
			 } else {
		   	    Toast.makeText(getApplicationContext(), "Wikitravel URL is empty!", Toast.LENGTH_SHORT).show();
	  		 }
		  }
	  	     if(menuselected.equals(getResources().getString(R.string.contestual_save_to_sd))) {
		       CharSequence text = "Saving article to reading list";
               fWikitravel.savePage("wikitravel");
	           int duration = Toast.LENGTH_LONG;
			   Toast toast = Toast.makeText(getApplicationContext(), text, duration);
			   toast.show();
		     }
		  			  	     
		  	   if(menuselected.equals(getResources().getString(R.string.contestual_search_on_page))) {
        	  if (Build.VERSION.SDK_INT >= 11){
        	    fWikitravel.searchOnPage();
        	  } else {
        		Toast.makeText(getApplicationContext(), "not supported on your phone!", Toast.LENGTH_LONG).show();
        	  }
       	   }
       	   if(menuselected.equals(getResources().getString(R.string.contestual_saved_articles))) {
			Intent intentlist = new Intent(getApplication(), MyReadingListActivity.class);
			intentlist.putExtra("wikiornews", "wikitravel");
			startActivityForResult(intentlist,READING_LIST);
	        }
	  } 
	 // Closing here covers every branch, including entries that matched nothing.
	 mDrawerLayout.closeDrawer(mRightDrawer);
  	}
}
