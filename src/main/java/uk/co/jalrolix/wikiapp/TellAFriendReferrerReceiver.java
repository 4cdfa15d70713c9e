/*
 * Handles an install-referrer broadcast: the "referrer" extra is URL-decoded as UTF-8, its
 * utm_campaign value picks an action, and its utm_term value is passed on as a gclid. The
 * tellafriend and jounce campaigns call tellafriendCampaign and jounceCampaign, which save
 * referral state in the default shared preferences and start TellAFriendService to report it in
 * the background. The pro and pro_email campaigns set unlockapp to 1. Each recognised campaign and
 * each gclid is also sent as an analytics event through trackEvent.
 */
package uk.co.jalrolix.wikiapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.jalrolix.wikiapp.offline.TellAFriendService;

public class TellAFriendReferrerReceiver extends BroadcastReceiver {
    private boolean logs = true;
    private String TAG = "TellAFriendReferrerReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (logs) Log.d(TAG,"referrer receiver");
        if (extras != null) {
        	if (logs) Log.d(TAG,"extras != null");
            if (extras.containsKey("referrer")) {
            	if (logs) Log.d(TAG,"referrer received");
            	
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor edit = sp.edit();
                String referrerString = extras.getString("referrer");
                if (logs) Log.d(TAG,"referrer: " + referrerString);

                try {
                    String dec = URLDecoder.decode(referrerString, "utf-8");
                    if (logs) Log.d(TAG,"dec: " + dec);

    				// The capture group is greedy, so it takes everything after the last
    				// "utm_campaign=" up to the end of the string; "utm_source=x&utm_campaign=pro"
    				// yields "pro", but "utm_campaign=pro&utm_term=y" yields "pro&utm_term=y",
    				// which equals none of the names below.
    				Pattern campaign = Pattern.compile(".*utm_campaign=(.*).*");
    				Matcher mcamp = campaign.matcher(dec);
    				// The leading ".*" makes the first find consume the whole rest of the input,
    				// so this loop body runs at most once.
    				while (mcamp.find()) {
    					// The pattern has one group, so this is group 1, the campaign value.
    					String camp = mcamp.group(mcamp.groupCount());
    					if (camp.equals("tellafriend")) {
    						tellafriendCampaign(dec, context);

    						trackEvent(context, "utm_campaign", "tellafriend", "",0l);
    					}
    					else if (camp.equals("jounce")) {
    						jounceCampaign(dec, context);

    						trackEvent(context, "utm_campaign", "jounce", "",0l);
    					}
    					else if (camp.equals("free")) {
    						trackEvent(context, "utm_campaign", "free", "",0l);
    					}
    					else if (camp.equals("pro")) {
                            edit.putInt("unlockapp", 1);
                            edit.commit();
    						trackEvent(context, "utm_campaign", "pro", "",0l);
    					}
    					else if (camp.equals("pro_email")) {
                            edit.putInt("unlockapp", 1);
                            edit.commit();
    						trackEvent(context, "utm_campaign", "pro_email", "",0l);
    					}
    					else if (camp.equals("free_email")) {
    						trackEvent(context, "utm_campaign", "free_email", "",0l);
    					}
    					
    				}
    				
    				// the gclid is carried in the utm_term parameter of the referrer
    				Pattern gclidcampaign = Pattern.compile(".utm_term=([^&]+)");
    				// The leading "." needs one character before utm_term, so a referrer that
    				// starts with "utm_term=" yields no gclid.
    				Matcher gcamp = gclidcampaign.matcher(dec);
    				while (gcamp.find()) {
    					// Runs over group 0 and group 1 and keeps only the one without "utm_term";
    					// for "a&utm_term=xyz&b", group 0 is "&utm_term=xyz" and is skipped, while
    					// group 1, "xyz", is reported.
    					for (int i=0;i<gcamp.groupCount()+1;i++) {
    			    		if (!gcamp.group(i).contains("utm_term")) {
    			    			String gclid=gcamp.group(i);
    			    			// report to server!
    			    			Intent i1 = new Intent(context,
    			    					GclidReportIntentService.class);
    			    			i1.putExtra("gclid", gclid);
    			    			context.startService(i1);
    							trackEvent(context, "utm_term", "gclid_"+gclid, "",0l);

    			    			
    			    		}
    					}
    				}

                } catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}

            }
        }
    }

    /**
     * Marks the referral as already reported, with userId "0" and one friend, then asks
     * TellAFriendService to send it with the jounce flag.
     */
    public void jounceCampaign(String dec, Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
		edit.putString("userId", "0");
		edit.putInt("numfriends", 1);		
        edit.putBoolean("referral_reported", true);

        edit.commit();
		
		// send in the background
		Intent rr = new Intent(context, TellAFriendService.class);
		rr.putExtra("userId", "0");
		rr.putExtra("jounce", true);		
		context.startService(rr);   				
	}

	public void tellafriendCampaign(String dec, Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();

		// Takes the digits after the last "utm_source=id"; for
		// "utm_source=id42&utm_campaign=tellafriend" the user id is "42".
		Pattern p = Pattern.compile(".*utm_source=id([0-9]+).*");
        Matcher m = p.matcher(dec);
        if (logs) Log.d(TAG, "groupCount " + Integer.toString(m.groupCount()));
        // As in onReceive, the leading ".*" lets find succeed at most once, so at most one id is
        // saved and one service start is made.
        while (m.find()) {
        	String userid=m.group(m.groupCount());
        	if (logs) Log.d(TAG, "userid " + userid);
			edit.putString("referring_userid", userid);
			// Saved as false so that the report still counts as pending until the service handles
			// it.
			edit.putBoolean("referral_reported", false);

			edit.commit();
			
			// send in the background
			Intent rr = new Intent(context, TellAFriendService.class);
			rr.putExtra("referral_reported", false);
			rr.putExtra("referring_userid", userid);			
			context.startService(rr);   				
        }
        // matches() resets the matcher and re-tests the whole string; the loop stops before
        // groupCount, so only group 0 is logged.
        if (m.matches()) {
                for (int i = 0 ; i < m.groupCount() ; i++) {
                        if (logs) Log.d(TAG, "match group " + m.group(i));
                        if(logs) Log.d(TAG, dec.substring(m.start(i), m.end(i)));
                }
        } else {
                if (logs) Log.d(TAG, "doesn't match!!!");
        }

	}
    /**
     * If the tracker throws IllegalStateException, the shared EasyTracker is given this receiver's
     * context and the event is sent once more; a second failure is not caught.
     */
    private void trackEvent(Context context, String category, String action, String label, Long value) {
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
			EasyTracker.getInstance().setContext(context);

			Tracker myTracker = EasyTracker.getTracker();

			myTracker.trackEvent(
				category,
				action,
				label,
				value);

		}

	}

}
