/*
 * Drives search-as-you-type suggestions for an AutoCompleteTextView across four sources picked by
 * selectedProvider: online, offline, Wiktionary and Wikitravel. Each new input cancels the running
 * AsyncSuggestion and starts another, whose doInBackground lazily builds the matching provider and
 * returns a Cursor. onPostExecute then turns that Cursor into a fresh adapter through fillListView
 * or fillListViewOffline. Offline input runs two passes: a "like" query, then a chained "fulltext"
 * query on the saved searchString, merged with the first list. The click listener reads
 * selectedProvider at click time and hands the chosen title back to OnSuggestionClickedListener.
 */
package uk.co.jalrolix.wikiapp;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

import uk.co.jalrolix.tools.AsyncDBQuery;
import uk.co.jalrolix.wikiapp.offline.SuggestionProviderOffline2;

public class SearchSuggestionHelper {
	private String TAG = "SearchSuggestionHelper";
	private boolean logs = true;

	// WebView modality of search
	private int selectedProvider = 0;

	/**
	 * The one suggestion task in flight. Every launch and every click cancels it first, so a
	 * slower earlier query cannot overwrite the list for newer input.
	 */
	AsyncSuggestion sugg;	
	public ProgressBar pb;
	private SuggestionsArrayAdapter adapter;
	private SuggestionsArrayAdapterOffline adapterOffline;
	/**
	 * Set by clickFirst and reset by the next online result, which is then forwarded as if its
	 * first row had been clicked.
	 */
	private boolean shouldClickFirst = false;
	private Context mCtx;
	private OnSuggestionClickedListener osListener;
	/**
	 * Query text of the last offline "like" pass, saved in doInBackground so
	 * launchAsyncSuggestionFullText can repeat it as a fulltext query; cleared once the fulltext
	 * pass has been shown.
	 */
	private String searchString = null;
	/**
	 * Chooses which offline query doInBackground runs and whether fillListViewOffline keeps its
	 * list for merging; false means the "like" pass, true the "fulltext" pass.
	 */
	private boolean offline_fulltext = false;

    private AutoCompleteTextView _atv;

	public interface OnSuggestionClickedListener
	{
		void onSuggestionClicked(CharSequence text, int selectedProvider);
		String getLanguage();
		void onSearchFragmentViewCreated(int searchAuthority);
		void onOfflineSuggestionClicked(CharSequence text, String query);
		void setBrowserCanGoBackFromSearch(Boolean b);
	}
	
	/**
	 * The order matters: the view and listener must be stored before setContestualSearchRequest,
	 * because that calls onCreate, which registers the click listener on getView(). The
	 * one-empty-string adapter gives the view an adapter before any results arrive.
	 */
	public SearchSuggestionHelper(Context context, AutoCompleteTextView atv, int SearchAuthority, OnSuggestionClickedListener listener)
	{
		mCtx = context;
		setView(atv);
		setOnSuggestionClickedListener(listener);
		setContestualSearchRequest(SearchAuthority);

		adapter = new SuggestionsArrayAdapter(mCtx, R.layout.simple_line_text1, new String[] {""});

		try {
			getView().setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} catch (NullPointerException e)
		{
			e.printStackTrace();
		}

	}

    //Return selected provider
    public int getSelectedProvider() {
	    return selectedProvider;
    }

	@SuppressWarnings("ucd")
	private void setOnSuggestionClickedListener(OnSuggestionClickedListener listener)
	{
		osListener = listener;
	}
	
