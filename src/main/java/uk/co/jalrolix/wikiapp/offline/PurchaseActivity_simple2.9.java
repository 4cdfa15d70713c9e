package uk.co.jalrolix.wikiapp.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.Locale;
import uk.co.jalrolix.wikiapp.R;
import uk.co.jalrolix.wikiapp.util.IabHelper;

public class PurchaseActivity_simple2 extends Activity {

	// Declarations for InAppBilling
    IabHelper mHelper;

    boolean logs = true;
    
    private ArrayList<String> availableProducts = null;
    
    String namedefault = "basic";
    
    private boolean anyPurchaseDone = false;
    
    private boolean fromBuyLargerDialog = false;

	private boolean isIabSetup = false;
	private boolean isIabSetupFailed = false;
	private boolean isPurchaseWrapOk = false;
	private boolean isPurchaseWrapFailed = false;
	private boolean queryInventoryLock = false;
    
	private WikiInternalDbHandler internalDb;
	
	private ArrayList<wikiItem> shoppingList;

	/**
	 * Catalogue entry for one wiki. Only size and dbname change after construction, when the
	 * purchase is downsized or upgraded.
	 */
	private class wikiItem {
		private Integer size;
		private String language;
		private String numart;
		private Integer version;
		private String dbname;
				
		public wikiItem(Integer siz, String lang, String numarticles, Integer vers, String dname) {
			size = siz; language = lang; numart = numarticles; version = vers; dbname = dname;
		}
				
		public String getLanguage(){
			return this.language;
		}
		
		public Integer getSize(){
			return this.size;
		}
		
		public String getnumArt(){
			return this.numart;
		}
		
		public Integer getVersion(){
			return this.version;
		}
				
		public String getDbName(){
			return this.dbname;
		}
		
		public void setSize(Integer newSize){
			this.size = newSize;
		}
		
		public void setDbName(String newDbName){
			this.dbname = newDbName;
		}
	}

    /*
	 * launches the inventory query once billing setup and the purchase wrap have both succeeded
	 */
    public void queryInventoryAsync(){

    	if (logs) Log.d("PurchaseActivity","queryInventoryAsync called");
    	
    	// The query starts only after both billing setup and the purchase wrap have succeeded.
    	// Either completion may call this method, and the lock ensures only the first call after
    	// both flags are set launches it.
    	if (isIabSetup && isPurchaseWrapOk){
    		if (logs) Log.d("PurchaseActivity","queryInventoryAsync: Iab is setup, purchase wrap is OK");
    		// Setup succeeded but the helper or product list is missing, so the user is asked to
    		// restart.
    		if ((mHelper != null) && (availableProducts != null)) {
    			if (queryInventoryLock == false){
    				queryInventoryLock = true;
    				mHelper.queryInventoryAsync(true,availableProducts,mQueryFinishedListener);
    			
    				if (logs) Log.d("PurchaseActivity","queryInventoryAsync: launch");
    			}
    			else
    				if (logs) Log.d("PurchaseActivity","queryInventoryAsync: it seems it's been already launched");
    		}
    		else{
    			if (logs && (mHelper==null)) Log.d("PurchaseActivity","mHelper == null ");
    			if (logs && (availableProducts==null)) Log.d("PurchaseActivity","availableProducts == null ");
    			popupAskUserToRestart();
    		}
    	}
    	else{
	    	// Only one restart popup is shown even if both steps failed. If neither has failed
	    	// yet, the call only logs and waits for the other completion.
	    	if (isPurchaseWrapFailed){
	    		popupAskUserToRestart();
	        	if (logs) Log.d("PurchaseActivity","queryInventoryAsync PurchaseWrap has FAILED");
	    	}
	    	else
	    		if (isIabSetupFailed){
	    			popupAskUserToRestart();
	    			if (logs) Log.d("PurchaseActivity","queryInventoryAsync IabSetup has FAILED");
	    		}
	    	if (!isIabSetup) if (logs) Log.d("PurchaseActivity","queryInventoryAsync IabSetup not finished");
	    	if (!isPurchaseWrapOk) if (logs) Log.d("PurchaseActivity","queryInventoryAsync PurchaseWrap not finished");
    	}
    }
    
