package uk.co.jalrolix.wikiapp.offline;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import uk.co.jalrolix.wikiapp.R;

public class PurchaseActivity_simple2 extends Activity {
    /**
     * Items the user is buying across all lines; each line contributes at most one item at a time.
     */
    private ArrayList<wikiItem> shoppingList;
    private WikiInternalDbHandler internalDb;
    /**
     * Purchase flags, passed in this order to calculatePurchasedMb.
     */
    boolean mIs200 = false;
    boolean mIs201 = false;
    boolean mIs202 = false;
    boolean mIs500 = false;
    boolean mIs501 = false;
    boolean mIs502 = false;
    boolean mIs1000 = false;
    boolean mIs1001 = false;
    boolean mIs2000 = false;
    boolean mIs2001 = false;
    boolean mIs4000 = false;
    boolean mIs4001 = false;
    boolean mIs8000 = false;
    boolean mIs16000 = false;
    /**
     * Recomputed on every size selection from purchased MB and MB already in the internal
     * database.
     */
    public Integer availableCredits = 0;

    private Context mCtx = this;
    int sizedefault = 0;
    /**
     * Only "basic" and "advanced" trigger the free-space fallback in the language listener.
     */
    String namedefault = "basic";
    /**
     * Compared with "name" and "size" in the listeners, so it must be set before either spinner
     * fires.
     */
    String spinnertype = null;


    CheckBox newscheckbox;

    private enum BUYBUTTON {
        BUYNEW, UPDATE, UPGRADE
    }

    private class wikiItem {
        private Integer size;
        private String language;
        private String numart;
        private Integer version;
        private String dbname;

        public wikiItem(Integer size, String language, String numart, Integer version, String dbname) {
            this.size = size;
            this.language = language;
            this.numart = numart;
            this.version = version;
            this.dbname = dbname;
        }

        public String getLanguage() {
            return language;
        }

        public Integer getSize() {
            return size;
        }

        public String getnumArt() {
            return numart;
        }

        public Integer getVersion() {
            return version;
        }

        public String getDbName() {
            return dbname;
        }

        public void setSize(Integer size) {
            this.size = size;
        }

        public void setDbName(String string) {
            dbname = string;
        }
    }


