/*
 * Shows one newspaper in a ViewPager of WebViewFragment pages. Page 0 loads the URL of the row
 * passed as "_id"; article clicks reported by a fragment through OnArticleClick create page 1 or
 * reuse it. getNewsData loads the row's url, non-mobile url, name and mobile flag once, and
 * fragments read that list through the OnInteractionNeeded callback. Innewurl counts links opened
 * while page 1 is showing, so Back first steps back through page 1's WebView history and then
 * returns to page 0. Unless the app is unlocked, an interstitial ad is loaded at creation and
 * shown when a fragment asks for it.
 */
package uk.co.jalrolix.wikiapp.news;

import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import uk.co.jalrolix.wikiapp.R;

public class News_ViewPager extends FragmentActivity implements  WebViewFragment.OnInteractionNeeded, ViewPager.OnPageChangeListener{

	private boolean logs=true;
	
	ViewPager pager;
	NewsAdapter adapter;
	private NewsDbAdapter Newsdb;
	private ArrayList<String> newsdata;
	/**
	 * Static so the static NewsAdapter can commit fragment removals in removePage.
	 */
	static FragmentManager Fm;
Long id_news;
private boolean ads=false;

private InterstitialAd interstitial;
	
	private boolean _iAdReady=false;
	
	/**
	 * Number of URLs loaded into page 1 while it was already the current page; onKeyDown uses it
	 * to limit how far Back walks the WebView history.
	 */
	int Innewurl =0;
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//to not show the title bar
		setContentView(R.layout.news_tabs_pager);
		Fm=getSupportFragmentManager();
		Newsdb = new NewsDbAdapter(getApplication());
		// Locate ViewPager in xml
		pager = (ViewPager) findViewById(R.id.pager);
		// Keeps both pages' fragments alive when off screen, so page 1 keeps its history while the
		// user is on page 0.
		pager.setOffscreenPageLimit(2);//to hold the page after you left it
		pager.setOnPageChangeListener(this);

		if (getIntent()!=null&&getIntent().hasExtra("_id")){
            id_news = getIntent().getLongExtra("_id", 0);
            newsdata =getNewsData(id_news);
		}

		// Bind adapter to viewpager
		adapter = new NewsAdapter(Fm,newsdata.get(0));
		pager.setAdapter(adapter);
		
