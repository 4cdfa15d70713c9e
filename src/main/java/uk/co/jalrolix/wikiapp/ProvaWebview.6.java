package uk.co.jalrolix.wikiapp;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import uk.co.jalrolix.tools.AsyncDBQuery;
import uk.co.jalrolix.wikiapp.offline.HandlerXmlWikiOnline;
import uk.co.jalrolix.wikiapp.offline.Wiki2HtmlTransformer;
import uk.co.jalrolix.wikiapp.offline.WikiDBHandler;

public class ProvaWebview extends Fragment {
	public static int MODALITY_ONLINE_MOBILEVIEW = 4;

	private ArrayList<String> TOCanchors;
	private ArrayList<Integer> TOClevels;
	private ArrayList<String> TOClines;

	public ArticleParser articleParser;
	public AsyncDBQuery asyncMobileview;
	OnInteractionNeeded interactWithHostActivity;
	public String mimeType;
	public MobileviewParser2 mobileviewParser2;
	public Wiki2HtmlTransformer transformer;
	private WikiDBHandler wh;
	public boolean whiteOnBlack;

	private WebView webview = null;
	private MobileviewWebview webviewclient = null;
	private ProgressBar pd = null;

	private String TAG = "ProvaWebview";
	private boolean logs = true;

	private String handleid;
	private boolean doLangLinks = false;
	public String javascriptctrl = null;

	private String _title = "";

	private int mode;
	private boolean sync_article = false;

	public void openMobileview(WikipediaUrlHandler uh){
		boolean notpageid = true;
		String titleurl= "";

		if(notpageid)
		{
			if(uh.getTitle()==null)
			// no title... obtain info through pageids
				launchId2Title(uh.getPageid());
			else
			{
				titleurl = "file:///android_asset/wiki.html";
				if(uh.getLanguage()!=null){
					Log.d("openMobileview", uh.getLanguage());
					interactWithHostActivity.updateLanguageSelector(uh.getLanguage(), false);
				}

				webviewclient.finished = false;
				webview.loadUrl(titleurl);
				String script;
				if(getTheme())
					// o color: white on bg:black
					script = createJSScript("setWhiteOnBlack(true);");
				else
					// o color: blck on bg:white
					script = createJSScript("setWhiteOnBlack(false);");
				webview.loadUrl(script);

				_title = uh.getTitle();
			}
		}
		else{
			final boolean xml = true;

			asyncMobileview = new AsyncDBQuery();
			asyncMobileview.setOnPostExecuteListener(new AsyncDBQuery.OnPostExecuteListener() {
				@Override
					public void executeOnPostExecute(String streamtostring) {
					if(xml)
					{
						mobileviewParser2 = new MobileviewParser2();
						mobileviewParser2.execute(streamtostring);
					}
					else {
						String mobileviewarg = StringEscapeUtils.unescapeHtml3(streamtostring);

						StringBuilder contents = new StringBuilder();
						contents.append("<html lang=\"");
						contents.append("en");
						contents.append("\">");

						contents.append("<head><title>");
						contents.append("</title>");
						contents.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />");
						contents.append("<link rel=\"stylesheet\" href=\"load_php_css1.css\" />");
						if (whiteOnBlack)
							// o color: white on bg:black
							contents.append("<style type=\"text/css\">body {  background: black; color: white;  } a { color: #08c3e5; } h2, h3, h4, h5, h6 { background-color: #222 ;}</style>");
						contents.append("<script type=\"text/javascript\">");
						contents.append("var data = " + mobileviewarg + ";");
						contents.append("var obj = data['mobileview']; var normalizedtitle = obj['normalizedtitle']; var sections = obj['sections'];	var htmltext =\"\" ; for (var i in sections){ htmltext += sections[i]['text']; }; document.body.innerHTML = htmltext; document.title = normalizedtitle;");
						contents.append("</script>");
						contents.append("</head>");

						contents.append("<body>");
						contents.append("<div id=\"contents\" class=\"body\">");

						contents.append("<div class=\"footer\">");
						contents.append("</div>");

						contents.append("</body>");
						contents.append("</html>");

						String articleBody = contents.toString();
						if (logs)
							Log.w("debug", contents.toString());

						// display the article
						if (articleBody != null) {
							Log.d(TAG, articleBody);
							String dir = Environment.getExternalStorageDirectory() + File.separator + "WikiApp" + File.separator;
							File file;
							FileWriter fw;
							try {
								file = new File(dir + "display.html");
								fw = new FileWriter(file);

								fw.write(articleBody);
								fw.flush();
								fw.close();

								if (getView() != null)
									showPage("file://" + dir + File.separator + "display.html");
							} catch (IOException e) {
								e.printStackTrace();
								if (getView() != null)
									showPage(articleBody, mimeType, null);
							}
						}
					}
					}
				});

			Log.d("openmobileview", titleurl);
			asyncMobileview.execute(titleurl);
		}
	}