	/**
	 * setOnItemClickListener replaces any earlier listener, so calling this on every provider
	 * change never stacks handlers. The provider is checked at click time, not at registration,
	 * and the running task is cancelled so a late result cannot replace the list after a choice.
	 */
	private void onCreate()
	{
		getView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				osListener.setBrowserCanGoBackFromSearch(true);
				if (sugg != null)
					sugg.cancel(true);
				if (view != null)
				{
					// Online Wikipedia suggestion clicked
					if (selectedProvider == ProvaWebview.MODALITY_ONLINE)
					{
						// Online, Wiktionary and Wikitravel rows are plain strings, so the title
						// is read from the row's text1 view rather than from the adapter item.
						TextView x = (TextView)view.findViewById(R.id.text1);
						CharSequence b = x.getText();
						osListener.onSuggestionClicked(b, selectedProvider);
					}
					// Offline Wikipedia suggestion clicked
					else if (selectedProvider == ProvaWebview.MODALITY_OFFLINE)
					{
						try
						{
							// Offline rows are OfflineSuggestions, which carry the intent query
							// besides the title. If the view still holds a String adapter, such as
							// the constructor's placeholder, the cast fails and the click is only
							// printed.
							OfflineSuggestions x = (OfflineSuggestions) parent.getItemAtPosition(position);
							osListener.onOfflineSuggestionClicked(x.getSuggestText1(), x.getSuggestIntentQuery());
						} catch (ClassCastException e)
						{
							e.printStackTrace();
						}				
					}
					// WikiDictionary suggestion clicked
					else if (selectedProvider== ProvaWebview.MODALITY_WIKTIONARY)
					{
						TextView x = (TextView)view.findViewById(R.id.text1);
						CharSequence b = x.getText();
						osListener.onSuggestionClicked(b, selectedProvider);					
					}
					// Wikitravel suggestion clicked
					else if (selectedProvider == ProvaWebview.MODALITY_WIKITRAVEL)
					{
						TextView x = (TextView)view.findViewById(R.id.text1);
						CharSequence b = x.getText();
						osListener.onSuggestionClicked(b, selectedProvider);
					}
				}
			}
		});
	}

    //AutoCompleteTextView Setter
    private void setView(AutoCompleteTextView atv) {
        _atv = atv;
    }
    //AutoCompleteTextView Getter
	private AutoCompleteTextView getView() {
        return _atv;
    }

	/*
	 * Launch an asynchronous suggestion request
	 * @param s CharSequence input by user in searchbar
	 */
	public void launchAsyncSuggestion(CharSequence s, int count)
	{
		if (logs) Log.d(TAG, "launchAsyncSuggestion in fragment called");
		if (count > 0)
		{			
			if (logs) Log.d(TAG, "launchAsyncSuggestion launched");
			if (sugg != null) sugg.cancel(true);
			offline_fulltext = false;
			likeSuggestions = null;
			sugg = (AsyncSuggestion) new AsyncSuggestion().execute(s.toString());
		}
	}	
	
	/**
	 * The second offline pass, normally chained from onPostExecute. If no "like" pass has saved
	 * searchString, the running task is still cancelled but no new one starts.
	 */
	public void launchAsyncSuggestionFullText()
	{
		if (logs) Log.d(TAG, "launchAsyncSuggestionFulltext");
		if (sugg != null) sugg.cancel(true);
		offline_fulltext = true;
		if (searchString != null)
			sugg = (AsyncSuggestion) new AsyncSuggestion().execute(searchString);

	}
		
	/*---------------------------------------------------
	 * Kill active thread
	 *--------------------------------------------------- */
	public void onDestroyView()
	{		
		if (logs) Log.d(TAG, "Search DestroyView");
		try {
			getView().setText("");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (sugg != null)
			sugg.cancel(true);
		{
			try {
				// cancel(true) on a task that has already finished returns false and leaves
				// isCancelled() false. In that case the task and provider references are kept.
				if (sugg == null || sugg.isCancelled())
				{
					sugg = null;
					scp = null;
					scpo = null;
					scpd = null;
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the list is left as it
	 * was.
	 */
	public void onPause()
	{
		if (logs) Log.d(TAG, "Search onPause");
		if (sugg != null)
			sugg.cancel(true);
	}	
	
	private Context getApplicationContext()
	{
		return mCtx;
	}
	
	// Suggestion Providers
	private SuggestionProvider scp = null; // Online Wikipedia
	private SuggestionProviderOffline2 scpo = null; // Offline Wikipedia
	private SuggestionProviderOffline2 scpolike = null;
	private SuggestionProviderWiktionary scpd = null; // Wikidictionary	
	private SuggestionProviderWikitravel scpt = null;	
	
	/**
	 * Changing the provider does not cancel a running task. Its result is rendered under the new
	 * selectedProvider, because onPostExecute reads the field when it runs.
	 */
	public void setContestualSearchRequest(int searchAuthority)
	{
		// Debug
        Log.d(TAG, "Search Authority " + Integer.toString(searchAuthority));

		selectedProvider = searchAuthority;
				
		// Build listener
		onCreate();		
	}		
	
	/*---------------------------------------------------
	 * Convert a Cursor into a List (Online Wikipedia suggestions)
	 *--------------------------------------------------- */
	private void fillListView(Cursor c)
	{
		if (c != null)
		{
			int count = c.getCount();
			
			String createChange[] = new String[count];
			int i=0;
			if (c.moveToFirst()) {
				do {
					Log.d("FillListView", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
					createChange[i] = c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1));
					createChange[i] = createChange[i].replace("\\/", " ");
					try {
						createChange[i] = StringEscapeUtils.unescapeJava(createChange[i]);
					} catch(IllegalArgumentException e)
					{
						e.printStackTrace();
					}
					i++;
				} while (c.moveToNext());
			}					

			// A new adapter replaces the old one rather than updating it, which is what makes the
			// dropdown show the new titles.
			adapter = new SuggestionsArrayAdapter(mCtx, R.layout.simple_line_text1, createChange);	
	
			try {
				getView().setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} catch (NullPointerException e)
			{
				e.printStackTrace();
			}
		}
			
	}

    //Decode \\u escapes in a String
    private void decodeEscapeUTF8(String s) {
        Pattern pattern = Pattern.compile(".\\\\u([0-9a-z]4)");
        Matcher matcher = pattern.matcher(s);
        Log.d(TAG, Integer.toString(matcher.groupCount()));
        while (matcher.find())
        {
            Log.d(TAG, "Matches");
            String code = matcher.group(1);
            char[] chars = Character.toChars(Integer.parseInt(code, 16));
            s.replaceAll(code, String.copyValueOf(chars));
            Log.e("MATCHME", code);
            Log.e("MATCHME", s);
        }
    }

    //Fill list view offline
	private ArrayList<OfflineSuggestions> likeSuggestions;
	/**
	 * Starts from likeSuggestions, then appends each cursor row whose title is not already among
	 * them. For example, a like pass giving [Rome, Romania] and a fulltext cursor of [Rome, Roman
	 * Empire] yields [Rome, Romania, Roman Empire]. Only titles are compared, and only against
	 * likeSuggestions, so repeats within one cursor stay. A null cursor changes nothing, and a
	 * non-null cursor is closed here.
	 */
	private void fillListViewOffline(Cursor c)
	{
		ArrayList<OfflineSuggestions> suggestions = new ArrayList<OfflineSuggestions>();
		// PROBLEMA logico
		// senza questo, ad ogni chiamata migrerebbe l'altra lista come hint...
		if (likeSuggestions != null)
		{
			for (OfflineSuggestions l : likeSuggestions)
				suggestions.add(l);
		}
		
		if (c != null)
		{
			int count = c.getCount();
			
			int i=0;
			if (c.moveToFirst()) {
				do {
					Log.d(TAG, c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));

					String text1 = c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1));
					String intent_query = c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY));
					String extra_data = c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA));
					String id = c.getString(c.getColumnIndexOrThrow(BaseColumns._ID));
					boolean isTheTitleInQuestion = false;
										
					if (likeSuggestions != null)
					{
						for (OfflineSuggestions l : likeSuggestions)
						{
							if (l.getSuggestText1().equals(text1))
								isTheTitleInQuestion = true;
						}
					}
					if (isTheTitleInQuestion==false)
						suggestions.add(new OfflineSuggestions(id, text1, intent_query, extra_data));
							
					i++;
				} while (c.moveToNext());
			}
																			
			c.close();
			try
			{
				adapterOffline = new SuggestionsArrayAdapterOffline(getApplicationContext(), R.layout.simple_line_text1, suggestions);
				// offline_fulltext is still unchanged at this point, so the like pass stores its
				// list, and the same list object backs both the adapter and likeSuggestions.
				if (!offline_fulltext)
					likeSuggestions = suggestions;
				else likeSuggestions = null;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			try {
				getView().setAdapter(adapterOffline);
				adapterOffline.notifyDataSetChanged();
			} catch (NullPointerException e)
			{
				e.printStackTrace();
			}
		}	
	}
	
	/*---------------------------------------------------
	 * Check if device is connected
	 *--------------------------------------------------- */
	@SuppressWarnings("ucd")
	public boolean areWeConnected()
	{
		ConnectivityManager connectivityManager 
	        = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		boolean connected = false;
		// True for any connected active network; no active network gives false.
		if (activeNetInfo != null)
			connected = activeNetInfo.isConnected();
		return connected;
	}		
	
	/*---------------------------------------------------
	 * Asynchronous suggestion request
	 *--------------------------------------------------- */
	private class AsyncSuggestion extends AsyncTask<String, Void, Cursor>
	{		
		Cursor c = null;
		/**
		 * Only the online branch writes this field: "pieno" when the cursor has rows, "vuoto" when
		 * it is empty. The other branches use a local of the same name, so for them it stays "".
		 */
		String count = "";

		@Override
		protected void onPreExecute()
		{
			if (logs) Log.d(TAG, "onPreExecute "+Integer.toString(selectedProvider));
			super.onPreExecute();
		}
		
		@Override
		protected Cursor doInBackground(String... params)
		{			
			if (logs) Log.d(TAG, "doInBackground! "+Integer.toString(selectedProvider));

			try
			{
				// If online Wikipedia suggestion is desired
				if (selectedProvider == ProvaWebview.MODALITY_ONLINE)
				{
					// Kill thread
					if (isCancelled())
						return c;
					// Instantiate provider if needed
					if (scp == null)
						scp = new SuggestionProvider();
					scp.setLanguage(osListener.getLanguage());
					// Get string query from search bar
					String strings[] = new String[1];
					strings[0] = params[0].toString();
					// Launch search query
					Cursor c1 = scp.query(null, null, "", strings, "");
					// Check if results are coming, keep only a non-empty cursor
					if (c1 != null)
					{
						if (c1.getCount() > 0)
						{
							count = "pieno";
							c = c1;
						}
						else count = "vuoto";
						Log.d("AsyncSuggestion", "Received cursor "+count);
					} else Log.d("AsyncSuggesion", "Cursor null");
				} else if (selectedProvider == ProvaWebview.MODALITY_OFFLINE)
				{
					// Instantiate SCPO2
					if (scpo == null)
						scpo = new SuggestionProviderOffline2(getApplicationContext().getContentResolver());

					if (scpolike == null)
						scpolike = new SuggestionProviderOffline2(getApplicationContext().getContentResolver());					
					
					// Get string query from search bar and pass it into the querier
					String strings[] = new String[1];
					strings[0] = params[0].toString();
					try {
						// Fulltext search
						if (offline_fulltext)
						{
							// The second array entry tells SuggestionProviderOffline2 which kind
							// of query to run: "fulltext" here, "like" below.
							String[] s = new String[2];
							s[0] = params[0].toString();
							// "fulltext" as last argument will make FTS
							s[1] = "fulltext";
							c = scpo.query(null, null, null, s, null);
						}
						// Like search
						else
						{
							String[] s = new String[2];
							s[0] = params[0].toString();
							s[1] = "like";
							c = scpolike.query(null, null, null, s, null);
							
							// Saved only on the like pass, so the chained fulltext pass repeats
							// the same text.
							searchString = strings[0];
						}
					} catch (SQLException e)
					{
						e.printStackTrace();
					}
					if (c != null)
					{
						String count;
						if (c.getCount() > 0)
							count = "pieno";
						else count = "vuoto";
						Log.d("AsyncSuggestion", "Received cursor "+count);
					} else Log.d("AsyncSuggesion", "Cursor null");										
				} else if (selectedProvider == ProvaWebview.MODALITY_WIKTIONARY)
				{
					// Kill thread
					if (isCancelled())
						return c;
					// Instantiate provider if needed
					if (scpd == null)
						scpd = new SuggestionProviderWiktionary();
					scpd.setLanguage(osListener.getLanguage());
					// Get string query from search bar
					String strings[] = new String[1];
					strings[0] = params[0].toString();
					// Launch search query
					c = scpd.query(null, null, "", strings, "");
					// Check if results are coming
					if (c != null)
					{
						String count;
						if (c.getCount() > 0)
							count = "pieno";
						else count = "vuoto";
						Log.d("AsyncSuggestion Wiktionary", "Received cursor "+count);
					} else Log.d("AsyncSuggesion Wiktionary", "Cursor null");
				} else if (selectedProvider == ProvaWebview.MODALITY_WIKITRAVEL)
				{
					// Kill thread
					if (isCancelled())
						return c;
					// Instantiate provider if needed
					if (scpt == null)
						scpt = new SuggestionProviderWikitravel();
					scpt.setLanguage(osListener.getLanguage());
					// Get string query from search bar
					String strings[] = new String[1];
					strings[0] = params[0].toString();
					// Launch search query
					c = scpt.query(null, null, "", strings, "");
					// Check if results are coming
					if (c != null)
					{
						String count;
						if (c.getCount() > 0)
							count = "pieno";
						else count = "vuoto";
						Log.d("AsyncSuggestion Wikitravel", "Received cursor "+count);
					} else Log.d("AsyncSuggesion Wikitravel", "Cursor null");
				} else c = null;
				
				if (isCancelled())
					return null;
				else return c;
			} catch (NullPointerException e)
			{
				e.printStackTrace();
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(Cursor result)
		{
			// Fill ListView!
			if (!isCancelled())
			{
				if (result != null)
				{				
					if (selectedProvider == ProvaWebview.MODALITY_ONLINE)
					{
						if (!count.equals("vuoto"))
						{
							// Non devo cliccare subito, riempio la Hint List
							if (!shouldClickFirst)
							{
								if (result.moveToFirst())
								{
									String res = c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1));	
									// Control error codes
									if (res.equals(AsyncDBQuery.CANCEL_ERROR_OPENING_CONNECTION)==false
										&& res.equals(AsyncDBQuery.CANCEL_HTTP_DISCONNECT)==false
										&& res.equals(AsyncDBQuery.CANCEL_IOEXCEPTION)==false
										&& res.equals(AsyncDBQuery.CANCEL_MALFORMED_URL)==false
										&& res.equals(AsyncDBQuery.CANCEL_NETWORK_TIMEOUT)==false
										&& res.equals(AsyncDBQuery.CANCEL_NO_INPUTSTREAM)==false
										&& res.equals(AsyncDBQuery.CANCEL_UNSUPPORTED_ENCODING)==false
										&& res.equals(AsyncDBQuery.CANCEL_USER)==false)
									{
										// Empty pointer - controlladre i codici d'errore, se si prende il contenuto
										// bisognerÃ  controllare caso per caso se sia null pura
										fillListView(result);
									} else Toast.makeText(getApplicationContext(), res, Toast.LENGTH_LONG).show();
								}								
							}
							// Incanalo subito in Search
							else
							{								
								// The flag is reset before use, so only this one result is
								// auto-forwarded. The first title gets the same slash and escape
								// cleanup as in fillListView before it is passed on as an online
								// click; error codes are not checked on this path.
								shouldClickFirst = false;
								fillListView(result);
								if (osListener != null)
								{
									int count = result.getCount();
									if (result.moveToFirst()) {
										Log.d(TAG, result.getString(result.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
										String createChange = result.getString(result.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1));
										createChange = createChange.replace("\\/", " ");
										try {
											createChange = StringEscapeUtils.unescapeJava(createChange);
										} catch(IllegalArgumentException e)
										{
											e.printStackTrace();

										}									
										osListener.onSuggestionClicked(createChange, ProvaWebview.MODALITY_ONLINE);
									}
								}								
							}
						}									
					} else if (selectedProvider== ProvaWebview.MODALITY_OFFLINE)
					{
						// After the like pass, the fulltext pass is chained on searchString. After
						// the fulltext pass, the flag and searchString are reset, so each input
						// runs at most two offline passes.
						fillListViewOffline(result);
						
						if (offline_fulltext == false)
						{
							offline_fulltext = true;
							launchAsyncSuggestionFullText();							
						} else
						{
							offline_fulltext = false;
							searchString = null;
						}
					} else if (selectedProvider== ProvaWebview.MODALITY_WIKTIONARY)
					{
						fillListView(result);
					}
					else if (selectedProvider== ProvaWebview.MODALITY_WIKITRAVEL)
					{
						fillListView(result);
					}
				} //End if result != null
			} //end if isCancelled

			super.onPostExecute(result);
		}
		
		@Override
		protected void onCancelled()
		{
			// Only logs. A task cancelled by newer input leaves the list untouched.
			if (logs) Log.d(TAG, "onCancelled! "+Integer.toString(selectedProvider));
			super.onCancelled();
		}
	}
		
	/*---------------------------------------------------
	 * Class OfflineSuggestions [ ]
	 *--------------------------------------------------- */
	@SuppressWarnings("ucd")
    private class OfflineSuggestions {
		private String _id;
		private String suggest_text_1;
		private String suggest_intent_query;
		private String suggest_intent_extra_data;
		
		public OfflineSuggestions(String id, String text1, String intent_query, String intent_extra_data)
		{
			_id = id;
			suggest_text_1 = text1;
			suggest_intent_query = intent_query;
			suggest_intent_extra_data = intent_extra_data;
		}
		
		public String getId()
		{
			return _id;
		}
		
		public String getSuggestText1()
		{
			return suggest_text_1;
		}	
		
		public String getSuggestIntentQuery()
		{
			return suggest_intent_query;
		}
		
		public String getSuggestExtraData()
		{
			return suggest_intent_extra_data;
		}
	}

	/*---------------------------------------------------
	 * Class SuggestionsArrayAdapterOFfline[ ]
	 *--------------------------------------------------- */
	private class SuggestionsArrayAdapterOffline extends ArrayAdapter<OfflineSuggestions>
	{
		private Context context;
		private int textViewResoudceId;
		private ArrayList<OfflineSuggestions> suggestions;
		
		public SuggestionsArrayAdapterOffline(Context context, int textViewResourceId, ArrayList<OfflineSuggestions> objects)
		{
			super(context, textViewResourceId, objects);
			this.context = context;
			this.textViewResoudceId = textViewResourceId;
			this.suggestions = objects;
		}
		
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	LayoutInflater inflater
		      		= (LayoutInflater)getContext()
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
	        // A fresh row is inflated on every call instead of reusing convertView.
	        View rowView = inflater.inflate(textViewResoudceId, parent, false);	
	
	        
	        // With an empty list the bare inflated row is returned.
	        if (suggestions.isEmpty() == false)
	        {
	        	OfflineSuggestions item = suggestions.get(position);
	        
		        if (convertView == null) {
		        	inflater.inflate(textViewResoudceId, null);
		        }
		        
		        if (item != null) {
		        	TextView suggestion = (TextView) rowView.findViewById(R.id.text1);
		        	suggestion.setText(item.getSuggestText1());
		        	
		        }	    	        
	        }
	        return rowView;
	    }		
	}	
	
	/*---------------------------------------------------
	 * Class SuggestionsArrayAdapter[ ]
	 *--------------------------------------------------- */
	private class SuggestionsArrayAdapter extends ArrayAdapter<String> { // TODO controlla come viene dichiarato il secondo parametro
		  private Context context;
		  private String[] values;
		  private int textViewResoudceId;
		  
		  public SuggestionsArrayAdapter(Context context, int textViewResoudceId, String[] values) {
			    super(context, textViewResoudceId, values);
			    this.context = context;
			    this.textViewResoudceId = textViewResoudceId;
			    this.values = values;
		  }
		
		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
		    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View rowView = inflater.inflate(textViewResoudceId, parent, false);		    
		    TextView textView = (TextView) rowView.findViewById(R.id.text1);		    
		    textView.setText(values[position]);
		    return rowView;
		  }
	}
	
	/**
	 * Returns the same value as getSelectedProvider.
	 */
	public int getContestualSearchAuthority()
	{
		return selectedProvider;
	}

	/**
	 * pb is a public field the caller assigns. When it is null, nothing happens, and any exception
	 * from setVisibility is only printed.
	 */
	public void setPbVisible() {
		if (pb != null) {
			try {
				pb.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    //Method to set First click
	public void clickFirst() {
		shouldClickFirst = true;
	}
}