    /**
     * Builds one purchase line in the given RelativeLayout: language spinner, size spinner,
     * message, price and checkbox. All listeners are attached before the language spinner is
     * filled, so its selection fills the size spinner.
     */
    private void createSpinnerInLayout(int idrelativelayout, String defaultvalue, ArrayList<String> stringarr) {

        // Holds at most one item, the current selection of this line. It identifies which entry of
        // shoppingList belongs to this line.
        final ArrayList<wikiItem> itemselectedlist = new ArrayList<wikiItem>();
        // Final and shared with both listeners. It is cleared and refilled on every language
        // change, and the size listener searches it by database name.
        final ArrayList<wikiItem> wikiforlang = new ArrayList<wikiItem>();
        final RelativeLayout Rl = (RelativeLayout) findViewById(idrelativelayout);

        Spinner spilang = new Spinner(mCtx);
        // Ids anchor the RIGHT_OF, BELOW and ALIGN_BASELINE rules. Rules resolve only among
        // siblings, so each line can reuse the same ids inside its own layout.
        spilang.setId(1500);
        RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(getPixelsFromDips(140), getPixelsFromDips(40));
        par.setMargins(getPixelsFromDips(10), 0, 0, 0);
        spilang.setLayoutParams(par);


        Spinner spisize = new Spinner(mCtx);
        spisize.setId(2341);
        RelativeLayout.LayoutParams parsize = new RelativeLayout.LayoutParams(getPixelsFromDips(120), getPixelsFromDips(40));
        parsize.setMargins(getPixelsFromDips(2), 0, 0, 0);
        parsize.addRule(RelativeLayout.ALIGN_BASELINE, spilang.getId());
        parsize.addRule(RelativeLayout.RIGHT_OF, spilang.getId());
        spisize.setLayoutParams(parsize);


        TextView message = new TextView(mCtx);
        message.setId(2451);
        message.setTextColor(Color.parseColor("#000000"));
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        RelativeLayout.LayoutParams parmessage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        parmessage.setMargins(getPixelsFromDips(15), getPixelsFromDips(5), 0, 0);
        parmessage.addRule(RelativeLayout.BELOW, spilang.getId());
        message.setLayoutParams(parmessage);


        TextView price = new TextView(mCtx);
        price.setId(3020);
        price.setTextColor(Color.parseColor("#0000ff"));
        price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        RelativeLayout.LayoutParams parprice = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        parprice.setMargins(0, getPixelsFromDips(2), getPixelsFromDips(65), 0);
        parprice.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        parprice.addRule(RelativeLayout.BELOW, spilang.getId());
        price.setLayoutParams(parprice);

        final CheckBox cb = new CheckBox(mCtx);
        // This is set before the listener is attached, so no change event fires. The line starts
        // unticked with its spinners enabled, and size selections still add to shoppingList.
        cb.setChecked(false);
        int id = 0;
        // Each section gets its own checkbox resource id; any other layout falls back to buy_cb0.
        switch (idrelativelayout) {
            case R.id.offline_section_1:
                id = R.id.buy_cb0;
                break;
            case R.id.offline_section_2:
                id = R.id.buy_cb1;
                break;
            case R.id.offline_section_3:
                id = R.id.buy_cb2;
                break;
            default:
                id = R.id.buy_cb0; //should not happen
        }
        cb.setId(id);
        RelativeLayout.LayoutParams parcb = new RelativeLayout.LayoutParams(getPixelsFromDips(40), getPixelsFromDips(40));
        parcb.addRule(RelativeLayout.ALIGN_BASELINE, spilang.getId());
        parcb.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        parcb.setMargins(0, 0, getPixelsFromDips(10), 0);
        cb.setLayoutParams(parcb);


        spilang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // Reset on every language change: the default starts at basic and sizedefault at
                // 1.
                String nameaftercontrol = "basic";
                sizedefault = 1;

                String lang = (String) parent.getItemAtPosition(pos);
                lang = language2code(lang);

                if (internalDb == null) {
                    internalDb = new WikiInternalDbHandler(getApplicationContext());
                    if (Build.VERSION.SDK_INT < 11) {
                        internalDb.open();
                    }
                }

                try {

                    Cursor c = internalDb.fetchPurchaseDbByLang(lang);

                /* Pick the default database name: fall back to a smaller one
                 * when there is not enough free space for the current default */
                    if (namedefault.equals("basic")) {
                        if (c.moveToFirst()) {
                            int columnNameIndex = 0, columnSizeIndex = 0;
                            columnNameIndex = c.getColumnIndexOrThrow("name");
                            columnSizeIndex = c.getColumnIndexOrThrow("size");
                            do {
                                String dbname = c.getString(columnNameIndex);
                                if (dbname.equals(namedefault)) {
                                    int size = c.getInt(columnSizeIndex);
                                    boolean checkifenaughtspace = isThereEnoughFreeSpaceOnSD2(size); //False means that not enough free space
                                    if (checkifenaughtspace == true) {
                                        nameaftercontrol = "basic";
                                        break;
                                    } else {
                                        nameaftercontrol = "mini";
                                        break;
                                    }
                                }
                            } while (c.moveToNext());
                        }
                    } else if (namedefault.equals("advanced")) {
                        if (c.moveToFirst()) {
                            int columnNameIndex = 0, columnSizeIndex = 0;
                            columnNameIndex = c.getColumnIndexOrThrow("name");
                            columnSizeIndex = c.getColumnIndexOrThrow("size");
                            do {
                                String dbname = c.getString(columnNameIndex);
                                if (dbname.equals(namedefault)) {
                                    int size = c.getInt(columnSizeIndex);
                                    boolean checkifenaughtspace = isThereEnoughFreeSpaceOnSD2(size); //False means that not enough free space
                                    if (checkifenaughtspace == true) {
                                        nameaftercontrol = namedefault;
                                        break;
                                    } else {
                                        // namedefault is a field, so this downgrade lasts: every
                                        // later language selection starts from "basic" instead of
                                        // "advanced".
                                        namedefault = "basic";
                                        break;
                                    }
                                }
                            } while (c.moveToNext());
                        }
                        boolean continua = false;
                        if (c.moveToFirst()) {
                            int columnNameIndex = 0, columnSizeIndex = 0;
                            columnNameIndex = c.getColumnIndexOrThrow("name");
                            columnSizeIndex = c.getColumnIndexOrThrow("size");
                            do {
                                String dbname = c.getString(columnNameIndex);
                                if (dbname.equals(namedefault)) {
                                    int size = c.getInt(columnSizeIndex);
                                    boolean checkifenaughtspace = isThereEnoughFreeSpaceOnSD2(size); //False means that not enough free space
                                    if (checkifenaughtspace == true) {
                                        nameaftercontrol = namedefault;
                                        break;
                                    } else {
                                        namedefault = "basic";
                                        continua = true;
                                    }
                                }
                            } while (c.moveToNext());
                        }


                        if (c.moveToFirst() && continua == true) {
                            int columnNameIndex = 0, columnSizeIndex = 0;
                            columnNameIndex = c.getColumnIndexOrThrow("name");
                            columnSizeIndex = c.getColumnIndexOrThrow("size");
                            do {
                                String dbname = c.getString(columnNameIndex);
                                if (dbname.equals(namedefault)) {
                                    int size = c.getInt(columnSizeIndex);
                                    boolean checkifenaughtspace = isThereEnoughFreeSpaceOnSD2(size); //False means that not enough free space
                                    if (checkifenaughtspace == true) {
                                        nameaftercontrol = "basic";
                                        break;
                                    } else {
                                        nameaftercontrol = "mini";
                                        break;
                                    }
                                }
                            } while (c.moveToNext());
                        }
                    }
                    c.close();
                    final ArrayList<String> nartarraystring = new ArrayList<String>();
                    String defaultvaluespinner = null;
                    // The list is reused across selections, so the previous language's items must
                    // go first.
                    if (!wikiforlang.isEmpty()) {
                        wikiforlang.clear();
                    }
                    getArrayListWikiForLang(lang, wikiforlang);
                    // Only "name" mode fills the size spinner here. defaultvaluespinner becomes
                    // nameaftercontrol as soon as the language has at least one database.
                    if (spinnertype.equals("name")) {
                        for (wikiItem i : wikiforlang) {
                            nartarraystring.add(i.getDbName());
                            defaultvaluespinner = nameaftercontrol;
                        }
                        if (defaultvaluespinner == null) {
                            defaultvaluespinner = wikiforlang.get(0).getDbName();
                        }
                        if (nartarraystring.size() > 0) {
                            FillSpinner(defaultvaluespinner, spisize, nartarraystring);
                        }
                        return;
                    }


                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

/* Spinner for the size (database name) of the wiki in the selected language */

        spisize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                String dbname = null;
                Integer itemsize = 0;
                String sizestring = (String) parent.getItemAtPosition(pos);
                // An entry of the form "<number> ..." gives only a size. dbname stays null, so the
                // loop below matches no item and only the checkbox recompute runs. The fixed names
                // map to nominal sizes, which are replaced by the real size when the item is
                // found.
                if (sizestring.contains(" ")) {
                    String[] arraysize = sizestring.split(" ");
                    itemsize = Integer.valueOf(arraysize[0]);
                } else if (sizestring.equals("mini")) {
                    itemsize = 200;
                    dbname = "mini";
                } else if (sizestring.equals("basic")) {
                    itemsize = 500;
                    dbname = "basic";
                } else if (sizestring.equals("advanced")) {
                    itemsize = 1000;
                    dbname = "advanced";
                } else if (sizestring.equals("expert")) {
                    itemsize = 2000;
                    dbname = "expert";
                } else if (sizestring.equals("Einstein")) {
                    itemsize = 4000;
                    dbname = "Einstein";
                }

                if (wikiforlang.size() > 0) {
                    for (wikiItem i : wikiforlang) {
                        // itemsize is replaced by the stored size of the matched item.
                        if (i.getDbName().equals(dbname)) {
                            String lang = i.getLanguage();
                            itemsize = i.getSize();
                            String name = i.getDbName();
                            Boolean exsist = isAlreadyInstalled(name, lang);

                            // First selection on this line: record it, and queue it for purchase
                            // only if it is not already installed.
                            if (itemselectedlist.size() == 0) {
                                if (!exsist) {
                                    shoppingList.add(i);
                                }

                                itemselectedlist.add(i);
                            } else {
                                // Swap the previous selection for the new one. The old entry is
                                // found in shoppingList by language and size, not by identity, and
                                // if several match, the last one is removed.
                                int dai = -1;
                                if (shoppingList.size() > 0) {

                                    for (wikiItem p : shoppingList) {
                                        if (p.getLanguage().equals(itemselectedlist.get(0).getLanguage()) && (p.getSize().compareTo(itemselectedlist.get(0).getSize()) == 0)) {
                                            dai = shoppingList.indexOf(p);
                                        }
                                    }
                                    if (dai != -1) shoppingList.remove(dai);
                                }

                                // itemselectedlist had exactly one item here, so this empties it.
                                if (!itemselectedlist.isEmpty())
                                    itemselectedlist.remove(itemselectedlist.get(itemselectedlist.size() - 1)); //It means that itemselectedlist lenght is 1

                                itemselectedlist.add(i);
                                if (!exsist)
                                    shoppingList.add(i); //Add only one size per lang in the shopping list
                            }
                            // Already installed overrides everything. "name" mode shows size in MB
                            // plus article count, "size" mode only the article count, and any
                            // other name clears the message.
                            if (exsist == true) {
                                message.setText(getResources().getString(R.string.offline_purchase_already_installed));
                            } else if (i.getDbName().equals("mini") && spinnertype.equals("name") == true) {
                                message.setText(i.getSize().toString() + " mb, " + getNumberArticlesFromLangAndName(lang, i.getDbName()) + " " + getResources().getString(R.string.offline_purchase_articles));
                            } else if (i.getDbName().equals("basic") && spinnertype.equals("name") == true) {
                                message.setText(i.getSize().toString() + " mb, " + getNumberArticlesFromLangAndName(lang, i.getDbName()) + " " + getResources().getString(R.string.offline_purchase_articles));
                            } else if (i.getDbName().equals("advanced") && spinnertype.equals("name") == true) {
                                message.setText(i.getSize().toString() + " mb, " + getNumberArticlesFromLangAndName(lang, i.getDbName()) + " " + getResources().getString(R.string.offline_purchase_articles));
                            } else if (i.getDbName().equals("expert") && spinnertype.equals("name") == true) {
                                message.setText(i.getSize().toString() + " mb, " + getNumberArticlesFromLangAndName(lang, i.getDbName()) + " " + getResources().getString(R.string.offline_purchase_articles));
                            } else if (i.getDbName().equals("Einstein") && spinnertype.equals("name") == true) {
                                message.setText(i.getSize().toString() + " mb, " + getNumberArticlesFromLangAndName(lang, i.getDbName()) + " " + getResources().getString(R.string.offline_purchase_articles));
                            } else if (i.getDbName().equals("mini") && spinnertype.equals("size") == true) {
                                message.setText(getNumberArticlesFromLangAndName(lang, i.getDbName()) + " " + getResources().getString(R.string.offline_purchase_articles));
                            } else if (i.getDbName().equals("basic") && spinnertype.equals("size") == true) {
                                message.setText(getNumberArticlesFromLangAndName(lang, i.getDbName()) + " " + getResources().getString(R.string.offline_purchase_articles));
                            } else if (i.getDbName().equals("advanced") && spinnertype.equals("size") == true) {
                                message.setText(getNumberArticlesFromLangAndName(lang, i.getDbName()) + " " + getResources().getString(R.string.offline_purchase_articles));
                            } else if (i.getDbName().equals("expert") && spinnertype.equals("size") == true) {
                                message.setText(getNumberArticlesFromLangAndName(lang, i.getDbName()) + " " + getResources().getString(R.string.offline_purchase_articles));
                            } else if (i.getDbName().equals("Einstein") && spinnertype.equals("size") == true) {
                                message.setText(getNumberArticlesFromLangAndName(lang, i.getDbName()) + " " + getResources().getString(R.string.offline_purchase_articles));
                            } else {
                                message.setText("");
                            }

                            // Credits are recomputed before pricing, from the purchase flags and
                            // MB already installed.
                            Integer gpMb = calculatePurchasedMb(mIs200, mIs201, mIs202, mIs500, mIs501, mIs502, mIs1000, mIs1001, mIs2000, mIs2001, mIs4000, mIs4001, mIs8000, mIs16000);
                            Integer inMb = countMbInInternalDb();
                            availableCredits = calculateRoundedUpCredits(gpMb, inMb);

                            if (!itemselectedlist.isEmpty()) {
                                String sku = getSkuFromCredits(itemselectedlist);

                                String pricetrue = getPriceFromSku(sku);
                                String priceNodiscount = getNoDiscountFromCredits(itemselectedlist);

                                String[] tmp;
                                Float f_price = null, f_price_no_discount = null;
                                // With no undiscounted price, or if parsing fails, the price text
                                // is left as it was. Only the undiscounted price is ever shown.
                                if (priceNodiscount != null) {
                                    try {
                                        // priceStringToValueCurrency yields the value at [0] and
                                        // the currency at [1]. Going through Float changes the
                                        // text: "2.50" is shown as "2.5" and "3" as "3.0".
                                        f_price = Float.valueOf(priceStringToValueCurrency(pricetrue)[0]);//Actually not used but left as check
                                        tmp = priceStringToValueCurrency(priceNodiscount);
                                        f_price_no_discount = Float.valueOf(tmp[0]);
                                        String currency = tmp[1];

                                        if (shoppingList.size() > 1) {
                                            if (exsist == false)
                                                price.setText(currency + String.valueOf(f_price_no_discount));
                                            else
                                                price.setText("");
                                        } else {
                                            if (exsist == false)
                                                price.setText(currency + String.valueOf(f_price_no_discount));
                                            else
                                                price.setText("");
                                        }
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                price.setText("");
                            }

                        }
                    }
                }
/* Recompute the total when this line is ticked */
                if (cb.isChecked() == true) {
                    sumpriceandupdate();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });




        /* Items of this line kept aside while its checkbox is unticked */
        final ArrayList<wikiItem> copy = new ArrayList<wikiItem>();
        // Unticking moves this line's item out of shoppingList into copy and locks the spinners.
        // Ticking puts it back, unless it is already installed, and unlocks them.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == false) {
                    if (itemselectedlist.isEmpty() == false) {

                /*	keep a copy of itemselectedlist so its items
                    can be added again when the line is ticked */

                        if (copy.isEmpty() == false)
                            copy.clear();
                        for (wikiItem s : itemselectedlist) {
                            copy.add(s);
                        }
                        // Removes by identity only the single selected item.
                        shoppingList.remove(itemselectedlist.get(0)); //itemselectedlist has only one item at a time

                    }
                    // Untick the news checkbox when nothing is left to buy and the package is not pro
                    if ((shoppingList.isEmpty() == true) && (isPackagePro() == false)) {
                        newscheckbox.setChecked(false);
                    }
                    sumpriceandupdate();
                    // While unticked the spinners stay disabled, so the kept copy cannot go stale
                    // before the line is ticked again.
                    spilang.setEnabled(false);
                    spisize.setEnabled(false);
                } else {
                    // Update selections are cleared and the button set to BUYNEW before items are
                    // re-added and summed.
                    clearAnySelectionOnUpdate();
                    setBuyButtonBehaviour(BUYBUTTON.BUYNEW);
                    // copy is empty if the line was unticked with nothing selected; nothing is
                    // re-added then.
                    if (copy.isEmpty() == false) {
                        for (wikiItem i : copy) {
                            String lang = i.getLanguage();
                            Integer itemsize = i.getSize();
                            Boolean exsist = isAlreadyInstalled(i.getDbName(), lang);
                            if (exsist == false) {
                                shoppingList.add(i);
                            }
                        }
                        copy.clear();
                    }
                    if (isPackagePro() == false) {
                        newscheckbox.setChecked(true);
                    }
                    sumpriceandupdate();
                    spilang.setEnabled(true);
                    spisize.setEnabled(true);
                }
            }

        });

        	/*NOW SETS THE SPINNER*/
        FillSpinner(defaultvalue, spilang, stringarr);
        /*
         * Now add all the components in the relativelayout
         */
        Rl.addView(spilang);
        Rl.addView(spisize);
        Rl.addView(price);
        Rl.addView(cb);
        Rl.addView(message);

    }


}
