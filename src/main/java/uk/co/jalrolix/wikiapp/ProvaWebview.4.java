package uk.co.jalrolix.wikiapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.jalrolix.tools.AsyncDBQuery;

/**
 * Fragment that shows articles in a WebView in one of the MODALITY_* modes and reaches the host
 * activity through interactWithHostActivity.
 */
public class ProvaWebview extends Fragment {

	public static int MODALITY_ONLINE = 0;
	public static int MODALITY_OFFLINE = 1;
	public static int MODALITY_WIKTIONARY = 2;
	public static int MODALITY_ONLINE_MOBILEVIEW = 4;

	private WebView webview = null;
	private String TAG = "ProvaWebview";
	OnInteractionNeeded interactWithHostActivity;
	private Intent gotourl = null;
	private int mode;
	private Button buttonToc = null;
	private boolean logs = true;
	Uri UriSavedInCaseOfError = null;
	Boolean error = false;
	private String _title = "";

	private AsyncDBQuery asyncOtherLanguages;
	private StuffParser stuffParser;
	private HashMap<String, String> langlinksTitles;

	private ArrayList<String> TOCanchors ;
	private ArrayList<String> TOClines ;
	private ArrayList<Integer> TOClevels ;
	private AsyncDBQuery TOC;
	private TOCParser tocp;
	private String tocTitle;
	private boolean tocDone;

	/**
	 * Reloads the current page according to the current mode.
	 */
	public void reloadUrl(){
		// Online and wiktionary modes reload the WebView's current URL, rewritten by
		// SetMobileDesktop, with the font size applied before loading.
		if (mode == MODALITY_ONLINE) {
			if (webview != null) {
				String url = webview.getUrl();
				// A null or empty URL means nothing has been loaded yet, so there is nothing to
				// reload.
				if (url != null && url.length() > 0) {
					url = SetMobileDesktop(url);
					SetFontSize();
					webview.loadUrl(url);
				}
			}
		} 
		else if (mode == MODALITY_WIKTIONARY) {
			if (webview != null) {
				String url = webview.getUrl();
				if (url != null && url.length() > 0) {
					url = SetMobileDesktop(url);
					SetFontSize();
					webview.loadUrl(url);
				}
			}
		} 
		else if (mode == MODALITY_OFFLINE) {
			handleOfflineIntent(getIntent());
		}
		else if (mode == MODALITY_ONLINE_MOBILEVIEW) {
			// Mobileview rebuilds the request from the current title and language instead of
			// reading the WebView URL.
			if (webview != null){
				WikipediaUrlHandler wuh = new WikipediaUrlHandler();
				wuh.setDomain("wikipedia.org");
				wuh.setTitle(getTitle());
				wuh.setLanguage(getLanguage());
				openMobileview(wuh);
			}
		} 
	}

	public boolean canGoBack(){
		return webview.canGoBack();
	}
	
	public void goBack(){
		webview.goBack();
	}

