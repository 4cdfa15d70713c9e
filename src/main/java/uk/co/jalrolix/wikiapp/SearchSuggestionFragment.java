/*
 * Shows search suggestions for typed text in a list, fetching them off the main thread from one of
 * three sources: an online provider, an offline provider backed by the content resolver, or a
 * Wiktionary provider. The host activity picks the source with setContestualSearchRequest and
 * calls launchAsyncSuggestion as the text changes. Each call cancels the previous AsyncSuggestion
 * task, and a finished task turns its cursor into list rows and then closes it. Tapping a row
 * cancels any pending lookup and reports the choice through OnSuggestionClickedListener, which the
 * host must implement. selectedProvider is shared by the task, the click handler and the fill
 * methods, so changing it mid-flight changes how results are shown.
 */
package uk.co.jalrolix.wikiapp;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.jalrolix.wikiapp.offline.SuggestionProviderOffline2;

public class SearchSuggestionFragment extends Fragment{
	
	public ListView lv;
	public ProgressBar pb;
	private SuggestionsArrayAdapter adapter;
	private SuggestionsArrayAdapterOffline adapterOffline;
	private String TAG = "SearchSuggestionFragment";
	private boolean logs = true;
	/**
	 * Current source, compared against the ProvaWebview MODALITY constants; for a value matching
	 * none of them, lookups return null and clicks do nothing.
	 */
	private int selectedProvider = 0;
	/**
	 * Providers are created lazily by the background task on first use of each source and then
	 * reused for later lookups.
	 */
	private SuggestionProvider scp = null;
	private SuggestionProviderOffline2 scpo = null;
	private SuggestionProviderWiktionary scpd = null;
	/**
	 * Set in onAttach; every callback and the language lookup go through it.
	 */
	private OnSuggestionClickedListener osListener;
	/**
	 * Most recent lookup task, kept so a newer query, a row click, a provider change, pause or
	 * view teardown can cancel it.
	 */
	AsyncSuggestion sugg;
	
	public int getSelectedProvider(){
		return selectedProvider;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Log.d(TAG, "createView Search");
		
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_searchbar, container, false);
		
		//impostare la listview e e la sua azione su pressione di un suggerimento 
		lv = (ListView) v.findViewById(R.id.searchbar_list);
		pb = (ProgressBar)(v.findViewById(R.id.listview_progress));
		
		// The row's meaning depends on selectedProvider at click time, not on the source that
		// produced the list.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override 
			public void onItemClick(AdapterView<?> parent, View view, int 
			position, long id) { 
				
				//setBrowserCanGoBackFromSearch
				osListener.setBrowserCanGoBackFromSearch(true);
				
				//cancel any pending suggestion lookup
				if(sugg != null){
					sugg.cancel(true);
				}
				
				//launches interface method defined in activity containing this fragment
				
				if(selectedProvider == ProvaWebview.MODALITY_ONLINE){
					// Online and Wiktionary rows are plain strings, so the shown text is read back
					// from the row view; offline rows carry an OfflineSuggestions object that also
					// supplies its query value.
					CharSequence query = ((TextView) view.findViewById(R.id.text1)).getText();
					osListener.onSuggestionClicked(query, selectedProvider);
				}else if(selectedProvider == ProvaWebview.MODALITY_OFFLINE){
					OfflineSuggestions offlineSuggestion = (OfflineSuggestions) parent.getItemAtPosition(position);
					osListener.onOfflineSuggestionClicked(offlineSuggestion.getSuggestText1(), offlineSuggestion.getSuggestIntentQuery());
				}else if(selectedProvider == ProvaWebview.MODALITY_WIKTIONARY){
					CharSequence definition = ((TextView) view.findViewById(R.id.text1)).getText();
					osListener.onSuggestionClicked(definition, selectedProvider);
				}
				
			}
			
		});
			
		// Starts with a one-element array, so the list shows a single blank row until the first
		// results arrive.
		String[] s2 = new String[] {""};
		//impostare l'adapter CHE USA QUELLO PERSONALIZZATO
		adapter = new SuggestionsArrayAdapter(this.getActivity().getApplicationContext(),R.layout.simple_line_text1,s2);
		lv.setAdapter(adapter);
		
		//aggiornamento DATASET
		adapter.notifyDataSetChanged();

		return v;		
	}
	
	/**
	 * Text of length zero or less starts nothing and leaves the current list in place. For
	 * example, typing "ab" after "a" cancels the "a" task and starts one for "ab", so only the
	 * newest query can fill the list.
	 */
	public void launchAsyncSuggestion(CharSequence my_query, int text_length){
		if(logs)Log.d(TAG, "launchAsyncSuggestion in fragment called");
		if(text_length > 0){
			if(logs)Log.d(TAG, "launchAsyncSuggestion launched");
			if(sugg != null){
				sugg.cancel(true);
			}
			sugg = (AsyncSuggestion) new AsyncSuggestion().execute(my_query.toString());
		}
	}
	