	public int getModality(){
		return mode;
	}

	public class ArticleParser extends AsyncTask<String, Void, Void> {
		private String TAG = "Query Parser";
		private HandlerXmlWikiOnline handler = null;
		private String api;
		private int dbversion = 3;
		@Override
			protected void onPreExecute() {
			if(logs)
				Log.i(TAG, "inizio parse");

		}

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

		@Override
			protected void onPostExecute(Void v) {
			String articleBody = handler.getArticleBody();
			// display the article
			if (articleBody != null) {
				Log.d(TAG, articleBody);

				if(transformer==null)
					transformer = new Wiki2HtmlTransformer();

				if(dbversion>1){
					articleBody = transformer.expandTemplateSaveMath(articleBody);
					articleBody = transformer.removeHtmlComments(articleBody);
					articleBody = transformer.removeHtmlTag(articleBody, "ref");
					articleBody = transformer.removeHtmlTag(articleBody, "noinclude");
					articleBody = transformer.removeHtmlTag(articleBody, "div");
					articleBody = transformer.edoRemovesHtmlTag(articleBody, "timeline");
					articleBody = transformer.removeParametricTag(articleBody, "ref");
					articleBody = transformer.removeStrangeLinks(articleBody);
				}
				String articleTitle = handler.getArticleTitle();
				if (sync_article) {
					Integer id = wh.getArticleId();
					if (wh.getArticleId() != null) {
						wh.updateArticleIntoDB(wh.getArticleId(), articleBody);
						sync_article = false;
					} else {
						id = wh.retrieveIDByTitle(articleTitle);
						if (id != -1) {
							wh.updateArticleIntoDB(id, articleBody);
							sync_article = false;
						}
						else
							sync_article = false; //la cosa è vuota, e il parser ha finito
					}
					if (transformer.hasLocationInfo()) {
						Log.w(TAG, String.format("should insert into geo %4f,%4f", transformer.getLatitude(),
									transformer.getLongitude()));

						if (id != -1) {
							wh.insertGeoIntoDB(id, transformer.getLatitude(), transformer.getLongitude());
						}
					}
				} else {
					wh.insertIntoDB(articleTitle, articleBody);
					try {
						handleid = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				displayArticle(articleTitle, articleBody);
			}
		}

		public void parseXML(String stream) throws ParserConfigurationException, SAXException{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// the parser does not support switching these features
			}
			handler = new HandlerXmlWikiOnline();
			xr.setContentHandler(handler);
			try {
				xr.parse(new InputSource(new StringReader(stream)));
			} catch(Exception e){
				e.printStackTrace();
			}
		}

	} //end articleParser class

	public class AsyncWikiApiQuery extends AsyncDBQuery
	{
		private String TAG = "AsyncDBQuery";

		@Override
			protected void onPreExecute() {
			if(logs)
				Log.i(TAG, "loading asynk");
			publishProgress(1);
		}

		@Override
			protected void onPostExecute(String streamtostring) {
			if(streamtostring!=null)
			{
				if(streamtostring.length()>0)
				{
					articleParser = (ArticleParser) new ArticleParser().execute(streamtostring);
					if(logs)
					{
						Log.i(TAG, "stop loading asynk");

						if (logs)
							Log.d(TAG, streamtostring);
					}
				}
				else if(streamtostring.length()==0)
				{
					if(logs)
						Log.i(TAG, "non ci sono altre radio nel db");
					Toast.makeText(getActivity().getBaseContext(), "No item found", Toast.LENGTH_LONG).show();
				}
			}
			else if (logs)
				Log.d(TAG, "nothing downloaded.");
		}