    private int detectunlock(){
    	
    	// Returns 0 when the preference has never been set.
    	int unlock = PreferenceManager.getDefaultSharedPreferences(this).getInt("unlockapp", 0);
	    return unlock; 
	}
    
    /**
     * commit writes synchronously. The value returned is what is read back from the preferences,
     * not the argument.
     */
    private Integer unlockApp(Integer value){
        	
    	Log.w("PurchaseActivity","Unlocking App");
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("unlockapp",value);
        editor.commit();
        Log.w("PurchaseActivity","App Unlocked");
        Log.w("PurchaseActivity",String.format("Checking if locked: %d" , preferences.getInt("unlockapp", 0)));
        return detectunlock();
    }
    
    /**
     * If the tracker is not ready, the context is set and the call is retried once. A second
     * IllegalStateException is not caught.
     */
    @SuppressWarnings("deprecation")
	private void trackEvent(String category, String action, String label, Long eventValue){ 
        
        try
        {
            Tracker myTracker = EasyTracker.getTracker();
            myTracker.trackEvent(category, action, label, eventValue);
        }
        catch(IllegalStateException ex)
        {
            ex.printStackTrace();
            EasyTracker.getInstance().setContext(getApplicationContext());
            Tracker myTracker = EasyTracker.getTracker();
            myTracker.trackEvent(category, action, label, eventValue);
        }
    }
    
    private void trackView(String pageId){
        
        try
        {
        	Tracker myTracker = EasyTracker.getTracker();
            myTracker.trackView(pageId);
        }
        catch(IllegalStateException ex)
        {
            ex.printStackTrace();
            EasyTracker.getInstance().setContext(getApplicationContext());
            Tracker myTracker = EasyTracker.getTracker();
            myTracker.trackView(pageId);
        }
    }
    
    /**
     * Splits a store price string into number and currency text. ASCII digits go to the number.
     * The first '.' or ',' becomes '.', and any later separator or other character goes to the
     * currency part. Example: "€1,99" gives {"1.99", "€"}. An empty input gives two empty strings.
     */
    public static String[] priceStringToValueCurrency(String pricestring){
    	
    	StringBuilder price = new StringBuilder();
    	StringBuilder currency = new StringBuilder();
    	boolean separatorFound = false;
    	
        for(int i = 0; i<pricestring.length(); i++){

        	final int thischar = pricestring.codePointAt(i);
        	if ((thischar >= 0x30) && (thischar < 0x3a)) {
        		final char c = pricestring.charAt(i);
        		price.append(c);
        	}
        	else if ((thischar == 0x2e) && !separatorFound) { // '.'
        		final char c = pricestring.charAt(i);
        		price.append(c);
        		separatorFound = true;
        	}
        	else if ((thischar == 0x2c) && !separatorFound) { // ','
        		final char c = ".".charAt(0);
        		price.append(c);
        		separatorFound = true;
        	}
        	else {
        		final char c = pricestring.charAt(i);
        		currency.append(c);
        	}
        }
    	
        return new String[] {price.toString(), currency.toString()};
    }
 
