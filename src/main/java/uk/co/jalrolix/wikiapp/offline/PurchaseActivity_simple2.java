/*
 * Lets the user buy offline wiki databases, plus updates and upgrades of wikis already installed,
 * through in-app billing, and then start their downloads. onCreate starts two chains that must
 * both succeed before anything is sold: AsyncQuery fetches the purchase wrap and updatewikidb
 * loads it into the internal db as the catalogue, while IabHelper sets up billing. Whichever
 * finishes last calls queryInventoryAsync. Its listener turns owned SKUs into the mIs/sh flags and
 * price strings, computes availableCredits, and builds the update, upgrade and purchase rows. The
 * spinner rows fill the shared shoppingList, which the buy button and mPurchaseFinishedListener
 * use to start the purchase and then the downloads through DownloadObserverService. On a first
 * launch, local wiki files are recovered instead of running either chain.
 */
package uk.co.jalrolix.wikiapp.offline;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import org.json.JSONException;
import org.json.JSONObject;
import uk.co.jalrolix.tools.AsyncDBQuery;
import uk.co.jalrolix.wikiapp.DownloadObserverService;
import uk.co.jalrolix.wikiapp.R;
import uk.co.jalrolix.wikiapp.util.IabHelper;
import uk.co.jalrolix.wikiapp.util.IabResult;
import uk.co.jalrolix.wikiapp.util.Inventory;
import uk.co.jalrolix.wikiapp.util.Purchase;
import uk.co.jalrolix.wikiapp.util.SkuDetails;

/**
 * This activity reads the billing inventory through IabHelper and turns owned SKUs into ownership
 * flags, display prices and download credits.
 *
 * Purchase screen state. The mIsNNN flags mark owned SKUs per tier and its numbered repeats, shNNN
 * marks SKUs re-read by recoverOrderIds, and priceNNN holds store price strings.
 *
 * Purchase state for wiki downloads. mIs flags mark bought slots, sh flags mark slots already
 * taken by wikis in the internal db, and the price strings hold the price shown for each slot.
 *
 * Purchase screen for offline wiki databases. It keeps the shopping list, the credit balance and
 * the purchased-SKU flags used to price it.
 *
 * Purchase screen for offline databases and their updates and upgrades.
 */
public class PurchaseActivity_simple2 extends Activity {
	// Debug tag, for logging
	 public ProgressDialog waitdialog;
	 static final String TAG = "PurchaseActivity";
    /**
     * Task started in onCreate to fetch the purchase wrap; it is assigned only on the path where
     * no purchase recovery is due.
     */
    AsyncQuery async;
    // The helper object
	// Declarations for InAppBilling
	 IabHelper mHelper;
	 ArrayList<wikiItem> shoppinglistcopy;
	 /**
	  * Source wiki (language code and tier name) and target tier name of the selected upgrade. The
	  * upgrade spinners set them, and they are set back to null when no upgrade is offered.
	  * calculateAndShowUpgradePrice, getUpgradeSku and the upgrade branch of the purchase listener
	  * read them.
	  */
	 private String upgradeFromLang,upgradeToName,upgradeFromName;
	 /**
	  * Language code and tier name of the wiki picked in the update card through setUpdateWiki.
	  * They choose the update SKU and price and, after a purchase, the catalogue row to download
	  * again.
	  */
	 private String updateLang,updateName;
	 /**
	  * Owned update purchase kept from the inventory so that popupPleaseWait can consume it once
	  * the download starts. Only the expert update is stored here.
	  */
	 private Purchase updatePurchase;
	 
	 /**
	  * Only size and dbname can change after construction. The Integer fields may hold null, which
	  * throws when unboxed to int.
	  *
	  * Inner class used just to host sizes and language and narticles
	  *
	  * One entry in the shopping list. size and dbname are the only fields with setters.
	  *
	  * Catalogue entry for one wiki. Only size and dbname change after construction, when the
	  * purchase is downsized or upgraded.
	  */
	 private class wikiItem{
		 /**
		  * Download size in MB as stored in the catalogue row. setSize may replace it when
		  * popupBuyLargerDBDialog builds the larger offer.
		  */
		 private Integer  size;
		 private String language;
		 /**
		  * Article count as display text: formatted from the catalogue, taken from the built-in
		  * table, or empty or null when unknown.
		  */
		 private String numart;
		 /**
		  * Catalogue version of the wiki. Downloads pass it on, and isAlreadyInstalled(wikiItem,
		  * String) compares it with the installed version.
		  */
		 private Integer version;
		 /**
		  * Tier name such as "mini", "basic" or "Einstein" (capital E). Most SKU, price and size
		  * lookups key on this name, not on size.
		  */
		 private String dbname;
		 

		 /**
		  * Stores the values as given without checks. The upgrade path passes null for the article
		  * count and version when the item only names a file to delete.
		  */
		 public wikiItem(Integer size, String language, String numart, Integer version, String dbname){
			 this.size=size;
			 this.language=language;
			 this.numart=numart;
			 this.version=version;
			 this.dbname=dbname;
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
		 public Integer getVersion(){
			 return version;
		 }
		 public String getDbName(){
			 return dbname;
		 }
		 
		 public void setSize(Integer size){
				this.size=size;
			}
		 public void setDbName(String dbName){
				this.dbname=dbName;
			}

	 }

       // SKUs for our products
         static final String SKU_PRO_NOADS = "platinum";
         /**
          * Update SKUs, one per tier. getUpdateSku returns the same strings, which the purchase
          * listener then recognises.
          */
         static final String SKU_UPDATE_MINI = "update_mini";
         static final String SKU_UPDATE_BASIC = "update_basic";
         static final String SKU_UPDATE_ADVANCED = "update_advanced";
         static final String SKU_UPDATE_EXPERT = "update_expert";
         static final String SKU_UPDATE_EINSTEIN = "update_einstein";
         
         
         /**
          * Mini-tier SKUs. The bare name is the first slot and the numbered names are repeat
          * slots, so the same tier can be bought again for another wiki. Each slot maps to one
          * mIs/sh flag pair and one price field.
          */
         static final String SKU_201 = "mini1";
         static final String SKU_200 = "mini";
         static final String SKU_202 = "mini2";

         /**
          * Basic-tier slots: first slot and two repeats, counted as 500 MB each.
          */
         static final String SKU_501 = "basic1";
         static final String SKU_500 = "basic";
         static final String SKU_502 = "basic2";

         /**
          * Advanced-tier slots: first slot and two repeats, counted as 1000 MB each.
          */
         static final String SKU_1001 = "advanced1";
         static final String SKU_1000 = "advanced";
         static final String SKU_1002 = "advanced2";

         /**
          * Expert has two slots of 2000 MB. Any upgrade to expert fills one of them in the
          * inventory listener.
          */
         static final String SKU_2001 = "expert1";
         static final String SKU_2000 = "expert";
         
         /**
          * Einstein has two slots of 4000 MB. Any upgrade to Einstein fills one of them in the
          * inventory listener.
          */
         static final String SKU_4001 = "einstein1";
         static final String SKU_4000 = "einstein";
         
         /**
          * xl and xxl slots. Only the first slot of each is queried from the store, so the
          * repeat-slot flags keep their initial value.
          */
         static final String SKU_8001 = "xl1";
         static final String SKU_8000 = "xl";
         
         static final String SKU_16001 = "xxl1";
         static final String SKU_16000 = "xxl";
         
         /**
          * The four-letter string "null", not a null reference. getSkuFromCredits returns it when
          * the credits cover the whole list, and getPriceFromSku turns it into a zero price.
          */
         static final String SKU_0 = "null";

        /**
         * Upgrade SKUs, one per allowed source-to-target pair. Only expert and Einstein are
         * targets, matching getPossibleUpgradeTargets and getUpgradeSku.
         */
        private static String SKU_UPGRADE_MINI_TO_EXPERT = "upgrade_mini_to_expert";
        private static String SKU_UPGRADE_MINI_TO_EINSTEIN = "upgrade_mini_to_einstein";

        /**
         * Basic-tier upgrade SKUs. calculatePurchasedUpgrades credits the target's MB in full for
         * each one owned.
         */
        private static String SKU_UPGRADE_BASIC_TO_EXPERT = "upgrade_basic_to_expert";
        private static String SKU_UPGRADE_BASIC_TO_EINSTEIN = "upgrade_basic_to_einstein";

        /**
         * Advanced-tier upgrade SKUs, handled like the others.
         */
        private static String SKU_UPGRADE_ADVANCED_TO_EXPERT = "upgrade_advanced_to_expert";
        private static String SKU_UPGRADE_ADVANCED_TO_EINSTEIN = "upgrade_advanced_to_einstein";

        /**
         * The only upgrade with expert as its source; owning it counts toward the Einstein slots.
         */
        private static String SKU_UPGRADE_EXPERT_TO_EINSTEIN = "upgrade_expert_to_einstein";
         
         /**
          * Result code 7 also appears as a literal in onActivityResult, onUpgradeButtonPressed,
          * onResume and the recovery task whenever the activity gives up.
          */
         public static final int RELAUNCH_ACTIVITY = 7;
         /**
          * Request code for the RecoverDb activity. onActivityResult compares requestCode with the
          * same value written as a literal.
          */
         public static final int REDEEM = 210476;
         // (arbitrary) request code for the purchase flow
         static final int RC_REQUEST = 10001;

         /**
          * Result set on the intent in onCreate when the recovery of local wiki files starts.
          */
         public static int RECOVERED = 123456;

         /**
          * Payload sent with every purchase flow. The purchase listener unlocks only when the
          * returned payload equals this string, written there as a literal.
          */
         static final String developerPayload = "edoTextNumber1";

         private boolean checkIfUserIsPro;

         //option spinner rows
         static ArrayList<Integer> spinnerRows;

         /** Database wrapper */
         private WikiInternalDbHandler internalDb;
         /**
          * Wikis chosen for download. Each spinner row keeps at most one of its choices in it. The
          * purchase listener empties and refills it for updates and upgrades, and popupPleaseWait
          * downloads every entry.
          */
         private ArrayList<wikiItem> shoppingList;
         /**
          * isIabSetup and isIabSetupFailed record the billing setup outcome for
          * queryInventoryAsync. anyPurchaseDone is set by the purchase listener and lets the back
          * key finish without showing the pro offer.
          */
         private boolean isIabSetup = false,
        		 		isIabSetupFailed =false,
        		 		 anyPurchaseDone=false,
        			        welcome_nogold;
         /**
          * True while the recovery path started in onCreate is running. onResume then skips its
          * check for a missing billing helper, and popupWeRecoveredLocalDownloadedWikis finishes
          * the activity on OK.
          */
         private boolean _isRecovering = false;

	 /**
	  * Outcome of loading the purchase wrap into the internal db. updatewikidb sets
	  * isPurchaseWrapOk on success; AsyncQuery or updatewikidb set isPurchaseWrapFailed on
	  * failure. The inventory query waits for this and for billing setup.
	  */
	 private boolean isPurchaseWrapOk =false,
       	isPurchaseWrapFailed =false;

	 /**
	  * The two from* flags only choose the analytics label for a pack purchase. queryInventoryLock
	  * ensures the inventory query is launched once, because both setup chains call
	  * queryInventoryAsync. enableBuyButton is cleared by sumpriceandupdate when the list does not
	  * match the credits, and a buy click then explains the mismatch instead of buying.
	  */
	 private boolean fromBuyLargerDialog = false,
			 fromBuyProDialog = false,
			 queryInventoryLock = false,
			 enableBuyButton = true;

 /**
  * Targets currently in the upgrade-to spinner. createAdapterForTargetUpgrade assigns it, and the
  * target listener indexes it by spinner position.
  */
 private ArrayList<String> upTo;
 
 /**
  * When equal to 1, the buy handlers start downloads and unlock without billing. It starts at 0.
  */
 Integer test=0;

	// General Stuff
  boolean logs=true;
	// Does the user have the premium upgrade?
	 boolean mIsPro = false;
	 /**
	  * True when platinum is owned, or forced true when isPackagePro is true. The pro checkbox
	  * handler uses it to keep the box ticked.
	  */
	 boolean mIsPremium = false;
	 /**
	  * Each numbered tier has a matching SKU constant, mIs flag, sh flag and price field. A new
	  * tier needs all four.
	  *
	  * Each size has numbered slots: 200, 201 and 202 are three slots of size 200. setPriceFromSize
	  * offers the first slot of a size whose flag is still false.
	  *
	  * Purchase flags, passed in this order to calculatePurchasedMb.
	  */
	 boolean mIs200 = false,
			 mIs201 = false,
			 mIs202 = false,

			 mIs500 = false,
			 mIs501 = false,
			 mIs502 = false,

			 mIs1000 = false,
			 mIs1001 = false,
			 mIs1002 = false,

			 mIs2000 = false,
			 mIs2001 = false,
			 mIs4000 = false,
			 mIs4001 = false,
			 mIs8000 = false,
			 mIs8001 = false,
			 mIs16000 = false,
			 mIs16001 = false,

			 // Upgrade mini to expert
			 mIsUpM2Ex = false,
			 // upgrade basic to expert
			 mIsUpB2Ex = false,
			 // upgrade advanced to expert
			 mIsUpA2Ex = false,

			 mIsUpM2Ei = false,
			 mIsUpB2Ei = false,
			 mIsUpA2Ei = false,

			 mIsUpEx2Ei = false,

			 mIsUpdateM = false,
			 mIsUpdateB = false,
			 mIsUpdateA = false,
			 mIsUpdateEx = false,
			 mIsUpdateEi = false;

	 /**
	  * A slot counts as free credit only while its mIs flag is true and its sh flag false.
	  * countMbInInternalDb and recoverOrderIds set the sh flags, filling the first slot of a tier
	  * before the numbered ones.
	  */
	 boolean sh200 = false,
				sh201 = false,
				sh202 = false,
				sh500 = false,
				sh501 = false,
				sh502 = false,
				sh1000 = false,
				sh1001 = false,
				sh1002 = false,
				sh2000 = false,
				sh2001 = false,
				sh4000 = false,
				sh4001 = false,
				sh8000 = false,
				sh8001 = false,
				sh16000 = false,
				sh16001 = false;

	 /**
	  * All prices start null, so code that reads them has to handle null.
	  *
	  * Each price is parsed by priceStringToValueCurrency into a value and a currency.
	  * calculatePurchasedMoney parses every one of them.
	  *
	  * Prices stay null until set; getPriceUpdate picks among the five update prices by tier name.
	  */
	 String pricePro = null,
			 price200 = null,
			 price201 = null,
			 price202 = null,
			 price500 = null,
			 price501 = null,
			 price502 = null,
			 price1000 = null,
			 price1001 = null,
			 price1002 = null,
			 price2000 = null,
			 price2001 = null,
			 price4000 = null,
			 price4001 = null,
			 price8000 = null,
			 price8001 = null,
			 price16000 = null,
			 price16001 = null,
			 // mini			2 expert
			 priceUpM2Ex = null,
			 // basic		2 expert 
			 priceUpB2Ex = null,
			 // advanced 	2 expert	
			 priceUpA2Ex = null,
			 // mini			2 einstein
			 priceUpM2Ei = null,
			 // basic		2 einstein 
			 priceUpB2Ei = null,
			 // advanced 	2 einstein
			 priceUpA2Ei = null,
			 // expert 		2 einstein
			 priceUpEx2Ei = null,
			 priceUpdateM = null,
			 priceUpdateB = null,
			 priceUpdateA = null,
			 priceUpdateEx = null,
			 priceUpdateEi = null;

	 /**
	  * Boxed Integer, so compare values with equals rather than ==.
	  *
	  * Credit dialogs show only when this is above 0.
	  *
	  * Must stay non-null. sumpriceandupdate compares it with compareTo.
	  *
	  * Recomputed on every size selection from purchased MB and MB already in the internal
	  * database.
	  */
	 public Integer availableCredits=0;

	/**
	 * Holds the activity itself, captured when the instance is constructed.
	 *
	 * Dialogs and views built in popupPleaseWait use this activity as their context rather than
	 * the application context.
	 */
	private Context mCtx=this;

	 // Licence public key, split into parts
	 private final String keys[] = {"YOUR_LICENSE_KEY_PART_1","YOUR_LICENSE_KEY_PART_2","YOUR_LICENSE_KEY_PART_3","YOUR_LICENSE_KEY_PART_4","YOUR_LICENSE_KEY_PART_5","YOUR_LICENSE_KEY_PART_6"};

	 /**
	  * SKUs to query. It stays null until billing setup succeeds, and queryInventoryAsync treats
	  * null as a reason to ask for a restart.
	  */
	 private ArrayList<String> availableProducts = null;

	 /**
	  * newscheckbox is looked up only when isPackagePro is false, so each use of it checks
	  * isPackagePro first.
	  */
	 CheckBox newscheckbox,spinnerCheckBox;
	 Spinner narticleSpinner,langSpinner;