/**
 * Runs one provider query on a worker thread and hands the cursor to the UI thread; whichever
 * callback receives a non-null cursor closes it.
 */
private class AsyncSuggestion extends AsyncTask<String, Void, Cursor>{


	@Override
	protected void onPreExecute() {
		if(logs)Log.d(TAG, "onPreExecute " + Integer.toString(selectedProvider));
		super.onPreExecute();
	}
	
	@Override
	protected Cursor doInBackground(String... params) {

		if(logs)Log.d(TAG, "doInBackground! " + Integer.toString(selectedProvider));
		Cursor c = null;
		try{
			if(selectedProvider == ProvaWebview.MODALITY_ONLINE){
				// A task already cancelled before the query returns null without touching the
				// network; the offline branch has no such early check.
				if( isCancelled() ) return c;
				if(scp == null){
					scp = new SuggestionProvider();		
				}
				
				// The language is read from the host on every lookup, so a language change applies
				// to the next query.
				scp.setLanguage(osListener.getLanguage());
				
				String[] selectionArgs = {params[0]};
				c = scp.query(null, null, "", selectionArgs, "");
				
				if(!(c == null)){
					String empty;
					if(c.getCount() > 0){
						empty = "pieno";
					}else{
						empty = "vuoto";
					}
					Log.d("AsyncSuggestion", "Received cursor "+empty);
				}else{
					Log.d("AsyncSuggesion", "Cursor null");
				}
			}else if(selectedProvider == ProvaWebview.MODALITY_OFFLINE){
				if(scpo == null){
					scpo = new SuggestionProviderOffline2(getActivity().getContentResolver());
				}
				String[] selectionArgs = {params[0]};
				// A SQLException from the offline query is caught and leaves c null, so the list
				// stays unchanged.
				try{
					c = scpo.query(null, null, null, selectionArgs, null);
				}catch(SQLException e){	
					e.printStackTrace();
				}
				
				if(!(c == null)){
					String empty;
					if(c.getCount() > 0){
						empty = "pieno";
					}else{
						empty = "vuoto";
					}
					Log.d("AsyncSuggestion", "Received cursor "+empty);
				}else{
					Log.d("AsyncSuggesion", "Cursor null");
				}
			}else if(selectedProvider == ProvaWebview.MODALITY_WIKTIONARY){
				if( isCancelled() ) return c;
				if(scpd == null){
					scpd = new SuggestionProviderWiktionary();		
				}
				
				scpd.setLanguage(osListener.getLanguage());
				
				String[] selectionArgs = {params[0]};
				c = scpd.query(null, null, "", selectionArgs, "");
				
				if(!(c == null)){
					String empty;
					if(c.getCount() > 0){
						empty = "pieno";
					}else{
						empty = "vuoto";
					}
					Log.d("AsyncSuggestion Wiktionary", "Received cursor "+empty);
				}else{
					Log.d("AsyncSuggesion Wiktionary", "Cursor null");
				}
			}
		}catch(NullPointerException e){
			e.printStackTrace();
			return null;
		}
		
		// Checked again after the possibly slow query; returning null here means onCancelled gets
		// null, so the cursor must be closed now or it would stay open.
		if( isCancelled() ){
			if(c != null) c.close();
			return null;
		}
		return c;
		
	}
	
	@Override
	protected void onPostExecute(Cursor result) {
		// Only a live task with data hides the progress bar and refills the list; selectedProvider
		// is read again here, so rendering follows the provider current at completion.
		if(!isCancelled() && result != null){
			setPbInvisible();
			if(selectedProvider == ProvaWebview.MODALITY_ONLINE){
				fillListView(result);
			}else if(selectedProvider == ProvaWebview.MODALITY_OFFLINE){
				fillListViewOffline(result);
			}else if(selectedProvider == ProvaWebview.MODALITY_WIKTIONARY){
				fillListView(result);
			}
		}
		// Closing after the fill is needed because both fill methods copy the values out of the
		// cursor before returning.
		if(result != null) result.close();
		super.onPostExecute(result);
	}
	
	@Override
	protected void onCancelled(Cursor result) {
		// Covers cancellation that arrives after doInBackground has already returned a cursor.
		if(result != null) result.close();
		super.onCancelled(result);
	}
	
