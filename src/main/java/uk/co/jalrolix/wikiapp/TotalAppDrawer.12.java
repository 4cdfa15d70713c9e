package uk.co.jalrolix.wikiapp;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import java.util.Comparator;
import uk.co.jalrolix.wikiapp.geo.GeoWiki;
import uk.co.jalrolix.wikiapp.news.start;
import uk.co.jalrolix.wikiapp.offline.WikiInternalDbHandler;

@SuppressLint("NewApi")
public class TotalAppDrawer extends FragmentActivity implements
		WelcomeActivity.OnInteractionNeeded, SearchSuggestionFragment.OnSuggestionClickedListener,
		 ProvaWebview.OnInteractionNeeded, SharedPreferences.OnSharedPreferenceChangeListener,
		LeftDrawerFragment.OnInteractionNeeded{
	private String TAG = "TotalAppDrawer";
	private WikiInternalDbHandler wdbh;
	public static int LAUNCH_NEWS=132;


	/**
	 * Position 1 is the search row and is handled here. Every other position is shifted down by
	 * one before selectItem, so selectItem indexes do not match drawer rows.
	 */
	@Override
	public void selectLeftDrawerItemFromFragment(int position) {
		if(logs) Log.d(TAG, "setItem Left Drawer " +Integer.toString(position));
		if (position == 1) {
			// Choosing search while it is already on display only closes the drawer, so the search
			// bar is never opened twice.
			if (onDisplayName.equals(getResources().getString(
					R.string.drawer_search))) {
				mDrawerLayout.closeDrawer(mLeftDrawer);

			} else {
				openFakeActionBar(true);
				mLeftDrawer.setItemChecked(position, true);
				setTitle(mPlanetTitles[position]);
				mDrawerLayout.closeDrawer(mLeftDrawer);

				// Set last, so rows redrawn after this call highlight search.
				onDisplayName = getResources().getString(
						R.string.drawer_search);

			}
		} else {
			selectItem(position - 1);
		}
		
	}

	@Override
	public WikiInternalDbHandler getWikiInternalDbHandler() {
		return wdbh;
	}

	@Override
	public String getHighligthedRow() {
		return leftAdapter.getHighlightedRow();
	}

	private String[] mPlanetTitles;
	private DrawerLayout mDrawerLayout;
	private ListView mLeftDrawer;
	private LeftDrawerAdapter leftAdapter;

	/**
	 * Starts empty, so no drawer row is highlighted until a section has been chosen.
	 */
	private String onDisplayName = "";

	/**
	 * Mirrors selectLeftDrawerItemFromFragment, so a change to the position mapping must be made
	 * in both places.
	 */
	private class LeftDrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {

			
			if (position == 1) {
				if (onDisplayName.equals(getResources().getString(
						R.string.drawer_search))) {
					mDrawerLayout.closeDrawer(mLeftDrawer);

				} else {
					openFakeActionBar(true);
					mLeftDrawer.setItemChecked(position, true);
					setTitle(mPlanetTitles[position]);

					mDrawerLayout.closeDrawer(mLeftDrawer);

					onDisplayName = getResources().getString(
							R.string.drawer_search);

				}
			} else {
				
				selectItem(position - 1);

			}

		}
	}

	/**
	 * Unlike the left drawer, positions are passed unshifted.
	 */
	private class RightDrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			selectRightItem(position);

		}
	}

	public class LeftDrawerAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final String[] values;
		private final int ViewResourceId;
		/**
		 * Assigned only while a matching row is drawn, never cleared. It stays null until then and
		 * keeps the last section drawn.
		 */
		private String highlighted;

		public LeftDrawerAdapter(Context context, int ViewRes, String[] values) {
			super(context, ViewRes, values);
			ViewResourceId = ViewRes;
			this.context = context;
			this.values = values;
		}

		public String getHighlightedRow() {
			return highlighted;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(ViewResourceId, parent, false);
			TextView textView = (TextView) rowView.findViewById(R.id.textarow);
			ImageView imageView = (ImageView) rowView
					.findViewById(R.id.imagerow);
			ImageView selectrow = (ImageView) rowView
					.findViewById(R.id.selectrow);
			textView.setText(values[position]);

			// pick the row icon and highlight the section on display
			String s = values[position];
			if (s.equals(getResources().getString(R.string.drawer_search))) {
				imageView.setImageResource(R.drawable.search);
				if (onDisplayName.equals(getResources().getString(
						R.string.drawer_search))) {
					selectrow.setBackgroundColor(getResources().getColor(
							R.color.blue));
					highlighted = getResources().getString(
							R.string.drawer_search);
				}
			}
			if (s.equals(getResources().getString(R.string.drawer_welcome))) {
				imageView.setImageResource(R.drawable.home);
				if (onDisplayName.equals(getResources().getString(
						R.string.drawer_welcome))) {
					selectrow.setBackgroundColor(getResources().getColor(
							R.color.blue));
					highlighted = getResources().getString(
							R.string.drawer_welcome);
				}
			}
			if (s.equals(getResources().getString(R.string.drawer_online))) {
				imageView.setImageResource(R.drawable.online);
				if (onDisplayName.equals(getResources().getString(
						R.string.drawer_online))) {
					selectrow.setBackgroundColor(getResources().getColor(
							R.color.blue));
					highlighted = getResources().getString(
							R.string.drawer_online);
				}
			}
			if (s.equals(getResources().getString(R.string.drawer_offline))) {
				imageView.setImageResource(R.drawable.offline);
				if (onDisplayName.equals(getResources().getString(
						R.string.drawer_offline))) {
					selectrow.setBackgroundColor(getResources().getColor(
							R.color.blue));
					highlighted = getResources().getString(
							R.string.drawer_offline);
				}
			}
			if (s.equals(getResources().getString(R.string.drawer_wiktionary))) {
				imageView.setImageResource(R.drawable.wiktionary);
				if (onDisplayName.equals(getResources().getString(
						R.string.drawer_wiktionary))) {
					selectrow.setBackgroundColor(getResources().getColor(
							R.color.blue));
					highlighted = getResources().getString(
							R.string.drawer_wiktionary);
				}
			}
			if (s.equals(getResources().getString(R.string.drawer_wikitravel))) {
				imageView.setImageResource(R.drawable.wikitravel);
				if (onDisplayName.equals(getResources().getString(
						R.string.drawer_wikitravel))) {
					selectrow.setBackgroundColor(getResources().getColor(
							R.color.blue));
					highlighted = getResources().getString(
							R.string.drawer_wikitravel);
				}
			}
			
			if (s.equals(getResources().getString(R.string.drawer_news))) {
				imageView.setImageResource(R.drawable.news);
			} 
			
			if (s.equals(getResources().getString(R.string.drawer_settings))) {
				imageView.setImageResource(R.drawable.settings);
			} 
			
			if (s.equals(getResources().getString(R.string.drawer_download_wikioffline))) {
				imageView.setImageResource(R.drawable.download);
			} 
			
			// Matched by prefix, so the quit label may carry extra text after it.
			if (s.startsWith(getResources().getString(R.string.drawer_quit))) {
				imageView.setImageResource(android.R.drawable.ic_delete);
			} 
			
			
			return rowView;
		}
	}

	public class RightDrawerAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final String[] values;
		private final int ViewResourceId;

		public RightDrawerAdapter(Context context, int ViewRes, String[] values) {
			super(context, ViewRes, values);
			ViewResourceId = ViewRes;
			this.context = context;
			this.values = values;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(ViewResourceId, parent, false);
			TextView textView = (TextView) rowView
					.findViewById(R.id.textrow);
			
			
			textView.setText(values[position]);

			return rowView;
		}
	}

	public class WikiObject {
		private String _name;
		private String _language;
		private Integer _size;
		private Integer _version;

		public WikiObject(String name, String language, Integer size,
				Integer version) {
			_name = name;
			_language = language;
			_size = size;
			_version = version;
		}

		public String getName() {
			return _name;
		}

		public String getLanguage() {
			return _language;
		}

		public Integer getSize() {
			return _size;
		}

		public Integer getVersion() {
			return _version;
		}
	}

	/**
	 * Sorts highest ranking first, because rhs is compared against lhs.
	 */
	public class RankingComparator implements Comparator<GeoWiki> {
		@Override
		public int compare(GeoWiki lhs, GeoWiki rhs) {
			return Integer.valueOf(rhs.getRanking()).compareTo(
					Integer.valueOf(lhs.getRanking()));
		}
	}

	private SuggestionProvider scp = null;
	/**
	 * The cursor is only checked and logged, never handed back. The provider is created lazily on
	 * the first background run.
	 */
	private class AsyncSuggestion extends AsyncTask<String, Void, Void>  {

		private Cursor c;
		@Override
		protected Void doInBackground(String... params) {
			if(scp == null) {
				scp = new SuggestionProvider();
			}
			String[] selection = { params[0]};
			c = scp.query(null, null, "", selection, "");
			if(c!= null) {
				String m;
				if(c.getCount()>0) m = "pieno"; else m = "vuoto"; 
				Log.d("AsyncSuggestion", "Received cursor "+m);
			}else {
				Log.d("AsyncSuggesion", "Cursor null");
			}
			return null;
		}
		
	}

    private RandomArticleDBHanlder rah;
    @Override
     public RandomArticleDBHanlder getRandomArticleDBHandler() {
                return rah;
        }

    
    private boolean logs = true;
    
	/**
	 * If the tracker throws IllegalStateException, it is given the application context and the
	 * view is tracked once more. A second failure propagates to the caller.
	 */
	public void trackView(String screenName) {
		try {
			Tracker myTracker = EasyTracker.getTracker();
			myTracker.trackView(screenName);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			EasyTracker.getInstance().setContext(getApplicationContext());
			Tracker myTracker = EasyTracker.getTracker();
			myTracker.trackView(screenName);
		}
	}
	
	@Override
	public void startNews() {
		   Intent list = new Intent(getApplicationContext(),start.class);
		   // The result of this launch comes back tagged with LAUNCH_NEWS (132).
		   startActivityForResult(list, LAUNCH_NEWS);
	}


	@SuppressWarnings("deprecation")
	public void shareThisApp() {
		try {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			String shareBody = getString(R.string.share_subject);
			String subjecttext = getString(R.string.share_text);
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareBody);
			sharingIntent.putExtra(Intent.EXTRA_TEXT, subjecttext
					+ "\n\n"
					+ "http://market.android.com/details?id=uk.co.jalrolix.wikiplatinum&feature=search_result");
			Intent chooser;
                        chooser = Intent.createChooser(sharingIntent,
                                        "Tell a friend about Wiki Encyclopedia");
			startActivity(chooser);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	public void infoDialog() {
		final Dialog over = new Dialog(this, R.style.FullHeightDialog);
        
		over.setContentView(R.layout.info_dialog);

		Button close = (Button) over.findViewById(R.id.ok);
		CheckBox cb = (CheckBox) over.findViewById(R.id.checkbox);
		ImageView infoimg = (ImageView) over.findViewById(R.id.info2);

		// setto l'altezza e la larghezza dell'immagine user info
		final int w = getResources().getDisplayMetrics().widthPixels - dip2pix(30);
		final int h = (int) (w / 2.23);
		infoimg.getLayoutParams().width = w;
		infoimg.getLayoutParams().height = h;

		// buttons
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				over.dismiss();
			}
		});

		// Checked means "don't show again". That matches the flag being cleared as soon as the
		// dialog is shown.
		cb.setChecked(true);
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				 SharedPreferences.Editor putpref = preferences.edit(); 
				 boolean wifionly = ((CheckBox) v).isChecked();
				 // Checked stores false and unchecked stores true. Unchecking therefore lets the
				 // dialog appear again on a later call.
				 if(wifionly)  {
					 putpref.putBoolean("infodialog", false); 
					putpref.commit();
				 }else {
					 putpref.putBoolean("infodialog", true); 
					putpref.commit();
				 }
			}
		});

		over.setCancelable(true);
		// Shown only once usage is at least 2 and the flag is still true. It defaults to true when
		// never written.
		if(getAppUsage()>=2) {
			SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if(preferences.getBoolean("infodialog", true)) { 
		over.show();
		 // Cleared right after showing, so the dialog appears at most once unless the box is
		 // unchecked.
		 SharedPreferences.Editor putpref = preferences.edit(); 
		 putpref.putBoolean("infodialog", false); 
		 putpref.commit();
		}
		}
	}
	
	/*
	 * METODO GENERICO DELLA GEOLOCALIZZAZIONE
	 */
	@Override
	public Float calculateDistance(Float latitude, Float longitude) {
        Float f = null;
        
        if(getMyLocation()!=null) {
                f = calculateDistance(getMyLocation().getLatitude(),
                                getMyLocation().getLongitude(), latitude.doubleValue(),
                                longitude.doubleValue());
        }
        return f;
}

	/**
	 * Result is in metres. It is 0 if distanceBetween throws, which looks the same as two
	 * identical points.
	 */
	public float calculateDistance(double sourceLat, double sourceLng,
			double destinationLat, double destinationLng) {
		float[] resultArray;
		float retval = 0;
		// Only index 0 is read. The extra slots let distanceBetween also write the bearings
		// without failing.
		resultArray = new float[5];
		try {
			Location.distanceBetween(sourceLat, sourceLng, destinationLat,
					destinationLng, resultArray);
			retval = resultArray[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}

}
