package uk.co.jalrolix.wikiapp.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Paint;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import uk.co.jalrolix.wikiapp.R;
import uk.co.jalrolix.wikiapp.util.Purchase;

/**
 * Purchase screen for offline wiki databases. It keeps the shopping list, the credit balance and
 * the purchased-SKU flags used to price it.
 */
public class PurchaseActivity_simple2 extends Activity {
    private WikiInternalDbHandler internalDb;
    private ArrayList<wikiItem> shoppingList;
    private Purchase updatePurchase;
    boolean mIsPro = false;
    boolean mIs200 = false;
    boolean mIs201 = false;
    boolean mIs202 = false;
    boolean mIs500 = false;
    boolean mIs501 = false;
    boolean mIs502 = false;
    boolean mIs1000 = false;
    boolean mIs1001 = false;
    boolean mIs1002 = false;
    boolean mIs2000 = false;
    boolean mIs2001 = false;
    boolean mIs4000 = false;
    boolean mIs4001 = false;
    boolean mIs8000 = false;
    boolean mIs16000 = false;
    String pricePro = null;
    /**
     * Must stay non-null. sumpriceandupdate compares it with compareTo.
     */
    public Integer availableCredits = 0;

    /**
     * Dialogs and views built in popupPleaseWait use this activity as their context rather than
     * the application context.
     */
    private Context mCtx = this;

    /**
     * Mirrors the enabled state that sumpriceandupdate last gave the buy button.
     */
    private boolean enableBuyButton = true;

    /**
     * One entry in the shopping list. size and dbname are the only fields with setters.
     */
    private class wikiItem {
        private Integer size;
        private String language;
        private String numart;
        private Integer version;
        private String dbname;

        public wikiItem(Integer size, String language, String numart,
                        Integer version, String dbname) {
            this.size = size;
            this.language = language;
            this.numart = numart;
            this.version = version;
            this.dbname = dbname;
        }

        public String getLanguage() {
            return this.language;
        }

        public Integer getSize() {
            return this.size;
        }

        public String getnumArt() {
            return this.numart;
        }

        public Integer getVersion() {
            return this.version;
        }

        public String getDbName() {
            return this.dbname;
        }

        public void setSize(Integer size) {
            this.size = size;
        }

        public void setDbName(String string) {
            this.dbname = string;
        }

    }

