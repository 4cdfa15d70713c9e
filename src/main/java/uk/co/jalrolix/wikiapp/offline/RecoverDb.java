/*
 * Lets the user recover an earlier purchase by entering an order ID, and, when a recovered package
 * calls for it, offers a download or an exit back to the caller. `onCreate` checks the typed ID
 * against three accepted formats and hands it to `RecoverDbIntentService`, which reports back by
 * writing one of the `SKU_TO_RECOVER_*` keys in the default shared preferences.
 * `onSharedPreferenceChanged` reads that key and picks one of three dialogs from `onCreateDialog`,
 * or unlocks the app and finishes. Meanwhile `AsyncQuery` and `updatewikidb` fetch a remote list,
 * load it into the internal database and fill `langs`, which the purchase dialog needs before it
 * can offer a language spinner. The listener is registered only between `onResume` and `onPause`,
 * so results are handled only while the activity is in the foreground.
 */
package uk.co.jalrolix.wikiapp.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import uk.co.jalrolix.tools.AsyncDBQuery;
import uk.co.jalrolix.wikiapp.R;
import uk.co.jalrolix.wikiapp.TotalAppDrawer;

public class RecoverDb extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener{

    private static Integer ALERT_DIALOG1 = 1;

    /**
     * Maps each entry of the `language_nodefault_url` array to the entry at the same index of
     * `language_no_default`; the spinner looks up its display entries here by the same values
     * (such as "en") that the popular list uses.
     */
    private HashMap<String,String> all_langs;
    /**
     * Reverse of `all_langs`: maps a `language_no_default` entry back to its
     * `language_nodefault_url` entry, so the spinner's chosen label can be turned back into the
     * value put in the download broadcast.
     */
    private HashMap<String,String> all_langs_bck;
    /**
     * Built from the same two arrays in the same direction as `all_langs`, so it holds the same
     * pairs; it is used only to find the label for the current language when setting the spinner's
     * initial position.
     */
    private HashMap<String,String> isocode2language;
    /**
     * Stays null until `updatewikidb.onPostExecute` fills it with the "lang" column of the "basic"
     * purchase rows; while it is null the start-purchase dialog offers only "continue anyway".
     */
    private String[] langs;

    private String language;
    private String[] ilc;
    /**
     * Opened lazily by `checkInstalledWikis` and kept for later calls from the same activity.
     */
    WikiInternalDbHandler wdbh;
    /**
     * Value of the preference key that triggered the last recovery result; null when the key has
     * no string value, and read by the start-purchase dialog to choose its buttons and the
     * download name.
     */
    private String sku_to_recover;

    private final int POPUP_START_PURCHASE = 0;
    private final int POPUP_WRONG_ORDERID = 1;
    private final int POPUP_START_PURCHASE_RECOVER_LOCAL = 2;

    AlertDialog.Builder builder;
    Dialog dialog;

    /**
     * Gates the debug logging in this activity and in both inner tasks.
     */
    private boolean logs = true;
    private String TAG = "RecoverDB";
    /**
     * Held so that `onCreate` starts the language-list download only when no task has been created
     * yet on this instance.
     */
    private AsyncQuery asyncLang;
    /**
     * Set when the user picks "recover another order ID" in the start-purchase dialog, and cleared
     * again when the wrong-order-ID popup is shown.
     */
    private boolean multiple_recover = false;

    /**
     * Single progress dialog reused for every confirmed recovery; created on first use, shown
     * again afterwards, and dismissed when a result arrives or the activity pauses.
     */
    public ProgressDialog waitdialog;

    public RecoverDb(){
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recoverdb);
        // Default result is `RESULT_OK`; the cancel button replaces it with `RESULT_CANCELED`, and
        // several paths replace it with result code 7.
        setResult(RESULT_OK);

