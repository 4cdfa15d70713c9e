package uk.co.jalrolix.wikiapp;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import uk.co.jalrolix.wikiapp.offline.Wiki2HtmlTransformer;
import uk.co.jalrolix.wikiapp.offline.WikiDBHandler;
import uk.co.jalrolix.wikiapp.offline.WikiItems;

public class ProvaWebview extends Fragment {
	private ArrayList<String> TOCanchors;
	private ArrayList<Integer> TOClevels;
	private ArrayList<String> TOClines;
	private int dbversion;
	OnInteractionNeeded interactWithHostActivity;
	ProgressDialog waitdialog;
	Dialog histdialog;
	private WikiDBHandler wh ;

	private HashMap<String, String> langlinks;
	private HashMap<String,String> langlinksTitles;

	public String mimeType;
	private boolean tocDone;
	public Wiki2HtmlTransformer transformer;
	private ProgressBar pd = null;
	private String TAG = "ProvaWebview";
	private Button buttonToc = null;
	private boolean logs = true;

	
	private class  ShowPopUpHistory  extends AsyncTask<Void, Void, ArrayList<WikiItems>>{
		
		@Override
		protected void onPreExecute(){
			createWaitDialog("loading");
		}
		
		@Override
		protected ArrayList<WikiItems> doInBackground(Void... params) {
			if(isCancelled()){
				return null;
			}
			// The handler is created lazily on the worker thread and then reused by the
			// clear-history button.
			if(wh== null){
				wh =new WikiDBHandler(getActivity()
						.getApplicationContext());
			}
			ArrayList<WikiItems> list = wh.retriveLastArticlesInHistory();
			
			return list;
		}
		
