/*
 * A welcome screen for the app without the paid version that offers three buttons: close just
 * finishes, purchase records a view and opens the store listing of the paid app, and skip stores
 * rememberjar as 0 in the default shared preferences before finishing. Screen views go to
 * analytics through trackView, and onStart and onStop report the activity's start and stop to
 * EasyTracker.
 */
package uk.co.jalrolix.wikiapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class Welcome_nogold extends Activity {
	
	Activity welcome = this;
	private Context PCContext = this;

	private Button skip, purchase, close;

	
	SharedPreferences prefs;

	String TAG = "Tagemi";

	GoogleAnalytics myInstance;
	public Tracker myTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before setContentView so the "/WelcomeNoGold" view is recorded even when the layout
		// fails to load.
		myInstance = GoogleAnalytics.getInstance(PCContext.getApplicationContext());
		trackView("/WelcomeNoGold");		

		setContentView(R.layout.welcome_nogold);
	
    prefs = PreferenceManager
            .getDefaultSharedPreferences(welcome);		

		close = (Button) findViewById(R.id.closebutt);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				welcome.finish();

			}
		});

		purchase = (Button) findViewById(R.id.purchasebutt);
		purchase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    trackView("/clicked_BUYPRO");
	            // startActivity throws when no installed app handles the market link; the error is
	            // caught and the screen stays open.
	            try {
	                Intent intent = new Intent(Intent.ACTION_VIEW);
	                intent.setData(Uri.parse("market://details?id=uk.co.wikiapps.wikipro&feature=search_result"));
	                startActivity(intent);
	                welcome.finish();		                
	            } catch (Exception e) {
	                e.printStackTrace();
	            }			

			}
		});
		
		// Skip differs from close only in writing rememberjar = 0, committed before finishing, so
		// that value is always stored before the screen closes.
		skip = (Button) findViewById(R.id.skip);
		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("rememberjar", 0);
				editor.commit();
				welcome.finish();
			}
		});
		

	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// The back key closes the screen directly and is reported as handled; any other key goes
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
    public void onStart()
    {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }
	
	@Override
    public void onStop()
    {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
	
	
    /**
     * Same retry as trackView: if the tracker is not ready, the shared EasyTracker is given this
     * context and the call is made once more.
     */
    private void trackEvent(String category, String action, String label, Long value) {
		try {
			Tracker myTracker = EasyTracker.getTracker();

			myTracker.trackEvent(
				category,
				action,
				label,
				value);

		} catch (final java.lang.IllegalStateException stateException) {
			// tracker not ready yet: give it a context and try again
			stateException.printStackTrace();
			EasyTracker.getInstance().setContext(PCContext);

			Tracker myTracker = EasyTracker.getTracker();

			myTracker.trackEvent(
				category,
				action,
				label,
				value);

		}

	}

	/**
	 * Records a screen view label; if this throws IllegalStateException, the tracker is given this
	 * activity's context and the call is tried once more, and a second failure is not caught.
	 */
	private void trackView(String label) {
		try {
			Tracker myTracker = EasyTracker.getTracker();
			myTracker.trackView(label);
		} catch (final java.lang.IllegalStateException stateException) {
			stateException.printStackTrace();
			EasyTracker.getInstance().setContext(PCContext);
			Tracker myTracker = EasyTracker.getTracker();
			myTracker.trackView(label);
		}
	}

}