        final EditText orderid = (EditText) findViewById(R.id.order_id);
        Button ok = (Button) findViewById(R.id.confirm);
        Button canc = (Button) findViewById(R.id.cancel);

        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // All spaces are stripped before any check, so an ID pasted with spaces inside it
                // is still matched.
                final String order = orderid.getText().toString().replace(" ", "");
                // Three branches accept an ID, tested in this order. They build identical confirm
                // dialogs, so a change to one needs the same change in the other two. This first
                // branch needs the fixed prefix plus a total length of 37, 38, 39, 45 or 54. An ID
                // that has the prefix but another length also fails the third branch, because that
                // branch rejects any ID containing a dot, so it ends at the error toast.
                if(order.startsWith("12999763169054705758.") &&
                        (order.length()==37 ||
                        order.length()==38 ||
                        order.length()==39 ||
                        order.length()==45 ||
                        order.length()==54)){	//old android order-id
                    AlertDialog.Builder miaAlert = new AlertDialog.Builder(RecoverDb.this);
                    miaAlert.setTitle(getResources().getString(R.string.recover_confirm));
                    miaAlert.setMessage(getResources().getString(R.string.recover_confirm_order) + order);
                    miaAlert.setCancelable(true);

                    // Confirming starts the recovery service with the cleaned ID and then shows
                    // the blocking progress dialog. Nothing is returned here; the outcome comes
                    // back later through `onSharedPreferenceChanged`.
                    miaAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int id) {
                            Intent i = new Intent(getApplicationContext(),RecoverDbIntentService.class);
                            i.putExtra("orderid",order);
                            startService(i);
                            dialog.dismiss();
                            try{
                                if (waitdialog == null) {
                                    // Indeterminate and not cancelable, so it stays up until
                                    // `onSharedPreferenceChanged` or `onPause` dismisses it.
                                    waitdialog = ProgressDialog.show(RecoverDb.this, "", getResources().getString(R.string.recover_waitdialog_info), true, false);
                                } else {
                                    waitdialog.show();
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    });

                    miaAlert.setNegativeButton(getResources().getString(R.string.offline_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = miaAlert.create();
                    alert.show();
                }else if( order.length() > 0 && (order.startsWith("200_")||
                                                    order.startsWith("201_")||
                                                    order.startsWith("202_")||
                                                    order.startsWith("500_")||
                                                    order.startsWith("501_")||
                                                    order.startsWith("502_")||
                                                    order.startsWith("1000_")||
                                                    order.startsWith("1001_")||
                                                    order.startsWith("1002_")||
                                                    order.startsWith("2000_")||
                                                    order.startsWith("2001_")||
                                                    order.startsWith("4000_")||
                                                    order.startsWith("4001_")||
                                                    order.startsWith("8000_")||
                                                    order.startsWith("8001_")||
                                                    order.startsWith("16000_")||
                                                    order.startsWith("16001_")||
                                                    order.startsWith("pro_"))){	//new android order-id - New Scheme: <sku>_<orderid>
                    // Second branch: the ID starts with one of the listed `<sku>_` prefixes, and
                    // its length is not checked. For example "500_abc" is accepted and sent to the
                    // service as is.
                    AlertDialog.Builder miaAlert = new AlertDialog.Builder(RecoverDb.this);
                    miaAlert.setTitle(getResources().getString(R.string.recover_confirm));
                    miaAlert.setMessage(getResources().getString(R.string.recover_confirm_order) + order);
                    miaAlert.setCancelable(true);

                    miaAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int id) {
                            Intent i = new Intent(getApplicationContext(),RecoverDbIntentService.class);
                            i.putExtra("orderid",order);
                            startService(i);
                            dialog.dismiss();
                            try{
                                if (waitdialog == null) {
                                    waitdialog = ProgressDialog.show(RecoverDb.this, "", getResources().getString(R.string.recover_waitdialog_info), true, false);
                                } else {
                                    waitdialog.show();
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    });

                    miaAlert.setNegativeButton(getResources().getString(R.string.offline_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = miaAlert.create();
                    alert.show();
                }else if(!order.contains(".") && (order.length()== (37-"12999763169054705758.".length()) ||
                        order.length()==(38-"12999763169054705758.".length()) ||
                        order.length()==(39-"12999763169054705758.".length()) ||
                        order.length()==(45-"12999763169054705758.".length()) ||
                        order.length()==(54-"12999763169054705758.".length()))){	//old android order-id without the google store prefix
                    // Third branch: no dot at all, and a length equal to one of the first branch's
                    // totals minus the 21-character prefix, that is 16, 17, 18, 24 or 33. For
                    // example a 16-digit ID without a dot is accepted; a 20-digit one is not.
                    AlertDialog.Builder miaAlert = new AlertDialog.Builder(RecoverDb.this);
                    miaAlert.setTitle(getResources().getString(R.string.recover_confirm));
                    miaAlert.setMessage(getResources().getString(R.string.recover_confirm_order) + order);
                    miaAlert.setCancelable(true);
                    miaAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int id) {
                            Intent i = new Intent(getApplicationContext(),RecoverDbIntentService.class);
                            i.putExtra("orderid",order);
                            startService(i);
                            dialog.dismiss();
                            try{
                                if (waitdialog == null) {
                                    waitdialog = ProgressDialog.show(RecoverDb.this, "", getResources().getString(R.string.recover_waitdialog_info), true, false);
                                } else {
                                    waitdialog.show();
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    });

                    miaAlert.setNegativeButton(getResources().getString(R.string.offline_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = miaAlert.create();
                    alert.show();
                }else{
                    // Anything that matches no branch, including an empty field, only shows this
                    // toast and starts no service.
                    Toast.makeText(getApplicationContext(), "Incorrect order-ID", Toast.LENGTH_LONG).show();
                }
            }
        });

        canc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Leaves with result code 7 instead of `RESULT_OK`, so the caller can tell this exit apart
        // from a normal finish.
        Button after = (Button) findViewById(R.id.recover_after_august_2013);
        after.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                setResult(7);
                finish();
            }
        });

