/*
 * Builds the navigation drawer as a ListView with a header, a footer and one row per string in the
 * drawer_drawers array. Clicks go back to the host activity through OnInteractionNeeded, which
 * onAttach requires the host to implement. When a row is drawn, the adapter asks the host which
 * row to highlight. It then picks the row's icon by comparing the row's title with known drawer
 * strings.
 */
package uk.co.jalrolix.wikiapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class LeftDrawerFragment  extends Fragment{
    private ListView mLeftDrawer;
    private LeftDrawerAdapter adapter;
    /**
     * Set in onAttach from the host activity. Both the click listener and the adapter call through
     * it.
     */
    public OnInteractionNeeded interactWithHostActivity ; 
    private String TAG="LeftDrawerFragment";
    private boolean logs=true;
    /**
     * Contract the host activity must fulfil. getHighligthedRow returns the title of the row to
     * paint as selected, or null for the default. selectLeftDrawerItemFromFragment receives the
     * clicked list position.
     */
    public interface OnInteractionNeeded{
		public String getHighligthedRow();
		public String getOnDisplayFragment();
		public void selectLeftDrawerItemFromFragment(int position);
	}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflated ListView is both the list and the fragment's root view, so header and
        // footer are added to it directly.
        mLeftDrawer = (ListView) inflater.inflate(R.layout.left_drawer_fragment, container,
                false);
                // add a header
        ViewGroup header = (ViewGroup)inflater.inflate(R.layout.headerleftdrawer, mLeftDrawer, false);       
        ViewGroup footer = (ViewGroup)inflater.inflate(R.layout.footerleftdrawer, mLeftDrawer, false);       
        // Passing false for isSelectable makes header and footer unclickable. They still count in
        // positions, so the first title row arrives at the click listener as position 1, not 0.
        mLeftDrawer.addHeaderView(header, null, false);
        mLeftDrawer.addFooterView(footer, null, false);

        // Set the adapter for the list view
        String[] mPlanetTitles=getActivity().getResources().getStringArray(R.array.drawer_drawers);
        // Each title in the array becomes one row. getView later matches these titles against the
        // drawer_* strings, so a title matching none keeps the row layout's default icon.
        adapter = new LeftDrawerAdapter(getActivity(),R.layout.drawerleft_row, mPlanetTitles);
        mLeftDrawer.setAdapter(adapter);
        // Set the list's click listener
        mLeftDrawer.setOnItemClickListener(new LeftDrawerItemClickListener());
        return mLeftDrawer;
    }
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the host activity has implemented the callback
        // interface
        try {
        	// onAttach runs before onCreateView, so the host is in place before any click or row
        	// binding. A host of another type fails immediately with a ClassCastException.
        	interactWithHostActivity = (OnInteractionNeeded) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement interactWithHostActivity LeftDrawerFragment");
        }
	}
    
    /* The click listner for ListView in the navigation drawer left */
    private class LeftDrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
        	mLeftDrawer.setSelection(position);
        	Log.d(TAG, "selected "+Integer.toString(position));
			// The raw list position is passed unchanged, including the header offset. The host
			// must subtract one to index the title array.
			interactWithHostActivity.selectLeftDrawerItemFromFragment(position);
		}

    }
    public class LeftDrawerAdapter extends ArrayAdapter<String>{
		private final Context context;
		private final String[] values;
		private final int ViewResourceId;
		public LeftDrawerAdapter(Context context,int ViewRes, String[] values) {
			super(context,ViewRes, values);
			this.ViewResourceId=ViewRes;
			this.context = context;
			this.values = values;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is ignored. Each row's icon
			// and highlight are therefore built from scratch.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(this.ViewResourceId, parent, false);
			TextView textView = (TextView) rowView.findViewById(R.id.textarow);
			ImageView imageView =  (ImageView) rowView.findViewById(R.id.imagerow);
			ImageView selectrow =  (ImageView) rowView.findViewById(R.id.selectrow);
			
			textView.setText(values[position]);
			String onDisplayName=getActivity().getResources().getString(R.string.drawer_welcome);// fallback when the host has no highlighted row
			if(logs) Log.d(TAG, onDisplayName);
			// Before onAttach, or when the host returns null, the welcome row is the one
			// highlighted.
			if (interactWithHostActivity != null){
				String s=interactWithHostActivity.getHighligthedRow();
				if (s!=null) onDisplayName=s;
				if(logs) Log.d(TAG, "interact not null "+onDisplayName);
			}
			// Change the icon for every options
			String s = values[position];
			if (s.equals(getActivity().getResources().getString(R.string.drawer_search))) {
				imageView.setImageResource(R.drawable.search);
				if (onDisplayName.equals(getActivity().getResources().getString(R.string.drawer_search))){
					// Selection is shown by colouring the selectrow image's background blue. Rows
					// that don't match keep the layout's own background.
					selectrow.setBackgroundColor(getActivity().getResources().getColor(R.color.blue));
				}
			}
			if (s.equals(getActivity().getResources().getString(R.string.drawer_welcome))) {
				imageView.setImageResource(R.drawable.home);
				if (onDisplayName.equals(getActivity().getResources().getString(R.string.drawer_welcome))){
					selectrow.setBackgroundColor(getActivity().getResources().getColor(R.color.blue));
				}
			}
			if (s.equals(getResources().getString(R.string.drawer_online))) {
				imageView.setImageResource(R.drawable.online);
				if (onDisplayName.equals(getActivity().getResources().getString(R.string.drawer_online))){
					selectrow.setBackgroundColor(getActivity().getResources().getColor(R.color.blue));
				}
			}
			if (s.equals(getActivity().getResources().getString(R.string.drawer_offline))) {
				imageView.setImageResource(R.drawable.offline);
				if (onDisplayName.equals(getActivity().getResources().getString(R.string.drawer_offline))){
					selectrow.setBackgroundColor(getActivity().getResources().getColor(R.color.blue));
				}
			}
			if (s.equals(getActivity().getResources().getString(R.string.drawer_wiktionary))) {
				imageView.setImageResource(R.drawable.wiktionary);
				if (onDisplayName.equals(getActivity().getResources().getString(R.string.drawer_wiktionary))){
					selectrow.setBackgroundColor(getActivity().getResources().getColor(R.color.blue));
				}
			}
			if (s.equals(getActivity().getResources().getString(R.string.drawer_wikitravel))) {
				imageView.setImageResource(R.drawable.wikitravel);
				if (onDisplayName.equals(getActivity().getResources().getString(R.string.drawer_wikitravel))){
					selectrow.setBackgroundColor(getActivity().getResources().getColor(R.color.blue));
				}
			}
			if (s.equals(getActivity().getResources().getString(R.string.drawer_settings))) {
				imageView.setImageResource(R.drawable.settings);
			}
			if (s.equals(getActivity().getResources().getString(R.string.drawer_download_wikioffline))) {
				imageView.setImageResource(R.drawable.download);
			}
			// startsWith rather than equals, so a quit title carrying extra text after the
			// drawer_quit string still gets the delete icon.
			if (s.startsWith(getActivity().getResources().getString(R.string.drawer_quit))) {
				imageView.setImageResource(android.R.drawable.ic_delete);
			}
			return rowView;
		}
	}
}
