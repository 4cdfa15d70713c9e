package uk.co.jalrolix.wikiapp.offline;

import android.app.Activity;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import uk.co.jalrolix.wikiapp.R;

public class PurchaseActivity_simple2 extends Activity {
	boolean mIs2000 = false;
	boolean mIs2001 = false;
	boolean mIs4000 = false;
	boolean mIs4001 = false;
	
	boolean mIsUpM2Ex = false; // Upgrade mini to expert
	boolean mIsUpB2Ex = false; // upgrade basic to expert
	boolean mIsUpA2Ex = false; // upgrade advanced to expert
	boolean mIsUpM2Ei = false;
	boolean mIsUpB2Ei = false;
	boolean mIsUpA2Ei = false;
	boolean mIsUpEx2Ei = false;

	private static String SKU_UPGRADE_MINI_TO_EXPERT = "upgrade_mini_to_expert";
	private static String SKU_UPGRADE_MINI_TO_EINSTEIN = "upgrade_mini_to_einstein";
	private static String SKU_UPGRADE_BASIC_TO_EXPERT = "upgrade_basic_to_expert";
	private static String SKU_UPGRADE_BASIC_TO_EINSTEIN = "upgrade_basic_to_einstein";
	private static String SKU_UPGRADE_ADVANCED_TO_EXPERT = "upgrade_advanced_to_expert";
	private static String SKU_UPGRADE_ADVANCED_TO_EINSTEIN = "upgrade_advanced_to_einstein";
	private static String SKU_UPGRADE_EXPERT_TO_EINSTEIN = "upgrade_expert_to_einstein";

    private enum BUYBUTTON {BUYNEW, UPDATE, UPGRADE};

	private WikiInternalDbHandler internalDb;
	private String upgradeFromLang;
	private String upgradeFromName;

	private String upgradeToName;
	private ArrayList<String> upTo;

	private boolean isIabSetup = false;
	private boolean isPurchaseWrapOk = false;
	private boolean updateUiCreated = false;
	private boolean upgradeUiCreated = false;


    private boolean isThereEnoughSpaceForUpgradeOrUpdate(String lang, String oldname, String newname) {
        boolean ret = false;
        // Enough space means free space plus the old file (which the new db replaces) covers 1.15
        // times the new size. Example: 200 MB free, 100 MB old, 250 MB new gives 300 - 287.5 =
        // 12.5 MB, so true.
        String wikiSqlFile = String.format(Locale.US, "%d_%s.wiki", getSizeFromDbName(oldname), lang);
        File oldDbFile = new File(Environment.getExternalStorageDirectory() + File.separator + "WikiApp", wikiSqlFile);
        long free = getAvailableFreeSpaceOnDevice();
        long fsize = oldDbFile.length();

        // open the internal db if needed
        if (internalDb == null) {
            internalDb = new WikiInternalDbHandler(getApplicationContext());
            if (Build.VERSION.SDK_INT < 11) {
                internalDb.open();
            }
        }
        Cursor c = internalDb.fetchPurchaseDbByLangAndSize(lang, newname);
        // No catalogue row for this lang and name means the answer stays false.
        if (c.moveToFirst()) {
            // size is stored in MB; keep a 15% margin for the new db
            long upgradesize = c.getInt(c.getColumnIndexOrThrow("size")) * 1024L * 1024L;
            if (((double) free + (double) fsize - 1.15 * (double) upgradesize) > 0.0)
                ret = true;
        }
        return ret;
    }

	private String getUpgradeSku(String lang, String name, String nameto) {
		// Unmatched pairs return the literal string "null", not a null reference, so callers must
		// compare the text.
		String sku = "null";
		// Names are compared with localized resource strings, so stored names must match the
		// current locale's strings.
		if (name.equals(getResources().getString(R.string.offline_mini))) {
			if (nameto.equals(getResources().getString(R.string.offline_expert))) {
				sku = SKU_UPGRADE_MINI_TO_EXPERT;
			} else if (nameto.equals(getResources().getString(R.string.offline_einstein))) {
				sku = SKU_UPGRADE_MINI_TO_EINSTEIN;
			}
		} else if (name.equals(getResources().getString(R.string.offline_basic))) {
			if (nameto.equals(getResources().getString(R.string.offline_expert))) {
				sku = SKU_UPGRADE_BASIC_TO_EXPERT;
			} else if (nameto.equals(getResources().getString(R.string.offline_einstein))) {
				sku = SKU_UPGRADE_BASIC_TO_EINSTEIN;
			}
		} else if (name.equals(getResources().getString(R.string.offline_advanced))) {
			if (nameto.equals(getResources().getString(R.string.offline_expert))) {
				sku = SKU_UPGRADE_ADVANCED_TO_EXPERT;
			} else if (nameto.equals(getResources().getString(R.string.offline_einstein))) {
				sku = SKU_UPGRADE_ADVANCED_TO_EINSTEIN;
			}
		} else if (name.equals(getResources().getString(R.string.offline_expert))) {
			if (nameto.equals(getResources().getString(R.string.offline_einstein))) {
				sku = SKU_UPGRADE_EXPERT_TO_EINSTEIN;
			}
		}
		return sku;
	}