        // The keyboard's search action goes through the same checks as tapping the confirm button;
        // any other action is left to the default handling.
        orderid.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    Button ok = (Button) findViewById(R.id.confirm);
                    ok.performClick();
                    handled = true;
                }
                return handled;
            }});

        // Builds the lookup maps by index, so `language_no_default` and `language_nodefault_url`
        // must hold the same number of entries in matching order; if the names array is longer,
        // the lookups throw `ArrayIndexOutOfBoundsException`.
        all_langs = new HashMap<String, String>();
        String[] ilext = this.getResources().getStringArray(R.array.language_no_default);
        ilc = this.getResources().getStringArray(R.array.language_nodefault_url);
        for(int i=0; i<ilext.length; i++){
            all_langs.put(ilc[i], ilext[i]);
        }

        all_langs_bck = new HashMap<String, String>();
        ilext = this.getResources().getStringArray(R.array.language_no_default);
        String[] ilc_bck = this.getResources().getStringArray(R.array.language_nodefault_url);
        for(int i=0; i<ilext.length; i++){
            all_langs_bck.put(ilext[i], ilc_bck[i]);
        }

        isocode2language = new HashMap<String, String>();
        ilext = this.getResources().getStringArray(R.array.language_nodefault_url);
        ilc_bck = this.getResources().getStringArray(R.array.language_no_default);
        for(int i=0; i<ilext.length; i++){
            isocode2language.put(ilext[i], ilc_bck[i]);
        }

        // Starts fetching the language list in the background; the result reaches `langs` only
        // after both `AsyncQuery` and `updatewikidb` have finished.
        if(asyncLang == null){
            String url = "http://updates.example/purchase_wrap.txt";
            asyncLang = new AsyncQuery();
            asyncLang.execute(url);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause(){
        // Unregistering here means a result the service writes while the activity is paused does
        // not trigger the listener.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sp.unregisterOnSharedPreferenceChangeListener(this);
        try{
            // The progress dialog is dismissed on pause, since it is tied to this activity's
            // window.
            if(waitdialog != null){
                waitdialog.dismiss();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        super.onPause();
    }
    @Override
    protected void onStop(){
        super.onStop();
    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.w("recoverDb", "preference changed " + key);
        // The service can report on any of these ten keys; changes to other keys pass through the
        // loop without setting any flag.
        String[] strs = {
                RecoverDbIntentService.SKU_TO_RECOVER_00,
                RecoverDbIntentService.SKU_TO_RECOVER_01,
                RecoverDbIntentService.SKU_TO_RECOVER_02,
                RecoverDbIntentService.SKU_TO_RECOVER_03,
                RecoverDbIntentService.SKU_TO_RECOVER_04,
                RecoverDbIntentService.SKU_TO_RECOVER_05,
                RecoverDbIntentService.SKU_TO_RECOVER_06,
                RecoverDbIntentService.SKU_TO_RECOVER_07,
                RecoverDbIntentService.SKU_TO_RECOVER_08,
                RecoverDbIntentService.SKU_TO_RECOVER_09
        };

        boolean launchPurchase = false;
        boolean launchWrongOrderidPopup = false;
        boolean quit = false;
        boolean hasdb = false;

        // The flags are only collected inside the loop, and the dialogs are shown after it, once
        // the progress dialog has been dismissed.
        for(int i = 0; i < strs.length; i++){
            if(key.equals(strs[i])){
                // Read before the `contains` check, so if the key was just removed this sets
                // `sku_to_recover` to null.
                sku_to_recover = sharedPreferences.getString(key, null);
                if(sharedPreferences.contains(key)){
                    // Three outcomes: `NO_RECOVER` means the ID was not accepted, "platinum"
                    // unlocks the app, and any other value is treated as a package to offer.
                    String val = sharedPreferences.getString(key,RecoverDbIntentService.NO_RECOVER);
                    if(val.equals(RecoverDbIntentService.NO_RECOVER)){
                        //here you will launch the wrong orderid popup
                        launchWrongOrderidPopup = true;
                        // Removing the key fires this listener again, but the key is then absent,
                        // so the second call only resets `sku_to_recover` and dismisses the
                        // dialog.
                        sharedPreferences.edit().remove(key).commit();
                    }
                    else if(val.equals("platinum")){
                        //here you will unlock the app
                        Log.w("RecoverDb", "Unlocking App");
                        // Writes `unlockapp` = 1 for the rest of the app to read, then the
                        // activity finishes with `RESULT_OK`.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("unlockapp", 1);
                        editor.commit();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.recover_pro_recovered), Toast.LENGTH_LONG).show();
                        quit = true;
                    }
                    else{
                        launchPurchase = true;

                        // `shouldRecoverPurchases` is set only when `checkInstalledWikis` reports
                        // a wiki file on storage that is not matched in the internal database.
                        hasdb = checkInstalledWikis();
                        if(hasdb){
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("shouldRecoverPurchases", true);
                            editor.commit();
                        }
                    }
                }
            }
        }

        try{
            if(waitdialog != null){
                waitdialog.dismiss();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        // With such a local file the non-cancelable "recover local" dialog is shown; otherwise the
        // start-purchase dialog, whose buttons depend on `sku_to_recover` and `langs`.
        if(launchPurchase){
            //here you will start the purchase procedure

            if(hasdb){
                onCreateDialog(POPUP_START_PURCHASE_RECOVER_LOCAL).show();
            }
            else{
                onCreateDialog(POPUP_START_PURCHASE).show();
            }
        }

        if(launchWrongOrderidPopup){
            // Clears the flag so that the next start-purchase dialog goes back to offering the
            // language spinner for a package not among the five named ones.
            if(multiple_recover){
                multiple_recover = false;
            }
            onCreateDialog(POPUP_WRONG_ORDERID).show();
        }

        if(quit){
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Scans the `WikiApp` folder on external storage for `.wiki` files named like
     * `<size>_<lang>_...`. For each file it asks the internal database for a wiki with that
     * language and size, and returns true when none is found. The flag is reassigned for every
     * entry, so the returned value reflects the last entry `listFiles` yields. A missing folder
     * returns false.
     */
    private boolean checkInstalledWikis() {
        boolean hasdb = false;
        // The handler is created and opened once, then reused on later calls.
        if(wdbh == null){
            wdbh = new WikiInternalDbHandler(getApplicationContext());
            wdbh.open();
        }
        File file = new File(Environment.getExternalStorageDirectory() +
                File.separator + "WikiApp");
        if(file.exists()){
            //search for lang
            File listofdb[] = file.listFiles();
            // A non-`.wiki` entry sets the flag to false, while a `.wiki` name without "_" leaves
            // the flag unchanged.
            for (File s : listofdb) {
                if(s.getName().endsWith(".wiki")){
                    //wiki file name format: < dim_en_zh_201E0A58.wiki
                    if(s.getName().contains("_")){
                        // Example: "200_enwiki_x.wiki" splits into "200", "enwiki" and "x.wiki";
                        // the language is "en" and the size is 200.
                        String[] tmp = s.getName().split("_");
                        try{
                            String lang = tmp[1].substring(0, 2);
                            Cursor c = wdbh.fetchWikiDbByLangAndSize(lang, Integer.parseInt(tmp[0]));
                            // A matching row means this file is already in the database, so it
                            // does not count as one to recover.
                            if(c.getCount()>0){
                                hasdb = false;
                            }else{
                                hasdb = true;
                            }
                            c.close();
                        }catch(Exception e){
                            // A name whose first part is not a number, or whose second part is
                            // shorter than two characters, lands here and counts as a file to
                            // recover.
                            hasdb = true;
                        }
                    }
                }else{
                    hasdb = false;
                }
            }
        }
        return hasdb;
    }

    // Listens for recovery results written to the shared preferences
    @Override
    protected void onResume() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sp.registerOnSharedPreferenceChangeListener(this);
        super.onResume();
    }

    /**
     * Called directly by `onSharedPreferenceChanged` rather than through `showDialog`, so each
     * call builds a new dialog from the current values of `sku_to_recover`, `langs` and
     * `multiple_recover`. An unknown id returns null.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Looked up here so the button handlers can read the typed ID, or clear it.
        final EditText orderid = (EditText) findViewById(R.id.order_id);
        Dialog dialog1 = null;
        AlertDialog.Builder ab;
        String msg;

        Dialog dialog = null;
        switch(id) {
            case POPUP_WRONG_ORDERID:
                final AlertDialog.Builder abb = new AlertDialog.Builder(this);
                msg = this.getResources().getString(R.string.recover_wrong_orderid);
                abb.setMessage(msg);
                abb.setTitle(this.getResources().getString(R.string.offline_warning));
                abb.setPositiveButton(R.string.recover_try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Opens a send intent addressed to support, with the current contents of the
                // order-ID field in the body, so the team sees what was typed.
                abb.setNegativeButton(R.string.recover_contact_team, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String string = getResources().getString(R.string.recover_unable_email_text);
                        String s = orderid.getText().toString();
                        String footer = "</body></html>";
                        Intent sendIntent = new Intent("android.intent.action.SEND");
                        sendIntent.setType("text/html");
                        sendIntent.putExtra("android.intent.extra.SUBJECT",
                                getResources().getString(R.string.recover_unable_subject));

                        // The text is built as HTML and converted with `Html.fromHtml`, so the
                        // extra holds styled text rather than raw markup.
                        sendIntent.putExtra("android.intent.extra.TEXT", Html.fromHtml("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /></head><body><p style=\"float: left; width: 450px\">"+
                                string +
                                "<p style=\"float: left; width: 450px\">" +
                                "ORDERID: " + s + footer));
                        sendIntent.putExtra("android.intent.extra.EMAIL", new String[] { "support@mail.example" });

                        PackageManager pm = getPackageManager();
                        List<ResolveInfo> matches = pm.queryIntentActivities(sendIntent, 0);

                        // Scans every handler of the send intent and keeps the last one whose
                        // package name ends in ".gm" or whose class name contains that mail
                        // client's name. If none matches, the intent goes out without a fixed
                        // target and the system chooses the handler.
                        ResolveInfo best = null;
                        for(final ResolveInfo info : matches){
                            if(info.activityInfo.packageName.endsWith(".gm") ||
                                    info.activityInfo.name.toLowerCase().contains("gmail")){
                                best = info;
                            }
                        }
                        if (best != null){
                            sendIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
                        }
                        startActivity(sendIntent);
                    }
                });
                dialog = abb.create();
                dialog1 = dialog;
                break;
            case POPUP_START_PURCHASE:
                ab = new AlertDialog.Builder(this);
                msg = this.getResources().getString(R.string.recover_explain);
                ab.setMessage(msg);
                ab.setTitle(this.getResources().getString(R.string.offline_warning));
                // Clears the field for a new ID and sets `multiple_recover`, which changes what
                // this dialog offers the next time it is built.
                ab.setNegativeButton(R.string.recover_recover_another_orderid, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        orderid.setText("");
                        dialog.dismiss();
                        multiple_recover = true;
                    }
                });
                // With a null `sku_to_recover` only the negative button is added, so the dialog
                // offers no way forward.
                if(sku_to_recover != null){
                    //if it equals one of the sku names, then you can download straight away
                    if((	!(	sku_to_recover.equals("mini") ||
                            sku_to_recover.equals("basic") ||
                            sku_to_recover.equals("advanced") ||
                            sku_to_recover.equals("expert") ||
                            sku_to_recover.equals("einstein")		) && multiple_recover	) || langs == null){
                        // Chosen when the language list has not loaded, or when the package is not
                        // one of the five named ones and the user is recovering another ID.
                        // Example: "basic" with `langs` loaded reaches the spinner branch, and so
                        // does an unnamed package when `multiple_recover` is false.
                        ab.setPositiveButton(R.string.offline_continue_anyway, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                setResult(7);
                                finish();
                            }
                        });
                    }else{	// we get it from the local database check if there is one downloaded or not
                        // Builds a vertical layout holding a label and a spinner of the languages
                        // present in `langs`, then a button that starts the download.
                        msg = this.getResources().getString(R.string.recover_explain_spinner);
                        ab.setMessage(msg);
                        LinearLayout outerLayout = new LinearLayout(this);
                        outerLayout.setOrientation(LinearLayout.VERTICAL); // Set this.

                        //Define out LayoutParams
                        outerLayout.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.FILL_PARENT,
                                ViewGroup.LayoutParams.FILL_PARENT));
                        TextView text1 = new TextView(this);
                        text1.setText(getResources().getString(R.string.tell_a_friend_choose_language));
                        text1.setTextColor(getResources().getColor(R.color.body_text_2));

                        Spinner s1 = new Spinner(this);
                        ArrayList<String> linguaggi = new ArrayList<String>();
                        for(int i=0; i<langs.length; i++){
                            linguaggi.add(langs[i]);
                        }

                        //put the popular languages on top
                        final ArrayList<String> lingue = new ArrayList<String>();
                        ArrayList<String> linguec = new ArrayList<String>();

                        // Popular values go first, in this order, but only those present in
                        // `langs`; the loop below then appends the remaining languages from
                        // `langs` in the map's iteration order.
                        String[] item = {
                                "en",
                                "de",
                                "fr",
                                "it",
                                "po",
                                "es",
                                "zh",
                                "ru",
                                "nl",
                                "pr",
                                "sv"};
                        for(int i=0; i < item.length; i++){
                            if(linguaggi.contains(item[i])){
                                linguec.add(item[i]);
                                lingue.add(all_langs.get(item[i]));
                            }
                        }

                        // `it.remove()` runs for every entry visited, so after this loop
                        // `all_langs` holds no entries.
                        Iterator<Map.Entry<String, String>> it = all_langs.entrySet().iterator();
                        while(it.hasNext()){
                            Map.Entry pairs = it.next();
                            if(		!pairs.getKey().equals(item[0]) && //en
                                    !pairs.getKey().equals(item[1]) && //de
                                    !pairs.getKey().equals(item[2]) && //fr
                                    !pairs.getKey().equals(item[3]) && //it
                                    !pairs.getKey().equals(item[4]) && //po
                                    !pairs.getKey().equals(item[5]) && //es
                                    !pairs.getKey().equals(item[6]) && //zh
                                    !pairs.getKey().equals(item[7]) && //ru
                                    !pairs.getKey().equals(item[8]) && //nl
                                    !pairs.getKey().equals(item[9]) && //pr
                                    !pairs.getKey().equals(item[10]) && //sv
                                    linguaggi.contains((String)pairs.getKey())){ //popular languages were already added above
                                linguec.add((String)pairs.getKey());
                                lingue.add(all_langs.get((String)pairs.getKey()));
                            }
                            it.remove();
                        }

                        // Only the display labels in `lingue` go into the adapter; `linguec` holds
                        // the matching keys but is not used further.
                        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(getApplicationContext(), R.layout.tellafriend_spinner_text, lingue);
                        adapter1.setDropDownViewResource(R.layout.tellafriend_spinner_text);

                        s1.setAdapter(adapter1);
                        // Stores the chosen display label in `language`; the buy button converts
                        // it back with `all_langs_bck`.
                        s1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                                Log.d("User Sort", String.format("%d", arg2));
                                arg0.setSelection(arg2);
                                language=lingue.get(arg2);
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });

                        // The initial selection comes from `getLanguage_nodefault`, passed through
                        // `isocode2language`, and its position is looked up in `langs`.
                        String mylangisocode = getLanguage_nodefault();
                        String lang2show = isocode2language.get(mylangisocode);
                        int pos = Arrays.asList(langs).indexOf(lang2show);
                        s1.setSelection(pos);

                        // Sends a `NEW_DOWNLOAD` broadcast built from the chosen language and the
                        // recovered package, then finishes with `RESULT_OK`.
                        ab.setPositiveButton(R.string.offline_buy_pro_text , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                String l = all_langs_bck.get(language);
                                // Size and version are fixed values here, whatever package is
                                // being recovered.
                                Integer size = 200;
                                String dbname = sku_to_recover;
                                // The "einstein" package is downloaded under the name from the
                                // `offline_einstein` string resource; every other package keeps
                                // its own name.
                                if(sku_to_recover.equals("einstein")){
                                    dbname = getResources().getString(R.string.offline_einstein);
                                }
                                Integer version = 4;

                                Intent i = new Intent();
                                i.setAction("uk.co.jalrolix.wikiapp.offline.NEW_DOWNLOAD");
                                i.putExtra(PreferenceHandler.LANGUAGE, l);
                                i.putExtra(PreferenceHandler.DB_SIZE, size);
                                i.putExtra(PreferenceHandler.DB_VERSION, version);
                                i.putExtra(PreferenceHandler.DB_NAME, dbname);
                                sendBroadcast(i);
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                        // The label and spinner sit side by side in a row themed as a light
                        // device-default dialog, inside the vertical outer layout.
                        LinearLayout ll2 = new LinearLayout(new ContextThemeWrapper(getApplicationContext(), android.R.style.Theme_DeviceDefault_Light_Dialog));
                        ll2.setOrientation(LinearLayout.HORIZONTAL);

                        //Define out LayoutParams
                        ll2.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.FILL_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        ll2.addView(text1);
                        ll2.addView(s1);
                        outerLayout.addView(ll2);
                        ab.setView(outerLayout);
                    }
                }
                dialog = ab.create();
                dialog1 = dialog;
                break;
            // Cannot be dismissed by back or an outside tap, so the user must choose either to
            // stay and enter another ID or to leave with result code 7.
            case POPUP_START_PURCHASE_RECOVER_LOCAL:
                final AlertDialog.Builder abbb = new AlertDialog.Builder(this);
                abbb.setCancelable(false);
                final String msgg = this.getResources().getString(R.string.recover_explain_recover_local);
                abbb.setMessage(msgg);
                abbb.setTitle(this.getResources().getString(R.string.offline_warning));
                abbb.setPositiveButton(R.string.recover_recover_another_orderid, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                abbb.setNegativeButton(R.string.offline_continue_anyway, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(7);
                        finish();
                    }
                });
                dialog = abbb.create();
                dialog1 = dialog;
                break;
        }
        return dialog1;
    }

    /**
     * Returns the language for the spinner default. A device locale found in `language_url` is
     * used, otherwise "en". A saved "lang" preference overrides it unless that preference is
     * "auto". The result must be in `language_nodefault_url`, or "en" is used instead. Example:
     * locale "xx", not listed, and preference "auto" give "en".
     */
    public String getLanguage_nodefault(){
        String defaultlang = "en";
        String locale = Locale.getDefault().getLanguage();
        String mioarray[] = this.getResources().getStringArray(R.array.language_url);
        List<String> l = Arrays.asList(mioarray);	//check if it is included otherwise set to English
        if(l.contains(locale)){
            defaultlang = locale;
        }
        String lang = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("lang", "auto");
        if (lang.equals("auto")) {
            lang = defaultlang;
        }
        String no_default[] = this.getResources().getStringArray(R.array.language_nodefault_url);
        List<String> nol = Arrays.asList(no_default);
        if(!nol.contains(lang)){
            lang = "en";
        }
        return lang;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (logs) Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
        // Closes this screen only when the purchase request reports that a purchase was recovered;
        // other results are ignored.
        if (requestCode == TotalAppDrawer.PURCHASE_DB) {
            if (resultCode == PurchaseActivity_simple2.RECOVERED) {
                finish();
            }
        }
    }

    /*
     * QUERY ASINCRONA DB
     * ELENCO LANGUAGES
     */
    public class AsyncQuery extends AsyncDBQuery{

        /**
         * `AsyncQuery` takes the text downloaded by its base class, checks its end for the "444"
         * marker, and passes the cleaned text to `updatewikidb`.
         */
        private String TAG = "AsyncDBQuery";
        private String loading = "Loading";

        @Override
        protected void onPreExecute() {
            if(logs)Log.i(TAG,"loading asynk");
        }

        @Override
        protected void onPostExecute(String streamtostring) {

            if(logs)Log.i(TAG,"onpostexecute:"+streamtostring);
            String InsertStringforDb = null;

            if (streamtostring != null) { //almeno un valore inserito
                // Checks only the last 10 characters for "444". For a 100-character response it
                // reads from index 90; for a 5-character one `Math.max` gives index 0 and the
                // whole string is checked.
                String stringctrl = streamtostring.substring(Math.max(0, (streamtostring.length() - 4) - 6));
                if(logs)Log.i(TAG,stringctrl);
                //se almeno un valore inserito
                if (stringctrl.contains("444")) { //#444
                    try {
                        // Removes every "#444" and all line breaks, so the remaining text holds
                        // only the "#"-separated statements that `updatewikidb` splits.
                        InsertStringforDb = streamtostring.replace("#444", "").replace("\r\n", "").replace("\n", "");
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    try {
                        //SEND TO DATABASE
                        new updatewikidb().execute(InsertStringforDb);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(logs)Log.i(TAG,"downloadnewsforCountry - stringa OK");
                } else {
                    if(logs)Log.i(TAG,"downloadnewsforCountry - stringa corrotta");
                    //NO INSERT
                    Toast.makeText(getBaseContext(), "Error 123: please contact developer", Toast.LENGTH_LONG).show();
                }

                if(logs)Log.i(TAG,"downloadnewsforCountry - fine");

            } else {
                if(logs)Log.i(TAG,"downloadnewsforCountry - risposta del server errata");
                // A null result is reported to the user as having no network; the language list
                // then stays unloaded and `langs` stays null.
                Toast.makeText(getBaseContext(), "Sorry, no network connection. Please try again later", Toast.LENGTH_LONG).show();
            }
        }
    }

    /*
     * UPDATE DOWNLOADED FILE ON DB
     */
    public class updatewikidb extends AsyncTask<String, Void, Integer> {

        /**
         * `updatewikidb` runs the downloaded statements on the internal database in the
         * background, then on the main thread loads the language list into `langs`.
         */
        private WikiInternalDbHandler internalDb;

        @Override
        protected Integer doInBackground(String... params) {
            String delims = "#";
            // Each "#"-separated piece is one statement passed to `execSQL`; text that starts with
            // "#" yields an empty first token.
            String[] tokens = params[0].split(delims);
            if(logs)Log.i(TAG,"downloadnewsforCountry -"+tokens.length);

            Integer countdb = 0;
            boolean ctrl = false;
            try{
                //open database and insert l'array con "internalDb.execSQL(tokens);"
                if(internalDb == null){
                    // `open()` is called here only below API 11; on newer versions the handler is
                    // used without that call.
                    internalDb = new WikiInternalDbHandler(getApplicationContext());
                    if(Build.VERSION.SDK_INT<11) {
                        internalDb.open();
                    }
                }
                // The count comes from `execSQL`; the download copy runs only when it is positive.
                // A zero count, a failed copy or an exception all make this return 0.
                countdb = internalDb.execSQL(tokens);
                if(countdb>0)
                    ctrl = internalDb.copyInsertfromDownload();
                else
                    ctrl = false;
            }catch(Exception e){
                e.printStackTrace();
            }

            if(!ctrl)
                countdb=0;

            return countdb;
        }

        @Override
        protected void onPostExecute(Integer countdb) {
            // A zero result leaves `langs` unchanged, so the purchase dialog keeps offering only
            // "continue anyway".
            if (countdb > 0) {
                //start query to get db
                if(internalDb == null){
                    internalDb = new WikiInternalDbHandler(getApplicationContext());
                }
                if(internalDb!=null){
                    try{
                        Cursor c;
                        // The rows of the "basic" package supply the language list, one "lang"
                        // value per row, in cursor order.
                        c = internalDb.fetchPurchaseDbByName("basic");
                        int n = c.getCount();
                        // The array is sized from the row count before filling, so every slot is
                        // filled when the cursor walks all rows.
                        langs = new String[n];
                        int i=0;
                        if (c.moveToFirst()) {
                            do {
                                langs[i] = c.getString(c.getColumnIndexOrThrow("lang"));
                                i++;
                            } while (c.moveToNext());
                        }

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }else{
                    if(logs)Log.i(TAG,"updatewikidb - problema inserimento nel db");
                }

            }
        }
    }
}