		if (!isPro()){
	        // Create the interstitial.
	        interstitial = new InterstitialAd(this);
	        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

	        // Create ad request.
	        AdRequest adRequest = new AdRequest.Builder().build();

	        // Begin loading your interstitial.
	        interstitial.loadAd(adRequest);
			
			// Prepare an Interstitial Ad Listener
	        interstitial.setAdListener(new AdListener() {
	            @Override
	            public void onAdLoaded() {
	            	// Read through isAdReady and cleared by showInterstitialAd, so one loaded ad
	            	// is shown at most once.
	            	_iAdReady=true;
	            }

	            @Override
	            public void onAdFailedToLoad(int error) {
	            	Log.d("News_ViewPager", "AD Error not received");
	            	
	            	_iAdReady=false;
	            }
	        });
		}

	}

	public boolean isPro() {
		//the Pro version does not have ads
		boolean ispro=false;
		// A stored "unlockapp" value above 0 means unlocked; the default 0 means ads are shown.
		Integer unlock= PreferenceManager
	            .getDefaultSharedPreferences(this).getInt("unlockapp",0);
		if (unlock>0){ispro=true;}
		return ispro;
	}
	/**
	 * Pages are kept in its own list and getItem returns those fragments directly. The
	 * one-argument constructor leaves the list null until importList supplies one.
	 */
	public static class NewsAdapter extends FragmentPagerAdapter {
    	private ArrayList<Fragment> pages;

		public NewsAdapter(FragmentManager fm,String url) {
			super(fm);
			initPages(url);
		}
		public NewsAdapter(FragmentManager fm) {
			super(fm);
		}

	       private void initPages(String url) {
					pages = new ArrayList<Fragment>();
				  addPage(url);
				}
		public void addPage(String url){
			pages.add(WebViewFragment.newInstance(url));
		}
		/**
		 * Always removes index 1, so it needs at least two pages.
		 */
		public void removePage(){
			Fragment fragment = pages.get(1);
			Fm.beginTransaction().remove(fragment).commit();
			pages.remove(1);
			this.notifyDataSetChanged();
		}
		@Override
		public Fragment getItem(int position) {
			return pages.get(position);
		}
		@Override
		public int getCount() {
			return pages.size();
		}
		public ArrayList<Fragment> getPageList(){return pages;}
		public void importList(ArrayList<Fragment> savedFragments) {
			this.pages =savedFragments;
		}
	}
	

	/**
	 * The first click adds page 1, collapses its button container to height 0 and moves to it.
	 * Later clicks reuse page 1 and load the new URL into it.
	 */
	public void addPage(String url){
		if (adapter.getCount() == 1) {
			adapter.addPage(url);
			adapter.notifyDataSetChanged();

			//hide the refresh button as we have page 2
			LinearLayout ll = (LinearLayout) ((WebViewFragment) adapter
					.getItem(1)).getView().findViewById(R.id.button);
			android.view.ViewGroup.LayoutParams buttonparams = ll
					.getLayoutParams();
			buttonparams.height = 0;
			pager.setCurrentItem(pager.getCurrentItem() + 1);//we are in the page 0 so move on to the second one


		} else if (adapter.getCount() > 1) {
			WebViewFragment web2 = (WebViewFragment) adapter.getItem(1);
			
			// Only counted when page 1 is already showing, so Back can return to the previous
			// article; a link from page 0 starts a fresh count.
			if (pager.getCurrentItem() ==1 ){Innewurl++;}
			pager.setCurrentItem(1);
	     	web2.updateUrl(url);
		}
	}
	
	/**
	 * Returns [url, urlnomob, name, mobile as text such as "0"], or null when the id is null or no
	 * row matches. If the adapter throws IllegalStateException, it opens the database and retries
	 * once.
	 */
	private ArrayList<String> getNewsData(Long id) {
		ArrayList<String> retval = null;
		if (id != null) {
			Cursor e = null;
			try{e = Newsdb.fetchNews(id);}
			catch (IllegalStateException e1) {
				e1.printStackTrace();
				Newsdb.open();
				e = Newsdb.fetchNews(id);
			}
				if (e != null && e.moveToFirst()) {
                    Integer mobileint=e.getInt(e.getColumnIndexOrThrow("mobile"));
                    String url =e.getString(e.getColumnIndexOrThrow("url"));
                    String urlnotmobile =e.getString(e.getColumnIndexOrThrow("urlnomob"));
					String name = e.getString(e.getColumnIndexOrThrow("name"));

                    retval = new ArrayList<>();
                    retval.add(url);
                    retval.add(urlnotmobile);
                    retval.add(name);
                    retval.add(String.valueOf(mobileint));
				}
				if (e != null) {
					e.close();
				}
		}
		return retval;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		try {
			Newsdb.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	  @Override
	  public boolean onKeyDown(int keyCode,KeyEvent event) {
	      boolean consumed=false;
	      if (keyCode == KeyEvent.KEYCODE_BACK) {
	          if (pager.getCurrentItem()==0){
	            this.finish();
	          }
	          if (pager.getCurrentItem()==1){//go back within the web view of the page
	              WebViewFragment web2 = (WebViewFragment) adapter.getItem(1);

	              // Example: on page 1 showing article A, tapping link B sets Innewurl to 1; Back
	              // returns to A and resets it to 0; the next Back shows page 0.
	              if (web2.wv.canGoBack()&&Innewurl>0){
	                web2.wv.goBack();
	                Innewurl--;
	                }
	              else{
	                  pager.setCurrentItem(0);
	              		}
	              }
	          // consumed is never set, so false is returned for every Back press.
	          return consumed;
	      }
	      else {
	          return super.onKeyDown(keyCode, event);
	      	}
	  }

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
				// Recreates and opens the database adapter only if it is missing; an existing one
				// is kept as it is.
				if (Newsdb==null){
					Newsdb = new NewsDbAdapter(
							getApplicationContext());
					Newsdb.open();
				}
		super.onResume();
		
	}

	public void trackEvent(String category, String action, String label, Long value) {
	}

	//the context is set again when EasyTracker is not available
	public void trackView(String label) {
		try {
			Tracker easyTracker = EasyTracker.getTracker();
			easyTracker.trackView(label);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			// Gives the tracker the application context, then retries the view once.
			EasyTracker.getInstance().setContext(getApplicationContext());
			Tracker easyTracker = EasyTracker.getTracker();
			easyTracker.trackView(label);
		}
	}
	
	@Override
	public void OnArticleClick(String url) {
		addPage(url);
	}
	

	@Override
	public ArrayList<String> getNewsData() {
		return this.newsdata;
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int item) {
		// Going back to page 0 restarts the count, so history from earlier page 1 visits is never
		// stepped through.
		if (item==0){Innewurl=0;}
	}

	@Override
	public boolean isAdReady() {
		return _iAdReady;
	}

	@Override
	public void cacheInterstitalAd() {
	}
	

	@Override
	public void showInterstitialAd() {
		if (!isPro() && _iAdReady) {

			this.trackView("interstitial news");
			
			// The flag is cleared before the isLoaded check, so even an ad that is not loaded uses
			// up this readiness until onAdLoaded sets it again.
			_iAdReady = false;

	        if (interstitial.isLoaded()) {
	            interstitial.show();
	        }
	        Log.d("News_ViewPager", "AD shown");
		}
	}

	

}