    /**
     * Returns the formatted article count for the row of this language whose name equals dbname.
     * The built-in counts below are used only when reading the database throws
     * IllegalArgumentException or SQLException.
     */
    private String getNumberArticlesFromLangAndName(String language, String dbname) {
        String narticles = null;
        boolean someException = false;
        // The size is derived before the query so the fallback table can key on it. An unknown
        // dbname counts as 200, so the fallback then gives the "mini" count for that language.
        Integer size = dbNameToOldSize(dbname);
        try {
            // The handler is created lazily on first use and kept in the field. Only devices below
            // API 11 get an explicit open() here.
            if (internalDb == null) {
                internalDb = new WikiInternalDbHandler(getApplicationContext());
                if (Build.VERSION.SDK_INT < 11) {
                    internalDb.open();
                }
            }
            Cursor c = internalDb.fetchPurchaseDbByLang(language);
            if (c.moveToFirst()) {
                do {
                    String s = c.getString(c.getColumnIndexOrThrow("name"));
                    // The first row whose name matches wins. If no row matches, the result is
                    // null.
                    if (s.equals(dbname)) {
                        Integer numarticles = c.getInt(c.getColumnIndexOrThrow("narticles"));
                        // Grouping follows the default locale, e.g. 90000 becomes "90,000" under a
                        // US locale.
                        narticles = NumberFormat.getIntegerInstance().format(numarticles);
                        break;
                    }
                } while (c.moveToNext());
            }
            c.close();
        } catch (IllegalArgumentException e) {
            someException = true;
            e.printStackTrace();
        } catch (SQLException e) {
            someException = true;
            e.printStackTrace();
        }
        // Fall back to built-in article counts when the database could not be read
        if (someException) {
            // Keyed on language code and size. Any pair not listed leaves narticles null. These
            // strings use apostrophe grouping, whereas the database path formats with the default
            // locale.
            if (language.equals("ar") && size.intValue() == 200) {
                narticles = "90'000";
            }
            if (language.equals("ar") && size.intValue() == 500) {
                narticles = "180'000";
            }
            if (language.equals("cs") && size.intValue() == 200) {
                narticles = "100'000";
            }
            if (language.equals("cs") && size.intValue() == 500) {
                narticles = "350'000";
            }
            if (language.equals("da") && size.intValue() == 200) {
                narticles = "200'000";
            }
            if (language.equals("de") && size.intValue() == 200) {
                narticles = "20'000";
            }
            if (language.equals("de") && size.intValue() == 500) {
                narticles = "70'000";
            }
            if (language.equals("de") && size.intValue() == 1000) {
                narticles = "190'000";
            }
            if (language.equals("de") && size.intValue() == 2000) {
                narticles = "560'000";
            }
            if (language.equals("de") && size.intValue() == 4000) {
                narticles = "1'500'000";
            }
            if (language.equals("en") && size.intValue() == 200) {
                narticles = "15'000";
            }
            if (language.equals("en") && size.intValue() == 500) {
                narticles = "40'000";
            }
            if (language.equals("en") && size.intValue() == 1000) {
                narticles = "110'000";
            }
            if (language.equals("en") && size.intValue() == 2000) {
                narticles = "300'000";
            }
            if (language.equals("en") && size.intValue() == 4000) {
                narticles = "880'000";
            }
            if (language.equals("es") && size.intValue() == 200) {
                narticles = "25'000";
            }
            if (language.equals("es") && size.intValue() == 500) {
                narticles = "90'000";
            }
            if (language.equals("es") && size.intValue() == 1000) {
                narticles = "250'000";
            }
            if (language.equals("es") && size.intValue() == 2000) {
                narticles = "890'000";
            }
            if (language.equals("fi") && size.intValue() == 200) {
                narticles = "110'000";
            }
            if (language.equals("fi") && size.intValue() == 500) {
                narticles = "340'000";
            }
            if (language.equals("fr") && size.intValue() == 200) {
                narticles = "20'000";
            }
            if (language.equals("fr") && size.intValue() == 500) {
                narticles = "80'000";
            }
            if (language.equals("fr") && size.intValue() == 1000) {
                narticles = "210'000";
            }
            if (language.equals("fr") && size.intValue() == 2000) {
                narticles = "690'000";
            }
            if (language.equals("he") && size.intValue() == 200) {
                narticles = "80'000";
            }
            if (language.equals("he") && size.intValue() == 500) {
                narticles = "170'000";
            }
            if (language.equals("hu") && size.intValue() == 200) {
                narticles = "70'000";
            }
            if (language.equals("hu") && size.intValue() == 500) {
                narticles = "210'000";
            }
            if (language.equals("it") && size.intValue() == 200) {
                narticles = "25'000";
            }
            if (language.equals("it") && size.intValue() == 500) {
                narticles = "90'000";
            }
            if (language.equals("it") && size.intValue() == 1000) {
                narticles = "270'000";
            }
            if (language.equals("it") && size.intValue() == 2000) {
                narticles = "910'000";
            }
            if (language.equals("ja") && size.intValue() == 200) {
                narticles = "20'000";
            }
            if (language.equals("ja") && size.intValue() == 500) {
                narticles = "60'000";
            }
            if (language.equals("ja") && size.intValue() == 1000) {
                narticles = "170'000";
            }
            if (language.equals("ja") && size.intValue() == 2000) {
                narticles = "620'000";
            }
            if (language.equals("ko") && size.intValue() == 200) {
                narticles = "100'000";
            }
            if (language.equals("ko") && size.intValue() == 500) {
                narticles = "210'000";
            }
            if (language.equals("nl") && size.intValue() == 200) {
                narticles = "100'000";
            }
            if (language.equals("nl") && size.intValue() == 500) {
                narticles = "300'000";
            }
            if (language.equals("nl") && size.intValue() == 1000) {
                narticles = "700'000";
            }
            if (language.equals("nl") && size.intValue() == 2000) {
                narticles = "1'300'000";
            }
            if (language.equals("no") && size.intValue() == 200) {
                narticles = "140'000";
            }
            if (language.equals("no") && size.intValue() == 500) {
                narticles = "410'000";
            }
            if (language.equals("pl") && size.intValue() == 200) {
                narticles = "50'000";
            }
            if (language.equals("pl") && size.intValue() == 500) {
                narticles = "160'000";
            }
            if (language.equals("pl") && size.intValue() == 1000) {
                narticles = "410'000";
            }
            if (language.equals("pl") && size.intValue() == 2000) {
                narticles = "860'000";
            }
            if (language.equals("pt") && size.intValue() == 200) {
                narticles = "40'000";
            }
            if (language.equals("pt") && size.intValue() == 500) {
                narticles = "170'000";
            }
            if (language.equals("pt") && size.intValue() == 1000) {
                narticles = "620'000";
            }
            if (language.equals("ro") && size.intValue() == 200) {
                narticles = "150'000";
            }
            if (language.equals("ro") && size.intValue() == 500) {
                narticles = "350'000";
            }
            if (language.equals("ru") && size.intValue() == 200) {
                narticles = "25'000";
            }
            if (language.equals("ru") && size.intValue() == 500) {
                narticles = "90'000";
            }
            if (language.equals("ru") && size.intValue() == 1000) {
                narticles = "240'000";
            }
            if (language.equals("ru") && size.intValue() == 2000) {
                narticles = "750'000";
            }
            if (language.equals("sr") && size.intValue() == 200) {
                narticles = "80'000";
            }
            if (language.equals("sr") && size.intValue() == 500) {
                narticles = "180'000";
            }
            if (language.equals("sv") && size.intValue() == 200) {
                narticles = "120'000";
            }
            if (language.equals("sv") && size.intValue() == 500) {
                narticles = "400'000";
            }
            if (language.equals("sv") && size.intValue() == 1000) {
                narticles = "750'000";
            }
            if (language.equals("th") && size.intValue() == 200) {
                narticles = "130'000";
            }
            if (language.equals("tr") && size.intValue() == 200) {
                narticles = "90'000";
            }
            if (language.equals("tr") && size.intValue() == 500) {
                narticles = "190'000";
            }
            if (language.equals("zh") && size.intValue() == 200) {
                narticles = "40'000";
            }
            if (language.equals("zh") && size.intValue() == 500) {
                narticles = "170'000";
            }
            if (language.equals("zh") && size.intValue() == 1000) {
                narticles = "550'000";
            }
        }
        return narticles;
    }

