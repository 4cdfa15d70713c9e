package uk.co.jalrolix.wikiapp.offline;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import uk.co.jalrolix.wikiapp.R;
import uk.co.jalrolix.wikiapp.util.IabHelper;

/**
 * Purchase screen for offline databases and their updates and upgrades.
 */
public class PurchaseActivity_simple2 extends Activity {
    /**
     * Modes passed to setBuyButtonBehaviour, naming which purchase the buy button acts on.
     */
    private enum BUYBUTTON {
        BUYNEW,
        UPDATE,
        UPGRADE
    }

    private WikiInternalDbHandler internalDb;
    // The helper object
    IabHelper mHelper;
    /**
     * Prices stay null until set; getPriceUpdate picks among the five update prices by tier name.
     */
    String pricePro = null;
    String priceUpdateM = null;
    String priceUpdateB = null;
    String priceUpdateA = null;
    String priceUpdateEx = null;
    String priceUpdateEi = null;
    private boolean welcome_nogold;

    private String updateLang;
    private String updateName;
    private boolean fromBuyProDialog = false;
    private boolean enableBuyButton = true;
    private boolean _isRecovering = false;
    private boolean updateUiCreated = false;      // Set once the update UI has been built

    private int getPixelsFromDips(int dips) {
        // The cast truncates: 5 dp at density 1.5 is 7.5 px and becomes 7.
        int px =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, getResources().getDisplayMetrics());
        return px;
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        // When not recovering and no billing helper exists, the screen closes at once with result
        // code 7 and the launching intent.
        if(!_isRecovering && mHelper == null) {
            setResult(7, getIntent());
            finish();
        }
        super.onResume();
    }

    public static String[] getStorageDirectories()
    {
        String[] dirs = null;
        BufferedReader bufReader = null;
        try
        {
            bufReader = new BufferedReader(new FileReader("/proc/mounts"));
            ArrayList<String> list = new ArrayList<String>();
            String line;
            while ((line = bufReader.readLine()) != null)
            {
                if (line.contains("vfat") || line.contains("/mnt"))
                {
                    // A /proc/mounts line starts "device mountpoint fstype ...", so the second
                    // token is the mount point: "/dev/block/vold/179:1 /mnt/sdcard vfat rw" gives
                    // "/mnt/sdcard". Every matched line must hold at least two space-separated
                    // fields.
                    StringTokenizer tokens = new StringTokenizer(line, " ");
                    tokens.nextToken();
                    String mount = tokens.nextToken();
                    // The primary external storage mount is always kept; any other mount is kept
                    // only if it comes from /dev/block/vold and is none of the secure, asec, obb,
                    // mapper or tmpfs mounts.
                    if (mount.equals(Environment.getExternalStorageDirectory().getPath())) {
                        list.add(mount);
                        continue;
                    }
                    if (line.contains("/dev/block/vold"))
                        if (!line.contains("/mnt/secure")
                                && !line.contains("/mnt/asec")
                                && !line.contains("/mnt/obb")
                                && !line.contains("/dev/mapper")
                                && !line.contains("tmpfs"))
                            list.add(mount);
                }
            }
            // An empty array means no mount matched; null is returned when /proc/mounts could not
            // be opened or reading it failed.
            dirs = new String[list.size()];
            for (int i = 0; i < list.size(); i++)
                dirs[i] = list.get(i);
        }
        catch (FileNotFoundException fnfe)
        {
            // ignore
        }
        catch (IOException ioe)
        {
            // ignore
        }
        finally
        {
            if (bufReader != null)
                try
                {
                    bufReader.close();
                }
                catch (IOException ioe)
                {
                    // ignore
                }
        }

        return dirs;
    }



    protected void popupBuyProDialog() {
        final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
        dialog.setContentView(R.layout.offline_buy_larger_db);
        dialog.setOwnerActivity(this);
        // Not cancelable, so the dialog can only be left through one of its two buttons.
        dialog.setCancelable(false);


        // isPackagePro always returns false, so the dialog is always built and shown.
        if (!isPackagePro()) {
            // The text is run through the formatter even with no arguments, so a literal percent
            // sign in this string must be written as "%%".
            String msg = String.format(getResources().getString(R.string.dialog_upgrade_to_pro_teaser));
            final TextView message = (TextView) dialog.findViewById(R.id.dialog_main_text);
            message.setText(msg);
            TextView pos = (TextView) dialog.findViewById(R.id.dialog_positive_button_line0);
            pos.setText(R.string.offline_reccomended);
            pos = (TextView) dialog.findViewById(R.id.dialog_positive_button_line1);
            pos.setText(getResources().getString(R.string.dialog_upgrade_to_pro));
            pos = (TextView) dialog.findViewById(R.id.dialog_positive_button_line2);
            pos.setText(pricePro);
            View.OnClickListener posClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onUpgradeButtonPressed("platinum");
                    dialog.dismiss();
                    fromBuyProDialog = true;
                }
            };
            LinearLayout posb = (LinearLayout) dialog.findViewById(R.id.dialog_positive_button);
            posb.setOnClickListener(posClick);
            TextView neg = (TextView) dialog.findViewById(R.id.dialog_negative_button_line0);
            neg.setText(getResources().getString(R.string.dialog_no_thanks));
            neg = (TextView) dialog.findViewById(R.id.dialog_negative_button_line1);
            neg.setText(getResources().getString(R.string.dialog_use_free_version));
            View.OnClickListener negClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    fromBuyProDialog = false;
                    finish();
                }
            };
            LinearLayout negb = (LinearLayout) dialog.findViewById(R.id.dialog_negative_button);
            negb.setOnClickListener(negClick);
            dialog.show();
        }
    }

    private void offlinedialog() {
        final Dialog offlined = new Dialog(this, R.style.FullHeightDialog);

        offlined.setContentView(R.layout.welcome_nogold);
        offlined.setOwnerActivity(this);
        // Back closes only this dialog; skip also closes the activity, while purchase just returns
        // to the purchase screen.
        offlined.setCancelable(true);
        Button purchase = (Button) offlined.findViewById(R.id.purchasebutt);
        Button skip = (Button) offlined.findViewById(R.id.skip);
        purchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                offlined.dismiss();
            }
        });
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                offlined.dismiss();
                finish();
            }
        });
        offlined.show();
    }

    private boolean isPackagePro() {
        return false;
    }

    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        // uri is a package name; NameNotFoundException from the package manager means it is not
        // installed.
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    private boolean hasOfflineDbs() {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing preference counts as 0, meaning no offline databases.
        int hasoffline = prefs.getInt("hasoffline", 0);
        if(hasoffline>0) return true;
        else return false;
    }

    private void createUiForUpdates() {
        if(hasOfflineDbs()) {
            try {
                if (internalDb == null) {
                    internalDb = new WikiInternalDbHandler(getApplicationContext());
                    // Below API 11 the handler is opened here; from API 11 on it is used without
                    // an explicit open.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        internalDb.open();
                    }
                }
                Cursor c = internalDb.fetchAllWorkingWiki();
                int i = 0;
                // wlangs and wnames stay parallel, one entry per working wiki row, in cursor
                // order.
                ArrayList<String> wnames = new ArrayList<String>();
                ArrayList<String> wlangs = new ArrayList<String>();
                if (c.moveToFirst()) {
                    do {
                        String lang = c.getString(c.getColumnIndexOrThrow("lang"));
                        String name = oldSizeToDbName(c.getInt(c.getColumnIndexOrThrow("size")));
                        Log.d("createUpdateUi", "Lang " + lang + " size " + Integer.toString(c.getInt(c.getColumnIndexOrThrow("size"))) + " name " + name);
                        wlangs.add(lang);
                        wnames.add(name);
                        i++;
                    } while (c.moveToNext());
                }
                c.close();

                // Adds the update entry to the update bar
                createUpdateEntryWithCheckbox(wlangs, wnames);

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        else {
            RelativeLayout updateCard = (RelativeLayout) findViewById(R.id.purchase_updatedb_bar);
            ViewGroup.LayoutParams params = updateCard.getLayoutParams();
            // With no offline databases the update bar is hidden by giving it zero height.
            params.height = 0;

        }
    }

    private void createUpdateEntryWithCheckbox(final ArrayList<String> wlangs, final ArrayList<String> wnames) {
        RelativeLayout container = (RelativeLayout) findViewById(R.id.purchase_updatedb_bar);

        RelativeLayout entryContainer = new RelativeLayout(this);
        RelativeLayout.LayoutParams entryLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        entryLP.setMargins(dip2pix(5), dip2pix(5), dip2pix(5), dip2pix(5));
        entryContainer.setLayoutParams(entryLP);
        entryContainer.setId(getEntryId(0));

        final Spinner su = new Spinner(this);
        ArrayList<String> wikis = new ArrayList<String>();
        // Languages and names of the wikis shown in the spinner, in spinner order
        final ArrayList<String> shownLangs = new ArrayList<String>();
        final ArrayList<String> shownNames = new ArrayList<String>();
        for (int i=0; i < wlangs.size(); i++) {
            if(isThereEnoughSpaceForUpgradeOrUpdate(wlangs.get(i), wnames.get(i), wnames.get(i))) {
                wikis.add(String.format("%s %s", code2language(wlangs.get(i)), wnames.get(i)));
                shownLangs.add(wlangs.get(i));
                shownNames.add(wnames.get(i));
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, wikis);
        adapter.setDropDownViewResource(R.layout.spinneradapter_row);
        su.setAdapter(adapter);
        su.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // Spinner also reports its initial selection once it is laid out with items, so
                // updateLang and updateName get set without a user tap; an empty spinner never
                // calls this.
                setUpdateWiki(shownLangs.get(arg2), shownNames.get(arg2));
                calculateAndShowUpdatePrice();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // -1 equals RelativeLayout.TRUE, which these alignment rules require.
        slp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        su.setLayoutParams(slp);

        CheckBox cb = new CheckBox(this);
        cb.setId(getCheckBoxId(0));
        cb.setChecked(false);
        // The box is checked before its listener is attached at 328, so this initial check runs
        // neither calculateAndShowUpdatePrice nor setBuyButtonBehaviour; the first price shown
        // comes from the spinner's selection callback instead.
        cb.toggle();
        RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        clp.setMargins(dip2pix(10), 0, 0, 0);
        cb.setLayoutParams(clp);

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only checking does anything; unchecking leaves the price and buy button as they
                // are.
                if(isChecked) {
                    // Unchecks the checkboxes of the other purchase options
                    int[] cbs = {R.id.buy_cb0, R.id.buy_cb1, R.id.buy_cb2};
                    for (int i = 0; i < cbs.length; i++) {
                        CheckBox cb = (CheckBox) findViewById(cbs[i]);
                       if(cb!=null && cb.isChecked()) cb.toggle();
                    }

                    // Disabling check in checkbox from upgrade option
                    CheckBox cb = (CheckBox) findViewById(getCheckBoxId(1));
                    try {       // The upgrade checkbox may not exist
                        if(cb.isChecked()) cb.toggle();
                    }
                    catch (NullPointerException e) { e.printStackTrace(); }

                    // ========================= Calculate and show update price
                    calculateAndShowUpdatePrice();
                    setBuyButtonBehaviour(BUYBUTTON.UPDATE);
                }
            }
        });

        entryContainer.addView(su);
        entryContainer.addView(cb);

        RelativeLayout.LayoutParams rparams = (RelativeLayout.LayoutParams) entryContainer.getLayoutParams();
        // rparams is the same LayoutParams object set at 283, so this rule places the entry under
        // the update text inside the container.
        rparams.addRule(RelativeLayout.BELOW, R.id.purchase_updatedb_text_2);

        container.addView(entryContainer);

        // Zero height hides the update bar when no wiki has room for an update, though the empty
        // spinner and checkbox are still added.
        if(wikis.size()==0) container.getLayoutParams().height = 0;

        updateUiCreated = true;
    }

    private void clearAnySelectionOnUpdate() {
        Log.d("PurchaseActivity", "clearAnySelectionOnUpdate()");
        // Either checkbox may be absent, so each is cleared in its own try and a missing one does
        // not stop the other.
        try {
            ((CheckBox) findViewById(getCheckBoxId(0))).setChecked(false); }
        catch (NullPointerException e) { e.printStackTrace(); }
        try {
            ((CheckBox) findViewById(getCheckBoxId(1))).setChecked(false); }
        catch (NullPointerException e) { e.printStackTrace(); }
    }

    protected void calculateAndShowUpdatePrice() {
        // Relies on setUpdateWiki having run first; an unmatched or null tier name gives a null
        // price.
        String price = getPriceUpdate(updateLang, updateName);
        TextView barprice = (TextView) findViewById(R.id.bar_price);
        barprice.setText(price);

        TextView subtotal = (TextView) findViewById(R.id.bar_grand_total_price);
        // The grand total and the negative-price explanation are cleared because an update is
        // priced by itself.
        subtotal.setText("");
        TextView explainNegative = (TextView) findViewById(R.id.bar_explain_negative_price);
        explainNegative.setText("");
        Button buy = (Button) findViewById(R.id.purchase_buy_pro_noads_button);
        buy.setText(getResources().getString(R.string.offline_buy_button_update));
        buy.setEnabled(true);
        enableBuyButton = true;
    }

    private void setUpdateWiki(String lang, String name) {
        updateLang = lang;
        updateName = name;
    }

    private int getLangId(int i) {
        // Indexes 0 to 9 map to view ids; any other index returns 0.
        int id = 0;
        switch (i) {
            case 0:
                id = R.id.updatedb_tl0;
                break;
            case 1:
                id = R.id.updatedb_tl1;
                break;
            case 2:
                id = R.id.updatedb_tl2;
                break;
            case 3:
                id = R.id.updatedb_tl3;
                break;
            case 4:
                id = R.id.updatedb_tl4;
                break;
            case 5:
                id = R.id.updatedb_tl5;
                break;
            case 6:
                id = R.id.updatedb_tl6;
                break;
            case 7:
                id = R.id.updatedb_tl7;
                break;
            case 8:
                id = R.id.updatedb_tl8;
                break;
            case 9:
                id = R.id.updatedb_tl9;
                break;
        }
        return id;
    }

    private int getNameId(int i) {
        int id = 0;
        switch (i) {
            case 0:
                id = R.id.updatedb_tn0;
                break;
            case 1:
                id = R.id.updatedb_tn1;
                break;
            case 2:
                id = R.id.updatedb_tn2;
                break;
            case 3:
                id = R.id.updatedb_tn3;
                break;
            case 4:
                id = R.id.updatedb_tn4;
                break;
            case 5:
                id = R.id.updatedb_tn5;
                break;
            case 6:
                id = R.id.updatedb_tn6;
                break;
            case 7:
                id = R.id.updatedb_tn7;
                break;
            case 8:
                id = R.id.updatedb_tn8;
                break;
            case 9:
                id = R.id.updatedb_tn9;
                break;
        }
        return id;
    }

    private int getPriceId(int i) {
        // Only indexes 0 to 7 are mapped here; 8 and above return 0.
        int id = 0;
        switch (i) {
            case 0:
                id = R.id.updatedb_tp0;
                break;
            case 1:
                id = R.id.updatedb_tp1;
                break;
            case 2:
                id = R.id.updatedb_tp2;
                break;
            case 3:
                id = R.id.updatedb_tp3;
                break;
            case 4:
                id = R.id.updatedb_tp4;
                break;
            case 5:
                id = R.id.updatedb_tp5;
                break;
            case 6:
                id = R.id.updatedb_tp6;
                break;
            case 7:
                id = R.id.updatedb_tp7;
                break;
        }
        return id;
    }

    private int getCheckBoxId(int i) {
        int id = 0;
        switch (i) {
            case 0:
                id = R.id.updatedb_cb0;
                break;
            case 1:
                id = R.id.updatedb_cb1;
                break;
            case 2:
                id = R.id.updatedb_cb2;
                break;
            case 3:
                id = R.id.updatedb_cb3;
                break;
            case 4:
                id = R.id.updatedb_cb4;
                break;
            case 5:
                id = R.id.updatedb_cb5;
                break;
            case 6:
                id = R.id.updatedb_cb6;
                break;
            case 7:
                id = R.id.updatedb_cb7;
                break;
            case 8:
                id = R.id.updatedb_cb8;
                break;
            case 9:
                id = R.id.updatedb_cb9;
                break;
        }
        return id;
    }

    private int getEntryId(int i) {
        int id = 0;
        switch (i) {
            case 0:
                id = R.id.updatedb0;
                break;
            case 1:
                id = R.id.updatedb1;
                break;
            case 2:
                id = R.id.updatedb2;
                break;
            case 3:
                id = R.id.updatedb3;
                break;
            case 4:
                id = R.id.updatedb4;
                break;
            case 5:
                id = R.id.updatedb5;
                break;
            case 6:
                id = R.id.updatedb6;
                break;
            case 7:
                id = R.id.updatedb7;
                break;
            case 8:
                id = R.id.updatedb8;
                break;
            case 9:
                id = R.id.updatedb9;
                break;
        }
        return id;
    }

    private String getPriceUpdate(String lang, String name) {
        String price = null;
        try {
            // Tiers are matched against the display names from string resources, not fixed keys;
            // lang plays no part in the price.
            if(name.equals(getResources().getString(R.string.offline_mini))) {
                price = priceUpdateM;
            }
            else if(name.equals(getResources().getString(R.string.offline_basic))) {
                price = priceUpdateB;
            }
            else if(name.equals(getResources().getString(R.string.offline_advanced))) {
                price = priceUpdateA;
            }
            else if(name.equals(getResources().getString(R.string.offline_expert))) {
                price = priceUpdateEx;
            }
            else if(name.equals(getResources().getString(R.string.offline_einstein))) {
                price = priceUpdateEi;
            }
        }
        catch (NullPointerException e) { e.printStackTrace(); }
        return price;
    }

    // Returns sku for update
    private String getUpdateSku(String lang, String name) {
        // With no tier match the result is the four-letter string "null", not a null reference;
        // name must not be null here because nothing catches it.
        String sku = "null";
        if(name.equals(getResources().getString(R.string.offline_mini))) {
            sku = "update_mini";
        }
        else if(name.equals(getResources().getString(R.string.offline_basic))) {
            sku = "update_basic";
        }
        else if(name.equals(getResources().getString(R.string.offline_advanced))) {
            sku = "update_advanced";
        }
        else if(name.equals(getResources().getString(R.string.offline_expert))) {
            sku = "update_expert";
        }
        else if(name.equals(getResources().getString(R.string.offline_einstein))) {
            sku = "update_einstein";
        }
        return sku;
    }


}
