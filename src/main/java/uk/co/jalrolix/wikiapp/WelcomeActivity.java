/*
 * Drives the home screen as a support Fragment made of cards: article of the day, a cached random
 * article, a near-me article browser, shortcuts, a news list, offline wiki status, a promotional
 * banner and an ad banner. The lifecycle order matters: onAttach binds the host as
 * OnInteractionNeeded, onCreate opens the geo, random-article and news databases, onCreateView
 * wires the click handlers, and onViewCreated fills the cards from those databases. Cursors kept
 * in fields (cgeo, cnews, dialogCursor) back the lists and are closed in onPause or onDestroy.
 * Thumbnails flow from AsyncApiQuery to QueryParser to the image loader. Refreshes are asked of
 * background services, by starting them or, when they already run, by broadcast.
 */
package uk.co.jalrolix.wikiapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import uk.co.jalrolix.tools.AsyncDBQuery;
import uk.co.jalrolix.wikiapp.geo.Geoloc_service2;
import uk.co.jalrolix.wikiapp.geo.HandlerImageList;
import uk.co.jalrolix.wikiapp.geo.InternalDbGeowiki;
import uk.co.jalrolix.wikiapp.news.NewsDbAdapter;
import uk.co.jalrolix.wikiapp.news.News_ViewPager;
import uk.co.jalrolix.wikiapp.news.start;
import uk.co.jalrolix.wikiapp.offline.WikiInternalDbHandler;

public class WelcomeActivity extends Fragment {

    /**
     * Ad unit id given to the banner that addAds creates for non-pro users.
     */
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Preference keys, one per hideable card, read by showHideCards and written by the checkboxes
     * in popupModifyWelcomeLayout; a missing key counts as true, so every card shows until the
     * user turns it off.
     */
    public static String CHECKBOX_ARTICLE_OF_THE_DAY = "caod";
    public static String CHECKBOX_RANDOM_ARTICLE = "cra";
    public static String CHECKBOX_NEAR_ME = "cnm";
    public static String CHECKBOX_WIKITRAVEL = "cwt";
    public static String CHECKBOX_WIKTIONARY = "cwk";
    public static String CHECKBOX_READING_LIST = "crl";
    public static String CHECKBOX_NEWS = "cn";

    /***************************************************************
     *      Advertisement
     ***************************************************************/
    private AdView adView;

    /***************************************************************
     *      Variables
     ***************************************************************/
    private String TAG = "WelcomeActivity";
    /**
     * True between onCreateView/onResume and onPause; fillRandomArticle and showFrullino check it
     * before touching views, so results that arrive while paused are dropped.
     */
    private boolean active = false;
    /**
     * Opened in onCreate and reopened in onViewCreated if null; holds the near-me rows that cgeo
     * reads and the thumbnail URLs that QueryParser stores.
     */
    InternalDbGeowiki geowikiDB = null;
    NewsDbAdapter newsdb = null;
    /**
     * Gates the Log calls in the inner tasks and killasynkreport.
     */
    private boolean logs =true;
    /**
     * Cursor behind the near-me card; the ff/rr buttons move it by position, onPause closes it and
     * onResume refetches it when closed.
     */
    Cursor cgeo;
    Cursor cnews;
    /**
     * Cursor behind the offline wiki list; the list's click handler reads rows from it by
     * position, so it must stay open while the list is shown.
     */
    Cursor dialogCursor;
    /**
     * Set once the near-me card has shown a row; onResume refetches while it is false.
     */
    Boolean geoShow = false;
    /**
     * Once true, onResume refills the news list, so news added in another screen show up on
     * return.
     */
    Boolean newsShowed = false;
    /**
     * One-shot flags so each button group adds at most one count to the "interaction" preference
     * per fragment instance.
     */
    Boolean StopInteractionRandomButton = false;
    Boolean StopInteracionGeoButton = false;
    Boolean StopInteractionTellafriend = false;

    /***************************************************************
     *      Random Article stuff
     ***************************************************************/
    RandomArticleDBHanlder rah;

    /***************************************************************
     *      Display stuff
     ***************************************************************/
    private int dispheight;
    private int dispwidth;
    /**
     * "m." or "" as chosen by SetMobileMode; inserted into the article-of-the-day host name.
     */
    private String mobileprefix;
    private boolean mobi;


    /***************************************************************
     *      Listeners
     ***************************************************************/
    OnInteractionNeeded interactionListener;