    /**
     * Maps a database name to its size tier. Matching is case-sensitive ("Einstein" is
     * capitalised). Any unlisted name, not only "mini", gives 200. A null name throws.
     */
    private int dbNameToOldSize(String name) {
        int size = 200;
        if (name.equals("mini")) {
            size = 200;
        } else if (name.equals("basic")) {
            size = 500;
        } else if (name.equals("advanced")) {
            size = 1000;
        } else if (name.equals("expert")) {
            size = 2000;
        } else if (name.equals("Einstein")) {
            size = 4000;
        }
        return size;
    }

    /**
     * The inverse of dbNameToOldSize for 200, 500, 1000, 2000 and 4000. Any other size returns
     * null.
     */
    private String oldSizeToDbName(Integer size) {
        String dbname = null;
        if (size.intValue() == 200) {
            dbname = "mini";
        } else if (size.intValue() == 500) {
            dbname = "basic";
        } else if (size.intValue() == 1000) {
            dbname = "advanced";
        } else if (size.intValue() == 2000) {
            dbname = "expert";
        } else if (size.intValue() == 4000) {
            dbname = "Einstein";
        }
        return dbname;
    }

    /**
     * Binds the list to the spinner. The selection is left to the adapter when defaultvalue is
     * null.
     */
    private void FillSpinner(String defaultvalue, Spinner spi, ArrayList<String> stringarr) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinneradapter_prompt,
                stringarr);
        adapter.setDropDownViewResource(R.layout.spinneradapter_row);
        spi.setAdapter(adapter);
        if (defaultvalue != null) {
            spi.setSelection(adapter.getPosition(defaultvalue));
        }
    }

    /**
     * Recomputes the price bar, the discount and subtotal lines, the buy button and the pro
     * checkbox from shoppingList and the current credits.
     */
    private void sumpriceandupdate() {
        Boolean somedownload = false;
        boolean show_nodiscount = true;
        String price = "";
        String currency = "";
        Float f_price = 0.0f;
        Float f_price_no_discount = 0.0f;
        Float f_price_pro = 0.0f;

        if (shoppingList.size() > 0) {
            // The credits and pricing logic below applies only if at least one item in the list is
            // not yet installed.
            for (wikiItem i : shoppingList) {
                Integer size = i.getSize();
                String language = i.getLanguage();
                String numart = i.getnumArt();
                String dbname = i.getDbName();

                if (!isAlreadyInstalled(i.getDbName(), language))
                    somedownload = true;
            }
        }

        // These labels are cleared first so that a branch which sets nothing leaves them empty
        // rather than stale.
        TextView barprice = (TextView) findViewById(R.id.bar_price);
        barprice.setText(price);
        TextView barpricenodiscount = (TextView) findViewById(R.id.bar_grand_total_price);
        barpricenodiscount.setText("");
        TextView bardiscount = (TextView) findViewById(R.id.bar_explain_negative_price);
        bardiscount.setText("");

        if (somedownload) {
            // Check if there are some credits available
            if (availableCredits.compareTo(Integer.valueOf(0)) > 0) {

                // Temporarily clear the credits and purchase flags to get the
                // sku of the shopping list alone, then restore them
                Integer credits = availableCredits;
                availableCredits = 0;
                // The index order of this array must match the restores below (dump[0] is mIs200 …
                // dump[14] is mIs16000). A new flag has to be added to the array, the clearing and
                // the restore.
                Boolean[] dump = {mIs200, mIs201, mIs202,
                        mIs500, mIs501, mIs502,
                        mIs1000, mIs1001, mIs1002,
                        mIs2000, mIs2001, mIs4000, mIs4001,
                        mIs8000, mIs16000};
                mIs200 = false;
                mIs201 = false;
                mIs202 = false;
                mIs500 = false;
                mIs501 = false;
                mIs502 = false;
                mIs1000 = false;
                mIs1001 = false;
                mIs1002 = false;
                mIs2000 = false;
                mIs2001 = false;
                mIs4000 = false;
                mIs4001 = false;
                mIs8000 = false;
                mIs16000 = false;
                String shoppingSku = getSkuFromCredits(shoppingList);
                // Credits and flags must be restored before calculateAvailableCredits runs below,
                // because it reads availableCredits. The purchase flags are also cleared and
                // restored around getSkuFromCredits, so that call depends on them.
                availableCredits = credits;
                mIs200 = dump[0];
                mIs201 = dump[1];
                mIs202 = dump[2];
                mIs500 = dump[3];
                mIs501 = dump[4];
                mIs502 = dump[5];
                mIs1000 = dump[6];
                mIs1001 = dump[7];
                mIs1002 = dump[8];
                mIs2000 = dump[9];
                mIs2001 = dump[10];
                mIs4000 = dump[11];
                mIs4001 = dump[12];
                mIs8000 = dump[13];
                mIs16000 = dump[14];

                String[] shopPrice = priceStringToValueCurrency(getPriceFromSku(shoppingSku));

                String[] mny = priceStringToValueCurrency(calculatePurchasedMoney());

                // Calc current available credits based on sku
                String[] pm = priceStringToValueCurrency(getPriceFromSku(calculateAvailableCredits(availableCredits)));

                // Compare the shopping price with the available credits
                Float shopPrice_f = Float.parseFloat(shopPrice[0]);
                Float pm_f = Float.parseFloat(pm[0]);

                // Three outcomes. Equal prices enable a free download. A shop price above the
                // credit disables the button as insufficient. A lower shop price also disables it
                // and shows the remainder. The comparison is exact, e.g. 4.99 against 4.99 counts
                // as equal.
                if (shopPrice_f.equals(pm_f)) {
                    Button buy = (Button) findViewById(R.id.purchase_buy_pro_noads_button);
                    buy.setText(getResources().getString(R.string.offline_buy_button_free_download));
                    buy.setEnabled(true);
                    enableBuyButton = true;
                } else if (shopPrice_f.compareTo(pm_f) > 0) {
                    Button buy = (Button) findViewById(R.id.purchase_buy_pro_noads_button);
                    buy.setText(getResources().getString(R.string.offline_buy_button_insufficient_credit));
                    buy.setEnabled(false);
                    enableBuyButton = false;
                } else {
                    Button buy = (Button) findViewById(R.id.purchase_buy_pro_noads_button);
                    // This has no Locale, so the decimal separator follows the device locale,
                    // unlike the Locale.US discount lines below. Example: credit 10.00 and shop
                    // 7.50 give a residual of 2.50.
                    String msg = String.format(
                            "%s %s%.2f",
                            getResources().getString(R.string.offline_buy_button_residual_credit),
                            pm[1], pm_f - shopPrice_f
                    );
                    buy.setText(msg);
                    buy.setEnabled(false);
                    enableBuyButton = false;
                }
            } else {
                // Without credits the button stays enabled and the standard bundle price is shown.
                enableBuyButton = true;
                // Display standard prices
                String sku = getSkuFromCredits(shoppingList);
                price = getPriceFromSku(sku);
                barprice.setText(price);
                // i is 0 here, so f_price is always parsed from the bundle price.
                int i=0;
                String priceNodiscount = getNoDiscountFromCredits(shoppingList);
                // If there is no no-discount price, the floats stay 0 and show_nodiscount stays
                // true. The check below is then 0 > 0, so no discount or subtotal is shown.
                if (priceNodiscount != null) {
                    try {
                        if (i == 0) {
                            f_price = Float.parseFloat(priceStringToValueCurrency(price)[0]);
                        }
                        String[] tmp2 = priceStringToValueCurrency(priceNodiscount);
                        f_price_no_discount = Float.parseFloat(tmp2[0]);
                        currency = tmp2[1];
                        f_price_pro = Float.parseFloat(priceStringToValueCurrency(pricePro)[0]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        show_nodiscount = false;
                    }
                }
            }

        } else {
            // There is nothing to download, only pro. Show the price of the pro version
            barprice.setText(pricePro);
        }

        if (show_nodiscount) {
            if (somedownload) {
                // Discount = no-discount total + pro price − bundle price, e.g. 8.00 + 3.00 − 9.00
                // = 2.00, shown as "-" + currency + "2.00". It only shows when positive. In the
                // credits branch all three floats stay 0, so nothing is shown.
                if (f_price_no_discount - f_price + f_price_pro > 0f) {
                    bardiscount.setText(String.format(
                            Locale.US,
                            getResources().getString(R.string.offline_purchase_discount) + " -%s%.2f",
                            currency,
                            f_price_no_discount + f_price_pro - f_price));
                    barpricenodiscount.setText(String.format(
                            Locale.US,
                            getResources().getString(R.string.offline_subtotal_price) + " %s%.2f",
                            currency,
                            f_price_no_discount + f_price_pro));
                }
            } else {
                barpricenodiscount.setText("");
            }
        } else {
            barpricenodiscount.setText("");
        }

        if (!isPackagePro()) {
            CheckBox proCheckBox = (CheckBox) findViewById(R.id.get_pro_checkbox);
            TextView proPrice = (TextView) findViewById(R.id.get_pro_price);

            // With mIsPro set, the method returns before touching the pro checkbox or the
            // strike-through.
            if (mIsPro)
                return;
            // A non-empty list checks the pro box and strikes through its separate price. An empty
            // list only resets when the strike was set, and then puts the pro price back in the
            // bar.
            if (shoppingList.size() > 0) {
                proCheckBox.setChecked(true);
                proPrice.setPaintFlags(proPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                if ((proPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) {
                    proPrice.setPaintFlags(proPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    barprice.setText(pricePro);
                }
            }
        }
    }

    /**
     * Shows the confirmation dialog with download-network options. The download starts only from
     * its positive button.
     */
    private void popupPleaseWait() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = preferences.edit();
        boolean d3G = preferences.getBoolean("download3G", false);

        AlertDialog.Builder ab = new AlertDialog.Builder(mCtx);
        ab.setMessage(getResources().getString(R.string.offline_purchase_popupPleaseWait));
        ab.setTitle(getResources().getString(R.string.offline_purchase_popupPleaseWait_congr));

        // Add checkboxes for download via wifi and/or 3G
        LinearLayout outerLayout = new LinearLayout(mCtx);
        outerLayout.setOrientation(LinearLayout.VERTICAL);
        outerLayout.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView textWifi = new TextView(mCtx);
        textWifi.setText(R.string.offline_download_over_wifi);
        textWifi.setTextColor(getResources().getColor(R.color.body_text_2));

        CheckBox checkWifi = new CheckBox(mCtx);
        // Wi-Fi is always on and cannot be unticked. Only the 3G choice is configurable.
        checkWifi.setEnabled(false);
        checkWifi.setChecked(true);
        // The themed wrapper applies only to the row layouts. The checkboxes and labels inside
        // still use mCtx.
        LinearLayout llW = new LinearLayout(new ContextThemeWrapper(
                mCtx,
                android.R.style.Theme_DeviceDefault_Light_Dialog));
        llW.setOrientation(LinearLayout.HORIZONTAL);
        llW.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        llW.addView(checkWifi);
        llW.addView(textWifi);
        outerLayout.addView(llW);

        TextView text3G = new TextView(mCtx);
        text3G.setText(R.string.offline_download_over_3G);
        text3G.setTextColor(getResources().getColor(R.color.body_text_2));

        CheckBox check3G = new CheckBox(mCtx);
        check3G.setEnabled(true);
        check3G.setChecked(d3G);
        // Each toggle is committed to preferences at once, so the choice persists even if the
        // dialog is then dismissed without continuing.
        check3G.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("download3G", isChecked);
                editor.commit();
            }
        });
        LinearLayout ll3G = new LinearLayout(new ContextThemeWrapper(
                mCtx,
                android.R.style.Theme_DeviceDefault_Light_Dialog));
        ll3G.setOrientation(LinearLayout.HORIZONTAL);
        ll3G.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ll3G.addView(check3G);
        ll3G.addView(text3G);
        outerLayout.addView(ll3G);

        ab.setView(outerLayout);
        ab.setPositiveButton(
                R.string.offline_continue_anyway,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Order: close this dialog, show the next popup, start the downloads, then
                        // consume updatePurchase if it is set. Nothing is downloaded or consumed
                        // unless this button is pressed.
                        dialog.dismiss();

                        popupYouMustCloseApp();
                        downloadWikis(shoppingList);
                        if (updatePurchase != null)
                            consumePurchase(updatePurchase);
                    }
                });
        ab.create().show();

    }
}