	 /**
	  * Set to 1 by the language listener and sent as the analytics action when platinum is bought.
	  */
	 int sizedefault=0;
         /**
          * Same string as SKU_500.
          *
          * Only "basic" and "advanced" trigger the free-space fallback in the language listener.
          */
         String namedefault="basic";
         /**
          * Set to "name" in onCreate. In that mode the tier spinner lists tier names and the row
          * message shows MB plus the article count; "size" mode shows the article count alone.
          */
         String spinnertype=null;
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
	   // Runs when the inventory query ends. For every queried SKU it sets the owned flag and the
	   // display price, using the not-available text when the store returns no details. It then
	   // folds upgrades into the expert and Einstein slots, applies recovered SKUs, builds the
	   // update and upgrade cards, unlocks pro, computes credits and finally enables the purchase
	   // UI through updateUi.
	   @Override
	   public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
	   {
	      // Is it a failure?
	      if (result.isFailure()) {
	    	 Log.e("PurchaseActivity", "Query Inventory Failed! " + result.getMessage());
	         trackView("Query Inventory Failed!");
	         try{	        		
	     	   if (waitdialog.isShowing()) waitdialog.dismiss();
	         } catch (Exception e){
	        	 e.printStackTrace();
	         }
	         // A failed result does not return. The inventory check below still runs, and a null
	         // inventory requests the restart dialog again.
	         popupAskUserToRestart();
	      }
	
	      if (inventory != null)
	      {
	    	  // Is user pro?
	    	  SkuDetails sd;
	    	  // For a pro package platinum is not queried, so its flag and price are left
	    	  // untouched.
	    	  if (!isPackagePro()){
		    	  mIsPremium = (inventory.getPurchase("platinum") != null);
		    	  sd = inventory.getSkuDetails("platinum");
		    	  if (mIsPremium) {
		    		  // Stores unlock level 2 unless the stored level is already 1.
		    		  if (detectunlock() != 1) unlockApp(2);
		    		  pricePro = sd.getPrice();
		    		  String[] tmp = priceStringToValueCurrency(pricePro);
		    		  pricePro = tmp[1] + "0";
		    	  }
		    	  pricePro = sd.getPrice();
		    	  Log.d("PurchaseActivity", "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));
		    	  // get_pro_price belongs to the non-pro layout, which is the only one this branch
		    	  // runs with.
		    	  TextView tv = (TextView)findViewById(R.id.get_pro_price);
		    	  tv.setText(pricePro);
	    	  }
	    	  
	    	  // Shown instead of a price for any SKU without store details, so later price parsing
	    	  // may meet text with no digits and yield an empty number.
	    	  String NA = getResources().getString(R.string.offline_not_available);
	    	  
	    	  // Each block sets one slot's owned flag from getPurchase and its price from
	    	  // getSkuDetails. A SKU can be owned while its details are missing.
	    	  mIs200 = (inventory.getPurchase("mini") != null);
	    	  sd = inventory.getSkuDetails("mini");
	    	  price200 = (sd != null) ? sd.getPrice() : NA;

	    	  mIs201 = (inventory.getPurchase("mini1") != null);
	    	  sd = inventory.getSkuDetails("mini1");
	    	  price201 = (sd != null) ? sd.getPrice() : NA;

	    	  mIs202 = (inventory.getPurchase("mini2") != null);
	    	  sd = inventory.getSkuDetails("mini2");
	    	  price202 = (sd != null) ? sd.getPrice() : NA;

	    	  mIs500 = (inventory.getPurchase("basic") != null);
	    	  sd = inventory.getSkuDetails("basic");
	    	  price500 = (sd != null) ? sd.getPrice() : NA;

	    	  mIs501 = (inventory.getPurchase("basic1") != null);
	    	  sd = inventory.getSkuDetails("basic1");
	    	  price501 = (sd != null) ? sd.getPrice() : NA;

	    	  mIs502 = (inventory.getPurchase("basic2") != null);
	    	  sd = inventory.getSkuDetails("basic2");
	    	  price502 = (sd != null) ? sd.getPrice() : NA;

	    	  mIs1000 = (inventory.getPurchase("advanced") != null);
	    	  sd = inventory.getSkuDetails("advanced");
	    	  price1000 = (sd != null) ? sd.getPrice() : NA;

	    	  mIs1001 = (inventory.getPurchase("advanced1") != null);
	    	  sd = inventory.getSkuDetails("advanced1");
	    	  price1001 = (sd != null) ? sd.getPrice() : NA;

	    	  mIs1002 = (inventory.getPurchase("advanced2") != null);
	    	  sd = inventory.getSkuDetails("advanced2");
	    	  price1002 = (sd != null) ? sd.getPrice() : NA;

	    	  mIs2000 = (inventory.getPurchase("expert") != null);
	    	  sd = inventory.getSkuDetails("expert");
	    	  price2000 = (sd != null) ? sd.getPrice() : NA;

	    	  mIs2001 = (inventory.getPurchase("expert1") != null);
	    	  sd = inventory.getSkuDetails("expert1");
	    	  price2001 = (sd != null) ? sd.getPrice() : NA;

	    	  mIs4000 = (inventory.getPurchase("einstein") != null);
	    	  sd = inventory.getSkuDetails("einstein");
	    	  price4000 = (sd != null) ? sd.getPrice() : NA;

	    	  mIs4001 = (inventory.getPurchase("einstein1") != null);
	    	  sd = inventory.getSkuDetails("einstein1");
	    	  price4001 = (sd != null) ? sd.getPrice() : NA;

	    	  mIs8000 = (inventory.getPurchase("xl") != null);
	    	  sd = inventory.getSkuDetails("xl");
	    	  price8000 = (sd != null) ? sd.getPrice() : NA;

	    	  // Only the first xl and xxl slots are read, so mIs8001, mIs16001 and their prices
	    	  // keep their initial values.
	    	  mIs16000 = (inventory.getPurchase("xxl") != null);
	    	  sd = inventory.getSkuDetails("xxl");
	    	  price16000 = (sd != null) ? sd.getPrice() : NA;
	    	  
	    	  
	    	  //UpM2Ex
	    	  mIsUpM2Ex = (inventory.getPurchase(SKU_UPGRADE_MINI_TO_EXPERT) != null);
	    	  if (inventory.getSkuDetails(SKU_UPGRADE_MINI_TO_EXPERT) != null){
	    		  priceUpM2Ex = inventory.getSkuDetails(SKU_UPGRADE_MINI_TO_EXPERT).getPrice();
	    	  }else priceUpM2Ex = NA;
	    	  //UpB2Ex
	    	  mIsUpB2Ex = (inventory.getPurchase(SKU_UPGRADE_BASIC_TO_EXPERT) != null);
	    	  if (inventory.getSkuDetails(SKU_UPGRADE_BASIC_TO_EXPERT) != null){
	    		  priceUpB2Ex = inventory.getSkuDetails(SKU_UPGRADE_BASIC_TO_EXPERT).getPrice();
	    	  } else priceUpB2Ex = NA;
	    	  //UpA2Ex
	    	  mIsUpA2Ex = (inventory.getPurchase(SKU_UPGRADE_ADVANCED_TO_EXPERT) != null);
	    	  if (inventory.getSkuDetails(SKU_UPGRADE_ADVANCED_TO_EXPERT) != null){
	    		  priceUpA2Ex = inventory.getSkuDetails(SKU_UPGRADE_ADVANCED_TO_EXPERT).getPrice();
	    	  } else priceUpA2Ex = NA;
	    	  //check if upgrades activate changes to 2000
	    	  boolean upTo2000 = (mIsUpM2Ex || mIsUpB2Ex || mIsUpA2Ex);
	    	  //overwrite existing
	    	  if (upTo2000){
	    		  // Any upgrade to expert counts as owning one expert slot: the first slot if it
	    		  // is free, otherwise the second. Example: owning expert and a basic-to-expert
	    		  // upgrade makes mIs2000 and mIs2001 both true, so 4000 MB of expert is counted.
	    		  if (mIs2000) {
		    		  if (!mIs2001) mIs2001 = upTo2000;
	    		  } else mIs2000 = upTo2000;
	    	  }
	    	  
	    	  //UpM2Ei
	    	  mIsUpM2Ei = (inventory.getPurchase(SKU_UPGRADE_MINI_TO_EINSTEIN) != null);
	    	  if (inventory.getSkuDetails(SKU_UPGRADE_MINI_TO_EINSTEIN) != null){
	    		  priceUpM2Ei = inventory.getSkuDetails(SKU_UPGRADE_MINI_TO_EINSTEIN).getPrice();
	    	  }else priceUpM2Ei = NA;
	    	  //UpB2Ei
	    	  mIsUpB2Ei = (inventory.getPurchase(SKU_UPGRADE_BASIC_TO_EINSTEIN) != null);
	    	  if (inventory.getSkuDetails(SKU_UPGRADE_BASIC_TO_EINSTEIN) != null){
	    		  priceUpB2Ei = inventory.getSkuDetails(SKU_UPGRADE_BASIC_TO_EINSTEIN).getPrice();
	    	  } else priceUpB2Ei = NA;
	    	  //UpA2Ei
	    	  mIsUpA2Ei = (inventory.getPurchase(SKU_UPGRADE_ADVANCED_TO_EINSTEIN) != null);
	    	  if (inventory.getSkuDetails(SKU_UPGRADE_ADVANCED_TO_EINSTEIN) != null){
	    		  priceUpA2Ei = inventory.getSkuDetails(SKU_UPGRADE_ADVANCED_TO_EINSTEIN).getPrice();
	    	  } else priceUpA2Ei = NA;
	    	  //UpEx2Ei
	    	  mIsUpEx2Ei = (inventory.getPurchase(SKU_UPGRADE_EXPERT_TO_EINSTEIN) != null);
	    	  if (inventory.getSkuDetails(SKU_UPGRADE_EXPERT_TO_EINSTEIN) != null){
	    		  priceUpEx2Ei = inventory.getSkuDetails(SKU_UPGRADE_EXPERT_TO_EINSTEIN).getPrice();
	    	  } else priceUpEx2Ei = NA;

	    	  //check if upgrades activate changes to 4000
	    	  boolean upTo4000 = (mIsUpM2Ei || mIsUpB2Ei || mIsUpA2Ei || mIsUpEx2Ei);
	    	  //overwrite existing
	    	  if (upTo4000){
	    		  // The same rule for Einstein: any upgrade to Einstein fills the first free of
	    		  // the two Einstein slots.
	    		  if (mIs4000) {
		    		  if (!mIs4001) mIs4001 = upTo4000;
	    		  } else mIs4000 = upTo4000;
	    	  }
	    	  
	    	  
	    	  //updates
	    	  mIsUpdateM = (inventory.getPurchase("update_mini") != null);
	    	  if (inventory.getSkuDetails("update_mini") != null){
	    		  priceUpdateM = inventory.getSkuDetails("update_mini").getPrice();
	    	  } else priceUpdateM = NA;
	    	  mIsUpdateB = (inventory.getPurchase("update_basic") != null);
	    	  if (inventory.getSkuDetails("update_basic") != null){
	    		  priceUpdateB = inventory.getSkuDetails("update_basic").getPrice();
	    	  } else priceUpdateB = NA;
	    	  mIsUpdateA = (inventory.getPurchase("update_advanced") != null);
	    	  if (inventory.getSkuDetails("update_advanced") != null){
	    		  priceUpdateA = inventory.getSkuDetails("update_advanced").getPrice();
	    	  } else priceUpdateA = NA;
	    	  mIsUpdateEx = (inventory.getPurchase("update_expert") != null);
	    	  if (inventory.getSkuDetails("update_expert") != null){
	    		  priceUpdateEx = inventory.getSkuDetails("update_expert").getPrice();
	    	  } else priceUpdateEx = NA;
	    	  mIsUpdateEi =(inventory.getPurchase("update_einstein") != null);
	    	  if (inventory.getSkuDetails("update_einstein") != null) {
	    		  priceUpdateEi = inventory.getSkuDetails("update_einstein").getPrice();
	    	  } else priceUpdateEi = NA;
	    	  // Only an owned expert update is kept for consumption after its download starts.
	    	  if (mIsUpdateEx) updatePurchase = inventory.getPurchase("update_expert");
	    	  
	    	  // recoverOrderIds must run after the store flags are set, because it only turns
	    	  // flags on. createUiForUpdatesOrUpgrades then reads the final upgrade flags to
	    	  // decide what to offer.
	    	  recoverOrderIds();
	    	  createUiForUpdatesOrUpgrades();

	    	  //any purchased pack or the pro package makes the user pro
	    	  if (isPackagePro()) mIsPremium = true;
	    	  // Platinum, any first-slot pack or any upgrade makes the user pro, and the pro price
	    	  // becomes the currency followed by " 0". Example: "€2.99" parses to value "2.99" and
	    	  // currency "€", giving "€ 0".
	    	  if (mIsPremium || mIs200 || mIs500 || mIs1000 || mIs2000 || mIs4000 || upTo2000 || upTo4000) {
	    		  String[] tmp = priceStringToValueCurrency(pricePro);
	    		  pricePro = tmp[1] + " 0";
	    		  mIsPro = true;
	    	  }
	    	  //unlock PRO unless already unlocked
	    	  if (mIsPro){
	    		  // Unlock level 1 is written only when no level is stored yet or the stored level
	    		  // is 2.
	    		  if (detectunlock() != 1) unlockApp(1);
	    	  }	    	  
	    	  //remember that offline packs were purchased
	    	  if (mIs200 || mIs500 || mIs1000 || mIs2000 || mIs4000 || upTo2000 || upTo4000){
	    			SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    			SharedPreferences.Editor editor = sp.edit();
	    			editor.putInt("hasoffline",1);
	    			editor.commit();		    		  
	    	  }
	    	  
	    	  //quantities of downloads
	    	  Integer GooglePlayMb = calculatePurchasedMb(mIs200, mIs201, mIs202, mIs500, mIs501, mIs502, mIs1000, mIs1001, mIs2000, mIs2001, mIs4000, mIs4001, mIs8000, mIs16000);
	    	  Integer InternalMb = countMbInInternalDb();
	    	  availableCredits = calculateRoundedUpCredits(GooglePlayMb, InternalMb);
	    	  
	    	  // Fewer installed MB than purchased means unused purchases. It first tries to
	    	  // register again wikis whose files are still on storage, and only when none can be
	    	  // registered does it show the credit dialog.
	    	  if (InternalMb.compareTo(GooglePlayMb) != 0){
	    		  if (InternalMb.compareTo(GooglePlayMb) < 0){
	    			  if (canWeRecoverLocalDownloadedWikis(GooglePlayMb)) {
	    		    	  popupWeRecoveredLocalDownloadedWikis();
	    			  }else{
	    				  //display Credits
		    		      popupYouHaveCredits();
	    			  }
	    		  } else {
	    			  // More installed than purchased keeps the credits at 0 from
	    			  // calculateRoundedUpCredits and is only reported to analytics.
	    			  trackView("User internal DB larger than expected!");
	    		  }
	    		  updateUi();
      	          Log.d("PurchaseActivity", "Initial inventory query finished; enabling main UI.");	    		  
	    		  
	    	  } else {
	    		  //nothing downloaded internally yet
	    		  if (InternalMb == 0){
	    			  updateUi();
	    		  } else {
	    			  //credits from purchased upgrades
		    		  Integer maxDownloads = calculatePurchasedUpgrades();
		    		  if (InternalMb.compareTo(maxDownloads) <= 0) 
		    			  availableCredits = calculateRoundedUpCredits(maxDownloads, InternalMb);
		    		  updateUi();
	    		  }
	    	  }  
	      } else {
	    	  popupAskUserToRestart();
	      }
	   }
	};
	
