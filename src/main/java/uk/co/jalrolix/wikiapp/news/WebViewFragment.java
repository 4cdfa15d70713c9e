/*
 * Shows one news page in a WebView that starts at the URL given to newInstance, and a toggle
 * switches between two URLs from the host's getNewsData list. The host activity must implement
 * OnInteractionNeeded: onAttach casts it, and onCreateView, the toggle and the link handler all
 * call it. SwAWebClient catches each link tap, then either passes it to the host or loads it in
 * place, and it shows an interstitial ad every time. Page state is written to savedState when the
 * view is destroyed and read back on the next onCreateView, and setRetainInstance keeps that field
 * alive.
 */
package uk.co.jalrolix.wikiapp.news;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;

import uk.co.jalrolix.wikiapp.R;

public class WebViewFragment extends Fragment{

	public ProgressBar pd;
	public String url;
	

public WebView wv;
/**
 * Holds WebView state from onDestroyView until the next onCreateView; null means url is loaded
 * fresh.
 */
private Bundle savedState = null;
/**
 * Becomes true once any page reports a title; after that, link taps go to the host unless
 * notInNewTab is set.
 */
Boolean titlereceived = false;
/**
 * One-shot flag: when true, the next intercepted URL loads in this WebView instead of going to the
 * host, and the flag resets to false.
 */
Boolean notInNewTab = false;

private boolean isAdReady = false;
int scale;

 String title = null;
 String urlmobile = null;
 String urldesktop = null;
 
 ArrayList<String> newsdataweb;
	   /**
	    * Callback interface that all activities containing this fragment must
	    * implement. This mechanism allows activities to be notified of item
	    * selections.
	    */
	    OnInteractionNeeded interactionListener;
	   