    /***************************************************************
     *    AsyncTask
     ***************************************************************/
    public AsyncApiQuery asyncApiQuery;
    /**
     * Every started image query and report task is kept here so killasynkreport can cancel them
     * all on pause or on a near-me refresh.
     */
    public ArrayList<AsyncApiQuery> asynkApiList;
    public AsyncReportUrl asyncreport;
    public ArrayList<AsyncReportUrl> asynkreportlist;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Marked active before any view work so callbacks that check the flag during creation go
        // ahead.
        active = true;
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.online_welcome_activity, container, false);

        try {
            // The image loader is a process-wide singleton; the isInited guard stops a second
            // init. The same block also runs in fillNearMeLayout, so whichever path runs first
            // sets it up: weak memory cache limited to 10% of memory, a 10 MB disk cache of at
            // most 50 files, RGB_565 bitmaps, and stub and error drawables.
            if (!ImageLoader.getInstance().isInited()) {
                DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                        .showStubImage(R.drawable.load)
                        .showImageForEmptyUri(R.drawable.noimage)
                        .showImageOnFail(R.drawable.noimage)
                        .cacheInMemory(true)
                        .cacheOnDisc(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity().getApplicationContext())
                        .memoryCache(new WeakMemoryCache())
                        .memoryCacheSizePercentage(10)
                        .discCacheSize(10 * 1024 * 1024)
                        .discCacheFileCount(50)
                        .defaultDisplayImageOptions(defaultOptions)
                        .build();
                ImageLoader.getInstance().init(config);
            }
        } catch (Exception e3) {
            // A failed setup is only printed; later displayImage calls then depend on the copy of
            // this block in fillNearMeLayout.
            e3.printStackTrace();
        }

        TextView modify = (TextView) v.findViewById(R.id.welcome_add_card);
        modify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupModifyWelcomeLayout();
            }
        });

        RelativeLayout nearlay = (RelativeLayout) v.findViewById(R.id.lay_art_geo);
        // The near-me card starts collapsed to zero height; fillNearMeLayout sets it to
        // WRAP_CONTENT once a row is shown.
        nearlay.getLayoutParams().height = 0;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // "noTellaCard" is set by the card's close button, so once dismissed the card stays hidden
        // across launches.
        Boolean stella = sp.getBoolean("noTellaCard", false);
        if (!stella) {
            final RelativeLayout tellacard = (RelativeLayout) v.findViewById(R.id.lay_tellafriend);
            // On API levels below 9 the card is collapsed to zero height, though its listeners are
            // still attached.
            if (Build.VERSION.SDK_INT < 9) {
                tellacard.getLayoutParams().height = 0;
            }
            tellacard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first tap counts one interaction; every tap still asks the host to run
                    // its install campaign.
                    if (!StopInteractionTellafriend) {
                        setInteractionWithApp(1);
                        StopInteractionTellafriend = true;
                    }
                    interactionListener.campaignInstallMoreApps();
                }
            });
            Button tellaclose = (Button) v.findViewById(R.id.closetella);
            tellaclose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    tellacard.setVisibility(View.GONE);
                    // Hides the card for this view at once and persists the choice with a
                    // synchronous commit so the next onCreateView takes the else branch.
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("noTellaCard", true);
                    editor.commit();
                }
            });
        } else {
            RelativeLayout tellacard = (RelativeLayout) v.findViewById(R.id.lay_tellafriend);
            tellacard.setVisibility(View.GONE);
        }
        // BANNER MAP
        RelativeLayout mapban = (RelativeLayout) v.findViewById(R.id.banner_wikimap);
        mapban.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the store listing for another app through a market: URI; startActivity
                // throws if no activity can handle that scheme.
                intent.setData(Uri.parse("market://details?id=map.travel.guide"));
                startActivity(intent);
            }
        });
        // The banner is hidden when that package is already installed, as reported by
        // appInstalledOrNot.
        if (appInstalledOrNot("map.travel.guide")) {
            mapban.setVisibility(View.GONE);
        }


        // Article of the day
        int n = (int) (Math.random() * 50);
        // n is 0 to 49 (Math.random times 50, truncated); mobileprefix must already be set, which
        // onCreate does via SetMobileMode.
        String url = "http://" + getLanguage() + "." + mobileprefix + "wikipedia.org?random=" + String.valueOf(n);
        Calendar oggi = Calendar.getInstance();
        // Day of year is zero-based here and hour is 0 to 23; both are appended as text with no
        // separator, so day 33 at 9 o'clock gives mDay 32 and the suffix "?329".
        Integer mDay = oggi.get(Calendar.DAY_OF_YEAR) - 1;
        Integer hour = oggi.get(Calendar.HOUR_OF_DAY);
        final String tfa = url + "?" + mDay + hour;
        Log.d(TAG, "article of the day " + tfa);
        RelativeLayout articleOfTheDay = (RelativeLayout) v.findViewById(R.id.lay_art_day);
        articleOfTheDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each online card checks connectivity when tapped and shows popupNoConnectivity
                // instead of handing off to the host.
                if (areWeConnected()) {
                    interactionListener.onArticleOfTheDayClicked(tfa);
                } else {
                    popupNoConnectivity();
                }
            }
        });

        RelativeLayout wikitravel = (RelativeLayout) v.findViewById(R.id.lay_wikitravel);
        wikitravel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (areWeConnected()) {
                    interactionListener.onWikitravel();
                } else {
                    popupNoConnectivity();
                }
            }
        });

        RelativeLayout wiktionary = (RelativeLayout) v.findViewById(R.id.lay_wiktionary);
        wiktionary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (areWeConnected()) {
                    interactionListener.onWiktionary();
                } else {
                    popupNoConnectivity();
                }
            }
        });

        Button randomArticleb = (Button) v.findViewById(R.id.art_random_update);
        randomArticleb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts one interaction on the first tap, then shows the next cached article and
                // deletes it from the cache via startProcessRAT.
                if (!StopInteractionRandomButton) {
                    setInteractionWithApp(1);
                    StopInteractionRandomButton = true;
                }
                startProcessRAT();
            }
        });
        RelativeLayout readinglist = (RelativeLayout) v.findViewById(R.id.lay_readinglist);
        readinglist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactionListener.startReadingList();
            }
        });

        final RelativeLayout newscard = (RelativeLayout) v.findViewById(R.id.lay_news);
        Button addnews = (Button) v.findViewById(R.id.addnews);
        addnews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the news setup activity; newsShowed makes onResume refresh the news list
                // when the user comes back.
                Intent u = new Intent(getActivity().getApplicationContext(), start.class);
                startActivity(u);
                newsShowed = true;
            }
        });
        Cursor c = null;
        // newsdb was opened in onCreate; if the fetch throws IllegalStateException the adapter is
        // reopened and the fetch repeated once, and a second failure propagates.
        try {
            c = newsdb.fetchPrefsNews();
        } catch (IllegalStateException e) {
            newsdb.open();
            c = newsdb.fetchPrefsNews();
            e.printStackTrace();
        }
        // With saved news preferences the list is filled inline; otherwise the whole card becomes
        // a shortcut to the host's news screen.
        if (c.moveToFirst()) {
            fillNewsCardList(v);
            newsShowed = true;
        } else {
            newscard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    newsShowed = true;
                    interactionListener.startNews();
                }
            });
        }
        // This cursor only tests for rows; fillNewsCardList fetches its own cursor for the
        // adapter.
        c.close();

        // "hasoffline" 0 means no offline wiki: the status card shrinks its icon to 30 dp, opens
        // the download options when tapped, and centres its label. Any other value shows the
        // downloaded wikis after pruning duplicates.
        int hasoffline = sp.getInt("hasoffline", 0);
        RelativeLayout offline = (RelativeLayout) v.findViewById(R.id.lay_offline_status);
        if (hasoffline == 0) {
            ImageView iv = (ImageView) v.findViewById(R.id.art_offline_fakebutton);
            iv.getLayoutParams().height = interactionListener.dip2pix(30);
            iv.getLayoutParams().width = interactionListener.dip2pix(30);
            offline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    interactionListener.popupDownloadOptions();
                }
            });
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((TextView) v.findViewById(R.id.art_offline)).getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            removeDuplicatesInWikiDb();
            fillTheListView(v);
        }
        return v;
    }

    private void invertColors(ViewGroup v) {
        float[] colorTransform = {
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0};
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(
                new ColorMatrix(colorTransform));
        ScrollView sv = (ScrollView) v.findViewById(R.id.welcome_main_container);
        Bitmap pageBmp = Bitmap.createBitmap(sv.getWidth(), sv.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pageBmp);
        sv.draw(canvas);
    }

    /**
     * Refreshes both the random article card and the near-me card.
     */
    public void updateUi() {
        startProcessRAT();
        restartProcessGeoLoc();
    }

    protected void popupModifyWelcomeLayout() {
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ab.setMessage(getActivity().getResources().getString(R.string.welcome_modify_layout));

        LinearLayout ol = new LinearLayout(getActivity());
        ol.setOrientation(LinearLayout.VERTICAL);

        // The label for checkbox i is entry i of R.array.welcome_checkboxes, so that array must
        // list its labels in this key order.
        final String[] cc = {CHECKBOX_ARTICLE_OF_THE_DAY, CHECKBOX_RANDOM_ARTICLE, CHECKBOX_NEAR_ME, CHECKBOX_WIKITRAVEL, CHECKBOX_WIKTIONARY, CHECKBOX_READING_LIST, CHECKBOX_NEWS};
        HashMap<String, CheckBox> cbs = new HashMap<String, CheckBox>(cc.length);
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        for (int i = 0; i < cc.length; i++) {
            cbs.put(cc[i], new CheckBox(getActivity()));
            // Unsaved keys default to checked, matching the default used by showHideCards.
            cbs.get(cc[i]).setChecked(sp.getBoolean(cc[i], true));
            final int j = i;
            // Each toggle is saved at once under its own key, captured through j; dismissing the
            // dialog without confirming keeps the saved values but leaves the cards as they are
            // until showHideCards runs again.
            cbs.get(cc[i]).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putBoolean(cc[j], isChecked);
                    edit.commit();
                }
            });
            cbs.get(cc[i]).setText(getActivity().getResources().getStringArray(R.array.welcome_checkboxes)[i]);
            ol.addView(cbs.get(cc[i]));
        }
        ab.setPositiveButton(getActivity().getResources().getString(R.string.news_confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Reapplies every saved choice to the current fragment view.
                showHideCards(getView());
                dialog.dismiss();
            }
        });
        AlertDialog ad = ab.create();
        // setView is called on the created dialog, before show, so the checkbox column appears
        // below the message.
        ad.setView(ol);
        ad.show();
    }

    /**
     * Deletes offline wiki rows that repeat an earlier row's language and size, keeping the first
     * in cursor order. The key is lang followed by size as text: rows (en,500), (it,200), (en,500)
     * give keys en500, it200, en500, so only the third row is deleted.
     */
    private void removeDuplicatesInWikiDb() {
        WikiInternalDbHandler wdbh = interactionListener.getWikiInternalDbHandler();
        Cursor c = wdbh.fetchAllWikiInInternalDB();
        ArrayList<Integer> rowids = new ArrayList<Integer>();
        ArrayList<String> orig = new ArrayList<String>();
        ArrayList<String> unique = new ArrayList<String>();
        if (c.moveToFirst()) {
            do {
                rowids.add(c.getInt(c.getColumnIndexOrThrow("_id")));
                orig.add(c.getString(c.getColumnIndexOrThrow("lang")) + Integer.toString(c.getInt(c.getColumnIndexOrThrow("size"))));
            } while (c.moveToNext());
        }
        // The cursor is closed before deleting so deletion never runs while it is open.
        c.close();
        ArrayList<Integer> deleterowids = new ArrayList<Integer>();
        for (int i = 0; i < rowids.size(); i++) {
            if (!unique.contains(orig.get(i))) {
                unique.add(orig.get(i));
            } else {
                deleterowids.add(rowids.get(i));
            }
        }
        for (int i = 0; i < deleterowids.size(); i++) {
            wdbh.deleteWiki(deleterowids.get(i));
        }
    }

    /**
     * A null v means the call comes from onResume, so the fragment's current view is used.
     */
    private void fillNewsCardList(ViewGroup v) {
        if (v == null) {
            v = (ViewGroup) getView();
        }
        final ListView listnews = (ListView) v.findViewById(R.id.news_listpref);
        final RelativeLayout newscard = (RelativeLayout) v.findViewById(R.id.lay_news);
        SimpleCursorAdapter newsadapter = null;
        // The previous cursor is kept so it can be closed once the adapter has switched to the new
        // one.
        Cursor oldnews = cnews;
        try {
            cnews = newsdb.fetchPrefsNews();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            newsdb.open();
            cnews = newsdb.fetchPrefsNews();
        }
        int count = cnews.getCount();
        // Heights are set explicitly, 40 dp per news row plus 45 dp for the card header, both
        // converted by the host's dip2pix; three rows give a 120 dp list inside a 165 dp card.
        int pix = interactionListener.dip2pix(count * 40);
        newscard.getLayoutParams().height = interactionListener.dip2pix(45) + pix;
        listnews.getLayoutParams().height = pix;

        String[] from = new String[]{"name"};
        int[] to = new int[]{R.id.text1};

        // No adapter is built for an empty cursor, so the list keeps its old adapter and the old
        // cursor is not closed.
        if (cnews.moveToFirst()) {
            newsadapter = new SimpleCursorAdapter(getActivity().getApplicationContext(), R.layout.news_newscardrow,
                    cnews, from, to);
        }
        if (newsadapter != null) {
            newsadapter.notifyDataSetChanged();
            listnews.setAdapter(newsadapter);
            newsShowed = true;
            // Closing the old cursor only after setAdapter swaps it out keeps the list from
            // reading a closed cursor.
            if (oldnews != null && oldnews != cnews) {
                oldnews.close();
            }
        }
        listnews.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> l, View v, int position,
                                    long id) {
                Intent tonews = new Intent(getActivity(), News_ViewPager.class);
                // The row id of the tapped news item is passed as "_id" to the pager activity.
                tonews.putExtra("_id", id);
                startActivity(tonews);
            }
        });
    }

    /**
     * Fills the offline wiki list from the host's wiki database; a null v means the fragment's
     * current view is used.
     */
    public void fillTheListView(ViewGroup v) {
        if (v == null) {
            v = (ViewGroup) getView();
        }
        ListView list = (ListView) v.findViewById(R.id.art_offline_list);
        RelativeLayout offline = (RelativeLayout) v.findViewById(R.id.lay_offline_status);
        TextView tv = (TextView) v.findViewById(R.id.art_offline);
        RelativeLayout.LayoutParams tvrp = (RelativeLayout.LayoutParams) tv.getLayoutParams();
        // Pins the card label to the top, since the list is laid out beneath it.
        tvrp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        SimpleCursorAdapter adapter = null;
        final Context mCtx = getActivity().getApplicationContext();
        WikiInternalDbHandler wdbh = interactionListener.getWikiInternalDbHandler();
        // Stored in a field because the item click handler below reads rows from it by position.
        dialogCursor = wdbh.fetchAllWikiInInternalDB();
        int wikis = dialogCursor.getCount();
        // The list gets 60 dp per wiki and the card 40 dp more; two wikis give a 120 dp list
        // inside a 160 dp card.
        int pix = interactionListener.dip2pix(wikis * 60);
        list.getLayoutParams().height = pix;
        offline.getLayoutParams().height = interactionListener.dip2pix(40) + pix;
        if (dialogCursor.moveToFirst()) {
            // The activity manages this cursor's deactivation and requery with the activity
            // lifecycle; onDestroy also closes it.
            getActivity().startManagingCursor(dialogCursor);
            adapter = new SimpleCursorAdapter(getActivity().getApplicationContext(), R.layout.offline_list_row,
                    dialogCursor, new String[]{"lang", "size", "status", "version"}, new int[]{R.id.offline_row_lang, R.id.offline_row_size, R.id.offline_row_status, R.id.offline_row_version});
            // The binder returns true for every column, including version which no branch handles,
            // so the adapter binds none of them itself.
            adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor,
                                            int columnIndex) {
                    String lang = cursor.getString(cursor.getColumnIndexOrThrow("lang"));
                    Integer size = cursor.getInt(cursor.getColumnIndexOrThrow("size"));
                    String status = cursor.getString(cursor.getColumnIndexOrThrow("status"));
                    Integer version = cursor.getInt(cursor.getColumnIndexOrThrow("version"));
                    if (columnIndex == cursor.getColumnIndexOrThrow("lang")) {
                        TextView langtext = (TextView) view;
                        // Shows the language name from code2language, which is null for a code
                        // missing from the array.
                        langtext.setText(code2language(lang));
                    }
                    if (columnIndex == cursor.getColumnIndexOrThrow("size")) {
                        TextView langtext = (TextView) view;
                        String msg;
                        // Sizes map to tier labels: 200 mini, 500 basic, 1000 advanced, 2000
                        // expert, 4000 einstein; any other size shows "ERROR".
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
                        } else {
                            msg = "ERROR";
                        }
                        langtext.setText(msg);
                    }
                    if (columnIndex == cursor.getColumnIndexOrThrow("status")) {
                        String text;
                        TextView langtext = (TextView) view;
                        // DB_OK and OPEN_DB both read "OK"; any status outside the listed
                        // constants reads "Wiki Unknown!".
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
                            text = "Wiki Unknown!";
                        }
                        langtext.setText(text);
                    }
                    return true;
                }
            });
        }
        if (adapter != null) {
            list.setAdapter(adapter);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position,
                                    long id) {
                // The position indexes dialogCursor directly, which works because the adapter
                // shows the same cursor row for row.
                if (dialogCursor.moveToPosition(position)) {
                    String lang = dialogCursor.getString(dialogCursor.getColumnIndexOrThrow("lang"));
                    Integer size = dialogCursor.getInt(dialogCursor.getColumnIndexOrThrow("size"));
                    String status = dialogCursor.getString(dialogCursor.getColumnIndexOrThrow("status"));
                    // Usable wikis are opened for offline search; if the host cannot connect, the
                    // wiki is reported corrupt and the diagnosis popup is opened.
                    if (status.equals(WikiInternalDbHandler.DB_OK) || status.equals(WikiInternalDbHandler.OPEN_DB)) {
                        String table = String.format(Locale.US, "%d_%s.%s", size, lang, "wiki");
                        if (interactionListener.connectToOfflineWikiStartSearch(lang, size)) {
                            String msg = getActivity().getResources().getString(R.string.welcome_use_offline_wiki);
                            Toast.makeText(mCtx, msg, Toast.LENGTH_SHORT).show();
                        } else {
                            String msg = getActivity().getResources().getString(R.string.offline_corrupt);
                            Toast.makeText(mCtx, msg, Toast.LENGTH_SHORT).show();
                            interactionListener.popupWikiDiagnosis(lang, size);
                        }
                    } else if (status.equals(WikiInternalDbHandler.DB_DOWNLOADING) || status.equals(WikiInternalDbHandler.DB_DOWNLOAD_FAILED)) {
                        Toast.makeText(mCtx, "Checking status of your download...", Toast.LENGTH_LONG).show();
                        interactionListener.checkStatusOfDbInDownload(lang, size);
                    } else {
                        interactionListener.popupWikiDiagnosis(lang, size);
                    }
                }
            }
        });
    }

    /**
     * Looks up the display name for a language code using two parallel resource arrays indexed
     * alike, language_url and language; returns null when the code is absent.
     */
    protected String code2language(String code) {
        List<String> lancode = Arrays.asList(getActivity().getResources().getStringArray(R.array.language_url));
        List<String> langstring = Arrays.asList(getActivity().getResources().getStringArray(R.array.language));
        Integer index;
        String lang = null;
        if (lancode.contains(code)) {
            index = lancode.indexOf(code);
            lang = langstring.get(index);
        }
        return lang;
    }

    /**
     * Warning dialog whose only button dismisses it; callers do not go on with the action after it
     * is shown.
     */
    protected void popupNoConnectivity() {
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        String msg = getActivity().getResources().getString(R.string.offline_check_network_connectivity);
        ab.setMessage(msg);
        ab.setTitle(getActivity().getResources().getString(R.string.offline_warning));
        ab.setPositiveButton(R.string.offline_continue_anyway, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog ad = ab.create();
        ad.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The three databases are opened before any view exists, because onCreateView and
        // onViewCreated query them at once.
        this.geowikiDB = new InternalDbGeowiki(getActivity());
        this.geowikiDB.open();
        rah = new RandomArticleDBHanlder(getActivity().getApplication());
        rah.open();
        newsdb = new NewsDbAdapter(getActivity().getApplication());
        newsdb.open();
        asynkApiList = new ArrayList<AsyncApiQuery>();
        asynkreportlist = new ArrayList<AsyncReportUrl>();
        // Must run before onCreateView, which builds the article-of-the-day URL from mobileprefix.
        SetMobileMode();
        // Asks for onCreateOptionsMenu so the fragment can add its search item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Card visibility is applied first, from the saved checkbox preferences.
        showHideCards(view);
        // The progress state depends on whether any random article is cached for the current
        // language and on connectivity.
        if (rah.getCount(getLanguage()) == 0) {
            if (areWeConnected()) {
                Log.d(TAG, "show Frullino");
                showFrullino(true);
            } else {
                showFrullino(false);
            }
        } else {
            Log.d(TAG, "Don not show Frullino");
            showFrullino(false);
        }
        fillViewWithRandomArticle();
        if (geowikiDB == null) {
            this.geowikiDB = new InternalDbGeowiki(getActivity());
            this.geowikiDB.open();
        }
        // If the fetch throws, the database is reopened and the fetch tried once more; a second
        // failure propagates.
        try {
            cgeo = geowikiDB.fetchAllGeowikisInServiceTableWithAppusage(getAppUsage());
        } catch (Exception e) {
            e.printStackTrace();
            geowikiDB.open();
            cgeo = geowikiDB.fetchAllGeowikisInServiceTableWithAppusage(getAppUsage());
        }
        // Shows the first near-me row; with no rows the card keeps the zero height set in
        // onCreateView.
        if (cgeo != null && cgeo.moveToFirst()) {
            fillNearMeLayoutWithCursor(cgeo, 0);
            geoShow = true;
        }
        // On API levels below 9 a cursor that produced nothing is closed here.
        if (Build.VERSION.SDK_INT < 9 && cgeo != null && !geoShow) {
            cgeo.close();
        }
        // Hands control to the host for its language spinner, its own view-created work and the
        // rating dialog, then adds the ad banner.
        interactionListener.setupLanguageSpinner(null, null);
        interactionListener.onWelcomeViewCreated();
        interactionListener.callRateDialogOnStart();
        addAds(view);

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Sets each hideable card VISIBLE or GONE from its checkbox preference; unsaved keys count as
     * visible.
     */
    private void showHideCards(View view) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        if (!sp.getBoolean(CHECKBOX_ARTICLE_OF_THE_DAY, true)) {
            RelativeLayout card = (RelativeLayout) view.findViewById(R.id.lay_art_day);
            card.setVisibility(View.GONE);
        } else {
            RelativeLayout card = (RelativeLayout) view.findViewById(R.id.lay_art_day);
            card.setVisibility(View.VISIBLE);
        }
        if (!sp.getBoolean(CHECKBOX_RANDOM_ARTICLE, true)) {
            RelativeLayout card = (RelativeLayout) view.findViewById(R.id.lay_art_random);
            card.setVisibility(View.GONE);
        } else {
            RelativeLayout card = (RelativeLayout) view.findViewById(R.id.lay_art_random);
            card.setVisibility(View.VISIBLE);
        }
        if (!sp.getBoolean(CHECKBOX_NEAR_ME, true)) {
            RelativeLayout card = (RelativeLayout) view.findViewById(R.id.lay_art_geo);
            card.setVisibility(View.GONE);
        } else {
            RelativeLayout card = (RelativeLayout) view.findViewById(R.id.lay_art_geo);
            card.setVisibility(View.VISIBLE);
        }
        if (!sp.getBoolean(CHECKBOX_WIKITRAVEL, true)) {
            RelativeLayout card = (RelativeLayout) view.findViewById(R.id.lay_wikitravel);
            card.setVisibility(View.GONE);
        } else {
            RelativeLayout card = (RelativeLayout) view.findViewById(R.id.lay_wikitravel);
            card.setVisibility(View.VISIBLE);
        }
        if (!sp.getBoolean(CHECKBOX_WIKTIONARY, true)) {
            RelativeLayout card = (RelativeLayout) view.findViewById(R.id.lay_wiktionary);
            card.setVisibility(View.GONE);
        } else {
            RelativeLayout card = (RelativeLayout) view.findViewById(R.id.lay_wiktionary);
            card.setVisibility(View.VISIBLE);
        }
        if (!sp.getBoolean(CHECKBOX_READING_LIST, true)) {
            RelativeLayout card = (RelativeLayout) view.findViewById(R.id.lay_readinglist);
            card.setVisibility(View.GONE);
        } else {
            RelativeLayout card = (RelativeLayout) view.findViewById(R.id.lay_readinglist);
            card.setVisibility(View.VISIBLE);
        }
        if (!sp.getBoolean(CHECKBOX_NEWS, true)) {
            RelativeLayout card = (RelativeLayout) view.findViewById(R.id.lay_news);
            card.setVisibility(View.GONE);
        } else {
            RelativeLayout card = (RelativeLayout) view.findViewById(R.id.lay_news);
            card.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the first cached random article for the current language and asks for more from the
     * updater. The row is deleted only when more than one is cached, so the last article stays
     * available; with a count of 1 it is kept and its id goes to the service as "remove". An empty
     * cache does nothing here, unlike startProcessRAT.
     */
    public void fillViewWithRandomArticle() {
        int fetch = 1;
        String lang = getLanguage();
        try {
            Cursor c = rah.fetchRandomArticle(getLanguage());
            if (c.moveToFirst()) {
                String snippet = c.getString(c.getColumnIndexOrThrow("ra_snippet"));
                String title = c.getString(c.getColumnIndexOrThrow("ra_title"));
                Long rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
                String articleId = c.getString(c.getColumnIndexOrThrow("ra_pageid"));
                fillRandomArticle(title, snippet, articleId, lang);
                Log.d(TAG, "Show Random Article. num random articles " + Integer.toString(rah.getCount(getLanguage())));
                if (rah.getCount(getLanguage()) > 1) {
                    rah.deleteRandomArticleEntry(rowId);
                }
                if (areWeConnected()) {
                    // When the updater service is not in the running list it is started with the
                    // extras; when it is, a START_RAT broadcast asks it to fetch one more article.
                    if (!isMyServiceRunning(getActivity().getPackageName() + ".RandomArticleUpdaterIntentService")) {
                        Log.e("Click Update", "Strange the service is down, relaunch");
                        Intent randomarticle = new Intent(getActivity(), RandomArticleUpdaterIntentService.class);
                        randomarticle.putExtra("fetch", fetch);
                        if (rah.getCount(lang) == 1) {
                            randomarticle.putExtra("remove", rowId);
                        }
                        getActivity().startService(randomarticle);
                    } else {
                        Intent randomarticle = new Intent();
                        randomarticle.setAction("total.wiki.rat.START_RAT");
                        randomarticle.putExtra("fetch", fetch);
                        getActivity().sendBroadcast(randomarticle);
                    }
                    // The count is read again after the request.
                    if (rah.getCount(lang) == 0) {
                        showFrullino(true);
                    }
                }
            }
            c.close();
        } catch (SQLException e) {
        }
    }

    @Override
    public void onPause() {
        // Cleared first so late callbacks stop touching views. cgeo may be null here; the catch
        // also absorbs that case.
        this.active = false;
        try {
            cgeo.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stops the shared image loader and cancels pending thumbnail and report tasks; onResume
        // resumes the loader.
        if (ImageLoader.getInstance() != null && ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().stop();
        }
        killasynkreport();
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) adView.resume();

        this.active = true;
        if (ImageLoader.getInstance() != null && ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().resume();
        }

        // The near-me card is refetched while nothing has been shown yet, or after onPause closed
        // its cursor.
        if (!geoShow || cgeo == null || cgeo.isClosed()) {
            cgeo = geowikiDB.fetchAllGeowikisInServiceTableWithAppusage(getAppUsage());
            if (cgeo != null && cgeo.moveToFirst()) {
                fillNearMeLayoutWithCursor(cgeo, 0);
                geoShow = true;
            }
        }
        if (newsShowed) {
            fillNewsCardList(null);
        }
        // The host must be TotalAppDrawer, as the cast throws otherwise; when it reports the home
        // tasks were cancelled, both refresh paths start again.
        if (((TotalAppDrawer) getActivity()).getAsynkWelcomeCancelled()) {
            restartProcessGeoLoc();
            startProcessRAT();
        }
    }

    /**
     * Returns the wiki language code: the "lang" preference unless it is "auto" (the default), in
     * which case the device language if it appears in language_url, else "en". With device "fr"
     * and "auto" the result is "fr"; with an unlisted device language it is "en"; with the
     * preference "de" it is "de".
     */
    private String getLanguage() {
        String defaultlang = "en";
        String locale = Locale.getDefault().getLanguage();
        String[] mioarray = getResources().getStringArray(R.array.language_url);
        List<String> luke = Arrays.asList(mioarray);

        if (luke.contains(locale)) {
            defaultlang = locale;
        }
        String lang = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("lang", "auto");
        if (lang.equals("auto")) {
            lang = defaultlang;
        }
        return lang;
    }

    /**
     * Picks mobileprefix from the "mobi" preference. When both screen sides exceed 720 px (e.g.
     * 1080x1920) a missing preference counts as false and false is written back; smaller screens
     * (e.g. 480x800) count it as true and write true back. A value the user has set is honoured in
     * both cases.
     */
    private void SetMobileMode() {
        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        dispheight = metrics.heightPixels;
        dispwidth = metrics.widthPixels;

        if (dispwidth > 720 && dispheight > 720) {
            mobi = sp.getBoolean("mobi", false);
            if (mobi) {
                mobileprefix = "m.";
            } else {
                SharedPreferences.Editor prefsEditor = sp.edit();
                prefsEditor.putBoolean("mobi", false);
                prefsEditor.commit();
                mobileprefix = "";
            }
        } else {
            mobi = sp.getBoolean("mobi", true);
            if (mobi) {
                SharedPreferences.Editor prefsEditor = sp.edit();
                prefsEditor.putBoolean("mobi", true);
                prefsEditor.commit();
            }
            float density = getResources().getDisplayMetrics().density;
            float dpHeight = 100 * density;
            int out = Math.round(dpHeight);
            if (mobi) {
                mobileprefix = "m.";
            } else {
                mobileprefix = "";
            }
        }
    }

    /**
     * Fills the random article card only while active; the views are looked up through the
     * activity, so the fragment view must be attached.
     */
    private void fillRandomArticle(String title, String snippet, final String articleid, final String language) {
        if (this.active) {
            TextView RAttitle = (TextView) getActivity().findViewById(R.id.art_random_title);
            final TextView RAtv = (TextView) getActivity().findViewById(R.id.welcome_textview_random_article);

            RAttitle.setText(title);
            // A snippet that fails HTML parsing is shown as empty text.
            try {
                RAtv.setText(Html.fromHtml(snippet));
            } catch (Exception e) {
                e.printStackTrace();
                RAtv.setText("");
            }
            RAtv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (areWeConnected()) {
                        interactionListener.onRandomArticleClicked(articleid);
                        interactionListener.setBrowserCanGoBack(false);
                    } else {
                        popupNoConnectivity();
                    }
                }
            });
            // Tapping the title runs the same handler as tapping the snippet.
            RAttitle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    RAtv.performClick();
                }
            });
            ImageView RAimage = (ImageView) getActivity().findViewById(R.id.art_random_image);
            // Fetches a thumbnail without reporting it to the geo server; articleid must be a
            // decimal string, since Integer.valueOf throws NumberFormatException otherwise.
            getImageFromWikipedia(RAimage, title, false, Integer.valueOf(articleid));
        }
    }

    public void showFrullino(boolean b) {
        if (this.active) {
            ProgressBar rp = (ProgressBar) getActivity().findViewById(R.id.art_random_progress);
            if (rp != null) {
                if (false) {
                    rp.setVisibility(View.VISIBLE);
                } else {
                    rp.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Clicking the update button runs its listener, which counts one interaction on the first tap
     * and shows the next cached article.
     */
    public void showNewRandomArticle() {
        showFrullino(false);
        if (this.active) {
            getView().findViewById(R.id.art_random_update).performClick();
        }

    }

    /**
     * No active network, or one that is not connected, reads as offline.
     */
    private boolean areWeConnected() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connectivity = connectivityManager.getActiveNetworkInfo();
        return connectivity != null ? connectivity.isConnected() : false;
    }

    /**
     * Rejects any host that does not implement OnInteractionNeeded, so every other method can use
     * interactionListener without a null check.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            interactionListener = (OnInteractionNeeded) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnInteractionNeeded");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes a fixed key and value so the saved bundle is never empty.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @SuppressLint({"NewApi", "NewApi", "NewApi"})
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // The search item is only added on API 11 and above, where SearchView exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            inflater.inflate(R.menu.welcome_activity_main, menu);
            // fetch the search manager system service
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            // fetch the search view
            SearchView mSearchView = (SearchView) menu.findItem(R.id.menu_search_wiki).getActionView();
            // configure the search view
            mSearchView.setSearchableInfo(
                    searchManager.getSearchableInfo(
                            new ComponentName(getActivity().getPackageName(), "uk.co.jalrolix.wikiapp.offline.MainActivity")
                    )
            );
            mSearchView.setIconifiedByDefault(true);
            mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @SuppressLint("NewApi")
                @Override
                public boolean onSuggestionSelect(int position) {
                    return false;
                }

                @SuppressLint("NewApi")
                @Override
                public boolean onSuggestionClick(int position) {
                    menu.findItem(R.id.menu_search_wiki).collapseActionView();
                    return false;
                }
            });
            mSearchView.setOnSearchClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String queryurl = "http://en.m.wikipedia.org/wiki?search=einstein";
                    Log.d("search", queryurl);
                }
            });
        }
    }

    /**
     * Clears the near-me card and shows its progress bar while a new location update is awaited.
     */
    private void openNearMeFrullino() {
        ProgressBar AODTpd = (ProgressBar) getActivity().findViewById(R.id.art_geo_progress);
        TextView AOTDtitle = (TextView) getActivity().findViewById(R.id.art_geo_title);
        TextView AOTDsnippets = (TextView) getActivity().findViewById(R.id.art_geo_snippets);
        ImageView AODTimage = (ImageView) getActivity().findViewById(R.id.art_geo_image);

        AOTDtitle.setText("");
        AOTDsnippets.setText("");
        AODTimage.setImageDrawable(null);
        AODTpd.setVisibility(View.VISIBLE);
    }

    /**
     * Shows one near-me row with c as the row source; the buttons use c's current position to step
     * through it. Null titles become empty, as do snippets shorter than 3 characters.
     */
    private void fillNearMeLayout(String urlimage, String title, String snippets, final String articleId, final Cursor c, Float distance) {
        RelativeLayout nearlay = (RelativeLayout) getActivity().findViewById(R.id.lay_art_geo);
        TextView AOTDtitle = (TextView) getActivity().findViewById(R.id.art_geo_title);
        TextView AOTDsnippets = (TextView) getActivity().findViewById(R.id.art_geo_snippets);
        ImageView AODTimage = (ImageView) getActivity().findViewById(R.id.art_geo_image);
        Button AODTff = (Button) getActivity().findViewById(R.id.art_geo_ff);
        Button AODTrr = (Button) getActivity().findViewById(R.id.art_geo_rr);
        Button AODupdate = (Button) getActivity().findViewById(R.id.art_geo_update);
        ProgressBar AODTpd = (ProgressBar) getActivity().findViewById(R.id.art_geo_progress);
        TextView AODTdist = (TextView) getActivity().findViewById(R.id.art_geo_distance);
        if (title == null) {
            title = "";
        }
        if (snippets == null || snippets.length() < 3) {
            snippets = "";
        }
        AOTDtitle.setText(title);
        AOTDsnippets.setText(snippets);
        // distance is in metres: 1534.0 shows as "1.53 km". String.format uses the default locale,
        // so the decimal separator can be a comma.
        AODTdist.setText(String.format("%.2f km", distance / 1000.0));
        AODTpd.setVisibility(View.INVISIBLE);
        nearlay.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Arrow visibility changes only at the edges of a ten-row range: position 9 hides forward
        // and 8 shows it again; 0 hides back and 1 shows it again. Positions 2 to 7 keep whatever
        // the last edge set.
        if (c.getPosition() == 9) {
            AODTff.setVisibility(View.INVISIBLE);
        }
        if (c.getPosition() == 8) {
            AODTff.setVisibility(View.VISIBLE);
        }
        if (c.getPosition() == 0) {
            AODTrr.setVisibility(View.INVISIBLE);
        }
        if (c.getPosition() == 1) {
            AODTrr.setVisibility(View.VISIBLE);
        }
        AODTff.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!StopInteracionGeoButton) {
                    setInteractionWithApp(1);
                    StopInteracionGeoButton = true;
                }
                // Steps the shared cursor; fillNearMeLayoutWithCursor ignores a position the
                // cursor cannot reach.
                fillNearMeLayoutWithCursor(c, c.getPosition() + 1);
            }
        });
        AODTrr.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!StopInteracionGeoButton) {
                    setInteractionWithApp(1);
                    StopInteracionGeoButton = true;
                }
                fillNearMeLayoutWithCursor(c, c.getPosition() - 1);
            }
        });
        AODupdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!StopInteracionGeoButton) {
                    setInteractionWithApp(1);
                    StopInteracionGeoButton = true;
                }
                restartProcessGeoLoc();
            }
        });
        AOTDsnippets.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (areWeConnected()) {
                    interactionListener.onRandomArticleClicked(articleId);
                    interactionListener.setBrowserCanGoBack(false);
                } else {
                    popupNoConnectivity();
                }

            }
        });
        // A stored thumbnail URL is shown directly; a null or empty one is looked up through the
        // Wikipedia API with reporting on, so the found URL is saved and sent to the geo server.
        if (urlimage != null) {
            if (urlimage.length() > 0) {
                try {
                    if (!ImageLoader.getInstance().isInited()) {
                        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                                .showStubImage(R.drawable.load)
                                .showImageForEmptyUri(R.drawable.noimage)
                                .showImageOnFail(R.drawable.noimage)
                                .cacheInMemory(true)
                                .cacheOnDisc(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .build();
                        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity().getApplicationContext())
                                .memoryCache(new WeakMemoryCache())
                                .memoryCacheSizePercentage(10)
                                .discCacheSize(10 * 1024 * 1024)
                                .discCacheFileCount(50)
                                .defaultDisplayImageOptions(defaultOptions)
                                .build();
                        ImageLoader.getInstance().init(config);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                ImageLoader.getInstance().displayImage(urlimage, AODTimage);
            } else {
                getImageFromWikipedia(AODTimage, title, true, Integer.valueOf(articleId));
            }
        } else {
            getImageFromWikipedia(AODTimage, title, true, Integer.valueOf(articleId));
        }

    }

    /**
     * Refetches near-me rows, shows the first one and closes the previous cursor only after the
     * new one has been displayed.
     */
    public void fillNearMeFromHost() {
        Integer appuse = getAppUsage();
        Cursor oldgeo = this.cgeo;
        this.cgeo = geowikiDB.fetchAllGeowikisInServiceTableWithAppusage(appuse);
        if (cgeo != null && cgeo.moveToFirst()) {
            fillNearMeLayoutWithCursor(cgeo, 0);
            geoShow = true;
            if (oldgeo != null && oldgeo != cgeo) {
                oldgeo.close();
            }
        }
    }

    /**
     * moveToPosition returns false for any position outside the rows (such as -1, or the row
     * count), so such calls change nothing. The host computes the distance from the current
     * location; a null result falls back to the stored "distance" column.
     */
    private void fillNearMeLayoutWithCursor(Cursor c, Integer position) {
        if (c != null && c.moveToPosition(position)) {
            String snippet = c.getString(c.getColumnIndexOrThrow("abs"));
            String title = c.getString(c.getColumnIndexOrThrow("name"));
            String articleId = c.getString(c.getColumnIndexOrThrow("idarticle"));
            String urlimage = c.getString(c.getColumnIndexOrThrow("urlimage"));
            Float lat = c.getFloat(c.getColumnIndexOrThrow("lat"));
            Float lng = c.getFloat(c.getColumnIndexOrThrow("lng"));
            Float distance = interactionListener.calculateDistance(lat, lng);
            if (distance == null) {
                distance = c.getFloat(c.getColumnIndexOrThrow("distance"));
            }
            fillNearMeLayout(urlimage, title, snippet, articleId, c, distance);
        }
    }

    /**
     * Usage value from the "appusage" preference, 0 when unset; passed into the geo queries.
     */
    public int getAppUsage() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int appuse = preferences.getInt("appusage", 0);
        return appuse;
    }

    /**
     * Limits the language to the twelve the geo data covers; for any other, e.g. "ko", it uses
     * "en".
     */
    private String getLanguageForGeoWiki() {
        String langinuse = getLanguage();
        final String[] langsupported = {"en", "de", "fr", "it", "pl", "es", "ja", "ru", "nl", "pt", "sv", "zh"};
        String lang;
        if (Arrays.asList(langsupported).contains(langinuse)) {
            lang = langinuse;
        } else {
            lang = "en";
        }
        return lang;
    }

    /**
     * Queues a thumbnail lookup for title. Spaces become underscores before URL encoding, so "Café
     * de Flore" is sent as "Caf%C3%A9_de_Flore". The task is added to asynkApiList so
     * killasynkreport can cancel it; an empty title gets the noimage drawable right away.
     */
    public void getImageFromWikipedia(final ImageView image, String title, boolean reporturl, Integer idart) {
        if (title.length() > 0) {
            String querytitle = title.replace(" ", "_");
            try {
                querytitle = URLEncoder.encode(querytitle, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            final String url2query = String.format("http://%s.wikipedia.org/w/api.php?action=query&prop=pageimages&titles=%s&piprop=thumbnail&pithumbsize=100&format=xml", getLanguageForGeoWiki(), querytitle);
            this.asyncApiQuery = (AsyncApiQuery) new AsyncApiQuery().execute(url2query, image, title, reporturl, idart);
            this.asynkApiList.add(asyncApiQuery);
        } else {
            image.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.noimage));
        }
    }

    /**
     * Runs handler over the XML string and returns the same handler. Parse errors are only
     * printed, so the handler holds whatever it collected before the error.
     */
    public HandlerImageList parseXML(String stream, HandlerImageList handler) throws ParserConfigurationException, SAXException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        XMLReader xr = sp.getXMLReader();
        // the xml comes from the network, do not resolve external entities
        try {
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            e.printStackTrace();
        }
        xr.setContentHandler(handler);
        try {
            xr.parse(new InputSource(new StringReader(stream)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return handler;
    }

    /**
     * Shows a network error in the near-me card by collapsing the image and snippet to zero size
     * and hiding the arrows and progress bar.
     */
    public void impossibleToShowData() {
        TextView AOTDtitle, AOTDsnippets;
        ImageView AODTimage;
        Button AODTff, AODTrr;
        ProgressBar AODTpd;

        AOTDtitle = (TextView) getActivity().findViewById(R.id.art_geo_title);
        AOTDsnippets = (TextView) getActivity().findViewById(R.id.art_geo_snippets);
        AODTimage = (ImageView) getActivity().findViewById(R.id.art_geo_image);
        AODTff = (Button) getActivity().findViewById(R.id.art_geo_ff);
        AODTrr = (Button) getActivity().findViewById(R.id.art_geo_rr);
        AODTpd = (ProgressBar) getActivity().findViewById(R.id.art_geo_progress);

        AOTDtitle.setText("Sorry network problem");
        AODTimage.getLayoutParams().width = 0;
        AODTimage.getLayoutParams().height = 0;
        AOTDsnippets.getLayoutParams().width = 0;
        AOTDsnippets.getLayoutParams().height = 0;
        AODTpd.setVisibility(View.INVISIBLE);
        AODTff.setVisibility(View.INVISIBLE);
        AODTrr.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        // cgeo may be null here; the catch also absorbs that case.
        try {
            cgeo.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cnews != null) {
            try {
                cnews.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (dialogCursor != null) {
            try {
                dialogCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    /**
     * Contract the host activity must implement, checked in onAttach. This fragment calls back
     * into it for navigation, database handles, dp-to-pixel conversion, distance, and dialogs.
     */
    public static interface OnInteractionNeeded {

        void onOfflineClicked(int position);

        void onOnlineClicked(int position);

        void onArticleOfTheDayClicked(String tfa);

        void showListInInternalDB();

        /**
         * Returns false when the offline wiki cannot be opened, and the caller then opens the
         * diagnosis popup.
         */
        boolean connectToOfflineWikiStartSearch(String lang, Integer size);

        void onWikitravel();

        void onWiktionary();

        void campaignInstallMoreApps();

        void callRateDialogOnStart();

        void callPopUpDowloadOptions();

        void setupLanguageSpinner(String[] languageNames,
                                  String[] languageValues);

        /**
         * Source of the offline wiki rows shown in fillTheListView and pruned by
         * removeDuplicatesInWikiDb.
         */
        WikiInternalDbHandler getWikiInternalDbHandler();

        /**
         * May return null, in which case the caller uses the stored distance column instead.
         */
        Float calculateDistance(Float lat, Float lng);

        void onWelcomeViewCreated();

        void setBrowserCanGoBack(Boolean b);

        void onRandomArticleClicked(String articleid);

        void startReadingList();

        void onMapsClicked();

        void startNews();

        /**
         * Converts dp to pixels for every explicit card and list height in this fragment.
         */
        int dip2pix(int n);

        void checkStatusOfDbInDownload(String lang, Integer size);

        void popupDownloadOptions();

        void onNewsClicked();

        void popupWikiDiagnosis(String lang, Integer size);

        void onReadingListClicked();

    }

    /**
     * Downloads a Wikipedia API response off the UI thread. It takes five values in order: URL
     * string, ImageView, title, report flag and article id, and passes the last four on to
     * QueryParser.
     */
    public class AsyncApiQuery extends AsyncTask<Object, Integer, String> {
        private String TAG = "AsyncApiQuery";
        ImageView image = null;
        String title = null;
        Boolean report = null;
        Integer idart = 0;

        @Override
        protected String doInBackground(Object... parameters) {
            String url1 = (String) parameters[0];
            image = (ImageView) parameters[1];
            title = (String) parameters[2];
            report = (Boolean) parameters[3];
            idart = (Integer) parameters[4];
            String streamtostring;
            URL requestURL = null;
            // Cancellation is checked before the URL is built, before the connection opens and
            // after the stream opens; each check yields null.
            if (isCancelled()) {
                streamtostring = null;
            } else {
                try {
                    requestURL = new URL(url1);
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                HttpURLConnection http = null;
                if (isCancelled()) {
                    streamtostring = null;
                } else {
                    try {
                        // With a malformed URL requestURL is null, so openConnection throws and is
                        // caught, http stays null, getInputStream then throws and is caught, and
                        // the task ends with a null result.
                        http = (HttpURLConnection) requestURL.openConnection();
                        http.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
                        http.setRequestProperty("Accept", "*/*");
                        // Only the connect timeout is set, at 3000 ms.
                        http.setConnectTimeout(3000);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    InputStream response = null;
                    try {
                        response = http.getInputStream();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (isCancelled()) {
                        streamtostring = null;
                    } else {
                        if (response != null) {
                            Writer writer = new StringWriter();

                            // Reads the body as UTF-8 in 1024-character chunks into a
                            // StringWriter; a read error keeps what was read so far.
                            char[] buffer = new char[1024];
                            try {
                                Reader reader = null;
                                try {
                                    reader = new BufferedReader(
                                            new InputStreamReader(response, "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                int n;
                                try {
                                    while ((n = reader.read(buffer)) != -1) {
                                        writer.write(buffer, 0, n);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } finally {
                                try {
                                    response.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            streamtostring = writer.toString();
                        } else {
                            streamtostring = null;
                        }
                        try {
                            // Disconnect failures, including a null http, are caught.
                            http.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }

            }
            return streamtostring;
        }

        @Override
        protected void onPostExecute(String streamtostring) {
            if (logs) {
                Log.i(TAG, "onpostexecute:" + streamtostring);
            }

            if (streamtostring != null) {
                // Only responses longer than 30 characters are parsed; shorter ones are only
                // logged.
                if (streamtostring.length() > 30) {
                    try {
                        new QueryParser().execute(streamtostring, image, title, report, idart);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (logs) {
                        Log.i(TAG, "stop loading asynk");
                    }
                } else {
                    if (streamtostring.length() < 30) {
                        if (logs) Log.i(TAG, "problems, string < 30");
                    }
                }

            } else {
                if (logs) Log.d(TAG, "nothing downloaded.");
            }
        }
    }

    /**
     * Parses the API XML on a background thread, then shows the thumbnail on the UI thread, saves
     * its URL in the geo database and, if report is true, sends it to the geo server. It takes the
     * same five values as AsyncApiQuery.
     */
    public class QueryParser extends AsyncTask<Object, Void, Void> {

        private String TAG = "Query Parser";
        ImageView image = null;
        String title = null;
        Boolean report = null;
        Integer articleid = 0;
        HandlerImageList handler;

        @Override
        protected void onPreExecute() {
            if (logs) {
                Log.i(TAG, "inizio parse");
            }
        }

        @Override
        protected Void doInBackground(Object... params) {
            String toparse = (String) params[0];
            image = (ImageView) params[1];
            title = (String) params[2];
            report = (Boolean) params[3];
            articleid = (Integer) params[4];

            handler = new HandlerImageList();
            try {
                // parseXML returns the same handler, so a failed parse still leaves a handler to
                // read in onPostExecute.
                handler = parseXML(toparse, handler);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void v) {
            String imageUrl = handler.getImageUrl();
            try {
                final String urldecoded = imageUrl;
                if (urldecoded != null) {
                    if (urldecoded.length() > 0) {
                        // The URL is stored for the article in the geo language, so later near-me
                        // rows show it directly with no API query.
                        geowikiDB.updateGeowikiUrlImage(articleid, urldecoded, getLanguageForGeoWiki());
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .showStubImage(R.drawable.load)
                                .cacheInMemory(false)
                                .cacheOnDisc(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .build();

                        ImageLoader.getInstance().displayImage(urldecoded, image, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                // A failed download shows the noimage drawable.
                                image.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.noimage));
                                if (logs) Log.d("DisplayItemurlmimage", failReason.toString());
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                if (urldecoded != null) {
                                    if (report) {
                                        // report the image url to the geo server
                                        String encodedurl = urldecoded;
                                        try {
                                            // The image URL is URL-encoded so it can go in a query
                                            // parameter; if encoding fails the raw URL is sent.
                                            encodedurl = URLEncoder.encode(urldecoded, "UTF-8");
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                        String update = String.format("http://geo.example/maps/inserturlimage.php?iso=%s&id=%s&url=%s", getLanguageForGeoWiki(), articleid, encodedurl);
                                        // The report task is tracked in asynkreportlist so
                                        // killasynkreport can cancel it.
                                        asyncreport = (AsyncReportUrl) new AsyncReportUrl().execute(update);
                                        asynkreportlist.add(asyncreport);
                                    }
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                            }
                        });
                    } else {
                        image.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.noimage));
                    }
                } else {
                    image.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.noimage));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Report task whose request work is inherited from AsyncDBQuery; here it only logs on
     * completion.
     */
    public class AsyncReportUrl extends AsyncDBQuery {
        private String TAG = "AsyncReportUrl";

        @Override
        protected void onPostExecute(String streamtostring) {
            if (logs) Log.i(TAG, "url sent!");
        }
    }

    /**
     * Cancels every tracked report and API task with interruption allowed, then empties both
     * lists. Runs on pause and before each near-me refresh. Cancelling does not stop a QueryParser
     * already started from a finished query.
     */
    public void killasynkreport() {
        if (asynkreportlist != null && asynkreportlist.size() > 0) {
            for (AsyncReportUrl e : asynkreportlist) {
                e.cancel(true);
                if (logs) {
                    Log.i("AsyncReportUrl", "url sent cancelled!");
                }
            }
        }
        if (asynkApiList != null && asynkApiList.size() > 0) {
            for (AsyncApiQuery i : asynkApiList) {
                i.cancel(true);
                if (logs) {
                    Log.i("AsyncApiQuery", "url sent cancelled!");
                }
            }
        }
        this.asynkApiList.clear();
        this.asynkreportlist.clear();

    }

    /**
     * Matches the given fully qualified class name against the running services the
     * ActivityManager reports.
     */
    private boolean isMyServiceRunning(String string) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (string.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the location service for a fresh fix: starts it with the force extra when it is not
     * running, otherwise broadcasts the same action. Then it cancels pending thumbnail work and
     * shows the card's progress bar until new rows arrive.
     */
    private void restartProcessGeoLoc() {

        if (!isMyServiceRunning(Geoloc_service2.class.getName())) {
            Log.e("Click Update", "Strange the service is down, relaunch");
            Intent intent = new Intent(getActivity(), Geoloc_service2.class);
            intent.putExtra("total.wiki.location.FORCE_UPDATE_LOCATION", true);
            getActivity().startService(intent);
        } else {
            Intent update = new Intent();
            update.setAction("total.wiki.location.FORCE_UPDATE_LOCATION");
            getActivity().sendBroadcast(update);
        }
        killasynkreport();
        openNearMeFrullino();
    }

    /**
     * Shows the next cached random article and always deletes it, unlike fillViewWithRandomArticle
     * which keeps the last one. When the cache is empty it shows popupNoConnectivity if offline,
     * else starts or signals the updater. A SQLException leaves the card as it was.
     */
    private void startProcessRAT() {
        int fetch = 1;
        String lang = getLanguage();
        try {
            Cursor c = rah.fetchRandomArticle(getLanguage());
            if (c.moveToFirst()) {
                String snippet = c.getString(c.getColumnIndexOrThrow("ra_snippet"));
                String title = c.getString(c.getColumnIndexOrThrow("ra_title"));
                Long rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
                String articleId = c.getString(c.getColumnIndexOrThrow("ra_pageid"));
                fillRandomArticle(title, snippet, articleId, lang);
                rah.deleteRandomArticleEntry(rowId);
                if (areWeConnected()) {
                    if (!isMyServiceRunning(getActivity().getPackageName() + ".RandomArticleUpdaterIntentService")) {
                        Log.e("Click Update", "Strange the service is down, relaunch");
                        Intent randomarticle = new Intent(getActivity(), RandomArticleUpdaterIntentService.class);
                        randomarticle.putExtra("fetch", fetch);
                        getActivity().startService(randomarticle);
                    } else {
                        Intent randomarticle = new Intent();
                        randomarticle.setAction("total.wiki.rat.START_RAT");
                        randomarticle.putExtra("fetch", fetch);
                        getActivity().sendBroadcast(randomarticle);
                    }
                    if (rah.getCount(lang) == 0) {
                        showFrullino(true);
                    }
                }
            } else {
                // A cursor with no first row but a nonzero count does nothing here.
                if (rah.getCount(lang) == 0) {
                    if (!areWeConnected()) {
                        popupNoConnectivity();
                    } else {
                        if (!isMyServiceRunning(getActivity().getPackageName() + ".RandomArticleUpdaterIntentService")) {
                            Log.e("Click Update", "Strange the service is down, relaunch");
                            Intent randomarticle = new Intent(getActivity(), RandomArticleUpdaterIntentService.class);
                            randomarticle.putExtra("fetch", fetch);
                            getActivity().startService(randomarticle);
                        } else {
                            Intent randomarticle = new Intent();
                            randomarticle.setAction("total.wiki.rat.START_RAT");
                            randomarticle.putExtra("fetch", fetch);
                            getActivity().sendBroadcast(randomarticle);
                        }
                        if (rah.getCount(lang) == 0) {
                            showFrullino(true);
                        }
                    }
                }
            }
            c.close();
        } catch (SQLException e) {
        }
    }

    /**
     * Adds num to the "interaction" preference; num of 0 or below writes nothing. A stored 4 plus
     * 1 gives 5.
     */
    public void setInteractionWithApp(int num) {
        // interaction is a counter of the user interactions, stored in the preferences
        if (num > 0) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor putpref = preferences.edit();
            int interactionNum = preferences.getInt("interaction", 0);
            interactionNum = interactionNum + num;
            putpref.putInt("interaction", interactionNum);
            putpref.commit();
        }
    }

    /**
     * Adds a banner only for non-pro hosts, into adsview_welcome. The request carries the host's
     * location when available; a failure while reading it falls back to the plain request.
     */
    private void addAds(View v) {

        if (v != null) {
            if (!((TotalAppDrawer) getActivity()).isPro()) {
                adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(AD_UNIT_ID);
                LinearLayout adlay = (LinearLayout) v.findViewById(R.id.adsview_welcome);
                adlay.addView(adView);
                AdRequest request = new AdRequest.Builder().build();
                try {
                    if (((TotalAppDrawer) getActivity()).getMyLocation() != null) {
                        Location loc = ((TotalAppDrawer) getActivity()).getMyLocation();
                        request = new AdRequest.Builder().setLocation(loc).build();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                adView.loadAd(request);
            }
        }
    }

    /**
     * Hides the ad area by setting its height to zero; failures, such as no attached activity, are
     * only printed.
     */
    public void hideAds() {
        try {
            LinearLayout adsview = (LinearLayout) getActivity().findViewById(R.id.adsview_welcome);
            adsview.getLayoutParams().height = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private String getCountryforNews() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("country", "");
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which gives
     * false.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager packageManager = getActivity().getPackageManager();
        boolean app_installed = false;
        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

}