	/**
	 * Receives every purchase result from the billing helper. Platinum stores unlock level 2 and
	 * finishes. A pack stores level 1 and hasoffline and then asks to start downloading the
	 * current shopping list. An update or upgrade rebuilds the shopping list with one catalogue
	 * entry, marks the installed wiki's row as downloading, deletes the old file and then asks to
	 * start the download.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result,
				Purchase purchase) {
			
			// Shown for every result, successful or not.
			Toast.makeText(mCtx,"Purchase Finished", Toast.LENGTH_LONG).show();
			String byeString;
			if (  result.isSuccess()){
				Log.w("PurchaseActivity","Purchase SUCCESS");
				byeString="Upgraded to Pro";
				anyPurchaseDone=true;
			} else {
				// handle error
				Log.w("PurchaseActivity","Purchase FAIL");
				byeString="Upgrade to Pro Failed!!!";
				trackView("Purchase Failed "+result.getResponse()); 
				anyPurchaseDone=false;
				
			}
			// A failure ends here. Only platinum uses byeString.
			if (result.isFailure()) {
				Log.d("PurchaseActivity", "Error purchasing: " + result);
				anyPurchaseDone=false;
				return;
			} else {
				anyPurchaseDone=true;
				Log.w("PurchaseActivity","Purchaseed SKU "+ purchase.getSku() +"wanted platinum");
				// Platinum is compared as a literal, and the payload check guards both the unlock
				// and the finish.
				if (purchase.getSku().equals("platinum")) {
					Log.w(
							"PurchaseActivity",
							"Payload: " + purchase.getDeveloperPayload() 
									+ " developerPayload: edoTextNumber1");
					if (purchase.getDeveloperPayload().equals(
							"edoTextNumber1")) {
						String orderId = purchase.getOrderId();
						Log.w("PurchaseActivity", orderId);
						int resultCodeFull = 
								2;
						// Level 2 marks the platinum purchase. Packs, updates and upgrades store
						// level 1 through the same unlockApp call.
						unlockApp(resultCodeFull);
						trackEvent("purchase",String.valueOf(sizedefault), "pro", (long) 0);
						finishWithAToast(byeString);
					
						
						
					}
				} else if (purchase.getSku().equals("mini") || purchase.getSku().equals("mini1") || purchase.getSku().equals("mini2") 
						|| purchase.getSku().equals("basic") || purchase.getSku().equals("basic1") || purchase.getSku().equals("basic2")
						|| purchase.getSku().equals("advanced") || purchase.getSku().equals("advanced1")|| purchase.getSku().equals("advanced2")
						|| purchase.getSku().equals("expert") || purchase.getSku().equals("expert1")|| purchase.getSku().equals("einstein")
						|| purchase.getSku().equals("einstein1")|| purchase.getSku().equals("xl")|| purchase.getSku().equals("xl1")
						|| purchase.getSku().equals("xxl")|| purchase.getSku().equals("xxl1") )  {
					/*
					 * Developer payload is a string you
					 * can send with each getBuyIntent call
					 * to verify that the response was not
					 * compromised. 
					 */
					Log.w(
							"PurchaseActivity",
							"Payload: " + purchase.getDeveloperPayload() 
									+ " developerPayload: edoTextNumber1");
					// Pack purchases leave the shopping list as it was when the purchase was
					// launched, so the download prompt downloads what the spinner rows had chosen.
					if (purchase.getDeveloperPayload().equals(
							"edoTextNumber1")) {
						//premium purchased
						String orderId = purchase.getOrderId();
						Log.w("PurchaseActivity", orderId);
						int resultCode2 = 1;

						
						unlockApp(resultCode2);
						
						SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor prefsEditor = myPrefs.edit();
						prefsEditor.putInt("hasoffline",1);
						prefsEditor.commit();
						
						// The download starts only when the user confirms, from popupPleaseWait,
						// so shoppingList must still hold the bought wikis at that moment.
						popupPleaseWait();
						// The three branches differ only in the analytics action: purchases made
						// from either dialog are labelled as coming from the upgrade dialog.
						if (fromBuyLargerDialog){
							trackEvent("purchase spinner "+spinnertype,"From Upgrade Dialog",purchase.getSku(),(long) 0);
						}else if(fromBuyProDialog){
							trackEvent("purchase spinner "+spinnertype,"From Upgrade Dialog",purchase.getSku(),(long) 0);
						}
						else{
							trackEvent("purchase spinner "+spinnertype,purchase.getSku(),purchase.getSku(),(long) 0);
						}
						
						
					}
					
				}else if (purchase.getSku().equals("update_mini") || purchase.getSku().equals("update_basic")
					|| purchase.getSku().equals("update_advanced")|| purchase.getSku().equals("update_expert")
					|| purchase.getSku().equals("update_einstein")
					) {
					/*
					 * Developer payload is a string you
					 * can send with each getBuyIntent call
					 * to verify that the response was not
					 * compromised. 
					 */
					if (purchase.getDeveloperPayload().equals(
							"edoTextNumber1")) {
						//an update has been purchased
						
						String orderId = purchase.getOrderId();
						Log.w("PurchaseActivity", orderId);
						int resultCode2 = 1;
						

						
						unlockApp(resultCode2);
						
						//Storing hasOffline in shared preferences.
						SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor prefsEditor = myPrefs.edit();
						prefsEditor.putInt("hasoffline",1);
						prefsEditor.commit();
					
						//clear the shopping list
						if(shoppingList!=null){
							// An update replaces whatever the spinner rows had selected; the list
							// is emptied so it will hold only the wiki being updated.
							shoppingList.clear();
						}
						// A fresh handler is created. Below API 11 it must be opened explicitly,
						// as everywhere else in this class.
						internalDb = new WikiInternalDbHandler(getApplicationContext());
						if (Build.VERSION.SDK_INT<11){
							//in android below honeycomb we need to open the database here
							internalDb.open();
						}
						
					}
						
					//find the db with this lang and update it
					Cursor cAll = internalDb.fetchPurchaseDbByLang(updateLang);
					// Scans the catalogue rows for the update language and stops at the first row
					// whose name equals the selected tier.
					if(cAll!=null){
						if (cAll.moveToFirst()) {
							do {
								String uname = cAll.getString(cAll
										.getColumnIndexOrThrow("name"));
								if(uname.equals(updateName)){
									cAll.getInt(cAll
											.getColumnIndexOrThrow("size"));
									String numart = cAll.getString(cAll
											.getColumnIndexOrThrow("narticles"));
									int version = cAll.getInt(cAll
											.getColumnIndexOrThrow("version"));
									// The entry keeps the old tier's size: an update downloads the
									// same tier again at the catalogue's version.
									int oldS=dbNameToOldSize(uname);
									
									wikiItem up = new wikiItem(oldS, updateLang, numart ,  version,updateName);
									shoppingList.add(up);
									// the installed wiki's row in handledbtable, not the catalogue row's _id
									Cursor installed = internalDb.fetchWikiDbByLangAndSize(updateLang, oldS);
									int rowId = installed.getInt(installed.getColumnIndexOrThrow("_id"));
									// Marks the installed wiki's row as downloading and stores the
									// catalogue version in it.
									internalDb.updateWikiDb(
											 rowId,
											 updateLang,
											 oldS,
											 -1,
											 WikiInternalDbHandler.DB_DOWNLOADING,
											 version,
											0);

									break;
								}
							} while (cAll.moveToNext());
						}
						
					}
					
					// Exactly one entry is added, because the loop breaks after the first match.
					// Only then is the old file deleted and the download prompt shown; with no
					// matching catalogue row nothing starts.
					if(shoppingList.size()==1){
						deleteFileBeforeUpdateUpgrade(shoppingList.get(0));
						popupPleaseWait();
					}
					
				} else if(purchase.getSku().equals(SKU_UPGRADE_MINI_TO_EXPERT)||
						purchase.getSku().equals(SKU_UPGRADE_MINI_TO_EINSTEIN)||
						purchase.getSku().equals(SKU_UPGRADE_BASIC_TO_EXPERT)||
						purchase.getSku().equals(SKU_UPGRADE_BASIC_TO_EINSTEIN)||
						purchase.getSku().equals(SKU_UPGRADE_ADVANCED_TO_EXPERT)||
						purchase.getSku().equals(SKU_UPGRADE_ADVANCED_TO_EINSTEIN)||
						purchase.getSku().equals(SKU_UPGRADE_EXPERT_TO_EINSTEIN)
						) {
					/*
					 * Developer payload is a string you
					 * can send with each getBuyIntent call
					 * to verify that the response was not
					 * compromised. 
					 */
					if (purchase.getDeveloperPayload().equals(
							"edoTextNumber1")) {
						//upgraded purchased
						String orderId = purchase.getOrderId();
						Log.w("PurchaseActivity", orderId);
						int resultCodeUpgrade = 1;

						
						unlockApp(resultCodeUpgrade);
						
						SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor prefsEditor = myPrefs.edit();
						prefsEditor.putInt("hasoffline",1);
						prefsEditor.commit();
						
						
						//clear the shopping list
						if(shoppingList!=null){
							shoppingList.clear();
						}
						internalDb = new WikiInternalDbHandler(getApplicationContext());
						if (Build.VERSION.SDK_INT<11){
							//in android below honeycomb we need to open the database here
							internalDb.open();
						}
						
					}
					
					//update the database item from upgrade to download
					Cursor cForUpgrade = internalDb.fetchPurchaseDbByLang(upgradeFromLang);
					
					
					// For an upgrade, the catalogue row of the target tier in the source wiki's
					// language supplies the version and the article count.
					if (cForUpgrade != null && cForUpgrade.moveToFirst()){
						do{
							String uname = cForUpgrade.getString(cForUpgrade
									.getColumnIndexOrThrow("name"));
							if(uname.equals(upgradeToName)){
								// dbNameToOldSize maps the target tier name to MB; names outside
								// the five tiers fall back to 200.
								int s = dbNameToOldSize(uname);
								String numart = cForUpgrade.getString(cForUpgrade
										.getColumnIndexOrThrow("narticles"));
								int version = cForUpgrade.getInt(cForUpgrade
										.getColumnIndexOrThrow("version"));
								
								wikiItem up = new wikiItem(s, upgradeFromLang, numart ,  version,upgradeToName);
								shoppingList.add(up);
								// the installed (smaller) wiki's row in handledbtable becomes the larger
								// one, not the row numbered like the catalogue entry
								Cursor installed = internalDb.fetchWikiDbByLangAndSize(upgradeFromLang,
										getSizeFromDbName(upgradeFromName));
								int rowId = installed.getInt(installed.getColumnIndexOrThrow("_id"));
								installed.close();
								// The installed row keeps its id but takes the target tier's size,
								// so later lookups by size find the larger wiki.
								internalDb.updateWikiDb(
										 rowId,
										 upgradeFromLang,
										 getSizeFromDbName(upgradeToName),
										 -1,
										 WikiInternalDbHandler.DB_DOWNLOADING,
										 version,
										0);
															
								
								break;
							}
						}while (cForUpgrade.moveToNext());
					}
					
					// The item passed to deleteFileBeforeUpdateUpgrade carries only the source
					// tier name and language, which are all it reads to build the file name.
					if(shoppingList.size()==1){
						Log.w("PurchaseActivity",shoppingList.get(0).getDbName()+" "+shoppingList.get(0).getLanguage());
						// the larger wiki replaces the smaller: the smaller one's file goes
						deleteFileBeforeUpdateUpgrade(new wikiItem(getSizeFromDbName(upgradeFromName),
								upgradeFromLang, null, null, upgradeFromName));
						popupPleaseWait();
					}
				}
			}
		}
	};

    private boolean updateUiCreated = false;      // Set once the update UI has been built
	private boolean upgradeUiCreated=false;
	private boolean upgradeOffered = false;   // the upgrade card lists at least one wiki to upgrade

	/**
	 * Sets up the screen and starts the two chains that must both finish before the inventory
	 * query: the wrap fetch and the billing setup. While shouldRecoverPurchases is still true in
	 * preferences, neither chain runs. The local-file recovery task runs instead and ends the
	 * activity with its own result.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			if (waitdialog == null) {
				// Cancelable wait dialog, dismissed by updateUi or by any failure path.
				waitdialog=ProgressDialog.show(this, "", "Loading", true,true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Below API 11 the handler must be opened explicitly; every later place that creates
		// internalDb repeats this check.
		internalDb= new WikiInternalDbHandler(getApplicationContext());
		if(Build.VERSION.SDK_INT < 11) { // if we have gingerbread
			internalDb.open();
		}
		
		// this decide if we try to recover or not
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PurchaseActivity_simple2.this);
		// Defaults to true, so a first launch always takes the recovery path.
		// RecoverLocalWikiFilesAsynk stores false when it ends.
		boolean shouldRecoverPurchases=sp.getBoolean("shouldRecoverPurchases", true);
		boolean oldapps=true;

		// Every branch here is empty and oldapps stays true, so only the stored preference decides
		// whether to recover.
		if(appInstalledOrNot("uk.co.wikiapps.wikipro")) {}
		else if(appInstalledOrNot("uk.co.exelentia.wikipedia")) {}
		else if(appInstalledOrNot("uk.co.wikiapps.wikiprospecial")) {}
		else {}
		
		shouldRecoverPurchases=shouldRecoverPurchases && oldapps;
		
		if(logs)
			Log.d("PurchaseActivity","shouldRecoverPurchases "+(shouldRecoverPurchases ? "true" : "false"));

		if(!shouldRecoverPurchases){
			String url="http://3gen.wikiapp.example/purchase_wrap.txt";
			if(logs)
				Log.d("PurchaseActivity","launch async query "+url);
			// The response reaches AsyncQuery.onPostExecute, which hands the SQL text on to
			// updatewikidb.
			async=(AsyncQuery)new AsyncQuery().execute(url);
		}
		
		// prepare list which keeps track of downloading wiki
		shoppingList = new ArrayList<wikiItem>(); // keeps track of what was ordered as wiki
		// keeps a copy of the last shoppingList.
		shoppinglistcopy = new ArrayList<wikiItem>();
		// Containers for up to three language rows. Each new row removes the head of this list, so
		// at most three rows can be created.
		spinnerRows= new ArrayList<Integer>();
		spinnerRows.add(R.id.offline_section_1);
		spinnerRows.add(R.id.offline_section_2);
		spinnerRows.add(R.id.offline_section_3);
		getIntent().getExtras();
		
		// isPackagePro returns false, so the non-pro layout is the one loaded.
		if(isPackagePro()) {
			setContentView(R.layout.offline_simple_purchase2_pro);
		} else {
			setContentView(R.layout.offline_simple_purchase2);
		}
		
		// The buy button stays hidden and disabled until updateUi runs after the inventory has
		// been evaluated.
		Button buy = (Button) findViewById(R.id.purchase_buy_pro_noads_button);
		
		buy.setEnabled(false);
		buy.setVisibility(View.INVISIBLE);
		
		this.spinnertype="name";
		
		TextView barprice=(TextView) findViewById(R.id.bar_price);
		barprice.setText("0");

		if (!isPackagePro()) {
			newscheckbox=(CheckBox) findViewById(R.id.get_news_checkbox1);
			// While the shopping list has wikis the news checkbox cannot be unticked. With an
			// empty list it cannot be ticked, and a toast asks for a wiki.
			newscheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				public void onCheckedChanged(
						CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked) {
						if(shoppingList.size()>0) {
							buttonView.setChecked(true);
						}	else {
							Toast.makeText(mCtx, "Please select one wiki", Toast.LENGTH_SHORT).show();
						}
					} else {
						if(shoppingList.size()>0) {
							buttonView.setChecked(true);
							Toast.makeText(mCtx, "Newspapers are included!", Toast.LENGTH_SHORT).show();
						} else {
							buttonView.setChecked(false);
						}
					}		
				}});
		}
		
		if(!shouldRecoverPurchases) { // we can start iabsetup
			// compute your public key and store it in base64EncodedPublicKey
			StringBuilder sb=new StringBuilder();
			// The public key is the key parts joined in array order.
			for(int i=0;i<keys.length;i++)
				sb.append(keys[i]);
			String base64EncodedPublicKey = sb.toString();
			// Create the helper, passing it our context and the public key to verify signatures with
			mHelper = new IabHelper(PurchaseActivity_simple2.this, base64EncodedPublicKey);
	
			// enable debug logging (for a production application, you should set this to false).
			mHelper.enableDebugLogging(true);
			// The callback calls queryInventoryAsync either way. On success the query launches
			// only if the wrap has also loaded; on failure the restart dialog is shown.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result)
				{
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						isIabSetupFailed=true;
						Log.d("PurchaseActivity", "Problem setting up In-app Billing: " + result);
					} else {
						Log.d("PurchaseActivity", "Hooray, IAB is fully set up!: " + result);
						// The SKU list is built only on success. It holds every slot constant
						// except xl1 and xxl1, all updates and upgrades, and platinum for non-pro
						// packages.
						availableProducts = new ArrayList<String>();
						availableProducts.add("mini");
						availableProducts.add("mini1");
						availableProducts.add("mini2");
						availableProducts.add("basic");
						availableProducts.add("basic1");
						availableProducts.add("basic2");
						availableProducts.add("advanced");
						availableProducts.add("advanced1");
						availableProducts.add("advanced2");
						availableProducts.add("expert");
						availableProducts.add("expert1");
						availableProducts.add("einstein");
						availableProducts.add("einstein1");
						availableProducts.add("xl");
						availableProducts.add("xxl");
						
						availableProducts.add("update_mini");
						availableProducts.add("update_basic");
						availableProducts.add("update_advanced");
						availableProducts.add("update_expert");
						availableProducts.add("update_einstein");
						
						availableProducts.add(SKU_UPGRADE_MINI_TO_EXPERT);
						availableProducts.add(SKU_UPGRADE_MINI_TO_EINSTEIN);
						availableProducts.add(SKU_UPGRADE_BASIC_TO_EXPERT);
						availableProducts.add(SKU_UPGRADE_BASIC_TO_EINSTEIN);
						availableProducts.add(SKU_UPGRADE_ADVANCED_TO_EXPERT);
						availableProducts.add(SKU_UPGRADE_ADVANCED_TO_EINSTEIN);
						availableProducts.add(SKU_UPGRADE_EXPERT_TO_EINSTEIN);
						if(!isPackagePro())
							availableProducts.add("platinum");
						isIabSetup=true;
					}
					queryInventoryAsync();
				}
			});
	
			// The promo field cannot take focus, so a tap only opens RecoverDb.
			EditText promo=(EditText) findViewById(R.id.offline_section_promo2);
			promo.setFocusable(false);
			promo.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                launchRedeemPromoCodeOrOrderIdPriorAugust2013();
	            }
			});
		}
		
		if(!isPackagePro()) {
			CheckBox cb=(CheckBox) findViewById(R.id.get_pro_checkbox);
			// Unticking the pro checkbox is undone while the user is not premium and the list has
			// wikis, since a pack purchase also unlocks pro.
			cb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!((CheckBox)v).isChecked()) {
						if ((!mIsPremium)&&(shoppingList!=null)&&(shoppingList.size()>0))
							((CheckBox)v).setChecked(true);
					}
				}
			});
		}
		
		RelativeLayout rlforbutton=(RelativeLayout) findViewById(R.id.offline_add_section_01);
		// Adds another language row into the next free container and hides itself once all three
		// containers are used.
		final Button add4= new Button(mCtx);
		add4.setId(0x00001218);
		add4.setText(getResources().getString(R.string.offline_add_language));
		add4.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
		RelativeLayout.LayoutParams parbutton= new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,getPixelsFromDips(40));
		parbutton.setMargins(getPixelsFromDips(10), 0, 0, 0);
		parbutton.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		add4.setLayoutParams(parbutton);
		add4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (spinnerRows.size()>0) {
					int idLay=spinnerRows.get(0);
					ArrayList<String> langarray= new ArrayList<String>();
					ReadLanguageFromDb(langarray);
					PreferenceHandler ph = new PreferenceHandler(mCtx);
					String mylang=ph.getPreference(PreferenceHandler.LANGUAGE);
					// The new row preselects a language other than the user's: French for English
					// users, English for everyone else.
					if(mylang.equals("en"))
						mylang="fr";
					else
						mylang="en";
					mylang=code2language(mylang);
					createSpinnerInLayout(idLay, mylang, langarray);
					spinnerRows.remove(0);
					if (spinnerRows.size()==0)
						add4.setVisibility(View.GONE);
				}
			}
		});
		rlforbutton.addView(add4);
		trackView("open_purchase_post_gingerbread");
		
		
		// The recovery task reports through popupWeRecoveredLocalDownloadedWikis or finishes with
		// result 7.
		if(shouldRecoverPurchases) {
			_isRecovering=true;
			setResult(RECOVERED, getIntent());
			// asynktask to copy over files and data
			RecoverLocalWikiFilesAsynk asynk = (RecoverLocalWikiFilesAsynk) new RecoverLocalWikiFilesAsynk().execute();
		}
	}

	/**
	 * Runs on a background thread. For each language and tier it looks for "size_language.wiki"
	 * under WikiApp on external storage. Each file found is made the provider's database, checked
	 * for integrity, and recorded in the internal db with status OK or CORRUPT. Returns true when
	 * at least one row was inserted or updated.
	 */
	private boolean recoverLocalWikiFiles()
	{
		ArrayList<wikiItem> availableWikis=new ArrayList<wikiItem>();
		// go through list of languages
		final String[] languages = getResources().getStringArray(R.array.language_nodefault_url);
		// The language array can repeat codes; duplicates are skipped so each file is checked
		// once.
		ArrayList<String> uniqLang=new ArrayList<String>();
		for (int i=0;i<languages.length;i++)
			if(!uniqLang.contains(languages[i]))
				uniqLang.add(languages[i]);
		// go through list of sizes
		final int sizes[] = {200, 500, 1000, 2000, 4000};
		final String names[] = { "mini", "basic", "advanced", "expert", "Einstein" };
		boolean ret=false;
		WikiDBHandler wh =  new WikiDBHandler(getApplicationContext());
		for(int k=0;k<uniqLang.size();k++) {
			String language=uniqLang.get(k);
			for(int i=0;i<sizes.length;i++) {
				int size = sizes[i];
				// Locale.US keeps the digits ASCII. Example: size 500 with language "it" gives
				// "500_it.wiki".
				String filename=String.format(Locale.US, "%d_%s.wiki",size,language);
				java.io.File f=new java.io.File(Environment.getExternalStorageDirectory()+java.io.File.separator+"WikiApp", filename);
				if(f.exists()){
					if(logs) Log.d("PurchaseActivity", "Recovering " + filename);
					ContentResolver resolver=getApplicationContext().getContentResolver();
					// The provider's local instance is switched to this file before its integrity
					// is checked.
					ContentProviderClient remoteprovider=resolver.acquireContentProviderClient("uk.co.jalrolix.wikiapp.offline.dBProvider_wikinews");
					dBProvider_wikinews client=((dBProvider_wikinews) remoteprovider.getLocalContentProvider());
					client.resetDatabase(filename);
					remoteprovider.release();
					
					int version=-1;
					String status;
					if (wh==null) wh =  new WikiDBHandler(getApplicationContext());
					// A corrupt file is recorded with version -1; an intact one with the version
					// read from it.
					if (!wh.checkIntegrity()) {
						if(logs) Log.d("PurchaseActivity", "Trying to open Wiki: Wiki is CORRUPT");
						status=WikiInternalDbHandler.DB_CORRUPT;
					} else {
						version = wh.getDbVersion();
						if(logs) Log.d("PurchaseActivity", "Trying to open Wiki: Wiki is OK");
						status = WikiInternalDbHandler.DB_OK;
					}
					String dbname=names[i];
					String numart=getNumberArticlesFromLangAndName(language,dbname);
					availableWikis.add(new wikiItem(size, language, numart, version, dbname));
					
					long id;
					try {
						// check if we have it in internal db and then update or insert data
						Cursor c = internalDb.fetchWikiDbByLangAndSize(language, size);
						// An existing row for the same language and size only has its status
						// changed. Otherwise a new row is inserted with the version found.
						if(c.getCount() > 0){
							int colid = c.getInt(c.getColumnIndexOrThrow("_id"));
							ret=ret || internalDb.updateWikiDbStatus(colid, status);
						}
						else {
							id=internalDb.insertWikiDb(language, size, -1, status, version);
							ret=ret || (id != -1);
						}
					}
					catch(SQLException e){
						e.printStackTrace();
						id=internalDb.insertWikiDb(language, size, -1, status, version);
						ret=ret || (id != -1);
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * names of the states the Buy Button can have.
	 * Modes passed to setBuyButtonBehaviour, naming which purchase the buy button acts on.
	 */
	private enum BUYBUTTON{
		/**
		 * The buy button purchases the wikis chosen in the spinner rows.
		 */
		BUYNEW,
		/**
		 * The buy button purchases the update chosen in the update card.
		 */
		UPDATE,
		/**
		 * The buy button purchases the upgrade chosen in the upgrade card.
		 */
		UPGRADE
	};
	
	/**
	 * Shows the buy button and creates the first language row when a container is left and the
	 * catalogue has languages. It then wires the buy click, preselects a card and dismisses the
	 * wait dialog. Each call can add another row.
	 */
	public void updateUi() {
		Button buy=(Button) findViewById(R.id.purchase_buy_pro_noads_button);
		buy.setEnabled(true);
		buy.setVisibility(View.VISIBLE);
		TextView tv=(TextView) findViewById(R.id.bar_price);
		String text=(String) tv.getText();
		
		ArrayList<String> langarray= new ArrayList<String>();
		ReadLanguageFromDb(langarray);
		PreferenceHandler ph = new PreferenceHandler(mCtx);
		String mylang=ph.getPreference(PreferenceHandler.LANGUAGE);
		mylang=code2language(mylang);
		boolean canAdd=(spinnerRows.size()>0 ? true:false)
				& ( langarray.size()>0 ? true:false);
		
		if (canAdd) {
			createSpinnerInLayout(spinnerRows.get(0), mylang ,langarray);
			spinnerRows.remove(0);
		} else {
			try {
				if(waitdialog.isShowing()) waitdialog.dismiss();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}

		{
			// The BUYNEW listener set by setBuyButtonBehaviour is replaced by the one set just
			// below, which takes the same steps.
			setBuyButtonBehaviour(BUYBUTTON.BUYNEW);
		buy.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// check if something is in shoppinglist
				boolean	somedownload=false;
				
	        	if (shoppingList.size()>0)
	        		somedownload=true;

	        	if (enableBuyButton) {
	        		if(somedownload) {
	        			// The SKU is the slot to buy for the list's rounded total minus credits.
	        			// null means no slot fits; "null" means the credits cover everything.
	        			String sku=getSkuFromCredits(shoppingList);
	        			if (sku!=null) {
	        				Log.d("PurchaseActivity",sku);
	        				trackView("buy_pressed " + sku);
	        				if (test==1) {
	        					downloadWikis(shoppingList);
	        					unlockApp(1);
	        				} else {
	        					// Free space is checked before any purchase. With too little
	        					// space, popupNotEnoughSpaceOnDevice may offer a smaller tier.
	        					if (isThereEnoughFreeSpaceOnSD())
	        					{
	        						if (sku.equals("null")) {
	        							popupPleaseWait();
	        						} else {
	        							// Several wikis go straight to the purchase flow; a single
	        							// wiki first gets the offer of a larger tier.
	        							if (shoppingList.size()>1) {
	        								onUpgradeButtonPressed(sku);
	        								} else
	        								popupBuyLargerDBDialog(sku);
	        						}
	        					} else 
	        						popupNotEnoughSpaceOnDevice();
	        				}
	       				} else {
	        				popupItemNotAvailable();
	        				trackView("buy_pressed sku=null");
	        			}
	        		} else {
	        			// With an empty list the button buys platinum, but only while the pro
	        			// checkbox is ticked and the app is not unlocked yet.
	        			if (!isPackagePro()) {
	        				CheckBox cb= (CheckBox) findViewById(R.id.get_pro_checkbox);
	        				if(cb.isChecked()) {
	        					boolean unlock=true;
			        			if (test==1) 
			        				unlockApp(2);
			        			else {
				        			// Any stored unlock level other than 0 counts as unlocked.
				        			unlock=(detectunlock()==0) ? false:true;
			        			if (!mIsPro)
					        			if (!unlock)
					        				onUpgradeButtonPressed("platinum");
					        			else {
					        				userAlreadyPro();
					        			}
			        			else
			        				userAlreadyPro();
		        				trackView("buy_pressed platinum");
			        			}
	        				}
	        			}
					}
				} else {
					// enableBuyButton is false when sumpriceandupdate found that the list and the
					// credits do not match.
					popupDownloadRightAmount();
				}

			}


		});
}
		/// select language to be installed
		preselectPurchase();
		try {
			if(waitdialog.isShowing()) waitdialog.dismiss();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the buy button's text and click listener for the mode. The UPDATE and UPGRADE listeners
	 * read the selection fields at click time, so a spinner choice made after this call is what
	 * gets bought.
	 */
	private void setBuyButtonBehaviour(BUYBUTTON buynew) {
		
		Button buy = (Button) findViewById(R.id.purchase_buy_pro_noads_button);
		
		if(buynew==BUYBUTTON.BUYNEW) {
		
			buy.setText(getResources().getString(R.string.offline_buy_button));
			buy.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					boolean somedownload=false;
					if (shoppingList.size()>0) { somedownload=true; }
					if (enableBuyButton) {
						if (somedownload) {
							
							String sku=getSkuFromCredits(shoppingList);
							
							if (sku!=null) {						
								Log.d("PurchaseActivity",sku);
								trackView("buy_pressed "+sku);
								if (test==1) {
									downloadWikis(shoppingList);	
									unlockApp(1);
								}
								else {
									if (isThereEnoughFreeSpaceOnSD()) {
										// "null" means the credits pay for the whole list, so the
										// download prompt opens without any purchase.
										if (sku.equals("null")) {
											popupPleaseWait();
										}
										else
										if (shoppingList.size()>1) onUpgradeButtonPressed(sku);
										else popupBuyLargerDBDialog(sku);
									}
									else {
										popupNotEnoughSpaceOnDevice();
									}									
								}
							}
							else {
								popupItemNotAvailable();
								trackView("buy_pressed sku=null");
							}
							
							
						}
						else
						if (!isPackagePro()){
							CheckBox cb = (CheckBox)findViewById(R.id.get_pro_checkbox);
							if (cb.isChecked()) {
								if (test==1) unlockApp(2);
								else {
									// Platinum is offered only when the user is neither pro from
									// the inventory nor unlocked in preferences.
									boolean unlock=false;
									if (!(detectunlock()==0)) unlock=true;
									
									if (mIsPro==false) {
										if (unlock==false) {
											onUpgradeButtonPressed("platinum");
										}
										else {
											userAlreadyPro();
										}
									}
									else {
										userAlreadyPro();
									}
									
									trackView("buy_pressed platinum");	
								}						
							}	
						}
					}
					else {
						popupDownloadRightAmount();
					}
					
				}
			});

		}
		else
		if (buynew==BUYBUTTON.UPDATE) {			
			Log.w("PurchaseActivity","Should read update"+getResources().getString(R.string.offline_buy_button_update));
			buy.setText(getResources().getString(R.string.offline_buy_button_update));	
			buy.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {			

					// The SKU comes from the tier name of the wiki chosen in the update spinner.
					String sku = getUpdateSku(updateLang, updateName);					
					onUpgradeButtonPressed(sku);
				}
			});			
		}
		else
		if (buynew==BUYBUTTON.UPGRADE) {			
			Log.w("PurchaseActivity","Should read upgrade"+getResources().getString(R.string.offline_buy_button_upgrade));
			buy.setText(getResources().getString(R.string.offline_buy_button_upgrade));	
			buy.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {			

					// The SKU comes from the chosen source tier and target tier.
					String sku = getUpgradeSku(upgradeFromLang, upgradeFromName, upgradeToName);					
					onUpgradeButtonPressed(sku);
				}
			});	
		}
		
		
		buy.invalidate();
	}
	
	/**
	 * Shown when a download starts. OK finishes the activity with RESULT_OK.
	 */
	private void popupYouMustCloseApp() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setMessage(getResources().getString(R.string.offline_youmustclose));
		ab.setTitle(getResources().getString(R.string.offline_warning));
		ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				setResult(RESULT_OK, getIntent());
				finish();
			}
		});
		ab.create().show();        
	}
	
	/**
	 * Explains a mismatch between the list and the credits. It shows the price of the slot the
	 * credit is worth, then the price of the list without credits. The dialog appears only when
	 * credits are above 0.
	 */
	private void popupDownloadRightAmount() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		
		String msg = getResources().getString(R.string.offline_download_right_amount_credit);
		String avSku = calculateAvailableCredits(availableCredits);
		msg += getPriceFromSku(avSku)+"\n";
		
		//get SKU
		String skuNoCredits=getSkuFromCredits(shoppingList, false);
		
		String priceNoCredits = getPriceFromSku(skuNoCredits);
		
		msg+=getResources().getString(R.string.offline_download_right_amount_actual)+priceNoCredits+"\n";
		
		msg += getResources().getString(R.string.offline_download_right_amount_end);
		
		ab.setMessage(msg);
		ab.setTitle(getResources().getString(R.string.offline_warning));
		ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();				
			}
		});
		if (availableCredits.compareTo(0)>0) ab.create().show();
	}
	
	/**
	 * Tells the user what the current credit is worth, priced as the matching slot; shown only
	 * when credits are above 0.
	 */
	private void popupYouHaveCredits() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		String avSku = calculateAvailableCredits(availableCredits);
		String msg = String.format(Locale.US, getResources().getString(R.string.offline_available_credits), getPriceFromSku(avSku));
		ab.setMessage(msg);
		ab.setTitle(getResources().getString(R.string.offline_warning));
		ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();				
			}
		});
		if (availableCredits.compareTo(0)>0) ab.create().show();
	}

	/**
	 * Maps a credit in MB to a slot SKU of that tier, used to show what the credit is worth. Both
	 * 200 and 250 mean mini. It checks a tier's slots in order and moves to the next tier when
	 * they are all owned and unused. Example: 500 with basic owned and unused and basic1 not owned
	 * gives "basic1". Amounts that are not tier sizes give null.
	 */
	private String calculateAvailableCredits(Integer credits) {
		
		String ret=null;
		
		if (credits.equals(250) || credits.equals(200)) {
			if (mIs200 && (sh200==false)) {
				if (mIs201 && (sh201==false))
					if (mIs202 && (sh200==false)) 
						ret = calculateAvailableCredits(500);
					else ret="mini2";
					else ret="mini1";
			}
			else ret="mini";					
		}
		else
		if (credits.equals(500)) {
			if (mIs500 && (sh500==false)) {
				if (mIs501 && (sh501==false))
					if (mIs502 && (sh502==false)) 
						ret = calculateAvailableCredits(1000);
					else ret="basic2";
					else ret="basic1";
			}
			else ret="basic";					
		}
		else
		if (credits.equals(1000)) {
			if (mIs1000 && (sh1000==false)) {
				if (mIs1001 && (sh1001==false))
					if (mIs1002 && (sh1002==false)) 
						ret = calculateAvailableCredits(2000);
					else ret="advanced2";
					else ret="advanced1";
			}
			else ret="advanced";					
		}
		else
		if (credits.equals(2000)) {
			if (mIs2000 && (sh2000==false)) {
				if (mIs2001 && (sh2001==false)) 
						ret = calculateAvailableCredits(4000);
					else ret="expert1";				
			}
			else ret="expert";					
		}
		else
		if (credits.equals(4000)) {
			if (mIs4000 && (sh4000==false)) {
				if (mIs4001 && (sh4001==false)) 
						ret = calculateAvailableCredits(8000);
					else ret="einstein1";				
			}
			else ret="einstein";					
		}
		else
		if (credits.equals(8000)) {
			if (mIs8000 && (sh8000==false)) {
				if (mIs8001 && (sh8001==false)) 
						ret = calculateAvailableCredits(16000);
					else ret="xl1";				
			}
			else ret="xl";					
		}
		else
		if (credits.equals(16000)) {
			if (mIs16000 && (sh16000==false)) ret=null;			
			else ret="xxl";
		}		
				
		return ret;
	}

	/**
	 * Confirms that local wikis were registered again. OK finishes only on the recovery path;
	 * otherwise the purchase screen stays open.
	 */
	private void popupWeRecoveredLocalDownloadedWikis() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setMessage(getResources().getString(R.string.offline_downloaded_wiki_fixed));
		ab.setTitle(getResources().getString(R.string.offline_purchase_popupPleaseWait_congr));

		ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (_isRecovering) finish();
			}
		});
		ab.create().show();
	}	
	
	/**
	 * True when the first row for this language and size has status OK or open. Downloading, any
	 * other status or no row gives false, and so does an SQL error.
	 */
	protected boolean isAlreadyInstalled(Integer size, final String lang) {
		boolean ret = false;
		
		try {
			if (internalDb==null) {
				internalDb = new WikiInternalDbHandler(getApplicationContext());
				if (Build.VERSION.SDK_INT <11) internalDb.open();
			}
			
			Cursor c = internalDb.fetchWikiDbByLangAndSize(lang, size);
		
			if (c.moveToFirst()) {
				String status = c.getString(c.getColumnIndexOrThrow("status"));
				if (status.equals(WikiInternalDbHandler.DB_OK)) ret = true;
				else
				if (status.equals(WikiInternalDbHandler.OPEN_DB)) ret = true;
				else
				if (status.equals(WikiInternalDbHandler.DB_DOWNLOADING)) ret = false; //still downloading
			}
			c.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Same test by tier name: the language's rows are compared by size through dbNameToOldSize. A
	 * later matching row can set the result back to false only when it is downloading; other
	 * statuses leave it unchanged.
	 */
	protected boolean isAlreadyInstalled(final String dbname, final String lang) {
		boolean ret = false;
		
		try {
			if (internalDb==null) {
				internalDb = new WikiInternalDbHandler(getApplicationContext());
				if (Build.VERSION.SDK_INT <11) internalDb.open();
			}
			
			Cursor c = internalDb.fetchWikiDbByLang(lang);
			
			
			if (c.moveToFirst()) {
				do {
					Integer dbs = c.getInt(c.getColumnIndexOrThrow("size"));
					// Integer == int unboxes dbs, so this compares values.
					if (dbs==dbNameToOldSize(dbname)) {
							String status = c.getString(c.getColumnIndexOrThrow("status"));
							if (status.equals(WikiInternalDbHandler.DB_OK)) ret = true;
							else
							if (status.equals(WikiInternalDbHandler.OPEN_DB)) ret = true;
							else
							if (status.equals(WikiInternalDbHandler.DB_DOWNLOADING)) ret = false; //still downloading
					}
				} while (c.moveToNext());
			}
			c.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Here true means a matching installed wiki has a version different from the item's, so it can
	 * be updated. An equal version gives false, and a null item version throws inside the try and
	 * also gives false.
	 */
	protected boolean isAlreadyInstalled(final wikiItem wiki, final String lang) {
		boolean ret = false;
		
		try {
			if (internalDb==null) {
				internalDb = new WikiInternalDbHandler(getApplicationContext());
				if (Build.VERSION.SDK_INT <11) internalDb.open();
			}
			
			Cursor c = internalDb.fetchWikiDbByLang(lang);
			
			
			if (c.moveToFirst()) {
				do {
					Integer dbs = c.getInt(c.getColumnIndexOrThrow("size"));											
					if (dbs==dbNameToOldSize(wiki.getDbName())) {
						
						String status = c.getString(c.getColumnIndexOrThrow("status"));
						if (status.equals(WikiInternalDbHandler.DB_OK)) ret = true;
						else
						if (status.equals(WikiInternalDbHandler.OPEN_DB)) ret = true;
						else
						if (status.equals(WikiInternalDbHandler.DB_DOWNLOADING)) ret = false; //still downloading
					}					
					if (ret) { //we found a db with proper size and language.
						try {
							int version = c.getInt(c.getColumnIndexOrThrow("version"));
							if (wiki.getVersion().compareTo(version)==0) ret=false; //wiki version is the same as what we have
							else ret=true; //wiki version is different, we need to update it
						} catch (Exception e) {
							e.printStackTrace();
							ret=false;
						}
					}
				} while (c.moveToNext());
			}
			c.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Converts a display name to a code by position, so the two resource arrays must be parallel.
	 * Unknown names give null.
	 */
	protected String language2code(String lang) {
		String lang1 = null;
		
		List<String> lancode = Arrays.asList(getResources().getStringArray(R.array.language_url));
		List<String> langstring = Arrays.asList(getResources().getStringArray(R.array.language));
		
		if (langstring.contains(lang)) {
			Integer index=langstring.indexOf(lang);
			lang1=lancode.get(index);					
		}
		
		return lang1;
	}
	
	/**
	 * Converts a code to a display name by position. Unknown codes give null, which
	 * ReadLanguageFromDb then adds to its list.
	 */
	protected String code2language(String code) {
		String lang1 = null;
		
		List<String> lancode = Arrays.asList(getResources().getStringArray(R.array.language_url));
		List<String> langstring = Arrays.asList(getResources().getStringArray(R.array.language));
		
		if (lancode.contains(code)) {
			Integer index=lancode.indexOf(code);
			lang1=langstring.get(index);					
		}
		
		return lang1;
	}		
	
	/**
	 * Hands one download to DownloadObserverService. If the service is not running, it is started
	 * with the wiki in its extras. Otherwise the same extras go out in a broadcast whose action is
	 * the package name plus ".NEW_DOWNLOAD".
	 */
	protected void downloadWikis(Integer size, String language, Integer version, String dbName) {
		
		if (!isMyServiceRunning("DownloadObserverService")) {
			Intent mService = new Intent(this, DownloadObserverService.class);
			mService.putExtra(PreferenceHandler.LANGUAGE, language);	
			mService.putExtra(PreferenceHandler.DB_SIZE, size);
			mService.putExtra(PreferenceHandler.DB_VERSION, version);
			mService.putExtra(PreferenceHandler.DB_NAME, dbName);
			startService(mService);
		}
		else {
			Intent broadcast = new Intent();
			broadcast.putExtra(PreferenceHandler.LANGUAGE, language);	
			broadcast.putExtra(PreferenceHandler.DB_SIZE, size);
			broadcast.putExtra(PreferenceHandler.DB_VERSION, version);
			broadcast.putExtra(PreferenceHandler.DB_NAME, dbName);
			broadcast.setAction(getPackageName() + ".NEW_DOWNLOAD");
			sendBroadcast(broadcast);
		}
		
		Log.d("PurchaseActivity", String.format("Download %d_%s.sqlite", size, language, version));

	}
	
	/**
	 * Starts one download per entry, in list order.
	 */
	protected void downloadWikis(ArrayList<wikiItem> sList) {		
		for (int i=0;i<sList.size();i++) {
			downloadWikis(sList.get(i).getSize(), sList.get(i).getLanguage(), sList.get(i).getVersion(), sList.get(i).getDbName());
		}		
	}
	
	/**
	 * Compares the given string with the class name of each running service.
	 */
	private boolean isMyServiceRunning(String serviceName) {
		ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {			
			if (serviceName.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Catalogue size of the row, in the item's language, whose name equals the item's tier. Gives
	 * 0 when internalDb is null or no row matches.
	 */
	private int getMbFromLangType(wikiItem db) {
		String language = db.getLanguage();
		String type = db.getDbName();
		int ret=0;
		
		if (internalDb!=null) {
			Cursor c = internalDb.fetchPurchaseDbByLang(language);
			boolean hasRows = c.moveToFirst();
			while (hasRows) {
				if (c.getString(c.getColumnIndexOrThrow("name")).equals(type)) {
					ret=c.getInt(c.getColumnIndexOrThrow("size"));
					break;
				}			
				hasRows = c.moveToNext();
			}
		}
		
		return ret;
	}

	/**
	 * Returns the first-slot SKU for a lower-case tier name; any other text gives null.
	 */
	protected String getSkuFromCredits(String value) {
		return value.equals("mini")?"mini":
			   value.equals("basic")?"basic":
			   value.equals("advanced")?"advanced":
			   value.equals("expert")?"expert":
			   value.equals("einstein")?"einstein":
			   value.equals("xl")?"xl":
			   value.equals("xxl")?"xxl":
				   null;
	}
	
	/**
	 * Same as the two-argument form, with the credits subtracted.
	 */
	protected String getSkuFromCredits(ArrayList<wikiItem> shoppingList) {
		return getSkuFromCredits(shoppingList,true);
	}

		/**
		 * Ottiene sku da crediti
		 */
		protected String getSkuFromCredits(ArrayList<wikiItem> shoppingList, boolean credits) {

			// Sums the tier sizes in the list, counting mini as 250. It rounds the sum up to the
			// next tier size, subtracts the credits when asked, and returns a slot of the
			// resulting tier. Example: mini plus basic is 750, rounded to 1000; with 250 credits
			// it becomes 750, which is no tier size, so the result is null.
			Integer mbTot = 0;
			int i;
			for (i = 0; i < shoppingList.size(); i++) {
				if (shoppingList.get(i).getDbName().equals("mini")) {
					mbTot += 250;
				} else if (shoppingList.get(i).getDbName()
						.equals("basic")) {
					mbTot += 500;
				} else if (shoppingList.get(i).getDbName()
						.equals("advanced")) {
					mbTot += 1000;
				} else if (shoppingList.get(i).getDbName()
						.equals("expert")) {
					mbTot += 2000;
				} else if (shoppingList.get(i).getDbName()
						.equals("Einstein")) {
					mbTot += 4000;
				}
			}

			//xlwiki 8Gb
			//xxlwiki 16Gb
			Integer[] sizes = new Integer[] { 250, 500, 1000, 2000, 4000, 8000,16000 };

			// Only sums strictly above 250 are rounded. A sum of 0, or one that is already a tier
			// size, is kept. Example: 1500 falls in (1000, 2000] and becomes 2000; sums above
			// 16000 stay as they are.
			for (i = 0; i < sizes.length - 1; i++) {
				if (mbTot <= sizes[i + 1] && mbTot > sizes[i]) {
					mbTot = sizes[i + 1];
					break;
				}
			}
			
			// After the subtraction the total must land exactly on a tier size, or at or below 0,
			// to yield a SKU.
			if (credits && availableCredits.compareTo(0) > 0) {
				mbTot -= availableCredits;
			}

			if (mbTot == 250) {
				// Picks the first slot that is not both owned and unused. When every slot is owned
				// and unused, null means no slot is left to sell.
				return mIs200 && !sh200 ? mIs201 && !sh201 ? mIs202 && !sh202 ? null : "mini2" : "mini1"
						: "mini";
			} else if (mbTot == 500) {
				return mIs500 && !sh500 ? mIs501 && !sh501 ? mIs502 && !sh502 ? null : "basic2" : "basic1"
						: "basic";
			} else if (mbTot == 1000) {
				return mIs1000 && !sh1000 ? mIs1001 && !sh1001 ? 
						mIs1002 && !sh1002 ? null :"advanced2"
						:"advanced1"
						: "advanced";
			} else if (mbTot == 2000) {
				return mIs2000 && !sh2000 ? mIs2001 && !sh2001 ? null :"expert1" : "expert";
			} else if (mbTot == 4000) {
				return mIs4000 && !sh4000 ? mIs4001 && !sh4001 ? null :"einstein1" : "einstein";
			}
			else if (mbTot == 8000) {
				// xl and xxl use a single slot here and ignore the sh flags.
				return mIs8000 ?  null :"xl";
			}
			else if (mbTot == 16000) {
				return mIs16000 ?  null :"xxl";
			}
			else if (mbTot <= 0) {
				// The string "null": the credits cover the whole list, so no purchase is needed.
				return "null";
			}

			return null;
		}

		/**
		 * Display price for a SKU. null or an unknown SKU gives the empty string, "null" gives a
		 * fixed zero price, and a known SKU whose price was never set gives null.
		 */
		private String getPriceFromSku(String s) {
			String ret = "";
			if (s != null) {
				if (s.equals("mini")) {
					ret = price200;
				} else if (s.equals("mini1")) {
					ret = price201;
				} else if (s.equals("mini2")) {
					ret = price202;
				} else if (s.equals("basic")) {
					ret = price500;
				} else if (s.equals("basic1")) {
					ret = price501;
				} else if (s.equals("basic2")) {
					ret = price502;
				} else if (s.equals("advanced")) {
					ret = price1000;
				} else if (s.equals("advanced1")) {
					ret = price1001;
				} else if (s.equals("expert")) {
					ret = price2000;
				} else if (s.equals("expert1")) {
					ret = price2001;
				} else if (s.equals("einstein")) {
					ret = price4000;
				} else if (s.equals("einstein1")) {
					ret = price4001;
				} else if (s.equals("xl")) {
					ret = price8000;
				} else if (s.equals("xl1")) {
					ret = price8001;
				} else if (s.equals("xxl")) {
					ret = price16000;
				} else if (s.equals("xxl1")) {
					ret = price16001;
				} else if (s.equals("null")) {
					ret = "0.0 eu";
				}
			}

			return ret;
		}

		/**
		 * Adds the first-slot price of each listed tier in hundredths and returns the currency, a
		 * space and the amount. The currency comes from the last price parsed. A missing or
		 * unparsable price makes the result null. Example: two mini wikis at "€1.99" give "€
		 * 3.98".
		 */
		protected String getNoDiscountFromCredits(ArrayList<wikiItem> shoppingList) {

			Float mbTot = 0.0f; //in centesimi!!!      
			String currency="";
			getSkuFromCredits(shoppingList);
			
			try{
				for (int i = 0; i < shoppingList.size(); i++) {
					if (shoppingList.get(i).getDbName().equals("mini")) {
						//returns [priceString, currency]
						String []s=priceStringToValueCurrency(price200);
						currency=s[1];
						mbTot += Float.valueOf(s[0])*100.0f;
					} else if (shoppingList.get(i).getDbName().equals("basic")) {
						String []s=priceStringToValueCurrency(price500);
						currency=s[1];
						mbTot += Float.valueOf(s[0])*100.0f;
					} else if (shoppingList.get(i).getDbName().equals("advanced")) {
						String []s=priceStringToValueCurrency(price1000);
						currency=s[1];
						mbTot += Float.valueOf(s[0])*100.0f;
					} else if (shoppingList.get(i).getDbName().equals("expert")) {
						String []s=priceStringToValueCurrency(price2000);
						currency=s[1];
						mbTot += Float.valueOf(s[0])*100.0f;
					} else if (shoppingList.get(i).getDbName().equals("Einstein")) {
						String []s=priceStringToValueCurrency(price4000);
						currency=s[1];
						mbTot += Float.valueOf(s[0])*100.0f;
					}
				}
			}catch(NumberFormatException e){
				e.printStackTrace();
				return null;
			}catch(ArrayIndexOutOfBoundsException e){
				e.printStackTrace();
				return null;
			}catch(NullPointerException e){
				e.printStackTrace();
				return null;
			}
			return currency+" "+String.valueOf(mbTot.floatValue()/100.0f);
		}

		/**
		 * Starts the billing purchase flow for any SKU with request code 10001 and the fixed
		 * payload; the result arrives in mPurchaseFinishedListener through onActivityResult. If
		 * the launch throws, for example because mHelper is null, a toast is shown and the
		 * activity finishes with result 7.
		 */
		private void onUpgradeButtonPressed(String sku) {
			Log.d("PurchaseActivity", "Upgrade button clicked; launching purchase flow for upgrade.");
	        try {
		        mHelper.launchPurchaseFlow(this, sku, 10001, mPurchaseFinishedListener, "edoTextNumber1");
	        } catch (Exception e) {
	            e.printStackTrace();
	            Toast.makeText(this, "The link with Google Play was lost. Please try again.", Toast.LENGTH_LONG).show();
	    		setResult(7, getIntent());
	    		finish();
	        }
		}

		private void userAlreadyPro() {
			Toast.makeText(this, "You already enabled wiki pro", Toast.LENGTH_LONG).show();
		}


	/**
	 * Disposes the billing helper and dismisses the wait dialog before the window goes. Below API
	 * 11 it also closes the db handler opened in onCreate.
	 */
	@Override
		public void onDestroy() {
			if (mHelper != null)
				mHelper.dispose();
			mHelper = null;
			if (waitdialog != null && waitdialog.isShowing()) {
				waitdialog.dismiss();
			}
			if(Build.VERSION.SDK_INT<11){
				internalDb.close();
			}

			super.onDestroy();
		}

	@SuppressWarnings("deprecation")
	@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			Log.d("PurchaseActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

			// Pass on the activity result to the helper for handling
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled, so handle it ourselves (here's where you'd
				// perform any handling of activity results not related to in-app
				// billing...
				
				if (requestCode == 210476) {
					if (resultCode == RESULT_OK) {
						finish();
					} else if (resultCode == 7) {
						setResult(7, getIntent());
						finish();
					}
				}
				
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d("PurchaseActivity", "onActivityResult handled by IABUtil.");
			}
		}

		/** Opens RecoverDb for a promo code or an order id; onActivityResult handles REDEEM. */
		protected void launchRedeemPromoCodeOrOrderIdPriorAugust2013() {
			startActivityForResult(new Intent(getApplicationContext(), RecoverDb.class), REDEEM);
		}

		/**
		 * Builds the file name from the tier's MB (0 for unknown names) and the language; basic in
		 * "it" gives "500_it.wiki" under WikiApp.
		 */
		protected boolean deleteFileBeforeUpdateUpgrade(wikiItem w) {
			String wikiSqlFile = String.format(Locale.US, "%d_%s.wiki",
					getSizeFromDbName(w.getDbName()), w.getLanguage());
			
			File f = new File(Environment.getExternalStorageDirectory() +
					File.separator + "WikiApp", wikiSqlFile);
			// no file is no failure: there is nothing to make room for
			return !f.exists() || f.delete();
		}


		/**
		 * Calcola i crediti da restituire arrotondati per eccesso.
		 * 
		 * Esempi:
		 * P(60Mb) - I(30Mb) -> 250Mb
		 * P(250Mb) - I(0Mb) -> 250Mb
		 * P(250Mb) - I(250Mb) -> 0mb
		 * P(250Mb) - I(240Mb) -> 250Mb
		 * P(1000Mb) - I(250Mb) -> 1000Mb
		 * P(250Mb) - I(500Mb) -> 0Mb
		 */
		protected Integer calculateRoundedUpCredits(Integer mGp,Integer mIn){
			//purchased - installed
			int diff=mGp-mIn;
			// Buckets the positive gap into tier sizes: up to 250 gives 250, then 500, 1000, 2000,
			// 4000 and 8000, and anything above 8000 gives 16000. A zero or negative gap gives 0.
			Integer credits=0;
			
			if(diff>0){
				if(diff<=250)
					credits=250;
				else if(diff>250 && diff<=500)
					credits=500;
				else if(diff>500 && diff<=1000)
					credits=1000;
				else if(diff>1000 && diff<=2000)
					credits=2000;
				else if(diff>2000 && diff<=4000)
					credits=4000;
				else if (diff>4000 && diff<=8000)
					credits=8000;
				else if (diff>8000)
					credits=16000;
			}

			return credits;
		}
		
		/**
		 * Reads the SKUs saved in preferences for a background recovering
		 * operation and marks each of them as purchased and already handled.
		 */
		protected void recoverOrderIds() {
			// Reads up to ten preference keys named by RecoverDbIntentService; each value is a
			// SKU.
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			final String strs[] = new String[] { RecoverDbIntentService.SKU_TO_RECOVER_00,
					RecoverDbIntentService.SKU_TO_RECOVER_01, RecoverDbIntentService.SKU_TO_RECOVER_02,
					RecoverDbIntentService.SKU_TO_RECOVER_03, RecoverDbIntentService.SKU_TO_RECOVER_04,
					RecoverDbIntentService.SKU_TO_RECOVER_05, RecoverDbIntentService.SKU_TO_RECOVER_06,
					RecoverDbIntentService.SKU_TO_RECOVER_07, RecoverDbIntentService.SKU_TO_RECOVER_08,
					RecoverDbIntentService.SKU_TO_RECOVER_09

			};

			for (int i = 0; i < strs.length; i++) {
				// Absent keys and unknown values are skipped. Setting sh as well as mIs makes a
				// recovered slot count as purchased MB while it is treated as used when the next
				// slot to sell is chosen.
				if (sp.contains(strs[i])) {
					String str = sp.getString(strs[i], "");
					if (str.equals("mini")) {
						mIs200 = true;
						sh200 = true;
					} else if (str.equals("mini1")) {
						mIs201 = true;
						sh201 = true;
					} else if (str.equals("mini2")) {
						mIs202 = true;
						sh202 = true;
					} else if (str.equals("basic")) {
						mIs500 = true;
						sh500 = true;
					} else if (str.equals("basic1")) {
						mIs501 = true;
						sh501 = true;
					} else if (str.equals("basic2")) {
						mIs502 = true;
						sh502 = true;
					} else if (str.equals("advanced")) {
						mIs1000 = true;
						sh1000 = true;
					} else if (str.equals("advanced1")) {
						mIs1001 = true;
						sh1001 = true;
					} else if (str.equals("advanced2")) {
						mIs1002 = true;
						sh1002 = true;
					} else if (str.equals("expert")) {
						mIs2000 = true;
						sh2000 = true;
					} else if (str.equals("expert1")) {
						mIs2001 = true;
						sh2001 = true;
					} else if (str.equals("einstein")) {
						mIs4000 = true;
						sh4000 = true;
					} else if (str.equals("einstein1")) {
						mIs4001 = true;
						sh4001 = true;
					} else if (str.equals("xl")) {
						mIs8000 = true;
						sh8000=true;
					} else if (str.equals("xxl")) {
						mIs16000 = true;
						sh16000=true;
					}
				}
			}// for `strs`
		}
		
		/**
		 * Returns the size in Mb (integer) of a {@code dbname}.
		 */
		private Integer getSizeFromDbName(String dbname){
			// Only "Einstein" with a capital E maps to 4000. Unknown names give 0, while
			// dbNameToOldSize gives 200 for them.
			Integer size=0;
			if(dbname.equals("mini"))
				size=200;
			else if(dbname.equals("basic"))
				size=500;
			else if(dbname.equals("advanced"))
				size=1000;
			else if(dbname.equals("expert"))
				size=2000;
			else if(dbname.equals("Einstein"))
				size=4000;
			return size;
		}
		
		/**
		 * Tries to recover local wikis whose entries in the internal database
		 * were lost: when the wiki files found on external storage add up to
		 * the data purchased from Google Play, they are inserted again.
		 * 
		 * @param GooglePlayMb Sum of all data purchased from Google Play
		 * @return {@code true} if at least one wiki was inserted again.
		 */
		protected boolean canWeRecoverLocalDownloadedWikis(int GooglePlayMb){
			// Collects catalogue rows whose file exists on external storage and adds up their MB,
			// counting mini as 250. Only when that equals the purchased MB are they inserted as OK
			// wikis. Example: mini and basic bought (750) with 200_en.wiki and 500_en.wiki present
			// gives 750, so both are inserted.
			boolean ret=false;
			if (internalDb == null) {
				internalDb = new WikiInternalDbHandler(getApplicationContext());
				if(Build.VERSION.SDK_INT<11){
					internalDb.open();
				}
			}
			
			Cursor c=internalDb.fetchAllPurchaseWikidb();
			
			String language;
			String numart = "";
			Integer size;
			Integer version;
			String dbname;
			int installedmb=0;
			
			ArrayList<wikiItem> availableWikis=new ArrayList<wikiItem>();
			
			if(c.moveToFirst()){
				
				// The size column is read, but the size is then taken from the tier name, so the
				// file name uses the standard tier size.
				size=c.getInt(c.getColumnIndexOrThrow("size"));
				language=c.getString(c.getColumnIndexOrThrow(("lang")));
				version=c.getInt(c.getColumnIndexOrThrow("version"));
				dbname=c
						.getString(c
								.getColumnIndexOrThrow("name"));
				size=getSizeFromDbName(dbname);

				String filename = String.format(Locale.US,
						"%d_%s.wiki", size, language);
				
				File f = new File(Environment.getExternalStorageDirectory() +
						File.separator + "WikiApp", filename);
				
				if (f.exists()) {
					availableWikis.add(new wikiItem(size, language, numart, version,dbname));
					
					if(size==200)
						installedmb+=250;
					else
						installedmb+=size;
				}
				
				// The same steps for each remaining row.
				while(c.moveToNext()){
					size=c.getInt(c.getColumnIndexOrThrow("size"));
					language=c.getString(c.getColumnIndexOrThrow(("lang")));
					version=c.getInt(c.getColumnIndexOrThrow("version"));
					dbname=c
									.getString(c
											.getColumnIndexOrThrow("name"));

					size=getSizeFromDbName(dbname);

					filename = String.format(Locale.US,
							"%d_%s.wiki", size, language);

					f = new File(Environment.getExternalStorageDirectory() +
							File.separator + "WikiApp", filename);
					
					if (f.exists()) {
						availableWikis.add(new wikiItem(size, language, numart, version,dbname));
						if(size==200)
							installedmb+=250;
						else
							installedmb+=size;
						
					}
				}
				
			}
			c.close();
			
			// Any mismatch, including more files than purchases, inserts nothing.
			if(GooglePlayMb==installedmb){
				
				for(wikiItem w:availableWikis){
					long success=internalDb.insertWikiDb(w.getLanguage(), w.getSize(), -1, WikiInternalDbHandler.DB_OK, w.getVersion());
					// True once any insert succeeds; -1 marks a failed insert.
					if (ret==false && success==-1)
						ret=false;
					else
						ret=true;
				}
				
			}
			return ret;
		}

		private Integer calculatePurchasedMb(boolean mIs200,
				boolean mIs201, boolean mIs202, boolean mIs500,
				boolean mIs501, boolean mIs502, boolean mIs1000,
				boolean mIs1001, boolean mIs2000, boolean mIs2001,
				boolean mIs4000, boolean mIs4001, 
				boolean mIs8000, boolean mIs16000) {
			// The parameters shadow the fields of the same name; callers pass the fields. Mini
			// slots count 250 MB, as in getSkuFromCredits and countMbInInternalDb. mIs1002 has no
			// parameter, so that slot adds nothing here.
			Integer ret = 0;

			if (mIs200)
				ret += 250;
			if (mIs201)
				ret += 250;
			if (mIs202)
				ret += 250;
			if (mIs500)
				ret += 500;
			if (mIs501)
				ret += 500;
			if (mIs502)
				ret += 500;
			if (mIs1000)
				ret += 1000;
			if (mIs1001)
				ret += 1000;
			if (mIs2000)
				ret += 2000;
			if (mIs2001)
				ret += 2000;
			if (mIs4000)
				ret += 4000;
			if (mIs4001)
				ret += 4000;
			if (mIs8000)
				ret += 8000;
			if (mIs16000)
				ret += 16000;

			return ret;
		}
		
		private Integer calculatePurchasedUpgrades(){
			// Each owned upgrade adds its target tier's MB; the source tier is not subtracted.
			Integer ret=0;
			
			if(mIsUpM2Ex)
				ret+=2000;
			if(mIsUpB2Ex)
				ret+=2000;
			if(mIsUpA2Ex)
				ret+=2000;
			if(mIsUpM2Ei)
				ret+=4000;
			if(mIsUpB2Ei)
				ret+=4000;
			if(mIsUpA2Ei)
				ret+=4000;
			if(mIsUpEx2Ei)
				ret+=4000;
			
			return ret;
		}

	/** This method return the total purchase */
	private String calculatePurchasedMoney() {

		// Total paid for owned slots, formatted as a space, the currency and the amount to two
		// decimals. Every price is parsed before any sum. A price without digits raises
		// NumberFormatException, which is caught and gives the empty string; a null price throws
		// out of the method. The currency comes from the xxl price.
		String ret = "";
		
		try {
			Float p200;
			p200 = Float.valueOf(priceStringToValueCurrency(price200)[0])
					.floatValue();
			Float p201;
			p201 = Float.valueOf(priceStringToValueCurrency(price201)[0])
					.floatValue();

			Float p202;
			p202 = Float.valueOf(priceStringToValueCurrency(price202)[0])
					.floatValue();

			Float p500;
			p500 = Float.valueOf(priceStringToValueCurrency(price500)[0])
					.floatValue();

			Float p501;
			p501 = Float.valueOf(priceStringToValueCurrency(price501)[0])
					.floatValue();

			Float p502;
			p502 = Float.valueOf(priceStringToValueCurrency(price502)[0])
					.floatValue();

			Float p1000;
			p1000 = Float.valueOf(priceStringToValueCurrency(price1000)[0])
					.floatValue();

			Float p1001;
			p1001 = Float.valueOf(priceStringToValueCurrency(price1001)[0])
					.floatValue();

			Float p2000;
			p2000 = Float.valueOf(priceStringToValueCurrency(price2000)[0])
					.floatValue();

			Float p2001;
			p2001 = Float.valueOf(priceStringToValueCurrency(price2001)[0])
					.floatValue();

			Float p4000;
			p4000 = Float.valueOf(priceStringToValueCurrency(price4000)[0])
					.floatValue();

			Float p4001;
			p4001 = Float.valueOf(priceStringToValueCurrency(price4001)[0])
					.floatValue();

			Float p8000;
			p8000 = Float.valueOf(priceStringToValueCurrency(price8000)[0])
					.floatValue();

			String tmp[];
			tmp = priceStringToValueCurrency(price16000);
			Float p16000;
			p16000 = Float.valueOf(tmp[0])
					.floatValue();

			Float purchase = (float) 0.0;

			if (mIs200) {
				purchase += p200;
			}
			if (mIs201) {
				purchase += p201;
			}
			if (mIs202) {
				purchase += p202;
			}
			if (mIs500) {
				purchase += p500;
			}
			if (mIs501) {
				purchase += p501;
			}
			if (mIs502) {
				purchase += p502;
			}
			if (mIs1000) {
				purchase += p1000;
			}
			if (mIs1001) {
				purchase += p1001;
			}
			if (mIs2000) {
				purchase += p2000;
			}
			if (mIs2001) {
				purchase += p2001;
			}
			if (mIs4000) {
				purchase += p4000;
			}
			if (mIs4001) {
				purchase += p4001;
			}
			if (mIs8000) {
				purchase += p8000;
			}
			if (mIs16000) {
				purchase += p16000;
			}

			String currency = tmp[1];
			// Example: mini at "€1.99" and basic at "€3.99" owned, with currency "€", gives "
			// €5.98".
			ret = String.format(Locale.US, " %s%.2f", currency, purchase);

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/** Shows a long toast with the given text and finishes the activity */
	protected void finishWithAToast(String byeString) {
		
		Toast tmp = Toast.makeText(mCtx, byeString, Toast.LENGTH_LONG);
		tmp.show();
		finish();

	};

	/** Helper method which set price from 'size' */
	private String setPriceFromSize(Integer size) {

		// Price of the first slot of a size that is not owned. The not-available text is returned
		// when every slot is owned or the size is unknown. Example: 500 with basic owned and
		// basic1 not gives price501.
		String price = getResources().getString(R.string.offline_not_available);

		if (size == 200) {
			if (!mIs200)
				price = price200;
			else if (!mIs201)
				price = price201;
			else if (!mIs202)
				price = price202;
		} else if (size == 500) {
			if (!mIs500)
				price = price500;
			else if (!mIs501)
				price = price501;
			else if (!mIs502)
				price = price502;
		} else if (size == 1000) {
			if (!mIs1000)
				price = price1000;
			else if (!mIs1001)
				price = price1001;
		} else if (size == 2000) {
			if (!mIs2000)
				price = price2000;
		} else if (size == 4000) {
			if (!mIs4000)
				price = price4000;
		} else if (size == 8000) {
			if (!mIs8000)
				price = price8000;
		} else if (size == 16000) {
			if (!mIs16000)
				price = price16000;
		}

		return price;
	}
	
	/**
	 * Sums the MB of the usable wikis in the internal db and marks which
	 * size slots are already taken
	 */
	private Integer countMbInInternalDb() {

		// Open shared database
		if(internalDb == null) {
			internalDb = new WikiInternalDbHandler(getApplicationContext());
			
			// Note that the open may actually need to read the database
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				internalDb.open();
			}
		}
		// Usable wikis (status OK, downloading or open) add 250 for size 200 and their size
		// otherwise; other statuses add 0. Counted rows of sizes 500 to 4000 also mark the next
		// unmarked sh slot of their tier, so a tier has as many used slots as it has wikis.
		Integer mb = 0;
		Cursor c = internalDb.fetchAllWikiInInternalDB();
		// The row count is kept so that an empty table can be handled after the loop.
		int wikis = c.getCount();
		if (c.moveToFirst()) {
			do {
				int size = c.getInt(c
						.getColumnIndexOrThrow("size"));

				String status = c.getString(c
						.getColumnIndexOrThrow("status"));
				if (status.equals(WikiInternalDbHandler.DB_OK)
						|| status.equals(WikiInternalDbHandler.DB_DOWNLOADING)
						|| status.equals(WikiInternalDbHandler.OPEN_DB)) {
					if (size == 200)
						mb += 250;
					else
						mb += size;
				} else
					size = 0;

				
				if (size == 250) {
					if (sh200)
						if (sh201)
							if (!sh202)
								sh202 = true;
							else
								;
						else
							sh201 = true;
					else
						sh200 = true;
				} else if (size == 500) {
					if (sh500)
						if (sh501)
							if (!sh502)
								sh502 = true;
							else
								;
						else
							sh501 = true;
					else
						sh500 = true;
				} else if (size == 1000) {
					if (sh1000)
						if (sh1001)
							if (!sh1002)
								sh1002 = true;
							else
								;
						else
							sh1001 = true;
					else
						sh1000 = true;
				} else if (size == 2000) {
					if (sh2000)
						if (sh2001)
							;
						else
							sh2001 = true;
					else
						sh2000 = true;
				} else if (size == 4000) {
					if (sh4000)
						if (sh4001)
							;
						else
							sh4001 = true;
					else
						sh4000 = true;
				}

			} while (c.moveToNext());
		}
		c.close();

		// With no rows at all, every owned slot is marked used, so none of them is offered as free
		// credit.
		if (wikis == 0) {
			if (mIs200)
				sh200 = true;
			if (mIs201)
				sh201 = true;
			if (mIs202)
				sh202 = true;

			if (mIs500)
				sh500 = true;
			if (mIs501)
				sh501 = true;
			if (mIs502)
				sh502 = true;

			if (mIs1000)
				sh1000 = true;
			if (mIs1001)
				sh1001 = true;
			if (mIs1002)
				sh1002 = true;

			if (mIs2000)
				sh2000 = true;
			if (mIs2001)
				sh2001 = true;

			if (mIs4000)
				sh4000 = true;
			if (mIs4001)
				sh4001 = true;

			if (mIs8000)
				sh8000 = true;
			if (mIs8001)
				sh8001 = true;

			if (mIs16000)
				sh16000 = true;
		}
		
		return mb;
	}

	/** This method read the internal db and fill the Array placed as argument */
	private void ReadLanguageFromDb(ArrayList<String> strarr) {
		// Open shared database
		if(internalDb == null) {
			internalDb = new WikiInternalDbHandler(getApplicationContext());
			
			// Note that the open may actually need to read the database
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				internalDb.open();
			}
		}
		// Appends the display name of each distinct catalogue language. Codes missing from the
		// resource arrays are added as null.
		Cursor c = internalDb.fetchPurchaseDbLangGrouped();

		if (c.moveToFirst()) {
			do {

				String lang = c.getString(c
						.getColumnIndexOrThrow("lang"));

				if (lang != null)
					strarr.add(code2language(lang));
			} while (c.moveToNext());
		}
		c.close();
	}

	/** This methos create a 'ArrayList<wikiItem> wikilist' from a 'lang' */
	private void getArrayListWikiForLang(String lang,
			ArrayList<wikiItem> wikilist) {

		// Open shared database
		if(internalDb == null) {
			internalDb = new WikiInternalDbHandler(getApplicationContext());
			
			// Note that the open may actually need to read the database
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				internalDb.open();
			}
		}
		// Catalogue wikis of one language, skipping any whose language and size are already in the
		// shopping list, so a row does not offer a tier another row has chosen.
		Cursor c = internalDb.fetchPurchaseDbByLang(lang);

		if (c.moveToFirst()) {
			do {
				Boolean exsistinSL = false;
				Integer size = c.getInt(c
						.getColumnIndexOrThrow("size"));
				Integer version = c.getInt(c
						.getColumnIndexOrThrow("version"));
				String namedb = c.getString(c
						.getColumnIndexOrThrow("name"));

				String numart = getNumberArticlesFromLangAndName(lang, namedb);
				wikiItem s = new wikiItem(size, lang, numart, version, namedb);

				if (shoppingList != null && shoppingList.size() > 0) {
					for (wikiItem i : shoppingList) {
						if (i.getLanguage().equals(s.getLanguage())
								&& i.getSize().compareTo(s.getSize()) == 0)
							exsistinSL = true;
					}
				}

				if (!exsistinSL)
					wikilist.add(s);

			} while (c.moveToNext());
		}

		c.close();
	}

	/** This method return the number of articles, given the language and the size */
	private String getNumberArticlesFromLangAndSize(String language, Integer size) {

		// Article count for a language and size, formatted with the default locale's grouping, or
		// null when no row matches. Only when the db read throws does it use the built-in table,
		// which covers fewer pairs and leaves null for the rest.
		String narticles = null;

		// get the number of articles from db (if exists)
		boolean someException = false;
		try {
			// Open shared database
			if(internalDb == null) {
				internalDb = new WikiInternalDbHandler(getApplicationContext());
				
				// Note that the open may actually need to read the database
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					internalDb.open();
				}
			}
			Cursor c = internalDb.fetchPurchaseDbByLang(language);
			Integer numarticles = 0;

			if (c.moveToFirst()) {
				do {
					Integer s = c.getInt(c.getColumnIndexOrThrow("size"));
					if (s.equals(size)) {
						numarticles = c.getInt(c
								.getColumnIndexOrThrow("narticles"));
						narticles = NumberFormat.getIntegerInstance().format(
								numarticles);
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

		// fallback in case of db error
		if (someException) {
			// Fallback counts, keyed by language code and tier size, used only after a db error.
			if (language.equals("ar") && size == 200)
				narticles = "90'000";
			if (language.equals("ar") && size == 500)
				narticles = "180'000";
			if (language.equals("cs") && size == 200)
				narticles = "100'000";
			if (language.equals("cs") && size == 500)
				narticles = "350'000";
			if (language.equals("da") && size == 200)
				narticles = "200'000";
			if (language.equals("de") && size == 200)
				narticles = "20'000";
			if (language.equals("de") && size == 500)
				narticles = "70'000";
			if (language.equals("de") && size == 1000)
				narticles = "190'000";
			if (language.equals("de") && size == 2000)
				narticles = "560'000";
			if (language.equals("de") && size == 4000)
				narticles = "1'500'000";
			if (language.equals("en") && size == 200)
				narticles = "15'000";
			if (language.equals("en") && size == 500)
				narticles = "40'000";
			if (language.equals("en") && size == 1000)
				narticles = "110'000";
			if (language.equals("en") && size == 2000)
				narticles = "300'000";
			if (language.equals("en") && size == 4000)
				narticles = "880'000";
			if (language.equals("es") && size == 200)
				narticles = "25'000";
			if (language.equals("es") && size == 500)
				narticles = "90'000";
			if (language.equals("es") && size == 1000)
				narticles = "250'000";
			if (language.equals("es") && size == 2000)
				narticles = "890'000";
			if (language.equals("fi") && size == 200)
				narticles = "110'000";
			if (language.equals("fi") && size == 500)
				narticles = "340'000";
			if (language.equals("fr") && size == 200)
				narticles = "20'000";
			if (language.equals("fr") && size == 500)
				narticles = "80'000";
			if (language.equals("fr") && size == 1000)
				narticles = "210'000";
			if (language.equals("fr") && size == 2000)
				narticles = "690'000";
			if (language.equals("he") && size == 200)
				narticles = "80'000";
			if (language.equals("he") && size == 500)
				narticles = "170'000";
			if (language.equals("hu") && size == 200)
				narticles = "70'000";
			if (language.equals("hu") && size == 500)
				narticles = "210'000";
			if (language.equals("it") && size == 200)
				narticles = "25'000";
			if (language.equals("it") && size == 500)
				narticles = "90'000";
			if (language.equals("it") && size == 1000)
				narticles = "270'000";
			if (language.equals("it") && size == 2000)
				narticles = "910'000";
			if (language.equals("ja") && size == 200)
				narticles = "20'000";
			if (language.equals("ja") && size == 500)
				narticles = "60'000";
			if (language.equals("ja") && size == 1000)
				narticles = "170'000";
			if (language.equals("ja") && size == 2000)
				narticles = "620'000";
			if (language.equals("ko") && size == 200)
				narticles = "100'000";
			if (language.equals("ko") && size == 500)
				narticles = "210'000";
			if (language.equals("nl") && size == 200)
				narticles = "100'000";
			if (language.equals("nl") && size == 500)
				narticles = "300'000";
			if (language.equals("nl") && size == 1000)
				narticles = "700'000";
			if (language.equals("nl") && size == 2000)
				narticles = "1'300'000";
			if (language.equals("no") && size == 200)
				narticles = "140'000";
			if (language.equals("no") && size == 500)
				narticles = "410'000";
			if (language.equals("pl") && size == 200)
				narticles = "50'000";
			if (language.equals("pl") && size == 500)
				narticles = "160'000";
			if (language.equals("pl") && size == 1000)
				narticles = "410'000";
			if (language.equals("pl") && size == 2000)
				narticles = "860'000";
			if (language.equals("pt") && size == 200)
				narticles = "40'000";
			if (language.equals("pt") && size == 500)
				narticles = "170'000";
			if (language.equals("pt") && size == 1000)
				narticles = "620'000";
			if (language.equals("ro") && size == 200)
				narticles = "150'000";
			if (language.equals("ro") && size == 500)
				narticles = "350'000";
			if (language.equals("ru") && size == 200)
				narticles = "25'000";
			if (language.equals("ru") && size == 500)
				narticles = "90'000";
			if (language.equals("ru") && size == 1000)
				narticles = "240'000";
			if (language.equals("ru") && size == 2000)
				narticles = "750'000";
			if (language.equals("sr") && size == 200)
				narticles = "80'000";
			if (language.equals("sr") && size == 500)
				narticles = "180'000";
			if (language.equals("sv") && size == 200)
				narticles = "120'000";
			if (language.equals("sv") && size == 500)
				narticles = "400'000";
			if (language.equals("sv") && size == 1000)
				narticles = "750'000";
			if (language.equals("th") && size == 200)
				narticles = "130'000";
			if (language.equals("tr") && size == 200)
				narticles = "90'000";
			if (language.equals("tr") && size == 500)
				narticles = "190'000";
			if (language.equals("zh") && size == 200)
				narticles = "40'000";
			if (language.equals("zh") && size == 500)
				narticles = "170'000";
			if (language.equals("zh") && size == 1000)
				narticles = "550'000";
		}
		return narticles;
	}

    /**
     * Same as the size version, but the catalogue row is matched by tier name; the size is derived
     * only for the fallback table.
     */
    private String getNumberArticlesFromLangAndName(String language, String dbname) {
        String narticles = null;
        boolean someException = false;
        Integer size = dbNameToOldSize(dbname);
        try {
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
                    if (s.equals(dbname)) {
                        Integer numarticles = c.getInt(c.getColumnIndexOrThrow("narticles"));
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
     * Tier name to MB. Anything not recognised, including lower-case "einstein", maps to 200.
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
     * Inverse of dbNameToOldSize for the five tier sizes; any other size gives null.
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
     * Fills a spinner from the list and selects defaultvalue when it is not null.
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
     * Recomputes the price bar for the current selection. If a listed wiki is not installed and
     * there are credits, it compares the list's own price with the credit's value and sets the buy
     * button to free, insufficient or residual. Without credits it shows the slot price, the
     * undiscounted subtotal including pro, and the saving. With nothing to download it shows the
     * pro price.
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
            for (wikiItem i : shoppingList) {
                Integer size = i.getSize();
                String language = i.getLanguage();
                String numart = i.getnumArt();
                String dbname = i.getDbName();

                // somedownload becomes true when at least one entry is not installed yet.
                if (!isAlreadyInstalled(i.getDbName(), language))
                    somedownload = true;
            }
        }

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
                // Credits and owned flags are cleared around getSkuFromCredits so it returns the
                // first slot of the list's rounded tier, that is, the list priced as new. They are
                // restored right after.
                availableCredits = 0;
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

                // Equal prices mean the credit pays exactly for the list, so the download is free.
                // A higher list price means the credit does not cover it. A lower one shows the
                // residual credit. Both of the last two disable the button. Example: a credit
                // worth €3.99 and a list worth €1.99 shows a residual of €2.00.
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
                // No credits: the normal price path, and the buy button stays usable.
                enableBuyButton = true;
                // Display standard prices
                String sku = getSkuFromCredits(shoppingList);
                price = getPriceFromSku(sku);
                barprice.setText(price);
                int i=0;
                String priceNodiscount = getNoDiscountFromCredits(shoppingList);
                if (priceNodiscount != null) {
                    try {
                        if (i == 0) {
                            f_price = Float.parseFloat(priceStringToValueCurrency(price)[0]);
                        }
                        String[] tmp2 = priceStringToValueCurrency(priceNodiscount);
                        f_price_no_discount = Float.parseFloat(tmp2[0]);
                        currency = tmp2[1];
                        // A NumberFormatException from any of these prices hides the subtotal and
                        // the discount.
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
                // The saving is the first-slot subtotal plus the pro price minus the slot price.
                // Example: subtotal €3.98, pro €2.99 and slot price €2.99 show a subtotal of €6.97
                // and a discount of −€3.98.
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

            // Once the user is pro, the pro row is left as it is.
            if (mIsPro)
                return;
            if (shoppingList.size() > 0) {
                proCheckBox.setChecked(true);
                proPrice.setPaintFlags(proPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                // Removing the strike-through also puts the pro price back into the price bar.
                if ((proPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) {
                    proPrice.setPaintFlags(proPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    barprice.setText(pricePro);
                }
            }
        }
    }

    /**
     * Confirms the purchase and lets the user allow mobile data; Wi-Fi stays on and cannot be
     * changed. The download3G choice is written as soon as it is toggled. Continue shows the close
     * dialog, starts downloading every shopping-list entry, and consumes a kept update purchase.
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
        checkWifi.setEnabled(false);
        checkWifi.setChecked(true);
        // Each checkbox row uses a light dialog theme wrapper around the activity.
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
                        dialog.dismiss();

                        // The close dialog and the downloads both start in this click, so the
                        // downloads run whatever the user does next.
                        popupYouMustCloseApp();
                        downloadWikis(shoppingList);
                        if (updatePurchase != null)
                            consumePurchase(updatePurchase);
                    }
                });
        ab.create().show();

    }

    /*
	 * launches the inventory query once billing setup and the purchase wrap have both succeeded
	 */
    public void queryInventoryAsync(){

    	// Both setup chains call this. The query launches only on the call that finds both ready,
    	// and queryInventoryLock blocks a second launch. A failed side shows the restart dialog; a
    	// side still running is only logged.
    	if (logs) Log.d("PurchaseActivity","queryInventoryAsync called");
    	
    	if (isIabSetup && isPurchaseWrapOk){
    		if (logs) Log.d("PurchaseActivity","queryInventoryAsync: Iab is setup, purchase wrap is OK");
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
    
    /**
     * Stored unlock level: 0 when nothing is stored, 1 after pack, update or upgrade purchases or
     * recovery, 2 after platinum.
     */
    private int detectunlock(){
    	
    	int unlock = PreferenceManager.getDefaultSharedPreferences(this).getInt("unlockapp", 0);
	    return unlock; 
	}
    
    /**
     * Writes the level synchronously with commit and returns the value read back.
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
     * Sends an analytics event. If the tracker throws IllegalStateException, it sets the
     * application context and retries once; a second failure propagates.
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
    
    /**
     * Sends a screen view, with the same single retry after setting the context.
     */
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
     * Splits a store price into [number, currency]. Code points 0x30 to 0x39 are '0' to '9' and go
     * to the number, and the first '.' or ',' becomes the decimal point. Every other character,
     * including spaces and later separators, goes to the currency. Example: "€1,99" gives "1.99"
     * and "€"; "1.234,56 €" gives "1.23456" and ", €". Text without digits gives an empty number.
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
 
    /**
     * Warns about space. For a single wiki that is not mini, it lowers the entry's tier name in
     * place until the space test passes and offers to buy that tier. Example: advanced is tried as
     * basic, then mini; basic goes straight to mini. Only the name changes, not the size field.
     */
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
        	if (!shoppingList.get(0).getDbName().equals("mini")){
        		// reduce size
        		Integer size = dbNameToOldSize(shoppingList.get(0).getDbName());
        		
        		ArrayList<Integer> sizes = new ArrayList<Integer>();
        		sizes.add(2000);
        		sizes.add(1000);
        		sizes.add(500);
        		sizes.add(200);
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
				
				// The SKU now follows the smaller tier; null leaves the dialog with only the
				// continue button.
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
	 * Continue starts a new instance of this activity and finishes the current one; cancel only
	 * finishes.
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

    	// selectedWiki is a copy of shoppingList index 0: setSize and setDbName below make it the
    	// larger offer, which replaces the entry only when the user takes the offer.
    	wikiItem selectedWiki = new wikiItem(shoppingList.get(0).getSize(), shoppingList.get(0).getLanguage(),
    			shoppingList.get(0).getnumArt(), shoppingList.get(0).getVersion(), shoppingList.get(0).getDbName());
    	// Only a wiki of the default tier (namedefault) gets the offer: basic is offered advanced,
    	// and advanced is offered Einstein, or expert when Einstein is missing. Any other tier, a
    	// missing target, an SQL error or too little space for the target goes straight to the
    	// purchase of sku.
    	String dbname = selectedWiki.getDbName();
    	int size_dbname = selectedWiki.getSize();
    	
    	if (dbname.equals(namedefault)){
    		wikiItem newWiki;
    		String selectedSku;
    		final String lang = selectedWiki.getLanguage();
    		
    		String targetName = "advanced";
    		if (namedefault.equals("advanced")) targetName = "Einstein"; else if (namedefault.equals("basic")) targetName = "advanced"; 
    		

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
	        	if (isThereEnoughFreeSpaceOnSD(localShoppingList)){
		    		final Dialog dialog = new Dialog(PurchaseActivity_simple2.this,R.style.FullHeightDialog);
		    		dialog.setContentView(R.layout.offline_buy_larger_db);
		    		dialog.setOwnerActivity(PurchaseActivity_simple2.this);
		    		dialog.setCancelable(false);	// CAREFULL WITH THIS!!! WILL TRAP ANDROID BACK BUTTON!!!
		    		 		    		    		
		    		// SKU for the target alone, credits included. Its price is compared with the
		    		// original sku's to show the difference.
		    		final String upgradedSku = getSkuFromCredits(localShoppingList);
		    		
		    		// The dialog text compares the article count of basic with that of the target.
		    		String msg = String.format(getResources().getString(R.string.offline_buy_larger_db_0),getNumberArticlesFromLangAndName(newWiki.getLanguage(),"basic"));
		    		msg += String.format(getResources().getString(R.string.offline_buy_larger_db_1),getNumberArticlesFromLangAndName(newWiki.getLanguage(),newWiki.getDbName()));
		    		
		    		try{
		    			float price_diff = Float.valueOf(priceStringToValueCurrency(getPriceFromSku(upgradedSku))[0]);
		    		
		    			String[] garbo = priceStringToValueCurrency(getPriceFromSku(selectedSku));
		    			
		    			price_diff -= Float.valueOf(garbo[0]);
		    			
		    			// Appends the difference to the currency text, formatted in the default
		    			// locale, so the decimal mark may be a comma. Example: target €3.99 and
		    			// original €1.99 give "€2.00".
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
		        	
		        	// Accepting replaces the first entry with the larger wiki before the flow
		        	// starts, so the later download takes the larger tier.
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
		        	
		        	// Declining buys the original sku and leaves the list unchanged.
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
    
    /**
     * Adds up the catalogue sizes of the listed wikis, found by language and tier name (0 when no
     * row matches), and requires more free GiB than 1.15 × MB / 1000. Example: one 1000 MB wiki
     * needs more than 1.15 GiB free.
     */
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
     * The same test for a list other than the shopping list.
     */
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
     * The same test for a single size in MB, used by the language listener.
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
    
    /**
     * Free bytes on external storage; both factors are cast to long before multiplying, so the
     * product does not overflow int.
     */
    private long getAvailableFreeSpaceOnDevice(){
    	
    	long sdAvailSize =0;
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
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
        // Back finishes after a successful purchase. Otherwise the non-pro build shows the pro
        // offer, whose "no thanks" button finishes. The key is consumed either way; other keys get
        // the default handling.
        boolean result = false;
        switch (keyCode) {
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


    /**
     * Builds one purchase row in the given container: a language spinner, a tier spinner, a
     * message, a price and a checkbox. itemselectedlist holds the single wiki this row has chosen,
     * and wikiforlang the tiers its language offers. The row adds its choice to the shared
     * shopping list and takes it out again when the choice or the checkbox changes.
     */
    private void createSpinnerInLayout(int idrelativelayout, String defaultvalue, ArrayList<String> stringarr) {

        final ArrayList<wikiItem> itemselectedlist = new ArrayList<wikiItem>();
        final ArrayList<wikiItem> wikiforlang = new ArrayList<wikiItem>();
        final RelativeLayout Rl = (RelativeLayout) findViewById(idrelativelayout);

        Spinner spilang = new Spinner(mCtx);
        // Every row reuses the same view ids. The layout rules below resolve them among siblings
        // in the same container, so each row lays out its own views.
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
        cb.setChecked(false);
        int id = 0;
        // The checkbox id identifies the row, so the update and upgrade cards can find and untick
        // it as buy_cb0 to buy_cb2.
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

                // On a language choice, the default tier drops to a smaller one when free space is
                // short: basic to mini, and advanced to basic and then mini. The fallback can
                // rewrite namedefault itself, so later rows start from basic.
                String nameaftercontrol = "basic";
                sizedefault = 1;

                String lang = (String) parent.getItemAtPosition(pos);
                // The spinner shows display names, while the db is keyed by code.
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


                        // This third scan runs only when the second found no room for advanced,
                        // and then picks between basic and mini.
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
                    if (!wikiforlang.isEmpty()) {
                        wikiforlang.clear();
                    }
                    // Tiers already in the shopping list for this language are left out.
                    getArrayListWikiForLang(lang, wikiforlang);
                    if (spinnertype.equals("name")) {
                        for (wikiItem i : wikiforlang) {
                            nartarraystring.add(i.getDbName());
                            // The default tier is used only when the language offers at least one
                            // tier.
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

                // On a tier choice, the row swaps its previous choice in the shopping list for the
                // new one, never adding an installed wiki. It shows the size and article count or
                // the installed note, recomputes credits, shows the choice's undiscounted price,
                // and updates the totals when the row is ticked.
                String dbname = null;
                Integer itemsize = 0;
                String sizestring = (String) parent.getItemAtPosition(pos);
                // A label containing a space starts with a size. Tier names map to their sizes,
                // and only a matched name sets dbname, which the loop below needs.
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
                        if (i.getDbName().equals(dbname)) {
                            String lang = i.getLanguage();
                            itemsize = i.getSize();
                            String name = i.getDbName();
                            Boolean exsist = isAlreadyInstalled(name, lang);

                            // First choice for this row: it is added to the list unless already
                            // installed.
                            if (itemselectedlist.size() == 0) {
                                if (!exsist) {
                                    shoppingList.add(i);
                                }

                                itemselectedlist.add(i);
                            } else {
                                // A later choice first removes the earlier one from the list,
                                // found by language and size, then records the new one and adds it
                                // unless installed.
                                int dai = -1;
                                if (shoppingList.size() > 0) {

                                    for (wikiItem p : shoppingList) {
                                        if (p.getLanguage().equals(itemselectedlist.get(0).getLanguage()) && (p.getSize().compareTo(itemselectedlist.get(0).getSize()) == 0)) {
                                            dai = shoppingList.indexOf(p);
                                        }
                                    }
                                    if (dai != -1) shoppingList.remove(dai);
                                }

                                if (!itemselectedlist.isEmpty())
                                    itemselectedlist.remove(itemselectedlist.get(itemselectedlist.size() - 1)); //It means that itemselectedlist lenght is 1

                                itemselectedlist.add(i);
                                if (!exsist)
                                    shoppingList.add(i); //Add only one size per lang in the shopping list
                            }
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

                            Integer gpMb = calculatePurchasedMb(mIs200, mIs201, mIs202, mIs500, mIs501, mIs502, mIs1000, mIs1001, mIs2000, mIs2001, mIs4000, mIs4001, mIs8000, mIs16000);
                            Integer inMb = countMbInInternalDb();
                            availableCredits = calculateRoundedUpCredits(gpMb, inMb);

                            if (!itemselectedlist.isEmpty()) {
                                // The row's price is the undiscounted first-slot price of the
                                // chosen tier, or blank when that wiki is installed.
                                String sku = getSkuFromCredits(itemselectedlist);

                                String pricetrue = getPriceFromSku(sku);
                                String priceNodiscount = getNoDiscountFromCredits(itemselectedlist);

                                String[] tmp;
                                Float f_price = null, f_price_no_discount = null;
                                if (priceNodiscount != null) {
                                    try {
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
        // Unticking parks the row's choice in copy, removes it from the list and disables both
        // spinners. Ticking clears the update and upgrade selection, sets the buy button back to
        // BUYNEW, puts the parked choice back unless installed, and enables the spinners again.
        // Totals are recomputed both ways.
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
                        shoppingList.remove(itemselectedlist.get(0)); //itemselectedlist has only one item at a time

                    }
                    // Untick the news checkbox when nothing is left to buy and the package is not pro
                    if ((shoppingList.isEmpty() == true) && (isPackagePro() == false)) {
                        // newscheckbox exists only outside a pro package, which the condition
                        // checks.
                        newscheckbox.setChecked(false);
                    }
                    sumpriceandupdate();
                    spilang.setEnabled(false);
                    spisize.setEnabled(false);
                } else {
                    clearAnySelectionOnUpdate();
                    setBuyButtonBehaviour(BUYBUTTON.BUYNEW);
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

    /**
     * Converts dp to pixels with the display density, truncating. Example: 40 dp at density 2.0
     * gives 80 px.
     */
    private int getPixelsFromDips(int dips) {
        int px =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, getResources().getDisplayMetrics());
        return px;
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        // Outside recovery, a null billing helper means billing setup was never started, so the
        // activity finishes with result 7.
        if(!_isRecovering && mHelper == null) {
            setResult(7, getIntent());
            finish();
        }
        super.onResume();
    }

    /**
     * Reads /proc/mounts and keeps the second field of lines mentioning vfat or /mnt. A mount
     * point is kept when it is the primary external storage, or when it is a vold block device
     * that is not a secure, asec, obb, device-mapper or tmpfs mount. Returns null when the file
     * cannot be read.
     */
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
                    StringTokenizer tokens = new StringTokenizer(line, " ");
                    tokens.nextToken();
                    String mount = tokens.nextToken();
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



    /**
     * Reuses the larger-db dialog layout for the pro offer. The dialog cannot be cancelled, so one
     * of its two buttons must be used. Nothing is shown for a pro package.
     */
    protected void popupBuyProDialog() {
        final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
        dialog.setContentView(R.layout.offline_buy_larger_db);
        dialog.setOwnerActivity(this);
        dialog.setCancelable(false);


        if (!isPackagePro()) {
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

    /**
     * Welcome dialog: purchase only closes it; skip also finishes the activity.
     */
    private void offlinedialog() {
        final Dialog offlined = new Dialog(this, R.style.FullHeightDialog);

        offlined.setContentView(R.layout.welcome_nogold);
        offlined.setOwnerActivity(this);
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

    /**
     * Always false, so every pro-package branch in this class stays inactive.
     */
    private boolean isPackagePro() {
        return false;
    }

    /**
     * A package lookup; NameNotFoundException means the package is not installed.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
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

    /**
     * hasoffline is set to 1 after any pack, update or upgrade purchase and after a successful
     * recovery.
     */
    private boolean hasOfflineDbs() {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int hasoffline = prefs.getInt("hasoffline", 0);
        if(hasoffline>0) return true;
        else return false;
    }

    /**
     * Builds the update card from every working wiki; when no offline db was ever bought, the card
     * is collapsed by giving it zero height.
     */
    private void createUiForUpdates() {
        if(hasOfflineDbs()) {
            try {
                if (internalDb == null) {
                    internalDb = new WikiInternalDbHandler(getApplicationContext());
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        internalDb.open();
                    }
                }
                Cursor c = internalDb.fetchAllWorkingWiki();
                int i = 0;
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
            params.height = 0;

        }
    }

    /**
     * Adds the update entry: a spinner of the given wikis that have room to be downloaded again,
     * and a checkbox that selects the update. Because wikis failing the space test are left out,
     * shownLangs and shownNames map spinner positions back to language and tier.
     */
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
            // Old and new tier are the same, so the test only needs room for the new copy minus
            // the old file.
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
        // Selecting a wiki stores it as the update target and shows its update price.
        su.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                setUpdateWiki(shownLangs.get(arg2), shownNames.get(arg2));
                calculateAndShowUpdatePrice();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        su.setLayoutParams(slp);

        CheckBox cb = new CheckBox(this);
        cb.setId(getCheckBoxId(0));
        cb.setChecked(false);
        // Toggling from false leaves the box checked; the listener is attached afterwards, so this
        // toggle does not run it.
        cb.toggle();
        RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        clp.setMargins(dip2pix(10), 0, 0, 0);
        cb.setLayoutParams(clp);

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the update unticks the three purchase rows and the upgrade checkbox, so
                // only one kind of purchase is selected at a time.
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
        rparams.addRule(RelativeLayout.BELOW, R.id.purchase_updatedb_text_2);

        container.addView(entryContainer);

        // With no wiki to update, the card is collapsed.
        if(wikis.size()==0) container.getLayoutParams().height = 0;

        updateUiCreated = true;
    }

    /**
     * Unticks the update and upgrade checkboxes; a missing one throws NullPointerException, which
     * is logged.
     */
    private void clearAnySelectionOnUpdate() {
        Log.d("PurchaseActivity", "clearAnySelectionOnUpdate()");
        try {
            ((CheckBox) findViewById(getCheckBoxId(0))).setChecked(false); }
        catch (NullPointerException e) { e.printStackTrace(); }
        try {
            ((CheckBox) findViewById(getCheckBoxId(1))).setChecked(false); }
        catch (NullPointerException e) { e.printStackTrace(); }
    }

    /**
     * Shows the update price for the stored tier name and enables the buy button. With no wiki
     * chosen the price is null.
     */
    protected void calculateAndShowUpdatePrice() {
        String price = getPriceUpdate(updateLang, updateName);
        TextView barprice = (TextView) findViewById(R.id.bar_price);
        barprice.setText(price);

        TextView subtotal = (TextView) findViewById(R.id.bar_grand_total_price);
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

    /**
     * Maps indexes 0 to 9 to layout ids; any other index gives 0.
     */
    private int getLangId(int i) {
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

    /**
     * Maps indexes 0 to 9 to layout ids; any other index gives 0.
     */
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

    /**
     * Maps only indexes 0 to 7; any other index gives 0.
     */
    private int getPriceId(int i) {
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

    /**
     * In this class index 0 is the update checkbox and index 1 the upgrade checkbox; other indexes
     * up to 9 map to their ids, the rest to 0.
     */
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

    /**
     * Index 0 is the update entry and index 1 the upgrade entry; an unmatched index gives 0.
     */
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

    /**
     * Compares with the tier names from string resources, so it matches only where those strings
     * equal the names produced by oldSizeToDbName. An unknown name gives null, and a null name is
     * caught and gives null.
     */
    private String getPriceUpdate(String lang, String name) {
        String price = null;
        try {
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
        // The same matching as getPriceUpdate; an unknown name gives the string "null".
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


    /**
     * Free space plus the length of the old file must exceed 1.15 × the new db's catalogue size in
     * bytes. Example: 200 MiB free, a 500 MiB old file and a 500 MB new db give 700 − 575 = 125
     * MiB, so true. A missing old file counts as 0, and no catalogue row gives false.
     */
    private boolean isThereEnoughSpaceForUpgradeOrUpdate(String lang, String oldname, String newname) {
        boolean ret = false;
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
        if (c.moveToFirst()) {
            // size is stored in MB; keep a 15% margin for the new db
            long upgradesize = c.getInt(c.getColumnIndexOrThrow("size")) * 1024L * 1024L;
            if (((double) free + (double) fsize - 1.15 * (double) upgradesize) > 0.0)
                ret = true;
        }
        return ret;
    }

	/**
	 * Only upward pairs have a SKU; any other pair gives the string "null".
	 */
	private String getUpgradeSku(String lang, String name, String nameto) {
		String sku = "null";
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

	/**
	 * The same conversion as getPixelsFromDips, but using the window's display metrics.
	 */
	public int dip2pix(int dip) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int pix = (int) ((float)dip * metrics.density);
		return pix;
	}

    /**
     * Goes through the working wikis. A wiki of the four lower tiers is offered for upgrade only
     * when billing and the wrap are ready, no upgrade to expert or Einstein is owned, and neither
     * tier has both slots owned. Any wiki with a newer catalogue version is offered for update. It
     * then builds the cards, preselects one, unticks the purchase rows and collapses the pro bar.
     */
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
                            // A newer catalogue version of the same tier makes the wiki an update
                            // candidate.
                            Cursor c1 = internalDb.fetchPurchaseDbByLangAndSize(lang, name);
                            int newversion = c1.getInt(c1.getColumnIndexOrThrow("version"));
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
                    // With no upgrade candidate, upgradeOffered is cleared so preselectPurchase
                    // does not select the collapsed card.
                    upgradeOffered = false;
                    RelativeLayout upgradeCard = (RelativeLayout) findViewById(R.id.purchase_upgradedb_bar);
                    upgradeCard.getLayoutParams().height = 0;
                } else {
                    createUpgradeEntryWithCheckbox(wlangs, wnames);
                }

                // The update entry is built only once; updateUiCreated is set at its end, so later
                // calls from updatewikidb and the inventory listener reuse it.
                if (!updateUiCreated) {
                    createUpdateEntryWithCheckbox(updlangs, updnames);
                }
                // A pending update is preselected ahead of an upgrade.
                if (proposeUpdate) {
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

                // The pro bar is collapsed whenever an offline db exists.
                RelativeLayout getpro = (RelativeLayout) findViewById(R.id.get_pro_bar);
                getpro.getLayoutParams().height = 0;
            } catch (SQLException e) {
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
	 * Builds or refreshes the upgrade entry. Views from an earlier call are found by id and
	 * reused, and only views created now are added to the layout. The source spinner lists wikis
	 * with at least one target that fits in free space; the target spinner lists those targets.
	 */
	private void createUpgradeEntryWithCheckbox(final ArrayList<String> wlangs,
			final ArrayList<String> wnames) {
        boolean addEntryContainer = false;
        boolean addSS = false;
        boolean addSU = false;
        boolean addCB = false;
		RelativeLayout container = (RelativeLayout) findViewById(R.id.purchase_upgradedb_bar);
		RelativeLayout entryContainer = (RelativeLayout) findViewById(getEntryId(1));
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
		// The wikis shown in the source spinner, in spinner order, each with its own targets: a
		// wiki with no target that fits (or none in the catalogue) is not shown, so spinner
		// positions do not index wlangs/wnames.
		final ArrayList<String> shownLangs = new ArrayList<String>();
		final ArrayList<String> shownNames = new ArrayList<String>();
		final ArrayList<ArrayList<String>> shownTargets = new ArrayList<ArrayList<String>>();
		int i, j;
		for (i = 0; i < wlangs.size(); i++) {
			ArrayList<String> targets = getPossibleUpgradeTargets(wnames.get(i), wlangs.get(i));
			ArrayList<String> plausibleTargets = new ArrayList<String>();
			for(j = 0; j < targets.size(); j++) {
				String upgradeto = (String) targets.get(j);
				// Each target is tested for space again, with the same test
				// getPossibleUpgradeTargets already applied.
				if (isThereEnoughSpaceForUpgradeOrUpdate(wlangs.get(i), wnames.get(i), upgradeto)) {
					Log.w("PurchaseActivity", String.format("Upgrade %s %s Possible", code2language(wlangs.get(i)), wnames.get(i)));
					plausibleTargets.add(upgradeto);
				} else {
					Log.w("PurchaseActivity", String.format("Upgrade %s %s IMPOSSIBLE Not enough space", code2language(wlangs.get(i)), wnames.get(i)));
				}
			}
			if (plausibleTargets.size() > 0) {
				wikis.add(String.format("%s %s", code2language(wlangs.get(i)),
						wnames.get(i)));
				shownLangs.add(wlangs.get(i));
				shownNames.add(wnames.get(i));
				shownTargets.add(plausibleTargets);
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
			    // Selecting a source stores it and loads that source's own targets into the target
			    // spinner.
			    setUpgradeWiki(shownLangs.get(arg2), shownNames.get(arg2));
				ArrayAdapter<String> ato = createAdapterForTargetUpgrade(shownNames.get(arg2), shownLangs.get(arg2),
						shownTargets.get(arg2));
				ato.setDropDownViewResource(R.layout.spinneradapter_row);
				sto.setAdapter(ato);
				// the new list starts at its first target; the target spinner may not report
				// that position again if it was already there
				setUpgradeWikiTo(shownTargets.get(arg2).get(0));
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

		// Before any selection event, the target spinner is filled for the source currently shown,
		// or left empty when there is none.
		int shown = su.getSelectedItemPosition();
		if (shown >= 0 && shown < shownLangs.size()) {
			adapterto = createAdapterForTargetUpgrade(shownNames.get(shown),
					shownLangs.get(shown), shownTargets.get(shown));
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
				// upTo is the list last passed to createAdapterForTargetUpgrade, which is the list
				// the target spinner shows.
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
		cb.setId(getCheckBoxId(1));
		cb.setChecked(false);
		// The upgrade is selected only when the card offers a wiki to upgrade: with none listed
		// the card is collapsed and the buy button must not turn into UPGRADE with no source.
		upgradeOffered = wikis.size() > 0;
		if (upgradeOffered) {
			cb.toggle();
		} else {
			setUpgradeWiki(null, null);
			setUpgradeWikiTo(null);
		}
        RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        clp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        clp.addRule(RelativeLayout.ALIGN_BASELINE, sto.getId());
        clp.setMargins(dip2pix(10), 0, 0, 0);
		cb.setLayoutParams(clp);
		// Checking the upgrade unticks the purchase rows and the update checkbox, then switches
		// the buy button to UPGRADE.
		cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(
					final CompoundButton buttonView, final boolean isChecked) {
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
        // addNew is true only when at least one view had to be created on this call.
        if (addSS || addEntryContainer || addSU || addCB)
            addNew = true;

        if (addNew) {
            entryContainer.addView(textupgr);
            entryContainer.addView(textto);
            entryContainer.addView(su);
            entryContainer.addView(sto);
            entryContainer.addView(cb);
        }

        RelativeLayout.LayoutParams elp = (RelativeLayout.LayoutParams) entryContainer.getLayoutParams();
        elp.addRule(RelativeLayout.BELOW, R.id.purchase_updatedb_text_2);

        if (addNew)
            container.addView(entryContainer);

        // With no wiki to upgrade, the card is collapsed.
        if (wikis.size() == 0) {
            container.getLayoutParams().height = 0;
        }
		upgradeUiCreated = true;
	}

	/**
	 * Any null argument gives an empty adapter and leaves upTo as it was. Otherwise upTo becomes
	 * the given list, and the adapter shares it.
	 */
	protected ArrayAdapter<String> createAdapterForTargetUpgrade(final String name,
			final String lang, final ArrayList<String> targets) {
		ArrayAdapter<String> adapter;
		if (name == null || lang == null || targets == null) {
			adapter = new ArrayAdapter<String>(this, R.layout.spinneradapter_prompt, new ArrayList<String>());
		} else {
			upTo = targets;
			adapter = new ArrayAdapter<String>(this, R.layout.spinneradapter_prompt, upTo);
		}
		return adapter;
	}

	/**
	 * Expert and Einstein are the only targets: mini, basic and advanced may get either, and
	 * expert may get Einstein. Each target is kept only if it fits in free space; any other name
	 * gives an empty list.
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

	protected void setUpgradeWiki(String lang, String name) {
        upgradeFromLang = lang;
        upgradeFromName = name;
    }

	protected void setUpgradeWikiTo(String name) {
	    upgradeToName = name;
    }
	
	/**
	 * Needs source language, source tier and target all set; otherwise the price bar and the buy
	 * button are left unchanged.
	 */
	protected void calculateAndShowUpgradePrice() {
		if (upgradeFromLang != null && 
			upgradeFromName != null && 
			upgradeToName   != null) {
			// compute sku
        	String sku = getUpgradeSku(upgradeFromLang,upgradeFromName,upgradeToName);
        	// get upgrade price from sku
        	String price = getUpgradePriceFromSku(sku);
   		    //text view
            TextView barprice = (TextView)findViewById(R.id.bar_price);
            barprice.setText(price);
    	    // explanation
            TextView barTotal = (TextView)findViewById(R.id.bar_grand_total_price);
            barTotal.setText("");
            TextView expl = (TextView)findViewById(R.id.bar_explain_negative_price);
            expl.setText("");
            // buy button
            Button  pbuy = (Button)findViewById(R.id.purchase_buy_pro_noads_button);
        	pbuy.setText(getResources().getString(R.string.offline_buy_button_upgrade));
            pbuy.setEnabled(true);
            this.enableBuyButton = true;
		}
	}

	/**
	 * Stored price for an upgrade SKU; "null" or an unknown SKU gives null.
	 */
	private String getUpgradePriceFromSku(String sku) {
		String price = null;
    	if (sku.equals(SKU_UPGRADE_MINI_TO_EXPERT)) {
   			price = priceUpM2Ex;
    	} else if (sku.equals(SKU_UPGRADE_MINI_TO_EINSTEIN)) {
   			price = priceUpM2Ei;
    	} else if (sku.equals(SKU_UPGRADE_BASIC_TO_EXPERT)) {
   			price = priceUpB2Ex;
    	} else if (sku.equals(SKU_UPGRADE_BASIC_TO_EINSTEIN)) {
   			price = priceUpB2Ei;
    	} else if (sku.equals(SKU_UPGRADE_ADVANCED_TO_EXPERT)) {
   			price = priceUpA2Ex;
    	} else if (sku.equals(SKU_UPGRADE_ADVANCED_TO_EINSTEIN)) {
   			price = priceUpA2Ei;
    	} else if (sku.equals(SKU_UPGRADE_EXPERT_TO_EINSTEIN)) {
   			price = priceUpEx2Ei;
    	}  
        return price;
	}
    
    /**
     * Consumes the purchase asynchronously. The outcome is only logged and sent to analytics;
     * nothing waits for it.
     */
    protected void consumePurchase(final Purchase purchase) {
		mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				String s;
				if (result.isSuccess()) {
					s = "OK";
				} else {
					s = "NOK";
				}
				Log.w("PurchaseActivity", "consume purchase " + purchase.getSku() + " success: " + s);
				Log.w("PurchaseActivity", purchase.getOriginalJson());
   				trackEvent("purchase", updateLang + " " + updateName, purchase.getSku(), 0L);
			}
		});    	
    }
	
	/**
	 * Builds a purchase record for update_expert with the expected payload and passes it straight
	 * to the purchase listener, without billing. Response code 0 counts as success in IabResult.
	 */
	private void tryUpdate() {
		try {
			IabResult result = new IabResult(0,"Provamelo");
			JSONObject j = new JSONObject();
			j.put("orderId","1");
			j.put("packageName", getPackageName());
			j.put("purchaseTime", System.currentTimeMillis());
			j.put("purchaseState", 0);
			j.put("developerPayload", "edoTextNumber1");
			j.put("purchaseToken", "token");
			j.put("productId", "update_expert");
			Purchase info = new Purchase("inapp", j.toString(), null);
			// simulate a finished purchase for testing
			mPurchaseFinishedListener.onIabPurchaseFinished(result,info);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The same as tryUpdate, for the given upgrade SKU.
	 */
	private void tryUpgrade(String sku) {
		try {
			IabResult result = new IabResult(0,"Provamelo");
			JSONObject j = new JSONObject();
			j.put("orderId","1");
			j.put("packageName", getPackageName());
			j.put("purchaseTime", System.currentTimeMillis());
			j.put("purchaseState", 0);
			j.put("developerPayload", "edoTextNumber1");
			j.put("purchaseToken", "token");
			j.put("productId", sku);
			Purchase infoup = new Purchase("inapp", j.toString(), null);
			// simulate a finished purchase for testing
			mPurchaseFinishedListener.onIabPurchaseFinished(result,infoup);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * With offline dbs it looks at the first working wiki. An expert or Einstein wiki with a newer
	 * catalogue version preselects the update; anything else preselects the upgrade when one is
	 * offered. Without offline dbs it clears the one-week-later reminder when the screen was
	 * opened from it, then ticks the first purchase row.
	 */
	private void preselectPurchase() {
		boolean hod = hasOfflineDbs();
		if (hod) {
			if (internalDb == null) {
				internalDb = new WikiInternalDbHandler(this.getApplicationContext());
				if (Build.VERSION.SDK_INT < 11) {
					internalDb.open();
				}
			}
			Cursor c = internalDb.fetchAllWorkingWiki();
			if (c.moveToFirst()) {
				// current wiki has been installed with which size?
				int oldsize = c.getInt(c.getColumnIndexOrThrow("size"));
				String lang = c.getString(c.getColumnIndexOrThrow("lang"));
				int version = c.getInt(c.getColumnIndexOrThrow("version"));
				boolean upgrade = false;	
				if (oldsize == 2000 || oldsize == 4000) {
					// check if something new is available
					Cursor cp = internalDb.fetchPurchaseDbByLangAndSize(lang,oldSizeToDbName(oldsize));
					if (cp.moveToFirst()) {
						// purchase database is available, propose the update if it is newer
						int newversion = cp.getInt(cp.getColumnIndexOrThrow("version"));
						if (version < newversion) {
							CheckBox cb = (CheckBox)findViewById(getCheckBoxId(0));
							cb.setChecked(false);
							cb.toggle();
						} else {
							// propose upgrade
							upgrade = true;
						}
					} else {
						// propose upgrade
						upgrade = true;
					}
				} else {
					// propose upgrade
					upgrade = true;
				}
				if (upgrade) {
					CheckBox cb = (CheckBox)findViewById(getCheckBoxId(1));
					// only an upgrade card that lists a wiki to upgrade can be selected
					if (cb != null && upgradeOffered) {
						cb.setChecked(false);
						cb.toggle();
					}
				}
			}
		} else {
			//  check if purchase screen is launched from notifications
			Log.w("PurchaseActivity", "check if oneweeklater");
			Intent intent = this.getIntent();
			if (intent != null) {
				Log.w("PurchaseActivity", "intent != null");
				if (intent.getExtras() != null) {
					Log.w("PurchaseActivity", "extras != null");
					if (intent.getExtras().containsKey("oneweeklater")) {
						Log.w("PurchaseActivity", "oneweeklater present");
						// yes, cancel alarm
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
						// The reminder is cleared by storing -1, and a value of 0 or less counts
						// as already cleared. The default of 1 makes a missing key count as still
						// set.
						long alarmtime = sp.getLong("oneweeklater", 1);
						if (alarmtime > 0) {
							Log.w("PurchaseActivity", "oneweeklater alarm must be removed");
							SharedPreferences.Editor edit = sp.edit();
							edit.putLong("oneweeklater", -1);
							edit.commit();	
						} else {
							Log.w("PurchaseActivity", "oneweeklater alarm already removed");
						}			
					}
				}
			}
			// select buy button
			try {
				CheckBox cb = (CheckBox)findViewById(R.id.buy_cb0);
				cb.setChecked(true);	
				Log.w("PurchaseActivity", "check checkbox");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
          
    //Common Code
    public class AsyncQuery extends AsyncDBQuery { 
    	 private String TAG = "AsyncDBQuery";
    	 private String loading = "Loading";
    	 
    	 @Override
    	 protected void onPreExecute() {     		 
     		if (logs) {    		
     			Log.i(TAG,"loading asynk");
     		}  
     		
     		// Reuses the wait dialog from onCreate when one exists, and makes it cancelable.
     		try {			
     			if(waitdialog==null){
     				waitdialog =ProgressDialog.show(PurchaseActivity_simple2.this, "", loading, true);
     			}
     			waitdialog.setCancelable(true);
     		} catch (Exception e) {				
     			e.printStackTrace();
     		} 
     	 }
    	    
     	 // After doInBackground, on the UI thread
    	 @Override
    	 protected void onPostExecute(String streamtostring) {

    		 
     		// The response must carry the "444" marker within its last ten characters. The marker
     		// and line breaks are removed, and the rest, SQL statements separated by '#', goes to
     		// updatewikidb. A missing marker or a null response marks the wrap as failed and
     		// finishes the activity.
     		String InsertStringforDb=null;
    		if (logs) {
    			Log.i(TAG,"onpostexecute:" + streamtostring);
    		}
    		if (streamtostring != null) {
    			// the last characters of the response carry the "444" end marker
    			String stringctrl = streamtostring.substring(Math.max(0, streamtostring.length()-10));
    			if (logs) {
    				Log.i(TAG,stringctrl);
    			}
    			if(stringctrl.contains("444")){  
    				try {
    					InsertStringforDb = streamtostring.replace("#444","").replace("\r\n", "").replace("\n", "");
    				} catch (Exception e) {
    					e.printStackTrace();
    		     		popupAskUserToRestart();
    				}
    	    		try {
    					new updatewikidb().execute(InsertStringforDb);
	    			} catch (Exception e) {
	    				e.printStackTrace();
	    	     		popupAskUserToRestart();
	    			}
    				if (logs) {
    					Log.i(TAG,"downloadnewsforCountry - stringa OK");
    				}
    		
    			} else {
    				isPurchaseWrapFailed = true;
    				if (logs) {
    					Log.i(TAG,"downloadnewsforCountry - stringa corrotta");
    				}
    				Toast.makeText( PurchaseActivity_simple2.this.getBaseContext(), "Error 123: please contact developer", Toast.LENGTH_LONG).show();
    	    		try {
    					if(waitdialog.isShowing()){
    						waitdialog.dismiss();
    					} 
    				} catch (Exception e) {				
    					try {
    						e.printStackTrace();
    					} catch (Exception e2) {
    						e2.printStackTrace();
    					}
    				}					
    				try{
    					PurchaseActivity_simple2.this.finish();
    				} catch (Exception e) {
    					e.printStackTrace();
    					PurchaseActivity_simple2.this.finish();
    				}
    			}
    			if (logs) {
    				Log.i(TAG,"downloadnewsforCountry - fine");
    			}
    		} else {
    			isPurchaseWrapFailed = true;
    			if (logs) {
    				Log.i(TAG,"downloadnewsforCountry - risposta del server errata");
    			}
    			Toast.makeText( PurchaseActivity_simple2.this.getBaseContext(), "Sorry, no network connection. Please try again later", Toast.LENGTH_LONG).show();
 	    		try {
					if(waitdialog.isShowing()){
						waitdialog.dismiss();
					} 
				} catch (Exception e) {				
					try {
						e.printStackTrace();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}					
				try{
					PurchaseActivity_simple2.this.finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
     		}
    	 }
    }
	
	public class RecoverLocalWikiFilesAsynk extends AsyncTask<Void,Void, Boolean> {

    	@Override
    	protected void onPreExecute() {			
    		// Replaces any open wait dialog with one that cannot be cancelled while recovery runs.
    		try {
    			if (waitdialog == null) {
    				waitdialog =ProgressDialog.show(PurchaseActivity_simple2.this, "", "Recovering Wiki Databases", true);
    			} else {
    				waitdialog.dismiss();// dismiss the existing dialog
    				waitdialog =ProgressDialog.show(PurchaseActivity_simple2.this, "", "Recovering Wiki Databases", true);
    			}
    			waitdialog.setCancelable(false);
    		} catch (Exception e) {				
    			e.printStackTrace();
    		} 
    		super.onPreExecute();
    	}
 
		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs the file scan off the UI thread.
			return recoverLocalWikiFiles();
		}
    	
		@Override
		protected void onPostExecute(Boolean result) {
    		try {
    			if (waitdialog != null) {
    				waitdialog.dismiss();
    				waitdialog = null;
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		// Success stores hasoffline, unlock level 1 and recovery off, then reports the result.
    		// Failure only turns recovery off and finishes with result 7. Either way the next
    		// launch takes the billing path.
    		if (result) {
   	    		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor edit = sp.edit();
				edit.putInt("hasoffline",1);
				edit.putInt("unlockapp",1);
				edit.putBoolean("shouldRecoverPurchases", false);
				edit.commit();	   
				popupWeRecoveredLocalDownloadedWikis();
			} else {
	    		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor edit = sp.edit();
				edit.putBoolean("shouldRecoverPurchases", false);
				edit.commit();	   
				PurchaseActivity_simple2.this.setResult(7, getIntent());
				PurchaseActivity_simple2.this.finish();
			}
			super.onPostExecute(result);
		}
    }
    
    public class updatewikidb extends AsyncTask<String, Void, Integer> {
   	 
    	@Override
    	protected Integer doInBackground(String... params) {
    		// Splits the wrap at '#', runs the pieces through the internal db, then copies the
    		// downloaded rows into place. It returns the statement count only when both steps
    		// succeed, otherwise 0.
    		String delims = "#";
    		String[] tokens = params[0].split(delims);
    		if (logs) {
    			Log.i("PurchaseActivity","downloadnewsforCountry -" + tokens.length);
    		}
    		Integer count = 0;
    		boolean ok = false;				
    		try {
    			if(internalDb == null) {
    				internalDb = new WikiInternalDbHandler(getApplicationContext());
    				if (Build.VERSION.SDK_INT < 11) {
    					internalDb.open();
    				}
	    		}		
				count = internalDb.execSQL(tokens);
				if (count > 0) {
					ok = internalDb.copyInsertfromDownload();
				}

    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		if (ok) {
    			return count;
    		}
    		else {
    			return 0;
    		}
    	}
    		
    	@Override
   	 	protected void onPostExecute(Integer countdb) {
    		// A loaded catalogue lets the inventory query start. queryInventoryAsync is called
    		// either way, so a failure reaches the restart dialog.
    		if(countdb > 0){   
				isPurchaseWrapOk = true;
				// Builds the cards now that the catalogue is in place. Upgrade candidates also
				// need isIabSetup, so the later call from the inventory listener builds them again
				// with the final flags.
				createUiForUpdatesOrUpgrades();
			}else{		
				isPurchaseWrapFailed = true;
				if (logs) {
					Log.i("PurchaseActivity","updatewikidb - problema inserimento nel db");								
				}	
       		    try {
      			    if(waitdialog.isShowing()){
         			    waitdialog.dismiss();
      			    }
      		    } catch (Exception e) {				
       			    try{
       				    e.printStackTrace();
       			    }catch(Exception e2){
       				    e2.printStackTrace();
       			    }
       		    }
			}
			trackView("DBinsert " + Integer.toString(countdb));
			queryInventoryAsync();			
    	}	
    }

}