	public void launchLangLinks() {
		// Only the two online modes query language links; other modes do nothing.
		if (mode == MODALITY_ONLINE || mode == MODALITY_ONLINE_MOBILEVIEW) {
			String url = webview.getUrl();
			if (url != null) {
				Uri uri = Uri.parse(url);
				Uri.Builder ub = new Uri.Builder();
				ub.scheme(uri.getScheme());
				ub.authority(uri.getAuthority());
				ub.appendPath("w");
				ub.appendPath("api.php");
				ub.appendQueryParameter("format", "xml");
				ub.appendQueryParameter("action", "query");
				ub.appendQueryParameter("prop", "langlinks");
				ub.appendQueryParameter("lllimit", "500");
				// In mobileview the host is always the language subdomain of wikipedia.org over
				// http, and the title comes from getTitle.
				if(mode == MODALITY_ONLINE_MOBILEVIEW){
					ub.scheme("http");
					ub.authority(getLanguage() + "." + "wikipedia.org");
					ub.appendQueryParameter("titles",getTitle());
				}
				else {
					if (uri.toString().contains("curid=")) {
						// The greedy prefix stops at the last c, u, r, i, d or '=' in the URL, so
						// "index.php?curid=12345" captures "12345".
						Pattern p = Pattern.compile(".*[curid=](.*)");
						Matcher m = p.matcher(url);
						if (m.find()) {
							if(logs) Log.d(TAG,m.group(1));
							ub.appendQueryParameter("pageids", m.group(1));
						}
					} 
					else {
                        // The title is the text after the last "/wiki/"; a URL without "/wiki/" is
                        // passed whole.
                        String[] id =  url.split("/wiki/");
						ub.appendQueryParameter("titles",id[id.length-1]);
					}
				}
				ub.build();
				asyncOtherLanguages = new AsyncDBQuery();
				asyncOtherLanguages
						.setOnPostExecuteListener(new AsyncDBQuery.OnPostExecuteListener() {
							@Override
							public void executeOnPostExecute(
									String streamtostring) {
								// Cancel any earlier parse so only the newest response is parsed.
								if (stuffParser != null)
									stuffParser.cancel(true);
								stuffParser = (StuffParser) new StuffParser()
										.execute(streamtostring);
							}
						});
				asyncOtherLanguages
						.setOnCancelledListener(new AsyncDBQuery.OnCancelledListener() {
							@Override
							public void executeOnCancelled(
									String streamtostring) {
								// On cancel the listener's message string is shown as a toast.
								Toast.makeText(getActivity(), streamtostring,
										Toast.LENGTH_LONG).show();
							}
						});
				if(logs)Log.d(TAG, "asyncOtherLanguages " + url + " ub " + ub.toString());
				asyncOtherLanguages.execute(ub.toString());
			}
		}
	}

	/**
	 * 
	 * @return shows the other language links and makes the user choose where to open the related article
	 */
	public boolean popupSwitchToNextLanguage() {
		// Builds a spinner of languages with a link to this article, opening the chosen one in the
		// current mode. Every entry is removed from the map returned by getLanglinks as it is
		// visited.
		HashMap<String, String> lista = getLanglinks();
		HashMap<String, String> all_langs = new HashMap<String, String>();
		String[] ilext = getActivity().getResources().getStringArray(R.array.language_no_default);
		String[] ilc = getActivity().getResources().getStringArray(R.array.language_nodefault_url);
		// ilext and ilc are parallel: the code at index i maps to the display name at index i, so
		// ilc must be at least as long as ilext.
		for(int i = 0;i<ilext.length;i=i+1){
			all_langs.put(ilc[i], ilext[i]);
		}
		final ArrayList<String> lingue = new ArrayList<String>();
		final ArrayList<String> linguec = new ArrayList<String>();
		final ArrayList<String> links = new ArrayList<String>();
		// These codes always come first, in this order, when the resources know them, even if the
		// article has no link there; their links entry is then null.
		final String[] item = {"en","de","fr","it","po","es","zh","ru","nl","pr","sv"};
		for(int k=0;k<item.length;k=k+1){
			if(all_langs.containsKey(item[k])){
				linguec.add(item[k]);
				lingue.add(all_langs.get(item[k]));
				links.add((String) lista.get(item[k]));
			}
		}

		boolean savePreference = false;
		Iterator<?> it = lista.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();
			// A link in one of the listed codes is not added twice; it only sets savePreference,
			// which is passed on to updateLanguageSelector.
			if (pairs.getKey().equals(item[0]) || pairs.getKey().equals(item[1])||
					pairs.getKey().equals(item[2])|| pairs.getKey().equals(item[3]) || 
					pairs.getKey().equals(item[4])|| pairs.getKey().equals(item[5])|| 
					pairs.getKey().equals(item[6])|| pairs.getKey().equals(item[7])|| 
					pairs.getKey().equals(item[8])|| pairs.getKey().equals(item[9])|| 
					pairs.getKey().equals(item[10])) {
				savePreference = true;
			}
			else if (all_langs.get((String)pairs.getKey()) != null) {
				linguec.add((String)pairs.getKey());
				lingue.add(all_langs.get((String) pairs.getKey()));
				links.add((String) pairs.getValue());
			}
			it.remove();
		}