		@Override protected	void onProgressUpdate(Integer ... progress) {
			if(progress[0]>0 && progress[0]<10)
			{
				setProgressPercent(progress[0]);
				pd.setVisibility(View.VISIBLE);
			}
			else if (progress[0] == 10)
				pd.setVisibility(View.INVISIBLE);
		}

		@Override
			protected void onCancelled(String result) {
			final String results = result;
			getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
					Toast.makeText(getActivity(), results, Toast.LENGTH_LONG).show();
					publishProgress(0);
					}
				});
			super.onCancelled(result);
		}
	} //end asyncwikiapiquery

	public class HandlerXmlOtherLanguages extends DefaultHandler {

		Boolean currentElement = false;
		String currentValue = null;
		Boolean inLanglinks = false;
		Boolean inLl = false;

		String lang = null;
		String articleTitle = null;
		StringBuilder articleBuilder = null;

		public Integer count = 0;
		ArrayList<String> lingue;

		@Override
			public void startElement(String uri, String localName, String qName,
					Attributes attributes) throws SAXException {

			currentElement = true;
			if (qName.equals("ll")) {
				inLl = true;
				articleBuilder = new StringBuilder();
				lingue.add(attributes.getValue("lang"));

				if (logs)
					Log.d("links parser", attributes.getValue("lang"));
			}
			if (qName.equals("langlinks")) {
				inLanglinks = true;
				lingue = new ArrayList<String>();
			}
		}

		@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {

			currentElement = false;

			/** set value */
			if (qName.equals("langlinks")) {
				inLanglinks = false;
			}
			if (qName.equals("ll") && inLl) {
				inLl=false;
				lingue.add(articleBuilder.toString());

				if (logs)
					Log.d("links parser", articleBuilder.toString());
			}

		}

		@Override
			public void characters(char[] ch, int start, int length)
			throws SAXException {
			if (currentElement) {
				currentValue = new String(ch, start, length);
				currentElement = false;
			}

			if(articleBuilder!=null)
				for(int i=start;i<start+length;i++)
				{
					articleBuilder.append(ch[i]);
				}
		}

		public ArrayList<String> getOtherLanguageLinks() {
			return lingue;
		}

	}

	private class I2TParser extends AsyncTask<String, Void, Void> {
		private HandlerXmlWikiPageId2Title handler;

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
			} catch (SAXException e) {
				// the parser does not support switching these features
			}
			handler = new HandlerXmlWikiPageId2Title();
			xr.setContentHandler(handler);
			try {
				xr.parse(new InputSource(new StringReader(stream)));
			} catch(Exception e){
				e.printStackTrace();
			}

		}

		@Override
			protected void onPostExecute(Void v) {
			if(handler.getArticleTitles()!=null && handler.getArticleTitles().get(0)!=null)
			{
				if(mode==MODALITY_ONLINE_MOBILEVIEW)
				{
					launchTOC(handler.getArticleTitles().get(0));
					WikipediaUrlHandler wuh = new WikipediaUrlHandler();
					wuh.setDomain("wikipedia.org");
					wuh.setTitle(handler.getArticleTitles().get(0));
					wuh.setLanguage(getLanguage());
					openMobileview(wuh);
				}
				else
				// ricavato dalla pageid il titolo dell'articolo in lingua L
					_title = handler.getArticleTitles().get(0);
			}
		}
	} // classe I2TParser

	private class Item {
		private String name;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

	}

	public class JavaScriptInterface {
		Context mContext;

		JavaScriptInterface(Context c) {
			mContext = c;
		}

		public void setjava(String pippo) {
			javascriptctrl = pippo;
		}
	}

	public class MobileviewJavascriptInterface {
		Context mCtx;

		public MobileviewJavascriptInterface(Context ctx) {
			mCtx = ctx;
		}

		public void setProgress(final int pippo){
			getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
					ProvaWebview.this.setProgress(pippo);
					}
				});
		}

		public void doLangLinks(final String title){
			_title = title;
		}

		public void addToTOC(String line, String anchor, String level){
			if(TOClines==null)
				TOClines = new ArrayList<String>();
			if(TOCanchors==null)
				TOCanchors = new ArrayList<String>();
			if(TOClevels==null)
				TOClevels = new ArrayList<Integer>();

			if(logs)
				Log.w("JSInterface", String.format("%s %s %s", line, anchor, level));

			try {
				TOClines.add(line);
				TOCanchors.add(anchor);
				TOClevels.add(Integer.parseInt(level));
			} catch (Exception e){
				e.printStackTrace();
			}
		}

		public void createTOC(){ //called after all the html document has been loaded
			getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
					ProvaWebview.this.createTOC();
					}
				});
		}

		public void resetTOC(){
			getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
					Log.w(TAG, "reset TOC");
					ProvaWebview.this.resetTOC();
					}
				});
		}

		public void setFinished(boolean end){
			webviewclient.finished=end;
		}

		public void complain(final String e) {
			getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
					Toast.makeText(getActivity().getApplicationContext(),
						e,
						Toast.LENGTH_LONG).show();
					}
				});
		}

	} //end classe MobileviewJavascriptInterface

	public class MobileviewParser extends AsyncTask<String, Void, Void> {
		private String TAG = "Query Parser";
		private HandlerXmlWikiMobileview handler = null;
		private String api;

		@Override
			protected void onPreExecute() {
			if(logs)
				Log.i(TAG, "inizio parse");
		}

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

		@Override
			protected void onPostExecute(Void v) {
			ArrayList<String> content = handler.getDocument();
			String articleBody = null;
			String articleTitle = handler.getNormalizedTitle();

			if (content != null){
				StringBuilder sb = new StringBuilder();
				for (int i=0; i<content.size(); i++){
					sb.append(content.get(i));
				}
				articleBody = sb.toString();

				toc(articleBody);
				articleBody = decorateHtml(articleTitle, articleBody);
			}

			// display the article
			if (articleBody != null) {
				String dir = Environment.getExternalStorageDirectory() + File.separator + "WikiApp" + File.separator;
				File file;
				FileWriter fw;
				try {
					file = new File(dir + "display.html");
					fw = new FileWriter(file);

					fw.write(articleBody);
					fw.flush();
					fw.close();

					if (getView() != null)
						showPage("file://"+dir+File.separator+"display.html");
				} catch (IOException e) {
					e.printStackTrace();
					if (getView() != null)
						showPage(articleBody, mimeType, null);
				}
			}
		}

		public void parseXML(String stream) throws ParserConfigurationException, SAXException{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// the parser does not support switching these features
			}
			handler = new HandlerXmlWikiMobileview();
			xr.setContentHandler(handler);
			try {
				xr.parse(new InputSource(new StringReader(stream)));
			} catch(Exception e){
				e.printStackTrace();
			}

		}

		public String decorateHtml(String title, String body){
			String lang = getLanguage();

			StringBuilder contents = new StringBuilder();
			contents.append("<html lang=\"");
			contents.append(lang);
			contents.append("\">");

			contents.append("<head><title>");
			contents.append(title);
			contents.append("</title>");
			contents.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />");
			contents.append("<link rel=\"stylesheet\" href=\"load_php_css1.css\" />");
			if (whiteOnBlack)
				contents.append("<style type=\"text/css\">body {  background: black; color: white;  } a { color: #08c3e5; } h2, h3, h4, h5, h6 { background-color: #222 ;}</style>");
			contents.append("</head>");

			contents.append("<body>");
			contents.append("<div id=\"contents\" class=\"body\">");

			contents.append("<h1>");
			contents.append(title);
			contents.append("</h1>");
			contents.append(body);

			contents.append("</div>");

			contents.append("<div class=\"footer\">");
			contents.append("</div>");

			contents.append("</body>");
			contents.append("</html>");

			return contents.toString();
		}
	} //end mobileviewparser class

}