	public int dip2pix(int dip) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Truncates toward zero: 5 dip at density 1.5 is 7.5, giving 7 px.
		int pix = (int) ((float)dip * metrics.density);
		return pix;
	}

    private void createUiForUpdatesOrUpgrades() {
        // 1. check if dbs exists on the sdcard. If not, there is not reason to allow this method
        if (hasOfflineDbs()) {
            // 2. check if a new upgrade is a sensible thing. Several possibilities to be checked
            try {
                if (internalDb == null) {
                    internalDb = new WikiInternalDbHandler(getApplicationContext());
                    if (Build.VERSION.SDK_INT < 11) {
                        internalDb.open();
                    }
                }
                // Each working wiki is checked for an upgrade (not the top tier) and for a newer
                // catalogue version (every tier).
                Cursor c = internalDb.fetchAllWorkingWiki();
                int i = 0;

                ArrayList<String> wnames = new ArrayList<String>();
                ArrayList<String> wlangs = new ArrayList<String>();
                ArrayList<String> updnames = new ArrayList<String>();
                ArrayList<String> updlangs = new ArrayList<String>();
                boolean proposeUpdate = false;

                if (c.moveToFirst()) {
                    do {
                        String lang = c.getString(c.getColumnIndexOrThrow("lang"));
                        int size = c.getInt(c.getColumnIndexOrThrow("size"));
                        int version = c.getInt(c.getColumnIndexOrThrow("version"));
                        String name = oldSizeToDbName(size);
                        Log.d(" ", "Lang " + lang + " size " + Integer.toString(c.getInt(c.getColumnIndexOrThrow("size"))) + " name " + name);

                        if (name.equals(getResources().getString(R.string.offline_mini)) ||
                                name.equals(getResources().getString(R.string.offline_basic)) ||
                                name.equals(getResources().getString(R.string.offline_advanced)) ||
                                name.equals(getResources().getString(R.string.offline_expert))) {

                            // this db can still be upgraded
                            if (isIabSetup && isPurchaseWrapOk &&

                                    ((!mIs2000 || !mIs2001) && !(mIsUpM2Ex || mIsUpB2Ex || mIsUpA2Ex) &&
                                            (!mIs4000 || !mIs4001) && !(mIsUpM2Ei || mIsUpB2Ei || mIsUpA2Ei || mIsUpEx2Ei))) {
                                wlangs.add(lang);
                                wnames.add(name);
                            }
                            Cursor c1 = internalDb.fetchPurchaseDbByLangAndSize(lang, name);
                            int newversion = c1.getInt(c1.getColumnIndexOrThrow("version"));
                            // An update is proposed only when the catalogue version is strictly
                            // greater than the installed one.
                            if (newversion > version) { // a newer version is available
                                proposeUpdate = true;
                                updlangs.add(lang);
                                updnames.add(name);
                            }
                        } else {
                            // get the new version, to see if it is more recent. Then update
                            Cursor c1 = internalDb.fetchPurchaseDbByLangAndSize(lang, name);
                            int newversion = c1.getInt(c1.getColumnIndexOrThrow("version"));
                            if (newversion > version) {
                                proposeUpdate = true;
                                updlangs.add(lang);
                                updnames.add(name);
                            }
                        }
                        i++;
                    } while (c.moveToNext());
                }
                c.close();

                // if there is nothing to upgrade, remove that from the ui
                if (wlangs.size() == 0) {
                    RelativeLayout upgradeCard = (RelativeLayout) findViewById(R.id.purchase_upgradedb_bar);
                    // Cards are collapsed by zero height rather than removed, so their ids stay
                    // findable later.
                    upgradeCard.getLayoutParams().height = 0;
                } else {
                    createUpgradeEntryWithCheckbox(wlangs, wnames);
                }

                if (!updateUiCreated) {
                    createUpdateEntryWithCheckbox(updlangs, updnames);
                }
                if (proposeUpdate) {
                    // setChecked(false) then toggle() always leaves the box checked and fires its
                    // change listener with true, which unchecks the competing choices.
                    CheckBox cb = (CheckBox) findViewById(getCheckBoxId(0));
                    cb.setChecked(false);
                    cb.toggle();
                } else {
                    if (!updateUiCreated) {
                        CheckBox cb = (CheckBox) findViewById(getCheckBoxId(1));
                        cb.setChecked(false);
                        cb.toggle();
                    }
                }

                // if the upgrade is opened, buy new should be closed
                int[] cbs = {R.id.buy_cb0, R.id.buy_cb1, R.id.buy_cb2};
                for (int i1 = 0; i1 < cbs.length; i1++) {
                    CheckBox cb = (CheckBox) findViewById(cbs[i1]);
                    if (cb != null && cb.isChecked()) {
                        cb.toggle();
                    }
                }

                RelativeLayout getpro = (RelativeLayout) findViewById(R.id.get_pro_bar);
                getpro.getLayoutParams().height = 0;
            } catch (SQLException e) {
                // On a database error the cards keep whatever state was reached before the
                // exception.
                e.printStackTrace();
            }
        } else {
            // no offline dbs: hide the update and upgrade cards
            RelativeLayout updateCard = (RelativeLayout) findViewById(R.id.purchase_updatedb_bar);
            updateCard.getLayoutParams().height = 0;
            RelativeLayout upgradeCard = (RelativeLayout) findViewById(R.id.purchase_upgradedb_bar);
            upgradeCard.getLayoutParams().height = 0;
        }
    }

	/**
	 * Reuses the upgrade views already in the layout when found by id and builds new ones
	 * otherwise, so repeated calls do not stack duplicates.
	 */
	private void createUpgradeEntryWithCheckbox(final ArrayList<String> wlangs,
			final ArrayList<String> wnames) {
        boolean addEntryContainer = false;
        boolean addSS = false;
        boolean addSU = false;
        boolean addCB = false;
		RelativeLayout container = (RelativeLayout) findViewById(R.id.purchase_upgradedb_bar);
		RelativeLayout entryContainer = (RelativeLayout) findViewById(getEntryId(1));
        // Each add flag records a newly built view; only then are the children attached below.
        if (entryContainer == null) {
            entryContainer = new RelativeLayout(this);
            addEntryContainer = true;
        }
		RelativeLayout.LayoutParams entryLP = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		entryLP.setMargins(dip2pix(5), dip2pix(5), dip2pix(5), dip2pix(5));
		entryContainer.setLayoutParams(entryLP);
		entryContainer.setId(getEntryId(1));
		// from -> to
		TextView textupgr = new TextView(this);
		textupgr.setId(R.id.upgradedb_textfrom);
		final TextView textto = new TextView(this);
		textto.setId(R.id.upgradedb_textto);
		textupgr.setText(getResources().getString(R.string.offline_upgrade_from));
		textto.setText(getResources().getString(R.string.offline_upgrade_to));
		RelativeLayout.LayoutParams tulp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// -1 is RelativeLayout.TRUE, the value these parent-alignment rules expect.
		tulp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		textupgr.setLayoutParams(tulp);

		Spinner ss = (Spinner) findViewById(R.id.updatedb_sto);
        if (ss == null) {
            ss = new Spinner(this);
            addSS = true;
        }
        final Spinner sto = ss;

		Spinner su = (Spinner) findViewById(R.id.updatedb_su);
        if (su == null) {
            su = new Spinner(this);
            addSU = true;
        }
		ArrayAdapter<String> adapter;
		ArrayAdapter<String> adapterto;
        ArrayList<String> wikis = new ArrayList<String>();
		// Collects targets across all wikis in one list, which later backs the target spinner.
		final ArrayList<String> plausibleTargets = new ArrayList<String>();
		final ArrayList<String> finalwnames = wnames;
		final ArrayList<String> finalwlangs = wlangs;
		int i, j;
		for (i = 0; i < finalwlangs.size(); i++) {
			ArrayList<String> targets = getPossibleUpgradeTargets(finalwnames.get(i),
					finalwlangs.get(i));
			boolean upgrade = false;
			for(j = 0; j < targets.size(); j++) {
				String upgradeto = (String) targets.get(j);
				// Targets from getPossibleUpgradeTargets are space-checked again here; a wiki
				// appears in the source spinner only if at least one target passes.
				if (isThereEnoughSpaceForUpgradeOrUpdate(finalwlangs.get(i), finalwnames.get(i), upgradeto)) {
					Log.w("PurchaseActivity", String.format("Upgrade %s %s Possible", code2language(finalwlangs.get(i)), finalwnames.get(i)));
					plausibleTargets.add(upgradeto);
					upgrade = true;
				} else {
					Log.w("PurchaseActivity", String.format("Upgrade %s %s IMPOSSIBLE Not enough space", code2language(finalwlangs.get(i)), finalwnames.get(i)));
				}
			}
			if (upgrade) {
				wikis.add(String.format("%s %s", code2language(finalwlangs.get(i)),
						finalwnames.get(i)));
			}
		}
		adapter = new ArrayAdapter<String>(this,
				R.layout.spinneradapter_prompt, wikis);
		adapter.setDropDownViewResource(R.layout.spinneradapter_row);
		su.setAdapter(adapter);
		su.setId(R.id.updatedb_su);
		su.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> arg0, final View arg1,
					final int arg2, final long arg3) {
			    // Selecting a source records it and rebuilds the target spinner before the price
			    // is recalculated.
			    setUpgradeWiki(finalwlangs.get(arg2), finalwnames.get(arg2));
				ArrayAdapter<String> ato = createAdapterForTargetUpgrade(finalwnames.get(arg2), finalwlangs.get(arg2),
						plausibleTargets);
				ato.setDropDownViewResource(R.layout.spinneradapter_row);
				sto.setAdapter(ato);
				calculateAndShowUpgradePrice();
			}

			@Override
			public void onNothingSelected(final AdapterView<?> arg0) {
			    // notused
			}
		});
		RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		slp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		slp.addRule(RelativeLayout.BELOW, R.id.upgradedb_textfrom);
		su.setLayoutParams(slp);

		// With no source selected, the target spinner gets an empty adapter and upTo is left
		// unchanged.
		if (su.getSelectedItemPosition() != -1) {
			adapterto = createAdapterForTargetUpgrade(finalwnames.get(su.getSelectedItemPosition()),
					finalwlangs.get(su.getSelectedItemPosition()), plausibleTargets);
		} else {
			adapterto = createAdapterForTargetUpgrade(null, null, null);
		}
		adapterto.setDropDownViewResource(R.layout.spinneradapter_row);
		sto.setAdapter(adapterto);
		sto.setId(R.id.updatedb_sto);
		sto.setSelection(0);
		sto.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> arg0, final View arg1,
					final int arg2, final long arg3) {
				// Target positions index upTo, the same list that backs the target adapter.
				setUpgradeWikiTo(upTo.get(arg2));
                calculateAndShowUpgradePrice();
			}

			@Override
			public void onNothingSelected(final AdapterView<?> arg0) {
			    // notused
			}
		});
		RelativeLayout.LayoutParams stlp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The target spinner sits right of the source spinner and under the "to" label; the label
		// in turn aligns left with the spinner.
		stlp.addRule(RelativeLayout.RIGHT_OF, su.getId());
		stlp.addRule(RelativeLayout.BELOW, textto.getId());
		sto.setLayoutParams(stlp);
		RelativeLayout.LayoutParams tolp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tolp.addRule(RelativeLayout.RIGHT_OF, R.id.upgradedb_textfrom);
		tolp.addRule(RelativeLayout.ALIGN_LEFT, sto.getId());
		textto.setLayoutParams(tolp);

		// checkbox that selects the upgrade
		CheckBox cb = (CheckBox) findViewById(getCheckBoxId(1));
		if (cb == null) {
		    cb = new CheckBox(this);
            addCB = true;
        }
		// The checkbox ends checked; any listener it already had fires on this change, while a new
		// box has none yet.
		cb.setId(getCheckBoxId(1));
		cb.setChecked(false);
		cb.toggle();
        RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        clp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        clp.addRule(RelativeLayout.ALIGN_BASELINE, sto.getId());
        clp.setMargins(dip2pix(10), 0, 0, 0);
		cb.setLayoutParams(clp);
		cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(
					final CompoundButton buttonView, final boolean isChecked) {
				// Only checking acts: it clears buy-new and update so exactly one purchase mode is
				// active, then switches the buy button to UPGRADE. Unchecking does nothing.
				if (isChecked) {
					// undo the checking for buy new
					int[] cbs = {R.id.buy_cb0, R.id.buy_cb1, R.id.buy_cb2};
					for (int i = 0; i < cbs.length; i++) {
						CheckBox cb = (CheckBox) findViewById(cbs[i]);
						if (cb != null && cb.isChecked()) {
							cb.toggle();
						}
					}
					// undo the checking for update
					CheckBox cb = (CheckBox) findViewById(getCheckBoxId(0));
					if (cb.isChecked()) {
						cb.toggle();
					}
					calculateAndShowUpgradePrice();
					setBuyButtonBehaviour(BUYBUTTON.UPGRADE);
				}
			}
		});

		// uncheck the buy new checkboxes
		int[] cbs = {R.id.buy_cb0, R.id.buy_cb1, R.id.buy_cb2};
		for (i = 0; i < cbs.length; i++) {
			CheckBox cba = (CheckBox) findViewById(cbs[i]);
			if (cba != null && cba.isChecked()) {
				cba.toggle();
			}
		}
        boolean addNew = false;
        if (addSS || addEntryContainer || addSU || addCB)
            addNew = true;

        // All five children are attached together, only when at least one tracked view was new.
        if (addNew) {
            entryContainer.addView(textupgr);
            entryContainer.addView(textto);
            entryContainer.addView(su);
            entryContainer.addView(sto);
            entryContainer.addView(cb);
        }

        // This is entryLP from above, so the cast holds; the entry is placed below the update
        // text.
        RelativeLayout.LayoutParams elp = (RelativeLayout.LayoutParams) entryContainer.getLayoutParams();
        elp.addRule(RelativeLayout.BELOW, R.id.purchase_updatedb_text_2);

        if (addNew)
            container.addView(entryContainer);

        // With no source wiki having enough space, the whole upgrade card is collapsed.
        if (wikis.size() == 0) {
            container.getLayoutParams().height = 0;
        }
		upgradeUiCreated = true;
	}

	protected ArrayAdapter<String> createAdapterForTargetUpgrade(final String name,
			final String lang, final ArrayList<String> targets) {
		ArrayAdapter<String> adapter;
		if (name == null || lang == null || targets == null) {
			// Empty adapter for missing input; upTo is set only in the other branch, as a side
			// effect.
			adapter = new ArrayAdapter<String>(this, R.layout.spinneradapter_prompt, new ArrayList<String>());
		} else {
			upTo = targets;
			adapter = new ArrayAdapter<String>(this, R.layout.spinneradapter_prompt, upTo);
		}
		return adapter;
	}

	/**
	 * mini, basic and advanced can go to expert or einstein, expert only to einstein; any other
	 * name yields an empty list. lang only feeds the space check.
	 */
	private ArrayList<String> getPossibleUpgradeTargets(final String name,
			final String lang) {
		ArrayList<String> upTo = new ArrayList<String>();
		String einstein = getResources().getString(R.string.offline_einstein);
		String expert = getResources().getString(R.string.offline_expert);
		if (name.equals(getResources().getString(R.string.offline_mini))) {
			if (isThereEnoughSpaceForUpgradeOrUpdate(lang, name, expert)) {
				upTo.add(expert);
			}
			if (isThereEnoughSpaceForUpgradeOrUpdate(lang, name, einstein)) {
				upTo.add(einstein);
			}
		} else if (name.equals(getResources().getString(R.string.offline_basic))) {
			if (isThereEnoughSpaceForUpgradeOrUpdate(lang, name, expert)) {
				upTo.add(expert);
			}
			if (isThereEnoughSpaceForUpgradeOrUpdate(lang, name, einstein)) {
				upTo.add(einstein);
			}
		} else if (name.equals(getResources().getString(R.string.offline_advanced))) {
			if (isThereEnoughSpaceForUpgradeOrUpdate(lang, name, expert)) {
				upTo.add(expert);
			}
			if (isThereEnoughSpaceForUpgradeOrUpdate(lang, name, einstein)) {
				upTo.add(einstein);
			}
		} else if (name.equals(getResources().getString(R.string.offline_expert))) {
			if (isThereEnoughSpaceForUpgradeOrUpdate(lang, name, einstein)) {
				upTo.add(einstein);
			}
		}
		return upTo;
	}

	/**
	 * Records the chosen source wiki from the source spinner.
	 */
	protected void setUpgradeWiki(String lang, String name) {
        upgradeFromLang = lang;
        upgradeFromName = name;
    }

	/**
	 * Records the chosen target tier from the target spinner.
	 */
	protected void setUpgradeWikiTo(String name) {
	    upgradeToName = name;
    }

}