		@Override
		protected void onPostExecute(ArrayList<WikiItems> list){
			
			if(list!=null){
				Activity ctx =getActivity();
				histdialog = new Dialog(ctx);
				histdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
				LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				View v=inflater.inflate(R.layout.offline_historylist, null,false);
				histdialog.setContentView(v);
				histdialog.setOwnerActivity(getActivity());
				// A zero color gives the dialog window a transparent background.
				histdialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				histdialog.setCancelable(true);
				ListView listad = (ListView) histdialog.findViewById(R.id.historylist);
				
				Button home = (Button) histdialog.findViewById(R.id.backtohomebutt);
				home.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						histdialog.dismiss();
						interactWithHostActivity.back2home();
					}
				});
				Button clearHist = (Button) histdialog.findViewById(R.id.clearHistoy);
				clearHist.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// deleteHistory returns -1 on failure; in either case the dialog is
						// rebuilt by showHistory so it shows the current list.
						Integer ret = wh.deleteHistory();
						if(ret==-1){
							Toast.makeText(getActivity(), "Error, impossible to delete offline history", Toast.LENGTH_SHORT).show();
						}
						histdialog.dismiss();
						showHistory();
					}
				});
				
				Button close = (Button) histdialog.findViewById(R.id.close);
				close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						histdialog.dismiss();
					}
				});		
				
				WikiItemsArrayAdapter adapterWikiItems = new WikiItemsArrayAdapter(getActivity().getApplicationContext(),list);
				listad.setAdapter(adapterWikiItems);

				listad.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> l, View v, int position,
							long id) {
						// A history entry is opened through the same search path as a query: the
						// id goes in the query, the title in the extra data key, and app_data is
						// 1.
						WikiItems cl = (WikiItems) l.getAdapter().getItem(position);
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SEARCH);
						intent.putExtra(SearchManager.QUERY, String.valueOf(cl.getId()));
						intent.putExtra(
								"intent_extra_data_key", cl.getTitle());
						intent.putExtra("app_data", 1);
						onNewIntent(intent);
						histdialog.dismiss();
					}
				});
				
				// The wait dialog from onPreExecute is only dismissed here, when a list came back.
				waitdialog.dismiss();

				histdialog.show();
			}
		}
	}
	
	public class StuffParser extends AsyncTask<String, Void, Void> {

		private String api;
		private int dbversion;
		private String TAG="Query Parser";
		
		@Override
		protected void onPreExecute() {
			if(logs){
				Log.i(TAG,"inizio parse");
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				parseXML(params[0]);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				popupNoOtherLanguagesAvailable();
			} catch (SAXException e) {
				e.printStackTrace();
				popupNoOtherLanguagesAvailable();
			} 
			return null;
		}
		private HandlerXmlOtherLanguages handler=null;


		@Override
		protected void onPostExecute(Void v) {
			// handler is only set once parseXML has created it.
			if (handler.getOtherLanguageLinks() != null) {
				langlinks = getLinkList(handler.getOtherLanguageLinks(), interactWithHostActivity.getMobilePrefix());
				langlinksTitles = getLinkList(handler.getOtherLanguageLinks());
				int[] filtered_isos = null;
				boolean interrupted=false;
				// Any failure while filtering languages is treated like having no other languages.
				try{
					filtered_isos = filterLinkIso(handler.getOtherLanguageLinks());
				}catch (Exception e){
					e.printStackTrace();
					interrupted=true;
				}
				if(!interrupted){
					// Slot 0 holds the current language, so both arrays are one longer than the
					// filtered list.
					String[] linkiso = new String[filtered_isos.length + 1];
					String[] linktitle = new String[filtered_isos.length + 1];
					String[] ttiso = getActivity().getResources().getStringArray(
							R.array.language_nodefault_url);
					HashMap<String, String> map = getLinkList(handler
							.getOtherLanguageLinks());
					for (int i = 0; i < filtered_isos.length + 1; i++) {
						if (i == 0) {
							linkiso[i] = interactWithHostActivity.getLanguage();
							linktitle[i] = "";
						} else {
							// filtered_isos holds indexes into the language_nodefault_url array,
							// shifted by one because of slot 0.
							linkiso[i] = ttiso[filtered_isos[i - 1]];
							linktitle[i] = map.get(linkiso[i]);
						}
						Log.d(TAG, "add iso " + linkiso[i] + " title " + linktitle[i]);
					}
					popupSwitchToNextLanguage();
				}else{
					popupNoOtherLanguagesAvailable();
				}
			}else{
			popupNoOtherLanguagesAvailable();
			}
		}
		
		public void parseXML(String stream) throws ParserConfigurationException, SAXException{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			try {
				// Parsing still goes ahead if neither feature can be set.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// the parser may not support these features
			}
			handler = new HandlerXmlOtherLanguages();
			xr.setContentHandler(handler);
			// Parse errors are swallowed, so the handler keeps whatever it collected before the
			// error.
			try {
				xr.parse(new InputSource(new StringReader(stream)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Parses the table of contents xml and enables the button
	 * that opens the list of the article's sections
	 *
	 */
	private class TOCParser extends AsyncTask<String, Void, Void> {

		private HandlerXmlWikiTableOfContents handler;

		@Override
		protected Void doInBackground(String... params) {
			try {
				parseXML(params[0]);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} 
			return null;
		}
		
		public void parseXML(String stream) throws ParserConfigurationException, SAXException{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// the parser may not support these features
			}
			handler = new HandlerXmlWikiTableOfContents();
			xr.setContentHandler(handler);
			try {
				xr.parse(new InputSource(new StringReader(stream)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Void v) {
			// All three lists come from the same handler, and the adapter reads TOClevels by the
			// same position as TOClines.
			TOClines = handler.getLines();
			TOCanchors = handler.getAnchors();
			TOClevels= handler.getToclevels();
			// The TOC button is only shown, and tocDone only set, when the parse produced lines.
			if(TOClines!=null){
				tocDone=true;
				buttonToc.setVisibility(View.VISIBLE);
				buttonToc.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popupTOC();
					}
				});
			}
		}

	}


	private class TOCadapter extends ArrayAdapter<String> {
		private final Context _context;
		private final List<String> _values;
		private final int _viewResourceId;

		public TOCadapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
			this._context = context;
			this._values = objects;
			this._viewResourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) _context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(_viewResourceId, parent, false);
			if(TOClines!=null){
				int toclevel= TOClevels.get(position);

				TextView tv = (TextView) rowView.findViewById(R.id.titlehist);
				AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) rowView.getLayoutParams();
				String tabs="";
				// indent each entry according to its section level
				for(int i=1;i<toclevel;i++){
					tabs+="&nbsp;&nbsp;&nbsp;";
				}
				tv.setText(Html.fromHtml(tabs+TOClines.get(position)));				
				return rowView;
			}else{
				return rowView;
			}
		}
	}


	public class TransformerAsynk extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			if(interactWithHostActivity!=null){
				// With no host activity, dbversion keeps its previous value, and its default of 0
				// selects the full cleanup pipeline.
				dbversion = interactWithHostActivity.getDbVersion();
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String articleBody="";
			if(transformer==null){
				transformer = new Wiki2HtmlTransformer();
				transformer.setContext(getActivity().getApplicationContext());
			}
			transformer.setWhiteOnBlack(!getTheme());
			if(params[1]!=null){
				// Databases of version 2 or lower hold raw wiki text that has to be cleaned step
				// by step before mylynParse; newer versions go straight to the parser.
				if(dbversion<=2){
					if(logs){Log.d(TAG, "expandTemplate");}
					publishProgress(1);
					articleBody= transformer.expandTemplateSaveMath(params[1]);
					if(logs){Log.d(TAG, "removeHtmlComments");}
					articleBody= transformer.removeHtmlComments(articleBody);
					
					publishProgress(2);
					if(logs){Log.d(TAG, "removeHtmlTagRef");}
					articleBody= transformer.removeHtmlTag(articleBody, "ref");
					articleBody= transformer.edoRemovesHtmlTag(articleBody,"ref");
					
					publishProgress(3);
					if(logs){Log.d(TAG, "removeHtmlTagNoinclude");}
					articleBody= transformer.removeHtmlTag(articleBody, "noinclude");
					
					publishProgress(4);
					if(logs){Log.d(TAG, "removeHtmlTagDiv");}
					articleBody= transformer.removeHtmlTag(articleBody, "div");
					
					publishProgress(5);
					if(logs){Log.d(TAG, "edoRemovesHtmlTagTimeline");}
					articleBody= transformer.edoRemovesHtmlTag(articleBody,"timeline");
					
					publishProgress(6);
					if(logs){Log.d(TAG, "removeParametricTag");}
					articleBody= transformer.removeParametricTag(articleBody,"ref");
					
					publishProgress(7);
					if(logs){Log.d(TAG, "removeStrangeLinks");}
					articleBody=transformer.removeStrangeLinks(articleBody);

					if(logs){Log.d(TAG, "done prepare");}
					publishProgress(8);
					if(!isCancelled()){					
						articleBody= transformer.mylynParse(articleBody);
						publishProgress(9);
					}else{
						publishProgress(0);
						cancel(true);
					}
				}else{
					publishProgress(3);
					if(logs){Log.d(TAG, "parse");}
					if(!isCancelled()){
						articleBody = transformer.mylynParse(params[1]);
						publishProgress(9);
					}else{
						publishProgress(0);
						cancel(true);
					}
				}
				if(logs){Log.d(TAG, "decorate");}
				if(!isCancelled()){
					articleBody = transformer.decorateHtml(params[0], articleBody);
					publishProgress(10);
				}else{
					publishProgress(0);
					cancel(true);
				}				
			}else{
				publishProgress(0);
				cancel(true);
				articleBody=params[0];
			}
			return articleBody;
		}


		@Override
		protected void onProgressUpdate(Integer... progress) {
			if(progress[0]>0 && progress[0]<10){
				setProgressPercent(progress[0]*10);
				pd.setVisibility(View.VISIBLE);
			}else if(progress[0]==10){
				pd.setProgress(0);
				pd.setBackgroundResource(R.drawable.shape_offline_bar);
			}
		}

		@Override
		protected void onPostExecute(String articleBody) {
			String dir= Environment.getExternalStorageDirectory()+File.separator+ "WikiApp" + File.separator;
			// toc runs before the null check, so it also receives a null body.
			toc(articleBody);
			if(articleBody!=null){
				// The page is written to display.html on external storage and loaded from there;
				// if writing fails, the HTML string is passed to showPage directly.
				try{
					File file;
					file = new File(dir+"display.html");
					FileWriter fw = new FileWriter(file);
					fw.write(articleBody);
					fw.flush();
					fw.close();
					// A fragment without a view cannot display the page, so loading is skipped.
					if(getView()!=null){
						showPage("file://"+dir+File.separator+"display.html");
					}
				}catch(IOException e){
					e.printStackTrace();
					if(getView()!=null){
						showPage(articleBody,mimeType, null);
					}
				}
			}
			publishProgress(0);
			SetFontSize();
		}

		@Override
		protected void onCancelled(String articleTitle) {
			Toast.makeText(
					getActivity().getApplicationContext(),
					"No article was found matching your search: " + "\"" + articleTitle + "\"",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Does no transformation: it reports 80% and then loads the display.html left by an earlier
	 * run.
	 */
	public class TransformerAsynkFake extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			Log.d("FAKE", "not doing anything");
			publishProgress(8);
			return "";
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			if(progress[0]>0 && progress[0]<10){
				setProgressPercent(progress[0]*10);
				pd.setVisibility(View.VISIBLE);
			}else if(progress[0]==10){
				pd.setProgress(0);
				pd.setBackgroundResource(R.drawable.shape_offline_bar);
			}
		}

		@Override
		protected void onPostExecute(String articleBody) {
			String dir= Environment.getExternalStorageDirectory()+File.separator+ "WikiApp" + File.separator;
			if(getView()!=null){
				showPage("file://"+dir+File.separator+"display.html");
			}
			publishProgress(0);
		}

		@Override
		protected void onCancelled(String articleTitle) {
			Toast.makeText(
					getActivity().getApplicationContext(),
					"No article was found matching your search: " + "\"" + articleTitle + "\"",
					Toast.LENGTH_LONG).show();
		}
	}


	public class WikiItemsArrayAdapter extends ArrayAdapter<WikiItems> {

		private Context context;
		private ArrayList<WikiItems> values;

		public WikiItemsArrayAdapter(Context context,
				ArrayList<WikiItems> myItems) {
			super(context, R.layout.offline_list_row, myItems);
			this.context = context;
			this.values = myItems;
		}

		public class ViewHolder {
			public TextView item1;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new row is inflated only when convertView is null, and its
			// TextView is cached in the tag.
			View v = convertView;
			ViewHolder holder;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getApplicationContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.offline_historylist_row, null);
				holder = new ViewHolder();
				holder.item1 = (TextView) v.findViewById(R.id.titlehist);

				v.setTag(holder);
			} else {

				holder = (ViewHolder) v.getTag();
			}

			WikiItems my = (WikiItems) values.get(position);

			// A null entry leaves the row showing whatever title it held before.
			if (my != null) {
				holder.item1.setText(my.getTitle());
			}

			return v;
		}
	}

	public class downloadingAndToDBTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i(TAG, "start download savepage");
		}

		@Override
		protected Void doInBackground(String... params) {
			// params[0] is the app name passed on to downloadingAndStore.
			String appname =params[0];
			downloadingAndStore(appname);
			return null;
		}

	}

}