	@Override
	protected void onCancelled() {
		if(logs)Log.d(TAG, "onCancelled! " + Integer.toString(selectedProvider));
		super.onCancelled();
	}
	
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedIstanceState){
		// Reports the current provider once the view exists so the host can match its own controls
		// to it.
		if(osListener != null) osListener.onSearchFragmentViewCreated(selectedProvider);
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState){
	    // Adds one fixed string entry to the outgoing state before the superclass saves its own.
	    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	    super.onSaveInstanceState(outState);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		setHasOptionsMenu(false);	
		super.onCreate(savedInstanceState);
	}
	
	//when fragment view Destroyed (it maintains its state, such as 
	//instance/savedInstanceBundle
	@Override
	public void onDestroyView(){
		if(logs)Log.d(TAG, "Search DestroyView");
		// Clearing the host's search field requires the activity to be a TotalAppDrawer; any
		// failure is only printed.
		try{
			((TotalAppDrawer)getActivity()).searchText.setText("");
		}catch(Exception e){
			e.printStackTrace();
		}
		// Cancels any running lookup because the list it would fill is going away.
		if(sugg!=null){
			sugg.cancel(true);
		}else{
			try{
				if(sugg.isCancelled()){
					sugg = null;
					scp = null;
					scpo = null;
					scpd = null;					
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		super.onDestroyView();
	}
	
	@Override
	public void onPause(){
		if(logs)Log.d(TAG, "Search onPause");
		// A lookup cancelled on pause is not restarted on resume; results appear only after the
		// next query.
		if(sugg!=null){
			sugg.cancel(true);
		}
		super.onPause();
	}
	
	/**
	 * The host activity must implement this, as onAttach enforces; it receives clicks, supplies
	 * the language and learns which provider is active.
	 */
	public interface OnSuggestionClickedListener{
		public void onSuggestionClicked(CharSequence query, int selectedProvider);
		public void onOfflineSuggestionClicked(CharSequence suggest_text_1, String suggest_intent_query);
		public void setBrowserCanGoBackFromSearch(Boolean e);
		public String getLanguage();
		public void onSearchFragmentViewCreated(int selectedProvider);
	}
	
	/**
	 * Re-selecting the same provider leaves the running task alone, and the host is told of the
	 * provider on every call.
	 */
	public void setContestualSearchRequest(int searchAuthority){
		
		Log.d(TAG, "Search Authority " + Integer.toString(searchAuthority));
		// The background task reads this field when it runs and again when it finishes, so a
		// task already in flight is cancelled when the provider changes.
		if(sugg != null && searchAuthority != selectedProvider){
			sugg.cancel(true);
		}
		selectedProvider = searchAuthority;
		
		if(osListener != null) osListener.onSearchFragmentViewCreated(selectedProvider);
	}

	/**
	 * Copies the text column of each row into an array sized by getCount, in cursor order, then
	 * swaps in a new adapter; a three-row cursor gives three list rows. getColumnIndexOrThrow
	 * throws if the column is missing, and nothing here catches that.
	 */
	private void fillListView(Cursor c){
		if(c!=null){
			String[] s2 = new String[c.getCount()];
			int i = 0;
			if(c.moveToFirst()){
				do{ 
					Log.d(TAG, c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
					s2[i] = c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1));
					i++;
				} while(c.moveToNext());
			}
			//impostare l'adapter CHE USA QUELLO PERSONALIZZATO
			adapter = new SuggestionsArrayAdapter(this.getActivity().getApplicationContext(),R.layout.simple_line_text1,s2);
			try{
				// The list is found through getView(); if the fragment's view is gone, the
				// NullPointerException is caught and the results are dropped.
				ListView liv  = (ListView)getView().findViewById(R.id.searchbar_list);
				liv.setAdapter(adapter);
				//aggiornamento DATASET!!
				adapter.notifyDataSetChanged();
			}catch(NullPointerException e){
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Builds one OfflineSuggestions per row from the id, text, query and extra-data columns; the
	 * click handler later uses only the text and the query.
	 */
	private void fillListViewOffline(Cursor c){
		ArrayList<OfflineSuggestions> suggestions = new ArrayList<OfflineSuggestions>();
		
		if(c!=null){
			int i = 0;
			if(c.moveToFirst()){
				do{ 
					Log.d(TAG, c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
					String id,st1,sq,se;					
					st1 = c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1));
					sq = c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY));
					se = c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA));
					id = c.getString(c.getColumnIndexOrThrow(BaseColumns._ID));
					
					suggestions.add(new OfflineSuggestions(id, st1, sq, se));
					
					i++;
				} while(c.moveToNext());
			}
			try{
			// If adapter creation fails, adapterOffline keeps its previous value, which is then
			// attached to the list instead.
			adapterOffline = new SuggestionsArrayAdapterOffline(this.getActivity().getApplicationContext(),R.layout.simple_line_text1, suggestions);
			}catch(Exception e){
				e.printStackTrace();
			}
			try{
				ListView liv  = (ListView)getView().findViewById(R.id.searchbar_list);
				liv.setAdapter(adapterOffline);
				adapterOffline.notifyDataSetChanged();
			}catch(NullPointerException e){
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * for communication purposes with Activities containing that fragment
	 * OnSuggestionClickedListener interface is used to implement dissemination
	 * of events happened on the fragment
	 */
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		
		try{
			// A host that does not implement the listener fails here, at attach time, with a
			// ClassCastException naming the activity.
			osListener  = (OnSuggestionClickedListener) activity;
		}catch(ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement OnSuggestionClickedListener");
		}
	}
	
	//is the network connection present?
	public boolean areWeConnected(){
	
		// Returns true only when an active network exists and reports itself connected; no active
		// network gives false.
		ConnectivityManager conMan = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		boolean connection = false;
		if(netInfo!=null){
			connection = netInfo.isConnected();
		}
		
		return connection;
	}
	
	public int getContestualSearchAuthority(){
		return selectedProvider;
	}
	
	/**
	 * Called from onPostExecute once results arrive; GONE also removes the bar's space from the
	 * layout.
	 */
	public void setPbInvisible(){
		pb.setVisibility(View.GONE);
	}

	public void setPbVisible(){
		// pb stays null until onCreateView runs, so calling this before then does nothing.
		if(pb != null){
			try{
				pb.setVisibility(View.VISIBLE);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Renders each OfflineSuggestions as its display text by inflating a new row on every getView
	 * call and filling its text1 view.
	 */
	private class SuggestionsArrayAdapterOffline extends ArrayAdapter<OfflineSuggestions>{

		private Context context;
		private int textViewResoudceId;
		private ArrayList<OfflineSuggestions> suggestions;

		public SuggestionsArrayAdapterOffline(Context context,
				int textViewResourceId,
				ArrayList<OfflineSuggestions> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			this.textViewResoudceId = textViewResourceId;
			this.suggestions = objects;
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		    View rowView = inflater.inflate(textViewResoudceId, parent, false);
		    
		    
		    if(!suggestions.isEmpty()){
		    	OfflineSuggestions item = suggestions.get(position);
		    	//inflate layout
		    	if(convertView == null){
		    		convertView = inflater.inflate(textViewResoudceId, null);
		    	}
		    	if(item!=null){
		    		//valorize TextView in ListItem
		    		TextView suggestion = (TextView)rowView.findViewById(R.id.text1);
		    		suggestion.setText(item.getSuggestText1());
		    	}
		    }
		    
		    return rowView;
		}	
	}
	
	/**
	 * Holds one offline suggestion row's column values, set once in the constructor and read
	 * through getters.
	 */
	private class OfflineSuggestions {
		private String _id;
		private String suggest_text_1;
		private String suggest_intent_query;
		private String suggest_intent_extra_data;
		
		public OfflineSuggestions(String idparam,String suggest_text_1param,String suggest_intent_queryparam,String suggest_intent_extra_dataparam){
			this._id = idparam;
			this.suggest_text_1 = suggest_text_1param;
			this.suggest_intent_query = suggest_intent_queryparam;
			this.suggest_intent_extra_data = suggest_intent_extra_dataparam;
		}
		
		public String getId(){
			return this._id;
		}
		
		public String getSuggestText1(){
			return this.suggest_text_1;
		}
		
		public String getSuggestIntentQuery(){
			return this.suggest_intent_query;
		}

		public String getSuggestExtraData(){
			return this.suggest_intent_extra_data;
		}
	
	}
	
	/**
	 * Renders each string into the text1 view of a newly inflated row; values is the same array
	 * given to the superclass, so a position indexes both.
	 */
	private class SuggestionsArrayAdapter extends ArrayAdapter<String>{

		private Context context;
		private int textViewResoudceId;
		private String[] values;

		public SuggestionsArrayAdapter(Context context,
				int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			this.textViewResoudceId = textViewResourceId;
			this.values = objects;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		    View rowView = inflater.inflate(textViewResoudceId, parent, false);
		    
		    TextView textView = (TextView) rowView.findViewById(R.id.text1);

		    //ASSIGN LiSTITEM VALUES
		    textView.setText(values[position]);

		    return rowView;
		}
	}
	
}
