package uk.co.jalrolix.wikiapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import uk.co.jalrolix.wikiapp.offline.PreferenceHandler;
import uk.co.jalrolix.wikiapp.offline.WikiDBHandler;
import uk.co.jalrolix.wikiapp.offline.WikiInternalDbHandler;
import uk.co.jalrolix.wikiapp.offline.WikiItems;

public class ProvaWebview extends Fragment {

    private WebView webview = null;
    private ProgressBar pd = null;
    private String TAG = "ProvaWebview";
    private Button buttonToc = null;

    /**
     * TOClines, TOCanchors and TOClevels are parallel lists: index i in each describes the same
     * heading. toc() replaces all three together.
     */
    private ArrayList<String> TOClines;
    private ArrayList<String> TOCanchors;
    private ArrayList<Integer> TOClevels;
    private boolean logs = true;
    private boolean tocDone;


    private Dialog listdialog;
    private int dbversion;
    private String offline_language;
    private WikiDBHandler wh;
    private WikiInternalDbHandler wdbh;
    /**
     * The listeners of the list dialog read rows from this field, so it must be the cursor that
     * backs the list currently on screen.
     */
    Cursor dialogCursor;
    /**
     * The wait dialog's cancel listener cancels this task.
     */
    AsyncTask<Void, Void, ArrayList<WikiItems>> asynkhistory;
    private int mode;
    public static int MODALITY_ONLINE = 0;
    public static int MODALITY_WIKTIONARY = 2;
    public static int MODALITY_WIKITRAVEL = 3;
    ProgressDialog waitdialog;
    protected DownloadManager dm;

    OnInteractionNeeded interactWithHostActivity;


