package uk.co.jalrolix.wikiapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import uk.co.jalrolix.wikiapp.news.start;

/**
 * Hosts one content frame, R.id.content_frame, and swaps fragments into it from the left drawer
 * and from search requests. Content fragments are created lazily and kept for reuse.
 */
@SuppressLint("NewApi") public class TotalAppDrawer extends FragmentActivity 
                                                    implements WelcomeActivity.OnInteractionNeeded,
                                                               SearchSuggestionFragment.OnSuggestionClickedListener, 
                                                               ProvaWebview.OnInteractionNeeded,
                                                               SharedPreferences.OnSharedPreferenceChangeListener,
                                                               LeftDrawerFragment.OnInteractionNeeded {

	private String TAG = "TotalAppDrawer";
	
	// content fragments
    private ProvaWebview fOnline = null;
    private ProvaWebview fOffline = null; 
    private ProvaWebview fWiktionary = null;	
    private ProvaWebview fWikitravel = null;	
    private WelcomeActivity welcome = null;
    private SearchSuggestionFragment fSearch = null; 

	private int onDisplay = 0;
	/**
	 * Holds the drawer string of the shown content. It starts empty, so the first selection always
	 * replaces the frame.
	 */
	private String onDisplayName = ""; 
		
	private boolean logs = true; 
	
	public EditText searchText;    
	Button clearText;     
	
	private int leftSelected = 0;
	
    private DrawerLayout mDrawerLayout;
    private ListView mLeftDrawer;
    private String[] mPlanetTitles;

    private boolean offline_connected = false;
    private String offline_language;
    
    private WikipediaUrlHandler _gotoOnline;
    private WikipediaUrlHandler _gotoWiktionary;
    private WikipediaUrlHandler _gotoWikitravel;
    
    Boolean StopInteractionTellafriend = false;
    
	protected void openFakeActionBar( Boolean withFocus ) {
		
    	// This local hides the searchText field of the same name, so the field is not assigned
    	// here. clearText is the field and is assigned.
    	AutoCompleteTextView searchText = (AutoCompleteTextView) findViewById(R.id.total_app_searchtext);
    	clearText = ( Button ) findViewById(R.id.total_app_cleartextbutton);
    	 
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int dispwidth = metrics.widthPixels;
		// The unit is 26 dp in pixels, whatever the name says. For example, density 2.0 gives 52
		// px, and density 1.5 gives 39 px.
		int fourty = (int) (26 * metrics.density); 
		int remaining = dispwidth - (4 * fourty) - 6;
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		RelativeLayout.LayoutParams layoutParams = 
				(RelativeLayout.LayoutParams)searchText.getLayoutParams();		
		// Integer division truncates before the multiply. With density 2.0, fourty is 52, and 52 /
		// 40 * 15 gives a left margin of 15 px. With density 1.0, fourty is 26, and 26 / 40 gives
		// 0, so both margins are 0.
		layoutParams.setMargins( fourty / 40 * 15,fourty / 40 * 5 , fourty, 0);
		searchText.setLayoutParams(layoutParams); 
		clearText.getLayoutParams().width = fourty;
		
	    if ( withFocus == true && imm != null ) { if (searchText.requestFocus()) {imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT); }}	
	}
	
   	protected void launchAsyncSuggestion( CharSequence s, int count ) {
   		if ( fSearch != null ) { 
   			if ( logs == true ) Log.d(TAG,  "launchAsyncSuggestion" );
   			fSearch.launchAsyncSuggestion( s, count ); } 
   	}	
   	

	private void selectItem(String fragment) {
		
		int position = getFragmentByName( fragment );
		// Index 0 and "not found" (-1) both take the out-of-drawer path. The first drawer entry is
		// never shown through selectItem(int) from here.
		if ( position < 1 ) {
			selectItemOutOfDrawer( fragment); 
		} else {
			selectItem(  position );
		}
	}
   	
	/**
	 * This overload only makes sure the search helper exists. It does not change the displayed
	 * fragment.
	 */
	private void selectItemOutOfDrawer( String fragment ) {	
		getSearchSuggestionHelper();
	}
	
	/**
	 * Acts only when fragment is the search drawer name. Any other name does nothing.
	 */
	private void selectItemOutOfDrawer( String fragment, int searchAuthority ) {		
			
		
		boolean hasoffline = false;
		if ( fragment.equals( getResources().getString( R.string.drawer_search ))) {
			
			SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
	        
	        // The hasoffline preference is an int, and any positive value counts as an installed
	        // offline wiki.
	        if ( sp.getInt("hasoffline", 0) > 0  ) hasoffline = true;
	        HideRightDrawer();
			
			if ( fSearch == null ) fSearch = new SearchSuggestionFragment(); 
	    
	    	// -1 means no authority was requested. The authority is then taken from the fragment
	    	// on display and from connectivity.
	    	if ( searchAuthority != -1 ) {
	    		
	    		// offline
	    		if ( searchAuthority == ProvaWebview.MODALITY_OFFLINE ) {
	    			if ( hasoffline == false  ) {	    				
    			 		Toast.makeText( getApplicationContext(),
						        "No network available and no offline wiki present",
						        Toast.LENGTH_LONG).show();	
    			 		return;
	    			}
	    		} else
	    		// online
	    		if ( searchAuthority == ProvaWebview.MODALITY_ONLINE ) {
	    			// With no network, an online request falls back to the offline wiki when one
	    			// is installed. Otherwise it stops with a toast.
	    			if ( areWeConnected() == false ) {
	    				if (  hasoffline == false ) {
	    					Toast.makeText( getApplicationContext(),
	   						        "No network available and no offline wiki present",
	   						        Toast.LENGTH_LONG).show();	
	    					return;
	    				}
	    				else{
	    					searchAuthority = ProvaWebview.MODALITY_OFFLINE;
	    				}
	    			}
	    			
	    		} else 
	    			// wiktionary	    			
		    		if ( searchAuthority == ProvaWebview.MODALITY_WIKTIONARY ) {
		    			// Wiktionary has no offline fallback. Without a network the search is
		    			// abandoned.
		    			if ( areWeConnected() == false ) {
		    				Toast.makeText( getApplicationContext(),
	   						        "No network available and no offline wiki present",
	   						        Toast.LENGTH_LONG).show();	
	    					return;		    					    				
		    			}
		    			
		    		}	    		
	    		
	            // Insert the fragment by replacing any existing fragment     	
	    		FragmentManager fragmentManager = getSupportFragmentManager();
	            FragmentTransaction ft = fragmentManager.beginTransaction();		            
	            ft.replace(R.id.content_frame, fSearch );
	            ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
	            ft.commit();    	
	        	onDisplayName = getResources().getString( R.string.drawer_search );
	        	fSearch.setContestualSearchRequest( searchAuthority );
	    		
	    	} else {
		
				if ( getDisplayedFragment().equals( getResources().getString( R.string.drawer_online) ) )
					searchAuthority = ProvaWebview.MODALITY_ONLINE;
					
				else 
					
	            if ( getDisplayedFragment().equals( getResources().getString( R.string.drawer_offline) ) ) {
	            	searchAuthority = ProvaWebview.MODALITY_OFFLINE;
	            	if ( offline_connected == false ) {
	            		offline_connected = connectToWikiDatabase();
	            		// The offline fragment is on display but its database cannot be opened, so
	            		// search online instead.
	            		if ( offline_connected == false ) searchAuthority = ProvaWebview.MODALITY_ONLINE;
	            	}	   
				}
	    		else
	    			if ( getDisplayedFragment().equals( getResources().getString( R.string.drawer_wiktionary) ) )
	    				searchAuthority = ProvaWebview.MODALITY_WIKTIONARY;	    			
	    			else
	    				if ( getDisplayedFragment().equals( getResources().getString( R.string.drawer_search) ) ) {
	    					// When search is already on display, it keeps the authority it was
	    					// last given.
	    					if ( fSearch != null ) searchAuthority = fSearch.getContestualSearchAuthority();
	    				}			
				
				// Connectivity overrides the derived authority. With no network everything goes
				// offline, or it stops when there is no offline wiki.
				if ( areWeConnected() == false ) {        				
					if (  hasoffline  == false ) { 
						Toast.makeText( getApplicationContext(),
	   						        "No network available and no offline wiki present",
	   						        Toast.LENGTH_LONG).show();
						return;
					}
					 searchAuthority = ProvaWebview.MODALITY_OFFLINE;
				} else {
					// Still -1 here means the displayed fragment matched none of the cases above,
					// for example the welcome screen.
					if ( searchAuthority == -1 ) searchAuthority = ProvaWebview.MODALITY_ONLINE;
				}
	
	    		// Insert the fragment by replacing any existing fragment     	
	    		FragmentManager fragmentManager = getSupportFragmentManager();
	            FragmentTransaction ft = fragmentManager.beginTransaction();		            
	            ft.replace(R.id.content_frame, fSearch );
	            ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
	            ft.commit();    	
	        	onDisplayName = getResources().getString( R.string.drawer_search );
	        	fSearch.setContestualSearchRequest( searchAuthority );         				
	    	}
		}	
    
	}
	
	/**
	 * Returns the index of the first drawer name equal to fragment, or -1 if none matches.
	 */
	private int getFragmentByName(String fragment) {		
		boolean found = false;
		int i = 0;
		String[] drawers = getResources().getStringArray(R.array.drawer_drawers);
		do{
			if ( drawers[i].equals( fragment ) ) { found = true; break; }
			i = i + 1;
		} while ( i < drawers.length );
		if ( found == false ) i = -1;
		return i;
	}	
	
    /** Swaps fragments in the main content view */
    private void selectItem(int position) {
    	
    	leftSelected = position;
    	
    	String frag = positionToFragment( position );
    	// Only the offline branch ever sets this to true. In the online, Wiktionary and Wikitravel
    	// branches it is always false when tested.
    	boolean asynchOnSlowmode = false;
    	
    	// get default shared preferences
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        
        boolean hasoffline = ( sp.getInt("hasoffline", 0) > 0 )? true : false;
    	
    	if ( frag.equals( getResources().getString( R.string.drawer_welcome ) ) ) {

			hideFakeActionBar();
			HideRightDrawer();

			if ( welcome == null ) welcome = new WelcomeActivity();
			
    		Log.d( TAG, "Position " + Integer.toString( position ) );
    		FragmentManager fragmentManager = getSupportFragmentManager();
            // commitAllowingStateLoss does not throw if the activity state has already been saved.
            // The other transactions here use commit.
            fragmentManager.beginTransaction().replace(R.id.content_frame, welcome ).commitAllowingStateLoss();
    		
            // Guards the mPlanetTitles lookup and the drawer updates to positions inside the
            // drawer array.
            if (position < getResources().getStringArray( R.array.drawer_drawers ).length ){
    		    // update selected item and title, then close the drawer    		
            	mLeftDrawer.setItemChecked( position + 1, true);
    		    setTitle(mPlanetTitles[position]);
    		    mDrawerLayout.closeDrawer(mLeftDrawer);
    		    setContestualRightDrawer( getResources().getString( R.string.drawer_welcome ) );
            }      
    		onDisplayName = frag;
    		
    	} else
	    
    	if ( frag.equals( getResources().getString( R.string.drawer_online ) ) ) {
    		
        	getSearchSuggestionHelper().setContestualSearchRequest( ProvaWebview.MODALITY_ONLINE );
    		
    		// Each content fragment is created once and reused on later selections. The modality
    		// is fixed when it is created.
    		if ( fOnline == null ) {
				if ( logs == true ) Log.d( TAG,  "initialize fOnline" );
				setInteractionWithApp(1);		
	    		fOnline = new ProvaWebview();
	    		// turbo_boost defaults to true, so the mobile view is used unless it is turned
	    		// off.
	    		if ( useMobileview() == true ) fOnline.setModality(ProvaWebview.MODALITY_ONLINE_MOBILEVIEW);
	    		else fOnline.setModality(ProvaWebview.MODALITY_ONLINE);
	    		
	            openFakeActionBar(true);
	    		
	            if ( asynchOnSlowmode == false ) {
	            	mLeftDrawer.setItemChecked( position + 1, true);
	            	setTitle(mPlanetTitles[position]);
	            	mDrawerLayout.closeDrawer(mLeftDrawer);  

	            	// The main-page handler is built only once and keeps the language and mobile
	            	// prefix from that moment.
	            	if ( _gotoOnline == null ) {            	
		                WikipediaUrlHandler wuh = new WikipediaUrlHandler();
		                wuh.setDomain( "wikipedia.org" );
		                wuh.setLanguage( getLanguage() );
		                wuh.setMobileprefix( getMobilePrefix( ));
		                wuh.setWAction( WikipediaUrlHandler.WAction.MAIN_PAGE );	         		                    
		                _gotoOnline = wuh;
	            	}
	            }   
			}
	            
            setupLanguageSpinner( null, null );
            
            if ( searchText != null ) {
	    		if ( searchText.length() > 0 ){
	    			// clear the search text
	    			hideFakeActionBar();
	    			searchText.setText( "" );
	    		}
	    	}  

    		// The transaction runs only when this fragment is not already displayed. Reselecting
    		// it then only refreshes the spinner and the search text.
    		if ( onDisplayName.equals( frag ) == false ) {		
	    		
	    		Log.d( TAG, "Position " + Integer.toString( position ) );
	    		Log.d( TAG, "Position " + Integer.toString( position ) );	    		
	    		
	    		FragmentManager fragmentManager = getSupportFragmentManager();
	            FragmentTransaction ft = fragmentManager.beginTransaction();		            
	            ft.replace(R.id.content_frame, fOnline );
	            ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
	            // The transaction is added to the back stack, so Back returns to the previous
	            // content fragment.
	            ft.addToBackStack( null );
	            ft.commit();        	 	          		   
	        	onDisplayName = frag; 
	        	ShowRightDrawer();  
	            if (position < getResources().getStringArray( R.array.drawer_drawers ).length ){
	    		    // update selected item and title, then close the drawer    		
	            	mLeftDrawer.setItemChecked( position + 1, true);
	    		    setTitle(mPlanetTitles[position]);
	    		    mDrawerLayout.closeDrawer(mLeftDrawer);  
	    		    setContestualRightDrawer( getResources().getString( R.string.drawer_online ) ) ;  
	            }       	
    		}            	            	
    		
    	} else 
    		
        if ( frag.equals( getResources().getString( R.string.drawer_offline ) )  ) {

        	getSearchSuggestionHelper().setContestualSearchRequest( ProvaWebview.MODALITY_OFFLINE );
        	
        	// When recoverOldDbs returns true, the purchase activity is launched instead of
        	// opening the offline wiki.
        	boolean upgradeActivity = recoverOldDbs(); 
        	
			if ( upgradeActivity == true ) {
				Log.d( TAG, "Position " + Integer.toString( position ) );
				launchPurchaseActivity();  
				
			} else {
				// no offline wiki present: offer the download options
				if ( hasoffline == false ){
					// This flag limits the call to once per activity instance on the no-offline
					// path, however often the item is picked.
					if ( StopInteractionTellafriend == false ) {
						setInteractionWithApp( 1 );
						StopInteractionTellafriend = true;
					}
					popupDownloadOptions();
				} else {				
				
		    		// On the first visit this branch only creates and configures fOffline and
		    		// connects to the database. The content frame is replaced only on a later
		    		// selection, when fOffline already exists.
		    		if ( fOffline == null ) {
		    			
		    			setInteractionWithApp(1);
		    			
		    			fOffline = new ProvaWebview();
		    			fOffline.setModality(ProvaWebview.MODALITY_OFFLINE);
		    			 
		    			openFakeActionBar(true);
		    			
			            setupLanguageSpinner( null , null );
			            
			    		if ( asynchOnSlowmode == false ) {
			    			mLeftDrawer.setItemChecked( position + 1, true);
			    			setTitle(mPlanetTitles[position]);
			    			mDrawerLayout.closeDrawer(mLeftDrawer);			   
			    		} 
			    		
		    			// A failed first connection is retried once before giving up.
		    			if ( offline_connected == false ) {
		    				offline_connected = connectToWikiDatabase();
		    				if ( offline_connected == false )
		    					offline_connected = connectToWikiDatabase();									
		    			}
		    			
			    		if ( offline_connected == true ) {
			    			
							Spinner languageSelector = (Spinner) findViewById( R.id.total_app_language_selector );
							TextView languageIndicator = ( TextView )findViewById( R.id.total_app_language_indicator );        
							languageIndicator.setText( offline_language );
							
							// offline_language may be null after a connection. In that case the
							// spinner is left as it is, and the generic fill runs at the end.
							if ( offline_language != null ) {								
									int languagePosition= getLanguagePositionInOfflineInSpinner( offline_language );
									languageSelector.setSelection( languagePosition );
									// Setting this makes the fillLanguageSpinner call at the end
									// of selectItem be skipped. The spinner selection made here is
									// kept.
									asynchOnSlowmode = true;
							}
						}		    				
		    				 		
		    		} else {
		    		
			    		if ( searchText != null ) {
				    		if ( searchText.length() > 0 ){
				    			// clear the search text
				    			this.hideFakeActionBar();
				    			searchText.setText( "" );
				    		}
				    	}
			    		
			    		if ( onDisplayName.equals( frag ) == false  ) {		
				    		
				    		Log.d( TAG, "Position " + Integer.toString( position ) );
				    		FragmentManager fragmentManager = getSupportFragmentManager();
				            FragmentTransaction ft = fragmentManager.beginTransaction();		            
				            ft.replace(R.id.content_frame, fOffline);
				            ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
				            ft.addToBackStack( null );
				            ft.commit();        	 	          		   
				        	onDisplayName = frag;     
				        	ShowRightDrawer();  		            
				            if (position < getResources().getStringArray( R.array.drawer_drawers ).length ){
				    		    // update selected item and title, then close the drawer    		
				            	mLeftDrawer.setItemChecked( position + 1, true);
				    		    setTitle(mPlanetTitles[position]);
				    		    mDrawerLayout.closeDrawer(mLeftDrawer); 
				    		    setContestualRightDrawer( getResources().getString( R.string.drawer_offline ) );
				            }       	
			    		}
		    		}
				}												
			}				
    		Log.d( TAG, "Position " + Integer.toString( position ) ); 		
    	
    	} else
        	
        if ( frag.equals( getResources().getString( R.string.drawer_maps ) ) ) {
        	    	
        	getSearchSuggestionHelper().setContestualSearchRequest( ProvaWebview.MODALITY_ONLINE );
        	
        	onDisplayName = frag;   
			if (position < getResources().getStringArray( R.array.drawer_drawers ).length ){
				setContestualRightDrawer( getResources().getString( R.string.drawer_maps ) );
			}	    		
    		Log.d( TAG, "Position " + Integer.toString( position ) );
    		
        } else 
        
		if ( frag.equals( getResources().getString( R.string.drawer_news ) ) ) {
			
			// News opens a separate activity, so onDisplayName and the content frame stay
			// unchanged.
			Intent news = new Intent( getApplicationContext(), start.class );
			startActivity( news );  
			mDrawerLayout.closeDrawer( mLeftDrawer );
			
		    Log.d( TAG, "Position " + Integer.toString( position ) );	   
		    
		} else
		
	    if ( frag.equals( getResources().getString( R.string.drawer_download_wikioffline ) ) ) {			    	
	    			
	    	getSearchSuggestionHelper().setContestualSearchRequest( ProvaWebview.MODALITY_ONLINE );
	    	
	    	boolean upgradeActivity = recoverOldDbs(); 
	    	
			if ( upgradeActivity == true ) {
				Log.d( TAG, "Position " + Integer.toString( position ) );
				launchPurchaseActivity();
			} else {
				popupDownloadOptions();
			}	    		    	

	    } else

	    if ( frag.equals( getResources().getString( R.string.drawer_random_article ) ) ) {
			
	    	Log.d( TAG, "Position " + Integer.toString( position ) );
	    	
	    } else 
	    	    
	    if ( frag.equals( getResources().getString( R.string.drawer_on_this_day ) ) ) {
	    	Log.d( TAG, "Position " + Integer.toString( position ) );
	    	
	    } else    
			
	    if ( frag.equals( getResources().getString( R.string.drawer_settings ) ) ) {		

	    	getSearchSuggestionHelper().setContestualSearchRequest( ProvaWebview.MODALITY_ONLINE );
			
			mDrawerLayout.closeDrawer(mLeftDrawer);
			setInteractionWithApp(1);
			
			Intent settingsActivity = new Intent( getBaseContext(),preferences.class );
			// Request code 15 identifies the result from the settings activity.
			startActivityForResult( settingsActivity, 15 );  
			
	    } else
	    	
	    if ( frag.equals( getResources().getString( R.string.drawer_wiktionary ) ) ) {	
	    	
	    	getSearchSuggestionHelper().setContestualSearchRequest( ProvaWebview.MODALITY_WIKTIONARY );
	    	
	    	if ( fWiktionary == null ) {
	    		
				if ( logs == true ) Log.d( TAG,  "initialize fWiktionary" );
				
				setInteractionWithApp(1);
				
				fWiktionary = new ProvaWebview(); 
	    		fWiktionary.setModality(ProvaWebview.MODALITY_WIKTIONARY);
	            openFakeActionBar(true);
	    		
	            if ( asynchOnSlowmode == false ) {	            
	            	mLeftDrawer.setItemChecked( position + 1, true);
	            	setTitle(mPlanetTitles[position]);
	            	mDrawerLayout.closeDrawer(mLeftDrawer);
	            }
	            
                WikipediaUrlHandler wuh = new WikipediaUrlHandler();
                wuh.setDomain( "wiktionary.org" );
                wuh.setLanguage( getLanguage() );
                wuh.setMobileprefix( getMobilePrefix( ));
                wuh.setWAction( WikipediaUrlHandler.WAction.MAIN_PAGE );	                                    
                _gotoWiktionary = wuh;
			}    	
	            
            setupLanguageSpinner( null, null );
            
            if ( searchText != null ) {
	    		if ( searchText.length() > 0 ){
	    			// clear the search text
	    			hideFakeActionBar();
	    			searchText.setText( "" );
	    		}
	    	}  
	    	
    		if ( onDisplayName.equals( frag ) == false ) {	

	    		Log.d( TAG, "Position " + Integer.toString( position ) );
	    		Log.d( TAG, "Position " + Integer.toString( position ) );
	    		FragmentManager fragmentManager = getSupportFragmentManager();
	            FragmentTransaction ft = fragmentManager.beginTransaction();		            
	            ft.replace(R.id.content_frame, fWiktionary);
	            ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
	            ft.addToBackStack( null );
	            ft.commit();        	 	          		   
	        	onDisplayName = frag; 
	        	ShowRightDrawer();  
	            if (position < getResources().getStringArray( R.array.drawer_drawers ).length ){
	    		    // update selected item and title, then close the drawer    		
	            	mLeftDrawer.setItemChecked( position + 1, true);
	    		    setTitle(mPlanetTitles[position]);
	    		    mDrawerLayout.closeDrawer(mLeftDrawer); 
	    		    setContestualRightDrawer( getResources().getString( R.string.drawer_wiktionary ) );
	            }      	  
    		}	    		   
    		
        } else 
		    
		    if ( frag.equals( getResources().getString( R.string.drawer_search ) ) ) {
		    	
		    	getSearchSuggestionHelper().setContestualSearchRequest( ProvaWebview.MODALITY_ONLINE );
		    	HideRightDrawer();
		    	// Only the one-argument overload is called, which does not swap the content frame.
		    	// The search fragment is shown by the two-argument overload.
		    	selectItemOutOfDrawer( frag );
				mLeftDrawer.setItemChecked( position + 1, true);
		   		setTitle(mPlanetTitles[position]);
		   		mDrawerLayout.closeDrawer(mLeftDrawer);
		    	onDisplayName = frag;
		    	
		    } else 
		    	
		    if ( frag.equals( getResources().getString( R.string.drawer_quit ) ) ) {	

				// Web caches are cleared only for fragments that were created, before the activity
				// finishes.
				if ( fOnline != null ) { fOnline.clearCache(); }
				if ( fOffline != null ) { fOffline.clearCache(); }
				if ( fWiktionary != null ) { fWiktionary.clearCache(); }
				finish();
		    } else
		    	

		    	if ( frag.equals( getResources().getString( R.string.drawer_wikitravel ) ) ) {	
		    		
		    		getSearchSuggestionHelper().setContestualSearchRequest( ProvaWebview.MODALITY_WIKITRAVEL );
		    		
		    		if ( fWikitravel == null ) {
		    			
						if ( logs == true ) Log.d( TAG,  "initialize fWiktionary" );
						
						setInteractionWithApp(1);
						
						fWikitravel = new ProvaWebview(); 
			    		fWikitravel.setModality(ProvaWebview.MODALITY_WIKITRAVEL);
			            openFakeActionBar(true);
			    		
			            if ( asynchOnSlowmode == false ) {	            
			            	mLeftDrawer.setItemChecked( position + 1, true);
			            	setTitle(mPlanetTitles[position]);
			            	mDrawerLayout.closeDrawer(mLeftDrawer);
			            }

		                WikipediaUrlHandler wuh = new WikipediaUrlHandler();
		                wuh.setDomain( "wikitravel.org" );
		                wuh.setLanguage( getLanguage() );
		                wuh.setMobileprefix( getMobilePrefix( ));
		                wuh.setWAction( WikipediaUrlHandler.WAction.MAIN_PAGE );	                                    
		                _gotoWikitravel = wuh;
					}    	
			            
		            setupLanguageSpinner( null, null );
		            
		            if ( searchText != null ) {
			    		if ( searchText.length() > 0 ){
			    			// clear the search text
			    			hideFakeActionBar();
			    			searchText.setText( "" );
			    		}
			    	}  
			    	
		    		if ( onDisplayName.equals( frag ) == false ) {	

			    		Log.d( TAG, "Position " + Integer.toString( position ) );
			    		Log.d( TAG, "Position " + Integer.toString( position ) );
			    		FragmentManager fragmentManager = getSupportFragmentManager();
			            FragmentTransaction ft = fragmentManager.beginTransaction();		            
			            ft.replace(R.id.content_frame, fWikitravel);
			            ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
			            ft.addToBackStack( null );
			            ft.commit();        	 	          		   
			        	onDisplayName = frag;  
			        	ShowRightDrawer();  	
			        	
			            if (position < getResources().getStringArray( R.array.drawer_drawers ).length ){
			    		    // update selected item and title, then close the drawer    		
			            	mLeftDrawer.setItemChecked( position + 1, true);
			    		    setTitle(mPlanetTitles[position]);
			    		    mDrawerLayout.closeDrawer(mLeftDrawer); 
			    		    setContestualRightDrawer( getResources().getString( R.string.drawer_wikitravel ) );
			            }      	  
		    		}	    		   
		  		} else 
		    
    	if ( frag.equals( getResources().getString( R.string.drawer_search ) ) ) {
    	} 
		    
		// onDisplay records the drawer position even for items that do not change the displayed
		// fragment, such as News or Settings.
		onDisplay = position;
		// Exceptions from filling the spinner are caught, so a failure there does not stop the
		// drawer selection.
		if ( asynchOnSlowmode == false )  try {	fillLanguageSpinner( onDisplayName ); } catch (Exception e) { e.printStackTrace(); } 

    }

	/**
	 * Reads turbo_boost from the default preferences. It is true when the preference has never
	 * been set.
	 */
	public boolean useMobileview() {
        return PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext()).getBoolean(
                        "turbo_boost", true);
	}
}