	   /**
	    * getNewsData must return at least four entries, since the toggle reads indexes 0, 1 and 3.
	    */
	   public interface OnInteractionNeeded {
	        public void OnArticleClick(String idelement);
	        public ArrayList<String> getNewsData();
	        public void cacheInterstitalAd();
			public boolean isAdReady();
			public void showInterstitialAd();
	    }

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.news_webview, container, false);
		wv = (WebView) v.findViewById(R.id.wv1);
		pd = (ProgressBar) v.findViewById(R.id.progressbar_default);
		ToggleButton switchmd = (ToggleButton) v.findViewById(R.id.switchmd);
		
		switchmd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	// Fetched on each toggle, so the URLs follow whatever the host holds at that
		    	// moment.
		    	ArrayList<String> data = interactionListener.getNewsData();
		    
		        if (isChecked) {
		        	 // Index 1 is used only when it is non-null and non-empty, index 3 equals "1",
		        	 // and it differs from index 0; otherwise the toggle is switched back off.
		        	 if (data.get(1)!= null && data.get(3).equals("1")&& 
			        	        !data.get(1).isEmpty()&& !data.get(1).equals(data.get(0))) {
			        	        notInNewTab = true;
			        	        // A scale of 1 percent is the smallest positive value, so the
			        	        // desktop page opens fully zoomed out.
			        	        wv.setInitialScale(1);
			        	       wv.getSettings().setUserAgentString("Mozilla/5.0 (Windows; U; Windows NT 6.1; pl; rv:1.9.2.3) Gecko/20100401 Firefox/3.6.3");
			        	        wv.loadUrl(data.get(1));
			        	        
			        	      }
			        	        else {
	    	        	        	Impossible2Show();
	    	        	        	// Unchecking calls this listener again with isChecked false,
	    	        	        	// which reloads index 0 with the mobile settings.
	    	        	        	buttonView.setChecked(false);
	    	        	        	
	    	        	        }
		        } else {
		        	// Set so that the first link intercepted after this load stays in this
		        	// WebView.
		        	notInNewTab = true;
		        	wv.setInitialScale(scale);
		        	 wv.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 0.5; en-us) AppleWebKit/522+ (KHTML, like Gecko) Safari/419.3");
		        	wv.loadUrl(data.get(0));
		        	
		        }
		    }
		});


		// The zoom is 100 percent times the density, rounded; for example, a density of 1.5 gives
		// 150.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float pixels = 100 * dm.density;
		scale = (int) Math.round(pixels);
		wv.setInitialScale(scale);
		wv.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 0.5; en-us) AppleWebKit/522+ (KHTML, like Gecko) Safari/419.3");
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setSavePassword(false);
		wv.getSettings().setSaveFormData(true);
		wv.getSettings().setAllowFileAccess(true);
		wv.getSettings().setDefaultTextEncodingName("ISO-8859-1");

		wv.setWebViewClient(new SwAWebClient());
		wv.setWebChromeClient(new WebChromeClient() {

			public void onReceivedTitle(WebView view, String title) {
				titlereceived = true;
				super.onReceivedTitle(view, title);
			}

			// Shows the bar while loading; at 100 it resets the bar to 0 and hides it, so the next
			// load starts from empty.
			public void onProgressChanged(WebView view, int progress) {
				if (progress < 100 && pd.getVisibility() == View.INVISIBLE) {
					pd.setVisibility(View.VISIBLE);
				}
				pd.setProgress(progress);
				if (progress == 100) {
					pd.setProgress(0);
					pd.setVisibility(View.INVISIBLE);
				}
			}
		});

		// A restored bundle is used once and then cleared, so a later recreation with no new save
		// loads url.
		if (savedState != null) {
			wv.restoreState(savedState);
			savedState = null;
		} else {
			wv.loadUrl(url);
		}
		
		
		CookieManager.getInstance().setAcceptCookie(true);
		
		// interactionListener is already set here because onAttach runs before the view is
		// created.
		interactionListener.cacheInterstitalAd();
		
		return v;

	}
	


	private class SwAWebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// The link goes to the host's OnArticleClick only after a title has arrived and no
			// in-place load is pending.
			if (titlereceived && !notInNewTab) {
				interactionListener.OnArticleClick(url);
				
			} else {
				view.loadUrl(url);
				notInNewTab = false;

			}
			// Runs on every intercepted link, whichever branch was taken.
			interactionListener.showInterstitialAd();

			// Returning true stops the WebView from loading the URL itself; any loading happens in
			// the branches above.
			return true;
		}

	}

	/**
	 * Does nothing until onCreateView has assigned wv.
	 */
	public void updateUrl(String url) {
		//this is the method we'll call to update the webview
		if (wv != null) { wv.loadUrl(url);}
	}

	/**
	 * Stores the URL on the instance; onCreateView loads it when no saved state is present.
	 */
	public static Fragment newInstance(String breed) {
		WebViewFragment f = new WebViewFragment();

		f.url = breed;
		return f;
	}



	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onDestroyView() {
		Log.e("ProvaWebview", "DestroyView webview won't be available");
		// Saves the page state into a fresh bundle before the WebView is torn down, so the next
		// onCreateView can restore it.
		savedState = new Bundle();
        wv.saveState(savedState);
		super.onDestroyView();
	}

	// get language firslaunch
	private String getLangIso() {

		// Returns the "lang" preference, or an empty string if it was never set.
		SharedPreferences prefsnull = PreferenceManager
				.getDefaultSharedPreferences(getActivity()
						.getApplicationContext());
		final String getLang = prefsnull.getString("lang", "");

		return (getLang);

	}
	
	/**
	 * The bundle is applied on the next onCreateView, in place of loading url.
	 */
	public void restoreWebviewState(Bundle s) {
		this.savedState = s;
	}
	
	/**
	 * Needs onCreateView to have run first, because wv is only assigned there.
	 */
	public Bundle saveWebviewState() {
		Bundle s = new Bundle();
		wv.saveState(s);
		return s;
	}
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Keeps this instance across configuration changes, so url, savedState and the other
		// fields survive the activity being recreated.
		this.setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}



	public void setNewsData(ArrayList<String> newsdata) {
	newsdataweb = newsdata;
		
	}



	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	
		super.onViewCreated(view, savedInstanceState);
	}




	


	@Override
	public void onAttach(Activity activity) {
		
		  super.onAttach(activity);
		  try {
			// Keeping a reference to the invoker.
			  interactionListener = (OnInteractionNeeded) activity;
			} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
				+ " must implement OnInteractionNeeded");
			}
		}




	  @Override
	  public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    
	  }
	  
	    
	  /**
	   * Shown when index 1 fails the toggle's checks.
	   */
	  private void Impossible2Show() {
	  	Toast.makeText(getActivity(), "impossible to show desktop mode for this newspaper", Toast.LENGTH_SHORT).show(); 
	  	}
	
}