    protected void popupNotEnoughSpaceOnDevice() {
    	
    	AlertDialog.Builder ab = new AlertDialog.Builder(PurchaseActivity_simple2.this);
        		
        String msg = "";
		if (shoppingList.size()>1) msg = getResources().getString(R.string.offline_purchase_popupNotEnoughSpaceOnDevice); 
		else msg = getResources().getString(R.string.offline_purchase_popupNotEnoughSpaceOnDevice2);
        		
        ab.setMessage(msg);
        ab.setTitle(getResources().getString(R.string.offline_warning));
        ab.setPositiveButton(R.string.offline_continue_anyway, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        
        // try to reduce size to make it work here
        if (shoppingList.size() == 1){
        	// A "mini" wiki is never reduced, so it gets only the warning.
        	if (!shoppingList.get(0).getDbName().equals("mini")){
        		// reduce size
        		Integer size = dbNameToOldSize(shoppingList.get(0).getDbName());
        		
        		ArrayList<Integer> sizes = new ArrayList<Integer>();
        		sizes.add(2000);
        		sizes.add(1000);
        		sizes.add(500);
        		sizes.add(200);
        		// The iterator walks the sizes from largest to smallest. A 2000 wiki skips one
        		// entry and tries 1000, 500, 200. A 1000 wiki skips two and tries 500, 200. The
        		// loop stops at the first size that fits, or else leaves the last one tried.
        		Iterator<Integer> it = sizes.iterator();
				
				if (size!=500){        		
	        		if (size==2000)
	        			it.next();
	        		else
	        			if (size==1000){
	        				it.next();
	        				it.next();
	        			}
	        			
	        		while (it.hasNext()){	
        				shoppingList.get(0).setDbName(oldSizeToDbName(it.next()));
        				if (isThereEnoughFreeSpaceOnSD()) break;
	        		}
				}
				else
					shoppingList.get(0).setDbName(oldSizeToDbName(200));
				
				// The offer button is added only if a SKU exists for the reduced item. It buys
				// that item, which is already written back into shoppingList.
				final String sku = getSkuFromCredits(shoppingList);
				if (sku != null){
					ab.setNegativeButton("Buy Wiki with " + getNumberArticlesFromLangAndName(shoppingList.get(0).getLanguage(),shoppingList.get(0).getDbName())+" artilces",new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        	if (sku != null) onUpgradeButtonPressed(sku);
				        }
				    }); 
				}
        	}
        }
        
        ab.create().show();
        