		/* Creating the popup */
		LinearLayout outerLayout = new LinearLayout(getActivity());
		outerLayout.setOrientation(LinearLayout.VERTICAL);
		outerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		TextView text1 =  new TextView (getActivity());
		text1.setText(getActivity().getResources().getString(R.string.online_get_article_in_other_language));
		text1.setTextColor(getActivity().getResources().getColor(R.color.body_text_2));
		final Spinner s1 = new Spinner(getActivity());
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, lingue);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s1.setAdapter(adapter1);
		s1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0,
					View arg1, int arg2, long arg3) {
				Log.d("User Sort", String.format("%d", arg2));
				arg0.setSelection(arg2);
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Position 0 is the first listed code present in the resources.
		s1.setSelection(0); //sets default language as default selection
		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		ab.setTitle("Change Language");
		final boolean saveit = savePreference;
		ab.setPositiveButton(R.string.offline_continue_anyway, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The position indexes lingue, linguec and links alike, since the three lists are
				// always appended together.
				int arg2 = s1.getSelectedItemPosition();
				if(mode == MODALITY_ONLINE){
					// A null link means no article in that language; the dialog just closes.
					if(links.get(arg2) != null){
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(links.get(arg2)));
						intent.putExtra("mode",MODALITY_ONLINE);
						gotoNewUrl(intent);
						interactWithHostActivity.updateLanguageSelector(linguec.get(arg2),saveit);
					}
				}
				else if(mode == MODALITY_ONLINE_MOBILEVIEW){
					if(links.get(arg2) != null){
						String newlingua = linguec.get(arg2);
						// Mobileview opens by the translated title from langlinksTitles, not by
						// URL.
						String newtitle = langlinksTitles.get(newlingua);
						openMobileview(newlingua,newtitle);
						interactWithHostActivity.updateLanguageSelector(linguec.get(arg2),saveit);
					}
				}
				dialog.dismiss();
			}});
		ab.setNegativeButton(R.string.offline_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		LinearLayout ll2 = new LinearLayout(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog));  
		ll2.setOrientation(LinearLayout.HORIZONTAL);
		ll2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ll2.addView(text1);
		ll2.addView(s1);
		outerLayout.addView(ll2);
		ab.setView(outerLayout);
		// Only the two buttons close the dialog.
		ab.setCancelable(false);
		ab.create().show();
		return true;
	}

	public void setUrlHandler(WikipediaUrlHandler wuh) {
		// dispatches the handler's action according to the current mode and domain
		tocDone = false;
		try {
			Uri uri = null;
			if (mode == MODALITY_ONLINE_MOBILEVIEW) {
				if (wuh.getWAction() == WikipediaUrlHandler.WAction.TITLE_ADDRESS || wuh.getWAction() == WikipediaUrlHandler.WAction.ARTICLE_OF_THE_DAY) {
					if (wuh.getWAction() == WikipediaUrlHandler.WAction.ARTICLE_OF_THE_DAY){
						// Article of the day in mobileview opens the main page title.
						wuh.setTitle("Main_page");
					}
					Log.w("ProvaWebview setUrlHandler" , "lang " + wuh.getLanguage());
					openMobileview(wuh);
				} else if (wuh.getWAction() == WikipediaUrlHandler.WAction.PAGEID_ADDRESS) {
					launchId2Title(wuh.getPageid());
				}
				else if (wuh.getWAction() == WikipediaUrlHandler.WAction.SEARCH) {
					interactWithHostActivity.onSearchSubmit(wuh.getSearchString(),MODALITY_ONLINE);
				}
			} 
			else {
				// Only these three domains build a web URI; "offline" becomes a search intent and
				// reading-list files open as local files.
				if (wuh.getDomain().equals("wikipedia.org")
						|| wuh.getDomain().equals("wiktionary.org")
						|| wuh.getDomain().equals("wikitravel.org")) {
					if (wuh.getWAction() == WikipediaUrlHandler.WAction.TITLE_ADDRESS) {
						uri = wuh.getWikiArticleAddress();
						_title = wuh.getTitle();
						if (uri.getLastPathSegment()
								.equals("errorTitleNotFound")) {
							// The error flag keeps the toast from repeating on consecutive misses.
							if (!error)
								Toast.makeText(
										getActivity(),
										getActivity()
												.getResources()
												.getString(
														R.string.webview_not_found_article_in_languageselected_toast),
										Toast.LENGTH_LONG).show();
							// On a missing article the last good URI is loaded again; if none was
							// saved, uri stays null and nothing loads.
							uri = UriSavedInCaseOfError;
							error = true;
						} else {
							UriSavedInCaseOfError = wuh.getWikiArticleAddress();
							error = false;
							if(mode == MODALITY_ONLINE_MOBILEVIEW){
								launchTOC(wuh.getTitle());
							}
						}
					} else if (wuh.getWAction() == WikipediaUrlHandler.WAction.PAGEID_ADDRESS) {
						uri = wuh.getWikiPageidAddress(wuh.getPageid());
						UriSavedInCaseOfError = wuh.getWikiPageidAddress(wuh
								.getPageid());
						launchId2Title(wuh.getPageid());
					} else if (wuh.getWAction() == WikipediaUrlHandler.WAction.SEARCH) {
						uri = wuh.getSearchLink();
					} else if (wuh.getWAction() == WikipediaUrlHandler.WAction.ARTICLE_OF_THE_DAY) {
						uri = wuh.getArticleOfTheDay();
					} else if (wuh.getWAction() == WikipediaUrlHandler.WAction.MAIN_PAGE) {
						uri = wuh.getMainPage();
					}
					if (uri != null) {
						Log.d(TAG, uri.toString());
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(uri);
						intent.putExtra("mode", wuh.getMode());
						// If the host is not ready it throws NullPointerException; the intent is
						// kept in gotourl and still passed to gotoNewUrl.
						try {
							interactWithHostActivity.setupLanguageSpinner(
									new String[] { interactWithHostActivity
											.getLanguage() },
									new String[] { "" });

						} catch (NullPointerException e1) {
							e1.printStackTrace();
							gotourl = intent; // store for later
						}
						gotoNewUrl(intent);
					}
				} else if (wuh.getDomain().equals("offline")) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEARCH);
					intent.putExtra("query", wuh.getSearchString());
					intent.putExtra("user_query", wuh.getSearchString());
					onNewIntent(intent);
				}
				else if (wuh.getWAction() == WikipediaUrlHandler.WAction.READING_LIST_FILE){
					String localFile = wuh.getLocalFile();
					{
						Intent go = new Intent();
						go.setAction(Intent.ACTION_VIEW);
						go.setData(Uri.parse(localFile));
						go.putExtra("localfile", true);
						gotoNewUrl(go);
					}
				}
			} 
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return;
	}

	/**
	 * Requests the section list of the given title from the mobileview API and parses it with
	 * TOCParser.
	 */
	private void launchTOC(String title){ //reference title
		TOC = new AsyncDBQuery();
		TOC.setOnPostExecuteListener(new AsyncDBQuery.OnPostExecuteListener() {
			@Override
			public void executeOnPostExecute(String streamtostring) {
				// The TOC stays not done while the new response is parsed.
				tocDone = false;
				if(streamtostring != null) {
					tocp = new TOCParser();
					Log.d(TAG,streamtostring);
					tocp.execute(streamtostring);
				}
			}
		});
		TOC.setOnCancelledListener(new AsyncDBQuery.OnCancelledListener() {
			@Override
			public void executeOnCancelled(String streamtostring) {
				complain(streamtostring);
			}
		});
		if (title != null) {
			boolean doit = true;
			// The same title is not fetched twice; the saved title is compared with underscores
			// turned into spaces.
			if (tocTitle!= null && tocTitle.equals(title.replace("_", " "))){
				doit = false;
			}
			// The online modes never fetch a TOC here.
			if(mode == MODALITY_ONLINE || mode == MODALITY_ONLINE_MOBILEVIEW){
				doit = false;
			}
			if (doit){
				String tocapi = "http://%s.wikipedia.org/w/api.php?action=mobileview&page=%s&sections=0&format=xml&prop=sections&sectionprop=line|anchor|toclevel" ;
				buttonToc.setVisibility(View.GONE);
				tocTitle = title;
				// Spaces become '+', so "New York" is sent as page=New+York.
				Log.d(TAG, String.format(tocapi, getLanguage(),title.replace(" ", "+")));
				TOC.execute(String.format(tocapi, getLanguage(),title.replace(" ", "+")));
			}
		}
	}

	/**
	 * Shows the parsed section list when it is ready; otherwise it clears the lists and shows no
	 * dialog.
	 */
	public void popupTOC() {
		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		final SharedPreferences sp = interactWithHostActivity.getDefaultSharedPreferences();
		boolean alwaystrue = true;
		if (alwaystrue) {
			final ListView lv = new ListView(getActivity());
			ab.setView(lv);
			final AlertDialog dialog = ab.create();
			if (tocDone){
				TOCadapter adapter = new TOCadapter(getActivity(),
						R.layout.offline_historylist_row, TOClines);
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {
						String url = ProvaWebview.this.webview.getUrl();

						// Any existing fragment is dropped before adding the anchor:
						// ".../Rome#History" with anchor "Climate" loads ".../Rome#Climate".
						if(url.contains("#")){
							url = ProvaWebview.this.webview.getUrl().substring(0,url.indexOf("#"));
						}
						Log.d(TAG, "should load with anchor: " + url + "#" + TOCanchors.get(arg2));
						// Anchor loading is used only from KitKat on; on older versions a tap only
						// closes the dialog.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							ProvaWebview.this.webview.loadUrl(url +"#"+TOCanchors.get(arg2)); //this is not possible before kitkat
						} else {
							String firstLine = TOClines.get(0) + "#"; // no anchor navigation before kitkat
						}
						dialog.dismiss();
					}
				});
				dialog.show();
			} else {
				TOClines = null;
				TOCanchors = null;
				TOClevels = null;
			}
		}
		else {
			LinearLayout outerLayout = new LinearLayout(getActivity());
			outerLayout.setOrientation(LinearLayout.VERTICAL);
			outerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			TextView explain =  new TextView (getActivity());
			explain.setText(R.string.online_toc_availability);
			TextView textWifi =  new TextView (getActivity());
			textWifi.setText("Collapse Sections");
			textWifi.setTextColor(getActivity().getResources().getColor(R.color.body_text_2));
			final CheckBox checkWifi = new CheckBox(getActivity());
			checkWifi.setEnabled(true);
			checkWifi.setChecked(true);
			LinearLayout llW = new LinearLayout(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog));
			llW.setOrientation(LinearLayout.HORIZONTAL);
			llW.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			llW.addView(checkWifi);
			llW.addView(textWifi);
			outerLayout.addView(explain);
			outerLayout.addView(llW);
			ab.setPositiveButton(getActivity().getResources().getString(R.string.news_confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences.Editor edit = sp.edit();
					edit.putBoolean("online_collapse_section", checkWifi.isChecked());
					edit.commit();
					dialog.dismiss();
				}});
			ab.setView(outerLayout);
			ab.create().show();
		}

	}

}