    public void toc(String wikiArticleDepurated) {
        TOClines = new ArrayList<String>();
        TOCanchors = new ArrayList<String>();
        TOClevels = new ArrayList<Integer>();
        // extract TOC
        String regexp = "<h([\\d])[^>]*>([^<]+)<\\/h([\\d])>";
        Pattern p = Pattern.compile(regexp);
        Matcher m = p.matcher(wikiArticleDepurated);
        while (m.find()) {
            this.TOClines.add(m.group(2));
            this.TOCanchors.add(m.group(2).replace(" ", "_"));
            this.TOClevels.add(Integer.parseInt(m.group(1)));
        }
        // The TOC button is shown and wired only when at least one heading was found, so buttonToc
        // must be non-null by then. This method never sets tocDone back to false.
        if (TOClines.isEmpty() == false) {
            tocDone = true;
            this.buttonToc.setVisibility(View.VISIBLE);
            this.buttonToc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupTOC();
                }
            });
        }

    }

    public void setProgressPercent(Integer progress) {
        this.pd.setProgress(progress);
    }

    public void showPage(String url) {
        webview.loadUrl(url);
    }

    public void showPage(String data, String mimetype, String encoding) {
        webview.loadData(data, mimetype, encoding);
    }

    private void trackView(String label) {
        try {
            Tracker myTracker = EasyTracker.getTracker();
            myTracker.trackView(label);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            EasyTracker.getInstance().setContext(getActivity().getApplicationContext());
            Tracker myTracker = EasyTracker.getTracker();
            myTracker.trackView(label);
        }

    }

    protected void checkStatusOfDbInDownload(String lang, Integer size) {
        String dbType = "wiki";
        // Locale.US keeps the digits ASCII whatever the device locale is. Example: size 500 and
        // lang "en" give "500_en.wiki".
        String dbFile = String.format(Locale.US, "%d_%s.%s", size, lang, dbType);
        popupWikiDiagnosis(dbFile);
    }

    private void complain(String complaint) {
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ab.setMessage(complaint);
        ab.setTitle("Warning");

        ab.setPositiveButton(R.string.offline_continue_anyway, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        AlertDialog alertDialog = ab.create();
        alertDialog.show();
    }


    public void setDbVersion(int version) {
        this.dbversion = version;
    }

    public void setOfflineLanguage(String language) {
        this.offline_language = language;
    }

    /**
     * Returns null when there is no handler or it has no current article.
     */
    public Integer getArticleId() {
        if (this.wh != null && this.wh.getArticleId() != null) {
            return this.wh.getArticleId();
        } else {
            return null;
        }
    }

    public void createWaitDialog(String loading) {
        // The dialog is indeterminate and cancellable; cancelling it also cancels the history
        // task, interrupting it if it is running.
        waitdialog = ProgressDialog.show(getActivity(), "", loading, true);
        waitdialog.setCancelable(true);
        // Cancel the history task if the user cancels the progress dialog.
        waitdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (asynkhistory != null) {
                    asynkhistory.cancel(true);
                }
            }
        });
    }

    public void dismissWaitDialog() {
        if (waitdialog != null && waitdialog.isShowing()) {
            try {
                waitdialog.dismiss();
                // The reference is cleared only after a dismiss that succeeds; if dismiss throws,
                // waitdialog keeps pointing at the old dialog.
                waitdialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void showHistory() {
        asynkhistory = new ShowPopUpHistory().execute();
    }

    public void showListInternalDB() {
        listdialog = new Dialog(getActivity());
        listdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(
                uk.co.jalrolix.wikiapp.R.layout.offline_db_listview, null, false);
        listdialog.setContentView(v);
        listdialog.setOwnerActivity(getActivity());
        listdialog.setCancelable(true);
        final ListView list = (ListView) listdialog.findViewById(R.id.dblist);

        final Context mCtx = getActivity().getApplicationContext();

        // The handler is asked from the host activity on first use and kept for later calls.
        if (this.wdbh == null) {
            this.wdbh = interactWithHostActivity.getWikiInternalDbHandler();
        }
        dialogCursor = this.wdbh.fetchAllWikiInInternalDB();
        // The adapter is attached only when the cursor has at least one row. With no rows the
        // dialog still opens, with an empty list and live listeners.
        if (dialogCursor.moveToFirst()) {
            // Managing the cursor ties its lifecycle to the host activity.
            getActivity().startManagingCursor(dialogCursor);
            SimpleCursorAdapter adapter =
                    new SimpleCursorAdapter(getActivity().getApplicationContext(), R.layout.offline_list_row, dialogCursor,
                            new String[]{"lang", "size", "status",
                                    "version"},
                            new int[]{R.id.offline_row_lang, R.id.offline_row_size,
                                    R.id.offline_row_status, R.id.offline_row_version});

            // Returning true for every column stops the adapter from binding any value itself, so
            // each view only gets the text set here.
            adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

                    String lang = cursor.getString(cursor.getColumnIndexOrThrow("lang"));
                    Integer size = cursor.getInt(cursor.getColumnIndexOrThrow("size"));
                    String status = cursor.getString(cursor.getColumnIndexOrThrow("status"));
                    Integer version = cursor.getInt(cursor.getColumnIndexOrThrow("version"));
                    if (columnIndex == cursor.getColumnIndexOrThrow("lang")) {
                        TextView langtext = (TextView) view;
                        langtext.setText(code2language(lang));
                    }
                    if (columnIndex == cursor.getColumnIndexOrThrow("size")) {
                        TextView langtext = (TextView) view;
                        String msg = "";
                        // Only the sizes 200, 500, 1000, 2000 and 4000 have a tier name; any other
                        // size shows an empty label.
                        if (size.intValue() == 200) {
                            msg = getResources().getString(R.string.offline_mini);
                        } else if (size.intValue() == 500) {
                            msg = getResources().getString(R.string.offline_basic);
                        } else if (size.intValue() == 1000) {
                            msg = getResources().getString(R.string.offline_advanced);
                        } else if (size.intValue() == 2000) {
                            msg = getResources().getString(R.string.offline_expert);
                        } else if (size.intValue() == 4000) {
                            msg = getResources().getString(R.string.offline_einstein);
                        }
                        langtext.setText(msg);
                    }
                    if (columnIndex == cursor.getColumnIndexOrThrow("status")) {
                        TextView langtext = (TextView) view;
                        String text = "";
                        // OPEN_DB is shown as OK too, and any status not listed here is reported
                        // as corrupt.
                        if (status.equals(WikiInternalDbHandler.DB_OK)) {
                            text = "OK";
                        } else if (status.equals(WikiInternalDbHandler.OPEN_DB)) {
                            text = "OK";
                        } else if (status.equals(WikiInternalDbHandler.DB_DOWNLOADING)) {
                            text = "Downloading!";
                        } else if (status.equals(WikiInternalDbHandler.DB_CORRUPT)) {
                            text = "Wiki corrupt!";
                        } else if (status.equals(WikiInternalDbHandler.DB_DOWNLOAD_FAILED)) {
                            text = "Download Failed";
                        } else {
                            text = "Wiki corrupt!";
                        }
                        langtext.setText(text);
                    }
                    return true;
                }

            });
            list.setAdapter(adapter);
        }

        // Adding listeners
        // When a ListItem is clicked, the status of the selected DB is checked
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                Toast.makeText(mCtx, "Checking status of your Wiki...",
                        Toast.LENGTH_LONG).show();
                // ask the host activity to check the wiki selected by the user
                if (dialogCursor.moveToPosition(position)) {
                    String lang = dialogCursor.getString(dialogCursor.getColumnIndexOrThrow("lang"));
                    Integer size = dialogCursor.getInt(dialogCursor.getColumnIndexOrThrow("size"));
                    interactWithHostActivity.checkStatusOfDbInDownload(lang, size);
                }
                listdialog.dismiss();
            }
        });

        // When a ListItem is long clicked, a running download can be stopped or a corrupt DB reconnected
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Returning true consumes the long click, so the normal item click does not fire as
            // well.
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (logs) Log.d(TAG, "Dialog longClick");
                if (dialogCursor.moveToPosition(position)) {
                    String lang = dialogCursor.getString(dialogCursor.getColumnIndexOrThrow("lang"));
                    Integer size = dialogCursor.getInt(dialogCursor.getColumnIndexOrThrow("size"));
                    String status = dialogCursor.getString(dialogCursor.getColumnIndexOrThrow("status"));

                    if (status.equals(WikiInternalDbHandler.DB_DOWNLOADING)) {

                        popupStopDownload(position);
                    } else if (status.equals(WikiInternalDbHandler.DB_CORRUPT)) {

                        // For a corrupt wiki the file is reconnected and its row is stored as
                        // DB_OK with version -1. The list is then rebuilt so the new status shows.
                        // The dialog is rebuilt even if any of these steps throws.
                        try {
                            String dbType = "wiki";
                            String dbFile = String.format(Locale.US, "%d_%s.%s", size, lang, dbType);
                            interactWithHostActivity.connectToDB(dbFile);
                            Cursor c = wdbh.fetchWikiDbByLangAndSize(lang, size);
                            int rowid = c.getInt(c.getColumnIndexOrThrow("_id"));
                            wdbh.updateWikiDbNoVersion(rowid, lang, size, -1, PreferenceHandler.DB_OK);
                            listdialog.dismiss();
                            showListInternalDB();
                        } catch (Exception e) {
                            e.printStackTrace();
                            listdialog.dismiss();
                            showListInternalDB();
                        }
                    }
                }
                return true;
            }
        });


        Button btn = (Button) v.findViewById(R.id.offlinelist_close);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listdialog.dismiss();
            }
        });
        listdialog.show(); // show contents off internal wikipedia DB offline
    }


    /**
     * The language_url and language arrays are matched by index. An unknown code returns null.
     */
    protected String code2language(String code) {
        List<String> lancode = Arrays.asList(getResources().getStringArray(R.array.language_url));
        List<String> langstring = Arrays.asList(getResources().getStringArray(R.array.language));
        String lang = null;
        if (lancode.contains(code)) {
            Integer index = lancode.indexOf(code);
            lang = langstring.get(index);
        }
        return lang;
    }

    private void popupStopDownload(int position) {
        // The status is read again here, so the stop prompt appears only while the row is still
        // DB_DOWNLOADING.
        if (dialogCursor.moveToPosition(position)) {
            String status = dialogCursor.getString(dialogCursor.getColumnIndexOrThrow("status"));
            if (status.equals(WikiInternalDbHandler.DB_DOWNLOADING)) {
                String lang = dialogCursor.getString(dialogCursor.getColumnIndexOrThrow("lang"));
                final Integer size = dialogCursor.getInt(dialogCursor.getColumnIndexOrThrow("size"));
                Integer version = dialogCursor.getInt(dialogCursor.getColumnIndexOrThrow("version"));
                // The download id and row id are final because the "Yes" listener uses them after
                // this method returns.
                final Integer did = dialogCursor.getInt(dialogCursor.getColumnIndexOrThrow("downloadid"));
                final Integer rowid = dialogCursor.getInt(dialogCursor.getColumnIndexOrThrow("_id"));

                AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
                ab.setMessage(getResources().getString(R.string.offline_main_popupStopDownload) + lang
                        + getResources().getString(R.string.offline_main_popupStopDownload2) + Integer.toString(size));
                ab.setTitle(getResources().getString(R.string.offline_warning));
                // set the "No" button
                ab.setNegativeButton("No", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // set the "Yes" button and its action
                ab.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi")
                    public void onClick(DialogInterface dialog, int which) {
                        // The DownloadManager and the db handler are fetched on first use. The
                        // download is removed before its row is deleted, and then the list is
                        // reopened.
                        if (dm == null) {
                            dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                        }
                        dm.remove(did);
                        if (wdbh == null) {
                            wdbh = interactWithHostActivity.getWikiInternalDbHandler();
                        }
                        wdbh.deleteWiki(rowid);
                        dialog.dismiss();
                        showListInternalDB();
                    }
                });
                AlertDialog alertDialog = ab.create();
                alertDialog.show();
            }
        }
    }

    private void EditPageLoadWithJavascript(WebView view) {
        if (logs) Log.d("EditPageLoadWithJavascript", "Here we are");

        // Every tweak is a separate javascript: call. If one script throws because its element is
        // missing, the later scripts still run. A mode other than the three constants injects
        // nothing.
        if (this.mode == MODALITY_ONLINE) {
            view.loadUrl(createJSScript("var header = document.getElementsByClassName('header'); for (var i = 0; i<header.length; i++){header[i].style.display = 'none';}"));

            view.loadUrl(createJSScript("var el = document.getElementById('searchbox');" +
                    "el.parentNode.removeChild(el);"));
            view.loadUrl(createJSScript("var mn = document.getElementByClassName('navigation-drawer');" +
                    "mn.parentNode.removeChild(mn);"));
            boolean editing = this.getShowEditingTools();

            if (editing == false) {
                // remove Discuss. Edit this page
                view.loadUrl(createJSScript("var pageactions = document.getElementById('page-actions').style.display ='none';"));

            }
            // hide the banner
            view.loadUrl(createJSScript("var mod = document.getElementById('wlm-banner').style.display ='none';"));
            // alter footer to show a new licenses
            view.loadUrl(createJSScript("var elfoot2 = document.getElementById('footer').innerHTML ='<div id=\"footer2\" >Text is available under <a class=\"external text\" href=\"//en.m.wikipedia.org/wiki/Wikipedia:Text_of_Creative_Commons_Attribution-ShareAlike_3.0_Unported_License?useformat=mobile\">CC BY-SA 3.0</a></div>';"));
            boolean wikionlinecollapsed = this.getWikiOnlineCollapsedSection();
            // When the user turns off collapsed sections, every content block and section is
            // forced visible and fully opaque.
            if (wikionlinecollapsed == false) {
                Log.w(TAG, "wikionlinecollapsed false");
                view.loadUrl(createJSScript("var contentblock = document.getElementsByClassName('content_block'); for (var i = 0; i<contentblock.length; i++){contentblock[i].style.display = 'inline';} "));
                view.loadUrl(createJSScript("var section = document.getElementsByClassName('section'); for (var i = 0; i<section.length; i++){section[i].style.opacity = '1';}"));
            } else {
                Log.w(TAG, "wikionlinecollapsed true");
            }
            view.loadUrl(createJSScript("var langselect = document.getElementsByClassName('languageSelector'); for (var i = 0; i<langselect.length; i++){langselect[i].style.display = 'none';}"));
            // A false "theme" preference selects the dark styling below; the default, true, leaves
            // the page colours alone.
            boolean theme = getTheme();
            if (theme == false) {
                // dark theme
                view.loadUrl(createJSScript("var bodyEle = document.getElementsByTagName('body')[0];" +
                        "bodyEle.style.background = 'black';" +
                        "bodyEle.style.color='silver';"));
                // set anchor links
                view.loadUrl(createJSScript("var anchors = document.getElementsByTagName('a');" +
                        "for (var i = 0; i<anchors.length; i++){anchors[i].style.color = 'white';}"));
                // set info boxes
                view.loadUrl(createJSScript("var infobox = document.getElementsByClassName('infobox'); for (var i = 0; i<infobox.length; i++){infobox[i].style.background = 'black';}"));

                view.loadUrl(createJSScript("var backgroundEle = document.getElementById('mw-mf-page-center');" +
                        "backgroundEle.style.background = 'black';"));
                view.loadUrl(createJSScript("var HeadingEle = document.getElementById('firstHeading');" +
                        "HeadingEle.style.color = 'white';"));
            }

        } else if (this.mode == ProvaWebview.MODALITY_WIKTIONARY) {
            view.loadUrl(createJSScript("var header = document.getElementsByClassName('header'); for (var i = 0; i<header.length; i++){header[i].style.display = 'none';}"));
            view.loadUrl(createJSScript("var el = document.getElementById('hlist');" +
                    "el.parentNode.removeChild(el);"));
            view.loadUrl(createJSScript("var elfoot2 = document.getElementById('footer').innerHTML ='<div id=\"footer2\" >Text is available under CC BY-SA 3.0; additional terms may apply.</div>';"));
            view.loadUrl(createJSScript("var mod = document.getElementById('mw-mf-last-modified').innerHTML ='';"));
        } else if (this.mode == ProvaWebview.MODALITY_WIKITRAVEL) {
            view.loadUrl(createJSScript("var header = document.getElementsByClassName('search-container'); for (var i = 0; i<header.length; i++){header[i].style.display = 'none';}"));
            view.loadUrl(createJSScript("var el = document.getElementById('toolbar_top');" +
                    "el.style.display = 'none';"));
            view.loadUrl(createJSScript("var el1 = document.getElementById('pt-createaccount');" +
                    "el1.style.display = 'none';"));
            view.loadUrl(createJSScript("var el2 = document.getElementById('pt-login');" +
                    "el2.style.display = 'none';"));
            view.loadUrl(createJSScript("var el3 = document.getElementById('p-navigation');" +
                    "el3.style.display = 'none';"));
            view.loadUrl(createJSScript("var el4 = document.getElementById('p-othersites');" +
                    "el4.style.display = 'none';"));
            view.loadUrl(createJSScript("var el5 = document.getElementById('p-tb');" +
                    "el5.style.display = 'none';"));
            view.loadUrl(createJSScript("var el6 = document.getElementById('p-lang');" +
                    "el6.style.display = 'none';"));
            view.loadUrl(createJSScript("var elfoot2 = document.getElementById('footer').innerHTML ='<div id=\"footer2\" >Text is available under CC BY-SA 3.0; additional terms may apply.</div>';"));
            view.loadUrl(createJSScript("var mod = document.getElementById('mw-mf-last-modified').innerHTML ='';"));
        }

    }

    // wraps a one-line script into a self-invoking javascript: URL
    private String createJSScript(String oneliner) {
        String cmd = "javascript:(function() {";
        cmd += oneliner;
        cmd += "})()";
        return cmd;
    }

    /**
     * Defaults to true, i.e. sections stay collapsed. If the fragment has no activity or the
     * preferences can't be read, the exceptions are swallowed and the default is returned.
     */
    private boolean getWikiOnlineCollapsedSection() {
        SharedPreferences preferences = null;
        boolean retval = true;
        try {
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            retval = preferences.getBoolean("online_collapse_section", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * Defaults to false, which hides the page actions. Failures are swallowed the same way and
     * give the default.
     */
    private boolean getShowEditingTools() {
        boolean retval = false;
        SharedPreferences preferences = null;
        try {
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            retval = preferences.getBoolean("show_tools", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * Defaults to true, the light theme; any failure reading the preference returns that default.
     */
    private boolean getTheme() {
        boolean theme = true;
        try {
            theme = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                    .getBoolean("theme", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return theme;
    }
}