        return;
    }
    
    protected void popupItemNotAvailable(){
    	
    	AlertDialog.Builder ab = new AlertDialog.Builder(PurchaseActivity_simple2.this);
        		
        String msg = getResources().getString(R.string.offline_purchase_popupItemNotAvailable); 
		        		
        ab.setMessage(msg);
        ab.setTitle(getResources().getString(R.string.offline_warning));
        ab.setPositiveButton(R.string.offline_continue_anyway, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        
        ab.create().show();
        
        return;
    }
    
	/**
	 * The positive button starts a fresh instance of this activity and then finishes the current
	 * one. The negative button only finishes it.
	 */
	protected void popupAskUserToRestart() {
    	
    	AlertDialog.Builder ab = new AlertDialog.Builder(PurchaseActivity_simple2.this);
        		
        String msg = getResources().getString(R.string.offline_purchase_popup_ask_user_to_restart);
		        		
        ab.setMessage(msg);
        ab.setTitle(getResources().getString(R.string.offline_warning));
        ab.setPositiveButton(R.string.offline_continue_anyway, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent i = new Intent(getApplicationContext(),PurchaseActivity_simple2.class);
                startActivity(i);
                
                PurchaseActivity_simple2.this.finish();
                
            	return;
            }
        });
        ab.setNegativeButton(R.string.offline_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                
                PurchaseActivity_simple2.this.finish();
                
            	return;
            }
        });
        
        ab.create().show();
        
        return;
    }

    protected void popupBuyLargerDBDialog(final String sku){

    	// selectedWiki is the same object as shoppingList index 0, so setSize and setDbName below
    	// change that entry in place.
    	wikiItem selectedWiki = shoppingList.get(0);
    	String dbname = selectedWiki.getDbName();
    	int size_dbname = selectedWiki.getSize();
    	
    	if (dbname.equals(namedefault)){
    		wikiItem newWiki;
    		String selectedSku;
    		final String lang = selectedWiki.getLanguage();
    		
    		String targetName = "advanced";
    		// "advanced" is offered above "basic" and "Einstein" above "advanced". Any other
    		// default name falls back to "advanced".
    		if (namedefault.equals("advanced")) targetName = "Einstein"; else if (namedefault.equals("basic")) targetName = "advanced"; 
    		

    		// The internal db handler is created lazily on first use and is opened only on API
    		// levels below 11.
    		if (internalDb == null) {
    			internalDb = new WikiInternalDbHandler(getApplicationContext());
    			if (android.os.Build.VERSION.SDK_INT < 11) internalDb.open();
    		}
    		boolean isAvailable = false;
    		
    		try {
				Cursor c = internalDb.fetchPurchaseDbByLang(lang);
				do{
					if (c.getString(c.getColumnIndexOrThrow("name")).equals(targetName)){ // pick size of underlying db
						isAvailable = true;
						selectedWiki.setSize(c.getInt(c.getColumnIndexOrThrow("size"))); 
						selectedWiki.setDbName(c.getString(c.getColumnIndexOrThrow("name"))); 
						break;
					}
				} while (c.moveToNext());
				c.close();
				
				// If the default is "advanced" and no "Einstein" row exists for the language, it
				// tries "expert" instead.
				if (namedefault.equals("advanced") && (!isAvailable)){ 
					targetName = "expert";
					c = internalDb.fetchPurchaseDbByLang(lang);
					c.moveToFirst();
					do{
						if (c.getString(c.getColumnIndexOrThrow("name")).equals(targetName)){ // pick size of underlying db
							isAvailable = true;
							selectedWiki.setSize(c.getInt(c.getColumnIndexOrThrow("size"))); 
							selectedWiki.setDbName(c.getString(c.getColumnIndexOrThrow("name"))); 
							break;
						}
					} while (c.moveToNext());
					c.close();
				}
			} catch (SQLException e) {
				isAvailable = false; // this will force onUpgradeButtonPressed(sku)
				e.printStackTrace();
			}
    		
    		
        	if (isAvailable){
        		selectedSku = sku;
        		newWiki = selectedWiki;
        		
    			final ArrayList<wikiItem> localShoppingList = new ArrayList<wikiItem>();
    			localShoppingList.add(selectedWiki);
	        	// The upgrade is offered only if the larger wiki fits. Otherwise the original SKU
	        	// is bought directly.
	        	if (isThereEnoughFreeSpaceOnSD(localShoppingList)){
		    		final Dialog dialog = new Dialog(PurchaseActivity_simple2.this,R.style.FullHeightDialog);
		    		dialog.setContentView(R.layout.offline_buy_larger_db);
		    		dialog.setOwnerActivity(PurchaseActivity_simple2.this);
		    		// Because of this, only the two buttons close the dialog.
		    		dialog.setCancelable(false);	// CAREFULL WITH THIS!!! WILL TRAP ANDROID BACK BUTTON!!!
		    		 		    		    		
		    		final String upgradedSku = getSkuFromCredits(localShoppingList);
		    		
		    		String msg = String.format(getResources().getString(R.string.offline_buy_larger_db_0),getNumberArticlesFromLangAndName(newWiki.getLanguage(),"basic"));
		    		msg += String.format(getResources().getString(R.string.offline_buy_larger_db_1),getNumberArticlesFromLangAndName(newWiki.getLanguage(),newWiki.getDbName()));
		    		
		    		try{
		    			float price_diff = Float.valueOf(priceStringToValueCurrency(getPriceFromSku(upgradedSku))[0]);
		    		
		    			String[] garbo = priceStringToValueCurrency(getPriceFromSku(selectedSku));
		    			
		    			// The dialog shows the extra cost of upgrading. Example: "€4,99" minus
		    			// "€1,99" gives 3.00, shown as "€3.00", with the decimal mark from the
		    			// default locale. If either price fails to parse, this line is left out
		    			// and the dialog still shows.
		    			price_diff -= Float.valueOf(garbo[0]);
		    			
		    			garbo[1] += String.format(Locale.getDefault(),"%.2f",price_diff);
		    			
		    			final String s_price_diff = garbo[1];
		    			msg += String.format(getResources().getString(R.string.offline_buy_larger_db_2),s_price_diff);
		    		} catch (NumberFormatException e1) {
						e1.printStackTrace();
					} catch (IllegalFormatException e1){
						e1.printStackTrace();
					}
		    		
		    		TextView dialog_main_text = (TextView) dialog.findViewById(R.id.dialog_main_text);
		        	dialog_main_text.setText(msg);
		        	
		        	final TextView dwcvs_positive_button_line0 = (TextView) dialog.findViewById(R.id.dialog_positive_button_line0);
		        	dwcvs_positive_button_line0.setText(R.string.offline_reccomended);
		        	final TextView dwcvs_positive_button_line1 = (TextView) dialog.findViewById(R.id.dialog_positive_button_line1);
		        	dwcvs_positive_button_line1.setText(String.format(getResources().getString(R.string.offline_num_articles),getNumberArticlesFromLangAndName(newWiki.getLanguage(),newWiki.getDbName())));
		        	final TextView dwcvs_positive_button_line2 = (TextView) dialog.findViewById(R.id.dialog_positive_button_line2);
		        	dwcvs_positive_button_line2.setText(getPriceFromSku(upgradedSku));
		        	
		        	android.view.View.OnClickListener dwcvs_positive_button_click = new android.view.View.OnClickListener() {
		        		public void onClick(View v) {
		        			// overwrite shoppingList with the larger db
		        			shoppingList.remove(0); 
	        				shoppingList.add(newWiki);
	        				onUpgradeButtonPressed(upgradedSku);
		        			dialog.dismiss();
		        			
		        			fromBuyLargerDialog = true;
		        		}
		        	};
		        	LinearLayout dwcvs_positive_button = (LinearLayout) dialog.findViewById(R.id.dialog_positive_button);
		        	dwcvs_positive_button.setOnClickListener(dwcvs_positive_button_click);
		        	
		        	final TextView dialog_negative_button_line0 = (TextView) dialog.findViewById(R.id.dialog_negative_button_line0);
		        	dialog_negative_button_line0.setText(String.format(getResources().getString(R.string.offline_num_articles),getNumberArticlesFromLangAndName(newWiki.getLanguage(),"basic")));
		        	final TextView dialog_negative_button_line1 = (TextView) dialog.findViewById(R.id.dialog_negative_button_line1);
		        	dialog_negative_button_line1.setText(getPriceFromSku(selectedSku));
		        	
		        	android.view.View.OnClickListener dwcvs_negative_button_click = new android.view.View.OnClickListener() {
		        		public void onClick(View v) {
		        			onUpgradeButtonPressed(selectedSku); 
		        			dialog.dismiss();
		        			
		        			trackEvent("purchase upgrade dialog", selectedSku, selectedSku, 0L);
		        			
		        			fromBuyLargerDialog = false;
		        		}
		        	};
		        	LinearLayout dwcvs_negative_button = (LinearLayout) dialog.findViewById(R.id.dialog_negative_button);
		        	dwcvs_negative_button.setOnClickListener(dwcvs_negative_button_click);
		        	
		    		dialog.show();
	        	}
	        	else
	        		onUpgradeButtonPressed(sku);
        	}
        	else
        		onUpgradeButtonPressed(sku);
    	}
    	else
    		onUpgradeButtonPressed(sku);
    	
    	return;
    }
    
    protected boolean isThereEnoughFreeSpaceOnSD(){
    	
    	double mbTot = 0.;
    	
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		double sdAvailSize = (double)stat.getAvailableBlocks()*(double)stat.getBlockSize();
		double gigaAvailable = sdAvailSize / 1073741824.; // 1024*1024*1024
		
    	for (int i=0;i<shoppingList.size();i++){
	    	final String lang = shoppingList.get(i).getLanguage();
	    	final String dbname = shoppingList.get(i).getDbName();
	    	
	    	if (internalDb == null) {
				internalDb = new WikiInternalDbHandler(getApplicationContext());
				if (android.os.Build.VERSION.SDK_INT < 11) internalDb.open();
	    	}
			Cursor c = internalDb.fetchPurchaseDbByLang(lang);
			
			int effectiveSize = 0;
			// An empty cursor leaves effectiveSize at 0, so that item adds nothing to the total.
			if (c.moveToFirst())
				do{
					if (c.getString(c.getColumnIndexOrThrow("name")).equals(dbname)){ // pick size of underlying db
						effectiveSize = c.getInt(c.getColumnIndexOrThrow("size"));
						break;
					}
				} while (c.moveToNext());
			c.close();
	    	
	    	mbTot += (float)effectiveSize;
    	}
    	
    	// Catalogue sizes are in MB and are divided by 1000, with a 15% margin. Free space is in
    	// GiB. Example: a 2000 MB wiki needs 1.15 * 2.0 = 2.3, so the check passes only if more
    	// than 2.3 GiB are free. A dbname with no matching row adds 0.
    	double neededSpace = 1.15*(mbTot / 1000.);
    	if (gigaAvailable>neededSpace)
    		return true;
		else
			return false;
    }
    
    protected boolean isThereEnoughFreeSpaceOnSD(ArrayList<wikiItem> localList){
    	
    	double mbTot = 0.;
    	
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		double sdAvailSize = (double)stat.getAvailableBlocks()*(double)stat.getBlockSize();
		double gigaAvailable = sdAvailSize / 1073741824.; // 1024*1024*1024
		
    	for (int i=0;i<localList.size();i++){
	    	final String lang = localList.get(i).getLanguage();
	    	final String dbname = localList.get(i).getDbName();
	    	
	    	if (internalDb == null) {
				internalDb = new WikiInternalDbHandler(getApplicationContext());
				if (android.os.Build.VERSION.SDK_INT < 11) internalDb.open();
	    	}
			Cursor c = internalDb.fetchPurchaseDbByLang(lang);
			
			int effectiveSize = 0;
			if (c.moveToFirst())
				do{
					if (c.getString(c.getColumnIndexOrThrow("name")).equals(dbname)){ // pick size of underlying db
						effectiveSize = c.getInt(c.getColumnIndexOrThrow("size"));
						break;
					}
				} while (c.moveToNext());
			c.close();
	    	
	    	mbTot += (float)effectiveSize;
    	}
    	
    	double neededSpace = 1.15*(mbTot / 1000.);
    	if (gigaAvailable>neededSpace)
    		return true;
		else
			return false;
    }
    
    /**
     * mdb is a size in MB, checked with the same 15% margin and strict comparison as the list
     * version.
     */
    protected boolean isThereEnoughFreeSpaceOnSD2(Integer mdb){
    	
    	double mbTot = 0.;
		
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		double sdAvailSize = (double)stat.getAvailableBlocks()*(double)stat.getBlockSize();
		double gigaAvailable = sdAvailSize / 1073741824.; // 1024*1024*1024
		
	    mbTot += (float)mdb;
    	
    	double neededSpace = 1.15*(mbTot / 1000.);
    	if (gigaAvailable>neededSpace)
    		return true;
		else
			return false;
    }
    
    private long getAvailableFreeSpaceOnDevice(){
    	
    	long sdAvailSize =0;
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Both factors are cast to long before multiplying because the product can exceed int.
		// Example: 1,000,000 blocks * 4096 bytes = 4,096,000,000.
		sdAvailSize = (long)stat.getAvailableBlocks() *(long)stat.getBlockSize();
		
		return sdAvailSize;
    }
    
	@SuppressWarnings("unused")
	private int generateRandom(){
		
		// Random value of 1 or 2
		return (int)(Math.random()*2)+1; 
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
        // The Back key is always consumed. If nothing has been bought and the package is not pro,
        // it shows the pro offer instead of closing.
        case KeyEvent.KEYCODE_BACK:
        	
        	if (anyPurchaseDone) finish(); 
        	else{
	        	if (!isPackagePro())
	        		popupBuyProDialog();
	        	else 
	        		finish();
        	}
        	result = true;
            break;
        default:
            result = super.onKeyDown(keyCode, event);
            break;
        }
        return result;
    }
}
